// Stand-in for the host's (Forge) class net.minecraftforge.client.gui.overlay.VanillaGuiOverlay: only what the mod calls.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

/** The vanilla HUD layers by id. */
public enum VanillaGuiOverlay {
    HOTBAR("hotbar"),
    ARMOR_LEVEL("armor_level");

    private final ResourceLocation id;

    VanillaGuiOverlay(String id) {
        this.id = new ResourceLocation("minecraft", id);
    }

    public ResourceLocation id() {
        return id;
    }
}

// Stand-in for the host's (Forge) class net.minecraftforge.client.event.RegisterGuiOverlaysEvent: only what the mod calls.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

/** Mod-bus event: mods add HUD overlays, each placed above another overlay. */
public class RegisterGuiOverlaysEvent extends Event {
    private final String namespace;
    private final List<Entry> overlays = new ArrayList<>();

    public RegisterGuiOverlaysEvent(String namespace) {
        this.namespace = namespace;
    }

    public void registerAbove(ResourceLocation other, String id, IGuiOverlay overlay) {
        overlays.add(new Entry(other, new ResourceLocation(namespace, id), overlay));
    }

    public List<Entry> getOverlays() {
        return overlays;
    }

    public record Entry(ResourceLocation above, ResourceLocation id, IGuiOverlay overlay) {
    }
}

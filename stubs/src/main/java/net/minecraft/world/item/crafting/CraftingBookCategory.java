// Stand-in for the host's (Minecraft) class net.minecraft.world.item.crafting.CraftingBookCategory: only what the mod calls.
package net.minecraft.world.item.crafting;

import java.util.Locale;

public enum CraftingBookCategory {
    BUILDING, REDSTONE, EQUIPMENT, MISC;

    /** The JSON name ("misc"); unknown names give MISC. */
    static CraftingBookCategory byName(String name) {
        for (CraftingBookCategory c : values()) if (c.name().toLowerCase(Locale.ROOT).equals(name)) return c;
        return MISC;
    }
}

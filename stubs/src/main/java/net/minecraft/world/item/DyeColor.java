// Stand-in for the host's (Minecraft) class net.minecraft.world.item.DyeColor: only what the mod calls.
package net.minecraft.world.item;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;

/** The sixteen dye colours, ids 0..15 in declaration order. */
public enum DyeColor implements StringRepresentable {
    WHITE, ORANGE, MAGENTA, LIGHT_BLUE, YELLOW, LIME, PINK, GRAY, LIGHT_GRAY, CYAN, PURPLE, BLUE, BROWN, GREEN, RED, BLACK;

    /** byId: ids out of range give WHITE. */
    public static DyeColor m_41053_(int id) {
        return id >= 0 && id < values().length ? values()[id] : WHITE;
    }

    @Override
    public String m_7912_() { return name().toLowerCase(Locale.ROOT); }
}

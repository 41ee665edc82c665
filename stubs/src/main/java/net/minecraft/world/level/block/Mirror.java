// Stand-in for the host's (Minecraft) enum net.minecraft.world.level.block.Mirror: only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

/** Mirroring across the X (LEFT_RIGHT: north/south swap) or Z (FRONT_BACK: east/west swap) plane. */
public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    /** The rotation that has the same effect on the given facing as this mirror. */
    public Rotation m_54846_(Direction d) {
        if (this == FRONT_BACK && d.m_122434_() == Direction.Axis.X) return Rotation.CLOCKWISE_180;
        if (this == LEFT_RIGHT && d.m_122434_() == Direction.Axis.Z) return Rotation.CLOCKWISE_180;
        return Rotation.NONE;
    }
}

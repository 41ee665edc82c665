// Stand-in for the host's (Minecraft) enum net.minecraft.world.level.block.Rotation: only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

/** Clockwise quarter turns about the vertical axis. */
public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    public Direction m_55954_(Direction d) {
        if (d.m_122434_() == Direction.Axis.Y) return d;
        Direction[] ring = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
        int i = 0;
        while (ring[i] != d) i++;
        return ring[(i + ordinal()) % 4];
    }
}

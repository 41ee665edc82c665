// Stand-in for the host's (Minecraft) class net.minecraft.core.Direction: only what the mod calls.
package net.minecraft.core;

import net.minecraft.util.StringRepresentable;

/**
 * Each of the six directions has an opposite, an axis and a unit step, with 3D data values 0 to 5
 * in declaration order; as in the host, other values wrap by absolute remainder, so -7 gives UP.
 */
public enum Direction implements StringRepresentable {
    DOWN(1, "down", Axis.Y, 0, -1, 0),
    UP(0, "up", Axis.Y, 0, 1, 0),
    NORTH(3, "north", Axis.Z, 0, 0, -1),
    SOUTH(2, "south", Axis.Z, 0, 0, 1),
    WEST(5, "west", Axis.X, -1, 0, 0),
    EAST(4, "east", Axis.X, 1, 0, 0);

    private static final Direction[] VALUES = values();
    private final int opposite, dx, dy, dz;
    private final String name;
    private final Axis axis;

    Direction(int opposite, String name, Axis axis, int dx, int dy, int dz) {
        this.opposite = opposite;
        this.name = name;
        this.axis = axis;
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    /** from3DDataValue */
    public static Direction m_122376_(int value) { return VALUES[Math.abs(value % VALUES.length)]; }

    /** get3DDataValue */
    public int m_122411_() { return ordinal(); }

    public Direction m_122424_() { return VALUES[opposite]; }

    public Axis m_122434_() { return axis; }

    public int m_122429_() { return dx; }

    public int m_122430_() { return dy; }

    public int m_122431_() { return dz; }

    public String m_122433_() { return name; }

    public String m_7912_() { return name; }

    public String toString() { return name; }

    public enum Axis {
        X("x"), Y("y"), Z("z");

        private final String name;

        Axis(String name) { this.name = name; }

        public boolean m_122478_() { return this == Y; }

        public boolean m_122479_() { return this != Y; }

        public String toString() { return name; }
    }
}

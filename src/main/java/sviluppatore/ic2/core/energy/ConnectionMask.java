/*
 * Encodes the six Direction values as one bit each, so a set of connected sides fits in an int
 * from 0 to ALL.
 */
package sviluppatore.ic2.core.energy;

import net.minecraft.core.Direction;

public class ConnectionMask {
    public static final int WEST = 1;
    public static final int EAST = 2;
    public static final int DOWN = 4;
    public static final int UP = 8;
    public static final int NORTH = 16;
    public static final int SOUTH = 32;
    public static final int ALL = 63;

    protected ConnectionMask() {
    }

    /**
     * The switch covers the six Direction constants with the same bits as the constants above.
     */
    public static int getBit(Direction direction) {
        return switch (direction) {
            case WEST -> WEST;
            case EAST -> EAST;
            case DOWN -> DOWN;
            case UP -> UP;
            case NORTH -> NORTH;
            case SOUTH -> SOUTH;
        };
    }

    /**
     * An out-of-range mask throws before any bit is tested.
     */
    public static boolean contains(int mask, Direction direction) {
        ConnectionMask.requireValid(mask);
        return (mask & ConnectionMask.getBit(direction)) != 0;
    }

    /**
     * Returns the mask unchanged if it only uses the six direction bits (0 to ALL).
     */
    public static int requireValid(int mask) {
        // For example, 65 sets bit 64, which lies outside ALL, so it throws. 5, which is WEST plus
        // DOWN, is returned.
        if ((mask & ~ALL) != 0) {
            throw new IllegalArgumentException("connection mask out of range: " + mask);
        }
        return mask;
    }
}

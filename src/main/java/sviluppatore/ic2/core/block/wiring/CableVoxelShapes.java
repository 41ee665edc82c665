/*
 * Builds cable collision and selection shapes. On class load it precomputes 64 shapes, one per
 * six-bit connection mask, for each distinct thickness in CableType: a centred cube with an arm
 * out to every connected face. The simple getters index that table. The extended overloads start
 * from a table shape and add route segments from CableModelState for each side that is both
 * connected and external. Collision and selection return the same shapes, and both fallbacks are
 * one fixed cube.
 */
package sviluppatore.ic2.core.block.wiring;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import sviluppatore.ic2.core.energy.ConnectionMask;

/**
 * Declares the voxel shapes used for cable collision and selection.
 */
public class CableVoxelShapes {
    /**
     * 2^6 masks, one bit per side.
     */
    private static final int MASK_COUNT = 64;
    /**
     * Spans 2 to 14 pixels on each axis, a 12-pixel cube.
     */
    private static final VoxelShape FALLBACK_SHAPE = Shapes.m_83048_(
        0.125,
        0.125,
        0.125,
        0.875,
        0.875,
        0.875
    );
    /**
     * Indexed by thickness in pixels, 0 to 16; only thicknesses used by some type are filled, the
     * rest stay null.
     */
    private static final VoxelShape[][] SHAPES_BY_THICKNESS = new VoxelShape[17][];

    static {
        for (CableType type : CableType.values()) {
            int thicknessPixels = type.getThicknessPixels();
            // Types with the same thickness, such as the several at 6 pixels, share one array.
            if (SHAPES_BY_THICKNESS[thicknessPixels] == null) {
                SHAPES_BY_THICKNESS[thicknessPixels] = createShapes(thicknessPixels);
            }
        }
    }

    protected CableVoxelShapes() {
    }

    public static VoxelShape getCollisionShape(CableType type, int connectivityMask) {
        return getShape(type, connectivityMask);
    }

    /**
     * Delegates to the selection shape so routed arms also block movement.
     */
    public static VoxelShape getCollisionShape(
        CableType type,
        int connectivityMask,
        int externalMask,
        byte[] extensions,
        byte[] verticalOffsets,
        byte[] horizontalOffsets
    ) {
        return getSelectionShape(
            type,
            connectivityMask,
            externalMask,
            extensions,
            verticalOffsets,
            horizontalOffsets
        );
    }

    public static VoxelShape getSelectionShape(CableType type, int connectivityMask) {
        return getShape(type, connectivityMask);
    }

    public static VoxelShape getSelectionShape(
        CableType type,
        int connectivityMask,
        int externalMask,
        byte[] extensions,
        byte[] verticalOffsets,
        byte[] horizontalOffsets
    ) {
        int mask = ConnectionMask.requireValid(connectivityMask);
        // Only sides that are both connected and external get route segments; connectivity
        // 0b000011 with external 0b000010 gives 0b000010.
        int routedMask = ConnectionMask.requireValid(externalMask) & mask;
        VoxelShape shape = getShape(type, mask);
        if (routedMask == 0) {
            return shape;
        }

        // Half the thickness in block units: 6 pixels gives 0.1875, so the cable core spans 0.3125
        // to 0.6875.
        double halfThickness = (double) type.getThicknessPixels() / 32.0;
        double min = 0.5 - halfThickness;
        double max = 0.5 + halfThickness;
        for (Direction direction : Direction.values()) {
            int bit = ConnectionMask.getBit(direction);
            if ((routedMask & bit) == 0) {
                continue;
            }
            // A null or too-short array yields 0.0 for that side, so partial data still produces a
            // shape.
            double extension = getRouteExtension(extensions, direction);
            double verticalOffset = getRouteOffset(verticalOffsets, direction);
            double horizontalOffset = getRouteOffset(horizontalOffsets, direction);
            CableModelState.RouteSegment[] route = CableModelState.ERoute(
                direction,
                extension,
                verticalOffset,
                horizontalOffset,
                min,
                max
            );
            // Each segment box is unioned onto the shape built so far, so all routed sides add up.
            for (CableModelState.RouteSegment segment : route) {
                shape = Shapes.m_83110_(
                    shape,
                    Shapes.m_83048_(
                        segment.minX,
                        segment.minY,
                        segment.minZ,
                        segment.maxX,
                        segment.maxY,
                        segment.maxZ
                    )
                );
            }
        }
        return shape;
    }

    protected static double getRouteExtension(byte[] extensions, Direction direction) {
        return extensions == null || direction.m_122411_() >= extensions.length
            ? 0.0
            : CableModelState.decodeExtension(extensions[direction.m_122411_()]);
    }

    protected static double getRouteOffset(byte[] offsets, Direction direction) {
        return offsets == null || direction.m_122411_() >= offsets.length
            ? 0.0
            : CableModelState.decodeOffset(offsets[direction.m_122411_()]);
    }

    public static VoxelShape getCollisionFallbackShape() {
        return FALLBACK_SHAPE;
    }

    public static VoxelShape getSelectionFallbackShape() {
        return FALLBACK_SHAPE;
    }

    /**
     * Every type's thickness has a table from the static block, so the lookup only depends on the
     * mask being valid.
     */
    protected static VoxelShape getShape(CableType type, int connectivityMask) {
        int mask = ConnectionMask.requireValid(connectivityMask);
        return SHAPES_BY_THICKNESS[type.getThicknessPixels()][mask];
    }

    protected static VoxelShape[] createShapes(int thicknessPixels) {
        VoxelShape[] shapes = new VoxelShape[MASK_COUNT];
        double halfThickness = (double) thicknessPixels / 32.0;
        double min = 0.5 - halfThickness;
        double max = 0.5 + halfThickness;

        // Bits 1/2 extend along -X/+X, 4/8 along -Y/+Y, 0x10/0x20 along -Z/+Z.
        for (int mask = 0; mask < MASK_COUNT; mask++) {
            // The core cube is always present, so mask 0 gives a lone cube the width of the cable.
            VoxelShape shape = Shapes.m_83048_(min, min, min, max, max, max);
            if ((mask & 1) != 0) {
                shape = Shapes.m_83110_(shape, Shapes.m_83048_(0.0, min, min, min, max, max));
            }
            if ((mask & 2) != 0) {
                shape = Shapes.m_83110_(shape, Shapes.m_83048_(max, min, min, 1.0, max, max));
            }
            if ((mask & 4) != 0) {
                shape = Shapes.m_83110_(shape, Shapes.m_83048_(min, 0.0, min, max, min, max));
            }
            if ((mask & 8) != 0) {
                shape = Shapes.m_83110_(shape, Shapes.m_83048_(min, max, min, max, 1.0, max));
            }
            if ((mask & 0x10) != 0) {
                shape = Shapes.m_83110_(shape, Shapes.m_83048_(min, min, 0.0, max, max, min));
            }
            if ((mask & 0x20) != 0) {
                shape = Shapes.m_83110_(shape, Shapes.m_83048_(min, min, max, max, max, 1.0));
            }
            shapes[mask] = shape.m_83296_();
        }
        return shapes;
    }
}

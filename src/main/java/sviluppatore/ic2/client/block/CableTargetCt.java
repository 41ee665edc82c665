/*
 * Lets a client-side block ray trace hit cable parts that stick out of their own block into a
 * neighbouring cell. resolve cuts the scan off just past any existing block hit, then walks the
 * cells along the ray. For each cell, findExtCable checks all six neighbours for a CableBE whose
 * shape reaches into that cell. Only the part of that shape lying inside the cell is tested
 * against the ray, and the nearest such hit is kept. resolve returns the cable hit when it is no
 * farther than the original hit, and the original hit otherwise.
 */
package sviluppatore.ic2.client.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import sviluppatore.ic2.core.block.wiring.CableBE;
import sviluppatore.ic2.core.energy.ConnectionMask;

public class CableTargetCt {

    protected static final Direction[] DIRECTIONS = Direction.values();
    /**
     * Slack for distance comparisons, so floating-point noise does not reject a hit lying exactly
     * on a face or flip a tie.
     */
    protected static final double DISTANCE_EPSILON = 1.0E-7D;
    protected static final double BOUNDS_EPSILON = 1.0E-7D;
    protected static final double END_EXT = 1.0E-6D;

    protected CableTargetCt() {
    }

    /**
     * Returns currentHit unchanged on a non-client level, for a near-zero ray, or when no
     * extending cable is found; a null currentHit is handled like a miss.
     */
    public static BlockHitResult resolve(BlockHitResult currentHit, BlockGetter level, ClipContext context) {
        if (level instanceof Level currentLevel && currentLevel.f_46443_) {
            Vec3 start = context.m_45702_();
            Vec3 originalEnd = context.m_45693_();
            Vec3 ray = originalEnd.m_82546_(start);
            double rayLengthSq = ray.m_82556_();
            // A ray whose squared length is at most 1e-7 would be divided by its length below, so
            // nothing is traced.
            if (rayLengthSq <= DISTANCE_EPSILON) {
                return currentHit;
            }
            Vec3 scanEnd = originalEnd;
            double maxDistSq = rayLengthSq;
            if (currentHit != null && currentHit.m_6662_() == HitResult.Type.BLOCK) {
                Vec3 hitPos = currentHit.m_82450_();
                // Cable hits beyond the existing block hit are rejected against this limit later;
                // the epsilon still lets a cable hit at the same point through.
                maxDistSq = start.m_82557_(hitPos) + DISTANCE_EPSILON;
                double rayLength = Math.sqrt(rayLengthSq);
                double remaining = hitPos.m_82554_(originalEnd);
                // scan a tiny bit past the existing hit so the cell it lies in is still traversed
                if (remaining > DISTANCE_EPSILON) {
                    // For a ray of length 5 with the hit 2 units before its end, extension is
                    // 1e-6, so scanEnd lies 1e-6 past the hit along the ray; if less than 1e-6
                    // remains, only that remainder is added.
                    double extension = Math.min(END_EXT, remaining);
                    scanEnd = hitPos.m_82549_(ray.m_82490_(extension / rayLength));
                } else {
                    scanEnd = hitPos;
                }
            }
            TraceS traceS = new TraceS(level, context, start, scanEnd, maxDistSq);
            // The per-cell function returns null to keep walking; the second lambda gives the null
            // result when the walk ends without a cable hit.
            BlockHitResult cableHit = BlockGetter.m_151361_(start, scanEnd, traceS, CableTargetCt::findExtCable, ignored -> null);
            if (cableHit == null) {
                return currentHit;
            }
            if (currentHit != null && currentHit.m_6662_() != HitResult.Type.MISS) {
                double cableDistance = start.m_82557_(cableHit.m_82450_());
                double currentDistance = start.m_82557_(currentHit.m_82450_());
                // Within the epsilon the cable wins a tie, e.g. both at squared distance 4.0
                // returns cableHit.
                return cableDistance <= currentDistance + DISTANCE_EPSILON ? cableHit : currentHit;
            }
            return cableHit;
        }
        return currentHit;
    }

    // Finds the closest hit on cable shapes that reach from a neighbouring block into this cell.
    protected static BlockHitResult findExtCable(TraceS traceS, BlockPos cellPos) {
        BlockHitResult closest = null;
        double closestDistance = Double.POSITIVE_INFINITY;
        // Each direction points from the cell to a possible source cable, so the cable's extension
        // has to point back the opposite way.
        for (Direction dirToCable : DIRECTIONS) {
            BlockPos srcPos = cellPos.m_121945_(dirToCable);
            BlockEntity blockEntity = traceS.level.getExistingBlockEntity(srcPos);
            if (!(blockEntity instanceof CableBE cable)) {
                continue;
            }
            Direction extDirection = dirToCable.m_122424_();
            // The cable must show a connection toward this cell and have a positive extension on
            // that side.
            if (!ConnectionMask.contains(cable.getVisualMask(), extDirection) || cable.getExtension(extDirection) <= DISTANCE_EPSILON) {
                continue;
            }
            BlockState state = traceS.level.m_8055_(srcPos);
            VoxelShape shape = traceS.context.m_45694_(state, traceS.level, srcPos);
            if (shape.m_83281_() || !extendsNeighbor(shape, extDirection)) {
                continue;
            }
            // Keeps only the part of the cable shape inside the neighbouring cell, so hits within
            // the cable's own block are not reported here.
            VoxelShape extension = Shapes.m_83113_(shape, adjacentCell(extDirection), BooleanOp.f_82689_);
            if (extension.m_83281_()) {
                continue;
            }
            // The shape is relative to srcPos, so the ray is clipped with srcPos as the offset.
            BlockHitResult hit = extension.m_83220_(traceS.start, traceS.end, srcPos);
            // The hit must fall in the cell being walked; otherwise the same extension could be
            // reported again from another cell.
            if (hit == null || !isInsideCell(hit.m_82450_(), cellPos)) {
                continue;
            }
            double distance = traceS.start.m_82557_(hit.m_82450_());
            if (distance <= traceS.maxDistSq && distance < closestDistance) {
                closest = hit;
                closestDistance = distance;
            }
        }
        return closest;
    }

    /**
     * Compares the shape's bounding box, in coordinates local to the cable's block, with the unit
     * cube; e.g. a box reaching x = 1.25 extends EAST, while one ending at 1.00000005 does not.
     */
    protected static boolean extendsNeighbor(VoxelShape shape, Direction direction) {
        AABB bounds = shape.m_83215_();
        return switch (direction) {
            case WEST -> bounds.f_82288_ < -BOUNDS_EPSILON;
            case EAST -> bounds.f_82291_ > 1.0D + BOUNDS_EPSILON;
            case DOWN -> bounds.f_82289_ < -BOUNDS_EPSILON;
            case UP -> bounds.f_82292_ > 1.0D + BOUNDS_EPSILON;
            case NORTH -> bounds.f_82290_ < -BOUNDS_EPSILON;
            case SOUTH -> bounds.f_82293_ > 1.0D + BOUNDS_EPSILON;
        };
    }

    /**
     * Bounds are inclusive with epsilon slack, so a hit exactly on a shared face counts for both
     * cells.
     */
    protected static boolean isInsideCell(Vec3 location, BlockPos cellPos) {
        return location.f_82479_ >= cellPos.m_123341_() - DISTANCE_EPSILON
            && location.f_82480_ >= cellPos.m_123342_() - DISTANCE_EPSILON
            && location.f_82481_ >= cellPos.m_123343_() - DISTANCE_EPSILON
            && location.f_82479_ <= cellPos.m_123341_() + 1.0D + DISTANCE_EPSILON
            && location.f_82480_ <= cellPos.m_123342_() + 1.0D + DISTANCE_EPSILON
            && location.f_82481_ <= cellPos.m_123343_() + 1.0D + DISTANCE_EPSILON;
    }

    /**
     * A unit box one step from the local cube in the given direction, in the same coordinates as
     * the cable's shape.
     */
    protected static VoxelShape adjacentCell(Direction direction) {
        return switch (direction) {
            case WEST -> Shapes.m_83048_(-1.0D, 0.0D, 0.0D, 0.0D, 1.0D, 1.0D);
            case EAST -> Shapes.m_83048_(1.0D, 0.0D, 0.0D, 2.0D, 1.0D, 1.0D);
            case DOWN -> Shapes.m_83048_(0.0D, -1.0D, 0.0D, 1.0D, 0.0D, 1.0D);
            case UP -> Shapes.m_83048_(0.0D, 1.0D, 0.0D, 1.0D, 2.0D, 1.0D);
            case NORTH -> Shapes.m_83048_(0.0D, 0.0D, -1.0D, 1.0D, 1.0D, 0.0D);
            case SOUTH -> Shapes.m_83048_(0.0D, 0.0D, 1.0D, 1.0D, 1.0D, 2.0D);
        };
    }

    /**
     * Bundles what findExtCable needs, because the traversal passes a single context object to the
     * per-cell function.
     */
    protected static class TraceS {
        protected final BlockGetter level;
        protected final ClipContext context;
        protected final Vec3 start;
        protected final Vec3 end;
        protected final double maxDistSq;

        protected TraceS(BlockGetter level, ClipContext context, Vec3 start, Vec3 end, double maxDistSq) {
            this.level = level;
            this.context = context;
            this.start = start;
            this.end = end;
            this.maxDistSq = maxDistSq;
        }
    }
}

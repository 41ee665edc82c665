// Stand-in for the host's (Minecraft) class net.minecraft.world.phys.shapes.VoxelShape: only what the mod calls.
package net.minecraft.world.phys.shapes;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A block-local shape made of boxes. */
public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean m_83281_() { return boxes.isEmpty(); }

    public List<AABB> m_83299_() { return boxes; }

    public AABB m_83215_() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        double x1 = 1e9, y1 = 1e9, z1 = 1e9, x2 = -1e9, y2 = -1e9, z2 = -1e9;
        for (AABB b : boxes) {
            x1 = Math.min(x1, b.f_82288_); y1 = Math.min(y1, b.f_82289_); z1 = Math.min(z1, b.f_82290_);
            x2 = Math.max(x2, b.f_82291_); y2 = Math.max(y2, b.f_82292_); z2 = Math.max(z2, b.f_82293_);
        }
        return new AABB(x1, y1, z1, x2, y2, z2);
    }

    /**
     * Returns this same shape, while vanilla rebuilds a new shape from its boxes.
     */
    public VoxelShape m_83296_() { return this; }

    /** True if the shape fills the whole block. */
    public boolean isFullBlock() {
        if (boxes.isEmpty()) return false;
        AABB b = m_83215_();
        return boxes.size() == 1 && b.f_82288_ <= 0 && b.f_82289_ <= 0 && b.f_82290_ <= 0 && b.f_82291_ >= 1 && b.f_82292_ >= 1 && b.f_82293_ >= 1;
    }

    /** The nearest hit of the segment on the shape placed at pos, or null. */
    @Nullable
    public BlockHitResult m_83220_(Vec3 from, Vec3 to, BlockPos pos) {
        Vec3 best = null;
        Direction face = null;
        for (AABB b : boxes) {
            AABB moved = b.m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            // When from lies inside a box, this stub reports from itself facing UP, while vanilla
            // reports a point 0.001 of the way along the segment, facing against the direction of
            // travel.
            if (moved.m_82390_(from)) return new BlockHitResult(from, Direction.UP, pos, true);
            var hit = moved.m_82371_(from, to);
            if (hit.isPresent() && (best == null || hit.get().m_82557_(from) < best.m_82557_(from))) {
                best = hit.get();
                face = faceOf(moved, best);
            }
        }
        return best == null ? null : new BlockHitResult(best, face, pos, false);
    }

    private static Direction faceOf(AABB b, Vec3 p) {
        double e = 1.0E-7;
        if (Math.abs(p.f_82479_ - b.f_82288_) < e) return Direction.WEST;
        if (Math.abs(p.f_82479_ - b.f_82291_) < e) return Direction.EAST;
        if (Math.abs(p.f_82480_ - b.f_82289_) < e) return Direction.DOWN;
        if (Math.abs(p.f_82480_ - b.f_82292_) < e) return Direction.UP;
        if (Math.abs(p.f_82481_ - b.f_82290_) < e) return Direction.NORTH;
        return Direction.SOUTH;
    }
}

// Stand-in for the host's (Minecraft) interface net.minecraft.world.level.BlockGetter: only what the mod calls.
package net.minecraft.world.level;

import java.util.function.BiFunction;
import java.util.function.Function;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.fml.MixinRuntime;

/** Reads block states and block entities by position. */
public interface BlockGetter {
    @Nullable
    BlockEntity m_7702_(BlockPos pos);

    BlockState m_8055_(BlockPos pos);

    FluidState m_6425_(BlockPos pos);

    @Nullable
    default BlockEntity getExistingBlockEntity(BlockPos pos) { return m_7702_(pos); }

    /** Traces a ray through the blocks: the block shape, then the fluid if the context asks for it; then the mods' mixin handlers. */
    default BlockHitResult m_45547_(ClipContext ctx) {
        BlockHitResult result = m_151361_(ctx.m_45702_(), ctx.m_45693_(), ctx, (c, pos) -> {
            BlockState state = m_8055_(pos);
            BlockHitResult hit = c.m_45694_(state, this, pos).m_83220_(c.m_45702_(), c.m_45693_(), pos);
            FluidState fluid = m_6425_(pos);
            // Any fluid the context accepts counts as a full cube here; the game tests the fluid's
            // own height-based shape instead.
            VoxelShape fluidShape = c.fluid.m_76176_(fluid) ? Shapes.m_83144_() : Shapes.m_83040_();
            BlockHitResult fhit = fluidShape.m_83220_(c.m_45702_(), c.m_45693_(), pos);
            if (hit == null) return fhit;
            if (fhit == null) return hit;
            return c.m_45702_().m_82557_(hit.m_82450_()) <= c.m_45702_().m_82557_(fhit.m_82450_()) ? hit : fhit;
        }, c -> {
            // A miss here always faces up, while the game picks the face nearest the direction
            // from the end back to the start.
            Vec3 e = c.m_45693_();
            return BlockHitResult.m_82426_(e, Direction.UP, new BlockPos(Mth.m_14107_(e.f_82479_), Mth.m_14107_(e.f_82480_), Mth.m_14107_(e.f_82481_)));
        });
        return MixinRuntime.onReturn(this, BlockGetter.class, "m_45547_", result, ctx);
    }

    /** Visits the blocks along the segment from-to in order until the visitor returns non-null. */
    static <T, C> T m_151361_(Vec3 from, Vec3 to, C ctx, BiFunction<C, BlockPos, T> visitor, Function<C, T> onMiss) {
        if (from.equals(to)) return onMiss.apply(ctx);
        // Both ends are used exactly as given, whereas the game first lengthens the segment by
        // 1.0E-7 of its length at each end before stepping.
        double x0 = from.f_82479_, y0 = from.f_82480_, z0 = from.f_82481_;
        double dx = to.f_82479_ - x0, dy = to.f_82480_ - y0, dz = to.f_82481_ - z0;
        int x = Mth.m_14107_(x0), y = Mth.m_14107_(y0), z = Mth.m_14107_(z0);
        int ex = Mth.m_14107_(to.f_82479_), ey = Mth.m_14107_(to.f_82480_), ez = Mth.m_14107_(to.f_82481_);
        T r = visitor.apply(ctx, new BlockPos(x, y, z));
        if (r != null) return r;
        int sx = dx > 0 ? 1 : dx < 0 ? -1 : 0, sy = dy > 0 ? 1 : dy < 0 ? -1 : 0, sz = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double tdx = sx == 0 ? Double.MAX_VALUE : sx / dx, tdy = sy == 0 ? Double.MAX_VALUE : sy / dy, tdz = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? 1 - (x0 - Math.floor(x0)) : x0 - Math.floor(x0));
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? 1 - (y0 - Math.floor(y0)) : y0 - Math.floor(y0));
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? 1 - (z0 - Math.floor(z0)) : z0 - Math.floor(z0));
        int guard = Math.abs(ex - x) + Math.abs(ey - y) + Math.abs(ez - z) + 3;
        while ((x != ex || y != ey || z != ez) && guard-- > 0) {
            if (tx <= ty && tx <= tz) { if (tx > 1) break; x += sx; tx += tdx; }
            else if (ty <= tz) { if (ty > 1) break; y += sy; ty += tdy; }
            else { if (tz > 1) break; z += sz; tz += tdz; }
            r = visitor.apply(ctx, new BlockPos(x, y, z));
            if (r != null) return r;
        }
        return onMiss.apply(ctx);
    }
}

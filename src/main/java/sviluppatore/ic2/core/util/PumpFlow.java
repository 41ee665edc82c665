package sviluppatore.ic2.core.util;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.fluids.IFluidBlock;

import org.jetbrains.annotations.Nullable;

/**
 * Finds where a pump can take fluid from: the nearest source block of the body of fluid it
 * touches.
 */
public class PumpFlow {
    /** Blocks of one body of fluid looked at, at most, per search. */
    protected static final int MAX_SEARCHED = 2048;

    protected PumpFlow() {
    }

    /**
     * Searches breadth-first from start through loaded blocks holding the same fluid, so the
     * nearest source wins. A source is a drainable IFluidBlock or a vanilla LiquidBlock at level 0
     * with a source fluid state. Null if no source is found.
     */
    @Nullable
    public static BlockPos searchFluidSource(Level level, BlockPos start) {
        FluidState startFluid = level.m_8055_(start).m_60819_();
        if (startFluid.m_76178_()) {
            // Only a fluid block without a fluid state (a drainable IFluidBlock) can still serve.
            return isSource(level, start) ? start : null;
        }
        Fluid fluid = startFluid.m_76152_();
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        seen.add(start);
        queue.add(start);
        while (!queue.isEmpty()) {
            BlockPos pos = queue.poll();
            if (isSource(level, pos)) {
                return pos;
            }
            for (Direction direction : Direction.values()) {
                BlockPos next = pos.m_121945_(direction);
                if (seen.size() < MAX_SEARCHED && level.m_46805_(next) && !seen.contains(next)
                        && level.m_8055_(next).m_60819_().m_76152_().m_6212_(fluid)) {
                    seen.add(next);
                    queue.add(next);
                }
            }
        }
        return null;
    }

    protected static boolean isSource(Level level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (state.m_60734_() instanceof IFluidBlock fluidBlock) {
            return fluidBlock.canDrain(level, pos);
        }
        return state.m_60734_() instanceof LiquidBlock && state.m_61138_(LiquidBlock.f_54688_)
                && state.m_61143_(LiquidBlock.f_54688_) == 0 && state.m_60819_().m_76170_();
    }
}

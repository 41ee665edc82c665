/*
 * Hot water fluid forms whose flowing and source variants share two helpers. canDisplace limits
 * what they may flow into. afterTick runs after each inherited fluid tick. In afterTick, a source
 * that meets the stated conditions turns into a Blocks.f_49990_ state with a 1-in-60 chance;
 * otherwise m_186469_ is called for the same position.
 */
package sviluppatore.ic2.core.fluid;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.ForgeFlowingFluid;

import sviluppatore.ic2.core.init.IC2Registries;

public class HotWaterFlow {

    protected HotWaterFlow() {
    }

    /**
     * True when the target is m_76178_ or already this fluid. Otherwise it is true only when this
     * fluid's FluidType density is strictly greater than the target's, so equal densities block
     * the flow; the ternary is a plain OR.
     */
    protected static boolean canDisplace(ForgeFlowingFluid fluid, FluidState target) {
        return target.m_76178_() || target.m_76152_().m_6212_(fluid) ? true : fluid.getFluidType().getDensity() > target.getFluidType().getDensity();
    }

    protected static void afterTick(ForgeFlowingFluid fluid, Level level, BlockPos pos) {
        FluidState state = level.m_6425_(pos);
        // Re-reads the fluid at pos after the inherited tick; if that tick left a different fluid
        // there, afterTick does nothing.
        if (state.m_76152_().m_6212_(fluid)) {
            // A source that is not resting on more hot water occasionally cools down into plain water
            if (state.m_76170_() && level.m_6425_(pos.m_6625_(2)).m_76152_() != Fluids.f_76194_ && !level.m_8055_(pos.m_7495_()).m_60713_((Block) IC2Registries.HOT_WATER_BLOCK.get()) && level.f_46441_.m_188503_(60) == 0) {
                // The random draw is last in the && chain, so m_188503_(60) == 0, a 1-in-60
                // chance, is rolled only once the other three checks pass.
                level.m_7731_(pos, Blocks.f_49990_.m_49966_(), Block.UPDATE_ALL);
            } else {
                level.m_186469_(pos, state.m_76152_(), fluid.m_6718_(level));
            }
        }
    }

    public static class Flowing extends ForgeFlowingFluid.Flowing {

        public Flowing(Properties properties) {
            super(properties);
        }

        /**
         * Flow to toPos needs both the density rule and the inherited check; the density rule runs
         * first and short-circuits.
         */
        protected boolean m_75977_(BlockGetter level, BlockPos fromPos, BlockState fromState, Direction direction, BlockPos toPos, BlockState toState, FluidState toFluidState, Fluid fluid) {
            return HotWaterFlow.canDisplace(this, toFluidState) && super.m_75977_(level, fromPos, fromState, direction, toPos, toState, toFluidState, fluid);
        }

        public void m_6292_(Level level, BlockPos pos, FluidState state) {
            // afterTick runs after the inherited tick so it sees whatever that tick placed or
            // removed at pos.
            super.m_6292_(level, pos, state);
            HotWaterFlow.afterTick(this, level, pos);
        }
    }

    public static class Source extends ForgeFlowingFluid.Source {

        public Source(Properties properties) {
            super(properties);
        }

        protected boolean m_75977_(BlockGetter level, BlockPos fromPos, BlockState fromState, Direction direction, BlockPos toPos, BlockState toState, FluidState toFluidState, Fluid fluid) {
            return HotWaterFlow.canDisplace(this, toFluidState) && super.m_75977_(level, fromPos, fromState, direction, toPos, toState, toFluidState, fluid);
        }

        public void m_6292_(Level level, BlockPos pos, FluidState state) {
            // Same order as in Flowing: inherited tick first, then afterTick on the resulting
            // state.
            super.m_6292_(level, pos, state);
            HotWaterFlow.afterTick(this, level, pos);
        }
    }
}

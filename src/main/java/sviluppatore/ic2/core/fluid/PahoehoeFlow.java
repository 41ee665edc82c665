/*
 * Flowing and source fluid forms that run the normal Forge fluid tick and then pass the same level
 * and position to PahoehoeBlock.afterFluidTick.
 */
package sviluppatore.ic2.core.fluid;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.fluids.ForgeFlowingFluid;

import sviluppatore.ic2.core.block.PahoehoeBlock;

public class PahoehoeFlow {

    protected PahoehoeFlow() {
    }

    public static class Flowing extends ForgeFlowingFluid.Flowing {

        public Flowing(Properties properties) {
            super(properties);
        }

        public void m_6292_(Level level, BlockPos pos, FluidState state) {
            // The inherited tick runs first, so afterFluidTick sees whatever that tick placed or
            // removed at pos.
            super.m_6292_(level, pos, state);
            PahoehoeBlock.afterFluidTick(level, pos);
        }
    }

    public static class Source extends ForgeFlowingFluid.Source {

        public Source(Properties properties) {
            super(properties);
        }

        public void m_6292_(Level level, BlockPos pos, FluidState state) {
            super.m_6292_(level, pos, state);
            PahoehoeBlock.afterFluidTick(level, pos);
        }
    }
}

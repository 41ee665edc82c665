/*
 * Flowing and source fluid forms that add one rule to Forge's flow check. A fluid may spread into
 * a position only if the target fluid state is m_76178_, is the same fluid, or has a strictly
 * lower FluidType density. The inherited check must also pass. Both nested classes delegate to the
 * shared static canDisplace.
 */
package sviluppatore.ic2.core.fluid;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.fluids.ForgeFlowingFluid;

public class IC2FlowingFluid {

    protected IC2FlowingFluid() {
    }

    protected static boolean canDisplace(ForgeFlowingFluid fluid, FluidState target) {
        // The density comparison is reached only when neither earlier test holds. For example,
        // densities 1000 against 1000 give false, while 1200 against 1000 give true.
        return target.m_76178_() || target.m_76152_().m_6212_(fluid) ? true : fluid.getFluidType().getDensity() > target.getFluidType().getDensity();
    }

    public static class Flowing extends ForgeFlowingFluid.Flowing {

        public Flowing(Properties properties) {
            super(properties);
        }

        protected boolean m_75977_(BlockGetter level, BlockPos fromPos, BlockState fromState, Direction direction, BlockPos toPos, BlockState toState, FluidState toFluidState, Fluid fluid) {
            // The density rule is checked first, so super.m_75977_ runs only when this fluid may
            // displace the target.
            return IC2FlowingFluid.canDisplace(this, toFluidState) && super.m_75977_(level, fromPos, fromState, direction, toPos, toState, toFluidState, fluid);
        }
    }

    public static class Source extends ForgeFlowingFluid.Source {

        public Source(Properties properties) {
            super(properties);
        }

        protected boolean m_75977_(BlockGetter level, BlockPos fromPos, BlockState fromState, Direction direction, BlockPos toPos, BlockState toState, FluidState toFluidState, Fluid fluid) {
            return IC2FlowingFluid.canDisplace(this, toFluidState) && super.m_75977_(level, fromPos, fromState, direction, toPos, toState, toFluidState, fluid);
        }
    }
}

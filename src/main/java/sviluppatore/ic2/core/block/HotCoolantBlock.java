/*
 * LiquidBlock for hot coolant. Its m_213898_ hands the call straight to its FlowingFluid's
 * m_6292_. After the usual handling, it also acts on every entity passed to m_7892_.
 */
package sviluppatore.ic2.core.block;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

public class HotCoolantBlock extends LiquidBlock {
    public HotCoolantBlock(Supplier<? extends FlowingFluid> fluid, BlockBehaviour.Properties properties) {
        super(fluid, properties);
    }

    @Override
    public ItemStack m_142598_(LevelAccessor levelAccessor, BlockPos blockPos, BlockState blockState) {
        return super.m_142598_(levelAccessor, blockPos, blockState);
    }

    @Override
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource randomSource) {
        FluidState fluidState = state.m_60819_();
        // Only a FlowingFluid gets m_6292_ called; for any other fluid type this method does
        // nothing.
        if (fluidState.m_76152_() instanceof FlowingFluid) {
            FlowingFluid flowingFluid = (FlowingFluid)fluidState.m_76152_();
            flowingFluid.m_6292_(level, pos, fluidState);
        }
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        super.m_7892_(state, level, pos, entity);
        // Unlike the foam and hot water blocks, there is no entity type check here. Any entity
        // gets m_20093_() and m_20254_(30), but only when level.f_46443_ is false.
        if (!level.f_46443_) {
            entity.m_20093_();
            entity.m_20254_(30);
        }
    }
}

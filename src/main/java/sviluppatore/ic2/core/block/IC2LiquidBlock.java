/*
 * Base LiquidBlock for mod fluids that adds two behaviours. On m_213898_ it lets the block's
 * FlowingFluid run m_6292_ at that position. On m_6402_ it can replace itself with Blocks.f_50016_
 * when a living entity placed it, and the constructor flag decides whether that happens.
 */
package sviluppatore.ic2.core.block;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

import org.jetbrains.annotations.Nullable;

public class IC2LiquidBlock extends LiquidBlock {
    /**
     * This flag is set once in the constructor and is read only in m_6402_.
     */
    protected boolean disappearsWhenPlacedByEntity;

    public IC2LiquidBlock(Supplier<? extends FlowingFluid> fluid, BlockBehaviour.Properties properties, boolean disappearsWhenPlacedByEntity) {
        super(fluid, properties);
        this.disappearsWhenPlacedByEntity = disappearsWhenPlacedByEntity;
    }

    @Override
    public ItemStack m_142598_(LevelAccessor levelAccessor, BlockPos blockPos, BlockState blockState) {
        return super.m_142598_(levelAccessor, blockPos, blockState);
    }

    @Override
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource randomSource) {
        FluidState fluidState = state.m_60819_();
        // The cast is guarded by the instanceof check, so non-flowing fluids are skipped.
        if (fluidState.m_76152_() instanceof FlowingFluid) {
            FlowingFluid flowingFluid = (FlowingFluid)fluidState.m_76152_();
            flowingFluid.m_6292_(level, pos, fluidState);
        }
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity livingEntity, ItemStack stack) {
        super.m_6402_(level, pos, state, livingEntity, stack);
        // All three conditions must hold: level.f_46443_ is false, the flag is set, and the entity
        // is non-null. A placement with a null entity keeps the block.
        if (!level.f_46443_ && this.disappearsWhenPlacedByEntity && livingEntity != null) {
            // This runs after the superclass handling and uses Block.UPDATE_ALL, so neighbours and
            // clients see the replacement.
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), Block.UPDATE_ALL);
        }
    }
}

/*
 * Lava-like fluid block that cools itself on placement, on neighbour changes and on each call to
 * afterFluidTick. Each check looks at the six adjacent fluids, and any one at or below temperature
 * 300 turns a source into basalt and a flowing block into air. afterFluidTick also lets sources
 * solidify at random, with odds that rise with light, and schedules another fluid tick when
 * nothing hardened. Every change happens only on the server.
 */
package sviluppatore.ic2.core.block;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

import sviluppatore.ic2.core.init.IC2Registries;

public class PahoehoeBlock extends LiquidBlock {
    private static final int LIGHT_RANDOM_BOUND = 120;
    private static final int COOLING_TEMPERATURE = 300;

    public PahoehoeBlock(Supplier<? extends FlowingFluid> fluid, BlockBehaviour.Properties properties) {
        super(fluid, properties);
    }

    public ItemStack m_142598_(LevelAccessor level, BlockPos pos, BlockState state) {
        return super.m_142598_(level, pos, state);
    }

    /**
     * Extra effects on the entity are applied only on the server, after the inherited liquid
     * handling.
     */
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        super.m_7892_(state, level, pos, entity);
        if (!level.f_46443_) {
            entity.m_20093_();
            entity.m_20254_(10);
        }
    }

    /**
     * Checking neighbours on placement makes pahoehoe placed next to a cool fluid harden at once.
     */
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.m_6807_(state, level, pos, oldState, movedByPiston);
        if (!level.f_46443_) {
            hardenFromNeighbors(level, pos);
        }
    }

    public void m_6861_(BlockState state, Level level, BlockPos pos, Block block, BlockPos neighborPos, boolean movedByPiston) {
        super.m_6861_(state, level, pos, block, neighborPos, movedByPiston);
        if (!level.f_46443_) {
            hardenFromNeighbors(level, pos);
        }
    }

    /**
     * Replaces the inherited random tick: it passes the level, position and state to the fluid
     * when that fluid is a FlowingFluid, and does nothing otherwise.
     */
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        FluidState fluidState = state.m_60819_();
        if (fluidState.m_76152_() instanceof FlowingFluid fluid) {
            fluid.m_6292_(level, pos, fluidState);
        }
    }

    public static void afterFluidTick(Level level, BlockPos pos) {
        if (level.f_46443_) {
            return;
        }

        // The block may have changed before this runs, so positions no longer holding pahoehoe are
        // ignored.
        FluidState state = level.m_6425_(pos);
        if (!isPahoehoe(state)) {
            return;
        }

        // Sources in brighter spots are more likely to solidify into basalt.
        if (state.m_76170_() && level.m_46803_(pos) >= level.f_46441_.m_188503_(LIGHT_RANDOM_BOUND)) {
            level.m_7731_(pos, IC2Registries.BASALT.get().m_49966_(), Block.UPDATE_ALL);
            return;
        }

        // When no neighbour cooled it, the state is read again and the cast is guarded by
        // isPahoehoe. The next tick uses the fluid's own delay for this level, which keeps the
        // check running.
        if (!hardenFromNeighbors(level, pos)) {
            FluidState currentState = level.m_6425_(pos);
            if (isPahoehoe(currentState)) {
                FlowingFluid fluid = (FlowingFluid) currentState.m_76152_();
                level.m_186469_(pos, fluid, fluid.m_6718_(level));
            }
        }
    }

    /**
     * Returns true only when it replaced the block, which tells afterFluidTick not to reschedule.
     */
    protected static boolean hardenFromNeighbors(Level level, BlockPos pos) {
        FluidState state = level.m_6425_(pos);
        if (!isPahoehoe(state)) {
            return false;
        }

        // Any adjacent cool fluid turns a source into basalt and removes flowing lava.
        for (Direction direction : Direction.values()) {
            BlockPos neighborPos = pos.m_121945_(direction);
            FluidState neighbor = level.m_6425_(neighborPos);
            // Empty neighbours are skipped, and the first qualifying direction ends the loop, so
            // at most one replacement happens.
            if (!neighbor.m_76178_() && neighbor.getFluidType().getTemperature(neighbor, level, neighborPos) <= COOLING_TEMPERATURE) {
                if (state.m_76170_()) {
                    level.m_7731_(pos, IC2Registries.BASALT.get().m_49966_(), Block.UPDATE_ALL);
                } else {
                    level.m_7731_(pos, Blocks.f_50016_.m_49966_(), Block.UPDATE_ALL);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Returns false for an empty state; otherwise it compares the state's fluid with the
     * registered pahoehoe source fluid.
     */
    protected static boolean isPahoehoe(FluidState state) {
        return !state.m_76178_() && state.m_76152_().m_6212_((Fluid)IC2Registries.PAHOEHOE_LAVA_SOURCE.get());
    }
}

/*
 * Sapling with a two-step growth stage that hands tree growth to RubberTreeGen. Random ticks break
 * the sapling once it can no longer survive, and otherwise try growth in bright light. Bone meal
 * first advances the stage and grows the tree on a later use.
 */
package sviluppatore.ic2.core.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

public class RubberSapling extends BushBlock implements BonemealableBlock {
    public static final IntegerProperty STAGE = BlockStateProperties.f_61387_;

    public RubberSapling(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(this.f_49792_.m_61090_().m_61124_(STAGE, 0));
    }

    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Breaks with drops when the placement rules no longer hold.
        if (!state.m_60710_(level, pos)) {
            level.m_46961_(pos, true);
            return;
        }

        // Growth needs light 9 or more at the block above, plus a 1 in 30 roll on each random
        // tick.
        if (level.m_46803_(pos.m_7494_()) >= 9 && random.m_188503_(30) == 0) {
            grow(level, pos, random);
        }
    }

    /**
     * Returns RubberTreeGen's result, which the callers here ignore.
     */
    public boolean grow(ServerLevel level, BlockPos pos, RandomSource random) {
        return RubberTreeGen.grow(level, pos, random);
    }

    public boolean m_7370_(LevelReader level, BlockPos pos, BlockState state, boolean isClient) {
        return true;
    }

    /**
     * Bone meal always counts as usable, but only 45% of uses go on to the growth step.
     */
    public boolean m_214167_(Level level, RandomSource random, BlockPos pos, BlockState state) {
        return random.m_188501_() < 0.45F;
    }

    public void m_214148_(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        // Stage 0 steps to 1 with update flag 4 rather than UPDATE_ALL, so a fresh sapling needs
        // two successful uses before the tree grows.
        if (state.m_61143_(STAGE) == 0) {
            level.m_7731_(pos, state.m_61122_(STAGE), 4);
        } else {
            grow(level, pos, random);
        }
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(new Property[] {STAGE});
    }
}

// Stand-in for the host's (Minecraft) class net.minecraft.world.level.block.SaplingBlock: only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** A sapling: stage 0, then 1, then a small oak tree (four logs). */
public class SaplingBlock extends BushBlock {
    public static final IntegerProperty f_55973_ = BlockStateProperties.f_61387_;

    public SaplingBlock(Properties properties) { super(properties); }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_55973_); }

    public void m_222000_(ServerLevel level, BlockPos pos, BlockState state, RandomSource random) {
        if (state.m_61143_(f_55973_) == 0) {
            level.m_7731_(pos, state.m_61122_(f_55973_), 4);
            return;
        }
        // In this stub, every stage above 0 sets the same block at the sapling and the three
        // positions above it, with no room check. Minecraft instead grows a tree from the
        // sapling's grower, and that can fail.
        for (int i = 0; i < 4; i++) level.m_7731_(pos.m_6630_(i), Blocks.f_49999_.m_49966_(), 3);
    }
}

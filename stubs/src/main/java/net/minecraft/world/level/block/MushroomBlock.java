// Stand-in for the host's (Minecraft) class net.minecraft.world.level.block.MushroomBlock: only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** A small mushroom; grows into a one-block huge mushroom of its colour. */
public class MushroomBlock extends BushBlock {
    public MushroomBlock(Properties properties) { super(properties); }

    public boolean m_221773_(ServerLevel level, BlockPos pos, BlockState state, RandomSource random) {
        return level.m_7731_(pos, (this == Blocks.f_50072_ ? Blocks.f_50180_ : Blocks.f_50181_).m_49966_(), 3);
    }
}

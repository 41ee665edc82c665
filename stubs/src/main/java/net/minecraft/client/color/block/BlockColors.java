// Stand-in for the host's (Minecraft) class net.minecraft.client.color.block.BlockColors: only what the mod calls.
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Block tint handlers; none are registered, so every tint is -1. */
public class BlockColors {
    public int m_92577_(BlockState state, Level level, BlockPos pos, int tintIndex) {
        return -1;
    }
}

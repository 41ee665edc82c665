// Stand-in for the host's (Minecraft) class net.minecraft.core.BlockSource: only what the mod calls.
package net.minecraft.core;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/** A dispenser at a position of a level; its position is the block's centre. */
public class BlockSource implements Position {
    protected final ServerLevel level;
    protected final BlockPos pos;

    public BlockSource(ServerLevel level, BlockPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public ServerLevel m_7727_() { return level; }

    public BlockPos m_7961_() { return pos; }

    public BlockState m_6414_() { return level.m_8055_(pos); }

    public double m_7096_() { return pos.m_123341_() + 0.5D; }

    public double m_7098_() { return pos.m_123342_() + 0.5D; }

    public double m_7094_() { return pos.m_123343_() + 0.5D; }
}

// Stand-in for the host's (Minecraft) class net.minecraft.world.level.chunk.ChunkSource: only what the mod calls.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** Hands out the chunks of a level (all chunks count as loaded). */
public class ChunkSource {
    private final Level level;

    public ChunkSource(Level level) { this.level = level; }

    @Nullable
    public LevelChunk m_62227_(int x, int z, boolean load) { return level.m_46745_(new BlockPos(x << 4, 0, z << 4)); }
}

// Stand-in for the host's (Minecraft) class net.minecraft.world.level.chunk.ChunkGenerator: only what the mod calls.
package net.minecraft.world.level.chunk;

/** Generates chunks; the stand-in only knows the sea level. */
public class ChunkGenerator {
    public int m_6337_() { return 63; }
}

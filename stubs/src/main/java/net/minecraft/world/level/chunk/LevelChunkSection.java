// Stand-in for the host's (Minecraft) class net.minecraft.world.level.chunk.LevelChunkSection: only what the mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

/** A 16-block-high part of a chunk; holds its biome cells. */
public class LevelChunkSection {
    private final PalettedContainer<Holder<Biome>> biomes = new PalettedContainer<>();

    public PalettedContainer<Holder<Biome>> m_187996_() { return biomes; }
}

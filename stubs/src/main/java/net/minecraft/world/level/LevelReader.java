// Stand-in for the host's (Minecraft) interface net.minecraft.world.level.LevelReader: only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;

/** Reads a level: blocks, height limits, biomes. */
public interface LevelReader extends BlockGetter {
    boolean m_46859_(BlockPos pos);

    int m_141937_();

    int m_151558_();

    int m_5736_();

    Holder<Biome> m_204166_(BlockPos pos);

    int m_6924_(Heightmap.Types type, int x, int z);
}

package sviluppatore.ic2.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraftforge.common.Tags;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.Host;
import sviluppatore.ic2.core.init.IC2Registries;

class WorldgenTest {
    static boolean generate(ServerLevel level, BlockPos chunkOrigin, long seed) {
        return IC2Registries.ORE_GEN.get().m_142674_(new FeaturePlaceContext<>(level, new ChunkGenerator(), RandomSource.m_216335_(seed), chunkOrigin, null));
    }

    static void fill(ServerLevel level, int x0, int x1, int y0, int y1, int z0, int z1, Block block) {
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) level.m_7731_(new BlockPos(x, y, z), block.m_49966_(), 0);
    }

    @Test
    void oreVeinsReplaceOnlyStoneInTheChunk() {
        ServerLevel level = Host.get().level;
        fill(level, 10000, 10031, -64, -1, 0, 31, Blocks.f_50069_);
        try {
            assertTrue(generate(level, new BlockPos(10000, 0, 0), 42));
            int[] ores = new int[4];
            List<Block> kinds = List.of(IC2Registries.COPPER_ORE.get(), IC2Registries.TIN_ORE.get(), IC2Registries.URANIUM_ORE.get(), IC2Registries.LEAD_ORE.get());
            for (int x = 9990; x <= 10041; x++) for (int y = -64; y <= 70; y++) for (int z = -10; z <= 41; z++) {
                Block block = level.m_8055_(new BlockPos(x, y, z)).m_60734_();
                if (kinds.contains(block)) {
                    ores[kinds.indexOf(block)]++;
                    assertTrue(y < 0 && x >= 10000 && x <= 10031 && z >= 0 && z <= 31, "ore outside the stone at " + x + "," + y + "," + z);
                }
            }
            for (int count : ores) assertTrue(count > 0, java.util.Arrays.toString(ores));
            // Copper (veins of 10) outweighs lead (few veins of 4).
            assertTrue(ores[0] > ores[3], java.util.Arrays.toString(ores));
        } finally {
            fill(level, 10000, 10031, -64, -1, 0, 31, Blocks.f_50016_);
        }
    }

    @Test
    void rubberTreesGrowOnlyInSwampsAndForests() {
        ServerLevel level = Host.get().level;
        BlockPos origin = new BlockPos(10080, 0, 0);
        fill(level, 10064, 10127, 0, 0, -16, 47, Blocks.f_50440_);
        try {
            for (long seed = 0; seed < 20; seed++) generate(level, origin, seed);
            assertEquals(0, count(level, IC2Registries.RUBBER_WOOD.get()));
            // The biome at the cluster's centre decides: a swamp forest there gets trees.
            Registry<Biome> biomes = level.m_9598_().m_175515_(Registries.f_256952_);
            Biome swamp = Registry.m_122965_(biomes, new ResourceLocation("ic2", "test_swamp"), new Biome());
            Holder<Biome> holder = biomes.m_263177_(swamp);
            Map<TagKey<Biome>, List<Holder<Biome>>> tags = new HashMap<>();
            biomes.m_203612_().forEach(pair -> pair.getSecond().forEach(tags.computeIfAbsent(pair.getFirst(), t -> new ArrayList<>())::add));
            tags.computeIfAbsent(Tags.Biomes.IS_SWAMP, t -> new ArrayList<>()).add(holder);
            biomes.m_203652_(tags);
            BlockPos center = new BlockPos(10096, level.m_5736_(), 16);
            level.m_46745_(center).m_7103_()[(center.m_123342_() - level.m_141937_()) >> 4].m_187996_().m_156470_(0, (center.m_123342_() & 15) >> 2, 0, holder);
            for (long seed = 0; seed < 40 && count(level, IC2Registries.RUBBER_WOOD.get()) == 0; seed++) generate(level, origin, seed);
            assertTrue(count(level, IC2Registries.RUBBER_WOOD.get()) >= 2);
            assertTrue(count(level, IC2Registries.RUBBER_LEAVES.get()) > 0);
        } finally {
            fill(level, 10064, 10127, 0, 12, -16, 47, Blocks.f_50016_);
        }
    }

    static int count(ServerLevel level, Block block) {
        int n = 0;
        for (int x = 10060; x <= 10131; x++) for (int y = 1; y <= 12; y++) for (int z = -20; z <= 51; z++) if (level.m_8055_(new BlockPos(x, y, z)).m_60713_(block)) n++;
        return n;
    }
}

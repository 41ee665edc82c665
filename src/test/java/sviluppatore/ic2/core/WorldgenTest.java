/*
 * Checks ore and rubber-tree generation in the shared Host level, using chunks far out on the x
 * axis. generate counts the blocks in a box around a chunk and then clears that box, so a later
 * call on the same chunk index starts from an empty box. The ore test generates chunk 0 twice:
 * first with the config as it stands, then with lead ore off and density doubled, resetting both
 * settings in a finally block. The tree test adds a swamp biome, writes it into each chunk before
 * generating it, and stops at the first chunk whose tally holds rubber wood.
 */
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
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.Tags;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.Host;
import sviluppatore.ic2.core.config.IC2Config;
import sviluppatore.ic2.core.init.IC2Registries;

class WorldgenTest {
    /** Generates the chunk (x 10000 + 16 * n, z 0..15) in the level, counts each block kind in and around it, then clears it. */
    static Map<Block, Integer> generate(int n) {
        ServerLevel level = Host.get().level;
        // x0 is a block coordinate, so n = 2 gives 10032 and chunk index 10032 >> 4 = 627; the
        // chunk's z index is 0, covering z 0..15.
        int x0 = 10000 + 16 * n;
        Host.get().generateChunk(new ChunkPos(x0 >> 4, 0));
        Map<Block, Integer> counts = new HashMap<>();
        // The box reaches 3 blocks past each chunk edge (x0 - 3..x0 + 18, z -3..18), so features
        // that spill over the border are counted too; y covers only -64..80.
        for (int x = x0 - 3; x <= x0 + 18; x++) for (int y = -64; y <= 80; y++) for (int z = -3; z <= 18; z++) {
            BlockPos pos = new BlockPos(x, y, z);
            Block block = level.m_8055_(pos).m_60734_();
            // The kind skipped here is the same one written back below, so a position is counted
            // at most once and a second call on the same chunk sees only what the new generation
            // put there.
            if (block == Blocks.f_50016_) continue;
            counts.merge(block, 1, Integer::sum);
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 18);
        }
        return counts;
    }

    static int[] ores(Map<Block, Integer> counts) {
        // The order fixes the indices the tests read: 0 copper, 1 tin, 2 uranium, 3 lead; a kind
        // missing from the map counts as 0.
        List<Block> kinds = List.of(IC2Registries.COPPER_ORE.get(), IC2Registries.TIN_ORE.get(), IC2Registries.URANIUM_ORE.get(), IC2Registries.LEAD_ORE.get());
        return kinds.stream().mapToInt(b -> counts.getOrDefault(b, 0)).toArray();
    }

    @Test
    void generatedChunkHoldsOresByTheConfig() {
        int[] ores = ores(generate(0));
        // Each of the four ores must occur at least once; the failure message prints all four
        // counts.
        for (int count : ores) assertTrue(count > 0, java.util.Arrays.toString(ores));
        // Copper (veins of 10) outweighs lead (few veins of 4).
        assertTrue(ores[0] > ores[3], java.util.Arrays.toString(ores));
        // These are static config values shared with other tests, so the finally block sets them
        // back to true and 1.0 even if an assertion fails.
        IC2Config.WORLDGEN_LEAD_ORE.set(false);
        IC2Config.ORE_DENSITY_FACTOR.set(2.0);
        try {
            // The first generate call cleared chunk 0's box, so this second pass is counted on its
            // own and compared with the first.
            int[] dense = ores(generate(0));
            assertEquals(0, dense[3]);
            assertTrue(dense[0] > ores[0], java.util.Arrays.toString(dense));
        } finally {
            IC2Config.WORLDGEN_LEAD_ORE.set(true);
            IC2Config.ORE_DENSITY_FACTOR.set(1.0);
        }
    }

    @Test
    void rubberTreesGrowOnlyInSwampsAndForests() {
        ServerLevel level = Host.get().level;
        // Chunk 2 with the biome it already has must hold no rubber wood at all.
        assertFalse(generate(2).containsKey(IC2Registries.RUBBER_WOOD.get()));
        // A swamp of the overworld: the biome at the cluster's centre (the middle of the chunk, x + 8, z + 8) decides.
        Registry<Biome> biomes = level.m_9598_().m_175515_(Registries.f_256952_);
        Holder<Biome> swamp = biomes.m_263177_(Registry.m_122965_(biomes, new ResourceLocation("ic2", "test_swamp"), new Biome()));
        Map<TagKey<Biome>, List<Holder<Biome>>> tags = new HashMap<>();
        // Every existing tag and its members are first copied into lists in a mutable map, so the
        // rebinding below keeps the old tags and only adds the swamp to two of them.
        biomes.m_203612_().forEach(pair -> pair.getSecond().forEach(tags.computeIfAbsent(pair.getFirst(), t -> new ArrayList<>())::add));
        tags.computeIfAbsent(Tags.Biomes.IS_SWAMP, t -> new ArrayList<>()).add(swamp);
        tags.computeIfAbsent(TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("is_overworld")), t -> new ArrayList<>()).add(swamp);
        biomes.m_203652_(tags);
        Map<Block, Integer> trees = Map.of();
        // Tries chunks 2 to 11 and stops at the first tally that holds rubber wood; trees starts
        // empty so the first check lets the loop begin, and if no chunk qualifies the assertion
        // below fails showing the last tally.
        for (int n = 2; n < 12 && !trees.containsKey(IC2Registries.RUBBER_WOOD.get()); n++) {
            LevelChunk chunk = level.m_46745_(new BlockPos(10000 + 16 * n, 0, 0));
            // The three arguments take i & 3, i >> 4 and (i >> 2) & 3, each in 0..3, so the 64
            // values of i cover every cell of the section once; for example i = 37 gives 1, 2, 1.
            for (var section : chunk.m_7103_()) for (int i = 0; i < 64; i++) section.m_187996_().m_156470_(i & 3, i >> 4, (i >> 2) & 3, swamp);
            trees = generate(n);
        }
        // At least two rubber wood blocks are needed; the whole tally is printed on failure.
        assertTrue(trees.getOrDefault(IC2Registries.RUBBER_WOOD.get(), 0) >= 2, trees.toString());
        assertTrue(trees.getOrDefault(IC2Registries.RUBBER_LEAVES.get(), 0) > 0);
    }
}

/*
 * Places a chunk's share of rubber trees and four kinds of ore during world generation, each part
 * switched on by its own config flag. Vein counts scale with the level's vertical span times the
 * configured density factor and are then spread with a Gaussian draw; vein positions are random
 * within the chunk's columns and within a height band above the minimum build height. Each vein is
 * a chain of overlapping ellipsoids drawn by generateVein, which replaces only two vanilla stone
 * blocks. The return value reports whether a tree cluster succeeded or any vein was started.
 */
package sviluppatore.ic2.core.worldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraftforge.common.Tags;

import sviluppatore.ic2.core.block.RubberTreeGen;
import sviluppatore.ic2.core.config.IC2Config;
import sviluppatore.ic2.core.init.IC2Registries;

public class OreGen extends Feature<NoneFeatureConfiguration> {

    public OreGen() {
        super(NoneFeatureConfiguration.f_67815_);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        RandomSource random = context.m_225041_();
        ChunkPos chunk = new ChunkPos(context.m_159777_());
        // Set true for every vein started, even one that ends up replacing no block.
        boolean generated = false;

        if (IC2Config.WORLDGEN_RUBBER_TREE.get()) {
            generated |= OreGen.generateRubberTrees(level, chunk, random);
        }

        int minHeight = level.m_141937_();
        int maxHeight = context.m_159775_().m_6337_() + 1;
        // Worked example: a minimum of -64 and a generator height of 63 give maxHeight 64 and
        // undergroundHeight 128; with density 1.0, baseScale is 128.
        int undergroundHeight = maxHeight - minHeight;
        int baseScale = Math.round((float) undergroundHeight * IC2Config.ORE_DENSITY_FACTOR.get().floatValue());

        if (IC2Config.WORLDGEN_COPPER_ORE.get()) {
            // With baseScale 128 the copper mean is 15 * 128 / 64 = 30 veins; integer division
            // truncates, so a small span can give a mean of 0.
            int base = 15 * baseScale / 64;
            int count = OreGen.gaussianCount(random, base);
            int heightBand = 40 * undergroundHeight / 64;
            int heightVariance = 20 * undergroundHeight / 64;
            int heightOffset = 10 * undergroundHeight / 64;
            for (int i = 0; i < count; ++i) {
                int x = chunk.m_45604_() + random.m_188503_(16);
                // Two random terms plus an offset favour the middle: with undergroundHeight 128
                // the band is 80, the variance 40 and the offset 20, so y runs from minHeight + 20
                // to minHeight + 138.
                int y = minHeight + random.m_188503_(heightBand) + random.m_188503_(heightVariance) + heightOffset;
                int z = chunk.m_45605_() + random.m_188503_(16);
                OreGen.generateVein(level, random, x, y, z, IC2Registries.COPPER_ORE.get(), 10);
                generated = true;
            }
        }

        if (IC2Config.WORLDGEN_TIN_ORE.get()) {
            // At baseScale 128 tin averages 50 veins of size 6, uniform over the lower 40/64 of
            // the span.
            int base = 25 * baseScale / 64;
            int count = OreGen.gaussianCount(random, base);
            int heightBand = 40 * undergroundHeight / 64;
            for (int i = 0; i < count; ++i) {
                int x = chunk.m_45604_() + random.m_188503_(16);
                int y = minHeight + random.m_188503_(heightBand);
                int z = chunk.m_45605_() + random.m_188503_(16);
                OreGen.generateVein(level, random, x, y, z, IC2Registries.TIN_ORE.get(), 6);
                generated = true;
            }
        }

        if (IC2Config.WORLDGEN_URANIUM_ORE.get()) {
            // Uranium and lead use the whole span, since heightBand equals undergroundHeight; at
            // baseScale 128 their means are 40 and 16 veins.
            int base = 20 * baseScale / 64;
            int count = OreGen.gaussianCount(random, base);
            int heightBand = 64 * undergroundHeight / 64;
            for (int i = 0; i < count; ++i) {
                int x = chunk.m_45604_() + random.m_188503_(16);
                int y = minHeight + random.m_188503_(heightBand);
                int z = chunk.m_45605_() + random.m_188503_(16);
                OreGen.generateVein(level, random, x, y, z, IC2Registries.URANIUM_ORE.get(), 3);
                generated = true;
            }
        }

        if (IC2Config.WORLDGEN_LEAD_ORE.get()) {
            int base = 8 * baseScale / 64;
            int count = OreGen.gaussianCount(random, base);
            int heightBand = 64 * undergroundHeight / 64;
            for (int i = 0; i < count; ++i) {
                int x = chunk.m_45604_() + random.m_188503_(16);
                int y = minHeight + random.m_188503_(heightBand);
                int z = chunk.m_45605_() + random.m_188503_(16);
                OreGen.generateVein(level, random, x, y, z, IC2Registries.LEAD_ORE.get(), 4);
                generated = true;
            }
        }

        return generated;
    }

    // Gaussian-distributed count around base with standard deviation sqrt(base)
    protected static int gaussianCount(RandomSource random, int base) {
        double gaussian = random.m_188583_();
        // For example base 30 and a draw of -1 give round(30 - 5.48) = 25; a negative result makes
        // the caller's loop run zero times, and base 0 always gives 0.
        return (int)Math.round(gaussian * Math.sqrt(base) + (double)base);
    }

    protected static boolean generateRubberTrees(WorldGenLevel level, ChunkPos chunk, RandomSource random) {
        // The biome is sampled once, at the chunk's centre column and a fixed height taken from
        // the level.
        BlockPos centerPos = new BlockPos(chunk.m_45604_() + 8, level.m_5736_(), chunk.m_45605_() + 8);
        Holder<Biome> biomeHolder = level.m_204166_(centerPos);
        int baseScale = 0;
        // A swamp adds 5 to 14 and either of two vanilla biome tags adds 1 to 5; a biome in both
        // groups gets both bonuses.
        if (biomeHolder.m_203656_(Tags.Biomes.IS_SWAMP)) {
            baseScale += random.m_188503_(10) + 5;
        }
        if (biomeHolder.m_203656_(BiomeTags.f_207611_) || biomeHolder.m_203656_(BiomeTags.f_207610_)) {
            baseScale += random.m_188503_(5) + 1;
        }
        // The roll runs from 1 to 100 and passes only when at most twice baseScale: a swamp
        // scoring 10 has a 20% chance, and baseScale 0 never passes.
        int placementRoll = random.m_188503_(100) + 1;
        if (placementRoll > baseScale * 2) {
            return false;
        }
        int x = chunk.m_45604_() + random.m_188503_(16);
        int z = chunk.m_45605_() + random.m_188503_(16);
        // baseScale is passed on to the cluster generator, whose result becomes this method's
        // return value.
        return RubberTreeGen.generateCluster(level, x, z, baseScale, random);
    }

    protected static void generateVein(WorldGenLevel level, RandomSource random, int x, int y, int z, Block ore, int size) {
        // The angle in [0, π) sets the horizontal direction; the two ends sit size / 8 blocks on
        // either side of (x + 8, z + 8).
        float angle = random.m_188501_() * (float)Math.PI;
        double xStart = (double)((float)(x + 8) + Mth.m_14031_(angle) * (float)size / 8.0f);
        double xEnd = (double)((float)(x + 8) - Mth.m_14031_(angle) * (float)size / 8.0f);
        double zStart = (double)((float)(z + 8) + Mth.m_14089_(angle) * (float)size / 8.0f);
        double zEnd = (double)((float)(z + 8) - Mth.m_14089_(angle) * (float)size / 8.0f);
        // Each end's height is picked on its own from y - 2 to y, so veins can tilt slightly.
        double yStart = (double)(y + random.m_188503_(3)) - 2.0;
        double yEnd = (double)(y + random.m_188503_(3)) - 2.0;

        // size + 1 evenly spaced points run from start to end, so neighbouring blobs overlap into
        // one continuous vein.
        for (int segment = 0; segment <= size; ++segment) {
            double cx = xStart + (xEnd - xStart) * (double)segment / (double)size;
            double cy = yStart + (yEnd - yStart) * (double)segment / (double)size;
            double cz = zStart + (zEnd - zStart) * (double)segment / (double)size;
            double sizeVar = random.m_188500_() * (double)size / 16.0;
            // The sine term peaks at segment = size / 2, so blobs are widest mid-vein: for sizeVar
            // 0.5 the diameter is 1.5 at the ends and 2.0 in the middle.
            double radiusH = ((double)(Mth.m_14031_((float)segment * (float)Math.PI / (float)size) + 1.0f) * sizeVar + 1.0);
            double radiusV = ((double)(Mth.m_14031_((float)segment * (float)Math.PI / (float)size) + 1.0f) * sizeVar + 1.0);
            // Bounding box of the ellipsoid, floored to block coordinates and scanned inclusively
            // by the loops below.
            int minX = Mth.m_14107_(cx - radiusH / 2.0);
            int minY = Mth.m_14107_(cy - radiusV / 2.0);
            int minZ = Mth.m_14107_(cz - radiusH / 2.0);
            int maxX = Mth.m_14107_(cx + radiusH / 2.0);
            int maxY = Mth.m_14107_(cy + radiusV / 2.0);
            int maxZ = Mth.m_14107_(cz + radiusH / 2.0);

            for (int bx = minX; bx <= maxX; ++bx) {
                // Block centres are tested against the ellipsoid; checking the x term and then x
                // plus y first skips whole rows early.
                double dx = ((double)bx + 0.5 - cx) / (radiusH / 2.0);
                if (dx * dx >= 1.0) {
                    continue;
                }
                for (int by = minY; by <= maxY; ++by) {
                    double dy = ((double)by + 0.5 - cy) / (radiusV / 2.0);
                    if (dx * dx + dy * dy >= 1.0) {
                        continue;
                    }
                    for (int bz = minZ; bz <= maxZ; ++bz) {
                        double dz = ((double)bz + 0.5 - cz) / (radiusH / 2.0);
                        // Positions outside the level's build height range are skipped before any
                        // block is read.
                        if (dx * dx + dy * dy + dz * dz >= 1.0 || by < level.m_141937_() || by >= level.m_151558_()) continue;
                        BlockPos pos = new BlockPos(bx, by, bz);
                        Block target = level.m_8055_(pos).m_60734_();
                        // Ore only replaces stone and deepslate
                        if (target != Blocks.f_50069_ && target != Blocks.f_152550_) continue;
                        // Sets the ore's default state with the flag that sends the change to
                        // clients, without the neighbour-update flag.
                        level.m_7731_(pos, ore.m_49966_(), Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
    }
}

/*
 * Tests two fluids placed in the shared world: pahoehoe lava poured from a bucket, which spreads
 * and then turns to basalt, and steam, which goes up before it spreads below a stone ceiling. fill
 * builds square layers of one block and holds checks which fluid is at a position. Each test
 * builds its floor or ceiling with fill and clears the area in finally, so later tests start from
 * an empty region.
 */
package sviluppatore.ic2.core;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.fml.ModLoader;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.Host;
import sviluppatore.ic2.core.init.IC2Registries;

class FluidTest {
    /**
     * Sets every position in a square of side 2r + 1 centred on (x, z), from y up to y + up; e.g.
     * r 9 and up 0 give one layer of 19 × 19 = 361 blocks.
     */
    static void fill(ModLoader host, int x, int y, int z, int r, int up, Block block) {
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) for (int dy = 0; dy <= up; dy++) host.level.m_7731_(new BlockPos(x + dx, y + dy, z + dz), block.m_49966_(), Block.UPDATE_ALL);
    }

    /**
     * Reads the fluid state at pos and compares its fluid with the given one.
     */
    static boolean holds(ModLoader host, BlockPos pos, Fluid fluid) {
        return host.level.m_6425_(pos).m_76152_().m_6212_(fluid);
    }

    @Test
    void pahoehoeLavaFromABucketFlowsAndHardensToBasalt() {
        ModLoader host = Host.get();
        host.player.m_150109_().m_6211_();
        fill(host, 10300, 63, 0, 9, 0, Blocks.f_50069_);
        BlockPos source = new BlockPos(10300, 64, 0);
        // The player's position and pitch are saved so finally can restore them, since the test
        // moves the shared player.
        double x = host.player.m_20185_(), y = host.player.m_20186_(), z = host.player.m_20189_();
        float pitch = host.player.m_146909_();
        try {
            // The player stands above the floor looking down and empties the bucket.
            host.player.m_6034_(10300.5, 66.0, 0.5);
            host.player.m_146926_(90.0F);
            host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(IC2Registries.PAHOEHOE_LAVA_BUCKET.get()));
            host.use();
            assertEquals(Items.f_42446_, host.player.m_21120_(InteractionHand.MAIN_HAND).m_41720_());
            assertTrue(holds(host, source, IC2Registries.PAHOEHOE_LAVA_SOURCE.get()));
            host.tick(6);
            // Six ticks are enough for a source block to appear at the neighbouring position, so
            // the lava spreads as sources and not only as flow.
            assertTrue(holds(host, source.m_122029_(), IC2Registries.PAHOEHOE_LAVA_SOURCE.get()));
            // Polls in steps of 5 ticks, at most 100 times or 500 ticks, and stops as soon as the
            // source position is basalt; the assert after it fails if it never hardened.
            for (int i = 0; i < 100 && !host.level.m_8055_(source).m_60713_(IC2Registries.BASALT.get()); i++) host.tick(5);
            assertTrue(host.level.m_8055_(source).m_60713_(IC2Registries.BASALT.get()));
        } finally {
            host.player.m_6034_(x, y, z);
            host.player.m_146926_(pitch);
            host.player.m_150109_().m_6211_();
            // Clears y 63 to 65 over the same square, removing the floor, the lava and the basalt.
            fill(host, 10300, 63, 0, 9, 2, Blocks.f_50016_);
        }
    }

    @Test
    void steamRisesFirstThenSpreadsUnderACeiling() {
        ModLoader host = Host.get();
        // Stone ceiling at y 67, three above the steam placed at y 64.
        fill(host, 10340, 67, 0, 9, 0, Blocks.f_50069_);
        BlockPos source = new BlockPos(10340, 64, 0);
        try {
            host.level.m_7731_(source, IC2Registries.STEAM_BLOCK.get().m_49966_(), Block.UPDATE_ALL);
            // After 6 ticks steam must fill the position above the source but not the one beside
            // it, which shows it rises first.
            host.tick(6);
            assertTrue(holds(host, source.m_7494_(), IC2Registries.STEAM_SOURCE.get()));
            assertFalse(holds(host, source.m_122029_(), IC2Registries.STEAM_SOURCE.get()));
            host.tick(60);
            // Stopped by the ceiling, it spreads sideways below it but never enters the stone.
            assertTrue(holds(host, new BlockPos(10341, 66, 0), IC2Registries.STEAM_SOURCE.get()));
            assertTrue(host.level.m_8055_(new BlockPos(10340, 67, 0)).m_60713_(Blocks.f_50069_));
        } finally {
            // Clears y 64 to 67, the steam region and the ceiling.
            fill(host, 10340, 64, 0, 9, 3, Blocks.f_50016_);
        }
    }
}

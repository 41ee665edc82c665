/*
 * Checks crop sticks and what grows on them. sticks calls ReactorTest.reset every time, sets the
 * block below pos, uses a crop item on it and returns the CropBE that appears. use holds an item
 * and uses it on a position. cropTicks runs serverTick directly without ticking the level, and
 * dropped sums nearby dropped counts of one item. The tests cover planting and harvest, seed bags
 * from ripe picks, crossbreeding between two neighbours, and weeds held back by weed-ex.
 */
package sviluppatore.ic2.world;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.Host;
import sviluppatore.ic2.core.crop.CropBE;
import sviluppatore.ic2.core.crop.Crops;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.CropSeed;

class CropTest {
    /** Crop sticks the player puts on farmland at pos. */
    static CropBE sticks(BlockPos pos) {
        ModLoader host = ReactorTest.reset();
        host.level.m_7731_(pos.m_7495_(), Blocks.f_50093_.m_49966_(), Block.UPDATE_ALL);
        host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(IC2Registries.CROP_ITEM.get()));
        host.useOn(pos.m_7495_(), Direction.UP);
        return (CropBE) host.level.m_7702_(pos);
    }

    static void use(BlockPos pos, ItemStack held) {
        Host.get().player.m_21008_(InteractionHand.MAIN_HAND, held);
        Host.get().useOn(pos, Direction.UP);
    }

    /** The crop ticks of the level, run on the block entity alone. */
    static void cropTicks(CropBE crop, int n) {
        // n crop ticks become n × CropBE.TICK_RATE calls of serverTick, so cropTicks(crop, 30)
        // runs thirty times TICK_RATE of them.
        for (int i = 0; i < n * CropBE.TICK_RATE; i++) crop.serverTick();
    }

    static int dropped(BlockPos pos, net.minecraft.world.item.Item item) {
        // Finds ItemEntity instances near pos through ExplosivesTest.near, keeps those holding
        // item and sums their counts, so entities of 1 and 3 give 4.
        return ExplosivesTest.near(ItemEntity.class, pos).stream().filter(e -> e.m_32055_().m_150930_(item))
                .mapToInt(e -> e.m_32055_().m_41613_()).sum();
    }

    @Test
    void plantedSeedsGrowOnSticksAndAreHarvested() {
        BlockPos pos = new BlockPos(60800, 64, 0);
        CropBE crop = sticks(pos);
        assertNotNull(crop);
        // Two canes are held so the count check shows exactly one was planted.
        ItemStack cane = new ItemStack(Items.f_41909_, 2);
        use(pos, cane);
        assertEquals("reed", crop.getCrop().getId());
        assertEquals(1, cane.m_41613_());
        BlockPos wheatPos = pos.m_7918_(3, 0, 0);
        CropBE wheat = sticks(wheatPos);
        use(wheatPos, new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft", "wheat_seeds"))));
        assertEquals("wheat", wheat.getCrop().getId());
        ItemStack fertilizer = new ItemStack(IC2Registries.FERTILIZER.get());
        use(pos, fertilizer);
        assertTrue(fertilizer.m_41619_());

        ModLoader host = Host.get();
        // Steps the level TICK_RATE ticks at a time until size 3, at most 200 steps, so random
        // growth cannot loop forever.
        for (int i = 0; i < 200 && crop.getSize() < 3; i++) host.tick(CropBE.TICK_RATE);
        assertEquals(3, crop.getSize());
        // The empty-hand use on the ripe crop is the harvest. Size falling to 1 rather than the
        // crop vanishing shows the plant stays.
        use(pos, ItemStack.f_41583_);
        assertTrue(dropped(pos, Items.f_41909_) >= 1);
        assertEquals(1, crop.getSize());
        ReactorTest.reset();
    }

    @Test
    void aRipeCropPickedGivesItsSeedBagEveryTime() {
        BlockPos pos = new BlockPos(60840, 64, 0);
        CropBE crop = sticks(pos);
        // Six rounds of plant, grow to 3 and attack. The final count of 6 seed bags means each
        // ripe pick dropped exactly one.
        for (int i = 0; i < 6; i++) {
            use(pos, new ItemStack(Items.f_41909_));
            for (int t = 0; t < 200 && crop.getSize() < 3; t++) cropTicks(crop, 1);
            assertEquals(3, crop.getSize());
            Host.get().attack(pos, Direction.UP);
        }
        assertEquals(6, dropped(pos, IC2Registries.CROP_SEED.get()));
        ReactorTest.reset();
    }

    @Test
    void crossCropBreedsAChildOfItsNeighbours() {
        BlockPos pos = new BlockPos(60810, 64, 0);
        CropBE child = sticks(pos);
        // Using this item on bare sticks makes them upgraded. The flag is expected to clear once a
        // child takes.
        use(pos, new ItemStack(Items.f_42398_));
        assertTrue(child.isUpgraded());
        // Weed-ex keeps a weed from taking the empty stick first.
        use(pos, new ItemStack(IC2Registries.WEED_EX.get()));
        for (Direction side : new Direction[] {Direction.EAST, Direction.WEST}) {
            CropBE parent = sticks(pos.m_121945_(side));
            // Both parents are reed seed bags with stats 20, 10, 4, 0. The child checks below
            // allow growth and gain within 1 of the first two and a tier within 1 of 2.
            use(pos.m_121945_(side), CropSeed.generateItemStackFromValues(Crops.instance.getCropCard("reed"), 20, 10, 4, 0));
            assertEquals(20, parent.getStatGrowth());
        }
        for (int i = 0; i < 50 && child.getCrop() == null; i++) cropTicks(child, 1);
        assertNotNull(child.getCrop());
        assertFalse(child.isUpgraded());
        assertTrue(Math.abs(child.getCrop().tier() - 2) <= 1);
        assertTrue(Math.abs(child.getStatGrowth() - 20) <= 1);
        assertTrue(Math.abs(child.getStatGain() - 10) <= 1);
        ReactorTest.reset();
    }

    @Test
    void weedsTakeEmptySticksSpreadAndAreDugOutWhileWeedExKeepsThemAway() {
        BlockPos pos = new BlockPos(60820, 64, 0);
        CropBE weedy = sticks(pos);
        CropBE guarded = sticks(pos.m_122029_());
        use(pos.m_122029_(), new ItemStack(IC2Registries.WEED_EX.get()));
        for (int i = 0; i < 1000 && weedy.getCrop() == null; i++) cropTicks(weedy, 1);
        assertSame(Crops.weed, weedy.getCrop());
        cropTicks(weedy, 30);
        assertTrue(weedy.getSize() >= 2);
        assertNull(guarded.getCrop(), "weed-ex keeps the weed out");

        CropBE victim = sticks(pos.m_122024_());
        // Only the weedy block entity is ticked, so the weed reaching victim comes from the weed's
        // own ticks.
        for (int i = 0; i < 200 && victim.getCrop() == null; i++) cropTicks(weedy, 1);
        assertSame(Crops.weed, victim.getCrop());

        int size = weedy.getSize();
        // The trowel clears the weed and is expected to drop as many weed items as its size.
        use(pos, new ItemStack(IC2Registries.WEEDING_TROWEL.get()));
        assertNull(weedy.getCrop());
        assertEquals(size, dropped(pos, IC2Registries.WEED.get()));
        ReactorTest.reset();
    }
}

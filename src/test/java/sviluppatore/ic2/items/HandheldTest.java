/*
 * Covers items that open a menu over their own stack: toolbox, containment box, cropnalyzer,
 * scanners and the EU meter. Each test puts the item in the shared player's hand and opens the
 * menu with host().use or useOn. It then works through the menu's slots or host().click and reads
 * back what ended up in the stack, in the slots or in the energy store. Where the item processes
 * something over time, the host is ticked before the check. A test closes its menu at the end
 * where it can, and otherwise Kit.player closes any menu still open before the next test.
 * Comparing player.f_36095_ with player.f_36096_ tells whether an item menu is open, the same test
 * Kit uses.
 */
package sviluppatore.ic2.items;

import static org.junit.jupiter.api.Assertions.*;
import static sviluppatore.ic2.items.Kit.*;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.core.crop.Crops;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.CropSeed;
import sviluppatore.ic2.core.item.tool.ContainmentMu;
import sviluppatore.ic2.core.item.tool.CropnalyzerMu;
import sviluppatore.ic2.core.item.tool.MeterMu;
import sviluppatore.ic2.core.item.tool.ToolScannerMu;
import sviluppatore.ic2.core.item.tool.ToolboxMu;

/** Containment box, toolbox, cropnalyzer, scanners, EU meter: items that open a menu over themselves. */
class HandheldTest {
    /**
     * Runs after each test: resets the shared player and closes any menu a test left open.
     */
    @AfterEach
    void tidy() {
        Kit.tidy();
    }

    @Test
    void toolboxStoresOnlyBoxableItemsInItsOwnStack() {
        ServerPlayer player = player(X + 200, 0);
        ItemStack box = stack(IC2Registries.TOOLBOX);
        player.m_21008_(InteractionHand.MAIN_HAND, box);
        player.m_150109_().m_6836_(9, stack(IC2Registries.WRENCH));
        player.m_150109_().m_6836_(10, new ItemStack(Items.f_42451_));
        // The wrench goes in slot 9 and the redstone in slot 10 before the box is opened, so the
        // quick-moves below start from those two slots.
        host().use();
        ToolboxMu menu = assertInstanceOf(ToolboxMu.class, player.f_36096_);
        // Quick-moving the wrench sends it into the box's first slot; the redstone stays in slot
        // 10 because the box refuses it.
        host().click(9, 0, ClickType.QUICK_MOVE); // the wrench goes in
        host().click(10, 0, ClickType.QUICK_MOVE); // redstone is refused
        assertEquals(IC2Registries.WRENCH.get(), menu.f_38839_.get(0).m_7993_().m_41720_());
        assertTrue(player.m_150109_().m_8020_(9).m_41619_());
        assertEquals(Items.f_42451_, player.m_150109_().m_8020_(10).m_41720_());
        // The menu is closed before reopening so that the second use builds a fresh menu from what
        // the stack stores.
        player.m_6915_();
        // The contents live in the stack: a reopened box shows the wrench again.
        host().use();
        assertEquals(IC2Registries.WRENCH.get(), player.f_36096_.f_38839_.get(0).m_7993_().m_41720_());
        player.m_6915_();
    }

    @Test
    void containmentBoxTakesOnlyRadioactiveItems() {
        ServerPlayer player = player(X + 210, 0);
        player.m_21008_(InteractionHand.MAIN_HAND, stack(IC2Registries.CONTAINMENT_BOX));
        player.m_150109_().m_6836_(9, stack(IC2Registries.URANIUM_238));
        player.m_150109_().m_6836_(10, new ItemStack(Items.f_42451_));
        host().use();
        ContainmentMu menu = assertInstanceOf(ContainmentMu.class, player.f_36096_);
        // Only the slot's acceptance check is tested here; nothing is actually moved into the box.
        assertTrue(menu.f_38839_.get(0).m_5857_(stack(IC2Registries.URANIUM_238)));
        assertFalse(menu.f_38839_.get(0).m_5857_(new ItemStack(Items.f_42451_)));
        player.m_6915_();
    }

    @Test
    void cropnalyzerScansASeedOneLevelForItsEnergy() {
        ServerPlayer player = player(X + 220, 0);
        ItemStack analyzer = charged(IC2Registries.CROPNALYZER, 1000);
        player.m_21008_(InteractionHand.MAIN_HAND, analyzer);
        host().use();
        CropnalyzerMu menu = assertInstanceOf(CropnalyzerMu.class, player.f_36096_);
        ItemStack seeds = CropSeed.generateItemStackFromValues(Crops.weed, 1, 2, 3, 2);
        seeds.m_41764_(4);
        // Placing all four seeds in input slot 0 and ticking once is enough for a scan that the
        // stored energy can pay for.
        menu.f_38839_.get(0).m_5852_(seeds);
        host().tick(1);
        ItemStack out = menu.f_38839_.get(1).m_7993_();
        assertEquals(4, out.m_41613_());
        assertEquals(3, CropSeed.getScannedFromStack(out));
        // 1000 - 900 = 100 left, and the four seeds come out together in slot 1 with their scanned
        // value at 3.
        assertEquals(100, energy(player.m_21205_())); // level 2 costs 900 for the whole stack
        assertEquals(3, menu.getCropnalyzer().getScannedLevel());

        // Level 3 costs 9000: not enough left, the seed waits in the input.
        menu.f_38839_.get(0).m_5852_(menu.f_38839_.get(1).m_6201_(4));
        host().tick(1);
        // With only 100 stored, the 9000 scan cannot run, so the output stays empty and the input
        // seeds keep the value 3.
        assertTrue(menu.f_38839_.get(1).m_7993_().m_41619_());
        assertEquals(3, CropSeed.getScannedFromStack(menu.f_38839_.get(0).m_7993_()));
        player.m_6915_();
    }

    @Test
    void cropnalyzerBurnsRedstoneOnlyWhenItHasRoomForIt() {
        ServerPlayer player = player(X + 225, 0);
        player.m_21008_(InteractionHand.MAIN_HAND, charged(IC2Registries.CROPNALYZER, 98_500));
        host().use();
        CropnalyzerMu menu = assertInstanceOf(CropnalyzerMu.class, player.f_36096_);
        menu.f_38839_.get(2).m_5852_(new ItemStack(Items.f_42451_, 2));
        // Two redstone go in slot 2; the first burn adds 800 (98,500 to 99,300), and the 200 of
        // room left cannot take another, so one redstone stays.
        host().tick(2); // 800 fits once; then 200 room is too little
        assertEquals(99_300, energy(player.m_21205_()));
        assertEquals(1, menu.f_38839_.get(2).m_7993_().m_41613_());
        player.m_6915_();
    }

    @Test
    void scannerPaysAndListsTheOresBelow() {
        ServerPlayer player = player(X + 230, 0);
        host().level.m_7731_(new BlockPos(X + 230, 50, 2), IC2Registries.TIN_ORE.get().m_49966_(), Block.UPDATE_ALL);
        host().level.m_7731_(new BlockPos(X + 232, 40, -1), IC2Registries.TIN_ORE.get().m_49966_(), Block.UPDATE_ALL);
        host().level.m_7731_(new BlockPos(X + 228, 40, 0), IC2Registries.COPPER_ORE.get().m_49966_(), Block.UPDATE_ALL);
        // The player stands at x offset 230; the two tin ores and the copper at 228 lie within 3
        // blocks, while the copper at 234 is 4 blocks off.
        host().level.m_7731_(new BlockPos(X + 234, 40, 0), IC2Registries.COPPER_ORE.get().m_49966_(), Block.UPDATE_ALL); // out of range 3
        ItemStack scanner = charged(IC2Registries.SCANNER, 60);
        player.m_21008_(InteractionHand.MAIN_HAND, scanner);
        host().use();
        ToolScannerMu menu = assertInstanceOf(ToolScannerMu.class, player.f_36096_);
        // One scan costs 50 (60 - 50 = 10).
        assertEquals(10, energy(scanner));
        // Two entries are expected, tin first, since both tin ores and the one copper in range are
        // reported under their own types.
        assertEquals(2, menu.scanResults.size());
        assertEquals(IC2Registries.TIN_ORE.get().m_5456_(), menu.scanResults.get(0).a.m_41720_());
        assertEquals(2, menu.scanResults.get(0).b);
        assertEquals(1, menu.scanResults.get(1).b);
        // The client copy of the menu got the results by packet.
        assertEquals(2, ((ToolScannerMu) menu.clientCopy).scanResults.size());
        player.m_6915_();

        host().use(); // 10 left: no scan, no menu
        // With 10 left the use fails, so no item menu opens and both fields point at the same
        // inventory menu.
        assertSame(player.f_36095_, player.f_36096_);
    }

    @Test
    void meterSamplesAnEnergyNetBlockEachTick() {
        ServerPlayer player = player(X + 240, 0);
        BlockPos pos = new BlockPos(X + 240, 64, 3);
        sviluppatore.ic2.Host.place(pos, stack(IC2Registries.BLOCK_ELECTRIC_ITEM));
        // The placed block needs a tick before the meter can find it on the energy net.
        host().tick(1); // the block joins the energy net
        player.m_21008_(InteractionHand.MAIN_HAND, stack(IC2Registries.METER));
        // The block below is stone, not on the net, so useOn opens no menu.
        host().useOn(pos.m_7495_(), Direction.UP); // stone: not on the net
        assertSame(player.f_36095_, player.f_36096_);
        host().useOn(pos, Direction.UP);
        MeterMu menu = assertInstanceOf(MeterMu.class, player.f_36096_);
        host().tick(3);
        // After three ticks, the server menu and the client player's open menu hold the same
        // count, and at least three samples have been taken.
        assertEquals(menu.getResultCount(), ((MeterMu) host().client.f_91074_.f_36096_).getResultCount());
        assertTrue(menu.getResultCount() >= 3);
        player.m_6915_();
    }

    @Test
    void toolboxMenuClosesOnTheNextClickOnceTheBoxLeftTheHand() {
        ServerPlayer player = player(X + 205, 0);
        player.m_21008_(InteractionHand.MAIN_HAND, stack(IC2Registries.TOOLBOX));
        player.m_150109_().m_6836_(9, stack(IC2Registries.WRENCH));
        host().use();
        assertInstanceOf(ToolboxMu.class, player.f_36096_);
        // Clearing slot 0 takes the box out of the hand, since Kit.player set the held slot to 0.
        player.m_150109_().m_6836_(0, ItemStack.f_41583_);
        host().click(9, 0, ClickType.QUICK_MOVE);
        // The click closes the menu instead of moving the wrench, which is still in slot 9
        // afterwards.
        assertSame(player.f_36095_, player.f_36096_);
        assertEquals(IC2Registries.WRENCH.get(), player.m_150109_().m_8020_(9).m_41720_());
    }

    @Test
    void advancedScannerSeesTwiceAsFarForMoreEnergy() {
        ServerPlayer player = player(X + 260, 0);
        host().level.m_7731_(new BlockPos(X + 265, 40, 0), IC2Registries.TIN_ORE.get().m_49966_(), Block.UPDATE_ALL);
        ItemStack od = charged(IC2Registries.SCANNER, 1000), ov = charged(IC2Registries.ADVANCED_SCANNER, 1000);
        player.m_21008_(InteractionHand.MAIN_HAND, od);
        host().use();
        // The basic scanner's radius of 3 misses the tin ore 5 blocks away, so it opens a menu
        // with an empty result list.
        assertTrue(((ToolScannerMu) player.f_36096_).scanResults.isEmpty()); // 5 blocks off: out of the basic radius 3
        player.m_6915_();
        player.m_21008_(InteractionHand.MAIN_HAND, ov);
        host().use();
        assertEquals(1, ((ToolScannerMu) player.f_36096_).scanResults.size());
        // The advanced scanner finds the same ore and spends 250 of its 1000.
        assertEquals(750, energy(ov));
    }
}

/*
 * Checks how battery items and worn battery packs move stored energy into electric tools, each
 * test driving the shared host through use, tick or breakBlock calls. Kit.charged writes a
 * starting amount into the stack's "charge" tag, and Kit.energy reads the result back through the
 * energy capability, returning -1 if the stack has none. Every test starts from Kit.player, which
 * empties the inventory and puts the shared player at x 70000 or a nearby offset. Kit.tidy then
 * runs after each test so that no state from one test reaches the next.
 */
package sviluppatore.ic2.items;

import static org.junit.jupiter.api.Assertions.*;
import static sviluppatore.ic2.items.Kit.*;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.core.init.IC2Registries;

/** Batteries, RE battery discharge, single-use battery, charging batteries, battery packs. */
class EnergyItemsTest {
    /**
     * All tests share one server player, so this resets its items, effects, air, hunger and key
     * states after each one, and throws if a test left that player dead.
     */
    @AfterEach
    void tidy() {
        Kit.tidy();
    }

    @Test
    void reBatteryHandsUpTo64ToEachLowTierHotbarItem() {
        // Kit.player has just cleared the inventory, so the five stacks placed below are the only
        // items this use can act on.
        ServerPlayer player = player(X, 0);
        ItemStack battery = charged(IC2Registries.RE_BATTERY_DISCHARGED, 100);
        ItemStack drill = stack(IC2Registries.MINING_DRILL), hoe = stack(IC2Registries.ELECTRIC_HOE);
        ItemStack crystal = stack(IC2Registries.ENERGY_CRYSTAL), iridium = stack(IC2Registries.IRIDIUM_DRILL);
        player.m_150109_().m_6836_(0, battery);
        player.m_150109_().m_6836_(1, crystal);
        player.m_150109_().m_6836_(2, iridium);
        player.m_150109_().m_6836_(3, drill);
        player.m_150109_().m_6836_(4, hoe);
        // The battery holds 100: the drill takes 64, the per-item cap, and the hoe gets only the
        // remaining 36 (64 + 36 = 100), which leaves the battery at 0.
        host().use();
        // Storage items and tier-3 tools are skipped; the budget runs out on the second tool.
        assertEquals(64, energy(drill));
        assertEquals(36, energy(hoe));
        assertEquals(0, energy(battery));
        assertEquals(0, energy(crystal) + energy(iridium));
    }

    @Test
    void reBatteryStackOfTwoMovesNothing() {
        ServerPlayer player = player(X, 0);
        ItemStack batteries = charged(IC2Registries.RE_BATTERY_DISCHARGED, 1000);
        // A count of 2 is the case under test; the 1000 charge is written once, on the stack's
        // single tag.
        batteries.m_41764_(2);
        ItemStack drill = stack(IC2Registries.MINING_DRILL);
        player.m_150109_().m_6836_(0, batteries);
        player.m_150109_().m_6836_(1, drill);
        host().use();
        // Two stacked batteries cannot give out energy, so the drill must get none (no energy is made).
        assertEquals(0, energy(drill));
        // The raw "charge" tag is read here, the same key Kit.charged wrote, so the check does not
        // depend on how the capability reports a stack of two.
        assertEquals(1000, batteries.m_41783_().m_128459_("charge"));
    }

    @Test
    void singleUseBatterySpreadsItsBudgetAndIsUsedUp() {
        ServerPlayer player = player(X, 0);
        ItemStack single = stack(IC2Registries.SINGLE_USE_BATTERY);
        single.m_41764_(2);
        // The hoe starts 500 short of 10,000 and the drill starts empty; one use gives 500 to the
        // hoe and 700 to the drill, spending a budget of 1200 and dropping the count from 2 to 1.
        ItemStack hoe = charged(IC2Registries.ELECTRIC_HOE, 9500), drill = stack(IC2Registries.MINING_DRILL);
        player.m_150109_().m_6836_(0, single);
        player.m_150109_().m_6836_(1, hoe);
        player.m_150109_().m_6836_(2, drill);
        host().use();
        assertEquals(10_000, energy(hoe));
        assertEquals(700, energy(drill));
        assertEquals(1, player.m_21205_().m_41613_());

        // Nothing left to charge: the battery is kept.
        player.m_150109_().m_6836_(1, ItemStack.f_41583_);
        player.m_150109_().m_6836_(2, ItemStack.f_41583_);
        // With both targets cleared, the battery has nothing to send energy to, so the count stays
        // at 1.
        host().use();
        assertEquals(1, player.m_21205_().m_41613_());
    }

    @Test
    void chargingBatteryFeedsTheHotbarEveryTenTicksUntilDisabled() {
        ServerPlayer player = player(X, 0);
        ItemStack charging = charged(IC2Registries.CHARGING_RE_BATTERY, 40_000);
        ItemStack drill = stack(IC2Registries.MINING_DRILL), laser = stack(IC2Registries.MINING_LASER);
        player.m_150109_().m_6836_(0, charging);
        player.m_150109_().m_6836_(1, drill);
        player.m_150109_().m_6836_(2, laser);
        // Ten ticks make one charging pass: the battery drops from 40,000 to 39,900, exactly the
        // 100 the drill accepted.
        host().tick(10);
        assertEquals(100, energy(drill)); // the drill's own transfer limit per pass
        assertEquals(0, energy(laser)); // tier 3 target
        assertEquals(39_900, energy(charging));

        host().use(); // ENABLED -> DISABLED
        // Twenty ticks while disabled would cover two passes, yet the drill stays at 100.
        host().tick(20);
        assertEquals(100, energy(drill));
        host().use(); // -> NOT_IN_HAND: the held slot is skipped, others served
        player.m_150109_().m_6836_(0, drill);
        player.m_150109_().m_6836_(1, charging);
        // With f_35977_ at 0 the drill's slot 0 matches it and gets nothing this pass; setting it
        // to 1 below lets the drill take another 100, reaching 200.
        player.m_150109_().f_35977_ = 0;
        host().tick(10);
        assertEquals(100, energy(drill));
        player.m_150109_().f_35977_ = 1;
        host().tick(10);
        assertEquals(200, energy(drill));
    }

    @Test
    void wornBatPackTopsUpADrillThatMines() {
        ServerPlayer player = player(X, 0);
        ItemStack pack = charged(IC2Registries.BATPACK, 60_000), drill = charged(IC2Registries.MINING_DRILL, 100);
        player.m_8061_(EquipmentSlot.CHEST, pack);
        player.m_21008_(InteractionHand.MAIN_HAND, drill);
        host().tick(1); // the drill learns who holds it
        BlockPos pos = pos(2, 64, 0);
        host().level.m_7731_(pos, Blocks.f_50069_.m_49966_(), Block.UPDATE_ALL);
        assertTrue(host().breakBlock(pos));
        // The drill goes from 100 to 30,000, a net gain of 29,900, while the pack loses 29,950;
        // the extra 50 replaces what the break drew from the drill.
        assertEquals(30_000, energy(drill));
        assertEquals(60_000 - 29_900 - 50, energy(pack));

        // An advanced pack (tier 2) does not charge a tier-3 tool.
        ItemStack adv = charged(IC2Registries.ADVANCED_BATPACK, 600_000), iridium = charged(IC2Registries.IRIDIUM_DRILL, 1000);
        player.m_8061_(EquipmentSlot.CHEST, adv);
        player.m_21008_(InteractionHand.MAIN_HAND, iridium);
        host().tick(1);
        host().level.m_7731_(pos, Blocks.f_50069_.m_49966_(), Block.UPDATE_ALL);
        host().breakBlock(pos);
        // The iridium drill falls from 1000 to 200, so the break cost 800, and the pack refills
        // none of it.
        assertEquals(200, energy(iridium));
        assertEquals(600_000, energy(adv));
    }
}

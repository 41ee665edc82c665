/*
 * Exercises the mod's hand tools, electric tools and armour inside a running game host. Each test
 * builds a spot with set, puts a stack from Kit in a player's main hand, drives the item through
 * the host's break, use or useOn calls, then checks stored energy, damage, block state or the item
 * entities that drops collects. Energy is read back through energy, so each cost worked out below
 * is the charged amount minus what remains. Kit.tidy runs after every test.
 */
package sviluppatore.ic2.items;

import static org.junit.jupiter.api.Assertions.*;
import static sviluppatore.ic2.items.Kit.*;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.item.enchantment.Enchantments;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.core.block.RubberWoodBlock;
import sviluppatore.ic2.core.crop.CropBE;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.network.IC2Network;

/** Electric tools, nano saber, treetaps/trowel/windmeter, bronze tools and armour. */
class ToolsTest {
    @AfterEach
    void tidy() {
        Kit.tidy();
    }

    /**
     * Writes a Blocks.f_50069_ default state one block below the target before writing state at
     * height 64 for dx and z. Both writes use Block.UPDATE_ALL. Returns the target position.
     */
    static BlockPos set(int dx, int z, BlockState state) {
        BlockPos pos = pos(dx, 64, z);
        host().level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), Block.UPDATE_ALL);
        host().level.m_7731_(pos, state, Block.UPDATE_ALL);
        return pos;
    }

    /**
     * Collects item entities in the unit box at pos grown by 2 on every side, a 5 by 5 by 5
     * region. Callers call m_146870_ on the ones already there first, so that only new drops are
     * counted.
     */
    static List<ItemEntity> drops(BlockPos pos) {
        return host().level.m_6249_(null, new AABB(pos).m_82400_(2), e -> e instanceof ItemEntity).stream().map(ItemEntity.class::cast).toList();
    }

    @Test
    void drillDigsFastOnlyWhenChargedAndPaysPerBlock() {
        ServerPlayer player = player(X + 300, 0);
        Item drill = IC2Registries.MINING_DRILL.get();
        // Charged with 120. One block at 50 leaves 70, and a second leaves 20, which is less than
        // the price of another block.
        ItemStack stack = charged(IC2Registries.MINING_DRILL, 120);
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        BlockPos pos = set(300, 2, Blocks.f_50069_.m_49966_());
        // While a block can still be paid for, the speed on Blocks.f_50069_ is 8. On
        // Blocks.f_50016_ it stays at 1.
        assertEquals(8.0F, drill.m_8102_(stack, Blocks.f_50069_.m_49966_()));
        assertEquals(1.0F, drill.m_8102_(stack, Blocks.f_50016_.m_49966_()));
        assertTrue(drill.isCorrectToolForDrops(stack, Blocks.f_50069_.m_49966_()));
        assertTrue(host().breakBlock(pos));
        assertEquals(70, energy(stack));
        // Puts the block back so the same spot can be mined a second time.
        host().level.m_7731_(pos, Blocks.f_50069_.m_49966_(), Block.UPDATE_ALL);
        host().breakBlock(pos);
        assertEquals(20, energy(stack));
        // Too little for one more block: hand speed, but drops still allowed.
        assertEquals(1.0F, drill.m_8102_(stack, Blocks.f_50069_.m_49966_()));
        assertTrue(drill.isCorrectToolForDrops(stack, Blocks.f_50069_.m_49966_()));
    }

    @Test
    void iridiumDrillHasFortuneAndSilkTouchByModeOnlyWhileItCanMine() {
        ServerPlayer player = player(X + 305, 0);
        Item drill = IC2Registries.IRIDIUM_DRILL.get();
        // Charged with exactly 800, so the later write of 799 is what takes the drill from able to
        // mine to unable.
        ItemStack stack = charged(IC2Registries.IRIDIUM_DRILL, 800);
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        host().tick(1); // the inventory tick writes the enchantments
        // In the default mode the stack reports level 3 of Enchantments.f_44987_ and no level of
        // f_44985_.
        assertEquals(3, drill.getEnchantmentLevel(stack, Enchantments.f_44987_));
        assertEquals(0, drill.getEnchantmentLevel(stack, Enchantments.f_44985_));
        IC2Network.sendElectricToolModeSwitch(InteractionHand.MAIN_HAND); // silk touch mode
        assertEquals(1, drill.getEnchantmentLevel(stack, Enchantments.f_44985_));
        assertTrue(drill.isCorrectToolForDrops(stack, Blocks.f_50069_.m_49966_()));
        // Writes the charge tag straight into the stack's NBT. With no tick in between, both the
        // enchantment level and isCorrectToolForDrops are expected to drop out at this value.
        stack.m_41784_().m_128347_("charge", 799);
        assertEquals(0, drill.getEnchantmentLevel(stack, Enchantments.f_44987_));
        assertFalse(drill.isCorrectToolForDrops(stack, Blocks.f_50069_.m_49966_()));
    }

    @Test
    void chainsawHitsHarderWhenChargedAndShearsLeaves() {
        ServerPlayer player = player(X + 310, 0);
        ItemStack saw = charged(IC2Registries.CHAINSAW, 250);
        player.m_21008_(InteractionHand.MAIN_HAND, saw);
        BlockPos pos = set(310, 2, IC2Registries.RUBBER_LEAVES.get().m_49966_());
        // Clears items already lying near the spot, so get(0) below is the broken block's own
        // drop.
        drops(pos).forEach(ItemEntity::m_146870_);
        host().breakBlock(pos);
        assertTrue(host().level.m_8055_(pos).m_60795_());
        // 250 - 150: breaking the block cost 100.
        assertEquals(150, energy(saw));
        // The block comes back as its own item.
        assertEquals(IC2Registries.RUBBER_LEAVES.get().m_5456_(), drops(pos).get(0).m_32055_().m_41720_());
        drops(pos).forEach(ItemEntity::m_146870_);
        saw.m_41720_().m_7579_(saw, new Sheep(null, host().level), player); // a hit pays too
        // The hit also costs 100, taking the charge from 150 to 50.
        assertEquals(50, energy(saw));
    }

    @Test
    void electricHoeTillsDirtForItsEnergy() {
        ServerPlayer player = player(X + 320, 0);
        ItemStack hoe = charged(IC2Registries.ELECTRIC_HOE, 60);
        player.m_21008_(InteractionHand.MAIN_HAND, hoe);
        BlockPos pos = set(320, 2, Blocks.f_50493_.m_49966_());
        host().useOn(pos, Direction.UP);
        assertEquals(Blocks.f_50093_, host().level.m_8055_(pos).m_60734_());
        // 60 - 50 = 10, so one tilled block costs 50.
        assertEquals(10, energy(hoe));
        // Resets the tilled block so the second use has the same target.
        host().level.m_7731_(pos, Blocks.f_50493_.m_49966_(), Block.UPDATE_ALL);
        host().useOn(pos, Direction.UP); // 10 left: nothing happens
        assertEquals(Blocks.f_50493_, host().level.m_8055_(pos).m_60734_());
    }

    @Test
    void nanoSaberTogglesAndDrainsArmourOfWhatItHits() {
        ServerPlayer player = player(X + 330, 0);
        ItemStack saber = charged(IC2Registries.NANO_SABER, 10_000);
        player.m_21008_(InteractionHand.MAIN_HAND, saber);
        // The first use switches the saber on. This test and the hotbar test below both rely on
        // that toggle.
        host().use();
        Sheep sheep = new Sheep(null, host().level);
        ItemStack nano = charged(IC2Registries.NANO_CHESTPLATE, 100_000), quantum = charged(IC2Registries.QUANTUM_HELMET, 1_000_000);
        sheep.m_8061_(EquipmentSlot.CHEST, nano);
        sheep.m_8061_(EquipmentSlot.HEAD, quantum);
        saber.m_41720_().m_7579_(saber, sheep, player);
        // A hit costs 400 of the saber's own energy plus 2000 for each charged armour piece it
        // drains: 10000 - 400 - 2000 - 2000 = 5600. The 2000 is the same whatever each piece
        // loses.
        assertEquals(10_000 - 400 - 2_000 - 2_000, energy(saber));
        // The same hit takes 48000 from the chestplate and 300000 from the helmet.
        assertEquals(100_000 - 48_000, energy(nano));
        assertEquals(1_000_000 - 300_000, energy(quantum));
        host().use(); // off again: a hit costs nothing
        saber.m_41720_().m_7579_(saber, sheep, player);
        // Still 5600, the value after the first hit.
        assertEquals(5_600, energy(saber));
    }

    @Test
    void treetapTakesResinFromAWetSpotAndWears() {
        ServerPlayer player = player(X + 340, 0);
        BlockPos pos = set(340, 2, IC2Registries.RUBBER_WOOD.get().m_49966_().m_61124_(RubberWoodBlock.RESIN_STATE, RubberWoodBlock.ResinState.WET_NORTH));
        drops(pos).forEach(ItemEntity::m_146870_);
        ItemStack tap = stack(IC2Registries.TREETAP);
        player.m_21008_(InteractionHand.MAIN_HAND, tap);
        host().useOn(pos, Direction.SOUTH); // not the resin face: the spot stays wet
        assertEquals(RubberWoodBlock.ResinState.WET_NORTH, host().level.m_8055_(pos).m_61143_(RubberWoodBlock.RESIN_STATE));
        host().useOn(pos, Direction.NORTH);
        assertEquals(RubberWoodBlock.ResinState.DRY_NORTH, host().level.m_8055_(pos).m_61143_(RubberWoodBlock.RESIN_STATE));
        // Sums stack counts over every item entity near the spot, so resin split across several
        // entities still adds up.
        int resin = drops(pos).stream().mapToInt(e -> e.m_32055_().m_41613_()).sum();
        // The yield varies, and any total from 1 to 3 passes.
        assertTrue(resin >= 1 && resin <= 3);
        assertEquals(2, tap.m_41773_()); // one wear per use on rubber wood
        drops(pos).forEach(ItemEntity::m_146870_);

        // The electric treetap pays 50 for a success only.
        host().level.m_7731_(pos, host().level.m_8055_(pos).m_61124_(RubberWoodBlock.RESIN_STATE, RubberWoodBlock.ResinState.WET_NORTH), Block.UPDATE_ALL);
        ItemStack etap = charged(IC2Registries.ELECTRIC_TREETAP, 100);
        player.m_21008_(InteractionHand.MAIN_HAND, etap);
        host().useOn(pos, Direction.SOUTH);
        // Using the wrong face yields no resin and takes no charge.
        assertEquals(100, energy(etap));
        host().useOn(pos, Direction.NORTH);
        // 100 - 50 after the successful use.
        assertEquals(50, energy(etap));
        drops(pos).forEach(ItemEntity::m_146870_);
    }

    @Test
    void weedingTrowelPullsVisualWeedsFromACrop() {
        ServerPlayer player = player(X + 350, 0);
        BlockPos pos = set(350, 2, IC2Registries.CROP.get().m_49966_());
        CropBE crop = (CropBE) host().level.m_7702_(pos);
        // Sets three weeds directly on the crop's block entity before any use.
        crop.setVisualWeedLevel(3);
        player.m_21008_(InteractionHand.MAIN_HAND, stack(IC2Registries.WEEDING_TROWEL));
        drops(pos).forEach(ItemEntity::m_146870_);
        host().useOn(pos, Direction.UP);
        assertEquals(0, crop.getVisualWeedLevel());
        // The three weed levels come back as three weed items, summed over every item entity near
        // the spot.
        assertEquals(3, drops(pos).stream().filter(e -> e.m_32055_().m_150930_(IC2Registries.WEED.get())).mapToInt(e -> e.m_32055_().m_41613_()).sum());
        drops(pos).forEach(ItemEntity::m_146870_);
    }

    @Test
    void windmeterPaysForEachReading() {
        ServerPlayer player = player(X + 360, 0);
        ItemStack meter = charged(IC2Registries.WINDMETER, 80);
        player.m_21008_(InteractionHand.MAIN_HAND, meter);
        host().use();
        // 80 - 50 = 30, so one reading costs 50.
        assertEquals(30, energy(meter));
        host().use();
        // With 30 left, less than one reading, the second use leaves the charge as it was.
        assertEquals(30, energy(meter));
    }

    @Test
    void bronzeHoeTillsFromTheSideButNotFromBelow() {
        ServerPlayer player = player(X + 370, 0);
        ItemStack hoe = stack(IC2Registries.BRONZE_HOE);
        player.m_21008_(InteractionHand.MAIN_HAND, hoe);
        BlockPos pos = set(370, 2, Blocks.f_50440_.m_49966_());
        // The DOWN face leaves Blocks.f_50440_ unchanged, and the damage check below shows it also
        // caused no wear.
        host().useOn(pos, Direction.DOWN);
        assertEquals(Blocks.f_50440_, host().level.m_8055_(pos).m_60734_());
        host().useOn(pos, Direction.EAST);
        assertEquals(Blocks.f_50093_, host().level.m_8055_(pos).m_60734_());
        // Only the tilling use from EAST wore the hoe, so the damage is 1.
        assertEquals(1, hoe.m_41773_());
    }

    @Test
    void bronzeHoeBreaksOnTheUseThatReachesItsMaximumDamage() {
        ServerPlayer player = player(X + 375, 0);
        ItemStack hoe = stack(IC2Registries.BRONZE_HOE);
        // Damage is set one below the maximum, so a single wearing use reaches it.
        hoe.m_41721_(hoe.m_41776_() - 1);
        player.m_21008_(InteractionHand.MAIN_HAND, hoe);
        host().useOn(set(375, 2, Blocks.f_50440_.m_49966_()), Direction.UP);
        // The main hand is empty because the stack broke on that use.
        assertTrue(player.m_21205_().m_41619_());
    }

    @Test
    void bronzePickaxeWearsByOnePerBlockMined() {
        ItemStack pickaxe = stack(IC2Registries.BRONZE_PICKAXE);
        player(X + 380, 0).m_21008_(InteractionHand.MAIN_HAND, pickaxe);
        assertTrue(host().breakBlock(set(380, 2, Blocks.f_50069_.m_49966_())));
        // One block mined, one point of damage.
        assertEquals(1, pickaxe.m_41773_());
    }

    @Test
    void bronzeGearIsRepairedWithBronzeIngots() {
        ItemStack ingot = stack(IC2Registries.BRONZE_INGOT);
        // Bronze ingots pass the check for the bronze pickaxe and the bronze helmet. Advanced
        // alloy fails for the bronze helmet but passes for the composite chestplate.
        assertTrue(IC2Registries.BRONZE_PICKAXE.get().m_6832_(stack(IC2Registries.BRONZE_PICKAXE), ingot));
        assertTrue(IC2Registries.BRONZE_HELMET.get().m_6832_(stack(IC2Registries.BRONZE_HELMET), ingot));
        assertFalse(IC2Registries.BRONZE_HELMET.get().m_6832_(stack(IC2Registries.BRONZE_HELMET), stack(IC2Registries.ADVANCED_ALLOY)));
        assertTrue(IC2Registries.COMPOSITE_CHESTPLATE.get().m_6832_(stack(IC2Registries.COMPOSITE_CHESTPLATE), stack(IC2Registries.ADVANCED_ALLOY)));
    }

    @Test
    void activeNanoSaberIdlesInTheHotbarAndSwitchesOffWhenDrained() {
        ServerPlayer player = player(X + 335, 0);
        // A charge of 100 covers one idle charge of 64 but not two.
        ItemStack saber = charged(IC2Registries.NANO_SABER, 100);
        player.m_21008_(InteractionHand.MAIN_HAND, saber);
        host().use();
        host().tick(32); // two idle charges of 64 fall due: the second one cannot be paid
        // 100 - 64 = 36, so the second charge, which could not be paid, took nothing.
        assertEquals(36, energy(saber));
        // Passes when the stack has no tag at all or when its active flag is false.
        assertFalse(saber.m_41783_() != null && saber.m_41783_().m_128471_("active"));
    }
}

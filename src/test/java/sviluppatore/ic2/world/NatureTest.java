/*
 * Covers rubber trees and booze barrels in the shared test world. The rubber test plants a
 * sapling, grows it with bone meal, taps resin from a wet face and lets the hole refill. The
 * barrel tests build a barrel on a scaffold, brew beer and draw it into a mug through a tap, and
 * carry a rum brew to another scaffold inside a dropped barrel item. at reads a block state from
 * Host's level, and resinAround totals the resin dropped near a position. Brew contents are read
 * from a single int value through BoozeMug's getAmount, getType, getSolids and getStage decoders.
 */
package sviluppatore.ic2.world;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.fml.ModLoader;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.Host;
import sviluppatore.ic2.core.block.BarrelBE;
import sviluppatore.ic2.core.block.BarrelBlock;
import sviluppatore.ic2.core.block.RubberSapling;
import sviluppatore.ic2.core.block.RubberWoodBlock;
import sviluppatore.ic2.core.block.RubberWoodBlock.ResinState;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.BoozeMug;

class NatureTest {
    static BlockState at(BlockPos pos) {
        return Host.get().level.m_8055_(pos);
    }

    static int resinAround(BlockPos pos) {
        // Stack counts are summed, so several separate drops count as one total. The result is 0
        // when nothing dropped.
        return ExplosivesTest.near(ItemEntity.class, pos).stream().filter(e -> e.m_32055_().m_150930_(IC2Registries.RESIN.get()))
                .mapToInt(e -> e.m_32055_().m_41613_()).sum();
    }

    @Test
    void saplingGrowsIntoARubberTreeWhoseResinIsTapped() {
        ModLoader host = ReactorTest.reset();
        BlockPos dirt = new BlockPos(60700, 64, 0);
        host.level.m_7731_(dirt, Blocks.f_50493_.m_49966_(), Block.UPDATE_ALL);
        host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(IC2Registries.RUBBER_SAPLING_ITEM.get()));
        host.useOn(dirt, Direction.UP);
        BlockPos pos = dirt.m_7494_();
        RubberSapling sapling = (RubberSapling) IC2Registries.RUBBER_SAPLING.get();
        assertTrue(at(pos).m_60713_(sapling));
        // Bone meal from the hand, one a use: the first success only advances the stage, a later one grows the tree.
        ItemStack meal = new ItemStack(Items.f_42499_, 64);
        host.player.m_21008_(InteractionHand.MAIN_HAND, meal);
        boolean staged = false;
        int used = 0;
        // The loop stops once the position is no longer a sapling, or after 64 uses, so used holds
        // the number of uses actually made.
        for (; used < 64 && at(pos).m_60713_(sapling); used++) {
            host.useOn(pos, Direction.UP);
            // staged records whether the sapling was ever seen at stage 1 in any round, not just
            // the last one.
            staged |= at(pos).m_60713_(sapling) && at(pos).m_61143_(RubberSapling.STAGE) == 1;
        }
        assertTrue(staged);
        // Each use costs one meal, so 64 minus used must remain in the stack.
        assertEquals(64 - used, meal.m_41613_());
        assertTrue(at(pos).m_60713_(IC2Registries.RUBBER_WOOD.get()));
        assertTrue(at(pos.m_6630_(1)).m_60713_(IC2Registries.RUBBER_WOOD.get()));

        // The WET_NORTH resin state is set directly, so the test does not depend on where the
        // grown tree puts its resin.
        host.level.m_7731_(pos, at(pos).m_61124_(RubberWoodBlock.RESIN_STATE, ResinState.WET_NORTH), Block.UPDATE_ALL);
        ItemStack tap = new ItemStack(IC2Registries.TREETAP.get());
        host.player.m_21008_(InteractionHand.MAIN_HAND, tap);
        host.useOn(pos, Direction.SOUTH);
        assertEquals(ResinState.WET_NORTH, at(pos).m_61143_(RubberWoodBlock.RESIN_STATE), "only the resin face yields");
        host.useOn(pos, Direction.NORTH);
        assertEquals(ResinState.DRY_NORTH, at(pos).m_61143_(RubberWoodBlock.RESIN_STATE));
        int resin = resinAround(pos);
        // A single tap drops between 1 and 3 resin, and the tap's m_41773_ value becomes 2.
        assertTrue(resin >= 1 && resin <= 3, "resin " + resin);
        assertEquals(2, tap.m_41773_());
        // The dry hole fills again on its own, one chance in 200 per check.
        for (int i = 0; i < 5000 && at(pos).m_61143_(RubberWoodBlock.RESIN_STATE).isDry(); i++) {
            at(pos).m_60734_().m_213897_(at(pos), host.level, pos, host.level.f_46441_);
        }
        assertEquals(ResinState.WET_NORTH, at(pos).m_61143_(RubberWoodBlock.RESIN_STATE));
        ReactorTest.reset();
    }

    @Test
    void barrelOnAScaffoldBrewsBeerThatAMugDrawsFromTheTap() {
        ModLoader host = ReactorTest.reset();
        BlockPos pos = new BlockPos(60710, 64, 0);
        // The scaffold goes in first; using the barrel item on it then puts a BarrelBE at that
        // position.
        Host.place(pos, new ItemStack(IC2Registries.SCAFFOLD.get().m_5456_()));
        host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(IC2Registries.BARREL_ITEM.get()));
        host.useOn(pos, Direction.NORTH);
        BarrelBE barrel = assertInstanceOf(BarrelBE.class, host.level.m_7702_(pos));
        host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42447_));
        host.useOn(pos, Direction.NORTH);
        // The first item used on the barrel is expected to be replaced in the hand by
        // Items.f_42446_.
        assertTrue(host.player.m_21205_().m_150930_(Items.f_42446_));
        // Two of Items.f_42405_ are used one at a time, which gives the brew the 2 solids checked
        // below.
        host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42405_, 2));
        host.useOn(pos, Direction.NORTH);
        host.useOn(pos, Direction.NORTH);
        // Rum's sugar cane is refused once beer brews.
        host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_41909_));
        host.useOn(pos, Direction.NORTH);
        // The count stays at 1 because the sugar cane was refused.
        assertEquals(1, host.player.m_21205_().m_41613_());

        host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(IC2Registries.TREETAP.get()));
        host.useOn(pos, Direction.NORTH);
        assertEquals(BarrelBlock.TapSide.NORTH, at(pos).m_61143_(BarrelBlock.TAP_SIDE));
        // Waiting BarrelBE.STAGE_TICKS brings the brew to stage 1, the stage that the drawn mug
        // reports.
        host.tick(BarrelBE.STAGE_TICKS);
        host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(IC2Registries.MUG.get()));
        host.useOn(pos, Direction.NORTH);
        ItemStack beer = host.player.m_21205_();
        assertTrue(beer.m_150930_(IC2Registries.MUG_BOOZE.get()));
        // The mug decodes to 8 of beer with 2 solids at stage 1, and the barrel's own value then
        // decodes to 7.
        assertEquals(8, BoozeMug.getAmountOfValue(beer.m_41773_()));
        assertEquals(BoozeMug.TYPE_BEER, BoozeMug.getTypeOfValue(beer.m_41773_()));
        assertEquals(2, BoozeMug.getSolidsOfValue(beer.m_41773_()));
        assertEquals(1, BoozeMug.getStageOfValue(beer.m_41773_()));
        assertEquals(7, BoozeMug.getAmountOfValue(barrel.calculateMetaValue()));

        // Hitting the barrel takes the tap off and the rest runs out.
        host.attack(pos, Direction.NORTH);
        // Hitting the barrel resets TAP_SIDE to NONE, and the barrel's amount reads 0.
        assertEquals(BarrelBlock.TapSide.NONE, at(pos).m_61143_(BarrelBlock.TAP_SIDE));
        assertEquals(0, BoozeMug.getAmountOfValue(barrel.calculateMetaValue()));
        ReactorTest.reset();
    }

    @Test
    void hittingAnOpenBarrelGivesItBackWithItsBrewForAnotherScaffold() {
        ModLoader host = ReactorTest.reset();
        BlockPos pos = new BlockPos(60720, 64, 0);
        Host.place(pos, new ItemStack(IC2Registries.SCAFFOLD.get().m_5456_()));
        host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(IC2Registries.BARREL_ITEM.get()));
        host.useOn(pos, Direction.NORTH);
        // Two uses of Items.f_42447_ and one sugar cane, with no tap, give a rum brew. It is later
        // decoded as amount 16 with 1 solid.
        for (ItemStack held : new ItemStack[] {new ItemStack(Items.f_42447_), new ItemStack(Items.f_42447_), new ItemStack(Items.f_41909_)}) {
            host.player.m_21008_(InteractionHand.MAIN_HAND, held);
            host.useOn(pos, Direction.NORTH);
        }
        host.attack(pos, Direction.NORTH);
        // Without a tap, hitting the barrel leaves the scaffold in place and drops a barrel item.
        assertTrue(at(pos).m_60713_(IC2Registries.SCAFFOLD.get()));
        ItemEntity dropped = ExplosivesTest.near(ItemEntity.class, pos).stream()
                .filter(e -> e.m_32055_().m_150930_(IC2Registries.BARREL_ITEM.get())).findFirst().orElseThrow();
        // The dropped entity is removed from the world, but its stack is still read afterwards and
        // a copy is put in the hand.
        dropped.m_146870_();

        BlockPos other = pos.m_7918_(3, 0, 0);
        Host.place(other, new ItemStack(IC2Registries.SCAFFOLD.get().m_5456_()));
        host.player.m_21008_(InteractionHand.MAIN_HAND, dropped.m_32055_().m_41777_());
        host.useOn(other, Direction.NORTH);
        // The new BarrelBE on the second scaffold takes the brew from the copied item: 16 of rum
        // with 1 solid.
        int value = ((BarrelBE) host.level.m_7702_(other)).calculateMetaValue();
        assertEquals(16, BoozeMug.getAmountOfValue(value));
        assertEquals(BoozeMug.TYPE_RUM, BoozeMug.getTypeOfValue(value));
        assertEquals(1, BoozeMug.getSolidsOfValue(value));
        ReactorTest.reset();
    }
}

/*
 * Checks item use in the world: boats, cells, foam powder, resin, tin cans, scrap box, crystal
 * memory, the MFSU kit and radiation. Each test gives its player its own x offset so blocks and
 * dropped items from different tests stay apart. It puts an item in hand, calls host().use() or
 * host().useOn() and checks blocks, stack counts and inventory slots. lookingDown() places stone
 * under the player, and around() collects entities near a block. Tests that place blocks set those
 * positions back at the end, and the scrap-box test swaps the shared IC2.random and restores it in
 * finally.
 */
package sviluppatore.ic2.items;

import static org.junit.jupiter.api.Assertions.*;
import static sviluppatore.ic2.items.Kit.*;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fluids.capability.IFluidHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.core.block.wiring.MFEBE;
import sviluppatore.ic2.core.block.wiring.MFSUBE;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.Boat;
import sviluppatore.ic2.core.item.BoatEntity;
import sviluppatore.ic2.core.item.CrystalMemory;
import sviluppatore.ic2.core.recipe.Recipes;

/** Boats, cells, foam powder, resin, tin cans, scrap box, crystal memory, MFSU kit, radioactive items. */
class ConsumablesTest {
    @AfterEach
    void tidy() {
        // Runs Kit's shared cleanup after every test, because the tests share one host level.
        Kit.tidy();
    }

    /** The player stands on stone at x, 64, z looking straight down. */
    static ServerPlayer lookingDown(int x, int z) {
        ServerPlayer player = player(x, z);
        // The stone at y 63 gives the downward look a block to hit.
        host().level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), Block.UPDATE_ALL);
        player.m_146926_(90);
        return player;
    }

    static <T> List<T> around(Class<T> type, BlockPos pos) {
        // Keeps the entities that are instances of type within a box built from pos and 3, casting
        // each one so callers get a typed list.
        return host().level.m_6249_(null, new AABB(pos).m_82400_(3), type::isInstance).stream().map(type::cast).toList();
    }

    @Test
    void boatIsPlacedOnTheBlockLookedAtAndUsedUp() {
        ServerPlayer player = lookingDown(X + 10, 0);
        Boat item = IC2Registries.IC2_BOAT.get();
        player.m_21008_(InteractionHand.MAIN_HAND, item.createStack(Boat.ELECTRIC_VARIANT));
        player.m_6034_(X + 10.5, 66, 0.5); // eye above the stone, room for the boat
        // An empty returned stack means the single boat item was used up.
        assertTrue(host().use().m_41619_());
        List<BoatEntity> boats = around(BoatEntity.class, new BlockPos(X + 10, 64, 0));
        // Exactly one boat is spawned, and it is the electric entity class for ELECTRIC_VARIANT.
        assertEquals(1, boats.size());
        assertInstanceOf(sviluppatore.ic2.core.item.ElecBoatEntity.class, boats.get(0));
        // The boat sits at y 64, on top of the stone at 63.
        assertEquals(64.0, boats.get(0).m_20186_(), 1e-6);
        // Removing the boat lets the second half check that no new one appears.
        boats.get(0).m_146870_();

        // A broken rubber boat has no entity: the use passes and keeps the stack.
        player.m_21008_(InteractionHand.MAIN_HAND, item.createStack(Boat.BROKEN_RUBBER_VARIANT));
        assertEquals(1, host().use().m_41613_());
        assertTrue(around(BoatEntity.class, new BlockPos(X + 10, 64, 0)).isEmpty());
    }

    @Test
    void emptyCellTakesAWaterSourceAndFilledCellPlacesLava() {
        ServerPlayer player = lookingDown(X + 20, 0);
        BlockPos water = new BlockPos(X + 20, 63, 0);
        host().level.m_7731_(water, Blocks.f_49990_.m_49966_(), Block.UPDATE_ALL);
        ItemStack cells = stack(IC2Registries.EMPTY_CELL);
        // Three cells are used so the count shows exactly one was used.
        cells.m_41764_(3);
        player.m_21008_(InteractionHand.MAIN_HAND, cells);
        host().useOn(water, Direction.UP);
        // Taking the water empties the source block.
        assertTrue(host().level.m_8055_(water).m_60795_());
        assertEquals(2, cells.m_41613_());
        // The filled cell goes to slot 1, so it is kept apart from the stack in hand.
        assertEquals(IC2Registries.WATER_CELL.get(), player.m_150109_().m_8020_(1).m_41720_());

        // A lava cell placed against the stone below fills the space above, the cell is used.
        host().level.m_7731_(water, Blocks.f_50069_.m_49966_(), Block.UPDATE_ALL);
        player.m_6034_(X + 20.5, 66, 0.5);
        ItemStack lava = stack(IC2Registries.LAVA_CELL);
        player.m_21008_(InteractionHand.MAIN_HAND, lava);
        host().useOn(water, Direction.UP);
        // The lava lands one block above the clicked stone, matching the UP face.
        assertEquals(Blocks.f_49991_, host().level.m_8055_(water.m_7494_()).m_60734_());
        assertTrue(lava.m_41619_());
        // The lava is cleared again so it cannot affect neighbouring tests.
        host().level.m_7731_(water.m_7494_(), Blocks.f_50016_.m_49966_(), Block.UPDATE_ALL);
    }

    @Test
    void filledCellDrainsOnlyAsALoneCellAndTurnsEmpty() {
        ItemStack two = stack(IC2Registries.WATER_CELL);
        two.m_41764_(2);
        IFluidHandler handler = two.getCapability(ForgeCapabilities.FLUID_HANDLER_ITEM).resolve().orElseThrow();
        // A stack of two refuses to drain at all.
        assertTrue(handler.drain(1000, IFluidHandler.FluidAction.EXECUTE).isEmpty());
        two.m_41764_(1);
        // Even as a single cell, a drain of 999 returns nothing: only the full 1000 mB comes out.
        assertTrue(handler.drain(999, IFluidHandler.FluidAction.EXECUTE).isEmpty());
        // A new handler is taken after the count change.
        var holder = two.getCapability(ForgeCapabilities.FLUID_HANDLER_ITEM).resolve().orElseThrow();
        assertEquals(1000, holder.drain(1000, IFluidHandler.FluidAction.EXECUTE).getAmount());
        // After draining, the handler's container is an empty cell.
        assertEquals(IC2Registries.EMPTY_CELL.get(), holder.getContainer().m_41720_());
    }

    @Test
    void universalCellPicksUpASourceAndPlacesItWhenFull() {
        ServerPlayer player = lookingDown(X + 30, 0);
        BlockPos pos = new BlockPos(X + 30, 63, 0);
        host().level.m_7731_(pos, Blocks.f_49990_.m_49966_(), Block.UPDATE_ALL);
        ItemStack cells = stack(IC2Registries.FLUID_CELL);
        cells.m_41764_(2);
        player.m_21008_(InteractionHand.MAIN_HAND, cells);
        // With two cells in hand the use fills one and leaves the other.
        host().use();
        assertTrue(host().level.m_8055_(pos).m_60795_());
        assertEquals(1, player.m_21205_().m_41613_());
        // The filled cell goes to slot 1, beside the one left in hand.
        ItemStack full = player.m_150109_().m_8020_(1);
        // The HUD text names the fluid and its 1000 mB.
        assertEquals(List.of("< minecraft:water, 1000 mB >"), IC2Registries.FLUID_CELL.get() instanceof sviluppatore.ic2.core.item.FluidCell c ? c.getHudInfo(full) : null);

        // The full cell put back into hand places the water again (the stone below it is gone).
        host().level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), Block.UPDATE_ALL);
        player.m_21008_(InteractionHand.MAIN_HAND, full);
        host().use();
        // The water is back as a source at pos, and the cell in hand is now empty.
        assertTrue(host().level.m_6425_(pos).m_76170_());
        assertTrue(net.minecraftforge.fluids.FluidUtil.getFluidContained(player.m_21205_()).isEmpty());
        // Clears the placed water so nearby tests start from air.
        host().level.m_7731_(pos, Blocks.f_50016_.m_49966_(), Block.UPDATE_ALL);
    }

    @Test
    void filledCellUsedFromTheHandGivesItsEmptyCellBack() {
        ServerPlayer player = lookingDown(X + 35, 0);
        // The block above the stone is where the water should appear.
        BlockPos pos = new BlockPos(X + 35, 64, 0);
        player.m_21008_(InteractionHand.MAIN_HAND, stack(IC2Registries.WATER_CELL));
        host().use();
        assertTrue(host().level.m_6425_(pos).m_76170_());
        // The used cell becomes an empty cell in the same hand.
        assertEquals(IC2Registries.EMPTY_CELL.get(), player.m_21205_().m_41720_());
        // Clears the placed water again for later tests.
        host().level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    @Test
    void foamPowderTurnsAWaterSourceIntoFoam() {
        ServerPlayer player = lookingDown(X + 40, 0);
        BlockPos pos = new BlockPos(X + 40, 63, 0);
        ItemStack powder = stack(IC2Registries.CF_POWDER);
        powder.m_41764_(2);
        player.m_21008_(InteractionHand.MAIN_HAND, powder);
        host().use(); // stone: nothing happens
        assertEquals(2, powder.m_41613_());
        // Only once pos holds water does the powder have something to act on.
        host().level.m_7731_(pos, Blocks.f_49990_.m_49966_(), Block.UPDATE_ALL);
        host().use();
        // The water source becomes a construction foam block and one powder is used.
        assertEquals(IC2Registries.CONSTRUCTION_FOAM_BLOCK.get(), host().level.m_8055_(pos).m_60734_());
        assertEquals(1, powder.m_41613_());
    }

    @Test
    void resinMakesAPistonFacingTheClickedSideSticky() {
        ServerPlayer player = player(X + 50, 0);
        BlockPos pos = new BlockPos(X + 50, 64, 2);
        // The piston faces north, so only a click on its north face should count.
        host().level.m_7731_(pos, Blocks.f_50039_.m_49966_().m_61124_(PistonBaseBlock.f_52588_, Direction.NORTH).m_61124_(PistonBaseBlock.f_60153_, false), Block.UPDATE_ALL);
        ItemStack resin = stack(IC2Registries.RESIN);
        resin.m_41764_(2);
        player.m_21008_(InteractionHand.MAIN_HAND, resin);
        host().useOn(pos, Direction.EAST); // not its face
        assertEquals(Blocks.f_50039_, host().level.m_8055_(pos).m_60734_());
        host().useOn(pos, Direction.NORTH);
        // A click on the facing side swaps it for the sticky piston block and keeps the facing.
        assertEquals(Blocks.f_50032_, host().level.m_8055_(pos).m_60734_());
        assertEquals(Direction.NORTH, host().level.m_8055_(pos).m_61143_(PistonBaseBlock.f_52588_));
        // One of the two resin items was used.
        assertEquals(1, resin.m_41613_());
    }

    @Test
    void tinCansAreEatenUpToTheHungerAndReturnEmptyCans() {
        ServerPlayer player = player(X + 60, 0);
        ItemStack cans = stack(IC2Registries.FILLED_TIN_CAN);
        cans.m_41764_(10);
        player.m_21008_(InteractionHand.MAIN_HAND, cans);
        host().use(); // full: nothing eaten
        assertEquals(10, cans.m_41613_());
        // This opens a 6-point hunger gap.
        player.m_36324_().m_38707_(-6, 0);
        host().use();
        // Six cans are eaten to fill the gap back to 20, leaving 4 of 10.
        assertEquals(4, cans.m_41613_());
        assertEquals(20, player.m_36324_().m_38702_());
        // The six empty cans land in slot 1, compared by their string form.
        assertEquals(new ItemStack(IC2Registries.TIN_CAN.get(), 6).toString(), player.m_150109_().m_8020_(1).toString());
    }

    @Test
    void scrapBoxDrawsFromTheEndsOfItsWeightTableAndIsKeptInCreative() {
        ServerPlayer player = player(X + 70, 0);
        ItemStack boxes = stack(IC2Registries.SCRAP_BOX);
        boxes.m_41764_(2);
        player.m_21008_(InteractionHand.MAIN_HAND, boxes);
        java.util.Random saved = sviluppatore.ic2.core.IC2.random;
        // The roll is held in an array so the anonymous Random can read it after the test changes
        // it.
        float[] roll = {0.0F};
        // Only nextFloat is replaced; the original Random is put back in finally.
        sviluppatore.ic2.core.IC2.random = new java.util.Random() {
            @Override
            public float nextFloat() {
                return roll[0];
            }
        };
        try {
            // Old drops near the player are cleared so only this test's three draws are counted.
            around(ItemEntity.class, player.m_20183_()).forEach(ItemEntity::m_146870_);
            // A roll of 0 gives the first entry and uses one box: 2 become 1.
            host().use();
            assertEquals(1, boxes.m_41613_());
            // With this flag set, the next uses must leave the count at 1.
            player.m_150110_().f_35937_ = true;
            // A roll just below 1 reaches the last entry in the table.
            roll[0] = 0.99999F;
            host().use();
            assertEquals(1, boxes.m_41613_());
            // A roll amid the gold ore entry (weight 0.5, followed by 2.97 of weight) gives the vanilla block's item.
            float total = 0.7F / Recipes.scrapboxDrops.getDrops().entrySet().stream()
                    .filter(e -> e.getKey().m_150930_(IC2Registries.TIN_ORE.get().m_5456_())).findAny().orElseThrow().getValue();
            // This is 3.2 weight units from the top; the last 2.97 end before the gold ore entry's
            // 0.5, which spans 2.97 to 3.47, so 3.2 lands inside it.
            roll[0] = 1.0F - 3.2F / total;
            host().use();
        } finally {
            // Restoring the shared random keeps later tests from getting a fixed roll.
            sviluppatore.ic2.core.IC2.random = saved;
        }
        List<ItemEntity> drops = around(ItemEntity.class, player.m_20183_());
        // The lowest roll gives the first entry, the highest the last (tin ore).
        assertEquals(java.util.Set.of(Items.f_42424_, IC2Registries.TIN_ORE.get().m_5456_(), Blocks.f_49995_.m_5456_()),
                drops.stream().map(e -> e.m_32055_().m_41720_()).collect(java.util.stream.Collectors.toSet()));
        // The drops are removed so later tests do not find them.
        drops.forEach(ItemEntity::m_146870_);
    }

    @Test
    void crystalMemoryRefreshesItsUuValueInTheInventory() {
        ServerPlayer player = player(X + 80, 0);
        CrystalMemory item = (CrystalMemory) IC2Registries.CRYSTAL_MEMORY.get();
        ItemStack memory = new ItemStack(item);
        // A UU value of 7.0 is written first, so the refresh is visible.
        item.writeContentsTag(memory, new ItemStack(Items.f_42415_), 7.0);
        player.m_150109_().m_6836_(5, memory);
        // One tick in the inventory updates the stored value.
        host().tick(1);
        assertEquals(new ItemStack(Items.f_42415_).m_41720_(), item.readItemStack(memory).m_41720_());
        assertEquals(0.5, item.readUuValue(memory), 1e-9); // 50 000 UU of a diamond
    }

    @Test
    void mfsuKitUpgradesAnMfeKeepingItsChargeAndItems() {
        ServerPlayer player = player(X + 90, 0);
        BlockPos pos = new BlockPos(X + 90, 64, 3);
        MFEBE mfe = placeMfe(pos);
        // The charge and the item in slot 0 should both survive the upgrade.
        mfe.setStored(1234);
        mfe.getInventory().setStackInSlot(0, new ItemStack(Items.f_42451_));
        ItemStack kit = stack(IC2Registries.MFSU_UPGRADE);
        player.m_21008_(InteractionHand.MAIN_HAND, kit);
        host().useOn(pos, Direction.UP);
        // The block entity at pos has been replaced by an MFSU.
        MFSUBE mfsu = assertInstanceOf(MFSUBE.class, host().level.m_7702_(pos));
        assertEquals(1234, mfsu.getStored());
        assertEquals(Items.f_42451_, mfsu.getInventory().getStackInSlot(0).m_41720_());
        // The kit is used up.
        assertTrue(kit.m_41619_());
    }

    static MFEBE placeMfe(BlockPos pos) {
        // Places the block through Host.place with an MFE item stack, as the player would.
        return sviluppatore.ic2.Host.place(pos, stack(IC2Registries.MFE_ITEM));
    }

    @Test
    void radioactiveItemsIrradiateUnlessAFullHazmatSuitIsWorn() {
        ServerPlayer player = player(X + 100, 0);
        player.m_150109_().m_6836_(3, stack(IC2Registries.URANIUM_238)); // 10 s
        host().tick(1);
        MobEffectInstance effect = player.m_21124_(IC2Registries.RADIATION.get());
        // 10 seconds are 200 ticks.
        assertEquals(200, effect.m_19557_());
        host().tick(1);
        // A second tick with the item still held extends the effect.
        assertTrue(player.m_21124_(IC2Registries.RADIATION.get()).m_19557_() > 200);
        // The effect is removed so the suit's effect can be checked from zero.
        player.m_21195_(IC2Registries.RADIATION.get());
        player.m_8061_(EquipmentSlot.HEAD, stack(IC2Registries.HAZMAT_HELMET));
        player.m_8061_(EquipmentSlot.CHEST, stack(IC2Registries.HAZMAT_CHESTPLATE));
        player.m_8061_(EquipmentSlot.LEGS, stack(IC2Registries.HAZMAT_LEGGINGS));
        player.m_8061_(EquipmentSlot.FEET, stack(IC2Registries.HAZMAT_BOOTS));
        host().tick(2);
        // With all four hazmat pieces worn, two ticks add no radiation.
        assertNull(player.m_21124_(IC2Registries.RADIATION.get()));
    }

    @Test
    void emptyCellLeavesTheSourceWhenTheFilledCellHasNoRoom() {
        ServerPlayer player = lookingDown(X + 25, 0);
        BlockPos water = new BlockPos(X + 25, 63, 0);
        host().level.m_7731_(water, Blocks.f_49990_.m_49966_(), Block.UPDATE_ALL);
        // Slots 1 to 35 are filled with full stacks of 64, leaving no room for a filled cell.
        for (int i = 1; i < 36; i++) player.m_150109_().m_6836_(i, new ItemStack(Items.f_42451_, 64));
        ItemStack cells = stack(IC2Registries.EMPTY_CELL);
        cells.m_41764_(2);
        player.m_21008_(InteractionHand.MAIN_HAND, cells);
        host().useOn(water, Direction.UP);
        // The source stays and both cells stay in hand, so nothing is lost when there is no room.
        assertTrue(host().level.m_6425_(water).m_76170_());
        assertEquals(2, cells.m_41613_());
        // Clears the water for later tests.
        host().level.m_7731_(water, Blocks.f_50016_.m_49966_(), Block.UPDATE_ALL);
    }

    @Test
    void resinOnTopOfABlockLaysASheetThatSlowsWhatWalksThrough() {
        ServerPlayer player = player(X + 55, 0);
        BlockPos pos = new BlockPos(X + 55, 64, 2);
        host().level.m_7731_(pos, Blocks.f_50069_.m_49966_(), Block.UPDATE_ALL);
        ItemStack resin = stack(IC2Registries.RESIN);
        player.m_21008_(InteractionHand.MAIN_HAND, resin);
        host().useOn(pos, Direction.NORTH); // a side face: nothing
        assertTrue(host().level.m_8055_(pos.m_7494_()).m_60795_());
        host().useOn(pos, Direction.UP);
        // Clicking the top face puts a resin sheet in the space above and uses the single resin.
        assertEquals(IC2Registries.RESIN_SHEET.get(), host().level.m_8055_(pos.m_7494_()).m_60734_());
        assertTrue(resin.m_41619_());
        // Walking through the sheet: each tick in it keeps 60% of the speed.
        player.m_6034_(X + 55.5, 65, 2.5);
        // Starting speed 1.0 along x.
        player.m_20334_(1.0D, 0.0D, 0.0D);
        host().tick(2);
        // Two ticks in the sheet keep 1.0 × 0.6 × 0.6 = 0.36.
        assertEquals(0.36D, player.m_20184_().f_82479_, 1.0E-6D);
    }
}

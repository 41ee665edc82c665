/*
 * Exercises behaviour that the processing machines share, mostly on a macerator. It covers how
 * modules change operation length and energy use, what the save tag restores, and which items the
 * discharge slot and the automation side accept. It also covers what breaking or wrenching a
 * machine drops, the electric furnace's smelting fallback, the recycler's blacklist and the
 * comparator reading. A reload here loads a new block entity from the saved tag without putting it
 * in the level, so only the loaded fields are compared.
 */
package sviluppatore.ic2.machines1;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.IItemHandler;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.core.block.machine.*;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.Upgrade;

/** The rules the processing machines share: upgrades, saving, automation, energy items. */
class RulesTest {
    @BeforeAll
    static void boot() {
        M.h();
    }

    @AfterEach
    void goHome() {
        M.goHome();
    }

    @Test
    void overclockersShortenTheOperationAndProgressSurvivesAReload() {
        MaceratorBE macerator = M.place(40400, IC2Registries.MACERATOR_ITEM.get());
        M.open(macerator);
        M.shift(new ItemStack(IC2Registries.UPGRADE_MODULE.get(), 2));
        // 300 * 0.75^2 = 168.75 ticks, 2 * 1.5^2 = 4.5 EU per tick.
        assertEquals(169, macerator.getOperationLength());
        assertEquals(5, macerator.getEnergyConsume());
        M.shift(new ItemStack(IC2Registries.ENERGIUM_DUST.get()));
        M.shift(new ItemStack(IC2Registries.COPPER_INGOT.get(), 2));
        M.h().tick(100);
        // One hundred ticks give progress 100, one per tick. That is still short of the 169-tick
        // operation, so no result is produced before the save.
        assertEquals(100, macerator.getProgress());
        CompoundTag saved = macerator.m_187482_();
        // The new entity gets the same position and state and is loaded from the saved tag.
        // Operation length 169 coming back shows the two modules are restored along with the
        // progress.
        MaceratorBE loaded = new MaceratorBE(macerator.m_58899_(), macerator.m_58900_());
        loaded.m_142466_(saved);
        assertEquals(169, loaded.getOperationLength());
        assertEquals(100, loaded.getProgress());
    }

    @Test
    void dischargeSlotDrainsOnlyBatteriesUpToTheMachineTier() {
        MaceratorBE macerator = M.place(40410, IC2Registries.MACERATOR_ITEM.get());
        ItemStack battery = new ItemStack(IC2Registries.ADVANCED_RE_BATTERY.get());
        IEnergyStorage charge = battery.getCapability(ForgeCapabilities.ENERGY).resolve().orElseThrow();
        // Integer.MAX_VALUE asks for more than the battery can hold, so it fills to its capacity,
        // which is then read as full.
        charge.receiveEnergy(Integer.MAX_VALUE, false);
        int full = charge.getEnergyStored();
        assertTrue(full > 0);
        M.open(macerator);
        // A tier-2 battery does not go into a tier-1 machine until a transformer upgrade is in.
        M.shift(battery);
        // assertSame shows the same battery stack is still in player slot 9, so the shift-click
        // moved nothing and the discharge slot stays empty.
        assertSame(battery, M.h().player.m_150109_().m_8020_(9));
        assertTrue(macerator.getInventory().getStackInSlot(MaceratorBE.DISCHARGE_SLOT).m_41619_());
        M.shift(IC2Registries.UPGRADE_MODULE.get().createStack(Upgrade.TRANSFORMER));
        M.shift(battery);
        M.h().tick(1);
        assertTrue(macerator.getEnergy() > 0);
        ItemStack inSlot = macerator.getInventory().getStackInSlot(MaceratorBE.DISCHARGE_SLOT);
        // After one tick the battery has lost exactly what the machine now holds, truncated to
        // int, so no energy is lost between them.
        assertEquals(full - (int) macerator.getEnergy(), inSlot.getCapability(ForgeCapabilities.ENERGY).resolve().orElseThrow().getEnergyStored());
    }

    @Test
    void automationInsertsIntoInputsAndExtractsOnlyResults() {
        MaceratorBE macerator = M.place(40420, IC2Registries.MACERATOR_ITEM.get());
        IItemHandler pipe = macerator.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.UP).resolve().orElseThrow();
        ItemStack ingot = new ItemStack(IC2Registries.COPPER_INGOT.get(), 4);
        // All four ingots go in through the top side, so the remainder is empty.
        assertTrue(pipe.insertItem(0, ingot, false).m_41619_());
        // Things no recipe takes stay outside; the input cannot be pulled back out.
        assertEquals(1, pipe.insertItem(0, new ItemStack(IC2Registries.SCRAP.get()), false).m_41613_());
        for (int slot = 0; slot < pipe.getSlots(); slot++) {
            // Simulated inserts (true) of one item into every slot each return that item, so no
            // slot of this side accepts it.
            assertEquals(1, pipe.insertItem(slot, new ItemStack(Items.f_42451_), true).m_41613_());
        }
        assertTrue(pipe.extractItem(0, 4, false).m_41619_());
        macerator.getInventory().setStackInSlot(MaceratorBE.OUTPUT_SLOT, new ItemStack(IC2Registries.COPPER_DUST.get(), 3));
        // Slot 1 of this side's handler reaches OUTPUT_SLOT: the 3 dust set there come out, while
        // the 4 ingots stay in the input.
        assertEquals(3, pipe.extractItem(1, 64, false).m_41613_());
        assertEquals(4, macerator.getInventory().getStackInSlot(MaceratorBE.INPUT_SLOT).m_41613_());
    }

    @Test
    void brokenMachineDropsItsInventory() {
        MaceratorBE macerator = M.place(40430, IC2Registries.MACERATOR_ITEM.get());
        macerator.getInventory().setStackInSlot(MaceratorBE.INPUT_SLOT, new ItemStack(IC2Registries.COPPER_INGOT.get(), 5));
        macerator.getUpgradeSlot().setStackInSlot(0, new ItemStack(IC2Registries.UPGRADE_MODULE.get()));
        BlockPos pos = macerator.m_58899_();
        assertTrue(M.h().breakBlock(pos));
        // Drops are searched in a box around the broken position. The 5 ingots must appear as one
        // stack of 5, and the upgrade module must be dropped too.
        List<ItemEntity> drops = M.h().level.m_45976_(ItemEntity.class, new AABB(pos).m_82400_(2));
        assertTrue(drops.stream().anyMatch(e -> e.m_32055_().m_150930_(IC2Registries.COPPER_INGOT.get()) && e.m_32055_().m_41613_() == 5));
        assertTrue(drops.stream().anyMatch(e -> e.m_32055_().m_150930_(IC2Registries.UPGRADE_MODULE.get())));
    }

    @Test
    void electricFurnaceFallsBackToSmeltingAndRecyclerVoidsBlacklistedItems() {
        // Resin comes out as rubber within 101 ticks, through the smelting fallback that the test
        // name refers to.
        var furnace = ProcessingTest.run(40440, IC2Registries.ELECTRIC_FURNACE_ITEM.get(), new ItemStack(IC2Registries.RESIN.get()), 101);
        assertSame(IC2Registries.RUBBER.get(), furnace.getStackInSlot(ElectricFurnaceBE.OUTPUT_SLOT).m_41720_());
        var recycler = ProcessingTest.run(40450, IC2Registries.RECYCLER_ITEM.get(), new ItemStack(Items.f_42398_, 8), 46 * 8);
        // The run lasts 46 ticks per item for 8 items. With both input and output empty, every
        // item was consumed without yielding any scrap.
        assertTrue(recycler.getStackInSlot(RecyclerBE.INPUT_SLOT).m_41619_());
        assertTrue(recycler.getStackInSlot(RecyclerBE.OUTPUT_SLOT).m_41619_());
    }

    @Test
    void wrenchTurnsTheFermenterAndPicksUpTheIronFurnace() {
        FermenterBE fermenter = M.place(40460, IC2Registries.FERMENTER_ITEM.get());
        M.h().player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(IC2Registries.WRENCH.get()));
        // Using the wrench on the UP face turns the fermenter's FACING to UP.
        M.h().useOn(fermenter.m_58899_(), Direction.UP);
        assertEquals(Direction.UP, M.h().level.m_8055_(fermenter.m_58899_()).m_61143_(FermenterBlock.FACING));

        IronFurnaceBE furnace = M.place(40470, IC2Registries.IRON_FURNACE_ITEM.get());
        furnace.getInventory().setStackInSlot(IronFurnaceBE.INPUT_SLOT, new ItemStack(IC2Registries.RESIN.get(), 3));
        BlockPos pos = furnace.m_58899_();
        M.h().player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(IC2Registries.WRENCH.get()));
        // The iron furnace is removed instead. The drops must hold the furnace item and the 3
        // resin from its input slot.
        M.h().useOn(pos, Direction.UP);
        assertTrue(M.h().level.m_8055_(pos).m_60795_());
        List<ItemEntity> drops = M.h().level.m_45976_(ItemEntity.class, new AABB(pos).m_82400_(2));
        assertTrue(drops.stream().anyMatch(e -> e.m_32055_().m_150930_(IC2Registries.IRON_FURNACE_ITEM.get())));
        assertTrue(drops.stream().anyMatch(e -> e.m_32055_().m_150930_(IC2Registries.RESIN.get()) && e.m_32055_().m_41613_() == 3));
    }

    @Test
    void comparatorReadsProgress() {
        ProcessingTest.run(40480, IC2Registries.MACERATOR_ITEM.get(), new ItemStack(IC2Registries.COPPER_INGOT.get(), 2), 150);
        BlockPos pos = M.pos(40480);
        var state = M.h().level.m_8055_(pos);
        // The macerator is 150 ticks into a 300-tick operation, and 150 * 15 / 300 = 7 in integer
        // division. The block's comparator reading must equal that 7.
        assertEquals(150 * 15 / 300, state.m_60734_().m_6782_(state, M.h().level, pos));
    }
}

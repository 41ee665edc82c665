/*
 * Tests heat-driven machines: furnaces, the thermal centrifuge, the blast furnace and the
 * fermenter. Each is placed with M, loaded either by shift-clicking into its menu or by writing
 * inventory slots directly, and run for a counted number of ticks of the shared host. The blast
 * furnace and the fermenter take their heat from an electric heat generator that heater builds
 * beside them, turned to face them. Assertions read heat, progress, tank amounts and slots, so
 * each chosen tick count decides how far a run has got.
 */
package sviluppatore.ic2.machines1;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.items.ItemStackHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.core.block.heatgenerator.ElectricHeatBE;
import sviluppatore.ic2.core.block.machine.*;
import sviluppatore.ic2.core.init.IC2Registries;

class HeatTest {
    @BeforeAll
    static void boot() {
        M.h();
    }

    @AfterEach
    void goHome() {
        M.goHome();
    }

    static ItemStack of(net.minecraft.world.item.Item item, int count) {
        return new ItemStack(item, count);
    }

    @Test
    void ironFurnaceSmeltsResinWithScrap() {
        IronFurnaceBE furnace = M.place(40100, IC2Registries.IRON_FURNACE_ITEM.get());
        M.open(furnace);
        M.shift(of(IC2Registries.RESIN.get(), 1));
        M.shift(of(IC2Registries.SCRAP.get(), 1));
        // 161 ticks are enough for one resin to become rubber.
        M.h().tick(161);
        assertSame(IC2Registries.RUBBER.get(), furnace.getInventory().getStackInSlot(IronFurnaceBE.OUTPUT_SLOT).m_41720_());
    }

    @Test
    void inductionFurnaceSmeltsTwoLanes() {
        InductionFurnaceBE furnace = M.place(40110, IC2Registries.INDUCTION_FURNACE_ITEM.get());
        M.open(furnace);
        M.shift(of(IC2Registries.ENERGIUM_DUST.get(), 1));
        M.shift(of(IC2Registries.COPPER_DUST.get(), 1));
        M.shift(of(IC2Registries.RESIN.get(), 1));
        // 600 ticks cover both lanes: copper dust in lane A and resin in lane B.
        M.h().tick(600);
        ItemStackHandler inv = furnace.getInventory();
        assertSame(IC2Registries.COPPER_INGOT.get(), inv.getStackInSlot(InductionFurnaceBE.OUTPUT_A_SLOT).m_41720_());
        assertSame(IC2Registries.RUBBER.get(), inv.getStackInSlot(InductionFurnaceBE.OUTPUT_B_SLOT).m_41720_());
    }

    @Test
    void centrifugeHeatsUpAndSplitsUraniumOre() {
        CentrifugeBE centrifuge = M.place(40120, IC2Registries.THERMAL_CENTRIFUGE_ITEM.get());
        M.open(centrifuge);
        M.shift(of(IC2Registries.ENERGIUM_DUST.get(), 2));
        M.shift(of(IC2Registries.URANIUM_ORE.get().m_5456_(), 1));
        M.h().tick(3000);
        // 3000 heat after 3000 ticks, in line with the 100 after 100 ticks in the cooling test.
        assertEquals(3000, centrifuge.getHeat());
        // Once the heat is at 3000, another 510 ticks finish one ore.
        M.h().tick(510);
        assertEquals(2, centrifuge.getInventory().getStackInSlot(CentrifugeBE.OUTPUT_A_SLOT).m_41613_());
        assertSame(IC2Registries.URANIUM_235_SMALL.get(), centrifuge.getInventory().getStackInSlot(CentrifugeBE.OUTPUT_B_SLOT).m_41720_());
    }

    @Test
    void blastFurnaceMakesSteelWithHeatAndAir() {
        BlastFurnaceBE furnace = M.place(40130, IC2Registries.BLAST_FURNACE_ITEM.get());
        // The heater at the next x faces WEST, toward the furnace at 40130.
        heater(M.pos(40131), Direction.WEST);
        M.open(furnace);
        M.shift(of(IC2Registries.IRON_DUST.get(), 1));
        M.shift(of(IC2Registries.AIR_CELL.get(), 8));
        M.h().tick(501);
        // Full heat of 50000 after 501 ticks. Steel then needs up to 6000 more ticks.
        assertEquals(50000, furnace.getHeat());
        M.h().tick(6000);
        assertSame(IC2Registries.STEEL_INGOT.get(), furnace.getInventory().getStackInSlot(BlastFurnaceBE.OUTPUT_SLOT).m_41720_());
    }

    /** An electric heat generator with ten coils and energy at pos, facing side. */
    static ElectricHeatBE heater(BlockPos pos, Direction side) {
        ElectricHeatBE heater = M.place(pos, IC2Registries.ELECTRIC_HEAT_GENERATOR_ITEM.get());
        heater.setFacing((short) side.m_122411_());
        for (int i = 0; i < 10; i++) heater.getInventory().setStackInSlot(i, of(IC2Registries.COIL.get(), 1));
        heater.getInventory().setStackInSlot(ElectricHeatBE.DISCHARGE_SLOT, of(IC2Registries.ENERGIUM_DUST.get(), 8));
        return heater;
    }

    @Test
    void fermenterTurnsBiomassIntoBiogasWithHeat() {
        FermenterBE fermenter = M.place(40141, IC2Registries.FERMENTER_ITEM.get());
        Direction facing = fermenter.m_58900_().m_61143_(FermenterBlock.FACING);
        // The heater goes on the fermenter's facing side and faces back toward it.
        heater(fermenter.m_58899_().m_121945_(facing), facing.m_122424_());
        assertEquals(1000, FluidTest.pipeIn(fermenter, Direction.UP, IC2Registries.BIOMASS_SOURCE.get(), 1000));
        M.h().tick(81);
        // One run in 81 ticks turns 10 mB of biomass into 200 mB of biogas.
        assertEquals(990, fermenter.getInputTank().getFluidAmount());
        assertEquals(200, fermenter.getOutputTank().getFluidAmount());
    }

    @Test
    void ironFurnaceKeepsFuelWhileBlockedAndBurnsLavaBucketsSingly() {
        IronFurnaceBE furnace = M.place(40150, IC2Registries.IRON_FURNACE_ITEM.get());
        var inv = furnace.getInventory();
        inv.setStackInSlot(IronFurnaceBE.INPUT_SLOT, of(IC2Registries.RESIN.get(), 1));
        inv.setStackInSlot(IronFurnaceBE.OUTPUT_SLOT, of(IC2Registries.RUBBER.get(), 64));
        inv.setStackInSlot(IronFurnaceBE.FUEL_SLOT, of(Items.f_42448_, 2));
        M.h().tick(5);
        // With 64 rubber filling the output, no fuel is taken and both fuel items stay in the
        // slot.
        assertEquals(0, furnace.getFuel());
        assertEquals(2, inv.getStackInSlot(IronFurnaceBE.FUEL_SLOT).m_41613_());
        inv.setStackInSlot(IronFurnaceBE.OUTPUT_SLOT, ItemStack.f_41583_);
        M.h().tick(5);
        // Two buckets would leave two empty buckets for one slot: nothing burns.
        assertEquals(0, furnace.getFuel());
        // A single fuel item can burn, and its leftover Items.f_42446_ stays in the fuel slot.
        inv.setStackInSlot(IronFurnaceBE.FUEL_SLOT, of(Items.f_42448_, 1));
        M.h().tick(161);
        assertTrue(furnace.getFuel() > 0);
        assertSame(Items.f_42446_, inv.getStackInSlot(IronFurnaceBE.FUEL_SLOT).m_41720_());
        assertSame(IC2Registries.RUBBER.get(), inv.getStackInSlot(IronFurnaceBE.OUTPUT_SLOT).m_41720_());
    }

    @Test
    void heatMachinesCoolWithoutWork() {
        InductionFurnaceBE induction = M.place(40160, IC2Registries.INDUCTION_FURNACE_ITEM.get());
        induction.getInventory().setStackInSlot(InductionFurnaceBE.DISCHARGE_SLOT, of(IC2Registries.ENERGIUM_DUST.get(), 1));
        induction.getInventory().setStackInSlot(InductionFurnaceBE.INPUT_A_SLOT, of(IC2Registries.SCRAP.get(), 64));
        CentrifugeBE centrifuge = M.place(40170, IC2Registries.THERMAL_CENTRIFUGE_ITEM.get());
        centrifuge.getInventory().setStackInSlot(CentrifugeBE.DISCHARGE_SLOT, of(IC2Registries.ENERGIUM_DUST.get(), 1));
        centrifuge.getInventory().setStackInSlot(CentrifugeBE.INPUT_SLOT, of(IC2Registries.URANIUM_ORE.get().m_5456_(), 1));
        M.h().tick(100);
        // Over 100 ticks the induction furnace gains no heat with scrap in input A, while the
        // centrifuge with ore gains 100.
        assertEquals(0, induction.getHeat());
        assertEquals(100, centrifuge.getHeat());
        centrifuge.getInventory().setStackInSlot(CentrifugeBE.INPUT_SLOT, ItemStack.f_41583_);
        induction.getInventory().setStackInSlot(InductionFurnaceBE.INPUT_A_SLOT, of(IC2Registries.RESIN.get(), 64));
        M.h().tick(100);
        // Swapped: with resin the induction furnace heats to 100, and the centrifuge with no input
        // falls from 100 back to 0.
        assertEquals(100, induction.getHeat());
        assertEquals(0, centrifuge.getHeat());
        induction.getInventory().setStackInSlot(InductionFurnaceBE.INPUT_A_SLOT, ItemStack.f_41583_);
        M.h().tick(10);
        // Ten idle ticks take the induction furnace from 100 to 60, a loss of 4 per tick.
        assertEquals(60, induction.getHeat());
    }

    @Test
    void blastFurnaceRunsOutOfAirAndCoolsWithoutASource() {
        BlastFurnaceBE furnace = M.place(40180, IC2Registries.BLAST_FURNACE_ITEM.get());
        ElectricHeatBE heater = heater(M.pos(40181), Direction.WEST);
        furnace.getInventory().setStackInSlot(BlastFurnaceBE.INPUT_SLOT, of(IC2Registries.IRON_DUST.get(), 1));
        M.h().tick(501);
        // With no air cells at all, the furnace is out of air after 501 ticks and has made no
        // progress.
        assertTrue(furnace.isOutOfAir());
        assertEquals(0, furnace.getProgress());
        M.h().breakBlock(heater.m_58899_());
        M.h().tick(10);
        // Once the heater is broken, heat falls by 1 per tick, so 10 ticks take 10 off 50000.
        assertEquals(50000 - 10, furnace.getHeat());
    }

    @Test
    void fermenterMakesFertilizerEveryFiftyRuns() {
        FermenterBE fermenter = M.place(40190, IC2Registries.FERMENTER_ITEM.get());
        Direction facing = fermenter.m_58900_().m_61143_(FermenterBlock.FACING);
        ElectricHeatBE heater = heater(fermenter.m_58899_().m_121945_(facing), facing.m_122424_());
        // Replaces the heater's 8 dust with 64.
        heater.getInventory().setStackInSlot(ElectricHeatBE.DISCHARGE_SLOT, of(IC2Registries.ENERGIUM_DUST.get(), 64));
        // 10000 mB of biomass, and 10 empty cells to take the biogas.
        FluidTest.pipeIn(fermenter, Direction.UP, IC2Registries.BIOMASS_SOURCE.get(), 10_000);
        fermenter.getInventory().setStackInSlot(FermenterBE.BIOGAS_INPUT_SLOT, of(IC2Registries.EMPTY_CELL.get(), 10));
        // 50 runs of 80 ticks, plus 2 ticks.
        M.h().tick(50 * 80 + 2);
        // 50 runs of 10 mB each: 10000 - 500 = 9500.
        assertEquals(9500, fermenter.getInputTank().getFluidAmount());
        assertSame(IC2Registries.FERTILIZER.get(), fermenter.getInventory().getStackInSlot(FermenterBE.FERTILIZER_OUTPUT_SLOT).m_41720_());
        // 50 runs of 200 mB make 10000 mB of biogas. All of it went into the 10 cells, leaving the
        // output tank empty.
        assertEquals(10, fermenter.getInventory().getStackInSlot(FermenterBE.BIOGAS_OUTPUT_SLOT).m_41613_());
        assertEquals(0, fermenter.getOutputTank().getFluidAmount());
    }

    @Test
    void inductionFurnaceDoesNotStartBelowItsProcessEnergy() {
        InductionFurnaceBE furnace = M.place(40740, IC2Registries.INDUCTION_FURNACE_ITEM.get());
        furnace.getInventory().setStackInSlot(InductionFurnaceBE.INPUT_A_SLOT, of(IC2Registries.RESIN.get(), 1));
        furnace.getEnergyComponent().getBuffer().setEnergy(10);
        M.h().tick(1);
        // Heating takes 1; the 15 a process step needs are not there, so no step is taken.
        assertEquals(9, furnace.getEnergyComponent().getBuffer().getEnergy());
    }
}

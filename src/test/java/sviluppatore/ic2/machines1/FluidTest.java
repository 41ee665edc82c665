/*
 * Tests the mod's fluid machines. Each machine is placed with M at its own x, loaded with cells
 * through its menu or with fluid piped in through the Forge fluid capability, and then the shared
 * host is ticked before tanks and slots are read. Menu buttons are pressed through the client, so
 * the canner and distributor checks depend on how many presses came before. In the canner, button
 * 0 steps to the next mode and button 1 swaps the tanks. M.goHome runs after every test to close
 * the menu and put the player back.
 */
package sviluppatore.ic2.machines1;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.core.block.machine.*;
import sviluppatore.ic2.core.init.IC2Registries;

class FluidTest {
    @BeforeAll
    static void boot() {
        M.h();
    }

    @AfterEach
    void goHome() {
        M.goHome();
    }

    static ItemStack of(Item item, int count) {
        return new ItemStack(item, count);
    }

    /** A pipe on side pushes amount mB of fluid into the block entity; returns what it took. */
    static int pipeIn(BlockEntity be, Direction side, Fluid fluid, int amount) {
        // Throws when the block entity offers no fluid handler on side. EXECUTE performs the fill
        // for real, and the value returned is how much was accepted, 0 when the fluid is refused.
        IFluidHandler handler = be.getCapability(ForgeCapabilities.FLUID_HANDLER, side).resolve().orElseThrow();
        return handler.fill(new FluidStack(fluid, amount), IFluidHandler.FluidAction.EXECUTE);
    }

    static void button(int id) {
        // Sends a button click with id for the player's currently open menu through the client's
        // f_91072_. A menu must be open first, as M.open arranges.
        M.h().client.f_91072_.m_105208_(M.h().player.f_36096_.f_38840_, id);
    }

    @Test
    void cannerRunsItsFourModes() {
        CannerBE canner = M.place(40200, IC2Registries.CANNER_ITEM.get());
        M.open(canner);
        // ENERGIUM_DUST is shifted in first, before the items that the modes work on.
        M.shift(of(IC2Registries.ENERGIUM_DUST.get(), 1));
        var inv = canner.getInventory();
        // Bottle solid: uranium fuel into an empty fuel rod.
        M.shift(of(IC2Registries.URANIUM_FUEL.get(), 1));
        M.shift(of(IC2Registries.FUEL_ROD.get(), 1));
        // 201 ticks per operation. The two cells below need 402.
        M.h().tick(201);
        assertSame(IC2Registries.REACTOR_URANIUM_SIMPLE.get(), inv.extractItem(CannerBE.OUTPUT_SLOT, 1, false).m_41720_());
        // Empty liquid: two water cells into the output tank, then the tanks swap.
        button(0);
        M.shift(of(IC2Registries.WATER_CELL.get(), 2));
        M.h().tick(402);
        // Two cells of 1000 mB each.
        assertEquals(2000, canner.getOutputTank().getFluidAmount());
        assertEquals(2, inv.extractItem(CannerBE.OUTPUT_SLOT, 2, false).m_41613_());
        button(1);
        // After the swap, the 2000 mB are in the input tank, ready to be bottled.
        assertEquals(2000, canner.getInputTank().getFluidAmount());
        // Bottle liquid: an empty cell takes 1000 mB.
        button(0);
        M.shift(of(IC2Registries.EMPTY_CELL.get(), 1));
        M.h().tick(201);
        // One cell took 1000 of the 2000 mB, leaving 1000 mB in the input tank for the enrich
        // step.
        assertSame(IC2Registries.WATER_CELL.get(), inv.extractItem(CannerBE.OUTPUT_SLOT, 1, false).m_41720_());
        // Enrich: water and biochaff give biomass.
        button(0);
        // Three presses of button 0 from the starting mode land on EnrichLiquid.
        assertEquals(CannerBE.Mode.EnrichLiquid, canner.getMode());
        M.shift(of(IC2Registries.BIOCHAFF.get(), 1));
        M.h().tick(201);
        assertSame(IC2Registries.BIOMASS_SOURCE.get(), canner.getOutputTank().getFluid().getFluid());
        assertEquals(1000, canner.getOutputTank().getFluidAmount());
        // The remaining 1000 mB of water became 1000 mB of biomass, which leaves the input tank
        // empty.
        assertEquals(0, canner.getInputTank().getFluidAmount());
    }

    @Test
    void solidCannerFillsTinCans() {
        SolidCannerBE canner = M.place(40210, IC2Registries.SOLID_CANNER_ITEM.get());
        M.open(canner);
        M.shift(of(IC2Registries.ENERGIUM_DUST.get(), 1));
        M.shift(of(Items.f_42406_, 1));
        M.shift(of(IC2Registries.TIN_CAN.get(), 5));
        M.h().tick(201);
        // All five cans were filled within 201 ticks from a single Items.f_42406_.
        assertEquals(5, canner.getInventory().getStackInSlot(SolidCannerBE.OUTPUT_SLOT_START).m_41613_());
        assertSame(IC2Registries.FILLED_TIN_CAN.get(), canner.getInventory().getStackInSlot(SolidCannerBE.OUTPUT_SLOT_START).m_41720_());
    }

    @Test
    void fluidBottlerDrainsThenFillsCells() {
        FluidBottlerBE bottler = M.place(40220, IC2Registries.FLUID_BOTTLER_ITEM.get());
        M.open(bottler);
        M.shift(of(IC2Registries.ENERGIUM_DUST.get(), 1));
        M.shift(of(IC2Registries.LAVA_CELL.get(), 1));
        M.shift(of(IC2Registries.EMPTY_CELL.get(), 1));
        M.h().tick(101);
        // The lava cell is drained first: 1000 mB go into the tank and the emptied cell goes to
        // the output.
        assertEquals(1000, bottler.getTankAmount());
        assertSame(IC2Registries.EMPTY_CELL.get(), bottler.getInventory().extractItem(FluidBottlerBE.OUTPUT_SLOT, 1, false).m_41720_());
        // The next 101 ticks put the 1000 mB into the empty cell, which leaves as a lava cell.
        M.h().tick(101);
        assertEquals(0, bottler.getTankAmount());
        assertSame(IC2Registries.LAVA_CELL.get(), bottler.getInventory().getStackInSlot(FluidBottlerBE.OUTPUT_SLOT).m_41720_());
    }

    @Test
    void oreWasherWashesCopperOre() {
        OreWasherBE washer = M.place(40230, IC2Registries.ORE_WASHING_PLANT_ITEM.get());
        M.open(washer);
        M.shift(of(IC2Registries.ENERGIUM_DUST.get(), 1));
        M.shift(of(IC2Registries.COPPER_ORE.get().m_5456_(), 1));
        M.shift(of(IC2Registries.WATER_CELL.get(), 1));
        M.h().tick(501);
        // One wash used all of the water cell's water, and the cell comes back empty.
        assertEquals(0, washer.getWaterAmount());
        assertEquals(2, washer.getInventory().getStackInSlot(OreWasherBE.OUTPUT_A_SLOT).m_41613_());
        assertSame(IC2Registries.EMPTY_CELL.get(), washer.getInventory().getStackInSlot(OreWasherBE.CELL_OUTPUT_SLOT).m_41720_());
    }

    @Test
    void condenserTurnsSteamIntoDistilledWater() {
        CondenserBE condenser = M.place(40240, IC2Registries.CONDENSER_ITEM.get());
        // All 20000 mB of steam are accepted in one fill.
        assertEquals(20_000, pipeIn(condenser, Direction.UP, IC2Registries.STEAM_SOURCE.get(), 20_000));
        // 100 ticks drain a batch, the next turns it into water; the last batch needs no more steam.
        M.h().tick(202);
        // 20000 mB of steam became 200 mB of water, a ratio of 100 to 1.
        assertEquals(200, condenser.getOutputTank().getFluidAmount());
        assertEquals(0, condenser.getInputTank().getFluidAmount());
    }

    @Test
    void fluidDistributorSpreadsToNeighbours() {
        FluidDistBE dist = M.place(40250, IC2Registries.FLUID_DISTRIBUTOR_ITEM.get());
        FluidBottlerBE east = M.place(40251, IC2Registries.FLUID_BOTTLER_ITEM.get());
        Direction facing = dist.m_58900_().m_61143_(FluidDistBlock.FACING);
        // In the default mode the facing side accepts input.
        assertEquals(1000, pipeIn(dist, facing, Fluids.f_76193_, 1000));
        M.h().tick(2);
        // Within two ticks the whole 1000 mB has moved into the bottler at the next x.
        assertEquals(1000, east.getTankAmount());
    }

    @Test
    void cannerEmptiesOnlyWhatFitsWhollyAndSwapsTanksOnlyWhenIdle() {
        CannerBE canner = M.place(40260, IC2Registries.CANNER_ITEM.get());
        M.open(canner);
        M.shift(of(IC2Registries.ENERGIUM_DUST.get(), 1));
        // Switches to empty-liquid mode. The water is piped straight into the input tank.
        button(0);
        assertEquals(7500, pipeIn(canner, Direction.UP, Fluids.f_76193_, 7500));
        // Swapping while idle moves the 7500 mB into the output tank.
        button(1);
        assertEquals(7500, canner.getOutputTank().getFluidAmount());
        canner.getInventory().setStackInSlot(CannerBE.CAN_INPUT_SLOT, of(IC2Registries.WATER_CELL.get(), 1));
        M.h().tick(201);
        // The cell's 1000 mB would not fit wholly beside 7500, so no progress starts and both the
        // tank and the cell are unchanged.
        assertEquals(0, canner.getProgress());
        assertEquals(7500, canner.getOutputTank().getFluidAmount());
        assertSame(IC2Registries.WATER_CELL.get(), canner.getInventory().getStackInSlot(CannerBE.CAN_INPUT_SLOT).m_41720_());
        // A lava cell has somewhere to go once the tanks swap back, but not while it is being emptied.
        button(1);
        canner.getInventory().setStackInSlot(CannerBE.CAN_INPUT_SLOT, of(IC2Registries.LAVA_CELL.get(), 1));
        // Ten ticks into emptying the lava cell, the swap is refused, so the tanks keep their
        // places: 7500 in the input tank and 0 in the output tank.
        M.h().tick(10);
        button(1);
        assertEquals(7500, canner.getInputTank().getFluidAmount());
        assertEquals(0, canner.getOutputTank().getFluidAmount());
        // 10 + 191 = 201 ticks, one full operation, which puts the lava into the empty output
        // tank.
        M.h().tick(191);
        assertEquals(1000, canner.getOutputTank().getFluidAmount());
    }

    @Test
    void oreWasherTakesOnlyWaterAndCondenserVentsCostEnergy() {
        OreWasherBE washer = M.place(40270, IC2Registries.ORE_WASHING_PLANT_ITEM.get());
        // Lava is refused and water is accepted.
        assertEquals(0, pipeIn(washer, Direction.UP, Fluids.f_76195_, 1000));
        assertEquals(1000, pipeIn(washer, Direction.UP, Fluids.f_76193_, 1000));
        IFluidHandler pipe = washer.getCapability(ForgeCapabilities.FLUID_HANDLER, Direction.DOWN).resolve().orElseThrow();
        // Draining from below yields nothing.
        assertTrue(pipe.drain(1000, IFluidHandler.FluidAction.EXECUTE).isEmpty());

        CondenserBE condenser = M.place(40280, IC2Registries.CONDENSER_ITEM.get());
        M.open(condenser);
        // Shifts in Items.f_42451_ and two vents, so the vent count reads 2.
        M.shift(of(Items.f_42451_, 1));
        M.shift(of(IC2Registries.REACTOR_VENT.get(), 2));
        assertEquals(2, condenser.getVents());
        pipeIn(condenser, Direction.UP, IC2Registries.STEAM_SOURCE.get(), 1000);
        M.h().tick(1);
        // The energy recorded after the first tick with steam in the tank.
        double energy = condenser.getEnergyComponent().getBuffer().getEnergy();
        assertTrue(energy > 0);
        M.h().tick(1);
        // After two ticks, 400 of the 1000 mB of steam are gone.
        assertEquals(600, condenser.getInputTank().getFluidAmount());
        // The second tick costs exactly FE_PER_VENT per vent, with no other gain or loss in that
        // tick.
        assertEquals(energy - 2 * CondenserBE.FE_PER_VENT, condenser.getEnergyComponent().getBuffer().getEnergy());
    }

    @Test
    void fluidDistributorConcentratesIntoTheFront() {
        FluidDistBE dist = M.place(40290, IC2Registries.FLUID_DISTRIBUTOR_ITEM.get());
        Direction facing = dist.m_58900_().m_61143_(FluidDistBlock.FACING);
        // One bottler sits in front of the facing side, and a second one at the next x.
        FluidBottlerBE front = M.place(dist.m_58899_().m_121945_(facing), IC2Registries.FLUID_BOTTLER_ITEM.get());
        FluidBottlerBE side = M.place(M.pos(40291), IC2Registries.FLUID_BOTTLER_ITEM.get());
        M.open(dist);
        // Button 0 turns concentrate mode on.
        button(0);
        assertTrue(dist.isConcentrateMode());
        // In this mode the front refuses input while UP accepts it.
        assertEquals(0, pipeIn(dist, facing, Fluids.f_76193_, 1000));
        assertEquals(1000, pipeIn(dist, Direction.UP, Fluids.f_76193_, 1000));
        M.h().tick(1);
        // One tick moves all 1000 mB to the front bottler and none to the other.
        assertEquals(1000, front.getTankAmount());
        assertEquals(0, side.getTankAmount());
    }
}

/*
 * Tests a sorting machine in two cases. The first sets a copper filter on the east side through
 * the menu, presses the button numbered by UP's index, and checks that copper leaves east while
 * unfiltered tin goes up, and that energy is charged per item. The second checks that a
 * half-filled fluid cell is sent down into a fluid bottler and lands in its drain input slot.
 */
package sviluppatore.ic2.machines2;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fml.ModLoader;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.Host;
import sviluppatore.ic2.core.block.machine.FluidBottlerBE;
import sviluppatore.ic2.core.block.machine.ItemBufferBE;
import sviluppatore.ic2.core.block.machine.SorterBE;
import sviluppatore.ic2.core.init.IC2Registries;

class SorterTest {
    @Test
    void filteredItemsGoToTheirSideAndTheRestToTheDefaultRoute() {
        ModLoader host = Kit.reset();
        BlockPos pos = new BlockPos(50170, 64, 0);
        SorterBE sorter = Host.place(pos, new ItemStack(IC2Registries.SORTING_MACHINE_ITEM.get()));
        ItemBufferBE east = Host.place(pos.m_122029_(), new ItemStack(IC2Registries.ITEM_BUFFER_ITEM.get()));
        // The upper buffer is set with setBlock, not placed, so its block entity is read back from
        // the level.
        host.level.m_7731_(pos.m_7494_(), IC2Registries.ITEM_BUFFER.get().m_49966_(), Block.UPDATE_ALL);
        ItemBufferBE up = (ItemBufferBE) host.level.m_7702_(pos.m_7494_());
        IEnergyStorage power = sorter.getCapability(ForgeCapabilities.ENERGY, Direction.NORTH).resolve().orElseThrow();
        // Five inserts of 100 give the sorter 500 energy.
        for (int i = 0; i < 5; i++) power.receiveEnergy(100, false);
        ItemStack copper = new ItemStack(IC2Registries.COPPER_ORE.get().m_5456_(), 2), tin = new ItemStack(IC2Registries.TIN_ORE.get().m_5456_(), 2);

        host.useOn(pos, Direction.UP);
        host.player.f_36096_.m_142503_(copper.m_41777_());
        // Clicks filter slot 51 + EAST's index × FILTERS_PER_SIDE while carrying two copper, which
        // sets the first filter slot for the east side.
        host.click(51 + Direction.EAST.m_122411_() * SorterBE.FILTERS_PER_SIDE, 0, ClickType.PICKUP);
        // The carried stack still has two items after the click.
        assertEquals(2, host.player.f_36096_.m_142621_().m_41613_(), "the filter is a copy");
        host.player.f_36096_.m_142503_(ItemStack.f_41583_);
        // Menu button number UP's 3D index (1); with it pressed, unfiltered tin ends up in the
        // buffer above.
        assertTrue(host.player.f_36096_.m_6366_(host.player, Direction.UP.m_122411_()));
        host.player.m_6915_();

        sorter.getBufferInventory().setStackInSlot(0, copper.m_41777_());
        sorter.getBufferInventory().setStackInSlot(1, tin.m_41777_());
        host.tick(2);
        // Copper passes the default side (UP comes first in the routing order) on to its filter side.
        assertEquals(copper.toString(), east.getRightContent().getStackInSlot(0).toString());
        assertEquals(tin.toString(), up.getLeftContent().getStackInSlot(0).toString());
        // Four items moved (two copper and two tin), each costing ENERGY_PER_ITEM out of 500.
        assertEquals(500 - 4 * SorterBE.ENERGY_PER_ITEM, sorter.getEnergy(), 1e-9);
    }

    @Test
    void aCellFitForBothInputsEntersTheBottlerBelowThroughItsTopFace() {
        ModLoader host = Kit.reset();
        BlockPos pos = new BlockPos(50440, 64, 0);
        SorterBE sorter = Host.place(pos, new ItemStack(IC2Registries.SORTING_MACHINE_ITEM.get()));
        // The bottler is set with setBlock directly under the sorter, and its block entity is read
        // back from the level.
        host.level.m_7731_(pos.m_7495_(), IC2Registries.FLUID_BOTTLER.get().m_49966_(), Block.UPDATE_ALL);
        FluidBottlerBE bottler = (FluidBottlerBE) host.level.m_7702_(pos.m_7495_());
        sorter.getCapability(ForgeCapabilities.ENERGY, Direction.NORTH).resolve().orElseThrow().receiveEnergy(100, false);
        ItemStack cell = new ItemStack(IC2Registries.FLUID_CELL.get());
        // 500 mB of water fills the cell only partly.
        FluidUtil.getFluidHandler(cell).resolve().orElseThrow().fill(new FluidStack(Fluids.f_76193_, 500), IFluidHandler.FluidAction.EXECUTE);
        sorter.getBufferInventory().setStackInSlot(0, cell);
        host.tick(2);
        // Half full, the cell suits both inputs; from above it goes to the drain input.
        assertEquals(IC2Registries.FLUID_CELL.get(), bottler.getInventory().getStackInSlot(FluidBottlerBE.DRAIN_INPUT_SLOT).m_41720_());
    }
}

/*
 * Places a pump with a water source in front of it, an item in its discharge slot and two empty
 * cells. After 22 ticks it checks that one bucket was taken and moved into a water cell, and that
 * a second 22 ticks adds nothing once the source is gone.
 */
package sviluppatore.ic2.machines2;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fml.ModLoader;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.Host;
import sviluppatore.ic2.core.block.machine.PumpBE;
import sviluppatore.ic2.core.block.machine.PumpBlock;
import sviluppatore.ic2.core.init.IC2Registries;

class PumpTest {
    @Test
    void pumpTakesTheSourceInFrontAndFillsACell() {
        ModLoader host = Kit.reset();
        BlockPos pos = new BlockPos(50000, 64, 0);
        PumpBE pump = Host.place(pos, new ItemStack(IC2Registries.PUMP_ITEM.get()));
        // The pump's front is read from its FACING state, so the water is always placed where the
        // pump looks.
        Direction front = host.level.m_8055_(pos).m_61143_(PumpBlock.FACING);
        BlockPos water = pos.m_121945_(front);
        host.level.m_7731_(water, Blocks.f_49990_.m_49966_(), Block.UPDATE_ALL);
        pump.getInventory().setStackInSlot(PumpBE.DISCHARGE_SLOT, new ItemStack(Items.f_42451_));
        pump.getInventory().setStackInSlot(PumpBE.CONTAINER_SLOT, new ItemStack(IC2Registries.EMPTY_CELL.get(), 2));
        host.tick(22);
        // One bucket taken, the source block gone, and the bucket moved into a water cell.
        assertTrue(host.level.m_8055_(water).m_60795_());
        // The tank is empty again because the pumped bucket went straight into a cell.
        assertEquals(0, pump.getFluidTank().getFluidAmount());
        assertEquals(IC2Registries.WATER_CELL.get(), pump.getInventory().getStackInSlot(PumpBE.OUTPUT_SLOT).m_41720_());
        // Of the two empty cells, one was used and one is left.
        assertEquals(1, pump.getInventory().getStackInSlot(PumpBE.CONTAINER_SLOT).m_41613_());
        host.tick(22);
        assertEquals(1, pump.getInventory().getStackInSlot(PumpBE.OUTPUT_SLOT).m_41613_(), "nothing left to pump");
    }
}

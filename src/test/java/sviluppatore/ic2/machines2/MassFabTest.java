/*
 * Exercises a mass fabricator in two tests. The first feeds it scrap and energy and checks the
 * scrap amplification, the per-call input cap and the conversion of 1,000,000 stored energy into 1
 * mB of UU matter. The second fills its tank with UU, bottles one cell once it has energy, and
 * lets a pump facing it draw from the tank.
 */
package sviluppatore.ic2.machines2;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fml.ModLoader;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.Host;
import sviluppatore.ic2.core.block.machine.MassFabBE;
import sviluppatore.ic2.core.block.machine.PumpBE;
import sviluppatore.ic2.core.block.machine.PumpBlock;
import sviluppatore.ic2.core.init.IC2Registries;

class MassFabTest {
    @Test
    void scrapAmplifiesInputAndAFullCostMakesOneMilliBucketOfUu() {
        ModLoader host = Kit.reset();
        MassFabBE fab = Host.place(new BlockPos(50080, 64, 0), new ItemStack(IC2Registries.MASS_FABRICATOR_ITEM.get()));
        fab.getInventory().setStackInSlot(MassFabBE.AMPLIFIER_SLOT, new ItemStack(IC2Registries.SCRAP.get()));
        IEnergyStorage input = fab.getCapability(ForgeCapabilities.ENERGY, Direction.NORTH).resolve().orElseThrow();
        // The first EU goes in before any scrap has been counted, so it is stored as 1.
        assertEquals(1, input.receiveEnergy(1, false));
        // This tick turns the scrap in the amplifier slot into SCRAP_AMPLIFICATION points.
        host.tick(1);
        assertEquals(MassFabBE.SCRAP_AMPLIFICATION, fab.getScrap());
        assertEquals(512, input.receiveEnergy(600, false), "tier 3 limit");
        // The first EU counts once; the 512 EU accepted while scrap was available count six times
        // each (1 + 3072 = 3073).
        assertEquals(1 + 512 * 6, fab.getEnergy(), 1e-9);
        // Each amplified EU uses up one scrap point, so 512 points are gone.
        assertEquals(MassFabBE.SCRAP_AMPLIFICATION - 512, fab.getScrap());
        while (input.receiveEnergy(512, false) > 0) ;
        // A simulated insert returning 0 shows the buffer is full before the conversion tick.
        assertEquals(0, input.receiveEnergy(512, true), "a full unit is stored");
        double energy = fab.getEnergy();
        host.tick(1);
        assertEquals(1, fab.getTankAmount());
        assertEquals(IC2Registries.UU_MATTER_SOURCE.get(), fab.getTankFluid().getFluid());
        // One conversion takes exactly 1,000,000 from the stored energy and gives 1 mB.
        assertEquals(energy - 1_000_000, fab.getEnergy(), 1e-6);
    }

    @Test
    void storedUuFillsACellOnlyWhileTheMachineHasEnergyAndAPumpInFrontDrainsABucketATime() {
        ModLoader host = Kit.reset();
        BlockPos pos = new BlockPos(50090, 64, 0);
        MassFabBE fab = Host.place(pos, new ItemStack(IC2Registries.MASS_FABRICATOR_ITEM.get()));
        IFluidHandler tank = fab.getCapability(ForgeCapabilities.FLUID_HANDLER, Direction.UP).resolve().orElseThrow();
        // The tank refuses water and accepts UU matter.
        assertEquals(0, tank.fill(new FluidStack(Fluids.f_76193_, 1000), IFluidHandler.FluidAction.EXECUTE), "UU only");
        assertEquals(3000, tank.fill(new FluidStack(IC2Registries.UU_MATTER_SOURCE.get(), 3000), IFluidHandler.FluidAction.EXECUTE));
        fab.getInventory().setStackInSlot(MassFabBE.CONTAINER_SLOT, new ItemStack(IC2Registries.EMPTY_CELL.get()));
        // Two ticks with a cell waiting but no energy stored.
        host.tick(2);
        assertTrue(fab.getInventory().getStackInSlot(MassFabBE.OUTPUT_SLOT).m_41619_(), "idle without energy");
        // A small charge is enough to let the cell be filled.
        fab.getCapability(ForgeCapabilities.ENERGY, Direction.UP).resolve().orElseThrow().receiveEnergy(10, false);
        host.tick(1);
        assertEquals(IC2Registries.UU_MATTER_CELL.get(), fab.getInventory().getStackInSlot(MassFabBE.OUTPUT_SLOT).m_41720_());
        // Filling one cell took 1000 of the 3000 mB.
        assertEquals(2000, fab.getTankAmount());

        // A pump facing the fabricator draws at most one bucket an operation from its tank.
        Direction away = Direction.NORTH;
        BlockPos pumpPos = pos.m_121945_(away);
        PumpBE pump = Host.place(pumpPos, new ItemStack(IC2Registries.PUMP_ITEM.get()));
        // setFacing takes the direction's 3D index; here it is the opposite of NORTH, so the pump
        // faces back toward the fabricator.
        pump.setFacing((short) away.m_122424_().m_122411_());
        // Checks that setFacing also updated the FACING property of the block state.
        assertEquals(away.m_122424_(), host.level.m_8055_(pumpPos).m_61143_(PumpBlock.FACING));
        // The pump gets an item in its discharge slot, as in the pump tests.
        pump.getInventory().setStackInSlot(PumpBE.DISCHARGE_SLOT, new ItemStack(Items.f_42451_));
        host.tick(22);
        assertEquals(1000, pump.getFluidTank().getFluidAmount());
        // After 22 ticks the pump holds 1000 mB and the fabricator dropped from 2000 to 1000, so
        // exactly one bucket moved even though more was available.
        assertEquals(1000, fab.getTankAmount());
    }
}

/*
 * Places a fluid regulator with a steam generator on the block its FACING points at. It fills the
 * regulator's tank through the top face, charges it, and sets an output rate through its menu.
 * Three ticks later it checks how much water reached the generator, how much stays in the
 * regulator and how much energy was used.
 */
package sviluppatore.ic2.machines2;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fml.ModLoader;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.Host;
import sviluppatore.ic2.core.block.machine.FluidRegBE;
import sviluppatore.ic2.core.block.machine.FluidRegBlock;
import sviluppatore.ic2.core.block.machine.SteamGenBE;
import sviluppatore.ic2.core.init.IC2Registries;

class FluidRegTest {
    @Test
    void theRegulatorMetersItsTankIntoTheBlockInFront() {
        // Kit.reset empties the player's inventory and closes any open menu, so each test starts
        // from empty hands.
        ModLoader host = Kit.reset();
        // Each test in this group uses its own x coordinate, which keeps its blocks apart from
        // those of other tests in the shared host world.
        BlockPos pos = new BlockPos(50370, 64, 0);
        FluidRegBE regulator = Host.place(pos, new ItemStack(IC2Registries.FLUID_REGULATOR_ITEM.get()));
        Direction front = regulator.m_58900_().m_61143_(FluidRegBlock.FACING);
        SteamGenBE target = Host.place(pos.m_121945_(front), new ItemStack(IC2Registries.STEAM_GENERATOR_ITEM.get()));
        FluidStack water = new FluidStack(Fluids.f_76193_, 1000);
        IFluidHandler outlet = regulator.getCapability(ForgeCapabilities.FLUID_HANDLER, front).resolve().orElseThrow();
        // The face the regulator points at takes no fluid, so the water has to come in from
        // another face.
        assertEquals(0, outlet.fill(water, IFluidHandler.FluidAction.EXECUTE), "the front is the outlet");
        IFluidHandler inlet = regulator.getCapability(ForgeCapabilities.FLUID_HANDLER, Direction.UP).resolve().orElseThrow();
        // The top face takes all 1000 mB, which leaves the regulator with a full bucket to meter
        // out.
        assertEquals(1000, inlet.fill(water, IFluidHandler.FluidAction.EXECUTE));
        // This 100 EU is the whole buffer; the final assert counts down from it.
        regulator.getCapability(ForgeCapabilities.ENERGY, Direction.UP).resolve().orElseThrow().receiveEnergy(100, false);

        // The menu buttons 6, 4 and 8, pressed in this order, leave the regulator at 101 mB in
        // per-tick mode, as the two asserts below show.
        host.useOn(pos, Direction.UP);
        host.player.f_36096_.m_6366_(host.player, 6);
        host.player.f_36096_.m_6366_(host.player, 4);
        host.player.f_36096_.m_6366_(host.player, 8);
        host.player.m_6915_();
        assertEquals(101, regulator.getOutputMb());
        assertEquals(FluidRegBE.MODE_TICKS, regulator.getMode());
        host.tick(3);
        // 101 mB a tick at 10 EU a transfer.
        assertEquals(303, target.getWaterTank().getFluidAmount());
        // 1000 - 3 × 101 = 697 mB remain in the regulator.
        assertEquals(697, regulator.getFluidTank().getFluidAmount());
        // 100 EU - 3 transfers × 10 EU = 70 EU left in the buffer.
        assertEquals(70, regulator.getEnergyComponent().getBuffer().getEnergy(), 1e-9);
    }
}

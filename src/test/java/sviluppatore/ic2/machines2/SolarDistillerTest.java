/*
 * Places a solar distiller with open sky above, gives it two water cells and runs three tick
 * periods. It checks the cells were emptied into the input tank and that one mB of distilled water
 * was made per period. Covering the block above then stops any further output.
 */
package sviluppatore.ic2.machines2;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.fml.ModLoader;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.Host;
import sviluppatore.ic2.core.block.machine.SolarDistillerBE;
import sviluppatore.ic2.core.init.IC2Registries;

class SolarDistillerTest {
    @Test
    void sunlightDistilsOneMilliBucketPerPeriodUntilShaded() {
        ModLoader host = Kit.reset();
        BlockPos pos = new BlockPos(50260, 64, 0);
        // The block above is set to air so the distiller has open sky.
        Kit.clear(pos.m_7494_(), pos.m_7494_());
        SolarDistillerBE distiller = Host.place(pos, new ItemStack(IC2Registries.SOLAR_DISTILLER_ITEM.get()));
        distiller.getInventory().setStackInSlot(SolarDistillerBE.WATER_INPUT_SLOT, new ItemStack(IC2Registries.WATER_CELL.get(), 2));
        // Three periods of NORMAL_TICK_RATE ticks each.
        host.tick(3 * SolarDistillerBE.NORMAL_TICK_RATE);
        // Both cells emptied into the tank, one by one.
        assertEquals(new ItemStack(IC2Registries.EMPTY_CELL.get(), 2).toString(), distiller.getInventory().getStackInSlot(SolarDistillerBE.WATER_OUTPUT_SLOT).toString());
        // 3 periods × 1 mB = 3 mB of distilled water.
        assertEquals(3, distiller.getOutputTank().getFluidAmount());
        assertEquals(IC2Registries.DISTILLED_WATER_SOURCE.get(), distiller.getOutputTank().getFluid().getFluid());
        // Two cells put 2000 mB into the input tank, and 3 mB of that became distilled water.
        assertEquals(2000 - 3, distiller.getInputTank().getFluidAmount());
        // Covers the distiller by placing a solid block directly above it.
        host.level.m_7731_(pos.m_7494_(), Blocks.f_50069_.m_49966_(), Block.UPDATE_ALL);
        host.tick(2 * SolarDistillerBE.NORMAL_TICK_RATE);
        // Two more periods under the cover leave the output at 3 mB.
        assertEquals(3, distiller.getOutputTank().getFluidAmount(), "no sun under stone");
    }
}

/*
 * Builds a row of a liquid heat exchanger, a steam generator in front of it and a condenser in
 * front of that. Lava goes into the exchanger with every conductor slot filled, and water goes
 * into the generator with its input set to 1 mB. The test checks the lava cooled per tick, the
 * heat the generator receives, its temperature rise and where it levels off, and that steam
 * reaches the condenser.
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
import sviluppatore.ic2.core.block.machine.CondenserBE;
import sviluppatore.ic2.core.block.machine.HeatExchangerBE;
import sviluppatore.ic2.core.block.machine.HeatXBlock;
import sviluppatore.ic2.core.block.machine.SteamGenBE;
import sviluppatore.ic2.core.init.IC2Registries;

class SteamTest {
    /**
     * A shorter name for the execute fluid action used in every fill and drain.
     */
    static final IFluidHandler.FluidAction EXECUTE = IFluidHandler.FluidAction.EXECUTE;

    @Test
    void lavaInAHeatExchangerHeatsASteamGeneratorThatBoilsIntoACondenser() {
        ModLoader host = Kit.reset();
        BlockPos pos = new BlockPos(50280, 64, 0);
        HeatExchangerBE exchanger = Host.place(pos, new ItemStack(IC2Registries.LIQUID_HEAT_EXCHANGER_ITEM.get()));
        Direction front = exchanger.m_58900_().m_61143_(HeatXBlock.FACING);
        SteamGenBE generator = Host.place(pos.m_121945_(front), new ItemStack(IC2Registries.STEAM_GENERATOR_ITEM.get()));
        CondenserBE condenser = Host.place(pos.m_121945_(front).m_121945_(front), new ItemStack(IC2Registries.CONDENSER_ITEM.get()));
        // Fills all HEAT_CONDUCTOR_SLOTS slots with conductors; the comment below counts ten.
        for (int slot = 0; slot < HeatExchangerBE.HEAT_CONDUCTOR_SLOTS; slot++)
            exchanger.getInventory().setStackInSlot(slot, new ItemStack(IC2Registries.HEAT_CONDUCTOR.get()));
        // Lava goes in through the exchanger's front face, the one that touches the generator.
        IFluidHandler lava = exchanger.getCapability(ForgeCapabilities.FLUID_HANDLER, front).resolve().orElseThrow();
        IFluidHandler water = generator.getCapability(ForgeCapabilities.FLUID_HANDLER, Direction.UP).resolve().orElseThrow();
        assertEquals(0, water.fill(new FluidStack(Fluids.f_76195_, 1000), EXECUTE), "water only");
        assertEquals(1000, water.fill(new FluidStack(Fluids.f_76193_, 1000), EXECUTE));
        host.useOn(generator.m_58899_(), Direction.UP);
        // Menu button 4 sets the generator's water input to 1 mB, as the next assert shows.
        assertTrue(host.player.f_36096_.m_6366_(host.player, 4));
        host.player.m_6915_();
        assertEquals(1, generator.getInputMb());

        lava.fill(new FluidStack(Fluids.f_76195_, 1000), EXECUTE);
        host.tick(1);
        // 10 conductors emit 100 HU a tick, 20 HU per mB of lava, which cools to pahoehoe lava.
        assertEquals(5, exchanger.getOutputTank().getFluidAmount());
        assertEquals(IC2Registries.PAHOEHOE_LAVA_SOURCE.get(), exchanger.getOutputTank().getFluid().getFluid());
        host.tick(10);
        // 100 HU a tick is 0.05 degrees: 25 ambient + 11 ticks, shown to a tenth.
        assertEquals(100, generator.getHeatInput());
        // 25 + 11 × 0.05 = 25.55 degrees, shown as 25.5.
        assertEquals(25.5F, generator.getSystemHeat(), 1e-4);
        for (int tick = 0; tick < 1600; tick++) {
            // Each tick adds 5 mB of lava, the amount the exchanger cools per tick, and drains 5
            // mB through the same handler.
            lava.fill(new FluidStack(Fluids.f_76195_, 5), EXECUTE);
            lava.drain(5, EXECUTE);
            host.tick(1);
        }
        // At 0.05 degrees per tick, 1611 ticks would reach 25 + 80.55 = 105.55 degrees, so an
        // assert of 100 within 0.11 expects the heat to stop near 100.
        assertEquals(100.0F, generator.getSystemHeat(), 0.11F);
        assertTrue(condenser.getInputTank().getFluidAmount() > 0, "steam reached the condenser");
        // The water tank dropped below its starting 1000 mB as water boiled off.
        assertTrue(generator.getWaterTank().getFluidAmount() < 1000);
    }
}

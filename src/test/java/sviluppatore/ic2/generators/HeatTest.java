/*
 * Checks that each heat generator, placed at (x, -1) facing south, heats a Stirling generator at
 * (x, 0) facing north. Each test resets the host, places the pair through heater and stirling, and
 * gives the heater fuel, a fluid, pellets or coils with charge. It then ticks and compares the
 * heat the Stirling generator received with the amount expected for that source. The Stirling
 * generator turns heat into energy at 0.5 EU per HU.
 */
package sviluppatore.ic2.generators;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.fml.ModLoader;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.core.block.generator.StirlingGenBE;
import sviluppatore.ic2.core.block.heatgenerator.*;
import sviluppatore.ic2.core.block.machine.MaceratorBE;
import sviluppatore.ic2.core.init.IC2Registries;

/** The heat generators, each heating a Stirling generator that faces it. */
class HeatTest {
    /** A heat generator at (x, -1) facing south onto a Stirling generator at (x, 0) facing north. */
    static <T extends net.minecraft.world.level.block.entity.BlockEntity> T heater(int x, net.minecraft.world.item.Item item) {
        // Passing facingSouth true makes the heater face south, toward the Stirling generator that
        // stirling places at the same x.
        return Gen.place(x, -1, true, item);
    }

    static StirlingGenBE stirling(int x) {
        return Gen.place(x, 0, false, IC2Registries.STIRLING_GENERATOR_ITEM.get());
    }

    @Test
    void solidHeatGeneratorBurnsAStickForTheStirlingGenerator() {
        ModLoader host = Gen.reset();
        SolidHeatBE heater = heater(100, IC2Registries.SOLID_HEAT_GENERATOR_ITEM.get());
        StirlingGenBE stirling = stirling(100);
        heater.getInventory().setStackInSlot(SolidHeatBE.FUEL_SLOT, new ItemStack(Items.f_42398_));
        // Within 10 ticks the single fuel item is used up. The Stirling generator receives
        // EMITTED_HU and produces half that in EU.
        host.tick(10);
        assertTrue(heater.getInventory().getStackInSlot(SolidHeatBE.FUEL_SLOT).m_41619_());
        assertEquals(SolidHeatBE.EMITTED_HU, stirling.getReceivedHeat());
        assertEquals(SolidHeatBE.EMITTED_HU * 0.5, stirling.getProduction(), 1e-9);
        assertTrue(stirling.getEnergy() > 0);
    }

    @Test
    void fluidHeatGeneratorBurnsPipedBiomass() {
        ModLoader host = Gen.reset();
        FluidHeatBE heater = heater(110, IC2Registries.FLUID_HEAT_GENERATOR_ITEM.get());
        StirlingGenBE stirling = stirling(110);
        assertEquals(1000, Gen.fill(heater, Direction.UP, IC2Registries.BIOMASS_SOURCE.get(), 1000));
        // After 21 ticks some biomass has left the tank and the Stirling generator has received 16
        // HU.
        host.tick(21);
        assertTrue(heater.getTankAmount() < 1000);
        assertEquals(16, stirling.getReceivedHeat());
        assertTrue(stirling.getEnergy() > 0);
    }

    @Test
    void rtHeatGeneratorHeatsAStirlingGeneratorThatFeedsAMacerator() {
        ModLoader host = Gen.reset();
        RTHeatBE heater = heater(120, IC2Registries.RT_HEAT_GENERATOR_ITEM.get());
        StirlingGenBE stirling = stirling(120);
        MaceratorBE mac = Gen.place(121, 0, false, IC2Registries.MACERATOR_ITEM.get());
        for (int slot = 0; slot < 2; slot++) heater.getInventory().setStackInSlot(slot, new ItemStack(IC2Registries.RTG_PELLET.get()));
        // Two pellets give 4 HU per tick. Over 10 ticks that is 10 * 4 * 0.5 = 20 EU, summed
        // across the Stirling generator and the macerator at x + 1.
        host.tick(10);
        assertEquals(4, stirling.getReceivedHeat());
        assertEquals(10 * 4 * 0.5, mac.getEnergy() + stirling.getEnergy(), 1e-9);
        assertTrue(Gen.tickUntil(() -> mac.getEnergy() > 0));
    }

    @Test
    void electricHeatGeneratorTurnsRedstoneIntoHeatPerCoil() {
        ModLoader host = Gen.reset();
        ElectricHeatBE heater = heater(130, IC2Registries.ELECTRIC_HEAT_GENERATOR_ITEM.get());
        StirlingGenBE stirling = stirling(130);
        for (int slot = 0; slot < 3; slot++) heater.getInventory().setStackInSlot(slot, new ItemStack(IC2Registries.COIL.get()));
        heater.getInventory().setStackInSlot(ElectricHeatBE.DISCHARGE_SLOT, new ItemStack(Items.f_42451_));
        // Three coils give 3 * 10 = 30 HU. The discharge item is used up and some of its charge is
        // already spent, so the heater holds less than 800.
        host.tick(10);
        assertTrue(heater.getInventory().getStackInSlot(ElectricHeatBE.DISCHARGE_SLOT).m_41619_());
        assertEquals(30, stirling.getReceivedHeat());
        assertTrue(stirling.getEnergy() > 0);
        assertTrue(heater.getEnergy() < 800);
    }
}

/*
 * Checks the rules that limit heat, fluid and kinetic transfer between blocks. Most tests use
 * Gen.place with facingSouth true at z = -1 to turn a source toward a receiver at z = 0. The rules
 * covered are facing sides, the room a receiver needs, fluids a burner refuses, the drain of lava,
 * the per-coil cost of electric heat, turbine condensate, saved state, kinetic output sides and
 * rotor sweep and wear. A few ticks of the shared host are run between setup and assertions.
 */
package sviluppatore.ic2.generators;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraftforge.fml.ModLoader;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.Host;
import sviluppatore.ic2.core.block.generator.*;
import sviluppatore.ic2.core.block.heatgenerator.*;
import sviluppatore.ic2.core.block.kineticgenerator.*;
import sviluppatore.ic2.core.init.IC2Registries;

/** Rules of heat and kinetic transfer: facing sides, room in the buffer, fluids refused, turbines and rotors. */
class HeatKineticRulesTest {
    @Test
    void stirlingGeneratorTakesHeatOnlyFromTheFrontOfASourceAndOnlyWithRoom() {
        // Placed with facingSouth false at z = -1, this heater faces north, away from the Stirling
        // generator at z = 0.
        ModLoader host = Gen.reset();
        // A solid heat generator facing away from the Stirling generator gives it nothing.
        SolidHeatBE away = Gen.place(400, -1, false, IC2Registries.SOLID_HEAT_GENERATOR_ITEM.get());
        StirlingGenBE cold = Gen.place(400, 0, false, IC2Registries.STIRLING_GENERATOR_ITEM.get());
        away.getInventory().setStackInSlot(SolidHeatBE.FUEL_SLOT, new ItemStack(Items.f_42398_));
        // One facing it, but the Stirling generator has less room than 20 HU would make (10 EU).
        SolidHeatBE facing = Gen.place(410, -1, true, IC2Registries.SOLID_HEAT_GENERATOR_ITEM.get());
        StirlingGenBE full = Gen.place(410, 0, false, IC2Registries.STIRLING_GENERATOR_ITEM.get());
        // Only 5 EU of room is left, less than the 10 EU that 20 HU would make, so no heat may be
        // taken.
        full.getEnergyComponent().getBuffer().addEnergy(30000 - 5);
        facing.getInventory().setStackInSlot(SolidHeatBE.FUEL_SLOT, new ItemStack(Items.f_42398_));
        host.tick(5);
        // Neither Stirling generator gains energy, and each heater keeps EMITTED_HU in its own
        // buffer because nothing drew it off.
        assertEquals(0, cold.getEnergy());
        assertEquals(SolidHeatBE.EMITTED_HU, away.getHeatBuffer());
        assertEquals(30000 - 5, full.getEnergy());
        assertEquals(SolidHeatBE.EMITTED_HU, facing.getHeatBuffer());
    }

    @Test
    void fluidBurnersRefuseWhatIsNotTheirFuel() {
        Gen.reset();
        GeothermalGenBE geo = Gen.place(420, 0, false, IC2Registries.GEOTHERMAL_GENERATOR_ITEM.get());
        SemifluidGenBE semi = Gen.place(422, 0, false, IC2Registries.SEMIFLUID_GENERATOR_ITEM.get());
        FluidHeatBE heat = Gen.place(424, 0, false, IC2Registries.FLUID_HEAT_GENERATOR_ITEM.get());
        for (var be : new net.minecraft.world.level.block.entity.BlockEntity[] {geo, semi, heat}) {
            // All three burners must accept 0 of this fluid through the top side.
            assertEquals(0, Gen.fill(be, Direction.UP, net.minecraft.world.level.material.Fluids.f_76193_, 1000));
        }
        // Lava goes into the geothermal generator but never back out.
        assertEquals(1000, Gen.fill(geo, Direction.UP, net.minecraft.world.level.material.Fluids.f_76195_, 1000));
        // The drain must give back an empty stack. If there were no handler, orElse(null) would
        // make the test fail with an exception instead.
        assertTrue(geo.getCapability(net.minecraftforge.common.capabilities.ForgeCapabilities.FLUID_HANDLER, Direction.UP)
                .map(h -> h.drain(1000, net.minecraftforge.fluids.capability.IFluidHandler.FluidAction.EXECUTE)).orElse(null).isEmpty());
    }

    @Test
    void electricHeatGeneratorSpendsOneEuPerHuAndNeedsCoils() {
        ModLoader host = Gen.reset();
        ElectricHeatBE heater = Gen.place(430, 0, false, IC2Registries.ELECTRIC_HEAT_GENERATOR_ITEM.get());
        heater.getInventory().setStackInSlot(ElectricHeatBE.DISCHARGE_SLOT, new ItemStack(Items.f_42451_));
        // Two ticks move the discharge item's charge into the buffer, 800 EU, and with no coil
        // none of it is spent.
        host.tick(2);
        assertEquals(800, heater.getEnergy(), 1e-9);
        heater.getInventory().setStackInSlot(0, new ItemStack(IC2Registries.COIL.get()));
        host.tick(1);
        // One coil spends 10 EU in one tick and offers 10 HU on the north side: 1 EU per HU.
        assertEquals(790, heater.getEnergy(), 1e-9);
        assertEquals(10, heater.maxrequestHeatTick(Direction.NORTH));
    }

    @Test
    void steamTurbineStopsWhenItsCondensateHasNoRoomAndSuperheatedSteamLeavesNone() {
        ModLoader host = Gen.reset();
        SteamKineticBE wet = Gen.place(440, 0, false, IC2Registries.STEAM_KINETIC_GENERATOR.get().m_5456_());
        wet.getInventory().setStackInSlot(SteamKineticBE.TURBINE_SLOT, new ItemStack(IC2Registries.STEAM_TURBINE.get()));
        wet.getDistilledWaterTank().fill(new net.minecraftforge.fluids.FluidStack(IC2Registries.DISTILLED_WATER_SOURCE.get(), 1000),
                net.minecraftforge.fluids.capability.IFluidHandler.FluidAction.EXECUTE);
        // The wet turbine starts with a full distilled water tank, so its condensate has no room.
        // The hot one gets superheated steam only.
        Gen.fill(wet, Direction.UP, IC2Registries.STEAM_SOURCE.get(), 1000);
        SteamKineticBE hot = Gen.place(442, 0, false, IC2Registries.STEAM_KINETIC_GENERATOR.get().m_5456_());
        hot.getInventory().setStackInSlot(SteamKineticBE.TURBINE_SLOT, new ItemStack(IC2Registries.STEAM_TURBINE.get()));
        Gen.fill(hot, Direction.UP, IC2Registries.SUPERHEATED_STEAM_SOURCE.get(), 500);
        host.tick(1);
        assertTrue(wet.isTurbineFilledWithWater());
        // With no room for condensate the turbine fills with water, makes 0 KU and leaves all 1000
        // units of steam in its tank.
        assertEquals(0, wet.getKUOutput());
        assertEquals(1000, wet.getSteamTank().getFluidAmount());
        // The output equals all 500 units times KU_PER_SUPERHEATED_STEAM, and no distilled water
        // is left behind.
        assertEquals(500 * SteamKineticBE.KU_PER_SUPERHEATED_STEAM, hot.getKUOutput());
        assertEquals(0, hot.getDistilledWaterTank().getFluidAmount());
    }

    @Test
    void savedGeneratorsComeBackWithFuelTanksAndRotors() {
        ModLoader host = Gen.reset();
        GeneratorBE gen = Gen.place(490, 0, false, IC2Registries.GENERATOR_ITEM.get());
        gen.getInventory().setStackInSlot(GeneratorBE.FUEL_SLOT, new ItemStack(Items.f_42398_, 2));
        SemifluidGenBE semi = Gen.place(492, 0, false, IC2Registries.SEMIFLUID_GENERATOR_ITEM.get());
        Gen.fill(semi, Direction.UP, IC2Registries.BIOMASS_SOURCE.get(), 500);
        WaterKineticBE water = Gen.place(494, 0, false, IC2Registries.WATER_KINETIC_GENERATOR.get().m_5456_());
        water.getInventory().setStackInSlot(0, new ItemStack(IC2Registries.CARBON_ROTOR.get()));
        host.tick(1);
        // Each block entity is rebuilt at the same position and state from the original's data.
        // Its values must match after the one tick that took one of the two fuel items.
        GeneratorBE gen2 = new GeneratorBE(gen.m_58899_(), gen.m_58900_());
        gen2.m_142466_(gen.m_187482_());
        assertEquals(gen.getFuel(), gen2.getFuel());
        assertEquals(gen.getEnergy(), gen2.getEnergy());
        assertEquals(1, gen2.getInventory().getStackInSlot(GeneratorBE.FUEL_SLOT).m_41613_());
        SemifluidGenBE semi2 = new SemifluidGenBE(semi.m_58899_(), semi.m_58900_());
        semi2.m_142466_(semi.m_187482_());
        assertEquals(semi.getTankAmount(), semi2.getTankAmount());
        assertEquals(IC2Registries.BIOMASS_SOURCE.get(), semi2.getFluid());
        WaterKineticBE water2 = new WaterKineticBE(water.m_58899_(), water.m_58900_());
        water2.m_142466_(water.m_187482_());
        // The rotor placed in slot 0 comes back as a diameter of 9.
        assertEquals(9, water2.getRotorDiameter());
    }

    @Test
    void kineticSourcesGiveOnlyOnTheirOutputSide() {
        ModLoader host = Gen.reset();
        ElectricKineticBE motor = Gen.place(450, 0, false, IC2Registries.ELECTRIC_KINETIC_GENERATOR_ITEM.get());
        motor.getInventory().setStackInSlot(0, new ItemStack(IC2Registries.ELECTRIC_MOTOR.get()));
        motor.getInventory().setStackInSlot(ElectricKineticBE.DISCHARGE_SLOT, new ItemStack(Items.f_42451_));
        host.tick(1);
        // Placed facing north, the motor offers 0 on the south side. A request of 500 on the north
        // side is capped at 100.
        assertEquals(0, motor.maxrequestkineticenergyTick(Direction.SOUTH));
        assertEquals(100, motor.requestkineticenergy(Direction.NORTH, 500));
    }

    @Test
    void rotorsTurnOnlyInAFreeSweepAndBreakWhenWornOut() {
        ModLoader host = Gen.reset();
        // Wind: a stone in the sweep stops the rotor; a stick is no rotor.
        BlockPos pos = new BlockPos(30460, 190, 0);
        WindKineticBE wind = Host.place(pos, new ItemStack(IC2Registries.WIND_KINETIC_GENERATOR.get().m_5456_()));
        assertFalse(wind.getInventory().isItemValid(RotorKineticBE.ROTOR_SLOT, new ItemStack(Items.f_42398_)));
        host.level.m_7731_(pos.m_122012_().m_6630_(1), Blocks.f_50069_.m_49966_(), Block.UPDATE_ALL);
        ItemStack rotor = new ItemStack(IC2Registries.WOOD_ROTOR.get());
        // The damage is set to the maximum minus UPDATE_RATE, one wear step short of breaking.
        rotor.m_41721_(rotor.m_41776_() - RotorKineticBE.UPDATE_RATE);
        wind.getInventory().setStackInSlot(RotorKineticBE.ROTOR_SLOT, rotor);
        host.tick(1);
        // With a block in the sweep, checkSpace reports 1, output stays 0 and the damage is
        // unchanged, so a stopped rotor does not wear.
        assertEquals(1, wind.checkSpace(3, true));
        assertEquals(0, wind.getKuOutput());
        assertEquals(rotor.m_41776_() - RotorKineticBE.UPDATE_RATE, wind.getInventory().getStackInSlot(0).m_41773_());
        // Water: flowing water in the sweep is a current; the nearly worn rotor breaks on its first turn.
        WaterKineticBE water = Gen.place(470, 0, false, IC2Registries.WATER_KINETIC_GENERATOR.get().m_5456_());
        // A 5x5 wall of water is set on row z = -1. Only the centre block gets the property value
        // 1; the rest get 0.
        for (int x = -2; x <= 2; x++)
            for (int y = -2; y <= 2; y++) host.level.m_7731_(Gen.at(470 + x, -1).m_6630_(y), Blocks.f_49990_.m_49966_().m_61124_(LiquidBlock.f_54688_, x == 0 && y == 0 ? 1 : 0), Block.UPDATE_ALL);
        water.getInventory().setStackInSlot(RotorKineticBE.ROTOR_SLOT, new ItemStack(IC2Registries.WOOD_ROTOR.get()));
        host.tick(1);
        // The flowing centre makes the water type WATER_FLOWING, and a fresh rotor gives 50 KU.
        assertEquals(WaterKineticBE.WATER_FLOWING, water.getWaterType());
        assertEquals(50, water.getKuOutput());
        ItemStack worn = new ItemStack(IC2Registries.WOOD_ROTOR.get());
        worn.m_41721_(worn.m_41776_() - RotorKineticBE.UPDATE_RATE);
        water.getInventory().setStackInSlot(RotorKineticBE.ROTOR_SLOT, worn);
        // After UPDATE_RATE ticks the worn rotor has taken its last step of wear: the slot is
        // empty and output drops to 0.
        host.tick(RotorKineticBE.UPDATE_RATE);
        assertFalse(water.hasRotor());
        assertEquals(0, water.getKuOutput());
    }
}

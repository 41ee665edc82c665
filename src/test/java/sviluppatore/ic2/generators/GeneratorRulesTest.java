package sviluppatore.ic2.generators;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.items.IItemHandler;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.core.WindSimulation;
import sviluppatore.ic2.core.block.generator.*;
import sviluppatore.ic2.core.init.IC2Registries;

/** Rules of the electric generators: refuelling, charging, sides, sun, ambient water, wind obstruction, pellets. */
class GeneratorRulesTest {
    @Test
    void fuelGeneratorWaitsForRoomAndChargesOnlyItemsOfItsTier() {
        ModLoader host = Gen.reset();
        GeneratorBE gen = Gen.place(300, 0, false, IC2Registries.GENERATOR_ITEM.get());
        // Nearly full: no new fuel is taken while energy + 10 would pass 4000.
        gen.getEnergyComponent().getBuffer().addEnergy(3995);
        gen.getInventory().setStackInSlot(GeneratorBE.FUEL_SLOT, new ItemStack(Items.f_42398_));
        host.tick(3);
        assertEquals(1, gen.getInventory().getStackInSlot(GeneratorBE.FUEL_SLOT).m_41613_());
        assertEquals(0, gen.getFuel());
        // A tier-1 battery in the charge slot takes energy; a tier-3 crystal is refused.
        assertFalse(gen.getInventory().isItemValid(GeneratorBE.CHARGE_SLOT, new ItemStack(IC2Registries.ENERGY_CRYSTAL.get())));
        gen.getInventory().setStackInSlot(GeneratorBE.CHARGE_SLOT, new ItemStack(IC2Registries.RE_BATTERY_DISCHARGED.get()));
        host.tick(1);
        assertTrue(gen.getEnergy() < 3995);
    }

    @Test
    void fuelGeneratorSidesKeepFuelInAndLetRemaindersOut() {
        Gen.reset();
        GeneratorBE gen = Gen.place(310, 0, false, IC2Registries.GENERATOR_ITEM.get());
        IItemHandler side = gen.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.EAST).orElse(null);
        assertTrue(side.insertItem(GeneratorBE.FUEL_SLOT, new ItemStack(Items.f_42398_, 4), false).m_41619_());
        assertTrue(side.extractItem(GeneratorBE.FUEL_SLOT, 4, false).m_41619_());
        // A bucket (what a lava bucket leaves) may be pulled out again.
        gen.getInventory().setStackInSlot(GeneratorBE.FUEL_SLOT, new ItemStack(Items.f_42446_));
        assertEquals(Items.f_42446_, side.extractItem(GeneratorBE.FUEL_SLOT, 1, false).m_41720_());
    }

    @Test
    void breakingAGeneratorSpillsItsInventory() {
        ModLoader host = Gen.reset();
        RTGenBE gen = Gen.place(315, 0, false, IC2Registries.RT_GENERATOR_ITEM.get());
        gen.getInventory().setStackInSlot(2, new ItemStack(IC2Registries.RTG_PELLET.get()));
        assertTrue(host.breakBlock(gen.m_58899_()));
        assertTrue(host.level.m_45976_(net.minecraft.world.entity.item.ItemEntity.class, new net.minecraft.world.phys.AABB(gen.m_58899_()))
                .stream().anyMatch(item -> item.m_32055_().m_150930_(IC2Registries.RTG_PELLET.get())));
    }

    @Test
    void solarNeedsTheSkyAbove() {
        ModLoader host = Gen.reset();
        SolarGenBE gen = Gen.place(320, 0, false, IC2Registries.SOLAR_GENERATOR_ITEM.get());
        host.level.m_7731_(gen.m_58899_().m_6630_(3), Blocks.f_50069_.m_49966_(), Block.UPDATE_ALL);
        // The sky is checked every 128 ticks, from a random phase.
        host.tick(129);
        assertFalse(gen.isSunVisible());
        double energy = gen.getEnergy();
        host.tick(10);
        assertEquals(energy, gen.getEnergy());
    }

    @Test
    void waterMillDrawsOnTheWaterAroundIt() {
        ModLoader host = Gen.reset();
        WaterGenBE gen = Gen.place(330, 0, false, IC2Registries.WATER_GENERATOR_ITEM.get());
        for (Direction d : new Direction[] {Direction.EAST, Direction.WEST, Direction.SOUTH}) {
            host.level.m_7731_(gen.m_58899_().m_121945_(d), Blocks.f_49990_.m_49966_(), Block.UPDATE_ALL);
        }
        // The 3x3x3 scan runs every 128 calls (from a random phase); each call then stores the
        // count, and every 100 stored make one fuel unit.
        assertTrue(Gen.tickUntil(() -> gen.getWater() > 0));
        assertTrue(gen.getWater() >= 3);
        host.tick(34);
        assertTrue(gen.getEnergy() > 0);
    }

    @Test
    void windMillLosesOutputToObstructions() {
        ModLoader host = Gen.reset();
        WindGenBE free = Gen.place(380, 0, false, IC2Registries.WIND_GENERATOR.get().m_5456_());
        WindGenBE blocked = Gen.place(390, 0, false, IC2Registries.WIND_GENERATOR.get().m_5456_());
        for (int x = -4; x <= 4; x++) for (int y = 1; y <= 4; y++) host.level.m_7731_(blocked.m_58899_().m_7918_(x, y, 0), Blocks.f_50069_.m_49966_(), Block.UPDATE_ALL);
        // Each mill samples the wind (which moves only at the start of a tick) once per 128 ticks,
        // from its own random phase: check each against the wind of the tick it sampled on.
        double[] seen = new double[2];
        for (int i = 0; i < 130; i++) {
            host.tick(1);
            double wind = WindSimulation.get(host.level).getWindAt(64) / 10;
            if (seen[0] == 0 && free.getSubproduction() > 0) seen[0] = free.getSubproduction() / wind;
            if (seen[1] == 0 && blocked.getSubproduction() > 0) seen[1] = blocked.getSubproduction() / wind;
        }
        assertEquals(1.0, seen[0], 1e-9);
        assertEquals(1 - 36 * 0.01, seen[1], 1e-9);
    }

    @Test
    void rtgTakesOnlyPelletsAndDoublesPerPellet() {
        ModLoader host = Gen.reset();
        RTGenBE gen = Gen.place(360, 0, false, IC2Registries.RT_GENERATOR_ITEM.get());
        IItemHandler pipe = gen.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.UP).orElse(null);
        assertEquals(1, pipe.insertItem(1, new ItemStack(Items.f_42398_), false).m_41613_());
        for (int slot = 1; slot <= 6; slot++) assertTrue(pipe.insertItem(slot, new ItemStack(IC2Registries.RTG_PELLET.get()), false).m_41619_());
        assertTrue(pipe.extractItem(1, 1, false).m_41619_());
        host.tick(1);
        assertEquals(32, gen.getEnergy(), 1e-9);
    }
}

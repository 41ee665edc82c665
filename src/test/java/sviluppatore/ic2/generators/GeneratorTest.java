/*
 * Checks that each electric generator makes energy that reaches a macerator placed one block
 * further along x. Each test first calls Gen.reset on the shared host, then places the generator
 * at its own x on row z = 0, with the macerator at x + 1. It feeds the generator fuel, a tank
 * fill, pellets or sky, ticks the host and checks the counts. Energy is asserted as generator plus
 * macerator, so the result holds however much has already moved across. Gen.tickUntil then waits
 * at most 200 ticks for the macerator to hold energy.
 */
package sviluppatore.ic2.generators;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.Direction;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.fml.ModLoader;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.client.gui.GeneratorScreen;
import sviluppatore.ic2.core.block.generator.*;
import sviluppatore.ic2.core.block.machine.MaceratorBE;
import sviluppatore.ic2.core.init.IC2Registries;

/** The electric generators, each feeding a macerator beside it. */
class GeneratorTest {
    /**
     * Each test uses a distinct x, so the generators and macerators of different tests never touch
     * in the shared level.
     */
    static MaceratorBE consumer(int x) {
        return Gen.place(x + 1, 0, false, IC2Registries.MACERATOR_ITEM.get());
    }

    @Test
    void fuelGeneratorBurnsAStickIntoEnergyForTheMacerator() {
        ModLoader host = Gen.reset();
        GeneratorBE gen = Gen.place(0, 0, false, IC2Registries.GENERATOR_ITEM.get());
        MaceratorBE mac = consumer(0);
        // The player opens the generator and shift-clicks two sticks from the inventory into it.
        host.player.m_150109_().m_6836_(9, new ItemStack(Items.f_42398_, 2));
        host.useOn(gen.m_58899_(), Direction.NORTH);
        GeneratorMu menu = assertInstanceOf(GeneratorMu.class, host.player.f_36096_);
        assertInstanceOf(GeneratorScreen.class, host.client.f_91080_);
        // The quick move must send both items into the fuel slot, which the next line checks with
        // a count of 2.
        host.click(0, 0, ClickType.QUICK_MOVE);
        assertEquals(2, gen.getInventory().getStackInSlot(GeneratorBE.FUEL_SLOT).m_41613_());
        host.tick(20);
        // One stick burns as 100 / 4 fuel units of 10 EU each; the second waits for the first.
        assertEquals(1, gen.getInventory().getStackInSlot(GeneratorBE.FUEL_SLOT).m_41613_());
        // 100 / 4 gives 25 fuel units; after 20 ticks, 25 - 20 = 5 remain, and the client copy of
        // the menu must show the same 5.
        assertEquals(100 / 4 - 20, gen.getFuel());
        assertEquals(100 / 4 - 20, ((GeneratorMu) menu.clientCopy).getFuel());
        // The 20 units burned at 10 EU each give 200 EU, wherever it sits now.
        assertEquals(200, mac.getEnergy() + gen.getEnergy(), 1e-9);
        assertTrue(Gen.tickUntil(() -> mac.getEnergy() > 0));
    }

    @Test
    void geothermalTurnsABucketOfLavaIntoEnergy() {
        ModLoader host = Gen.reset();
        GeothermalGenBE gen = Gen.place(10, 0, false, IC2Registries.GEOTHERMAL_GENERATOR_ITEM.get());
        MaceratorBE mac = consumer(10);
        // After 10 ticks the tank is down 20, which is 2 per tick, and 200 EU was made, which is
        // 20 EU per tick. The emptied container lands in slot 2.
        gen.getInventory().setStackInSlot(1, new ItemStack(Items.f_42448_));
        host.tick(10);
        assertEquals(Items.f_42446_, gen.getInventory().getStackInSlot(2).m_41720_());
        assertEquals(1000 - 20, gen.getTankAmount());
        assertEquals(200, mac.getEnergy() + gen.getEnergy(), 1e-9);
        assertTrue(Gen.tickUntil(() -> mac.getEnergy() > 0));
    }

    @Test
    void semifluidBurnsPipedBiomass() {
        ModLoader host = Gen.reset();
        SemifluidGenBE gen = Gen.place(20, 0, false, IC2Registries.SEMIFLUID_GENERATOR_ITEM.get());
        MaceratorBE mac = consumer(20);
        // The filled amount must equal the 1000 offered. Over 40 ticks, 2 * 20 = 40 leaves the
        // tank and 40 * 8 = 320 EU appear: 1 unit and 8 EU per tick.
        assertEquals(1000, Gen.fill(gen, Direction.UP, IC2Registries.BIOMASS_SOURCE.get(), 1000));
        host.tick(40);
        assertEquals(1000 - 2 * 20, gen.getTankAmount());
        assertEquals(40 * 8, mac.getEnergy() + gen.getEnergy(), 1e-9);
        assertTrue(Gen.tickUntil(() -> mac.getEnergy() > 0));
    }

    @Test
    void solarMakesEnergyUnderTheOpenSky() {
        ModLoader host = Gen.reset();
        // The shared level may be in its night (game time 12500..23500 of each day): wait for the morning.
        long time = host.level.m_46467_() % 24000;
        // Any time of day from 11000 on is ticked forward to the start of the next day. For
        // example, 15000 waits 24000 - 15000 = 9000 ticks.
        if (time >= 11000) host.tick((int) (24000 - time));
        SolarGenBE gen = Gen.place(30, 0, false, IC2Registries.SOLAR_GENERATOR_ITEM.get());
        MaceratorBE mac = consumer(30);
        host.tick(1);
        assertTrue(gen.isSunVisible());
        assertTrue(Gen.tickUntil(() -> mac.getEnergy() > 0));
    }

    @Test
    void waterMillEmptiesAWaterBucket() {
        ModLoader host = Gen.reset();
        WaterGenBE gen = Gen.place(40, 0, false, IC2Registries.WATER_GENERATOR_ITEM.get());
        MaceratorBE mac = consumer(40);
        gen.getInventory().setStackInSlot(1, new ItemStack(Items.f_42447_));
        // One tick both empties the bucket and spends one unit, so the 500 units it gave are down
        // to 499.
        host.tick(1);
        // The bucket leaves its remainder, so the water is worth 1 EU per unit.
        assertEquals(Items.f_42446_, gen.getInventory().getStackInSlot(1).m_41720_());
        assertEquals(500 - 1, gen.getFuel());
        assertEquals(1, gen.getProduction());
        assertTrue(Gen.tickUntil(() -> mac.getEnergy() > 0));
    }

    @Test
    void waterMillKeepsTheBucketRateOverAReload() {
        ModLoader host = Gen.reset();
        WaterGenBE gen = Gen.place(70, 0, false, IC2Registries.WATER_GENERATOR_ITEM.get());
        gen.getInventory().setStackInSlot(1, new ItemStack(Items.f_42447_));
        host.tick(1);
        // A second block entity for the same position and state gets the first one's data, and
        // must still report the production of 1 that the bucket set.
        WaterGenBE loaded = new WaterGenBE(gen.m_58899_(), gen.m_58900_());
        loaded.m_142466_(gen.m_187482_());
        assertEquals(1, loaded.getProduction());
    }

    @Test
    void windMillTurnsInTheWind() {
        ModLoader host = Gen.reset();
        WindGenBE gen = Gen.place(50, 0, false, IC2Registries.WIND_GENERATOR.get().m_5456_());
        MaceratorBE mac = consumer(50);
        // The wind is sampled every 128 ticks, from a random phase.
        host.tick(130);
        assertTrue(gen.getSubproduction() > 0);
        assertTrue(Gen.tickUntil(() -> mac.getEnergy() > 0));
    }

    @Test
    void rtgMakesEnergyFromPelletsThatStay() {
        ModLoader host = Gen.reset();
        RTGenBE gen = Gen.place(60, 0, false, IC2Registries.RT_GENERATOR_ITEM.get());
        MaceratorBE mac = consumer(60);
        for (int slot = 1; slot <= 3; slot++) gen.getInventory().setStackInSlot(slot, new ItemStack(IC2Registries.RTG_PELLET.get()));
        // Three pellets give a production of 4. Over 10 ticks that is 4 * 10 = 40 EU split between
        // the two blocks, and slot 3 still holds its pellet afterwards.
        host.tick(10);
        assertEquals(4, gen.getProduction());
        assertEquals(40, mac.getEnergy() + gen.getEnergy(), 1e-9);
        assertTrue(Gen.tickUntil(() -> mac.getEnergy() > 0));
        assertFalse(gen.getInventory().getStackInSlot(3).m_41619_());
    }
}

/*
 * Checks that each kinetic source (electric, manual, steam, Stirling, water and wind) turns a
 * kinetic generator placed against its front. Each test resets the host, places the source and the
 * generator side by side, loads the source with items or fluid and advances ticks. It then checks
 * the kinetic units received, the generator's production or its stored energy. In every case the
 * generator's output is a quarter of the kinetic input. The wind test also opens the menu, moves a
 * rotor with a shift-click and reads the client-side block entity.
 */
package sviluppatore.ic2.generators;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.fml.ModLoader;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.Host;
import sviluppatore.ic2.client.gui.WindKineticScreen;
import sviluppatore.ic2.core.block.generator.KineticGenBE;
import sviluppatore.ic2.core.block.heatgenerator.RTHeatBE;
import sviluppatore.ic2.core.block.kineticgenerator.*;
import sviluppatore.ic2.core.block.machine.MaceratorBE;
import sviluppatore.ic2.core.init.IC2Registries;

/** The kinetic sources, each turning a kinetic generator that faces it. */
class KineticTest {
    /** A kinetic source at (x, -1) whose front faces south (facingSouth) onto a kinetic generator at (x, 0) facing north. */
    static <T extends net.minecraft.world.level.block.entity.BlockEntity> T source(int x, boolean facingSouth, Item item) {
        // The z of -1 puts the source straight north of generator(x) at z 0. The water test passes
        // false and lays its water at z -2, on the source's other side.
        return Gen.place(x, -1, facingSouth, item);
    }

    static KineticGenBE generator(int x) {
        // The generator sits at z 0 and faces north toward the source at z -1, so each
        // source/generator pair shares one x.
        return Gen.place(x, 0, false, IC2Registries.KINETIC_GENERATOR_ITEM.get());
    }

    @Test
    void electricKineticGeneratorDrivesAKineticGeneratorThatFeedsAMacerator() {
        // Each test takes a fresh host from Gen.reset and drives time only through it.
        ModLoader host = Gen.reset();
        ElectricKineticBE source = source(200, true, IC2Registries.ELECTRIC_KINETIC_GENERATOR_ITEM.get());
        KineticGenBE gen = generator(200);
        MaceratorBE mac = Gen.place(201, 0, false, IC2Registries.MACERATOR_ITEM.get());
        source.getInventory().setStackInSlot(0, new ItemStack(IC2Registries.ELECTRIC_MOTOR.get()));
        // The discharge slot gets an item so the motor in slot 0 has power to turn.
        source.getInventory().setStackInSlot(ElectricKineticBE.DISCHARGE_SLOT, new ItemStack(Items.f_42451_));
        host.tick(10);
        // After ten ticks the generator has taken in 100 kinetic units.
        assertEquals(100, gen.getReceivedKinetic());
        // Production is 100 × 0.25 = 25, the quarter conversion these tests rely on.
        assertEquals(25, gen.getProduction(), 1e-9);
        // The macerator at x 201 is next to the generator, so it gains energy only once the
        // generator's output reaches it.
        assertTrue(Gen.tickUntil(() -> mac.getEnergy() > 0));
    }

    @Test
    void manualKineticGeneratorIsCrankedByThePlayer() {
        ModLoader host = Gen.reset();
        ManualKineticBE source = source(210, true, IC2Registries.MANUAL_KINETIC_GENERATOR_ITEM.get());
        KineticGenBE gen = generator(210);
        // Three cranks in one tick: 400 + 400, then capped at 1000.
        for (int i = 0; i < 3; i++) host.useOn(source.m_58899_(), Direction.UP);
        // The cranks fill the source to exactly MAX_KU and no further.
        assertEquals(ManualKineticBE.MAX_KU, source.getCurrentKU());
        host.tick(1);
        // A single tick empties the source into the generator.
        assertEquals(0, source.getCurrentKU());
        // With MAX_KU at 1000 the generator holds 1000 × 0.25 = 250.
        assertEquals(ManualKineticBE.MAX_KU * 0.25, gen.getEnergy(), 1e-9);
    }

    @Test
    void steamKineticGeneratorRunsOnPipedSteam() {
        ModLoader host = Gen.reset();
        SteamKineticBE source = source(220, true, IC2Registries.STEAM_KINETIC_GENERATOR.get().m_5456_());
        KineticGenBE gen = generator(220);
        source.getInventory().setStackInSlot(SteamKineticBE.TURBINE_SLOT, new ItemStack(IC2Registries.STEAM_TURBINE.get()));
        // All 3000 mB of steam are accepted through the top face.
        assertEquals(3000, Gen.fill(source, Direction.UP, IC2Registries.STEAM_SOURCE.get(), 3000));
        host.tick(4);
        assertEquals(0, source.getSteamTank().getFluidAmount());
        // The 3000 mB of steam leave 30 mB of distilled water, one hundredth of the steam.
        assertEquals(30, source.getDistilledWaterTank().getFluidAmount());
        // Each mB of steam gives 2 kinetic units, so 3000 × 2 = 6000, and the generator keeps a
        // quarter: 1500.
        assertEquals(3000 * 2 * 0.25, gen.getEnergy(), 1e-9);
    }

    @Test
    void stirlingKineticGeneratorHeatsCoolantWithAHeatGeneratorBehind() {
        ModLoader host = Gen.reset();
        // Heat generator at z 1 facing north into the Stirling kinetic generator at z 0, which
        // faces north onto the kinetic generator at z -1 (facing south).
        RTHeatBE heater = Gen.place(230, 1, false, IC2Registries.RT_HEAT_GENERATOR_ITEM.get());
        StirlingKineticBE source = Gen.place(230, 0, false, IC2Registries.STIRLING_KINETIC_GENERATOR.get().m_5456_());
        KineticGenBE gen = Gen.place(230, -1, true, IC2Registries.KINETIC_GENERATOR_ITEM.get());
        heater.getInventory().setStackInSlot(0, new ItemStack(IC2Registries.RTG_PELLET.get()));
        // All 1000 mB of coolant are accepted through the top face.
        assertEquals(1000, Gen.fill(source, Direction.UP, IC2Registries.COOLANT_SOURCE.get(), 1000));
        host.tick(10);
        // Heated fluid appears in the output tank only when the heat generator behind the source
        // is working.
        assertTrue(source.getOutputTank().getFluidAmount() > 0);
        assertTrue(gen.getEnergy() > 0);
    }

    @Test
    void waterKineticGeneratorTurnsWithItsSweepUnderWater() {
        ModLoader host = Gen.reset();
        WaterKineticBE source = source(260, false, IC2Registries.WATER_KINETIC_GENERATOR.get().m_5456_());
        KineticGenBE gen = generator(260);
        // Fills a 5 by 5 patch in the column at z -2, the side of the source away from the
        // generator.
        for (int x = -2; x <= 2; x++)
            for (int y = -2; y <= 2; y++) host.level.m_7731_(Gen.at(260 + x, -2).m_6630_(y), Blocks.f_49990_.m_49966_(), Block.UPDATE_ALL);
        source.getInventory().setStackInSlot(RotorKineticBE.ROTOR_SLOT, new ItemStack(IC2Registries.WOOD_ROTOR.get()));
        host.tick(2);
        assertEquals(WaterKineticBE.WATER_STILL, source.getWaterType());
        // Still water with a wood rotor yields 20 kinetic units, which the generator turns into 20
        // × 0.25 = 5.
        assertEquals(20, source.getKuOutput());
        assertEquals(20 * 0.25, gen.getProduction(), 1e-9);
        // After two ticks the rotor stack's checked value equals one UPDATE_RATE.
        assertEquals(RotorKineticBE.UPDATE_RATE, source.getInventory().getStackInSlot(RotorKineticBE.ROTOR_SLOT).m_41773_());
    }

    @Test
    void windKineticGeneratorTurnsInTheWindHighUp() {
        ModLoader host = Gen.reset();
        // High up and far from the origin, so the wind test runs away from the other tests'
        // blocks.
        BlockPos pos = new BlockPos(30250, 190, -1);
        host.player.m_146922_(0);
        WindKineticBE source = Host.place(pos, new ItemStack(IC2Registries.WIND_KINETIC_GENERATOR.get().m_5456_()));
        KineticGenBE gen = Host.place(pos.m_122019_(), new ItemStack(IC2Registries.KINETIC_GENERATOR_ITEM.get()));
        // The player opens the generator and shift-clicks a rotor into its rotor slot.
        host.player.m_150109_().m_6836_(9, new ItemStack(IC2Registries.WOOD_ROTOR.get()));
        host.useOn(pos, Direction.NORTH);
        // The server-side menu opened by the use is the wind generator's own menu type.
        WindKineticMu menu = assertInstanceOf(WindKineticMu.class, host.player.f_36096_);
        assertInstanceOf(WindKineticScreen.class, host.client.f_91080_);
        host.click(0, 0, ClickType.QUICK_MOVE);
        assertTrue(source.hasRotor());
        host.tick(2);
        assertTrue(source.hasMinimumWindStrength());
        assertTrue(source.getKuOutput() > 0);
        // The menu's client copy shows the same output as the server block entity.
        assertEquals(source.getKuOutput(), ((WindKineticMu) menu.clientCopy).getOutput());
        assertEquals(source.getKuOutput() * 0.25, gen.getProduction(), 1e-9);
        // The renderer draws the rotor's blades from its texture.
        WindKineticBE client = (WindKineticBE) host.clientLevel.m_7702_(pos);
        // The client level's copy of the block entity reports the wood rotor's diameter of 3.
        assertEquals(3, client.getRotorDiameter());
        assertEquals("ic2:textures/models/wood_rotor.png", client.getRotorRenderTexture().toString());
    }
}

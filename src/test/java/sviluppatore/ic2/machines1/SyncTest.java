/*
 * Opens a machine's menu, lets one tick pass, and compares the client copy of that menu with the
 * machine on the server. The client helper does this for any menu type and casts the copy,
 * unchecked, to whatever type the caller assigns it to. The tests use values beyond the signed
 * 16-bit range, such as heat 50000 and a condenser offered 90000 steam. A value split into parts
 * therefore has to be rebuilt whole on the client.
 */
package sviluppatore.ic2.machines1;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.Direction;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluids;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.core.block.machine.*;
import sviluppatore.ic2.core.init.IC2Registries;

/** What the client's copy of a machine menu shows after a tick of work: values split into 16-bit parts. */
class SyncTest {
    @BeforeAll
    static void boot() {
        M.h();
    }

    @AfterEach
    void goHome() {
        M.goHome();
    }

    @SuppressWarnings("unchecked")
    static <T extends AbstractContainerMenu> T client(BlockEntity be) {
        M.open(be);
        // The tick comes before the client copy is read. A wrong menu type fails with
        // ClassCastException at the caller's assignment.
        M.h().tick(1);
        return (T) M.h().player.f_36096_.clientCopy;
    }

    @Test
    void heatAboveShortRangeAndFluidsReachTheClient() {
        BlastFurnaceBE furnace = M.place(40500, IC2Registries.BLAST_FURNACE_ITEM.get());
        HeatTest.heater(M.pos(40501), Direction.WEST);
        furnace.getInventory().setStackInSlot(BlastFurnaceBE.INPUT_SLOT, new ItemStack(IC2Registries.IRON_DUST.get()));
        // Five hundred ticks with the heater at x + 1 take the furnace to heat 50000, above the
        // 32767 that a signed 16-bit value holds.
        M.h().tick(500);
        BlastFurnaceMu blast = client(furnace);
        assertEquals(50000, blast.getHeat());
        // Both flags must arrive as true on the client.
        assertTrue(blast.isHot() && blast.isOutOfAir());

        CannerBE canner = M.place(40510, IC2Registries.CANNER_ITEM.get());
        FluidTest.pipeIn(canner, Direction.UP, IC2Registries.BIOMASS_SOURCE.get(), 1234);
        CannerMu cannerMu = client(canner);
        assertEquals(1234, cannerMu.getInputAmount());
        // Both the amount, 1234, and the fluid itself must arrive on the client.
        assertSame(IC2Registries.BIOMASS_SOURCE.get(), cannerMu.getInputFluid().getFluid());

        CondenserBE condenser = M.place(40520, IC2Registries.CONDENSER_ITEM.get());
        FluidTest.pipeIn(condenser, Direction.UP, IC2Registries.STEAM_SOURCE.get(), 90_000);
        CondenserMu condenserMu = client(condenser);
        // The client amount is compared with the server tank, not with the 90000 offered.
        assertEquals(condenser.getInputTank().getFluidAmount(), condenserMu.getInputAmount());
        assertEquals(condenser.getProgress(), condenserMu.getProgress());
    }

    @Test
    void energyProgressAndHeatReachTheClient() {
        CentrifugeBE centrifuge = M.place(40530, IC2Registries.THERMAL_CENTRIFUGE_ITEM.get());
        centrifuge.getInventory().setStackInSlot(CentrifugeBE.DISCHARGE_SLOT, new ItemStack(IC2Registries.ENERGIUM_DUST.get()));
        centrifuge.getInventory().setStackInSlot(CentrifugeBE.INPUT_SLOT, new ItemStack(IC2Registries.URANIUM_ORE.get().m_5456_()));
        M.h().tick(50);
        CentrifugeMu centrifugeMu = client(centrifuge);
        assertEquals(centrifuge.getHeat(), centrifugeMu.getHeat());
        // For the uranium ore input the client must show a work heat of 3000.
        assertEquals(3000, centrifugeMu.getWorkHeat());
        assertEquals(centrifuge.getEnergy(), centrifugeMu.getEnergy());
        // The client capacity must match getConfiguredEnergyCapacity on the server.
        assertEquals(centrifuge.getConfiguredEnergyCapacity(), centrifugeMu.getEnergyCapacity());

        InductionFurnaceBE induction = M.place(40540, IC2Registries.INDUCTION_FURNACE_ITEM.get());
        induction.getInventory().setStackInSlot(InductionFurnaceBE.DISCHARGE_SLOT, new ItemStack(IC2Registries.ENERGIUM_DUST.get()));
        induction.getInventory().setStackInSlot(InductionFurnaceBE.INPUT_A_SLOT, new ItemStack(IC2Registries.RESIN.get(), 64));
        // Sixty-four resin and 300 ticks of work give heat, progress and energy non-trivial values
        // to compare.
        M.h().tick(300);
        InductionMu inductionMu = client(induction);
        assertEquals(induction.getHeat(), inductionMu.getHeat());
        assertEquals(induction.getProgress(), inductionMu.getProgress());
        assertEquals(induction.getEnergy(), inductionMu.getEnergy());

        IronFurnaceBE iron = M.place(40550, IC2Registries.IRON_FURNACE_ITEM.get());
        iron.getInventory().setStackInSlot(IronFurnaceBE.INPUT_SLOT, new ItemStack(IC2Registries.RESIN.get(), 8));
        iron.getInventory().setStackInSlot(IronFurnaceBE.FUEL_SLOT, new ItemStack(IC2Registries.SCRAP.get()));
        M.h().tick(20);
        IronFurnaceMu ironMu = client(iron);
        assertEquals(iron.getFuel(), ironMu.getFuel());
        assertEquals(iron.getMaxFuel(), ironMu.getMaxFuel());
        assertEquals(iron.getProgress(), ironMu.getProgress());

        OreWasherBE washer = M.place(40560, IC2Registries.ORE_WASHING_PLANT_ITEM.get());
        FluidTest.pipeIn(washer, Direction.UP, Fluids.f_76193_, 7000);
        OreWasherMu washerMu = client(washer);
        assertEquals(7000, washerMu.getWaterAmount());
        // Operation length goes through the menu too and must match the server's value.
        assertEquals(washer.getOperationLength(), washerMu.getOperationLength());
    }
}

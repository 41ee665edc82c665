/*
 * Saves machines to their tag, loads the tag into a fresh copy, and compares modes, tank amounts,
 * heat, fuel, progress and energy with the original. The copy never joins the level, so only what
 * the tag carries is checked. Set-ups come from ProcessingTest, NeighbourTest, FluidTest and
 * HeatTest. The last test goes through thirteen machines and collects each one whose
 * above-capacity energy was not restored, then asserts the list is empty, so one run names all of
 * them.
 */
package sviluppatore.ic2.machines1;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluids;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.core.block.EnergyBE;
import sviluppatore.ic2.core.block.machine.*;
import sviluppatore.ic2.core.energy.EnergyBuffer;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.recipe.MetalFormerRecipe;

/** A machine saved and loaded again (chunk reload) keeps its modes, tanks, heat and buffers. */
public class SaveTest {
    @BeforeAll
    static void boot() {
        M.h();
    }

    @AfterEach
    void goHome() {
        M.goHome();
    }

    @SuppressWarnings("unchecked")
    public static <T extends BlockEntity> T reload(T be) {
        T copy = (T) be.m_58903_().m_155264_(be.m_58899_(), be.m_58900_());
        // The copy is loaded from the tag saved from be and returned without being added to the
        // level.
        copy.m_142466_(be.m_187482_());
        return copy;
    }

    @Test
    void modesAndTanksSurviveAReload() {
        CannerBE canner = M.place(40600, IC2Registries.CANNER_ITEM.get());
        // One network event 0 switches the canner to EmptyLiquid, which the copy must keep along
        // with the 3000 piped into its input tank.
        canner.applyNetworkEvent(0);
        FluidTest.pipeIn(canner, Direction.UP, Fluids.f_76193_, 3000);
        CannerBE cannerCopy = reload(canner);
        assertEquals(CannerBE.Mode.EmptyLiquid, cannerCopy.getMode());
        assertEquals(3000, cannerCopy.getInputTank().getFluidAmount());

        MetalFormerBE former = M.place(40610, IC2Registries.METAL_FORMER_ITEM.get());
        former.applyNetworkEvent(0);
        // Two events 0 leave the former in CUTTING.
        former.applyNetworkEvent(0);
        assertEquals(MetalFormerRecipe.Mode.CUTTING, reload(former).getMode());

        FermenterBE fermenter = M.place(40620, IC2Registries.FERMENTER_ITEM.get());
        FluidTest.pipeIn(fermenter, Direction.UP, IC2Registries.BIOMASS_SOURCE.get(), 4321);
        assertEquals(4321, reload(fermenter).getInputTank().getFluidAmount());

        OreWasherBE washer = M.place(40630, IC2Registries.ORE_WASHING_PLANT_ITEM.get());
        FluidTest.pipeIn(washer, Direction.UP, Fluids.f_76193_, 2500);
        assertEquals(2500, reload(washer).getWaterAmount());

        FluidDistBE dist = M.place(40640, IC2Registries.FLUID_DISTRIBUTOR_ITEM.get());
        // The distributor's tank is filled directly with 700, using EXECUTE so the fill really
        // happens.
        dist.getFluidTank().fill(new net.minecraftforge.fluids.FluidStack(Fluids.f_76195_, 700), net.minecraftforge.fluids.capability.IFluidHandler.FluidAction.EXECUTE);
        assertEquals(700, reload(dist).getFluidTank().getFluidAmount());
    }

    @Test
    void heatFuelAndBuffersSurviveAReload() {
        BlastFurnaceBE blast = M.place(40650, IC2Registries.BLAST_FURNACE_ITEM.get());
        HeatTest.heater(M.pos(40651), Direction.WEST);
        // Three hundred ticks with a heater at x + 1 build up heat, and the copy must report the
        // same value.
        M.h().tick(300);
        assertEquals(blast.getHeat(), reload(blast).getHeat());

        IronFurnaceBE iron = M.place(40660, IC2Registries.IRON_FURNACE_ITEM.get());
        iron.getInventory().setStackInSlot(IronFurnaceBE.INPUT_SLOT, new ItemStack(IC2Registries.RESIN.get(), 4));
        iron.getInventory().setStackInSlot(IronFurnaceBE.FUEL_SLOT, new ItemStack(IC2Registries.SCRAP.get()));
        // After 30 ticks burning scrap, fuel, maximum fuel and progress are compared mid-burn.
        M.h().tick(30);
        IronFurnaceBE ironCopy = reload(iron);
        assertEquals(iron.getFuel(), ironCopy.getFuel());
        assertEquals(iron.getMaxFuel(), ironCopy.getMaxFuel());
        assertEquals(iron.getProgress(), ironCopy.getProgress());

        BlockCutterBE cutter = ProcessingTest.placeCutter(40670, IC2Registries.STEEL_CUTTING_BLADE.get());
        M.shift(new ItemStack(IC2Registries.UPGRADE_MODULE.get()));
        // One module makes the cut 675 ticks long, 900 * 0.75. Forty ticks later the copy must
        // show progress 40 and the same energy.
        assertEquals(675, cutter.getOperationLength());
        M.h().tick(40);
        BlockCutterBE cutterCopy = reload(cutter);
        assertEquals(40, cutterCopy.getProgress());
        assertEquals(cutter.getEnergy(), cutterCopy.getEnergy());

        ElectrolyzerBE electrolyzer = NeighbourTest.electrolyzerOnFullStorage(40680);
        M.h().tick(40);
        // The buffer must be non-zero first, so that an equal value after the reload shows it was
        // saved.
        assertTrue(electrolyzer.getBufferEnergy() > 0);
        assertEquals(electrolyzer.getBufferEnergy(), reload(electrolyzer).getBufferEnergy());
    }

    @Test
    void energyAboveCapacityFromADustSurvivesAReload() {
        var machines = List.of(IC2Registries.BLOCK_CUTTER_ITEM, IC2Registries.THERMAL_CENTRIFUGE_ITEM, IC2Registries.COMPRESSOR_ITEM,
                IC2Registries.ELECTRIC_FURNACE_ITEM, IC2Registries.MAGNETIZER_ITEM, IC2Registries.METAL_FORMER_ITEM,
                IC2Registries.ORE_WASHING_PLANT_ITEM, IC2Registries.EXTRACTOR_ITEM, IC2Registries.SOLID_CANNER_ITEM,
                IC2Registries.FLUID_BOTTLER_ITEM, IC2Registries.MACERATOR_ITEM, IC2Registries.CANNER_ITEM, IC2Registries.RECYCLER_ITEM);
        List<String> lost = new ArrayList<>();
        for (int i = 0; i < machines.size(); i++) {
            EnergyBE be = M.place(40700 + 2 * i, machines.get(i).get());
            EnergyBuffer buffer = be.getEnergyComponent().getBuffer();
            // Nearly full: the dust is burned whole and leaves energy above capacity.
            buffer.setEnergy(Math.max(0, buffer.getCapacity() - 100));
            M.open(be);
            M.shift(new ItemStack(IC2Registries.ENERGIUM_DUST.get()));
            M.h().tick(1);
            // The dust pushes the buffer past its capacity within one tick, and that excess is
            // what must survive the reload.
            assertTrue(buffer.getEnergy() > buffer.getCapacity());
            // A mismatch records the machine's registry id instead of failing, so the final
            // assertion lists every machine that lost energy.
            if (reload(be).getEnergyComponent().getBuffer().getEnergy() != buffer.getEnergy()) lost.add(machines.get(i).getId().toString());
        }
        assertEquals(List.of(), lost);
    }
}

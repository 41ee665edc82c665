/*
 * Checks the crop harvester and the cropmatron against one wheat crop set at the first position
 * both machines scan. The crop helper sets the crop block and loads a tag naming the crop and its
 * size, so a test can pick a ripe or a young crop. Each test resets through Kit, places the
 * machine at its own position, and puts an item in its discharge slot before ticking. The last
 * test checks what the top side refuses in the water input slot.
 */
package sviluppatore.ic2.machines2;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.items.IItemHandler;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.Host;
import sviluppatore.ic2.core.block.machine.CropHarvesterBE;
import sviluppatore.ic2.core.block.machine.CropmatronBE;
import sviluppatore.ic2.core.crop.CropBE;
import sviluppatore.ic2.core.init.IC2Registries;

class CropMachinesTest {
    /** A wheat crop of the given size at the first position both machines scan, (-4, -1, -5). */
    static CropBE crop(BlockPos machine, int size) {
        BlockPos pos = machine.m_7918_(-4, -1, -5);
        Host.get().level.m_7731_(pos, IC2Registries.CROP.get().m_49966_(), Block.UPDATE_ALL);
        CropBE crop = (CropBE) Host.get().level.m_7702_(pos);
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("crop", "wheat");
        tag.m_128405_("size", size);
        // Loading the tag sets the crop to wheat at the chosen size. The tests use size 7 as ripe
        // and size 1 as young.
        crop.m_142466_(tag);
        return crop;
    }

    @Test
    void harvesterTakesARipeCropIntoItsInventory() {
        ModLoader host = Kit.reset();
        BlockPos pos = new BlockPos(50200, 64, 0);
        CropHarvesterBE harvester = Host.place(pos, new ItemStack(IC2Registries.CROP_HAVESTER_ITEM.get()));
        CropBE crop = crop(pos, 7);
        harvester.getInventory().setStackInSlot(CropHarvesterBE.DISCHARGE_SLOT, new ItemStack(Items.f_42451_));
        host.tick(1);
        // One tick is enough for the harvest to land in the first content slot.
        assertEquals(Items.f_42405_, harvester.getInventory().getStackInSlot(CropHarvesterBE.CONTENT_SLOT_START).m_41720_());
        // The crop is not removed: it only gets smaller and is still wheat.
        assertTrue(crop.getSize() < 7);
        assertEquals("wheat", crop.getCrop().getId());
    }

    @Test
    void cropmatronFertilizesAndWatersFromACell() {
        ModLoader host = Kit.reset();
        BlockPos pos = new BlockPos(50220, 64, 0);
        CropmatronBE cropmatron = Host.place(pos, new ItemStack(IC2Registries.CROPMATRON_ITEM.get()));
        crop(pos, 1);
        cropmatron.getInventory().setStackInSlot(CropmatronBE.DISCHARGE_SLOT, new ItemStack(Items.f_42451_));
        cropmatron.getInventory().setStackInSlot(CropmatronBE.FERTILIZER_SLOT_START + 3, new ItemStack(IC2Registries.FERTILIZER.get(), 2));
        // The water cell is emptied into the tank, and an empty cell is left in the output slot.
        cropmatron.getInventory().setStackInSlot(CropmatronBE.WATER_INPUT_SLOT, new ItemStack(IC2Registries.WATER_CELL.get()));
        host.tick(1);
        // The fertilizer was moved to the first slot and one used; the crop took 200 mB of the cell's 1000.
        assertEquals(1, cropmatron.getInventory().getStackInSlot(CropmatronBE.FERTILIZER_SLOT_START).m_41613_());
        assertEquals(800, cropmatron.getFluidTank().getFluidAmount());
        assertEquals(IC2Registries.EMPTY_CELL.get(), cropmatron.getInventory().getStackInSlot(CropmatronBE.WATER_OUTPUT_SLOT).m_41720_());
        // Over 363 more ticks neither fertilizer nor water is used again.
        host.tick(363);
        assertEquals(1, cropmatron.getInventory().getStackInSlot(CropmatronBE.FERTILIZER_SLOT_START).m_41613_(), "a fed crop takes no more");
        assertEquals(800, cropmatron.getFluidTank().getFluidAmount());
    }

    @Test
    void cropmatronTakesNoLavaIntoItsWaterTank() {
        ModLoader host = Kit.reset();
        BlockPos pos = new BlockPos(50420, 64, 0);
        CropmatronBE cropmatron = Host.place(pos, new ItemStack(IC2Registries.CROPMATRON_ITEM.get()));
        IItemHandler hopper = cropmatron.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.UP).resolve().orElseThrow();
        // The returned 1 shows the top side refuses this item in the water input slot. After a
        // tick the tank is still empty.
        assertEquals(1, hopper.insertItem(CropmatronBE.WATER_INPUT_SLOT, new ItemStack(Items.f_42448_), false).m_41613_());
        host.tick(1);
        assertTrue(cropmatron.getFluidTank().isEmpty());
    }
}

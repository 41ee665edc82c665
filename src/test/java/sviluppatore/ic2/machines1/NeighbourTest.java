/*
 * Checks machines whose work reaches the blocks or the storage next to them: a magnetizer that
 * charges a column of iron fences in front of it, and an electrolyzer that trades energy with an
 * MFSU. The electrolyzer helper puts the electrolyzer at x and a filled MFSU at x + 1. SaveTest
 * reuses this helper, so that layout is shared. One test runs the flow from storage into cells,
 * and the other runs it from cells back into an empty storage.
 */
package sviluppatore.ic2.machines1;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.items.IItemHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.Host;
import sviluppatore.ic2.core.block.IronFenceBlock;
import sviluppatore.ic2.core.block.machine.*;
import sviluppatore.ic2.core.block.wiring.MFSUBE;
import sviluppatore.ic2.core.init.IC2Registries;

/** Machines that work on the blocks beside them. */
class NeighbourTest {
    @BeforeAll
    static void boot() {
        M.h();
    }

    @AfterEach
    void goHome() {
        M.goHome();
    }

    @Test
    void magnetizerChargesTheFenceColumnInFront() {
        MagnetizerBE magnetizer = M.place(40300, IC2Registries.MAGNETIZER_ITEM.get());
        Direction facing = magnetizer.m_58900_().m_61143_(MagnetizerBlock.FACING);
        BlockPos front = magnetizer.m_58899_().m_121945_(facing);
        ModLoader h = M.h();
        // Two iron fences are set, one per loop pass. Both of the positions that the assertions
        // read must end at the maximum charge of 15.
        for (int y = 0; y < 2; y++) h.level.m_7731_(front.m_6630_(y), IC2Registries.IRON_FENCE.get().m_49966_(), Block.UPDATE_ALL);
        M.open(magnetizer);
        M.shift(new ItemStack(Items.f_42451_));
        // Seventeen ticks give both fences time to reach charge 15. The assertions read the CHARGE
        // property straight from the level's block states.
        h.tick(17);
        assertEquals(15, h.level.m_8055_(front).m_61143_(IronFenceBlock.CHARGE));
        assertEquals(15, h.level.m_8055_(front.m_7494_()).m_61143_(IronFenceBlock.CHARGE));
    }

    /** An electrolyzer with a water cell put in, beside (x + 1) a full MFSU. */
    static ElectrolyzerBE electrolyzerOnFullStorage(int x) {
        ElectrolyzerBE electrolyzer = M.place(x, IC2Registries.ELECTROLYZER_ITEM.get());
        ItemStack full = new ItemStack(IC2Registries.MFSU_ITEM.get());
        // The MFSU item carries its stored energy under ITEM_ENERGY_TAG. The tests treat 4.0E7 as
        // full, so placing the item yields a storage with a surplus.
        full.m_41784_().m_128347_(MFSUBE.ITEM_ENERGY_TAG, 4.0E7);
        // The storage is placed at x + 1, and the tests read it back from that position.
        Host.place(M.pos(x + 1), full);
        M.open(electrolyzer);
        M.shift(new ItemStack(IC2Registries.WATER_CELL.get()));
        return electrolyzer;
    }

    @Test
    void electrolyzerStoresSurplusOfAFullStorageInCells() {
        ElectrolyzerBE electrolyzer = electrolyzerOnFullStorage(40310);
        MFSUBE mfsu = (MFSUBE) M.h().level.m_7702_(M.pos(40311));
        int stored = mfsu.getStored();
        // 16 + 157 ticks are enough for one water cell to be turned into an electrolyzed water
        // cell.
        M.h().tick(16 + 157);
        assertSame(IC2Registries.ELECTROLYZED_WATER_CELL.get(), electrolyzer.getInventory().getStackInSlot(ElectrolyzerBE.ELECTROLYZED_WATER_SLOT).m_41720_());
        // One conversion costs the 20000 that a cell holds, as the next test shows. The delta of
        // 128 * 16 allows up to 16 ticks of transfer at 128 per tick on either side.
        assertEquals(stored - 20_000, mfsu.getStored(), 128 * 16);
    }

    @Test
    void electrolyzerFeedsAnEmptyStorageFromElectrolyzedCells() {
        ElectrolyzerBE electrolyzer = M.place(40320, IC2Registries.ELECTROLYZER_ITEM.get());
        MFSUBE mfsu = M.place(40321, IC2Registries.MFSU_ITEM.get());
        // Cells go in from the bottom only into their own slot.
        IItemHandler bottom = electrolyzer.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.DOWN).resolve().orElseThrow();
        ItemStack cells = new ItemStack(IC2Registries.ELECTROLYZED_WATER_CELL.get(), 2);
        // The returned remainder of 2 means the water slot refused both cells from below. The next
        // insert is fully accepted into the electrolyzed slot.
        assertEquals(2, bottom.insertItem(ElectrolyzerBE.WATER_SLOT, cells, false).m_41613_());
        assertTrue(bottom.insertItem(ElectrolyzerBE.ELECTROLYZED_WATER_SLOT, cells, false).m_41619_());
        M.h().tick(16);
        // After 16 ticks one electrolyzed cell has been turned back into a water cell, leaving 1
        // of the 2.
        assertSame(IC2Registries.WATER_CELL.get(), electrolyzer.getInventory().getStackInSlot(ElectrolyzerBE.WATER_SLOT).m_41720_());
        assertEquals(1, electrolyzer.getInventory().getStackInSlot(ElectrolyzerBE.ELECTROLYZED_WATER_SLOT).m_41613_());
        int stored = mfsu.getStored();
        M.h().tick(10);
        // Over 10 ticks the storage gains exactly 10 * 128 = 1280, so energy flows out at 128 per
        // tick.
        assertEquals(stored + 10 * 128, mfsu.getStored());
        // One cell gives 12000 + 2000 * tier 4; none of it is lost on the way.
        assertEquals(20_000, electrolyzer.getBufferEnergy() + mfsu.getStored());
    }
}

/*
 * Follows the scan, store and replicate chain for UU matter. The scanner reads an item while fed
 * energy tick by tick. A store button then hands the pattern to the adjacent pattern store, which
 * passes it on as the neighbouring replicator's pattern, and the replicator turns UU fluid into a
 * copy. Pattern stores refuse duplicates, copy patterns to each other through a crystal memory and
 * keep them in their wrench drop. A scanner with nowhere to store does not advance. The button
 * helper presses menu buttons as a player would.
 */
package sviluppatore.ic2.machines2;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fml.ModLoader;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.Host;
import sviluppatore.ic2.core.block.machine.PatternStoreBE;
import sviluppatore.ic2.core.block.machine.ReplicatorBE;
import sviluppatore.ic2.core.block.machine.ScannerBE;
import sviluppatore.ic2.core.init.IC2Registries;

class UuChainTest {
    /**
     * Uses the block from above to open its menu and asserts that the button id is accepted, so a
     * wrong id fails the test at once.
     */
    static void button(BlockPos pos, int id) {
        ModLoader host = Host.get();
        host.useOn(pos, Direction.UP);
        assertTrue(host.player.f_36096_.m_6366_(host.player, id));
        host.player.m_6915_();
    }

    @Test
    void aScannedPatternIsStoredAndReplicatedFromUu() {
        ModLoader host = Kit.reset();
        BlockPos scanPos = new BlockPos(50100, 64, 0), storePos = scanPos.m_122029_(), replPos = storePos.m_122029_();
        ScannerBE scanner = Host.place(scanPos, new ItemStack(IC2Registries.SCANNER_BLOCK.get().m_5456_()));
        PatternStoreBE store = Host.place(storePos, new ItemStack(IC2Registries.PATTERN_STORAGE_ITEM.get()));
        ReplicatorBE replicator = Host.place(replPos, new ItemStack(IC2Registries.REPLICATOR.get().m_5456_()));
        ItemStack tin = new ItemStack(IC2Registries.TIN_ORE.get().m_5456_());
        scanner.getInventory().setStackInSlot(ScannerBE.SCAN_SLOT, tin.m_41777_());
        IEnergyStorage power = scanner.getCapability(ForgeCapabilities.ENERGY, Direction.UP).resolve().orElseThrow();
        // Offers ENERGY_CONSUME before each of SCAN_LENGTH ticks, feeding the scan one tick's
        // worth at a time until it completes.
        for (int i = 0; i < ScannerBE.SCAN_LENGTH; i++) {
            power.receiveEnergy(ScannerBE.ENERGY_CONSUME, false);
            host.tick(1);
        }
        assertEquals(ScannerBE.State.COMPLETED, scanner.getState());
        // The 0.1 read here, times 1000, is the 100 mB the single copy below takes from the 150
        // filled, leaving 50.
        assertEquals(0.1, scanner.getPatternUu(), 1e-9);
        button(scanPos, ScannerBE.EVENT_STORE);
        assertEquals(ScannerBE.State.IDLE, scanner.getState());
        assertEquals(1, store.getPatterns().size());
        assertEquals(IC2Registries.TIN_ORE.get().m_5456_(), replicator.getPattern().m_41720_(), "the store told the replicator");
        // The same item again is already recorded.
        host.tick(1);
        assertEquals(ScannerBE.State.ALREADY_RECORDED, scanner.getState());

        IFluidHandler tank = replicator.getCapability(ForgeCapabilities.FLUID_HANDLER, Direction.UP).resolve().orElseThrow();
        assertEquals(150, tank.fill(new FluidStack(IC2Registries.UU_MATTER_SOURCE.get(), 150), IFluidHandler.FluidAction.EXECUTE));
        replicator.getInventory().setStackInSlot(ReplicatorBE.DISCHARGE_SLOT, new ItemStack(Items.f_42451_, 20));
        button(replPos, ReplicatorBE.EVENT_SINGLE);
        // 120 ticks cover one copy in single mode. Afterwards the mode is expected back at STOPPED
        // instead of starting another copy.
        host.tick(120);
        // Compares toString forms because ItemStack does not override equals, and the text carries
        // both the count and the item.
        assertEquals(tin.toString(), replicator.getInventory().getStackInSlot(ReplicatorBE.OUTPUT_SLOT).toString());
        assertEquals(50, replicator.getFluidAmount());
        assertEquals(ReplicatorBE.Mode.STOPPED, replicator.getMode());
    }

    @Test
    void patternsMoveBetweenStoresOnACrystalMemoryAndStayInTheWrenchDrop() {
        ModLoader host = Kit.reset();
        BlockPos aPos = new BlockPos(50110, 64, 0), bPos = aPos.m_7918_(3, 0, 0);
        PatternStoreBE a = Host.place(aPos, new ItemStack(IC2Registries.PATTERN_STORAGE_ITEM.get()));
        PatternStoreBE b = Host.place(bPos, new ItemStack(IC2Registries.PATTERN_STORAGE_ITEM.get()));
        assertTrue(a.addPattern(new ItemStack(IC2Registries.TIN_ORE.get().m_5456_(), 5)));
        // The first add used a stack of 5, so this refusal shows a duplicate is judged by item,
        // not by count.
        assertFalse(a.addPattern(new ItemStack(IC2Registries.TIN_ORE.get().m_5456_())), "no duplicates");
        assertTrue(a.addPattern(new ItemStack(IC2Registries.COPPER_ORE.get().m_5456_())));
        button(aPos, PatternStoreBE.EVENT_NEXT);
        assertEquals(IC2Registries.COPPER_ORE.get().m_5456_(), a.getPattern().m_41720_());
        // The selected copper pattern is expected to cost 100 mB of UU at ENERGY_PER_MB each.
        assertEquals(100 * ReplicatorBE.ENERGY_PER_MB, a.getPatternEu(), 1e-9);
        a.getInventory().setStackInSlot(PatternStoreBE.DISK_SLOT, new ItemStack(IC2Registries.CRYSTAL_MEMORY.get()));
        // Export is expected to write only the selected pattern, which is why the store importing
        // the disk ends up with one pattern, copper, rather than two.
        button(aPos, PatternStoreBE.EVENT_EXPORT);
        b.getInventory().setStackInSlot(PatternStoreBE.DISK_SLOT, a.getInventory().getStackInSlot(PatternStoreBE.DISK_SLOT).m_41777_());
        button(bPos, PatternStoreBE.EVENT_IMPORT);
        assertEquals(1, b.getPatterns().size());
        assertEquals(IC2Registries.COPPER_ORE.get().m_5456_(), b.getPattern().m_41720_());

        // The wrench drop of a carries both tin and copper, and placing it as a new store restores
        // both.
        ItemStack drop = a.getWrenchDrop(host.player);
        PatternStoreBE again = Host.place(aPos.m_7918_(6, 0, 0), drop);
        assertEquals(2, again.getPatterns().size());
    }

    @Test
    void aScannerWithNowhereToStoreDoesNotStartAndDiscardDropsAScan() {
        ModLoader host = Kit.reset();
        BlockPos pos = new BlockPos(50125, 64, 0);
        ScannerBE scanner = Host.place(pos, new ItemStack(IC2Registries.SCANNER_BLOCK.get().m_5456_()));
        scanner.getInventory().setStackInSlot(ScannerBE.SCAN_SLOT, new ItemStack(IC2Registries.TIN_ORE.get().m_5456_()));
        scanner.getInventory().setStackInSlot(ScannerBE.DISCHARGE_SLOT, new ItemStack(Items.f_42451_));
        host.tick(5);
        assertEquals(ScannerBE.State.NO_STORAGE, scanner.getState());
        assertEquals(0, scanner.getProgress());
        // Once a crystal memory gives the scan somewhere to go, progress rises by one per tick and
        // reaches 5 after five ticks.
        scanner.getInventory().setStackInSlot(ScannerBE.MEMORY_SLOT, new ItemStack(IC2Registries.CRYSTAL_MEMORY.get()));
        host.tick(5);
        assertEquals(ScannerBE.State.SCANNING, scanner.getState());
        assertEquals(5, scanner.getProgress());
        // Discarding takes progress from 5 back to 0.
        button(pos, ScannerBE.EVENT_DISCARD);
        assertEquals(0, scanner.getProgress());
    }
}

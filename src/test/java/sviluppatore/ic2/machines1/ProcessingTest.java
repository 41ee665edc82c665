/*
 * Runs each processing machine once through its menu and checks which items end up in which
 * inventory slot. The run helper takes the inventory by reflection because it only knows the
 * machine as a BlockEntity, and RulesTest reuses it. Tick counts are one operation length plus one
 * tick: 301 for the 300-tick macerator operation, 901 for the 900-tick cut. placeCutter builds the
 * block cutter set-up that SaveTest also uses. The metal former test switches modes with
 * FluidTest.button between runs.
 */
package sviluppatore.ic2.machines1;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.items.ItemStackHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.core.block.machine.*;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.recipe.MetalFormerRecipe;

class ProcessingTest {
    @BeforeAll
    static void boot() {
        M.h();
    }

    @AfterEach
    void goHome() {
        M.goHome();
    }

    /** Places the machine, shift-clicks energium dust and the input in, ticks, and returns the inventory. */
    static ItemStackHandler run(int x, Item machine, ItemStack input, int ticks) {
        BlockEntity be = M.place(x, machine);
        M.open(be);
        M.shift(new ItemStack(IC2Registries.ENERGIUM_DUST.get()));
        M.shift(input);
        M.h().tick(ticks);
        // getInventory is looked up by name on the runtime class. A machine without a public
        // no-argument getInventory fails here as IllegalStateException. A result that is not an
        // ItemStackHandler fails at the cast, outside the try, as ClassCastException.
        try {
            return (ItemStackHandler) be.getClass().getMethod("getInventory").invoke(be);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void maceratorGrindsVanillaIronOre() {
        // Vanilla iron ore matches the recipe through Forge's forge:ores/iron tag.
        ItemStackHandler inv = run(40000, IC2Registries.MACERATOR_ITEM.get(), new ItemStack(Blocks.f_49996_, 2), 301);
        // Two ores go in and one is left, so a single operation ran, and it gave 2 iron dust.
        assertEquals(1, inv.getStackInSlot(MaceratorBE.INPUT_SLOT).m_41613_());
        assertSame(IC2Registries.IRON_DUST.get(), inv.getStackInSlot(MaceratorBE.OUTPUT_SLOT).m_41720_());
        assertEquals(2, inv.getStackInSlot(MaceratorBE.OUTPUT_SLOT).m_41613_());
    }

    @Test
    void extractorMakesRubberFromResin() {
        ItemStackHandler inv = run(40010, IC2Registries.EXTRACTOR_ITEM.get(), new ItemStack(IC2Registries.RESIN.get()), 301);
        // One resin gives 3 rubber within the 301 ticks.
        assertEquals(3, inv.getStackInSlot(ExtractorBE.OUTPUT_SLOT).m_41613_());
        assertSame(IC2Registries.RUBBER.get(), inv.getStackInSlot(ExtractorBE.OUTPUT_SLOT).m_41720_());
    }

    @Test
    void compressorFillsAirCell() {
        ItemStackHandler inv = run(40020, IC2Registries.COMPRESSOR_ITEM.get(), new ItemStack(IC2Registries.EMPTY_CELL.get()), 301);
        assertSame(IC2Registries.AIR_CELL.get(), inv.getStackInSlot(CompressorBE.OUTPUT_SLOT).m_41720_());
    }

    @Test
    void electricFurnaceSmeltsCopperDust() {
        ItemStackHandler inv = run(40030, IC2Registries.ELECTRIC_FURNACE_ITEM.get(), new ItemStack(IC2Registries.COPPER_DUST.get()), 101);
        assertSame(IC2Registries.COPPER_INGOT.get(), inv.getStackInSlot(ElectricFurnaceBE.OUTPUT_SLOT).m_41720_());
    }

    @Test
    void recyclerTurnsItemsIntoScrapByChance() {
        // The run lasts 46 ticks per item for 64 items. Only an emptied input and a non-zero scrap
        // count are asserted, because scrap comes by chance.
        ItemStackHandler inv = run(40040, IC2Registries.RECYCLER_ITEM.get(), new ItemStack(IC2Registries.TIN_DUST.get(), 64), 46 * 64);
        assertTrue(inv.getStackInSlot(RecyclerBE.INPUT_SLOT).m_41619_());
        assertTrue(inv.getStackInSlot(RecyclerBE.OUTPUT_SLOT).m_41613_() > 0);
    }

    @Test
    void metalFormerExtrudesRollsAndCutsByMode() {
        ItemStackHandler inv = run(40050, IC2Registries.METAL_FORMER_ITEM.get(), new ItemStack(IC2Registries.TIN_INGOT.get(), 2), 201);
        // extractItem empties the output, so each later mode's result is checked on its own. The
        // first mode has produced 3 items from the tin ingots.
        assertEquals(3, inv.extractItem(MetalFormerBE.OUTPUT_SLOT, 64, false).m_41613_());
        FluidTest.button(0);
        M.h().tick(201);
        assertSame(IC2Registries.TIN_CAN.get(), inv.extractItem(MetalFormerBE.OUTPUT_SLOT, 64, false).m_41720_());
        // A second press moves to the next mode. The input is then replaced directly with iridium
        // ore, bypassing the menu, and that mode turns it into 9 items.
        FluidTest.button(0);
        inv.setStackInSlot(MetalFormerBE.INPUT_SLOT, new ItemStack(IC2Registries.IRIDIUM_ORE.get()));
        M.h().tick(201);
        assertEquals(9, inv.getStackInSlot(MetalFormerBE.OUTPUT_SLOT).m_41613_());
        // A third press must leave the former in EXTRUDING, read back from the block entity at the
        // same position.
        FluidTest.button(0);
        assertEquals(MetalFormerRecipe.Mode.EXTRUDING, ((MetalFormerBE) M.h().level.m_7702_(M.pos(40050))).getMode());
    }

    /** A block cutter with energy, a uranium block and the blade put in through its menu. */
    static BlockCutterBE placeCutter(int x, Item blade) {
        BlockCutterBE cutter = M.place(x, IC2Registries.BLOCK_CUTTER_ITEM.get());
        M.open(cutter);
        // Four energium dusts, against one in run, supply the energy for a full 900-tick cut.
        M.shift(new ItemStack(IC2Registries.ENERGIUM_DUST.get(), 4));
        M.shift(new ItemStack(IC2Registries.URANIUM_BLOCK_ITEM.get()));
        M.shift(new ItemStack(blade));
        return cutter;
    }

    @Test
    void blockCutterNeedsAHardEnoughBlade() {
        BlockCutterBE cutter = placeCutter(40060, IC2Registries.IRON_CUTTING_BLADE.get());
        M.h().tick(10);
        // With the iron blade no progress is made in 10 ticks, and the player's open menu reports
        // the blade as too weak.
        assertEquals(0, cutter.getProgress());
        assertTrue(((BlockCutterMu) M.h().client.f_91074_.f_36096_).isBladeTooWeak());
        // The weak blade goes back to the player by shift-click (menu slot 39), the stronger one in.
        M.h().player.m_150109_().m_6211_();
        M.h().click(39, 0, net.minecraft.world.inventory.ClickType.QUICK_MOVE);
        // The returned iron blade is expected in player inventory slot 8.
        assertSame(IC2Registries.IRON_CUTTING_BLADE.get(), M.h().player.m_150109_().m_8020_(8).m_41720_());
        M.shift(new ItemStack(IC2Registries.STEEL_CUTTING_BLADE.get()));
        // 901 ticks cover one 900-tick cut, which turns the uranium block into 9 output items.
        M.h().tick(901);
        assertEquals(9, cutter.getInventory().getStackInSlot(BlockCutterBE.OUTPUT_SLOT).m_41613_());
    }
}

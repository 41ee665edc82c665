/*
 * Drives an advanced miner over a cleared 17 by 17 area, two layers deep, below it. It checks
 * where mined blocks go, how the whitelist filter chooses them, and that the current layer
 * survives a reload. Each test resets through Kit, builds the scene with the miner helper at its
 * own position, and then ticks. Mined items are looked for in the item buffer that the helper
 * places beside the miner.
 */
package sviluppatore.ic2.machines2;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.fml.ModLoader;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.Host;
import sviluppatore.ic2.core.block.machine.AdvMinerBE;
import sviluppatore.ic2.core.block.machine.ItemBufferBE;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.Upgrade;

class AdvMinerTest {
    /** An advanced miner with energy and a scanner, an item buffer east of it; its walk starts at (x+8, y-1, z+8). */
    static AdvMinerBE miner(ModLoader host, BlockPos pos) {
        // The cleared box spans -8 to 8 on both horizontal axes, 17 positions each, and the layers
        // y - 2 and y - 1. The walk's first positions therefore hold only what the test puts
        // there.
        Kit.clear(pos.m_7918_(-8, -2, -8), pos.m_7918_(8, -1, 8));
        AdvMinerBE miner = Host.place(pos, new ItemStack(IC2Registries.ADVANCED_MINER_ITEM.get()));
        miner.getInventory().setStackInSlot(AdvMinerBE.DISCHARGE_SLOT, new ItemStack(Items.f_42451_, 64));
        miner.getInventory().setStackInSlot(AdvMinerBE.SCANNER_SLOT, new ItemStack(IC2Registries.SCANNER.get()));
        Host.place(pos.m_122029_(), new ItemStack(IC2Registries.ITEM_BUFFER_ITEM.get()));
        return miner;
    }

    @Test
    void advancedMinerMinesTheFirstBlockOfItsWalkIntoTheNeighbour() {
        ModLoader host = Kit.reset();
        BlockPos pos = new BlockPos(50040, 64, 0);
        AdvMinerBE miner = miner(host, pos);
        // The tin ore sits at the first position of the walk, and 25 ticks are enough for it to be
        // mined.
        BlockPos ore = pos.m_7918_(8, -1, 8);
        host.level.m_7731_(ore, IC2Registries.TIN_ORE.get().m_49966_(), Block.UPDATE_ALL);
        host.tick(25);
        assertTrue(host.level.m_8055_(ore).m_60795_());
        ItemBufferBE buffer = (ItemBufferBE) host.level.m_7702_(pos.m_122029_());
        // The ore's item must land in slot 0 of the buffer's right-hand content.
        assertEquals(IC2Registries.TIN_ORE.get().m_5456_(), buffer.getRightContent().getStackInSlot(0).m_41720_());
    }

    @Test
    void inWhitelistModeOnlyFilteredDropsAreMined() {
        ModLoader host = Kit.reset();
        BlockPos pos = new BlockPos(50060, 64, 0);
        AdvMinerBE miner = miner(host, pos);
        host.level.m_7731_(pos.m_7918_(8, -1, 8), IC2Registries.COPPER_ORE.get().m_49966_(), Block.UPDATE_ALL);
        BlockPos tin = pos.m_7918_(8, -1, 7);
        // Copper sits where the walk starts, and tin sits at z + 7 beside it. Only tin is put in
        // the filter.
        host.level.m_7731_(tin, IC2Registries.TIN_ORE.get().m_49966_(), Block.UPDATE_ALL);
        miner.getInventory().setStackInSlot(AdvMinerBE.FILTER_SLOT_START, new ItemStack(IC2Registries.TIN_ORE.get().m_5456_()));
        host.useOn(pos, Direction.UP);
        // The mode event is sent through the player's open menu after using the miner. isBlacklist
        // false means whitelist mode.
        host.player.f_36096_.m_6366_(host.player, AdvMinerBE.EVENT_MODE);
        assertFalse(miner.isBlacklist());
        host.tick(25);
        assertTrue(host.level.m_8055_(tin).m_60795_());
        // Copper is not in the filter, so it stays in place while the tin is mined.
        assertTrue(host.level.m_8055_(pos.m_7918_(8, -1, 8)).m_60713_(IC2Registries.COPPER_ORE.get()));
    }

    @Test
    void aMinerBelowYZeroKeepsItsLayerWhenReloaded() {
        ModLoader host = Kit.reset();
        BlockPos pos = new BlockPos(50070, -20, 0);
        AdvMinerBE miner = miner(host, pos);
        // 64 augmentations scan 5 · 65 positions a cycle, more than the 17 · 17 of a layer.
        miner.getUpgradeSlot().setStackInSlot(0, UpgradeTest.upgrade(Upgrade.AUGMENTATION, 64));
        host.tick(90); // it also mines the stone Host.place put under it and the buffer
        int layer = miner.getMineLayer();
        // The lower cleared layer is pos y - 2 = -22, so a layer below -22 shows the miner went
        // past the cleared space.
        assertTrue(layer < -22, "went down: " + layer);
        // The chunk is saved and loaded again.
        AdvMinerBE loaded = new AdvMinerBE(pos, miner.m_58900_());
        loaded.m_142466_(miner.m_187482_());
        // The loaded copy is passed to the level's m_151523_ before its layer is compared. The
        // negative layer must come back unchanged.
        host.level.m_151523_(loaded);
        assertEquals(layer, loaded.getMineLayer());
    }
}

/*
 * Tests a miner drilling down through a cleared shaft above a floor block seven blocks down. The
 * cases cover laying pipes, following a scanner to ore beside the shaft, waiting while a pump
 * beside it drains water, and stopping when its output buffer is full. The shared miner helper
 * builds the same setup for every test, and each test then adds its own blocks and ticks.
 */
package sviluppatore.ic2.machines2;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.fml.ModLoader;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.Host;
import sviluppatore.ic2.core.block.machine.MinerBE;
import sviluppatore.ic2.core.block.machine.PumpBE;
import sviluppatore.ic2.core.init.IC2Registries;

class MinerTest {
    static MinerBE miner(ModLoader host, BlockPos pos) {
        // Clears a 5×5 column from one to six blocks below the miner, so only the blocks a test
        // places are in the way.
        Kit.clear(pos.m_6625_(6).m_7918_(-2, 0, -2), pos.m_7918_(2, -1, 2));
        MinerBE miner = Host.place(pos, new ItemStack(IC2Registries.MINER.get().m_5456_()));
        // The block set seven below is what the pipe count in the first test shows to be the floor
        // the drill cannot pass.
        host.level.m_7731_(pos.m_6625_(7), Blocks.f_50752_.m_49966_(), Block.UPDATE_ALL);
        miner.getInventory().setStackInSlot(MinerBE.DRILL_SLOT, new ItemStack(IC2Registries.MINING_DRILL.get()));
        // Ten pipes are more than the six that the shaft down to the floor uses.
        miner.getInventory().setStackInSlot(MinerBE.PIPE_SLOT, new ItemStack(IC2Registries.MINING_PIPE.get().m_5456_(), 10));
        // Four of the same item the pump tests put in their discharge slots.
        miner.getInventory().setStackInSlot(MinerBE.DISCHARGE_SLOT, new ItemStack(Items.f_42451_, 4));
        return miner;
    }

    @Test
    void minerDrillsDownLayingPipesBehindTheTip() {
        ModLoader host = Kit.reset();
        BlockPos pos = new BlockPos(50010, 64, 0);
        MinerBE miner = miner(host, pos);
        // Tin ore replaces whatever was directly under the miner; a second tin ore is placed three
        // blocks down.
        host.level.m_7731_(pos.m_7495_(), IC2Registries.TIN_ORE.get().m_49966_(), Block.UPDATE_ALL);
        host.level.m_7731_(pos.m_6625_(3), IC2Registries.TIN_ORE.get().m_49966_(), Block.UPDATE_ALL);
        // 100 ticks are enough to reach the floor.
        host.tick(100);
        // Both ores mined into the buffer, air passed with pipes, the tip at the end of the pipes.
        assertEquals(new ItemStack(IC2Registries.TIN_ORE.get().m_5456_(), 2).toString(), miner.getInventory().getStackInSlot(MinerBE.BUFFER_SLOT_START).toString());
        for (int dy = 1; dy < 6; dy++) assertTrue(host.level.m_8055_(pos.m_6625_(dy)).m_60713_(IC2Registries.MINING_PIPE.get()), "pipe at -" + dy);
        assertTrue(host.level.m_8055_(pos.m_6625_(6)).m_60713_(IC2Registries.MINING_TIP.get()));
        // 10 - 4 = 6 pipes were used: five remain as pipe at -1 to -5 and one became the tip at
        // -6.
        assertEquals(4, miner.getInventory().getStackInSlot(MinerBE.PIPE_SLOT).m_41613_(), "bedrock stops it");
    }

    @Test
    void aScannerLeadsTheMinerToAnOreBesideTheShaft() {
        ModLoader host = Kit.reset();
        BlockPos pos = new BlockPos(50020, 64, 0);
        MinerBE miner = miner(host, pos);
        // The ore sits at (2, -2, 1) from the miner, off the shaft column but inside the cleared
        // area.
        BlockPos ore = pos.m_7918_(2, -2, 1);
        host.level.m_7731_(ore, IC2Registries.URANIUM_ORE.get().m_49966_(), Block.UPDATE_ALL);
        ItemStack scanner = new ItemStack(IC2Registries.SCANNER.get());
        miner.getInventory().setStackInSlot(MinerBE.SCANNER_SLOT, scanner);
        host.tick(60);
        // The ore's block is air afterwards, so the miner reached sideways to it.
        assertTrue(host.level.m_8055_(ore).m_60795_());
        // The stone Host.place put under the miner goes into the buffer first.
        assertEquals(IC2Registries.URANIUM_ORE.get().m_5456_(), miner.getInventory().getStackInSlot(MinerBE.BUFFER_SLOT_START + 1).m_41720_());
    }

    @Test
    void aPumpBesideTheMinerDrainsTheWaterTheShaftMeets() {
        ModLoader host = Kit.reset();
        BlockPos pos = new BlockPos(50030, 64, 0);
        MinerBE miner = miner(host, pos);
        // Water is placed two blocks down in the shaft's path.
        host.level.m_7731_(pos.m_6625_(2), Blocks.f_49990_.m_49966_(), Block.UPDATE_ALL);
        // The pump is placed east of the miner.
        PumpBE pump = Host.place(pos.m_122029_(), new ItemStack(IC2Registries.PUMP_ITEM.get()));
        pump.getInventory().setStackInSlot(PumpBE.DISCHARGE_SLOT, new ItemStack(Items.f_42451_));
        host.tick(40);
        // After 40 ticks the pump holds the one bucket that the water block gave.
        assertEquals(1000, pump.getFluidTank().getFluidAmount());
        host.tick(5);
        // Five more ticks after the water is gone let the shaft pass the level where the water
        // was.
        assertTrue(host.level.m_8055_(pos.m_6625_(2)).m_60713_(IC2Registries.MINING_PIPE.get()), "the shaft goes on once the water is gone");
    }

    @Test
    void aFullBufferStopsTheDrill() {
        ModLoader host = Kit.reset();
        BlockPos pos = new BlockPos(50035, 64, 0);
        MinerBE miner = miner(host, pos);
        host.level.m_7731_(pos.m_7495_(), IC2Registries.TIN_ORE.get().m_49966_(), Block.UPDATE_ALL);
        // Fills every slot from BUFFER_SLOT_START up to INVENTORY_SIZE - 1 with full stacks of
        // copper.
        for (int slot = MinerBE.BUFFER_SLOT_START; slot < MinerBE.INVENTORY_SIZE; slot++)
            miner.getInventory().setStackInSlot(slot, new ItemStack(IC2Registries.COPPER_ORE.get().m_5456_(), 64));
        host.tick(40);
        // With no free buffer space, the tin under the miner is still in place after 40 ticks.
        assertTrue(host.level.m_8055_(pos.m_7495_()).m_60713_(IC2Registries.TIN_ORE.get()));
        // Empties one buffer slot by extracting its 64 copper.
        assertEquals(64, miner.getInventory().extractItem(MinerBE.BUFFER_SLOT_START + 3, 64, false).m_41613_());
        host.tick(40);
        // The tin is then mined into exactly the slot that was freed.
        assertEquals(IC2Registries.TIN_ORE.get().m_5456_(), miner.getInventory().getStackInSlot(MinerBE.BUFFER_SLOT_START + 3).m_41720_());
    }
}

/*
 * Puts a manual kinetic generator east of a lathe that holds an iron turning blank and a lathe
 * tool. It first presses the cut button with no kinetic energy stored and checks the blank is
 * unchanged. Then it cranks the generator until more than 1000 kU are stored and presses the
 * button again, checking the new blank profile, the tool damage and the exact kU cost.
 */
package sviluppatore.ic2.machines2;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModLoader;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.Host;
import sviluppatore.ic2.core.block.machine.LatheBE;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.ILathe;

class LatheTest {
    @Test
    void aCrankedLatheCutsABlankWithItsTool() {
        ModLoader host = Kit.reset();
        BlockPos pos = new BlockPos(50240, 64, 0), crank = pos.m_122029_();
        LatheBE lathe = Host.place(pos, new ItemStack(IC2Registries.LATHE_ITEM.get()));
        // The generator placed on the east face feeds kU into the lathe when a player uses it.
        Host.place(crank, new ItemStack(IC2Registries.MANUAL_KINETIC_GENERATOR_ITEM.get()));
        ItemStack blank = new ItemStack(IC2Registries.TURNING_BLANK_IRON.get()), tool = new ItemStack(IC2Registries.LATHE_TOOL.get());
        lathe.getInventory().setStackInSlot(LatheBE.TOOL_SLOT, tool);
        lathe.getInventory().setStackInSlot(LatheBE.LATHE_SLOT, blank);
        host.useOn(pos, Direction.UP);
        // Menu button 2 asks for a cut at profile position 2. The call returns true even though
        // the buffer is empty, so only the blank's state shows whether anything was cut.
        assertTrue(host.player.f_36096_.m_6366_(host.player, 2));
        assertEquals(5, ((ILathe) blank.m_41720_()).getCurrentState(blank)[2], "no cut below 1000 kU");
        host.player.m_6915_();
        for (int round = 0; round < 2; round++) {
            // Each round is three uses of the crank followed by one tick, done twice.
            for (int click = 0; click < 3; click++) host.useOn(crank, Direction.UP);
            host.tick(1);
        }
        // The stored amount depends on generator losses, so the test reads it instead of fixing a
        // number.
        int stored = lathe.getKUBuffer();
        assertTrue(stored > 1000, "two full cranks minus the losses: " + stored);
        host.useOn(pos, Direction.UP);
        assertTrue(host.player.f_36096_.m_6366_(host.player, 2));
        // The stacks are read back from the slots so the asserts see what the lathe now holds.
        blank = lathe.getInventory().getStackInSlot(LatheBE.LATHE_SLOT);
        // Position 2 drops from 5 to 4, and all other positions stay at 5.
        assertArrayEquals(new int[] {5, 5, 4, 5, 5}, ((ILathe) blank.m_41720_()).getCurrentState(blank));
        tool = lathe.getInventory().getStackInSlot(LatheBE.TOOL_SLOT);
        assertEquals(1, ((ILathe.ILatheTool) tool.m_41720_()).getCustomDamage(tool));
        // One cut costs exactly 1000 kU, whatever was stored.
        assertEquals(stored - 1000, lathe.getKUBuffer());
    }
}

/*
 * Puts two item buffers side by side, with the second one east of the first. It fills the first
 * buffer's banks and gives it an ejector upgrade, then checks that the right bank moves into the
 * neighbour one slot per tick. The left bank stays where it is.
 */
package sviluppatore.ic2.machines2;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModLoader;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.Host;
import sviluppatore.ic2.core.block.machine.ItemBufferBE;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.Upgrade;

class ItemBufferTest {
    @Test
    void anEjectorPushesTheRightBankSidewaysOneSlotATick() {
        ModLoader host = Kit.reset();
        BlockPos pos = new BlockPos(50150, 64, 0);
        ItemBufferBE a = Host.place(pos, new ItemStack(IC2Registries.ITEM_BUFFER_ITEM.get()));
        ItemBufferBE b = Host.place(pos.m_122029_(), new ItemStack(IC2Registries.ITEM_BUFFER_ITEM.get()));
        ItemStack tin = new ItemStack(IC2Registries.TIN_ORE.get().m_5456_(), 64), copper = new ItemStack(IC2Registries.COPPER_ORE.get().m_5456_(), 10);
        // The stacks are copied so that tin and copper stay unchanged and can serve as the
        // expected values in the toString comparisons.
        a.getRightContent().setStackInSlot(0, tin.m_41777_());
        a.getRightContent().setStackInSlot(1, copper.m_41777_());
        a.getLeftContent().setStackInSlot(0, copper.m_41777_());
        // The pulling upgrade is refused in the upgrade slot, while the ejector below is accepted.
        assertFalse(a.getUpgradeSlot().isItemValid(0, UpgradeTest.upgrade(Upgrade.PULLING, 1)), "a buffer only produces items");
        a.getUpgradeSlot().setStackInSlot(0, UpgradeTest.upgrade(Upgrade.EJECTOR, 1));
        // After the first tick only slot 0 (64 tin) has moved, and slot 1 of the neighbour is
        // still empty.
        host.tick(1);
        assertEquals(tin.toString(), b.getRightContent().getStackInSlot(0).toString());
        assertTrue(b.getRightContent().getStackInSlot(1).m_41619_());
        // The second tick moves the 10 copper from slot 1 of the right bank.
        host.tick(1);
        assertEquals(copper.toString(), b.getRightContent().getStackInSlot(1).toString());
        // Three more ticks give the left bank time to move if it could.
        host.tick(3);
        // The left bank faces only up and down, where nothing takes items.
        assertEquals(copper.toString(), a.getLeftContent().getStackInSlot(0).toString());
        assertTrue(b.getLeftContent().getStackInSlot(0).m_41619_());
    }
}

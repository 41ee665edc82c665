/*
 * Links two teleporters with the linker item and powers a bat-box beside the sender. The bat-box
 * is set to the mode that gives a redstone signal, and item stacks are dropped on the sender. The
 * tests check that a stack only moves while the signal is on, that the energy cost follows the
 * weight and distance formula, and that a TNT entity beside the stack does not stop it. A third
 * test checks that a stack stays put and no energy is taken when the bat-box cannot pay, and that
 * breaking the target unlinks the sender.
 */
package sviluppatore.ic2.machines2;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModLoader;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.Host;
import sviluppatore.ic2.core.block.ITNTEntity;
import sviluppatore.ic2.core.block.machine.TeleporterBE;
import sviluppatore.ic2.core.block.wiring.BatBoxBE;
import sviluppatore.ic2.core.init.IC2Registries;

class TeleporterTest {
    /** The player uses the teleporter linker on one teleporter, then on the other. */
    static void link(BlockPos from, BlockPos to) {
        ModLoader host = Host.get();
        // Puts the linker in the player's main hand, so the two uses below are made with it.
        host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(IC2Registries.TELEPORTER_LINKER.get()));
        host.useOn(from, Direction.UP);
        host.useOn(to, Direction.UP);
    }

    /** The bat-box's mode 2 gives a redstone signal while it is neither empty nor full. */
    static void signal(BlockPos batBox) {
        ModLoader host = Host.get();
        // Opens the bat-box menu, presses button 0 twice and closes the menu, which leaves the
        // bat-box in mode 2.
        host.useOn(batBox, Direction.UP);
        host.player.f_36096_.m_6366_(host.player, 0);
        host.player.f_36096_.m_6366_(host.player, 0);
        host.player.m_6915_();
    }

    @Test
    void aPoweredLinkedTeleporterSendsAnItemStackPaidByTheBatBox() {
        ModLoader host = Kit.reset();
        // The target is 10 blocks east of the sender.
        BlockPos from = new BlockPos(50300, 64, 0), to = from.m_7918_(10, 0, 0);
        TeleporterBE teleporter = Host.place(from, new ItemStack(IC2Registries.TELEPORTER_ITEM.get()));
        TeleporterBE other = Host.place(to, new ItemStack(IC2Registries.TELEPORTER_ITEM.get()));
        // The bat-box is placed north of the sender.
        BatBoxBE batBox = Host.place(from.m_122012_(), new ItemStack(IC2Registries.BLOCK_ELECTRIC_ITEM.get()));
        batBox.addEnergy(20_000);
        link(from, to);
        assertEquals(to, teleporter.getTargetPos());
        assertEquals(from, other.getTargetPos());
        // The stack is dropped at the centre of the block above the sender.
        ItemEntity items = new ItemEntity(host.level, from.m_123341_() + 0.5, from.m_123342_() + 1, from.m_123343_() + 0.5, new ItemStack(IC2Registries.TIN_ORE.get().m_5456_(), 64));
        host.level.m_7967_(items);
        host.tick(3);
        // Three ticks without the signal leave the stack where it was.
        assertEquals(from.m_123341_() + 0.5, items.m_20185_(), 1e-9, "not moved without redstone");

        signal(from.m_122012_());
        host.tick(10);
        assertEquals(to.m_123341_() + 0.5, items.m_20185_(), 1e-9);
        assertEquals(to.m_123343_() + 0.5, items.m_20189_(), 1e-9);
        // Weight 100 (a full stack) over 10 blocks.
        assertEquals(20_000 - (int) (100 * Math.pow(20, 0.7) * 5), batBox.getStored());
    }

    @Test
    void aWeightlessEntityNearestTheCentreDoesNotHoldUpTheStack() {
        ModLoader host = Kit.reset();
        BlockPos from = new BlockPos(50400, 64, 0), to = from.m_7918_(10, 0, 0);
        Host.place(from, new ItemStack(IC2Registries.TELEPORTER_ITEM.get()));
        Host.place(to, new ItemStack(IC2Registries.TELEPORTER_ITEM.get()));
        BatBoxBE batBox = Host.place(from.m_122012_(), new ItemStack(IC2Registries.BLOCK_ELECTRIC_ITEM.get()));
        batBox.addEnergy(20_000);
        link(from, to);
        signal(from.m_122012_());
        ITNTEntity tnt = new ITNTEntity(IC2Registries.INDUSTRIAL_TNT_ENTITY.get(), host.level);
        // The TNT entity is given the value 1000 before it is placed.
        tnt.m_32085_(1000);
        // The TNT sits at the block corner above the sender, while the stack sits at the centre.
        tnt.m_6034_(from.m_123341_(), from.m_123342_() + 1, from.m_123343_());
        host.level.m_7967_(tnt);
        ItemEntity items = new ItemEntity(host.level, from.m_123341_() + 0.5, from.m_123342_() + 1, from.m_123343_() + 0.5, new ItemStack(IC2Registries.TIN_ORE.get().m_5456_(), 64));
        host.level.m_7967_(items);
        host.tick(10);
        assertEquals(to.m_123341_() + 0.5, items.m_20185_(), 1e-9);
        // Both entities are removed at the end.
        tnt.m_146870_();
        items.m_146870_();
    }

    @Test
    void tooLittleEnergyKeepsTheStackAndALostTargetUnlinks() {
        ModLoader host = Kit.reset();
        // Target five blocks east; the 1000 stored below is too little for a 64-item stack.
        BlockPos from = new BlockPos(50320, 64, 0), to = from.m_7918_(5, 0, 0);
        TeleporterBE teleporter = Host.place(from, new ItemStack(IC2Registries.TELEPORTER_ITEM.get()));
        Host.place(to, new ItemStack(IC2Registries.TELEPORTER_ITEM.get()));
        BatBoxBE batBox = Host.place(from.m_122012_(), new ItemStack(IC2Registries.BLOCK_ELECTRIC_ITEM.get()));
        batBox.addEnergy(1000);
        link(from, to);
        signal(from.m_122012_());
        ItemEntity items = new ItemEntity(host.level, from.m_123341_() + 0.5, from.m_123342_() + 1, from.m_123343_() + 0.5, new ItemStack(IC2Registries.TIN_ORE.get().m_5456_(), 64));
        host.level.m_7967_(items);
        host.tick(10);
        // The stack has not moved after 10 ticks, and the bat-box still holds all 1000.
        assertEquals(from.m_123341_() + 0.5, items.m_20185_(), 1e-9);
        assertEquals(1000, batBox.getStored());
        // m_6782_ on the sending teleporter's block returns 15 in this state.
        assertEquals(15, host.level.m_8055_(from).m_60734_().m_6782_(host.level.m_8055_(from), host.level, from));
        // Breaking the target and ticking once clears the sender's target.
        host.breakBlock(to);
        host.tick(1);
        assertFalse(teleporter.hasTarget());
        // The item entity is removed at the end.
        items.m_146870_();
    }
}

/*
 * Builds the item menu for a reactor fluid port: the 36 player inventory slots followed by one
 * upgrade slot taken from the port's block entity. The client constructor reads the port position
 * from the network buffer and looks the block entity up in the player's level, and both
 * constructors then share one slot layout. Shift-clicks move stacks between the player slots and
 * the upgrade slot, and getUpgradeHost hands the port to UpgradeMu callers.
 */
package sviluppatore.ic2.core.block.reactor;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import sviluppatore.ic2.core.block.invslot.UpgradeSlotItemHandler;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.upgrade.UpgradeMu;

public class ReactorFluidMu
extends AbstractContainerMenu
implements UpgradeMu {
    private static final int PLAYER_SLOT_COUNT = 36;
    /**
     * Menu index of the upgrade slot, which comes right after the 36 player slots.
     */
    private static final int MACHINE_SLOT = 36;
    protected ReactorFluidBE reactorFluid;

    public ReactorFluidMu(int containerId, Inventory playerInv, FriendlyByteBuf buffer) {
        this(containerId, playerInv, ReactorFluidMu.readPort(playerInv, buffer));
    }

    public ReactorFluidMu(int containerId, Inventory playerInv, ReactorFluidBE reactorFluid) {
        super((MenuType<?>)IC2Registries.REACTOR_FLUID_PORT_MENU.get(), containerId);
        int column;
        int row;
        this.reactorFluid = reactorFluid;
        // The order of these calls fixes the indices m_7648_ relies on, main inventory first with
        // inventory indices 9 to 35; for example row 1, column 2 uses inventory index 20, drawn at
        // 44, 102.
        for (row = 0; row < 3; ++row) {
            for (column = 0; column < 9; ++column) {
                this.m_38897_(new Slot(playerInv, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }
        // Hotbar slots use inventory indices 0 to 8 and take menu indices 27 to 35, on their own
        // row at y 142.
        for (column = 0; column < 9; ++column) {
            this.m_38897_(new Slot(playerInv, column, 8 + column * 18, 142));
        }
        this.m_38897_(new UpgradeSlotItemHandler(reactorFluid.getUpgradeSlot(), 0, 80, 43));
    }

    public boolean m_6875_(Player player) {
        // Refuses once the port reports m_58901_ or sits in a different level; otherwise the
        // m_20275_ value to the block centre, offset 0.5 on each axis, must not exceed 64.
        if (this.reactorFluid.m_58901_() || this.reactorFluid.m_58904_() != player.m_9236_()) {
            return false;
        }
        BlockPos pos = this.reactorFluid.m_58899_();
        return player.m_20275_((double)pos.m_123341_() + 0.5, (double)pos.m_123342_() + 0.5, (double)pos.m_123343_() + 0.5) <= 64.0;
    }

    public ItemStack m_7648_(Player player, int index) {
        if (index < 0 || index >= this.f_38839_.size()) {
            return ItemStack.f_41583_;
        }
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_() || !slot.m_8010_(player)) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();
        ItemStack orig = stack.m_41777_();
        // A stack from a player slot, index below 36, can go only to the single upgrade slot in
        // range 36 to 37; a stack in the upgrade slot is offered back to the player range 0 to 36
        // with the last flag true.
        if (index < 36) {
            if (!this.m_38903_(stack, 36, 37, false)) {
                return ItemStack.f_41583_;
            }
        } else if (!this.m_38903_(stack, 0, 36, true)) {
            return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        // An unchanged count means nothing moved, so f_41583_ is returned instead of the copy.
        if (stack.m_41613_() == orig.m_41613_()) {
            return ItemStack.f_41583_;
        }
        slot.m_142406_(player, stack);
        return orig;
    }

    protected static ReactorFluidBE readPort(Inventory playerInv, FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        return (ReactorFluidBE)playerInv.f_35978_.m_9236_().m_7702_(pos);
    }

    @Override
    public ReactorFluidBE getUpgradeHost() {
        return this.reactorFluid;
    }
}

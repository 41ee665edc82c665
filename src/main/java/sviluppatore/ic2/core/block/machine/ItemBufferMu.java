/*
 * Builds the container menu for an item buffer as 86 slots in fixed index ranges. Indices 0 to 35
 * are the player inventory, 36 to 59 the left grid, 60 to 83 the right grid, and 84 to 85 the
 * upgrade slots. The server constructor receives the entity directly; the byte-buffer constructor
 * reads a position and looks the entity up in the player's level. Shift-clicks move stacks between
 * the player range and the two grids. The menu stays open while the entity is not removed, is in
 * the player's level, and is within the 64.0 check.
 */
package sviluppatore.ic2.core.block.machine;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.items.SlotItemHandler;

import sviluppatore.ic2.core.block.invslot.UpgradeSlotItemHandler;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.upgrade.UpgradeMu;

public class ItemBufferMu extends AbstractContainerMenu implements UpgradeMu {
    /**
     * These constants mirror the slot ranges the constructor adds, in that order; m_7648_ uses the
     * same numbers as literals, so a change to the layout must update both.
     */
    private static final int PLAYER_SLOT_COUNT = 36;
    private static final int LEFT_SLOT_START = 36;
    private static final int RIGHT_SLOT_START = 60;
    private static final int UPGRADE_SLOT_START = 84;
    private static final int MENU_SLOT_COUNT = 86;
    protected ItemBufferBE itemBuffer;

    public ItemBufferMu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        this(containerId, playerInventory, readItemBuffer(playerInventory, buffer));
    }

    public ItemBufferMu(int containerId, Inventory playerInventory, ItemBufferBE itemBuffer) {
        super((MenuType) IC2Registries.ITEM_BUFFER_MENU.get(), containerId);
        this.itemBuffer = itemBuffer;

        int row;
        int column;
        int slot;
        for(row = 0; row < 3; ++row) {
            for(column = 0; column < 9; ++column) {
                // Main inventory rows use inventory indices 9 to 35; row 1, column 0 gives index
                // 18, drawn at x 8, y 168.
                this.m_38897_(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 150 + row * 18));
            }
        }

        for(row = 0; row < 9; ++row) {
            // The hotbar uses inventory indices 0 to 8 on a separate row at y 208, and becomes
            // menu slots 27 to 35.
            this.m_38897_(new Slot(playerInventory, row, 8 + row * 18, 208));
        }

        for(row = 0; row < 6; ++row) {
            for(column = 0; column < 4; ++column) {
                // Grid index runs row by row; row 2, column 3 gives slot 11 of the left handler,
                // drawn at x 62, y 54.
                slot = column + row * 4;
                this.m_38897_(new SlotItemHandler(itemBuffer.getLeftContent(), slot, 8 + column * 18, 18 + row * 18));
            }
        }

        for(row = 0; row < 6; ++row) {
            for(column = 0; column < 4; ++column) {
                slot = column + row * 4;
                // The right grid reuses indices 0 to 23, but in its own handler, shifted to x 98.
                this.m_38897_(new SlotItemHandler(itemBuffer.getRightContent(), slot, 98 + column * 18, 18 + row * 18));
            }
        }

        for(row = 0; row < 2; ++row) {
            // Adds two upgrade slots, indices 0 and 1 of the upgrade handler, at x 35 and x 125.
            this.m_38897_(new UpgradeSlotItemHandler(itemBuffer.getUpgradeSlot(), row, 35 + row * 90, 128));
        }

    }

    public boolean m_6875_(Player player) {
        // The menu becomes invalid as soon as the entity is removed or the player is in a
        // different level.
        if (!this.itemBuffer.m_58901_() && this.itemBuffer.m_58904_() == player.m_9236_()) {
            BlockPos pos = this.itemBuffer.m_58899_();
            return player.m_20275_((double)pos.m_123341_() + 0.5D, (double)pos.m_123342_() + 0.5D, (double)pos.m_123343_() + 0.5D) <= 64.0D;
        } else {
            return false;
        }
    }

    public ItemStack m_7648_(Player player, int index) {
        // Any index outside the 86 menu slots moves nothing.
        if (index >= 0 && index < 86) {
            Slot source = this.f_38839_.get(index);
            // An empty slot, or one the player may not take from, yields an empty result so
            // nothing moves.
            if (!source.m_6657_() || !source.m_8010_(player)) {
                return ItemStack.f_41583_;
            }
            ItemStack sourceStack = source.m_7993_();
            // Keeps the original stack so the count comparison below can tell whether anything
            // actually moved.
            ItemStack result = sourceStack.m_41777_();
            if (index < 36) {
                // Player slots merge only into the range 36 to 84, which leaves out the upgrade
                // slots at 84 and 85.
                if (!this.m_38903_(sourceStack, 36, 84, false)) {
                    return ItemStack.f_41583_;
                }
            } else if (!this.m_38903_(sourceStack, 0, 36, true)) {
                return ItemStack.f_41583_;
            }

            // A fully moved source is replaced with the empty stack; otherwise the slot is only
            // marked changed.
            if (sourceStack.m_41619_()) {
                source.m_5852_(ItemStack.f_41583_);
            } else {
                source.m_6654_();
            }

            // Returning empty when the count is unchanged stops vanilla from repeating the
            // shift-click on this slot.
            if (sourceStack.m_41613_() == result.m_41613_()) {
                return ItemStack.f_41583_;
            } else {
                source.m_142406_(player, sourceStack);
                return result;
            }
        } else {
            return ItemStack.f_41583_;
        }
    }

    protected static ItemBufferBE readItemBuffer(Inventory playerInventory, FriendlyByteBuf buffer) {
        // The position must be the one written by NetworkHooks.openScreen in ItemBufferBlock.
        BlockPos pos = buffer.m_130135_();
        BlockEntity blockEntity = playerInventory.f_35978_.m_9236_().m_7702_(pos);
        return (ItemBufferBE)blockEntity;
    }

    /**
     * Gives UpgradeMu access to the buffer behind this menu.
     */
    public ItemBufferBE getUpgradeHost() {
        return this.itemBuffer;
    }
}

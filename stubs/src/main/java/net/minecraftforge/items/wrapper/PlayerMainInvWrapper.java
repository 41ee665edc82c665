// Stand-in for the host's (Forge) class net.minecraftforge.items.wrapper.PlayerMainInvWrapper: only what the mod calls.
package net.minecraftforge.items.wrapper;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.items.ItemHandlerHelper;

/** The 36 main slots of a player's inventory as an item handler. */
public class PlayerMainInvWrapper implements IItemHandlerModifiable {
    protected final Inventory inventoryPlayer;

    public PlayerMainInvWrapper(Inventory inv) {
        this.inventoryPlayer = inv;
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        // An out-of-range slot makes the list throw here, while Forge's wrapper ignores such a
        // slot.
        inventoryPlayer.f_35974_.set(slot, stack);
    }

    @Override
    public int getSlots() {
        return inventoryPlayer.f_35974_.size();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return slot < 0 || slot >= getSlots() ? ItemStack.f_41583_ : inventoryPlayer.f_35974_.get(slot);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.m_41619_()) return ItemStack.f_41583_;
        ItemStack existing = getStackInSlot(slot);
        int limit = Math.min(getSlotLimit(slot), stack.m_41741_());
        if (!existing.m_41619_()) {
            if (!ItemHandlerHelper.canItemStacksStack(stack, existing)) return stack;
            limit -= existing.m_41613_();
        }
        if (limit <= 0) return stack;
        int moved = Math.min(limit, stack.m_41613_());
        // After an insert that moves items, Forge also sets the slot's pop time on the client or
        // broadcasts menu changes on the server; this stub does neither.
        if (!simulate) {
            if (existing.m_41619_()) setStackInSlot(slot, ItemHandlerHelper.copyStackWithSize(stack, moved));
            else existing.m_41764_(existing.m_41613_() + moved);
        }
        return moved == stack.m_41613_() ? ItemStack.f_41583_ : ItemHandlerHelper.copyStackWithSize(stack, stack.m_41613_() - moved);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack existing = getStackInSlot(slot);
        if (amount <= 0 || existing.m_41619_()) return ItemStack.f_41583_;
        int taken = Math.min(amount, existing.m_41613_());
        ItemStack out = ItemHandlerHelper.copyStackWithSize(existing, taken);
        if (!simulate) setStackInSlot(slot, taken == existing.m_41613_() ? ItemStack.f_41583_ : ItemHandlerHelper.copyStackWithSize(existing, existing.m_41613_() - taken));
        return out;
    }

    @Override
    public int getSlotLimit(int slot) {
        return 64;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return true;
    }
}

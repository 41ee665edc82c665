// Stand-in for the host's (Forge) class net.minecraftforge.items.wrapper.CombinedInvWrapper: only what the mod calls.
package net.minecraftforge.items.wrapper;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;

/** Joins several handlers into one, slots numbered one after the other. */
public class CombinedInvWrapper implements IItemHandlerModifiable {
    protected final IItemHandlerModifiable[] itemHandler;

    public CombinedInvWrapper(IItemHandlerModifiable... itemHandler) {
        this.itemHandler = itemHandler;
    }

    /** Index of the handler holding the combined slot, or -1. */
    protected int handlerIndex(int slot) {
        if (slot < 0) return -1;
        for (int i = 0; i < itemHandler.length; i++) {
            if (slot < itemHandler[i].getSlots()) return i;
            slot -= itemHandler[i].getSlots();
        }
        return -1;
    }

    protected int localSlot(int slot) {
        for (int i = 0; i < itemHandler.length && slot >= itemHandler[i].getSlots(); i++) slot -= itemHandler[i].getSlots();
        return slot;
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        int h = handlerIndex(slot);
        if (h >= 0) itemHandler[h].setStackInSlot(localSlot(slot), stack);
    }

    @Override
    public int getSlots() {
        // Sums the handlers' current sizes on every call, and handlerIndex and localSlot walk
        // those live sizes too, so resizing a handler later renumbers the slots after it; Forge
        // fixes the numbering and total once, in the constructor.
        int n = 0;
        for (IItemHandlerModifiable h : itemHandler) n += h.getSlots();
        return n;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        int h = handlerIndex(slot);
        return h < 0 ? ItemStack.f_41583_ : itemHandler[h].getStackInSlot(localSlot(slot));
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        int h = handlerIndex(slot);
        return h < 0 ? stack : itemHandler[h].insertItem(localSlot(slot), stack, simulate);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        int h = handlerIndex(slot);
        return h < 0 ? ItemStack.f_41583_ : itemHandler[h].extractItem(localSlot(slot), amount, simulate);
    }

    @Override
    public int getSlotLimit(int slot) {
        int h = handlerIndex(slot);
        return h < 0 ? 0 : itemHandler[h].getSlotLimit(localSlot(slot));
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        int h = handlerIndex(slot);
        return h >= 0 && itemHandler[h].isItemValid(localSlot(slot), stack);
    }
}

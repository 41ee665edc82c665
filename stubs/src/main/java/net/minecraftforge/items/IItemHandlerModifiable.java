// Stand-in for the host's (Forge) class net.minecraftforge.items.IItemHandlerModifiable: only what the mod calls.
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandlerModifiable extends IItemHandler {
    void setStackInSlot(int slot, ItemStack stack);
}

// Stand-in for the host's (Forge) class net.minecraftforge.common.extensions.IForgeItem: only what the mod calls.
package net.minecraftforge.common.extensions;

import net.minecraft.world.item.ItemStack;

/** Forge's per-item hooks that the mod reaches through this interface (the others sit on Item). */
public interface IForgeItem {
    default boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        return slotChanged || !ItemStack.m_150942_(oldStack, newStack);
    }

    default boolean shouldCauseBlockBreakReset(ItemStack oldStack, ItemStack newStack) {
        return !ItemStack.m_150942_(oldStack, newStack);
    }
}

// Stand-in for the host's (Minecraft) class net.minecraft.client.color.item.ItemColor: only what the mod calls.
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

/** Tint of an item layer. */
@FunctionalInterface
public interface ItemColor {
    int m_92671_(ItemStack stack, int tintIndex);
}

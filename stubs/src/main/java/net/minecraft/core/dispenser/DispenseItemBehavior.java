// Stand-in for the host's (Minecraft) class net.minecraft.core.dispenser.DispenseItemBehavior: only what the mod calls.
package net.minecraft.core.dispenser;

import net.minecraft.core.BlockSource;
import net.minecraft.world.item.ItemStack;

public interface DispenseItemBehavior {
    /** dispense: what the dispenser calls for its stack. */
    ItemStack m_6115_(BlockSource source, ItemStack stack);
}

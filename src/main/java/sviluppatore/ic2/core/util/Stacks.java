package sviluppatore.ic2.core.util;

import net.minecraft.world.item.ItemStack;

/**
 * Stack comparisons.
 */
public class Stacks {
    protected Stacks() {
    }

    /** Same item and same tag; the count is not compared. */
    public static boolean isStackEqual(ItemStack a, ItemStack b) {
        return ItemStack.m_150942_(a, b);
    }
}

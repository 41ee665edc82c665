/*
 * Nine-slot hand-held inventory for a toolbox stack; the only rule it adds is which stacks a slot
 * accepts.
 */
package sviluppatore.ic2.core.item.tool;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import sviluppatore.ic2.core.item.ItemKey;
import sviluppatore.ic2.core.item.Toolbox;

public class HandHeldToolbox extends HandHeldInventory {
    public static final int SIZE = 9;

    public HandHeldToolbox(Player player, Toolbox toolboxItem, ItemStack containerStack, int uid) {
        super(player, toolboxItem, containerStack, uid, SIZE);
    }

    @Override
    public boolean m_7013_(int slot, ItemStack stack) {
        // Refuses everything once invalidated, refuses empty stacks, and otherwise defers to
        // ItemKey.canBeStoredInToolbox.
        return !this.isInvalidated() && !stack.m_41619_() && ItemKey.canBeStoredInToolbox(stack);
    }
}

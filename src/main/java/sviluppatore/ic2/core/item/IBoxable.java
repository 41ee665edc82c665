/*
 * Declares whether a given stack may be stored in a toolbox.
 */
package sviluppatore.ic2.core.item;

import net.minecraft.world.item.ItemStack;

public interface IBoxable {
    public boolean canBeStoredInToolbox(ItemStack srcItem);
}

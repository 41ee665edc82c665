package sviluppatore.ic2.core.item;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Item rules that are decided by the item itself through the marker interfaces IBoxable and
 * IMetalArmor. Items without the interface never qualify.
 */
public class ItemKey {

    protected ItemKey() {
    }

    /**
     * True when the stack's item is IBoxable and accepts this stack into a toolbox.
     */
    public static boolean canBeStoredInToolbox(ItemStack stack) {
        return !stack.m_41619_() && stack.m_41720_() instanceof IBoxable boxable && boxable.canBeStoredInToolbox(stack);
    }

    /**
     * True when the stack's item is IMetalArmor and counts as metal for this wearer.
     */
    public static boolean isMetalArmor(ItemStack stack, Player player) {
        return !stack.m_41619_() && stack.m_41720_() instanceof IMetalArmor armor && armor.isMetalArmor(stack, player);
    }
}

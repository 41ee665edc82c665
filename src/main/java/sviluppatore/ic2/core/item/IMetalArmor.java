package sviluppatore.ic2.core.item;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Answers per stack and wearer whether the armor piece counts as metal.
 */
public interface IMetalArmor {
    public boolean isMetalArmor(ItemStack itemstack, Player player);
}

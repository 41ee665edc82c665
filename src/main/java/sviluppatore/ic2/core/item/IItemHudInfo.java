package sviluppatore.ic2.core.item;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Supplies the HUD text lines for the given stack.
 */
public interface IItemHudInfo {
    List<String> getHudInfo(ItemStack stack);
}

package sviluppatore.ic2.core.recipe;

import java.util.Map;

import net.minecraft.world.item.ItemStack;

/**
 * Weighted drop table of the scrap box.
 */
public interface IScrapBox {

	void addDrop(ItemStack drop, float weight);

	/**
	 * Rolls one drop; with consumeInput one box is taken from the input stack.
	 */
	ItemStack getDrop(ItemStack input, boolean consumeInput);

	/**
	 * Each drop with its chance, from 0 to 1.
	 */
	Map<ItemStack, Float> getDrops();
}

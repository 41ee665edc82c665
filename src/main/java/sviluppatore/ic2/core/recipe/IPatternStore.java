/*
 * Declares a store of pattern stacks: adding reports success, listing returns all.
 */
package sviluppatore.ic2.core.recipe;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public interface IPatternStore {
	boolean addPattern(ItemStack pattern);

	List<ItemStack> getPatterns();
}

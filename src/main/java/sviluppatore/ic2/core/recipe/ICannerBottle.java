/*
 * Declares a registry of recipes that combine a container ingredient and a fill ingredient, each
 * with a required amount, into one output stack, with lookup by input pair and a full listing.
 */
package sviluppatore.ic2.core.recipe;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

import org.jetbrains.annotations.Nullable;

public interface ICannerBottle {

	void addRecipe(Ingredient container, int containerSize, Ingredient fill, int fillSize, ItemStack output);

	@Nullable
	Entry getOutputFor(@Nullable ItemStack container, @Nullable ItemStack fill, boolean acceptTest, boolean reverse);

	List<Entry> getRecipes();

	record Entry(Ingredient container, int containerAmount, Ingredient fill, int fillAmount, ItemStack output) {
		/**
		 * Tests only the two ingredients; stack sizes are not compared with containerAmount or
		 * fillAmount here.
		 */
		public boolean matches(ItemStack container, ItemStack fill) {
			return this.container.test(container) && this.fill.test(fill);
		}
	}
}

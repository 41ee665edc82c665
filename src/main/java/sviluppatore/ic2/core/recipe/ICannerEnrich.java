/*
 * Declares a registry of recipes that turn a fluid plus some amount of an additive item into an
 * output fluid, with lookup by fluid and additive and a full listing.
 */
package sviluppatore.ic2.core.recipe;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraftforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

public interface ICannerEnrich {

	void addRecipe(FluidStack fluid, Ingredient additive, int additiveSize, FluidStack output);

	@Nullable
	Entry getOutputFor(@Nullable FluidStack fluid, @Nullable ItemStack additive, boolean acceptTest, boolean reverse);

	List<Entry> getRecipes();

	record Entry(FluidStack fluid, Ingredient additive, int additiveAmount, FluidStack output) {
		public boolean matches(FluidStack fluid, ItemStack additive) {
			// isFluidEqual compares fluid and tag but not amount, and the additive count is not
			// checked against additiveAmount here.
			return this.fluid.isFluidEqual(fluid) && this.additive.test(additive);
		}
	}
}

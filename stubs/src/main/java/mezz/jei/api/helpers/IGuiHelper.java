// Stand-in for the host's (JEI) class mezz.jei.api.helpers.IGuiHelper: only what the mod calls.
package mezz.jei.api.helpers;

import java.util.Set;
import java.util.function.Consumer;

import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.drawable.IDrawableAnimated;
import mezz.jei.api.gui.drawable.IDrawableStatic;
import mezz.jei.api.gui.ingredient.IRecipeSlotDrawable;
import mezz.jei.api.recipe.RecipeIngredientRole;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface IGuiHelper {
    IDrawableStatic createDrawable(ResourceLocation texture, int u, int v, int width, int height);
    IDrawable createDrawableItemStack(ItemStack stack);
    IDrawableAnimated createAnimatedDrawable(IDrawableStatic drawable, int ticksPerCycle, IDrawableAnimated.StartDirection startDirection, boolean inverted);
    IRecipeSlotDrawable createRecipeSlotDrawable(RecipeIngredientRole role, Consumer<IRecipeSlotBuilder> ingredients, Set<?> focusedIngredients, int ingredientCycleOffset);
}

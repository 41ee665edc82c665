// Stand-in for the host's (JEI) class mezz.jei.api.runtime.IIngredientManager: only what the mod calls.
package mezz.jei.api.runtime;

import java.util.Collection;

import mezz.jei.api.ingredients.IIngredientRenderer;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import net.minecraft.world.item.ItemStack;

public interface IIngredientManager {
    Collection<ItemStack> getAllItemStacks();
    <V> void removeIngredientsAtRuntime(IIngredientType<V> ingredientType, Collection<V> ingredients);
    <T> ITypedIngredient<T> normalizeTypedIngredient(ITypedIngredient<T> typedIngredient);
    <T> IIngredientRenderer<T> getIngredientRenderer(IIngredientType<T> ingredientType);
}

// Stand-in for the host's (JEI) class mezz.jei.api.recipe.IFocusFactory: only what the mod calls.
package mezz.jei.api.recipe;

import mezz.jei.api.ingredients.ITypedIngredient;

public interface IFocusFactory {
    <V> IFocus<V> createFocus(RecipeIngredientRole role, ITypedIngredient<V> typedIngredient);
}

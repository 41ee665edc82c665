// Stand-in for the host's (JEI) class mezz.jei.api.recipe.RecipeIngredientRole: only what the mod calls.
package mezz.jei.api.recipe;

public enum RecipeIngredientRole {
    INPUT, OUTPUT, CATALYST, RENDER_ONLY
}

// Stand-in for the host's (JEI) class mezz.jei.api.ingredients.IIngredientRenderer: only what the mod calls.
package mezz.jei.api.ingredients;

public interface IIngredientRenderer<T> {
}

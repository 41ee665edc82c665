// Stand-in for the host's (JEI) class mezz.jei.api.ingredients.IIngredientType: only what the mod calls.
package mezz.jei.api.ingredients;

public interface IIngredientType<T> {
}

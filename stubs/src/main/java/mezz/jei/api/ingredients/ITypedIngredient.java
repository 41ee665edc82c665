// Stand-in for the host's (JEI) class mezz.jei.api.ingredients.ITypedIngredient: only what the mod calls.
package mezz.jei.api.ingredients;

public interface ITypedIngredient<T> {
    IIngredientType<T> getType();
}

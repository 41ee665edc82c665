// Stand-in for the host's (JEI) class mezz.jei.api.ingredients.subtypes.UidContext: only what the mod calls.
package mezz.jei.api.ingredients.subtypes;

/** Why a subtype id is asked for: for the ingredient list, or for recipe matching. */
public enum UidContext {
    Ingredient, Recipe
}

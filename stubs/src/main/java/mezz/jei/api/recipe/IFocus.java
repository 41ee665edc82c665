// Stand-in for the host's (JEI) class mezz.jei.api.recipe.IFocus: only what the mod calls.
package mezz.jei.api.recipe;

public interface IFocus<V> {
}

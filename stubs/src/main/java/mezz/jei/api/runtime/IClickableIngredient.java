// Stand-in for the host's (JEI) class mezz.jei.api.runtime.IClickableIngredient: only what the mod calls.
package mezz.jei.api.runtime;

public interface IClickableIngredient<T> {
}

// Stand-in for the host's (JEI) class mezz.jei.api.gui.ingredient.IRecipeSlotsView: only what the mod calls.
package mezz.jei.api.gui.ingredient;

public interface IRecipeSlotsView {
}

// Stand-in for the host's (JEI) class mezz.jei.api.runtime.IJeiRuntime: only what the mod calls.
package mezz.jei.api.runtime;

import mezz.jei.api.helpers.IJeiHelpers;

public interface IJeiRuntime {
    IIngredientManager getIngredientManager();
    IJeiHelpers getJeiHelpers();
    IRecipesGui getRecipesGui();
}

// Stand-in for the host's (JEI) class mezz.jei.api.helpers.IJeiHelpers: only what the mod calls.
package mezz.jei.api.helpers;

import mezz.jei.api.recipe.IFocusFactory;

public interface IJeiHelpers {
    IGuiHelper getGuiHelper();
    IFocusFactory getFocusFactory();
}

// Stand-in for the host's (JEI) class mezz.jei.common.util.SafeIngredientUtil: only what the mod calls.
package mezz.jei.common.util;

import mezz.jei.api.ingredients.IIngredientRenderer;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.common.gui.JeiTooltip;

public final class SafeIngredientUtil {
    private SafeIngredientUtil() {}

    /** Adds an ingredient's rich tooltip lines; the stand-in adds none. */
    public static <T> void getRichTooltip(JeiTooltip tooltip, IIngredientManager ingredientManager, IIngredientRenderer<T> ingredientRenderer, ITypedIngredient<T> typedIngredient) {
    }
}

// Stand-in for the host's (JEI) class mezz.jei.gui.recipes.InteractiveIngredientGridTooltipComponent: only what the mod calls.
package mezz.jei.gui.recipes;

import java.util.List;
import java.util.Optional;

import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.common.gui.IngredientGridTooltipComponent;

/** Ingredient grid of a pinned tooltip; mouse handling is a no-op (nothing lies under the mouse). */
public class InteractiveIngredientGridTooltipComponent extends IngredientGridTooltipComponent {
    public InteractiveIngredientGridTooltipComponent(IGuiHelper guiHelper, List<ITypedIngredient<?>> ingredients) {
    }

    public void setMousePosition(int mouseX, int mouseY) {
    }

    public Optional<ITypedIngredient<?>> getTypedIngredientUnderMouse(double mouseX, double mouseY) {
        return Optional.empty();
    }

    public boolean startScrollbarDrag(double mouseX, double mouseY) {
        return false;
    }

    public void mouseDragged(double mouseY) {
    }

    public void stopScrollbarDrag() {
    }

    public void mouseScrolled(double delta) {
    }
}

// Stand-in for the host's (JEI) class mezz.jei.api.gui.handlers.IGuiClickableArea: only what the mod calls.
package mezz.jei.api.gui.handlers;

import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.runtime.IRecipesGui;
import net.minecraft.client.renderer.Rect2i;

public interface IGuiClickableArea {
    Rect2i getArea();
    boolean isTooltipEnabled();
    void onClick(IFocusFactory focusFactory, IRecipesGui recipesGui);
}

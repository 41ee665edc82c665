// Stand-in for the host's (JEI) class mezz.jei.common.gui.JeiTooltip: only what the mod calls.
package mezz.jei.common.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.datafixers.util.Either;

import mezz.jei.api.ingredients.IIngredientRenderer;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.runtime.IIngredientManager;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

/** Tooltip lines, text or components; drawing is a no-op. */
public class JeiTooltip {
    private final List<Either<FormattedText, TooltipComponent>> lines = new ArrayList<>();

    public void add(TooltipComponent component) {
        lines.add(Either.right(component));
    }

    public List<Either<FormattedText, TooltipComponent>> getLines() {
        return lines;
    }

    /**
     * JEI renders these lines as a tooltip at x, y, but this stub draws nothing.
     */
    public void draw(GuiGraphics guiGraphics, int x, int y) {
    }

    public <T> void draw(GuiGraphics guiGraphics, int x, int y, ITypedIngredient<T> typedIngredient, IIngredientRenderer<T> ingredientRenderer, IIngredientManager ingredientManager) {
    }
}

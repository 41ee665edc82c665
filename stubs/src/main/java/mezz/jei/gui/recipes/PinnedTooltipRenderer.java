// Stand-in for the host's (JEI) class mezz.jei.gui.recipes.PinnedTooltipRenderer: only what the mod calls.
package mezz.jei.gui.recipes;

import mezz.jei.common.gui.JeiTooltip;
import net.minecraft.client.gui.GuiGraphics;

/** Draws a pinned tooltip at a fixed anchor; drawing is a no-op. */
public class PinnedTooltipRenderer {
    public PinnedTooltipRenderer(int anchorX, int anchorY) {
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return false;
    }

    public void draw(GuiGraphics guiGraphics, JeiTooltip tooltip) {
    }
}

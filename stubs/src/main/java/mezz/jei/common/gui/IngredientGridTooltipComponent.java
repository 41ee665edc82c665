// Stand-in for the host's (JEI) class mezz.jei.common.gui.IngredientGridTooltipComponent: only what the mod calls.
package mezz.jei.common.gui;

import net.minecraft.world.inventory.tooltip.TooltipComponent;

/** A tooltip line holding a grid of ingredients. */
public class IngredientGridTooltipComponent implements TooltipComponent {
}

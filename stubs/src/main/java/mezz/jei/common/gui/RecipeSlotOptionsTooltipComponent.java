// Stand-in for the host's (JEI) class mezz.jei.common.gui.RecipeSlotOptionsTooltipComponent: only what the mod calls.
package mezz.jei.common.gui;

import mezz.jei.common.input.keys.IJeiKeyMappingInternal;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

/** Tooltip line hinting at the pause-cycling key. */
public class RecipeSlotOptionsTooltipComponent implements TooltipComponent {
    public RecipeSlotOptionsTooltipComponent(IJeiKeyMappingInternal pauseKey) {
    }
}

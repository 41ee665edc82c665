// Stand-in for the host's (JEI) class mezz.jei.api.gui.ingredient.IRecipeSlotDrawable: only what the mod calls.
package mezz.jei.api.gui.ingredient;

import java.util.Optional;
import java.util.stream.Stream;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.common.gui.JeiTooltip;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

public interface IRecipeSlotDrawable {
    Stream<ITypedIngredient<?>> getDisplayedIngredients();
    Optional<ItemStack> getDisplayedItemStack();
    void getTooltip(JeiTooltip tooltip);
    void drawTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY);
}

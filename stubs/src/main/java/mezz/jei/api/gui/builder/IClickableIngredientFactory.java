// Stand-in for the host's (JEI) class mezz.jei.api.gui.builder.IClickableIngredientFactory: only what the mod calls.
package mezz.jei.api.gui.builder;

import java.util.Optional;

import mezz.jei.api.runtime.IClickableIngredient;
import net.minecraft.world.item.ItemStack;

public interface IClickableIngredientFactory {
    IBuilder<ItemStack> createBuilder(ItemStack stack);

    interface IBuilder<V> {
        Optional<IClickableIngredient<V>> buildWithArea(int x, int y, int width, int height);
    }
}

// Stand-in for the host's (JEI) class mezz.jei.api.constants.VanillaTypes: only what the mod calls.
package mezz.jei.api.constants;

import mezz.jei.api.ingredients.IIngredientType;
import net.minecraft.world.item.ItemStack;

public final class VanillaTypes {
    public static final IIngredientType<ItemStack> ITEM_STACK = new IIngredientType<>() {
        @Override
        public String toString() {
            return "item_stack";
        }
    };

    private VanillaTypes() {}
}

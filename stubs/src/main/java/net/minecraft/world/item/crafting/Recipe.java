// Stand-in for the host's (Minecraft) class net.minecraft.world.item.crafting.Recipe: only what the mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface Recipe<C extends Container> {
    boolean m_5818_(C container, Level level);

    ItemStack m_5874_(C container, RegistryAccess access);

    boolean m_8004_(int width, int height);

    ItemStack m_8043_(RegistryAccess access);

    /** getRemainingItems: each slot's crafting remainder (bucket for a lava bucket, ...). */
    default NonNullList<ItemStack> m_7457_(C container) {
        NonNullList<ItemStack> list = NonNullList.m_122780_(container.m_6643_(), ItemStack.f_41583_);
        for (int i = 0; i < list.size(); i++) {
            ItemStack s = container.m_8020_(i);
            if (s.hasCraftingRemainingItem()) list.set(i, s.getCraftingRemainingItem());
        }
        return list;
    }

    default NonNullList<Ingredient> m_7527_() { return NonNullList.m_122779_(); }

    /** isSpecial */
    default boolean m_5598_() { return false; }

    /** showNotification */
    default boolean m_271738_() { return true; }

    default String m_6076_() { return ""; }

    ResourceLocation m_6423_();

    RecipeSerializer<?> m_7707_();

    RecipeType<?> m_6671_();

    /** isIncomplete: no ingredients, or one that stands for no item. */
    default boolean m_142505_() {
        NonNullList<Ingredient> list = m_7527_();
        return list.isEmpty() || list.stream().filter(i -> i != Ingredient.f_43901_).anyMatch(i -> i.m_43908_().length == 0);
    }
}

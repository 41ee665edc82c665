// Stand-in for the host's (JEI) class mezz.jei.api.registration.IExtraIngredientRegistration: only what the mod calls.
package mezz.jei.api.registration;

import java.util.Collection;

import net.minecraft.world.item.ItemStack;

public interface IExtraIngredientRegistration {
    void addExtraItemStacks(Collection<ItemStack> stacks);
}

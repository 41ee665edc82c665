package sviluppatore.ic2.core.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Items that keep their own wear ("custom damage") beside the vanilla damage value, such as the
 * reactor components and the steam turbine.
 */
public interface ICustomDamage {
    int getCustomDamage(ItemStack stack);

    int getMaxCustomDamage(ItemStack stack);

    void setCustomDamage(ItemStack stack, int customDamage);

    /**
     * Adds amount to the custom damage; src is the entity that causes the wear, if any. Returns
     * whether the damage was applied.
     */
    boolean applyCustomDamage(ItemStack stack, int amount, @Nullable LivingEntity src);
}

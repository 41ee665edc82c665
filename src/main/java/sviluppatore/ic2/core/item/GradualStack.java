/*
 * Keeps two damage values on each stack: a custom counter in advDmg bounded by maxCustomDamage,
 * and a vanilla Damage tag that setCustomDamage derives from it, so the bar out of 10000 follows
 * the custom value. applyCustomDamage adds to the stored counter and rewrites both tags.
 * validateStack is a hook that every accessor calls first; it does nothing unless a subclass
 * overrides it.
 */
package sviluppatore.ic2.core.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stack-scoped (mergeable) gradual-damage item.
 *
 * Strategy:
 * - Keep the "Damage" tag in the band 1 .. 9999 for the vanilla bar
 * - Store exact advanced damage in advDmg
 */
public class GradualStack extends Item implements ICustomDamage {

    /**
     * Upper bound used both to clamp the custom damage for the bar and as the divisor when scaling
     * it.
     */
    protected int maxCustomDamage;

    private static final String DAMAGE_TAG = "advDmg";

    /*
     * Sets the max stack size.
     *
     * The NO_REPAIR property blocks anvil repairing.
     * It does NOT modify the damage directly.
     */
    public GradualStack(Properties props, int aMaxCustomDamage, int aStackSize) {
        super(configure(props, aMaxCustomDamage, aStackSize));
        maxCustomDamage = aMaxCustomDamage;
    }

    /*
     * Vanilla damage bar
     */

    @Override
    public boolean isDamageable(@NotNull ItemStack stack) {
        validateStack(stack);
        return true;
    }

    @Override
    public int getMaxDamage(@NotNull ItemStack stack) {
        validateStack(stack);
        return 10000;
    }

    @Override
    public int getDamage(@NotNull ItemStack stack) {
        validateStack(stack);
        if (!stack.m_41782_()) return 0;
        return Math.max(0, stack.m_41783_().m_128451_("Damage"));
    }

    @Override
    public void setDamage(@NotNull ItemStack stack, int damage) {
        validateStack(stack);
        stack.m_41784_().m_128405_("Damage", Math.max(0, damage));
    }

    @Override
    public boolean isDamaged(@NotNull ItemStack stack) {
        validateStack(stack);
        // The threshold is above 1 because setCustomDamage never writes less than 1, so an unworn
        // stack whose Damage is 1 still reads as undamaged.
        return getDamage(stack) > 1;
    }

    @Override
    public boolean m_142522_(@NotNull ItemStack stack) {
        validateStack(stack);
        return true;
    }

    /*
     * Stack-scoped interface (CAN BE MERGED)
     */

    @Override
    public int getCustomDamage(@NotNull ItemStack stack) {
        validateStack(stack);
        CompoundTag tag = stack.m_41784_();
        // Reading a missing key yields 0, so a fresh stack starts with no custom damage.
        return tag.m_128451_(DAMAGE_TAG);
    }

    @Override
    public int getMaxCustomDamage(@NotNull ItemStack stack) {
        validateStack(stack);
        return maxCustomDamage;
    }

    @Override
    public void setCustomDamage(@NotNull ItemStack stack, int customDamage) {
        validateStack(stack);

        CompoundTag tag = stack.m_41784_();
        // The raw value is stored before clamping, so advDmg may lie outside 0..maxCustomDamage
        // while the bar stays in range.
        tag.m_128405_(DAMAGE_TAG, customDamage);

        double normalized = customDamage;

        normalized = Math.max(0d, Math.min(normalized, maxCustomDamage));

        int maxUsableDamage = 9998;

        // Maps 0..maxCustomDamage onto 1..9999. With maxCustomDamage 100, custom damage 0 gives 1,
        // 50 gives 1 + (int) (0.5 * 9998) = 5000, and 100 gives 9999.
        int vanillaDamage =
                1 + (int) (normalized / maxCustomDamage * maxUsableDamage);

        setDamage(stack, vanillaDamage);
    }

    @Override
    public boolean applyCustomDamage(
            @NotNull ItemStack stack,
            int aAmount,
            @Nullable LivingEntity src
    ) {
        validateStack(stack);
        setCustomDamage(stack, getCustomDamage(stack) + aAmount);
        return true;
    }

    /*
     * Helpers
     */

    protected static Properties configure(Properties props, int aMaxCustomDamage, int aStackSize) {
        return props.m_41487_(aStackSize).setNoRepair();
    }

    protected void validateStack(@NotNull ItemStack stack) {
        // no-op by default
    }
}

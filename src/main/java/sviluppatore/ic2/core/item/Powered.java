/*
 * Defines how items report energy capacity, transfer limit and tier. It also keeps charge changes
 * from restarting held-item animations or block breaking.
 */
package sviluppatore.ic2.core.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.extensions.IForgeItem;

/**
 * Common item-side energy contract.
 */
public interface Powered extends IForgeItem {
    String ENERGY_CHARGE_TAG = "charge";

    int getEnergyCapacity(ItemStack stack);

    int getEnergyTransferLimit(ItemStack stack);

    int getEnergyTier(ItemStack stack);

    default boolean canProvideEnergy(ItemStack stack) {
        return false;
    }

    @Override
    default boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Counts two stacks as the same item if the item matches and their tags match apart from
        // the charge key. As a result, charging or draining alone does not replay the equip
        // animation.
        return !ItemStack.m_41656_(oldStack, newStack) || !sameNonEnergyTag(oldStack, newStack);
    }

    @Override
    default boolean shouldCauseBlockBreakReset(ItemStack oldStack, ItemStack newStack) {
        return !ItemStack.m_41656_(oldStack, newStack) || !sameNonEnergyTag(oldStack, newStack);
    }

    /**
     * Works on copies so the stacks' real tags are never changed. A missing tag is treated as
     * empty, so a stack with no tag equals one whose tag holds only a charge.
     */
    private static boolean sameNonEnergyTag(ItemStack first, ItemStack second) {
        CompoundTag firstTag = first.m_41783_();
        CompoundTag secondTag = second.m_41783_();
        if (firstTag == null && secondTag == null) {
            return true;
        }
        CompoundTag firstCopy = firstTag == null ? new CompoundTag() : firstTag.m_6426_();
        CompoundTag secondCopy = secondTag == null ? new CompoundTag() : secondTag.m_6426_();
        firstCopy.m_128473_(ENERGY_CHARGE_TAG);
        secondCopy.m_128473_(ENERGY_CHARGE_TAG);
        return firstCopy.equals(secondCopy);
    }
}

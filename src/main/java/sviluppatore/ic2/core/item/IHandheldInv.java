/*
 * Gives items that open a handheld inventory default uid handling. The uid is read and written
 * through HandHeldInventory's static helpers. isSameContainer matches a stack only when it is
 * non-null and non-empty, is the implementing item, and carries the given uid.
 */
package sviluppatore.ic2.core.item;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import sviluppatore.ic2.core.item.tool.HandHeldInventory;

public interface IHandheldInv<T extends HandHeldInventory> {
    T getInventory(Player player, ItemStack stack);

    default int assignUid(ItemStack stack, RandomSource random) {
        validateStack(stack);
        // Draws a random int as the new uid and writes it to the stack before returning it.
        int uid = random.m_188502_();
        this.setUid(stack, uid);
        return uid;
    }

    default int getUid(ItemStack stack) {
        validateStack(stack);
        return HandHeldInventory.getUid(stack);
    }

    default void setUid(ItemStack stack, int uid) {
        validateStack(stack);
        HandHeldInventory.setUid(stack, uid);
    }

    default boolean isSameContainer(ItemStack stack, int uid) {
        return stack != null
                && !stack.m_41619_()
                && stack.m_150930_(this.getContainerItem())
                && HandHeldInventory.hasUid(stack, uid);
    }

    private Item getContainerItem() {
        // An implementer that is not an Item falls back to Items.f_41852_ for the item comparison.
        return (this instanceof Item item) ? item : Items.f_41852_;
    }

    private void validateStack(ItemStack stack) {
    }
}

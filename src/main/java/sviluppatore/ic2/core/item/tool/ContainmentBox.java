/*
 * Hand-held inventory of SIZE (12) slots that accepts only non-empty stacks tagged
 * ic2:radioactive_items, and accepts nothing after the inventory is invalidated.
 */
package sviluppatore.ic2.core.item.tool;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import sviluppatore.ic2.core.item.Containment;

public class ContainmentBox extends HandHeldInventory {

    public static final int SIZE = 12;

    public static final TagKey<Item> RADIOACTIVE_ITEMS = ItemTags.create(new ResourceLocation("ic2", "radioactive_items"));

    public ContainmentBox(Player player, Containment containmentBoxItem, ItemStack containerStack, int uid) {
        super(player, containmentBoxItem, containerStack, uid, SIZE);
    }

    @Override
    public boolean m_7013_(final int index, final ItemStack stack) {
        // The checks short-circuit in order, so an invalidated box rejects every stack before the
        // tag lookup runs.
        return !this.isInvalidated() &&
        !stack.m_41619_() &&
        stack.m_204117_(RADIOACTIVE_ITEMS);
    }
}

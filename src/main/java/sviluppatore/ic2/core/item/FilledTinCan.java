/*
 * Eats filled tin cans in bulk. One use takes as many cans from the stack as the food level lacks
 * below 20, passes that count to foodData.m_38707_, and puts the same number of empty tin cans
 * into the main inventory. Room for the empty cans is checked before anything changes, so nothing
 * is eaten when they cannot be stored.
 */
package sviluppatore.ic2.core.item;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

import sviluppatore.ic2.core.init.IC2Registries;

public class FilledTinCan extends Item {
    public FilledTinCan(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        FoodData foodData = player.m_36324_();

        if (!foodData.m_38721_()) {
            return InteractionResultHolder.m_19098_(stack);
        }
        if (level.f_46443_) {
            return InteractionResultHolder.m_19090_(stack);
        }

        // Example: a food level of 14 gives neededFood 6, so a stack of 10 cans loses 6; a stack
        // of 3 loses all 3.
        int neededFood = 20 - foodData.m_38702_();
        int consumed = Math.min(stack.m_41613_(), neededFood);
        if (consumed <= 0) {
            return InteractionResultHolder.m_19098_(stack);
        }

        Inventory inventory = player.m_150109_();
        ItemStack returnedStack = new ItemStack((ItemLike) IC2Registries.TIN_CAN.get(), consumed);
        // This check comes before the food, inventory and stack are touched, so a refusal leaves
        // all three unchanged.
        if (!canStoreReturnedTinCans(inventory, returnedStack)) {
            return InteractionResultHolder.m_19098_(stack);
        }

        foodData.m_38707_(consumed, consumed);
        storeReturnedTinCans(inventory, returnedStack);
        stack.m_41774_(consumed);

        inventory.m_6596_();
        player.f_36096_.m_38946_();

        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.m_6330_(IC2Registries.EAT_SOUND.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        }
        return InteractionResultHolder.m_19096_(stack);
    }

    /**
     * Accepts at the first slot that is empty, or that holds a matching stack with room for the
     * whole returned count. Room spread over several partial stacks is not added up.
     */
    protected static boolean canStoreReturnedTinCans(Inventory inventory, ItemStack returnedStack) {
        for (int i = 0; i < inventory.f_35974_.size(); i++) {
            ItemStack stack = inventory.f_35974_.get(i);
            if (stack.m_41619_())
                return true;

            // A slot's limit is the smaller of the inventory's cap and the stack's own cap.
            int maxStackSize = Math.min(inventory.m_6893_(), stack.m_41741_());
            if (ItemStack.m_150942_(stack, returnedStack) && stack.m_41613_() + returnedStack.m_41613_() <= maxStackSize)
                return true;
        }

        return false;
    }

    /**
     * First tops up matching stacks in slot order. Whatever is left goes, as one stack, into the
     * first empty slot. Example: 6 cans with a matching stack of 60 under a cap of 64 puts 4 there
     * and 2 in an empty slot.
     */
    protected static void storeReturnedTinCans(Inventory inventory, ItemStack returnedStack) {
        int remaining = returnedStack.m_41613_();

        for (int i = 0; i < inventory.f_35974_.size() && remaining > 0; i++) {
            ItemStack stack = inventory.f_35974_.get(i);
            if (!ItemStack.m_150942_(stack, returnedStack))
                continue;

            int maxStackSize = Math.min(inventory.m_6893_(), stack.m_41741_());
            int moved = Math.min(remaining, maxStackSize - stack.m_41613_());
            if (moved > 0) {
                stack.m_41769_(moved);
                remaining -= moved;
            }
        }

        if (remaining <= 0)
            return;

        for (int i = 0; i < inventory.f_35974_.size(); i++) {
            if (inventory.f_35974_.get(i).m_41619_()) {
                inventory.f_35974_.set(i, returnedStack.m_255036_(remaining));
                return;
            }
        }
    }
}

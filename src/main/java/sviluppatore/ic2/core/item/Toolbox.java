/*
 * A portable container item whose use opens a menu over the inventory stored in the held stack. On
 * use it checks that the stack really sits in the slot its hand maps to. On the server it then
 * assigns the stack an id and opens a ToolboxMu with that slot and id, sending both to the client.
 * getInventory wraps a stack and its id in a HandHeldToolbox, and isSameToolbox lets callers
 * confirm a stack still carries the id they opened with.
 */
package sviluppatore.ic2.core.item;

import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

import sviluppatore.ic2.core.item.tool.HandHeldToolbox;
import sviluppatore.ic2.core.item.tool.ToolboxMu;

/**
 * Item base: Cassetta degli Attrezzi Portatile.
 * 
 * @see IHandheldInv
 * @see ToolboxMu
 */
public class Toolbox extends Item implements IHandheldInv<HandHeldToolbox> {

    public Toolbox(Item.Properties properties) {
        super(properties);
    }

    // ========== IHandheldInv Implementation ==========

    @Override
    public HandHeldToolbox getInventory(Player player, ItemStack stack) {
        // The subclass hook runs first, so an override can act on the stack before it is wrapped.
        validateStack(stack);
        return new HandHeldToolbox(player, this, stack, getUid(stack));
    }

    public boolean isSameToolbox(ItemStack stack, int uid) {
        return isSameContainer(stack, uid);
    }

    // ========== Right Click Handling ==========

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        Inventory inv = player.m_150109_();
        // Slot 40 is the offhand slot
        int sourceInventorySlot = hand == InteractionHand.MAIN_HAND ? inv.f_35977_ : 40;
        // An identity check: if the hand's stack is not the very object in the mapped slot, the
        // use passes and no menu opens.
        if (inv.m_8020_(sourceInventorySlot) != stack) {
            return InteractionResultHolder.m_19098_(stack);
        }

        if (player instanceof ServerPlayer serverPlayer) {
            // A new id is assigned from the level's random source each time the menu opens.
            int uid = assignUid(stack, level.m_213780_());
            Component title = Component.m_237115_(m_5524_());
            NetworkHooks.openScreen(serverPlayer,
                    new SimpleMenuProvider(
                            (containerId, playerInventory, p) -> new ToolboxMu(containerId, playerInventory,
                                    sourceInventorySlot, uid),
                            title),
                    (Consumer<FriendlyByteBuf>) data -> {
                        // The slot is written first and the uid second, and whoever reads this
                        // buffer must read them in the same order.
                        data.m_130130_(sourceInventorySlot);
                        data.writeInt(uid);
                    });
        }

        // The menu opens only for a ServerPlayer; the result is built from level.f_46443_ either
        // way.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    protected void validateStack(ItemStack stack) {
        // Hook for subclasses; does nothing by default.
    }
}

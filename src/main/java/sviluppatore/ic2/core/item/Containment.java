/*
 * An item that opens a containment menu tied to the slot it was used from. On use, it checks that
 * the held stack is the very object in the selected hotbar slot (main hand) or slot 40 (off hand).
 * Then, on the server, it gets a uid for the stack and opens a ContainmentMu built from that slot
 * and uid, and writes the same two values to the screen buffer for the client. getInventory builds
 * a ContainmentBox from the stack's uid after validateStack runs.
 */
package sviluppatore.ic2.core.item;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

import sviluppatore.ic2.core.item.tool.ContainmentBox;
import sviluppatore.ic2.core.item.tool.ContainmentMu;

public class Containment extends Item implements IHandheldInv<ContainmentBox> {

    public Containment(Properties properties) {
        super(properties);
    }

    @Override
    public ContainmentBox getInventory(Player player, ItemStack containerStack) {
        validateStack(containerStack);
        return new ContainmentBox(player, this, containerStack, this.getUid(containerStack));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack containerStack = player.m_21120_(hand);
        Inventory inventory = player.m_150109_();
        int slot = hand == InteractionHand.MAIN_HAND ? inventory.f_35977_ : 40;
        // This is a reference comparison: the menu is bound to this slot index, so the use passes
        // unless that slot holds exactly the used stack.
        if (inventory.m_8020_(slot) != containerStack) {
            return InteractionResultHolder.m_19098_(containerStack);
        }

        if (player instanceof ServerPlayer serverPlayer) {
            int uid = this.assignUid(containerStack, level.m_213780_());
            Component title = Component.m_237115_(this.m_5524_());
            MenuProvider provider = new SimpleMenuProvider(
                    (containerId, playerInventory, ownerPlayer) ->
                            new ContainmentMu(containerId, playerInventory, slot, uid),
                    title
            );
            NetworkHooks.openScreen(serverPlayer, provider, buf -> {
                // The slot goes out as a var-int and the uid as a plain int; the client must read
                // them back in this order and format.
                buf.m_130130_(slot);
                buf.writeInt(uid);
            });
        }

        return InteractionResultHolder.m_19092_(containerStack, level.f_46443_);
    }

    /**
     * An empty hook that getInventory calls before building each inventory; subclasses can
     * override it to check the stack.
     */
    protected void validateStack(ItemStack stack) {
    }

}

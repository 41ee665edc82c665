/*
 * Handheld item that, when used on a block the energy net knows, opens a meter menu bound to that
 * block entity. onItemUseFirst works only in a ServerLevel with a ServerPlayer. It checks that the
 * used stack sits in the hand's slot, gives the stack a uid, and writes the slot and uid into the
 * open-screen buffer, so MeterMu can rebuild the same MeterInventory from them. getInventory
 * builds that MeterInventory from the stack's current uid.
 */
package sviluppatore.ic2.core.item.tool;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraftforge.network.NetworkHooks;

import sviluppatore.ic2.core.block.EnergyNetBE;
import sviluppatore.ic2.core.energy.EnergyNetEvents;
import sviluppatore.ic2.core.item.IBoxable;
import sviluppatore.ic2.core.item.IHandheldInv;

public class Meter extends Item implements IBoxable, IHandheldInv<MeterInventory> {

    public Meter(final Properties properties) {
        super(properties);
    }

    @Override
    public MeterInventory getInventory(final Player player, final ItemStack stack) {
        // The validateStack hook runs before the inventory is built, so an override can reject the
        // stack first.
        validateStack(stack);
        return new MeterInventory(player, this, stack, getUid(stack));
    }

    @Override
    public InteractionResult onItemUseFirst(final ItemStack stack, final UseOnContext ctx) {
        validateStack(stack);

        // Any other kind of level, or a player that is not a ServerPlayer, falls through to PASS
        // at the end.
        if (ctx.m_43725_() instanceof final ServerLevel world) {
            final Player player = ctx.m_43723_();
            if (player instanceof final ServerPlayer p) {
                final EnergyNetBE be =
                        EnergyNetEvents.get(world).getNetwork().getBlockEntity(ctx.m_8083_());
                // A null result means the energy network has no entity at that position; the
                // player is then sent a text message instead of a menu.
                if (be != null) {
                    final Inventory playerInv = p.m_150109_();
                    // 40 is the offhand slot
                    final int sourceInventorySlot = (ctx.m_43724_() == InteractionHand.MAIN_HAND ? playerInv.f_35977_ : 40);
                    // This is an identity check, not an equality check: the stack in hand must be
                    // the very object stored in the slot, so the menu's slot index points at this
                    // meter.
                    if (playerInv.m_8020_(sourceInventorySlot) != stack) {
                        return InteractionResult.PASS;
                    }
                    // The same uid is given to the server menu and written into the buffer, so
                    // both sides tie the menu to this stack.
                    final int uid = assignUid(stack, world.m_213780_());

                    final Component title = Component.m_237115_(this.m_5524_());
                    NetworkHooks.openScreen(
                            p,
                            new SimpleMenuProvider(
                                    (id, inv, pl) -> {
                                        // Only this server-built menu gets a target; the menu
                                        // built from the buffer never calls setTarget here.
                                        final MeterMu mu = new MeterMu(id, inv, sourceInventorySlot, uid);
                                        mu.setTarget(be);
                                        return mu;
                                    },
                                    title), buf -> {
                                // Must stay in the order MeterMu reads it: slot first, then uid.
                                buf.m_130130_(sourceInventorySlot);
                                buf.writeInt(uid);
                            }
                    );
                } else {
                    p.m_5661_(Component.m_237113_("Not an energy net tile"), false);
                }

                // CONSUME is returned whenever a ServerPlayer is present, whether or not a menu
                // opened.
                return InteractionResult.CONSUME;
            }
        }
        return InteractionResult.PASS;
    }

    @Override
    public boolean canBeStoredInToolbox(final ItemStack itemStack) {
        return true;
    }

    /**
     * Does nothing in this class; both getInventory and onItemUseFirst call it first.
     */
    protected void validateStack(final ItemStack stack) {
    }

}

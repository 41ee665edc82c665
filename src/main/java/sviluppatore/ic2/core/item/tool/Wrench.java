package sviluppatore.ic2.core.item.tool;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.item.IBoxable;

/**
 * Turns and picks up IWrenchable blocks. A click turns the block to face the clicked side (with
 * sneak, the opposite side); where it cannot turn that way, or while the alt key is held, the block
 * is picked up. Each use costs one point of wear.
 */
public class Wrench extends Item implements IBoxable {
    public static final int MAX_DAMAGE = 120;

    /**
     * The alt key per player, on both sides (set by the client key handler and the server packet).
     * Weak keys so a player object is never kept alive; every access holds the map's lock.
     */
    private static final Map<Player, Boolean> ALT_KEY_STATES = new WeakHashMap<>();

    public Wrench(Item.Properties properties) {
        super(properties.m_41503_(MAX_DAMAGE));
    }

    public static void setAltKeyDown(Player player, boolean down) {
        synchronized (ALT_KEY_STATES) {
            if (down) {
                ALT_KEY_STATES.put(player, true);
            } else {
                ALT_KEY_STATES.remove(player);
            }
        }
    }

    public static boolean isAltKeyDown(Player player) {
        synchronized (ALT_KEY_STATES) {
            return ALT_KEY_STATES.containsKey(player);
        }
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        Level level = context.m_43725_();
        Player player = context.m_43723_();
        BlockPos pos = context.m_8083_();
        BlockEntity be = level.m_7702_(pos);
        if (player == null || !(be instanceof IWrenchable wrenchable) || !canTakeDamage(stack, 1)) {
            return InteractionResult.PASS;
        }

        Direction side = player.m_6144_() ? context.m_43719_().m_122424_() : context.m_43719_();
        boolean turn = !isAltKeyDown(player) && wrenchable.wrenchCanSetFacing(player, side.m_122411_());
        if (!turn && !wrenchable.wrenchCanRemove(player)) {
            return InteractionResult.PASS;
        }

        // The client only reports success; the server turns or removes the block and pays.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }

        if (turn) {
            wrenchable.setFacing((short) side.m_122411_());
        } else {
            removeBlock(stack, level, pos, wrenchable, player);
        }

        damage(stack, 1, player);
        return InteractionResult.SUCCESS;
    }

    /**
     * With the block's drop rate as chance (always in lossless mode) the block's wrench drop comes
     * out; otherwise the block breaks with its plain drops.
     */
    protected void removeBlock(ItemStack stack, Level level, BlockPos pos, IWrenchable wrenchable, Player player) {
        if (level.f_46441_.m_188501_() < getDropRate(stack, wrenchable)) {
            ItemStack drop = wrenchable.getWrenchDrop(player);
            level.m_7471_(pos, false);
            if (drop != null) {
                Block.m_49840_(level, pos, drop);
            }
        } else {
            level.m_46953_(pos, true, player);
        }
    }

    protected float getDropRate(ItemStack stack, IWrenchable wrenchable) {
        return wrenchable.getWrenchDropRate();
    }

    /**
     * True when the wrench has at least amount durability points left.
     */
    public boolean canTakeDamage(ItemStack stack, int amount) {
        return stack.m_41776_() - stack.m_41773_() >= amount;
    }

    public void damage(ItemStack stack, int amount, Player player) {
        EquipmentSlot slot = player.m_21206_() == stack ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND;
        stack.m_41622_(amount, player, user -> user.m_21166_(slot));
    }

    @Override
    public boolean canBeStoredInToolbox(ItemStack stack) {
        return stack.m_150930_(this);
    }
}

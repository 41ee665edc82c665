/*
 * Energy-powered treetap on BaseEnergy with a fixed capacity, transfer limit and tier.
 * Right-clicking rubber wood spends OPERATION_ENERGY_COST per resin extraction, and breaking a
 * block draws the same cost. The item sets a max damage of DISPLAY_MAX_DAMAGE but reports itself
 * as not damageable. getDisplayDamage turns stored energy into a damage figure, and both bar
 * methods derive their values from that figure. In the main hand the item adds a flat attack
 * bonus.
 */
package sviluppatore.ic2.core.item.tool;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.block.RubberWoodBlock;
import sviluppatore.ic2.core.item.BaseEnergy;
import sviluppatore.ic2.core.item.IBoxable;

/**
 * Electric treetap that extracts resin from rubber wood and acts as a low-power melee weapon.
 */
public class ElectricTreetap extends BaseEnergy implements IBoxable {
    /**
     * Used both as the max damage set on the properties and as the divisor for the bar
     * calculations.
     */
    public static final int DISPLAY_MAX_DAMAGE = 27;
    public static final int ENERGY_CAPACITY = 10_000;
    public static final int ENERGY_TRANSFER_LIMIT = 100;
    public static final int ENERGY_TIER = 1;
    public static final int OPERATION_ENERGY_COST = 50;
    private static final double ATTACK_DAMAGE = 2.0D;

    public ElectricTreetap(Item.Properties properties) {
        // setNoRepair is applied along with the max damage, and the trailing false is forwarded
        // unchanged to BaseEnergy.
        super(properties.m_41503_(DISPLAY_MAX_DAMAGE).setNoRepair(),
                ENERGY_CAPACITY, ENERGY_TRANSFER_LIMIT, ENERGY_TIER, false);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        ItemStack stack = context.m_43722_();
        Player player = context.m_43723_();

        if (player == null || !stack.m_150930_(this)) {
            return InteractionResult.PASS;
        }

        // Energy is checked before the block is looked up, so an uncharged tap passes on every
        // block.
        if (!canUseEnergy(stack, OPERATION_ENERGY_COST)) {
            return InteractionResult.PASS;
        }

        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        BlockState state = level.m_8055_(pos);
        if (!(state.m_60734_() instanceof RubberWoodBlock)) {
            return InteractionResult.PASS;
        }

        // When level.f_46443_ is true, nothing is extracted; the method reports SUCCESS only if
        // the clicked face matches the resin state's direction and that state is wet or dry.
        if (level.f_46443_) {
            RubberWoodBlock.ResinState resinState = state.m_61143_(RubberWoodBlock.RESIN_STATE);
            boolean sameFace = resinState.getDirection() == context.m_43719_();
            return sameFace && (resinState.isWet() || resinState.isDry())
                    ? InteractionResult.SUCCESS
                    : InteractionResult.PASS;
        }

        // Extraction is left to Treetap.attemptExtract, and energy is spent only after it
        // succeeds.
        if (!Treetap.attemptExtract(player, level, pos, context.m_43719_())) {
            return InteractionResult.PASS;
        }

        // If the draw fails after a successful extraction, the result is PASS rather than CONSUME.
        if (!useEnergy(stack, OPERATION_ENERGY_COST)) {
            return InteractionResult.PASS;
        }

        return InteractionResult.CONSUME;
    }

    @Override
    public boolean m_6813_(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity miningEntity) {
        if (!stack.m_150930_(this)) {
            return false;
        } else {
            // Same rule as the electric tool base: energy is drawn only when level.f_46443_ is
            // false and the block's m_60800_ value is non-zero, and true is returned either way.
            if (!level.f_46443_ && state.m_60800_(level, pos) != 0.0F) {
                useEnergy(stack, OPERATION_ENERGY_COST);
            }
            return true;
        }
    }

    @Override
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        return stack.m_150930_(this);
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        // Only the main-hand slot on this item gets the flat ADDITION of ATTACK_DAMAGE (2.0) to
        // Attributes.f_22281_; other slots use the inherited modifiers.
        if (slot == EquipmentSlot.MAINHAND && stack.m_150930_(this)) {
            return ImmutableMultimap.of(
                    Attributes.f_22281_,
                    new AttributeModifier(f_41374_, "Tool modifier", ATTACK_DAMAGE,
                            AttributeModifier.Operation.ADDITION)
            );
        }
        return super.getAttributeModifiers(slot, stack);
    }

    @Override
    public boolean isDamageable(ItemStack stack) {
        // Returning false here keeps DISPLAY_MAX_DAMAGE as a display scale rather than real wear.
        return false;
    }

    @Override
    public boolean m_6832_(ItemStack toRepair, ItemStack repairWith) {
        return false;
    }

    @Override
    public boolean m_8120_(ItemStack stack) {
        return false;
    }

    @Override
    public boolean isBookEnchantable(ItemStack stack, ItemStack book) {
        return false;
    }

    @Override
    public boolean canBeStoredInToolbox(ItemStack stack) {
        return stack != null && stack.m_150930_(this);
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        return stack.m_150930_(this);
    }

    @Override
    public int m_142158_(ItemStack stack) {
        if (!stack.m_150930_(this)) {
            return 0;
        }
        int displayDamage = getDisplayDamage(stack);
        // The damage figure maps onto 0 to 13 and is clamped. Damage 1 gives 13 − 0.48 ≈ 12.52,
        // which rounds to 13; damage 14 gives 13 − 6.74 ≈ 6.26, which rounds to 6; damage 26
        // rounds to 0.
        return Math.max(0, Math.min(13, Math.round(13.0F - displayDamage * 13.0F / DISPLAY_MAX_DAMAGE)));
    }

    @Override
    public int m_142159_(ItemStack stack) {
        if (!stack.m_150930_(this)) {
            return 0;
        }
        double damageRatio = getDisplayDamage(stack) / (double) DISPLAY_MAX_DAMAGE;
        // For damage 14, the ratio is about 0.519, so green rounds to 123 and red is 132.
        int green = (int) Math.round(255.0D - damageRatio * 255.0D);
        int red = 255 - green;
        // The colour is packed as RGB with red in bits 16 to 23, green in bits 8 to 15, and blue
        // always 0.
        return red << 16 | green << 8;
    }

    @Override
    public List<String> getHudInfo(ItemStack stack) {
        // Capacity and tier come from the class constants, not from per-stack getters.
        return List.of(
                getStoredEnergy(stack) + "/" + ENERGY_CAPACITY + " FE",
                Component.m_237115_("ic2.item.tooltip.PowerTier").getString() + " " + ENERGY_TIER
        );
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag advanced) {
        super.m_7373_(stack, level, tooltip, advanced);
        tooltip.add(Component.m_237110_("ic2.tooltip.power_tier", ENERGY_TIER)
                .m_130940_(ChatFormatting.GRAY));
    }

    protected int getDisplayDamage(ItemStack stack) {
        // Stored energy is scaled to 0..25 in long arithmetic, so the product cannot overflow int.
        // For example, 5000 gives 12, and a full 10000 gives 25.
        long stored = (long) getStoredEnergy(stack) * 25 / ENERGY_CAPACITY;
        // The result is 26 minus the scaled charge: a full tap gives 1, an empty one 26, and 5000
        // stored gives 14.
        return (int) (DISPLAY_MAX_DAMAGE - 1 - stored);
    }
}

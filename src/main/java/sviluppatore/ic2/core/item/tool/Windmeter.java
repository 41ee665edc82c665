/*
 * Reports the wind strength at the holder's height as a chat message, paying for each reading and
 * for each block broken out of stored energy. getDisplayDamage turns the charge into a
 * pseudo-damage value, which drives both the bar width and its colour. Real durability, repair,
 * enchanting and combining are all switched off. Most hooks first check that the stack is this
 * item.
 */
package sviluppatore.ic2.core.item.tool;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.WindSimulation;
import sviluppatore.ic2.core.item.BaseEnergy;
import sviluppatore.ic2.core.item.IBoxable;

public class Windmeter extends BaseEnergy implements IBoxable {

    /**
     * Used as the bar's scale, not for wear. getDisplayDamage maps a full charge to 1 and an empty
     * one to 26 on this scale.
     */
    public static final int DISPLAY_MAX_DAMAGE = 27;

    public static final int ENERGY_CAPACITY = 10_000;
    public static final int ENERGY_TRANSFER_LIMIT = 100;
    public static final int ENERGY_TIER = 1;

    public static final int OPERATION_ENERGY_COST = 50;

    private static final double ATTACK_DAMAGE = 2.0D;

    public Windmeter(Item.Properties properties) {
        super(properties
                .m_41503_(DISPLAY_MAX_DAMAGE)
                .setNoRepair(),
                ENERGY_CAPACITY,
                ENERGY_TRANSFER_LIMIT,
                ENERGY_TIER,
                false);
    }

    /**
     * Energy is checked on both sides before the client returns. The client therefore gives its
     * second result only when a reading could be paid for. The server then spends 50 FE and stops
     * without a reading if that spend fails.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player,
            InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!stack.m_150930_(this) || !canUseEnergy(stack, OPERATION_ENERGY_COST)) {
            return InteractionResultHolder.m_19098_(stack);
        }

        if (level.f_46443_) {
            return InteractionResultHolder.m_19090_(stack);
        }

        if (!(level instanceof ServerLevel serverLevel) || !useEnergy(stack, OPERATION_ENERGY_COST)) {
            return InteractionResultHolder.m_19098_(stack);
        }

        // Wind is sampled only at the player's Y, and negative strengths are clamped to 0.
        double windStrength = WindSimulation.get(serverLevel).getWindAt(player.m_20186_());
        if (windStrength < 0.0D) {
            windStrength = 0.0D;
        }

        // Rounds to two decimals: 1.23456 becomes round(123.456) = 123, shown as 1.23.
        float displayedStrength = Math.round(windStrength * 100.0D) / 100.0F;
        player.m_213846_(Component.m_237110_("ic2.itemwindmeter.info", new Object[] { displayedStrength }));
        return InteractionResultHolder.m_19090_(stack);
    }

    @Override
    public boolean m_6813_(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity entity) {
        if (!stack.m_150930_(this)) {
            return false;
        }

        // Each block broken on the server with a nonzero destroy speed costs 50 FE, while
        // instant-break blocks are free. This item returns true either way.
        if (!level.f_46443_ && state.m_60800_(level, pos) != 0.0F) {
            useEnergy(stack, OPERATION_ENERGY_COST);
        }

        return true;
    }

    @Override
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        return stack.m_150930_(this);
    }

    /**
     * In the main hand, the inherited modifiers are replaced by a single additive +2 attack damage
     * modifier. Other slots defer to the superclass.
     */
    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND && stack.m_150930_(this)) {
            return ImmutableMultimap.of(
                    Attributes.f_22281_,
                    new AttributeModifier(f_41374_, "Tool modifier", ATTACK_DAMAGE, AttributeModifier.Operation.ADDITION));
        }
        return super.getAttributeModifiers(slot, stack);
    }

    /**
     * Durability is off even though the constructor sets a max damage, so the bar comes only from
     * the charge-based methods below.
     */
    @Override
    public boolean isDamageable(ItemStack stack) {
        return false;
    }

    @Override
    public boolean m_6832_(ItemStack stack1, ItemStack stack2) {
        return false;
    }

    @Override
    public boolean m_8120_(ItemStack stack) {
        return false;
    }

    public boolean isBookEnchantable(ItemStack stack, ItemStack book) {
        return false;
    }

    @Override
    public boolean canBeStoredInToolbox(ItemStack itemstack) {
        return itemstack != null && itemstack.m_150930_(this);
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

        int damage = getDisplayDamage(stack);

        return Math.max(0, Math.min(13,
                Math.round(13.0F - (float) damage * 13.0F / DISPLAY_MAX_DAMAGE)));
    }

    @Override
    public int m_142159_(ItemStack stack) {
        if (!stack.m_150930_(this)) {
            return 0;
        }

        double health = getDisplayDamage(stack) / (double) DISPLAY_MAX_DAMAGE;
        int green = (int) Math.round(255.0D - health * 255.0D);
        int red = 255 - green;
        return red << 16 | green << 8;
    }

    /**
     * Two HUD lines: stored energy over capacity in FE, and the localized power tier label
     * followed by tier 1.
     */
    @Override
    public List<String> getHudInfo(ItemStack stack) {
        return List.of(
                getStoredEnergy(stack) + "/" + ENERGY_CAPACITY + " FE",
                Component.m_237115_("ic2.item.tooltip.PowerTier").getString() + " " + ENERGY_TIER);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237110_("ic2.tooltip.power_tier", new Object[] { ENERGY_TIER })
                .m_130940_(ChatFormatting.GRAY));
    }

    /**
     * Charge is split into 25 steps as energy*25/10000 with integer division, multiplied as long
     * so large values don't overflow int. For example, 10000 FE gives step 25 and damage 1, 5000
     * FE gives step 12 and damage 14, and 0 FE gives damage 26.
     */
    protected int getDisplayDamage(ItemStack stack) {
        int chargeStep = (int) (getStoredEnergy(stack) * 25L / ENERGY_CAPACITY);
        return DISPLAY_MAX_DAMAGE - 1 - chargeStep;
    }
}

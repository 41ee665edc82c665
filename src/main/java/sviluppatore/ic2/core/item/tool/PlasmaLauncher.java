/*
 * Adds an energy-powered launcher on BaseEnergy: a use spends OPERATION_ENERGY_COST through
 * useEnergy and, only if that succeeds, spawns a PlasmaParticle from the player on the server.
 * Breaking a block with nonzero m_60800_ spends the same cost. Durability, repair and enchanting
 * are disabled. The bar width and color are computed from stored energy via getDisplayDamage.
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
import net.minecraft.world.entity.EntityType;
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

import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.BaseEnergy;
import sviluppatore.ic2.core.item.IBoxable;

public class PlasmaLauncher extends BaseEnergy implements IBoxable {

    /**
     * Only a scale for the bar: getDisplayDamage maps stored energy onto 1..26 of it, and
     * isDamageable returns false.
     */
    public static final int DISPLAY_MAX_DAMAGE = 27;
    public static final int ENERGY_CAPACITY = 40000;
    public static final int ENERGY_TRANSFER_LIMIT = 128;
    public static final int ENERGY_TIER = 3;
    public static final int OPERATION_ENERGY_COST = 100;

    private static final double ATTACK_DAMAGE = 2.0D;

    public PlasmaLauncher(Properties properties) {
        super(properties
                        .m_41503_(DISPLAY_MAX_DAMAGE)
                        .setNoRepair(),
                ENERGY_CAPACITY,
                ENERGY_TRANSFER_LIMIT,
                ENERGY_TIER,
                false);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // With too little energy nothing spawns, but the stack is still returned in the holder.
        if (!world.f_46443_ && world instanceof ServerLevel serverLevel
                && useEnergy(stack, OPERATION_ENERGY_COST)) {
            PlasmaParticle particle = new PlasmaParticle(IC2Registries.PLASMA_PARTICLE_ENTITY.get(), serverLevel);
            particle.initialize(player);
            serverLevel.m_7967_(particle);
        }
        return InteractionResultHolder.m_19092_(stack, world.f_46443_);
    }

    @Override
    public boolean m_6813_(ItemStack stack, Level world, BlockState state, BlockPos pos, LivingEntity entity) {
        if (!stack.m_150930_(this)) {
            return false;
        }
        // Blocks whose m_60800_ is 0 cost nothing; the useEnergy result is ignored and true is
        // returned either way.
        if (!world.f_46443_ && state.m_60800_(world, pos) != 0.0F) {
            useEnergy(stack, OPERATION_ENERGY_COST);
        }
        return true;
    }

    @Override
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        return stack.m_150930_(this);
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        // In the main hand one fixed +2.0 attack modifier replaces what super would give for that
        // slot.
        if (slot == EquipmentSlot.MAINHAND && stack.m_150930_(this)) {
            return ImmutableMultimap.of(
                    Attributes.f_22281_,
                    new AttributeModifier(f_41374_, "Tool modifier", ATTACK_DAMAGE, AttributeModifier.Operation.ADDITION));
        }
        return super.getAttributeModifiers(slot, stack);
    }

    @Override
    public boolean isDamageable(ItemStack stack) {
        return false;
    }

    @Override
    public boolean m_6832_(ItemStack stack, ItemStack repairCandidate) {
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
        int currentDamage = this.getDisplayDamage(stack);
        // Width spans 0..13: full charge gives display damage 1 and round(13 - 13/27) = 13, half
        // charge gives damage 14 and round(6.26) = 6, and empty gives damage 26 and round(0.48) =
        // 0.
        return Math.max(0, Math.min(13, Math.round(13.0F - ((float)currentDamage * 13.0F / (float)DISPLAY_MAX_DAMAGE))));
    }

    @Override
    public int m_142159_(ItemStack stack) {
        if (!stack.m_150930_(this)) {
            return 0;
        }
        // The ratio rises as energy falls: full charge gives green 246 and red 9, empty gives
        // green 9 and red 246; blue is always 0.
        double healthPercent = (double)this.getDisplayDamage(stack) / (double)DISPLAY_MAX_DAMAGE;
        int green = (int)Math.round(255.0D - healthPercent * 255.0D);
        int red = 255 - green;
        return red << 16 | green << 8;
    }

    @Override
    public List<String> getHudInfo(ItemStack stack) {
        return List.of(
                this.getStoredEnergy(stack) + "/" + ENERGY_CAPACITY + " FE",
                Component.m_237115_("ic2.item.tooltip.PowerTier").getString() + " " + ENERGY_TIER);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237110_("ic2.tooltip.power_tier", ENERGY_TIER).m_130940_(ChatFormatting.GRAY));
    }

    protected int getDisplayDamage(ItemStack stack) {
        // Stored energy is scaled to 0..25 in long arithmetic and floored, then subtracted from
        // 26, e.g. 20000 gives step 12 and display damage 14.
        int chargeStep = (int) ((long)this.getStoredEnergy(stack) * 25L / (long)ENERGY_CAPACITY);
        return DISPLAY_MAX_DAMAGE - 1 - chargeStep;
    }
}

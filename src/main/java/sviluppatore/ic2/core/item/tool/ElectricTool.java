/*
 * Abstract base for battery-powered tools built on BaseEnergy. Each instance holds a per-operation
 * energy cost, a mining speed and a Tier, and subclasses decide which blocks the tool suits
 * through isToolEffective. Speed and drop eligibility combine that check with stored energy and a
 * Forge tier lookup. Breaking a block draws operationEnergyCost when level.f_46443_ is false. The
 * bar methods scale stored energy against capacity, and the repair, m_8120_ and book-enchant hooks
 * all return false.
 */
package sviluppatore.ic2.core.item.tool;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.TierSortingRegistry;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.item.BaseEnergy;
import sviluppatore.ic2.core.item.IBoxable;

/**
 * Base class for electric IC2 tools supporting energy storage and custom mining logic.
 */
public abstract class ElectricTool extends BaseEnergy implements IBoxable {
    protected int operationEnergyCost;
    protected float miningSpeed;
    protected Tier miningTier;

    protected ElectricTool(Item.Properties properties, int energyCapacity, int transferLimit, int tier,
                           int operationEnergyCost, float miningSpeed, Tier miningTier) {
        // The properties are passed through m_41487_(1) before reaching BaseEnergy, and the
        // trailing false is forwarded unchanged.
        super(properties.m_41487_(1), energyCapacity, transferLimit, tier, false);
        this.operationEnergyCost = operationEnergyCost;
        this.miningSpeed = miningSpeed;
        this.miningTier = miningTier;
    }

    @Override
    public float m_8102_(ItemStack stack, BlockState state) {
        // A stack that is not this item, or that cannot pay one operation, falls back to the flat
        // speed of 1.0F even on blocks the tool suits.
        if (stack.m_150930_(this) && canUseEnergy(stack, operationEnergyCost)) {
            return isToolEffective(state) ? miningSpeed : 1.0F;
        }
        return 1.0F;
    }

    @Override
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        // Energy plays no part here, so an empty tool still qualifies for drops when the block and
        // tier checks pass.
        return stack.m_150930_(this) && isToolEffective(state) && hasSufficientTier(state);
    }

    @Override
    public boolean m_6813_(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity miningEntity) {
        if (!stack.m_150930_(this)) {
            return false;
        } else {
            // Energy is drawn only when level.f_46443_ is false and the block's m_60800_ value is
            // non-zero, so zero-value blocks cost nothing; the method still returns true when the
            // charge cannot cover the cost.
            if (!level.f_46443_ && state.m_60800_(level, pos) != 0.0F) {
                useEnergy(stack, operationEnergyCost);
            }
            return true;
        }
    }

    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        return stack.m_150930_(this);
    }

    public boolean canBeStoredInToolbox(ItemStack stack) {
        return stack != null && stack.m_150930_(this);
    }

    public boolean m_6832_(ItemStack toRepair, ItemStack repairWith) {
        return false;
    }

    public boolean m_8120_(ItemStack stack) {
        return false;
    }

    public boolean isBookEnchantable(ItemStack stack, ItemStack book) {
        return false;
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        if (!stack.m_150930_(this)) {
            return false;
        }

        return true;
    }

    @Override
    public int m_142158_(ItemStack stack) {
        if (!stack.m_150930_(this)) {
            return 0;
        }
        // A capacity of zero or less returns 0 before the division below can divide by zero.
        int capacity = this.getEnergyCapacity(stack);
        if (capacity <= 0) {
            return 0;
        }
        // Bar length on a 0 to 13 scale, for example 5000 of 10000 gives 6.5, which Math.round
        // raises to 7.
        return Math.round(13.0F * this.getStoredEnergy(stack) / capacity);
    }

    @Override
    public int m_142159_(ItemStack stack) {
        if (!stack.m_150930_(this)) {
            return 0;
        }
        int capacity = this.getEnergyCapacity(stack);
        if (capacity <= 0) {
            return 0;
        }
        // The ratio is clamped to 0..1 and then divided by 3, so m_14169_ receives a value between
        // 0 and about 0.333.
        float powerRatio = Mth.m_14036_((float) this.getStoredEnergy(stack) / capacity, 0.0F, 1.0F);
        return Mth.m_14169_(powerRatio / 3.0F, 1.0F, 1.0F);
    }

    @Override
    public List<String> getHudInfo(ItemStack stack) {
        // Two HUD lines: stored and capacity in FE, then the translated power-tier label followed
        // by the stack's energy tier.
        return List.of(this.getStoredEnergy(stack) + "/" + this.getEnergyCapacity(stack) + " FE",
                Component.m_237115_("ic2.item.tooltip.PowerTier").getString() + " "
                        + this.getEnergyTier(stack));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag advanced) {
        super.m_7373_(stack, level, tooltip, advanced);
        tooltip.add(Component.m_237110_("ic2.tooltip.power_tier",
                new Object[]{this.getEnergyTier(stack)}).m_130940_(ChatFormatting.GRAY));
    }

    public int getOperationEnergyCost() {
        return operationEnergyCost;
    }

    public float getMiningSpeed() {
        return miningSpeed;
    }

    public Tier getMiningTier() {
        return miningTier;
    }

    protected boolean hasSufficientTier(BlockState state) {
        // The tier rule is delegated to Forge's TierSortingRegistry using the tier fixed at
        // construction.
        return TierSortingRegistry.isCorrectTierForDrops(this.miningTier, state);
    }

    protected abstract boolean isToolEffective(BlockState state);
}

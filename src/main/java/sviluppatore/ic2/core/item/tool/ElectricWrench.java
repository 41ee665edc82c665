/*
 * Keeps Wrench's turn and pick-up behaviour but pays for wear from a stored charge instead of
 * durability. Wrench calls canTakeDamage before a use and damage after it; both work on the
 * ItemEnergy capability the stack creates, at a cost set by the lossless flag in the stack's tag.
 * getDropRate makes lossless removals always yield the wrench drop. The remaining methods report
 * the charge as a bar, a tooltip line and a HUD line.
 */
package sviluppatore.ic2.core.item.tool;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.energy.ArmorCharge;
import sviluppatore.ic2.core.energy.ItemEnergy;
import sviluppatore.ic2.core.item.IItemHudInfo;
import sviluppatore.ic2.core.item.Powered;

/**
 * A wrench that pays each point of wear with energy instead of durability. In lossless mode every
 * picked-up block gives its wrench drop, for ten times the energy per use.
 */
public class ElectricWrench extends Wrench implements Powered, IItemHudInfo {
    /**
     * Capacity and transfer limit are also passed to the ItemEnergy built in initCapabilities, so
     * the constants and the capability agree.
     */
    public static final int ENERGY_CAPACITY = 12_000;
    public static final int ENERGY_TRANSFER_LIMIT = 250;
    public static final int ENERGY_TIER = 1;
    /**
     * A full charge of 12,000 pays for 120 plain uses or 12 lossless ones.
     */
    public static final int ENERGY_PER_USE = 100;
    public static final int LOSSLESS_ENERGY_PER_USE = 1_000;

    private static final String LOSSLESS_TAG = "losslessMode";

    public ElectricWrench(Item.Properties properties) {
        super(properties);
    }

    public boolean isLosslessMode(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A stack without a tag is in normal mode.
        return tag != null && tag.m_128471_(LOSSLESS_TAG);
    }

    /**
     * Flips lossless mode and returns the new state.
     */
    public boolean toggleLosslessMode(ItemStack stack) {
        boolean lossless = !isLosslessMode(stack);
        stack.m_41784_().m_128379_(LOSSLESS_TAG, lossless);
        return lossless;
    }

    @Override
    protected float getDropRate(ItemStack stack, IWrenchable wrenchable) {
        // A rate of 1.0 beats every random float in [0, 1), so Wrench.removeBlock always takes the
        // wrench-drop branch.
        return isLosslessMode(stack) ? 1.0F : super.getDropRate(stack, wrenchable);
    }

    protected int getEnergyCost(ItemStack stack, int amount) {
        // Cost per point of wear, for example amount 1 costs 100 in normal mode and 1,000 in
        // lossless mode.
        return amount * (isLosslessMode(stack) ? LOSSLESS_ENERGY_PER_USE : ENERGY_PER_USE);
    }

    @Override
    public boolean canTakeDamage(ItemStack stack, int amount) {
        ItemEnergy storage = getEnergyStorage(stack);
        // This replaces Wrench's durability check, so with no energy capability the wrench cannot
        // be used at all.
        return storage != null && storage.canUseEnergy(getEnergyCost(stack, amount));
    }

    /**
     * Tops the charge up from the player's armour first, then draws the cost.
     */
    @Override
    public void damage(ItemStack stack, int amount, Player player) {
        // Armour is drawn on before the cost is taken from the stack.
        ArmorCharge.chargeFromArmor(stack, player, ENERGY_TIER);
        ItemEnergy storage = getEnergyStorage(stack);
        if (storage != null) {
            // Without a storage nothing is drawn.
            storage.useEnergy(getEnergyCost(stack, amount));
        }
    }

    @Override
    public boolean isDamageable(ItemStack stack) {
        // The durability given in Wrench's constructor is never worn down; all wear is paid in
        // energy.
        return false;
    }

    @Override
    public int getEnergyCapacity(ItemStack stack) {
        return ENERGY_CAPACITY;
    }

    @Override
    public int getEnergyTransferLimit(ItemStack stack) {
        return ENERGY_TRANSFER_LIMIT;
    }

    @Override
    public int getEnergyTier(ItemStack stack) {
        return ENERGY_TIER;
    }

    public int getStoredEnergy(ItemStack stack) {
        ItemEnergy storage = getEnergyStorage(stack);
        return storage == null ? 0 : storage.getEnergyStored();
    }

    @Override
    public ICapabilityProvider initCapabilities(ItemStack stack, @Nullable CompoundTag nbt) {
        return new ItemEnergy(stack, ENERGY_CAPACITY, ENERGY_TRANSFER_LIMIT, false);
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        // Shows the bar for any stack of this item, whatever its charge.
        return stack.m_150930_(this);
    }

    @Override
    public int m_142158_(ItemStack stack) {
        // Bar width out of 13; half charge gives round(6.5) = 7.
        return Math.round(13.0F * getStoredEnergy(stack) / ENERGY_CAPACITY);
    }

    @Override
    public int m_142159_(ItemStack stack) {
        // Charge fraction, clamped to [0, 1].
        float charge = Mth.m_14036_(getStoredEnergy(stack) / (float) ENERGY_CAPACITY, 0.0F, 1.0F);
        // Hue runs from 0 (red) when empty to one third (green) when full, at full saturation and
        // brightness; half charge gives hue 1/6, yellow.
        return Mth.m_14169_(charge / 3.0F, 1.0F, 1.0F);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // The power tier is added in gray below the parent's tooltip lines.
        tooltip.add(Component.m_237110_("ic2.tooltip.power_tier", ENERGY_TIER).m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public List<String> getHudInfo(ItemStack stack) {
        // For example, half charge reads 6000/12000 FE.
        return List.of(getStoredEnergy(stack) + "/" + ENERGY_CAPACITY + " FE");
    }

    protected ItemEnergy getEnergyStorage(ItemStack stack) {
        // Only an ItemEnergy counts. Any other energy handler on the stack is treated like none,
        // which the callers read as zero charge or as unusable.
        var storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
        return storage instanceof ItemEnergy itemStorage ? itemStorage : null;
    }
}

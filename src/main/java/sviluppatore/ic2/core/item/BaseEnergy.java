/*
 * Shared base for items that store energy per stack. The constructor fixes capacity, transfer
 * limit, tier and whether the item can provide energy. initCapabilities attaches an ItemEnergy to
 * each new stack, and every stored-energy read or draw goes back to that ItemEnergy through the
 * Forge ENERGY capability. Bar values are computed from a display damage of 26 at empty down to 1
 * at full. Server-side ticks hand the holding LivingEntity to ArmorCharge.
 */
package sviluppatore.ic2.core.item;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.energy.ArmorCharge;
import sviluppatore.ic2.core.energy.ItemEnergy;

public abstract class BaseEnergy extends Item implements IItemHudInfo, Powered {
    protected int energyCapacity;
    protected int energyTransferLimit;
    protected int energyTier;
    protected boolean canProvideEnergy;

    /**
     * These values belong to the item, so all its stacks share them; the charge itself is kept per
     * stack inside ItemEnergy.
     */
    protected BaseEnergy(Item.Properties properties, int energyCapacity, int energyTransferLimit, int energyTier, boolean canProvideEnergy) {
        super(properties);
        this.energyCapacity = energyCapacity;
        this.energyTransferLimit = energyTransferLimit;
        this.energyTier = energyTier;
        this.canProvideEnergy = canProvideEnergy;
    }

    @Override
    public int getEnergyCapacity(ItemStack stack) {
        // validateEnergyStack runs before each getter and before each storage lookup. It is empty
        // here, so these getters return the fields for any stack.
        validateEnergyStack(stack);
        return energyCapacity;
    }

    @Override
    public int getEnergyTransferLimit(ItemStack stack) {
        validateEnergyStack(stack);
        return energyTransferLimit;
    }

    @Override
    public int getEnergyTier(ItemStack stack) {
        validateEnergyStack(stack);
        return energyTier;
    }

    @Override
    public boolean canProvideEnergy(ItemStack stack) {
        validateEnergyStack(stack);
        return canProvideEnergy;
    }

    public int getStoredEnergy(ItemStack stack) {
        ItemEnergy storage = getEnergyStorage(stack);
        // A stack without the capability, or with an ENERGY capability that is not an ItemEnergy,
        // reads as 0.
        return storage == null ? 0 : storage.getEnergyStored();
    }

    public boolean canUseEnergy(ItemStack stack, int amount) {
        ItemEnergy storage = getEnergyStorage(stack);
        return storage != null && storage.canUseEnergy(amount);
    }

    public boolean useEnergy(ItemStack stack, int amount) {
        // chargeFromArmor runs before the draw and, only if the draw succeeds, once more after it.
        // A failed draw returns false after just the first call.
        ArmorCharge.chargeFromArmor(stack, energyTier);

        ItemEnergy storage = getEnergyStorage(stack);
        if (storage != null && storage.useEnergy(amount)) {
            ArmorCharge.chargeFromArmor(stack, energyTier);
            return true;
        }

        return false;
    }

    @Override
    public ICapabilityProvider initCapabilities(ItemStack stack, @Nullable CompoundTag nbt) {
        return new ItemEnergy(stack, energyCapacity, energyTransferLimit, canProvideEnergy);
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        if (!level.f_46443_ && stack.m_150930_(this) && entity instanceof LivingEntity livingEntity) {
            ArmorCharge.rememberHolder(stack, livingEntity);
        }
    }

    @Override
    public List<String> getHudInfo(ItemStack stack) {
        return List.of(this.getStoredEnergy(stack) + "/" + this.getEnergyCapacity(stack) + " FE");
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        // A zero capacity hides the bar, which also keeps the division in getEnergyBarDamage from
        // being reached.
        return stack.m_150930_(this) && this.energyCapacity > 0;
    }

    @Override
    public int m_142158_(ItemStack stack) {
        if (stack.m_150930_(this) && this.energyCapacity > 0) {
            int damage = getEnergyBarDamage(stack);
            // Uses the same 27-step scale as AdvBattery: damage 1 gives 13 and damage 26 gives 0.
            return Mth.m_14045_(Math.round(13.0F - (float) damage * 13.0F / 27.0F), 0, 13);
        } else {
            return 0;
        }
    }

    @Override
    public int m_142159_(ItemStack stack) {
        if (stack.m_150930_(this) && this.energyCapacity > 0) {
            int damage = getEnergyBarDamage(stack);
            float ratio = Math.max(0F, (27.0F - (float) damage) / 27.0F);
            return Mth.m_14169_(ratio / 3.0F, 1.0F, 1.0F);
        } else {
            return 0;
        }
    }

    protected int getEnergyBarDamage(ItemStack stack) {
        // Capacity 0 would throw ArithmeticException here, so callers check it first. 25000 stored
        // out of 100000 gives step 6 and damage 20.
        int chargeStep = (int) ((long) getStoredEnergy(stack) * 25L / (long) this.energyCapacity);
        return 26 - chargeStep;
    }

    protected ItemEnergy getEnergyStorage(ItemStack stack) {
        validateEnergyStack(stack);

        IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
        // Any other IEnergyStorage implementation is treated as no storage.
        return storage instanceof ItemEnergy itemStorage ? itemStorage : null;
    }

    protected void validateEnergyStack(ItemStack stack) {
        // Subclasses can override this hook whenever they need stricter item validation.
    }
}

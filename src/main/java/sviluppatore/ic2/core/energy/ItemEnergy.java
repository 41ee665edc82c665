/*
 * Keeps an item's energy charge in the item stack's own tag data and offers it as a Forge energy
 * storage capability. Every read goes through getEnergyStored, which parses the charge entry and
 * clamps it to the capacity. Every write goes through setStoredEnergy, which clamps again and
 * removes the entry once the charge reaches zero. The transfer methods work out an amount from the
 * current charge, the per-call transfer limit and the free space, and write it back only when not
 * simulating, while serialization copies the charge to a separate storage key and deserialization
 * writes it back.
 */
package sviluppatore.ic2.core.energy;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ItemEnergy implements IEnergyStorage, ICapabilitySerializable<CompoundTag> {
    private static final String CHARGE_TAG = "charge";
    private static final String STORAGE_TAG = "storage";

    protected ItemStack stack;
    protected int capacity;
    protected int transferLimit;
    protected boolean canProvideEnergy;
    /**
     * Built once in the constructor and returned for every energy capability request, so all
     * callers share this same object.
     */
    protected LazyOptional<IEnergyStorage> capability;

    public ItemEnergy(ItemStack stack, int capacity, int transferLimit, boolean canProvideEnergy) {
        this.stack = stack;
        this.capacity = capacity;
        this.transferLimit = transferLimit;
        this.canProvideEnergy = canProvideEnergy;
        this.capability = LazyOptional.of(() -> this);
    }

    /**
     * Zero or negative amounts always pass, since the stored charge is never reported below zero.
     */
    public boolean canUseEnergy(int amount) {
        return getEnergyStored() >= amount;
    }

    /**
     * Deducts the whole amount or nothing, and a non-positive amount succeeds without touching the
     * stack; unlike extractEnergy it ignores the transfer limit and canExtract.
     */
    public boolean useEnergy(int amount) {
        if (!canUseEnergy(amount)) {
            return false;
        } else {
            if (amount > 0) {
                setStoredEnergy(getEnergyStored() - amount);
            }
            return true;
        }
    }

    public int receiveEnergy(int maxReceive, boolean simulate) {
        if (!canReceive() || maxReceive <= 0) {
            return 0;
        } else {
            int stored = getEnergyStored();
            // Takes the smallest of request, per-call limit and free space; e.g. capacity 10000,
            // limit 100, stored 9950 and request 500 give 50.
            int accepted = Math.min(maxReceive, Math.min(this.transferLimit, this.capacity - stored));

            if (!simulate && accepted > 0) {
                setStoredEnergy(stored + accepted);
            }
            return accepted;
        }
    }

    /**
     * Skips the transfer limit and canReceive, capping only by free space, and rounds down to
     * whole units; e.g. 7.8 offered to an empty store accepts 7.
     */
    public double receiveEnergyIgnoringTransferLimit(double maxReceive, boolean simulate) {
        if (Double.isNaN(maxReceive) || maxReceive <= 0.0D || capacity <= 0) {
            return 0.0D;
        } else {
            int stored = getEnergyStored();
            double accepted = Math.min(maxReceive, (double) this.capacity - (double) stored);
            int actual = floorToInt(accepted);

            if (!simulate && actual > 0) {
                setStoredEnergy(stored + actual);
            }
            return actual;
        }
    }

    public int extractEnergy(int maxExtract, boolean simulate) {
        if (!canExtract() || maxExtract <= 0) {
            return 0;
        } else {
            int stored = getEnergyStored();
            // Removes at most the per-call limit and never more than is stored.
            int extracted = Math.min(maxExtract, Math.min(this.transferLimit, stored));

            if (!simulate && extracted > 0) {
                setStoredEnergy(stored - extracted);
            }
            return extracted;
        }
    }

    /**
     * Reads the charge as a double so any numeric tag type works; missing, non-finite or
     * non-positive values count as 0, and values above capacity are reported as the capacity.
     */
    public int getEnergyStored() {
        CompoundTag tag = stack.m_41783_();

        // 99 matches any numeric tag type
        if (tag == null || !tag.m_128425_(CHARGE_TAG, Tag.TAG_ANY_NUMERIC)) {
            return 0;
        }
        double value = tag.m_128459_(CHARGE_TAG);
        if (!Double.isFinite(value) || value <= 0.0D) return 0;
        
        return Math.min(capacity, floorToInt(value));
    }

    public int getMaxEnergyStored() {
        return this.capacity;
    }

    public boolean canExtract() {
        return this.canProvideEnergy && this.transferLimit > 0;
    }

    public boolean canReceive() {
        return this.transferLimit > 0 && this.capacity > 0;
    }

    @NotNull
    @Override
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
        if (cap == ForgeCapabilities.ENERGY) {
            return this.capability.cast();
        } else {
            return LazyOptional.empty();
        }
    }

    @Override
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        // Writes to the storage key rather than the charge key, so the saved copy stays apart from
        // the live charge on the stack.
        tag.m_128347_(STORAGE_TAG, getEnergyStored());
        return tag;
    }

    @Override
    public void deserializeNBT(CompoundTag tag) {
        // Without a numeric storage entry the stack is left unchanged.
        if (tag.m_128425_(STORAGE_TAG, Tag.TAG_ANY_NUMERIC)) {
            double stored = tag.m_128459_(STORAGE_TAG);
            if (!Double.isFinite(stored) || stored <= 0.0D) {
                // A zero or invalid saved value touches the stack only when it holds no charge
                // entry, and then setting 0 just drops a tag that is already empty.
                if (!hasChargeTag()) {
                    setStoredEnergy(0);
                }
                return;
            }
            setStoredEnergy(Math.min(capacity, floorToInt(stored)));
        }
    }
    
    protected boolean hasChargeTag() {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128425_(CHARGE_TAG, Tag.TAG_ANY_NUMERIC);
    }

    protected void setStoredEnergy(int value) {
        // Clamps into 0..capacity, so callers may pass values past either end.
        int clamped = Math.max(0, Math.min(this.capacity, value));
        if (clamped > 0) {
            stack.m_41784_().m_128347_(CHARGE_TAG, clamped);
        } else {
            CompoundTag tag = stack.m_41783_();
            if (tag == null) return;
            tag.m_128473_(CHARGE_TAG);
            if (tag.m_128456_()) {
                stack.m_41751_(null);
            }
        }
    }

    /**
     * Saturates at Integer.MAX_VALUE; NaN passes both checks and the cast turns it into 0.
     */
    protected static int floorToInt(double value) {
        if (value <= 0.0D) return 0;
        if (value >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        return (int) Math.floor(value);
    }
}

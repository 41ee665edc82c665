/*
 * Stores energy for one item stack in the stack's tag and exposes it as a Forge energy capability
 * whose limits come from a PowerSpec. The amount is kept as a double under charge. It is read back
 * floored and clamped to capacity, and is treated as 0 when missing, non-finite or non-positive.
 * setEnergy is the only method here that writes it; at 0 it drops the key, and also the tag if
 * that leaves it empty. Serialization copies the same amount under storage. receiveEnergy and
 * extractEnergy cap each transfer by spec.transfer(), while receiveUnlimited and use bypass that
 * cap.
 */
package sviluppatore.ic2.core.item;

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

public class ItemPower implements IEnergyStorage, ICapabilitySerializable<CompoundTag> {
    private static final String CHARGE_TAG = "charge";
    private static final String STORAGE_TAG = "storage";

    protected ItemStack stack;
    protected PowerSpec spec;
    protected LazyOptional<IEnergyStorage> capability;

    public ItemPower(ItemStack stack, PowerSpec spec) {
        this.stack = stack;
        this.spec = spec;
        this.capability = LazyOptional.of(() -> this);
    }

    public PowerSpec spec() {
        return spec;
    }

    public boolean canUse(int ticks) {
        return getEnergyStored() >= ticks;
    }

    /**
     * A zero or negative amount succeeds without writing, since canUse compares it against stored
     * energy that is never negative.
     */
    public boolean use(int ticks) {
        if (!canUse(ticks)) return false;
        if (ticks > 0) setEnergy(getEnergyStored() - ticks);
        return true;
    }

    public int receiveUnlimited(int ticks, boolean simulate) {
        if (ticks <= 0 || spec.capacity() <= 0) return 0;

        int stored = getEnergyStored();
        // Limited only by free space: with capacity 100, 90 stored and 30 offered, delta is 10.
        int delta = Math.min(ticks, spec.capacity() - stored);

        if (!simulate && delta > 0) {
            setEnergy(stored + delta);
        }

        return delta;
    }

    public int receiveEnergy(int ticks, boolean simulate) {
        if (!canReceive() || ticks <= 0) return 0;

        int stored = getEnergyStored();
        // Also limited by the transfer rate: capacity 100, 90 stored, transfer 32 and 50 offered
        // gives min(50, min(32, 10)) = 10.
        int delta = Math.min(ticks, Math.min(spec.transfer(), spec.capacity() - stored));

        if (!simulate && delta > 0) {
            setEnergy(stored + delta);
        }

        return delta;
    }

    public int extractEnergy(int ticks, boolean simulate) {
        if (!canExtract() || ticks <= 0) return 0;

        int stored = getEnergyStored();
        // Extraction also needs spec.output(). With 20 stored, transfer 32 and 50 requested, it
        // yields 20.
        int delta = Math.min(ticks, Math.min(spec.transfer(), stored));

        if (!simulate && delta > 0) {
            setEnergy(stored - delta);
        }

        return delta;
    }

    public int getEnergyStored() {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128425_(CHARGE_TAG, Tag.TAG_ANY_NUMERIC)) {
            return 0;
        }

        double charge = tag.m_128459_(CHARGE_TAG);
        // NaN, infinities and non-positive values all read as empty.
        if (!Double.isFinite(charge) || charge <= 0.0D) {
            return 0;
        }

        return Math.min(spec.capacity(), floor(charge));
    }

    public int getMaxEnergyStored() {
        return spec.capacity();
    }

    public boolean canExtract() {
        return spec.output() && spec.transfer() > 0;
    }

    public boolean canReceive() {
        return spec.capacity() > 0 && spec.transfer() > 0;
    }

    @Override
    public @NotNull <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
        // Every request other than ForgeCapabilities.ENERGY receives an empty optional.
        return cap == ForgeCapabilities.ENERGY ? capability.cast() : LazyOptional.empty();
    }

    @Override
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128347_(STORAGE_TAG, getEnergyStored());
        return tag;
    }

    @Override
    public void deserializeNBT(CompoundTag tag) {
        // A tag without a numeric storage entry leaves the current charge untouched.
        if (!tag.m_128425_(STORAGE_TAG, Tag.TAG_ANY_NUMERIC)) {
            return;
        }

        double energy = tag.m_128459_(STORAGE_TAG);
        setEnergy(Double.isFinite(energy) && energy > 0.0D
                ? Math.min(spec.capacity(), floor(energy))
                : 0);
    }

    protected void setEnergy(int ticks) {
        int clamped = Math.max(0, Math.min(spec.capacity(), ticks));
        if (clamped > 0) {
            stack.m_41784_().m_128347_(CHARGE_TAG, clamped);
            return;
        }

        CompoundTag tag = stack.m_41783_();
        if (tag == null) {
            return;
        }

        tag.m_128473_(CHARGE_TAG);
        // Removing the last key clears the stack tag entirely rather than leaving an empty one.
        if (tag.m_128456_()) {
            stack.m_41751_(null);
        }
    }

    protected static int floor(double value) {
        if (value <= 0.0D) {
            return 0;
        }
        // Saturates instead of overflowing: 3.7 becomes 3 and 1e12 becomes Integer.MAX_VALUE.
        if (value >= Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) Math.floor(value);
    }
}

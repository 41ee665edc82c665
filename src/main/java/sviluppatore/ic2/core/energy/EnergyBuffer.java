/*
 * A double-valued energy store with a capacity. It runs a change listener whenever an operation
 * changes the stored energy or the capacity. The int getters give floored, saturated views of the
 * values, and the stored amount is read from and written to NBT under one key.
 */
package sviluppatore.ic2.core.energy;

import net.minecraft.nbt.CompoundTag;

public class EnergyBuffer {
    private static final String STORAGE_TAG = "storage";
    /**
     * The no-op default lets changed() run the listener without a null check.
     */
    private static final Runnable NO_CHANGE_LISTENER = () -> {};
    protected Runnable changeListener;
    protected double capacity;
    protected double energy;

    public EnergyBuffer(double capacity) {
        this(capacity, 0.0, NO_CHANGE_LISTENER);
    }

    public EnergyBuffer(double capacity, double energy) {
        this(capacity, energy, NO_CHANGE_LISTENER);
    }

    public EnergyBuffer(double capacity, Runnable changeListener) {
        this(capacity, 0.0, changeListener);
    }

    public EnergyBuffer(double capacity, double energy, Runnable changeListener) {
        EnergyBuffer.requireFiniteNonNegative(capacity, "capacity");
        EnergyBuffer.requireFiniteNonNegative(energy, "energy");
        this.changeListener = changeListener;
        this.capacity = capacity;
        // Starting energy is clipped, so capacity 100 with energy 150 starts at 100.
        this.energy = Math.min(energy, capacity);
    }

    public double getCapacity() {
        return this.capacity;
    }

    public void setChangeListener(Runnable changeListener) {
        this.changeListener = changeListener;
    }

    public void setCapacity(double capacity) {
        EnergyBuffer.requireFiniteNonNegative(capacity, "capacity");
        double previousCapacity = this.capacity;
        double previousEnergy = this.energy;
        this.capacity = capacity;
        if (this.energy > this.capacity) {
            this.energy = this.capacity;
        }
        // The listener runs only if the capacity or the clipped energy really differs, compared
        // with Double.compare.
        if (Double.compare(previousCapacity, this.capacity) != 0 || Double.compare(previousEnergy, this.energy) != 0) {
            this.changed();
        }
    }

    /**
     * Unlike setCapacity, the stored energy is kept even when it exceeds the new capacity.
     * getFreeEnergy then reports 0.
     */
    public void setCapacityPreservingEnergy(double capacity) {
        EnergyBuffer.requireFiniteNonNegative(capacity, "capacity");
        if (Double.compare(this.capacity, capacity) != 0) {
            this.capacity = capacity;
            this.changed();
        }
    }

    public double getEnergy() {
        return this.energy;
    }

    public void setEnergy(double energy) {
        EnergyBuffer.requireFiniteNonNegative(energy, "energy");
        double value = Math.min(energy, this.capacity);
        if (Double.compare(this.energy, value) != 0) {
            this.energy = value;
            this.changed();
        }
    }

    public double getFreeEnergy() {
        return Math.max(0.0, this.capacity - this.energy);
    }

    public double getFillRatio() {
        return this.capacity > 0.0 ? this.energy / this.capacity : 0.0;
    }

    public double addEnergy(double amount) {
        EnergyBuffer.requireFiniteNonNegative(amount, "amount");
        // Accepts only what fits. With capacity 100 and energy 90, adding 25 accepts 10.
        double accepted = Math.min(amount, this.getFreeEnergy());
        if (accepted > 0.0) {
            this.energy += accepted;
            this.changed();
        }
        return accepted;
    }

    public double removeEnergy(double amount) {
        EnergyBuffer.requireFiniteNonNegative(amount, "amount");
        double extracted = Math.min(amount, Math.max(0.0, this.energy));
        if (extracted > 0.0) {
            this.energy -= extracted;
            this.changed();
        }
        return extracted;
    }

    /**
     * The full amount is subtracted with no floor, so energy may fall below zero. removeEnergy and
     * floorToInt then treat it as 0.
     */
    public void debitEnergy(double amount) {
        EnergyBuffer.requireFiniteNonNegative(amount, "amount");
        if (amount > 0.0) {
            this.energy -= amount;
            this.changed();
        }
    }

    /**
     * All or nothing: when short, energy is untouched and false is returned.
     */
    public boolean useEnergy(double amount) {
        EnergyBuffer.requireFiniteNonNegative(amount, "amount");
        if (this.energy < amount) {
            return false;
        }
        if (amount > 0.0) {
            this.energy -= amount;
            this.changed();
        }
        return true;
    }

    public int getWholeEnergy() {
        return EnergyBuffer.floorToInt(this.energy);
    }

    public int getWholeCapacity() {
        return EnergyBuffer.floorToInt(this.capacity);
    }

    public int getWholeFreeEnergy() {
        return EnergyBuffer.floorToInt(this.getFreeEnergy());
    }

    /**
     * Loading does not run the listener. A non-finite stored value resets to 0, and a larger one
     * is capped at the capacity.
     */
    public void load(CompoundTag tag) {
        double stored = tag.m_128459_(STORAGE_TAG);
        this.energy = Double.isFinite(stored) ? Math.min(stored, this.capacity) : 0.0;
    }

    public void save(CompoundTag tag) {
        tag.m_128347_(STORAGE_TAG, this.energy);
    }

    protected void changed() {
        this.changeListener.run();
    }

    /**
     * Floors with saturation: 2.9 gives 2, -1 gives 0 and 3e9 gives Integer.MAX_VALUE.
     */
    protected static int floorToInt(double value) {
        if (value <= 0.0) {
            return 0;
        }
        if (value >= Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int)Math.floor(value);
    }

    protected static void requireFiniteNonNegative(double value, String name) {
        // NaN, the infinities and negatives would corrupt the stored figures.
        if (!Double.isFinite(value) || value < 0.0) {
            throw new IllegalArgumentException(name + " must be finite and not negative: " + value);
        }
    }
}

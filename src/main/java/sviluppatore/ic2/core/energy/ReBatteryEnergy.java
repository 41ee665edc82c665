/*
 * Tailors the item energy store to a single discharged RE battery item, with capacity 10000 and
 * energy output enabled. Charging and draining are allowed only while the stack holds exactly one
 * of that item, and the overridden canReceive and canExtract are also the checks the inherited
 * transfer methods use.
 */
package sviluppatore.ic2.core.energy;

import net.minecraft.world.item.ItemStack;

import sviluppatore.ic2.core.init.IC2Registries;

public class ReBatteryEnergy extends ItemEnergy {
    protected ItemStack stack;

    public ReBatteryEnergy(ItemStack stack) {
        super(stack, 10000, 100, true);
        this.stack = stack;
    }

    @Override
    public int receiveEnergy(int maxReceive, boolean simulate) {
        if (maxReceive <= 0 || !canReceive()) {
            return 0;
        }
        // An empty battery takes up to 100 per call and a charged one up to 32; e.g. request 500
        // gives 100 with 0 stored and 32 with 50 stored.
        int transferLimit = this.getEnergyStored() <= 0 ? 100 : 32;
        return super.receiveEnergy(Math.min(maxReceive, transferLimit), simulate);
    }
    
    @Override
    public double receiveEnergyIgnoringTransferLimit(double maxReceive, boolean simulate) {
        if (!isValidSingleBattery() || Double.isNaN(maxReceive) || maxReceive <= 0.0D) {
            return 0.0D;
        }

        return super.receiveEnergyIgnoringTransferLimit(maxReceive, simulate);
    }

    @Override
    public int extractEnergy(int maxExtract, boolean simulate) {
        if (maxExtract <= 0 || !canExtract()) {
            return 0;
        }
        // Output is capped at 32 per call, below the inherited limit of 100.
        return super.extractEnergy(Math.min(maxExtract, 32), simulate);
    }

    @Override
    public boolean canExtract() {
        return isValidSingleBattery();
    }

    @Override
    public boolean canReceive() {
        return isValidSingleBattery();
    }

    /**
     * Requires a stack count of exactly one and the discharged battery item.
     */
    protected boolean isValidSingleBattery() {
        return stack.m_41613_() == 1 && stack.m_150930_(IC2Registries.RE_BATTERY_DISCHARGED.get());
    }
}

package sviluppatore.ic2.core.block.invslot;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;

import sviluppatore.ic2.core.upgrade.IUpgradableBlock;
import sviluppatore.ic2.core.upgrade.MachineUpgrade;

/**
 * The upgrade slots of a machine. The public fields hold what all upgrades in it add up to; they
 * start neutral (extras 0, multipliers 1), so a machine can read them in its constructor, and are
 * recomputed whenever the contents change or are loaded.
 */
public class InvSlotUpgrade extends ItemStackHandler {
    protected final IUpgradableBlock owner;
    protected final Runnable onChange;

    public int extraProcessTime = 0;
    public double processTimeMultiplier = 1.0D;
    public int extraEnergyDemand = 0;
    public double energyDemandMultiplier = 1.0D;
    public int extraEnergyStorage = 0;
    public double energyStorageMultiplier = 1.0D;
    public int extraTier = 0;
    public int augmentation = 0;

    public InvSlotUpgrade(IUpgradableBlock owner, int slots, Runnable onChange) {
        super(slots);
        this.owner = owner;
        this.onChange = onChange;
    }

    /**
     * Only upgrades that support one of the owner's properties fit.
     */
    @Override
    public boolean isItemValid(int slot, @NotNull ItemStack stack) {
        return !stack.m_41619_() && stack.m_41720_() instanceof MachineUpgrade upgrade
                && upgrade.supports(stack, this.owner.getUpgradableProperties());
    }

    /**
     * Recomputes the fields from the contents, then tells the owner.
     */
    public void refreshContents() {
        this.recompute();
        this.onChange.run();
    }

    /**
     * The raw neighbour signal passed through every upgrade in slot order; above 0 means powered.
     */
    public int getRedstoneInput(int rawSignal) {
        int signal = rawSignal;
        for (int slot = 0; slot < this.getSlots(); slot++) {
            ItemStack stack = this.getStackInSlot(slot);
            if (!stack.m_41619_() && stack.m_41720_() instanceof MachineUpgrade upgrade) {
                signal = upgrade.getRedstoneInput(stack, this.owner, signal);
            }
        }
        return signal;
    }

    /** Adds without overflow: results past the int range stay at its ends. */
    public static int saturatedAdd(int a, int b) {
        return clamp((long) a + b);
    }

    /** Multiplies without overflow: results past the int range stay at its ends. */
    public static int saturatedMultiply(int a, int b) {
        return clamp((long) a * b);
    }

    protected static int clamp(long value) {
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));
    }

    protected void recompute() {
        int extraProcessTime = 0, extraEnergyDemand = 0, extraEnergyStorage = 0, extraTier = 0, augmentation = 0;
        double processTimeMultiplier = 1.0D, energyDemandMultiplier = 1.0D, energyStorageMultiplier = 1.0D;
        for (int slot = 0; slot < this.getSlots(); slot++) {
            ItemStack stack = this.getStackInSlot(slot);
            if (stack.m_41619_() || !(stack.m_41720_() instanceof MachineUpgrade upgrade)) {
                continue;
            }
            extraProcessTime = saturatedAdd(extraProcessTime, upgrade.getExtraProcessTime(stack, this.owner));
            processTimeMultiplier *= upgrade.getProcessTimeMultiplier(stack, this.owner);
            extraEnergyDemand = saturatedAdd(extraEnergyDemand, upgrade.getExtraEnergyDemand(stack, this.owner));
            energyDemandMultiplier *= upgrade.getEnergyDemandMultiplier(stack, this.owner);
            extraEnergyStorage = saturatedAdd(extraEnergyStorage, upgrade.getExtraEnergyStorage(stack, this.owner));
            energyStorageMultiplier *= upgrade.getEnergyStorageMultiplier(stack, this.owner);
            extraTier = saturatedAdd(extraTier, upgrade.getExtraTier(stack, this.owner));
            augmentation = saturatedAdd(augmentation, upgrade.getAugmentation(stack, this.owner));
        }
        this.extraProcessTime = extraProcessTime;
        this.processTimeMultiplier = processTimeMultiplier;
        this.extraEnergyDemand = extraEnergyDemand;
        this.energyDemandMultiplier = energyDemandMultiplier;
        this.extraEnergyStorage = extraEnergyStorage;
        this.energyStorageMultiplier = energyStorageMultiplier;
        this.extraTier = extraTier;
        this.augmentation = augmentation;
    }

    @Override
    protected void onContentsChanged(int slot) {
        this.refreshContents();
    }

    /**
     * After loading only the fields are recomputed; the owner reads them itself right after.
     */
    @Override
    protected void onLoad() {
        this.recompute();
    }
}

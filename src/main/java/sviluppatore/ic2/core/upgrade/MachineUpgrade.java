package sviluppatore.ic2.core.upgrade;

import java.util.List;
import java.util.Set;

import net.minecraft.world.item.ItemStack;

/**
 * An item that works in a machine's upgrade slots. The modifier getters give what the whole stack
 * adds (its count included); InvSlotUpgrade sums the extras and multiplies the multipliers of all
 * stacks. The defaults change nothing.
 */
public interface MachineUpgrade {
    /** True if the stack can go into a machine with these properties. */
    boolean supports(ItemStack stack, Set<UpgradableProperty> properties);

    /** Runs once per machine tick; true if it changed the host. */
    boolean onTick(ItemStack stack, IUpgradableBlock host);

    /** Runs when an operation ends, before the results are stored; may edit or add results. */
    void onProcessEnd(ItemStack stack, IUpgradableBlock host, List<ItemStack> results);

    default int getExtraProcessTime(ItemStack stack, IUpgradableBlock host) {
        return 0;
    }

    default double getProcessTimeMultiplier(ItemStack stack, IUpgradableBlock host) {
        return 1.0D;
    }

    default int getExtraEnergyDemand(ItemStack stack, IUpgradableBlock host) {
        return 0;
    }

    default double getEnergyDemandMultiplier(ItemStack stack, IUpgradableBlock host) {
        return 1.0D;
    }

    default int getExtraEnergyStorage(ItemStack stack, IUpgradableBlock host) {
        return 0;
    }

    default double getEnergyStorageMultiplier(ItemStack stack, IUpgradableBlock host) {
        return 1.0D;
    }

    default int getExtraTier(ItemStack stack, IUpgradableBlock host) {
        return 0;
    }

    default int getAugmentation(ItemStack stack, IUpgradableBlock host) {
        return 0;
    }

    /** The redstone signal the machine sees after this stack, given the one before it. */
    default int getRedstoneInput(ItemStack stack, IUpgradableBlock host, int signal) {
        return signal;
    }
}

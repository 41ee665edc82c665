package sviluppatore.ic2.core.upgrade;

/**
 * A block entity with upgrade slots. Upgrades that work on their own (ejecting, pulling) pay for
 * it through getEnergy and useEnergy; hosts without a buffer answer with fixed values.
 */
public interface IUpgradableBlock extends UpgradeHost {
    double getEnergy();

    /** Takes the amount from the host; false (and nothing taken) if it cannot be paid. */
    boolean useEnergy(double amount);
}

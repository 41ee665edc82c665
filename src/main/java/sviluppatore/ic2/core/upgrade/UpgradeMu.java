package sviluppatore.ic2.core.upgrade;

/**
 * A menu of an upgradable machine. The client draws the upgrade info icon on its screen.
 */
public interface UpgradeMu {
    UpgradeHost getUpgradeHost();
}

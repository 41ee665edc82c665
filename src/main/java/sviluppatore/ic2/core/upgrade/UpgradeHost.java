package sviluppatore.ic2.core.upgrade;

import java.util.Set;

/**
 * Anything that holds upgrades. Menus hand it out through UpgradeMu so the client can list the
 * upgrades it accepts.
 */
public interface UpgradeHost {
    Set<UpgradableProperty> getUpgradableProperties();
}

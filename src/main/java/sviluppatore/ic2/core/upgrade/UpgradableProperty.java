package sviluppatore.ic2.core.upgrade;

/**
 * What a machine lets upgrades change. A machine lists its properties in
 * UpgradeHost.getUpgradableProperties, and an upgrade fits only if it supports one of them.
 */
public enum UpgradableProperty {
    /** Operation length and energy per tick (overclocker). */
    Processing,
    /** Range or reach of the machine (augmentation). */
    Augmentable,
    /** The machine reads redstone, so the signal can be inverted. */
    RedstoneSensitive,
    /** Accepted voltage tier. */
    Transformer,
    /** Size of the energy buffer. */
    EnergyStorage,
    /** The machine takes items in, so they can be pulled from neighbours. */
    ItemConsuming,
    /** The machine puts items out, so they can be pushed to neighbours. */
    ItemProducing,
    /** The machine takes fluid in. */
    FluidConsuming,
    /** The machine puts fluid out. */
    FluidProducing
}

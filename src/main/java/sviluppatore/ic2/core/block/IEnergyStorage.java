package sviluppatore.ic2.core.block;

import net.minecraft.core.Direction;

/**
 * A block that stores EU (the storage blocks and chargepads), read and changed directly by
 * machines such as the teleporter and the electrolyzer.
 */
public interface IEnergyStorage {
    int getStored();

    void setStored(int energy);

    /** Adds the amount without clamping (negative takes energy away); returns the amount added. */
    int addEnergy(int amount);

    int getCapacity();

    /** Output per packet, in EU. */
    int getOutput();

    double getOutputEnergyUnitsPerTick();

    /** True if a teleporter on that side may draw its energy from here. */
    boolean isTeleporterCompatible(Direction side);
}

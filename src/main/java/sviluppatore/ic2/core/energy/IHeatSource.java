package sviluppatore.ic2.core.energy;

import net.minecraft.core.Direction;

public interface IHeatSource {
    /**
     * A final modifier on the parameter does not bind implementing methods.
     */
    int maxrequestHeatTick(final Direction directionFrom);

    /**
     * Requests heat from the given side.
     */
    int requestHeat(final Direction directionFrom, final int amount);
}

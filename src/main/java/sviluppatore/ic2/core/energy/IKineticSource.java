package sviluppatore.ic2.core.energy;

import net.minecraft.core.Direction;

public interface IKineticSource {
    /**
     * A final modifier on the parameter does not bind implementing methods.
     */
    int maxrequestkineticenergyTick(final Direction directionFrom);

    /**
     * Requests kinetic energy from the given side.
     */
    int requestkineticenergy(final Direction directionFrom, final int amount);
}

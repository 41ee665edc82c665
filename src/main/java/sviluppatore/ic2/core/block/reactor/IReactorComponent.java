package sviluppatore.ic2.core.block.reactor;

import net.minecraft.world.item.ItemStack;

/**
 * An item that works in a reactor's grid. Every cycle the reactor calls processChamber for each
 * cell twice: first with heatRun true (heat is made and moved), then false (output is made).
 */
public interface IReactorComponent {
    void processChamber(IReactor reactor, ItemStack yourStack, int x, int y, boolean heatRun);

    /**
     * A fuel cell at pulseX, pulseY sends a pulse to this component at youX, youY. Returns
     * whether the pulse was taken; the pulsing cell counts taken pulses.
     */
    boolean acceptUraniumPulse(IReactor reactor, ItemStack yourStack, ItemStack pulsingStack, int youX, int youY, int pulseX, int pulseY, boolean heatRun);

    boolean canStoreHeat(IReactor reactor, ItemStack yourStack, int x, int y);

    int getMaxHeat(IReactor reactor, ItemStack yourStack, int x, int y);

    int getCurrentHeat(IReactor reactor, ItemStack yourStack, int x, int y);

    /**
     * Adds heat to the component (negative cools it) and returns what did not fit: a positive
     * overflow, or the negative rest that could not be taken away.
     */
    int alterHeat(IReactor reactor, ItemStack yourStack, int x, int y, int heat);

    /**
     * Values strictly between 0 and 1 scale the explosion; any other value is added to its power.
     */
    float influenceExplosion(IReactor reactor, ItemStack yourStack);
}

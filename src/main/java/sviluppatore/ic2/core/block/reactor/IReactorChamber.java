/*
 * Contract for a block that exposes its attached reactor and forwards a redstone signal state to
 * it.
 */
package sviluppatore.ic2.core.block.reactor;

public interface IReactorChamber {
    IReactor getReactor();

    void setRedstoneSignal(boolean redstoneSignal);
}

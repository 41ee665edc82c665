/*
 * A heat-storing reactor component that acts only during heat runs: it draws up to reactorVent
 * heat from the reactor into its own store, then removes up to selfVent from that store and
 * reports the removed amount through addEmitHeat.
 */
package sviluppatore.ic2.core.item.reactor;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import sviluppatore.ic2.core.block.reactor.IReactor;

public class ReactorVent extends ReactorHeatStore {

    protected int selfVent;
    protected int reactorVent;

    public ReactorVent(Item.Properties properties, int heatStorage, int sV, int rV) {
        super(properties, heatStorage);

        this.selfVent = sV;
        this.reactorVent = rV;
    }

    public void processChamber(IReactor reactor, ItemStack stack, int x, int y, boolean heatRun) {
        if (heatRun) {
            if (this.reactorVent > 0) {
                int reactorHeat = reactor.getHeat();
                // Taking the minimum keeps reactor heat from going negative: with 3 heat and
                // reactorVent 5, only 3 moves and the reactor ends at 0.
                int diff = Math.min(reactorHeat, this.reactorVent);
                reactorHeat -= diff;

                // A positive result ends the tick here, leaving reactor heat unchanged and
                // skipping the self-vent step.
                if (this.alterHeat(reactor, stack, x, y, diff) > 0) {
                    return;
                }

                reactor.setHeat(reactorHeat);
            }

            int myHeat = this.alterHeat(reactor, stack, x, y, -this.selfVent);
            if (myHeat <= 0) {
                // With selfVent 6 and a result of -2, 4 is emitted.
                reactor.addEmitHeat(myHeat + this.selfVent);
            }
        }
    }

    public int getSelfVent() { return this.selfVent; }

    public int getReactorVent() { return this.reactorVent; }
}

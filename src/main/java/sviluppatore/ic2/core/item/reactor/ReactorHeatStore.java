package sviluppatore.ic2.core.item.reactor;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import sviluppatore.ic2.core.block.reactor.IReactor;
import sviluppatore.ic2.core.block.reactor.IReactorComponent;
import sviluppatore.ic2.core.item.GradualInt;

/**
 * A component that only stores heat. The stored heat is the custom damage, from 0 up to
 * heatStorage. It takes no pulses; vents extend it to move heat in and out.
 */
public class ReactorHeatStore extends GradualInt implements IReactorComponent {
    public ReactorHeatStore(Item.Properties properties, int heatStorage) {
        super(properties, heatStorage);
    }

    @Override
    public void processChamber(IReactor reactor, ItemStack yourStack, int x, int y, boolean heatRun) {
    }

    @Override
    public boolean acceptUraniumPulse(IReactor reactor, ItemStack yourStack, ItemStack pulsingStack, int youX, int youY, int pulseX, int pulseY, boolean heatRun) {
        return false;
    }

    @Override
    public boolean canStoreHeat(IReactor reactor, ItemStack yourStack, int x, int y) {
        return true;
    }

    @Override
    public int getMaxHeat(IReactor reactor, ItemStack yourStack, int x, int y) {
        return this.getMaxCustomDamage(yourStack);
    }

    @Override
    public int getCurrentHeat(IReactor reactor, ItemStack yourStack, int x, int y) {
        return this.getCustomDamage(yourStack);
    }

    /**
     * Stored heat stays within 0..max. For example, with max 1000 and 990 stored, 25 incoming
     * stores 10 and returns 15; with 4 stored, -6 empties it and returns -2.
     */
    @Override
    public int alterHeat(IReactor reactor, ItemStack yourStack, int x, int y, int heat) {
        int stored = this.getCustomDamage(yourStack) + heat;
        int max = this.getMaxCustomDamage(yourStack);
        int rest = 0;
        if (stored > max) {
            rest = stored - max;
            stored = max;
        } else if (stored < 0) {
            rest = stored;
            stored = 0;
        }
        this.setCustomDamage(yourStack, stored);
        return rest;
    }

    @Override
    public float influenceExplosion(IReactor reactor, ItemStack yourStack) {
        return 0.0F;
    }
}

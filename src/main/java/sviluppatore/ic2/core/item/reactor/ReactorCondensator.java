/*
 * Acts as a reactor heat sink that only takes heat in. The stack's custom damage counts the heat
 * absorbed, and the maximum is heatStorage + 1, so the room left is the maximum minus (damage +
 * 1). It never accepts pulses, and it reports no current heat and no effect on explosions.
 */
package sviluppatore.ic2.core.item.reactor;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import sviluppatore.ic2.core.block.reactor.IReactor;
import sviluppatore.ic2.core.block.reactor.IReactorComponent;
import sviluppatore.ic2.core.item.GradualInt;

public class ReactorCondensator extends GradualInt implements IReactorComponent {
    public ReactorCondensator(Item.Properties properties, int heatStorage) {
        // With heatStorage 20000 the maximum is 20001, so a stack at damage 0 has exactly 20000
        // room.
        super(properties, heatStorage + 1);
    }

    @Override
    public void processChamber(IReactor reactor, ItemStack yourStack, int x, int y, boolean heatrun) {
    }

    @Override
    public boolean acceptUraniumPulse(IReactor reactor, ItemStack yourStack, ItemStack pulsingStack, int youX, int youY, int pulseX, int pulseY, boolean heatrun) {
        return false;
    }


    @Override
    public boolean canStoreHeat(IReactor reactor, ItemStack yourStack, int x, int y) {
        // True while at least one point of room remains.
        return getCustomDamage(yourStack) + 1 < getMaxCustomDamage(yourStack);
    }


    @Override
    public int getMaxHeat(IReactor reactor, ItemStack yourStack, int x, int y) {
        return getMaxCustomDamage(yourStack);
    }


    @Override
    public int getCurrentHeat(IReactor reactor, ItemStack yourStack, int x, int y) {
        return 0;
    }


    @Override
    public int alterHeat(IReactor reactor, ItemStack yourStack, int x, int y, int heat) {
        // Cooling requests are returned untouched, so this item never gives heat back.
        if (heat < 0) {
            return heat;
        }

        int capacity = getMaxCustomDamage(yourStack) - (getCustomDamage(yourStack) + 1);

        // Example: with 200 room and 500 incoming heat, 200 is stored and the leftover 300 is
        // returned to the caller.
        if (capacity > heat) {
            capacity = heat;
        }

        heat -= capacity;

        setCustomDamage(yourStack, getCustomDamage(yourStack) + capacity);

        return heat;
    }


    @Override
    public float influenceExplosion(IReactor reactor, ItemStack yourStack) {
        return 0.0F;
    }
}

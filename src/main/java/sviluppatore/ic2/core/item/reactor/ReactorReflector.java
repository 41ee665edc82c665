/*
 * A reactor component that holds no heat. Outside heat runs it hands each uranium pulse it
 * receives back to the component that sent it. In heat runs each pulse costs it one point of
 * custom damage, until it leaves the grid.
 */
package sviluppatore.ic2.core.item.reactor;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import sviluppatore.ic2.core.block.reactor.IReactor;
import sviluppatore.ic2.core.block.reactor.IReactorComponent;
import sviluppatore.ic2.core.item.GradualInt;

public class ReactorReflector extends GradualInt implements IReactorComponent {
    public ReactorReflector(Properties properties, int maxDamage) {
        super(properties, maxDamage);
    }

    public void processChamber(IReactor reactor, ItemStack stack, int x, int y, boolean heatRun) {
    }

    public boolean acceptUraniumPulse(IReactor reactor, ItemStack yourStack, ItemStack pulsingStack, int x, int y, int pulseX, int pulseY, boolean heatRun) {
        if (!heatRun) {
            Item item = pulsingStack.m_41720_();
            if (item instanceof IReactorComponent) {
                ((IReactorComponent)item).acceptUraniumPulse(reactor, pulsingStack, yourStack, pulseX, pulseY, x, y, false);
            }
        } else {
            int dmg = this.getCustomDamage(yourStack);
            // Damage grows by one per pulse: with a maximum of 10, the pulse arriving at damage 9
            // replaces the slot with ItemStack.f_41583_ instead of storing 10.
            if (dmg + 1 >= this.getMaxCustomDamage(yourStack)) {
                reactor.setItemAt(x, y, ItemStack.f_41583_);
            } else {
                this.setCustomDamage(yourStack, dmg + 1);
            }
        }

        return true;
    }

    public boolean canStoreHeat(IReactor reactor, ItemStack yourStack, int x, int y) {
        return false;
    }

    public int getMaxHeat(IReactor reactor, ItemStack yourStack, int x, int y) {
        return 0;
    }

    public int getCurrentHeat(IReactor reactor, ItemStack yourStack, int x, int y) {
        return 0;
    }

    /**
     * Returns the whole amount unchanged, so none of the offered heat is taken.
     */
    public int alterHeat(IReactor reactor, ItemStack yourStack, int x, int y, int heat) {
        return heat;
    }

    public float influenceExplosion(IReactor reactor, ItemStack yourStack) {
        return -1.0F;
    }
}

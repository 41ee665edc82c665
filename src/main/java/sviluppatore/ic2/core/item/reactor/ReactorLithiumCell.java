/*
 * Turns into a tritium cell by counting neutron pulses during the reactor's heat pass. Its vanilla
 * damage value tracks progress, and the two bar overrides display it. It stores no heat and passes
 * heat through unchanged.
 */
package sviluppatore.ic2.core.item.reactor;

import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import sviluppatore.ic2.core.block.reactor.IReactor;
import sviluppatore.ic2.core.block.reactor.IReactorComponent;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.Gradual;

public class ReactorLithiumCell extends Gradual implements IReactorComponent {
    public ReactorLithiumCell(Item.Properties properties) {
        super(properties);
    }

    @Override
    public void processChamber(IReactor reactor, ItemStack stack, int x, int y, boolean isHeatExchange) {
    }

    @Override
    public boolean acceptUraniumPulse(IReactor reactor, ItemStack yourStack, ItemStack pulsingStack, int youX, int youY, int pulseX, int pulseY, boolean heatrun) {
        if (heatrun) {
            // Each pulse adds 1, plus 1 more for each full 3000 of reactor heat; at 7000 heat a
            // pulse adds 3.
            int damage = yourStack.m_41773_() + 1 + reactor.getHeat() / 3000;
            // Once the new damage would reach the maximum, the slot gets a fresh tritium cell
            // instead of the higher damage.
            if (damage >= yourStack.m_41776_()) {
                reactor.setItemAt(youX, youY, new ItemStack((ItemLike) IC2Registries.TRITIUM_CELL.get()));
            } else {
                yourStack.m_41721_(damage);
            }
        }
        // The pulse is reported as accepted in both passes.
        return true;
    }

    @Override
    public boolean canStoreHeat(IReactor reactor, ItemStack stack, int x, int y) {
        return false;
    }

    @Override
    public int getMaxHeat(IReactor reactor, ItemStack stack, int x, int y) {
        return 0;
    }

    @Override
    public int getCurrentHeat(IReactor reactor, ItemStack stack, int x, int y) {
        return 0;
    }

    @Override
    public int alterHeat(IReactor reactor, ItemStack stack, int x, int y, int heat) {
        return heat;
    }

    @Override
    public float influenceExplosion(IReactor reactor, ItemStack stack) {
        return 0.0F;
    }

    /**
     * The bar grows with damage as 13 * damage / max, rounded: 50 of 100 gives 6.5, which rounds
     * to 7. A maximum of 0 or less shows an empty bar without dividing.
     */
    public int m_142158_(ItemStack stack) {
        int max = stack.m_41776_();
        if (max <= 0) {
            return 0;
        }
        return Mth.m_14045_(Math.round(13.0F * stack.m_41773_() / max), 0, 13);
    }

    public int m_142159_(ItemStack stack) {
        int max = stack.m_41776_();
        if (max <= 0) {
            return Mth.m_14169_(0.0F, 1.0F, 1.0F);
        }

        // The hue runs from 0 (red) at no damage to one third (green) at full damage.
        float fraction = Mth.m_14036_((float) stack.m_41773_() / max, 0.0F, 1.0F);
        return Mth.m_14169_(fraction / 3f, 1.0F, 1.0F);
    }
}

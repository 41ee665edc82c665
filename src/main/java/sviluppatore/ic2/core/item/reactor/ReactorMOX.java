/*
 * MOX fuel rod built on ReactorUranium. It changes only the heat rule, the depleted item and the
 * pulse response, and reuses the inherited cell count. Heat doubles in a fluid-cooled reactor
 * above half its maximum heat, and each pulse adds more output the hotter the reactor is.
 */
package sviluppatore.ic2.core.item.reactor;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import sviluppatore.ic2.core.block.reactor.IReactor;
import sviluppatore.ic2.core.init.IC2Registries;

public class ReactorMOX extends ReactorUranium {

    public ReactorMOX(Item.Properties properties, int numberOfCells) {
        super(properties, numberOfCells, 10000);
    }

    @Override
    protected int getFinalHeat(IReactor reactor, ItemStack yourStack, int x, int y, int heat) {
        if (reactor.isFluidCooled()) {
            float breederEffectiveness = (float) reactor.getHeat() / reactor.getMaxHeat();
            // Only strictly above half: 6000 of 10000 doubles the heat, but exactly 5000 does not.
            if (breederEffectiveness > 0.5) {
                heat *= 2;
            }
        }
        return heat;
    }

    @Override
    protected ItemStack getDepletedStack(IReactor reactor, ItemStack yourStack) {
        // Cell counts other than 1, 2 or 4 deplete into an empty stack.
        switch (numberOfCells) {
            case 1:
                return new ItemStack((ItemLike) IC2Registries.REACTOR_MOX_SIMPLE_DEPLETED.get());
            case 2:
                return new ItemStack((ItemLike) IC2Registries.REACTOR_MOX_DUAL_DEPLETED.get());
            case 4:
                return new ItemStack((ItemLike) IC2Registries.REACTOR_MOX_QUAD_DEPLETED.get());
        }

        return ItemStack.f_41583_;
    }

    @Override
    public boolean acceptUraniumPulse(IReactor reactor, ItemStack yourStack, ItemStack pulsingStack, int youX, int youY, int pulseX, int pulseY, boolean heatrun) {
        if (!heatrun) {
            float heat = (float) reactor.getHeat() / reactor.getMaxHeat();
            // Only the output pass adds output, from 1 at zero heat to 5 at maximum heat; at half
            // heat a pulse adds 3.
            float out = 4.0F * heat + 1.0F;
            reactor.addOutput(out);
        }

        return true;
    }
}

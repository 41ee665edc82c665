package sviluppatore.ic2.core.item.reactor;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import sviluppatore.ic2.core.block.reactor.IReactor;
import sviluppatore.ic2.core.block.reactor.IReactorComponent;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.GradualInt;

/**
 * Fuel rod of one, two or four cells. While the reactor is switched on, each cell pulses the rod
 * itself and its four neighbours in both passes; every pulse taken makes output (second pass) or
 * heat (first pass). The custom damage counts the heat passes run; at the durability the rod is
 * replaced by its depleted form.
 */
public class ReactorUranium extends GradualInt implements IReactorComponent {
    /** Heat made per pulse taken, before getFinalHeat. */
    protected static final int HEAT_PER_PULSE = 4;
    /** Grid offsets (x, y) of the four neighbours. */
    protected static final int[][] NEIGHBOURS = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};

    protected int numberOfCells;

    public ReactorUranium(Item.Properties properties, int numberOfCells, int durability) {
        super(properties, durability);
        this.numberOfCells = numberOfCells;
    }

    @Override
    public void processChamber(IReactor reactor, ItemStack yourStack, int x, int y, boolean heatRun) {
        // Without a redstone signal the reactor is off: rods neither work nor wear.
        if (!reactor.produceEnergy()) {
            return;
        }
        int pulses = 0;
        for (int cell = 0; cell < this.numberOfCells; cell++) {
            if (this.acceptUraniumPulse(reactor, yourStack, yourStack, x, y, x, y, heatRun)) {
                pulses++;
            }
            for (int[] offset : NEIGHBOURS) {
                if (this.pulse(reactor, yourStack, x, y, x + offset[0], y + offset[1], heatRun)) {
                    pulses++;
                }
            }
        }
        if (!heatRun) {
            return;
        }
        // Example: a single simple rod takes its own pulse only and makes 4 heat; next to one
        // other rod it takes 2 pulses and makes 8.
        this.spreadHeat(reactor, x, y, this.getFinalHeat(reactor, yourStack, x, y, HEAT_PER_PULSE * pulses));
        int damage = this.getCustomDamage(yourStack) + 1;
        if (damage >= this.getMaxCustomDamage(yourStack)) {
            reactor.setItemAt(x, y, this.getDepletedStack(reactor, yourStack));
        } else {
            this.setCustomDamage(yourStack, damage);
        }
    }

    /**
     * Sends one pulse from this rod at x, y to the component at targetX, targetY; false if
     * there is none or it does not take the pulse.
     */
    protected boolean pulse(IReactor reactor, ItemStack yourStack, int x, int y, int targetX, int targetY, boolean heatRun) {
        ItemStack target = reactor.getItemAt(targetX, targetY);
        return !target.m_41619_() && target.m_41720_() instanceof IReactorComponent component
                && component.acceptUraniumPulse(reactor, target, yourStack, targetX, targetY, x, y, heatRun);
    }

    /**
     * Neighbours that can store heat share it evenly; what one cannot take passes on to the next,
     * and what is left (all of it without such neighbours) goes into the reactor.
     */
    protected void spreadHeat(IReactor reactor, int x, int y, int heat) {
        int stores = 0;
        for (int[] offset : NEIGHBOURS) {
            if (this.canStoreHeatAt(reactor, x + offset[0], y + offset[1])) {
                stores++;
            }
        }
        for (int[] offset : NEIGHBOURS) {
            int nx = x + offset[0];
            int ny = y + offset[1];
            if (stores > 0 && this.canStoreHeatAt(reactor, nx, ny)) {
                // The last store gets all that is left, so integer division loses nothing.
                int share = heat / stores--;
                ItemStack stack = reactor.getItemAt(nx, ny);
                heat += ((IReactorComponent) stack.m_41720_()).alterHeat(reactor, stack, nx, ny, share) - share;
            }
        }
        if (heat > 0) {
            reactor.addHeat(heat);
        }
    }

    protected boolean canStoreHeatAt(IReactor reactor, int x, int y) {
        ItemStack stack = reactor.getItemAt(x, y);
        return !stack.m_41619_() && stack.m_41720_() instanceof IReactorComponent component
                && component.canStoreHeat(reactor, stack, x, y);
    }

    /**
     * Hook for the heat a rod makes in one heat pass; uranium keeps it as it is.
     */
    protected int getFinalHeat(IReactor reactor, ItemStack yourStack, int x, int y, int heat) {
        return heat;
    }

    protected ItemStack getDepletedStack(IReactor reactor, ItemStack yourStack) {
        switch (this.numberOfCells) {
            case 1:
                return new ItemStack((ItemLike) IC2Registries.REACTOR_URANIUM_SIMPLE_DEPLETED.get());
            case 2:
                return new ItemStack((ItemLike) IC2Registries.REACTOR_URANIUM_DUAL_DEPLETED.get());
            case 4:
                return new ItemStack((ItemLike) IC2Registries.REACTOR_URANIUM_QUAD_DEPLETED.get());
        }
        // Cell counts other than 1, 2 or 4 leave the slot empty.
        return ItemStack.f_41583_;
    }

    /**
     * Every pulse is taken; outside the heat pass each one adds 1 to the output (5 EU/t).
     */
    @Override
    public boolean acceptUraniumPulse(IReactor reactor, ItemStack yourStack, ItemStack pulsingStack, int youX, int youY, int pulseX, int pulseY, boolean heatRun) {
        if (!heatRun) {
            reactor.addOutput(1.0F);
        }
        return true;
    }

    @Override
    public boolean canStoreHeat(IReactor reactor, ItemStack yourStack, int x, int y) {
        return false;
    }

    @Override
    public int getMaxHeat(IReactor reactor, ItemStack yourStack, int x, int y) {
        return 0;
    }

    @Override
    public int getCurrentHeat(IReactor reactor, ItemStack yourStack, int x, int y) {
        return 0;
    }

    @Override
    public int alterHeat(IReactor reactor, ItemStack yourStack, int x, int y, int heat) {
        return heat;
    }

    /**
     * Each cell adds one to the explosion power.
     */
    @Override
    public float influenceExplosion(IReactor reactor, ItemStack yourStack) {
        return this.numberOfCells;
    }
}

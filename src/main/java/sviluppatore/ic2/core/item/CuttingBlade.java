package sviluppatore.ic2.core.item;

import net.minecraft.world.item.Item;

/**
 * A blade for the block cutter's blade slot. It cuts every block whose recipe hardness is at most
 * its own hardness and does not wear.
 */
public class CuttingBlade extends Item implements ICuttingBlade {
    protected final int hardness;

    public CuttingBlade(Item.Properties properties, int hardness) {
        super(properties);
        this.hardness = hardness;
    }

    @Override
    public int gethardness() {
        return this.hardness;
    }
}

package sviluppatore.ic2.core.crop;

import net.minecraft.world.item.ItemStack;

import sviluppatore.ic2.core.init.IC2Registries;

/**
 * The weed: grows fast on neglected sticks, spreads to its neighbours and cannot be harvested;
 * a weeding trowel takes it off as weed items, one per size.
 */
public class Weed extends CropCard {

    public Weed() {
        // Tier 0 keeps it out of cross-breeding, which only picks tiers of 1 and up.
        super("weed", 0, 5, "IC2", "Weed", "Bad");
    }

    @Override
    public int growthDuration(CropBE crop) {
        return 50;
    }

    @Override
    public boolean canBeHarvested(CropBE crop) {
        return false;
    }

    @Override
    public ItemStack getGain(CropBE crop) {
        return new ItemStack(IC2Registries.WEED.get());
    }
}

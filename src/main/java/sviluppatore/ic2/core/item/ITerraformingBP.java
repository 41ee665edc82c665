package sviluppatore.ic2.core.item;

import net.minecraft.world.level.Level;

/**
 * Blueprint contract: energy consumed, range, and a per-position terraform step.
 */
public interface ITerraformingBP {
    int getConsume();

    int getRange();

    boolean terraform(Level world, int x, int y, int z);
}

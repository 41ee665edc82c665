package sviluppatore.ic2.core.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * A workpiece the lathe can turn. Its shape is five positions, each from 1 up to the width; every
 * cut takes one off a position and may give an output item.
 */
public interface ILathe {
    int getWidth(ItemStack stack);

    /**
     * The current value of each of the five positions.
     */
    int[] getCurrentState(ItemStack stack);

    void setState(ItemStack stack, int position, int value);

    ItemStack getOutputItem(ItemStack stack, int position);

    /**
     * Chance from 0 to 1 that a cut at this position gives the output item.
     */
    float getOutputChance(ItemStack stack, int position);

    ResourceLocation getTexture(ItemStack stack);

    int getHardness(ItemStack stack);

    /**
     * The tool in the lathe's tool slot. It cuts only workpieces softer than itself and wears by
     * one custom damage per cut.
     */
    interface ILatheTool extends ICustomDamage {
        int getHardness(ItemStack stack);
    }
}

package sviluppatore.ic2.core.block.kineticgenerator;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * An item that turns in the rotor slot of a wind or water kinetic generator. Its wear is the
 * stack's damage; a rotor whose damage reaches its maximum breaks.
 */
public interface IKineticRotor {
    enum GearboxType {
        WATER,
        WIND
    }

    /**
     * Width in blocks of the square in front of the generator that the blades sweep.
     */
    int getDiameter(ItemStack stack);

    ResourceLocation getRotorRenderTexture(ItemStack stack);

    /**
     * Multiplies the KU output; 1.0 is a plain rotor.
     */
    float getEfficiency(ItemStack stack);

    /**
     * Wind below this turns nothing (wind generators only).
     */
    int getMinWindStrength(ItemStack stack);

    /**
     * Wind above this overloads the rotor, which then wears faster (wind generators only).
     */
    int getMaxWindStrength(ItemStack stack);

    boolean isAcceptedType(ItemStack stack, GearboxType type);
}

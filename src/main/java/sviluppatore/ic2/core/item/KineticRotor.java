package sviluppatore.ic2.core.item;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import sviluppatore.ic2.core.block.kineticgenerator.IKineticRotor;

/**
 * Rotor for the rotor slot of the wind and water kinetic generators. Its wear is the vanilla
 * item damage (the properties carry the durability); size, efficiency and wind range are fixed per
 * rotor, as is the blade texture the rotor renderers draw (textures/models/&lt;id&gt;.png).
 */
public class KineticRotor extends Item implements IKineticRotor {
    protected final int diameter;
    protected final float efficiency;
    protected final int minWindStrength;
    protected final int maxWindStrength;
    protected final ResourceLocation renderTexture;
    protected final Set<GearboxType> acceptedTypes;

    public KineticRotor(Item.Properties properties, String id, int diameter, float efficiency, int minWindStrength, int maxWindStrength, GearboxType... acceptedTypes) {
        super(properties);
        this.diameter = diameter;
        this.efficiency = efficiency;
        this.minWindStrength = minWindStrength;
        this.maxWindStrength = maxWindStrength;
        this.renderTexture = new ResourceLocation("ic2", "textures/models/" + id + ".png");
        this.acceptedTypes = EnumSet.of(acceptedTypes[0], acceptedTypes);
    }

    @Override
    public int getDiameter(ItemStack stack) {
        return this.diameter;
    }

    @Override
    public ResourceLocation getRotorRenderTexture(ItemStack stack) {
        return this.renderTexture;
    }

    @Override
    public float getEfficiency(ItemStack stack) {
        return this.efficiency;
    }

    @Override
    public int getMinWindStrength(ItemStack stack) {
        return this.minWindStrength;
    }

    @Override
    public int getMaxWindStrength(ItemStack stack) {
        return this.maxWindStrength;
    }

    @Override
    public boolean isAcceptedType(ItemStack stack, GearboxType type) {
        return this.acceptedTypes.contains(type);
    }
}

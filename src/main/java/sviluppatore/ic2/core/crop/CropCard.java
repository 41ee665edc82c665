package sviluppatore.ic2.core.crop;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * One kind of crop. A card holds no state of its own: the planted crop, its size and stats live
 * in the {@link CropBE} that each method is given.
 */
public abstract class CropCard {

    protected final String name;
    protected final int tier;
    protected final int maxSize;
    protected final String discoveredBy;
    protected final String[] attributes;

    /**
     * The name is the id the card is saved and looked up by; tier is 1..16, maxSize the number
     * of growth stages. The attributes are the words the cropnalyzer lists for the crop.
     */
    protected CropCard(String name, int tier, int maxSize, String discoveredBy, String... attributes) {
        this.name = name;
        this.tier = tier;
        this.maxSize = maxSize;
        this.discoveredBy = discoveredBy;
        this.attributes = attributes;
    }

    public String getId() {
        return name;
    }

    /**
     * Translation key of the crop's name, e.g. ic2.crop.wheat.
     */
    public String displayName() {
        return "ic2.crop." + name;
    }

    public int tier() {
        return tier;
    }

    public String discoveredBy() {
        return discoveredBy;
    }

    /**
     * The attribute at index i, or "" past the last one.
     */
    public String desc(int i) {
        return i >= 0 && i < attributes.length ? attributes[i] : "";
    }

    public int maxSize() {
        return maxSize;
    }

    /**
     * One texture per size: size n draws ic2:block/crop/name.n.
     */
    public List<ResourceLocation> getTexturesLocation() {
        List<ResourceLocation> textures = new ArrayList<>(maxSize);
        for (int size = 1; size <= maxSize; size++)
            textures.add(new ResourceLocation("ic2", "block/crop/" + name + "." + size));
        return textures;
    }

    public boolean canGrow(CropBE crop) {
        return crop.getSize() < maxSize;
    }

    /**
     * Growth points needed to go from one size to the next; higher tiers grow slower.
     */
    public int growthDuration(CropBE crop) {
        return tier * 100;
    }

    public boolean canBeHarvested(CropBE crop) {
        return crop.getSize() == maxSize;
    }

    /**
     * The size a harvester with a cropnalyzer waits for before it harvests.
     */
    public int getOptimalHarvestSize(CropBE crop) {
        return maxSize;
    }

    /**
     * The size the crop goes back to after a harvest.
     */
    public int getSizeAfterHarvest(CropBE crop) {
        return 1;
    }

    /**
     * One harvested item; a harvest calls it once per drop.
     */
    public abstract ItemStack getGain(CropBE crop);

    public int emitRedstone(CropBE crop) {
        return 0;
    }

    public int getEmittedLight(CropBE crop) {
        return 0;
    }
}

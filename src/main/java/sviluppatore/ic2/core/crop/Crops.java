package sviluppatore.ic2.core.crop;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.CropSeed;

/**
 * The crop cards by id, and the plain items (base seeds) that plant one of them.
 */
public class Crops {

    /**
     * Filled by IC2Crops.init when the mod is constructed.
     */
    public static Crops instance = new Crops();

    /**
     * The card that takes over neglected sticks; set by IC2Crops.init.
     */
    public static CropCard weed;

    protected final Map<String, CropCard> crops = new LinkedHashMap<>();
    protected final Map<Item, CropCard> baseSeeds = new HashMap<>();

    /**
     * A later card with the same id replaces the earlier one.
     */
    public void registerCrop(CropCard crop) {
        crops.put(crop.getId(), crop);
    }

    public void registerBaseSeed(Item item, CropCard crop) {
        baseSeeds.put(item, crop);
    }

    public CropCard getCropCard(String id) {
        return crops.get(id);
    }

    public Collection<CropCard> getCrops() {
        return Collections.unmodifiableCollection(crops.values());
    }

    public boolean isBaseSeed(ItemStack stack) {
        return baseSeeds.containsKey(stack.m_41720_());
    }

    /**
     * A crop seed names its card in its tag; a base seed maps to its card. Anything else, an
     * empty stack or an unknown id gives null.
     */
    public CropCard getCropCard(ItemStack seed) {
        if (seed.m_41619_())
            return null;
        if (seed.m_150930_(IC2Registries.CROP_SEED.get()))
            return getCropCard(CropSeed.getOwnerFromStack(seed));
        return baseSeeds.get(seed.m_41720_());
    }
}

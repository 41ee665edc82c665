package sviluppatore.ic2.core.crop;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The mod's own crop cards and the base seeds that plant them.
 */
public class IC2Crops {

    /**
     * Card id to the id (minecraft namespace) of the base seed item that plants it.
     */
    protected static final Map<String, String> BASE_SEEDS = new LinkedHashMap<>();

    /**
     * Runs when the mod is constructed: registers the weed and the base crops (name, tier, sizes,
     * base seed, harvested item, cropnalyzer attributes).
     */
    public static void init() {
        Crops.weed = new Weed();
        Crops.instance.registerCrop(Crops.weed);
        registerBase("wheat", 1, 7, "wheat_seeds", "wheat", "Yellow", "Food", "Wheat");
        registerBase("carrots", 2, 3, "carrot", "carrot", "Orange", "Food", "Carrots");
        registerBase("potato", 2, 4, "potato", "potato", "Yellow", "Food", "Potato");
        registerBase("pumpkin", 1, 4, "pumpkin_seeds", "pumpkin", "Orange", "Decoration", "Stem");
        registerBase("melon", 2, 4, "melon_seeds", "melon", "Green", "Food", "Stem");
        registerBase("reed", 2, 3, "sugar_cane", "sugar_cane", "Reed");
    }

    protected static void registerBase(String name, int tier, int maxSize, String seed, String gain, String... attributes) {
        Crops.instance.registerCrop(new BaseCrop(name, tier, maxSize, new ResourceLocation("minecraft", gain), attributes));
        BASE_SEEDS.put(name, seed);
    }

    /**
     * Runs once the registries are filled: maps each base seed item to its card. A seed id the
     * item registry lacks is skipped.
     */
    public static void registerBaseSeeds() {
        BASE_SEEDS.forEach((crop, id) -> {
            Item seed = ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft", id));
            if (seed != null && seed != Items.f_41852_)
                Crops.instance.registerBaseSeed(seed, Crops.instance.getCropCard(crop));
        });
    }
}

/*
 * Declares the block, item and fluid tag memberships this mod contributes and applies them in two
 * ways. bootstrap registers optional tag defaults through each Forge tag manager for every spec
 * outside the minecraft namespace. onTagsUpdated runs on static-data reloads and rebuilds each
 * registry's tag map through a registry wrapper. It appends the listed holders to every spec tag
 * outside the ic2 namespace, then strips the industrial diamond from every item tag. The spec
 * lists are built once in static initialisers that read the material arrays, so those arrays must
 * stay declared above the lists.
 */
package sviluppatore.ic2.core.resource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.tags.ITagManager;

import sviluppatore.ic2.core.init.IC2Registries;

/**
 * Registers the static onTagsUpdated handler on the Forge event bus for mod id ic2.
 */
@Mod.EventBusSubscriber(modid = "ic2")
public class Tags {
    /**
     * Key under which getWrapper looks up the registry wrapper whose tags mergeSharedTags
     * rebuilds.
     */
    private static final ResourceLocation WRAPPER_ID = new ResourceLocation("forge", "registry_defaulted_wrapper");

    /**
     * Each material in these arrays becomes one spec through addSeries: the tag id ends in the
     * material, and the single value is an ic2 path built from it.
     */
    private static final String[] ORE_MATERIALS = new String[]{"copper", "lead", "tin", "uranium"};
    private static final String[] STORAGE_MATERIALS = new String[]{"bronze", "copper", "lead", "steel", "tin", "uranium"};
    private static final String[] CRUSHED_MATERIALS = new String[]{"copper", "gold", "iron", "lead", "silver", "tin", "uranium"};
    private static final String[] DENSE_PLATE_MATERIALS = new String[]{"bronze", "copper", "gold", "iron", "lapis", "lead", "obsidian", "steel", "tin"};
    private static final String[] DUST_MATERIALS = new String[]{"bronze", "clay", "coal", "copper", "diamond", "gold", "hydrated_coal", "iron", "lapis", "lead", "lithium", "obsidian", "silicon_dioxide", "silver", "stone", "sulfur", "tin"};
    private static final String[] INGOT_MATERIALS = new String[]{"bronze", "copper", "lead", "silver", "steel", "tin"};
    private static final String[] PLATE_MATERIALS = new String[]{"bronze", "copper", "gold", "iron", "lapis", "lead", "obsidian", "steel", "tin"};
    private static final String[] TINY_DUST_MATERIALS = new String[]{"bronze", "copper", "gold", "iron", "lapis", "lead", "lithium", "obsidian", "silver", "sulfur", "tin"};

    /**
     * Built once and made unmodifiable by List.copyOf, so bootstrap and every later reload read
     * the same specs.
     */
    private static final List<TagSpec> BLOCK_TAGS = createBlockTags();
    private static final List<TagSpec> ITEM_TAGS = createItemTags();
    private static final List<TagSpec> FLUID_TAGS = createFluidTags();

    protected Tags() {
    }

    public static void bootstrap() {
        // registerDefaults returns silently for a registry that has no tag manager.
        registerDefaults(ForgeRegistries.BLOCKS, BLOCK_TAGS);
        registerDefaults(ForgeRegistries.ITEMS, ITEM_TAGS);
        registerDefaults(ForgeRegistries.FLUIDS, FLUID_TAGS);
    }

    /**
     * HIGHEST priority lets the merge happen before handlers of this event at lower priorities
     * run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTagsUpdated(TagsUpdatedEvent event) {
        // Reloads that do not update static data are ignored, so the wrapper's tags are only
        // rebuilt on the reloads that do.
        if (!event.shouldUpdateStaticData()) {
            return;
        }

        mergeSharedTags(ForgeRegistries.BLOCKS, BLOCK_TAGS);
        mergeSharedTags(ForgeRegistries.ITEMS, ITEM_TAGS);
        mergeSharedTags(ForgeRegistries.FLUIDS, FLUID_TAGS);
        // Called after all three merges so that ingredients are invalidated against the changed
        // tag contents.
        Ingredient.invalidateAll();
    }

    protected static List<TagSpec> createBlockTags() {
        List<TagSpec> specs = new ArrayList<>(20);

        specs.add(ic2Spec("forge:logs/rubber", "rubberwood"));
        // Example: copper with prefix "" and suffix "_ore" yields tag forge:ores/copper holding
        // ic2:copper_ore.
        addSeries(specs, "forge:ores/", ORE_MATERIALS, "", "_ore");
        addSeries(specs, "forge:storage_blocks/", STORAGE_MATERIALS, "", "_block");

        // The minecraft-namespace specs from here down are skipped by registerDefaults and reach
        // their tags only through mergeSharedTags.
        specs.add(ic2Spec("minecraft:beacon_base_blocks", "uranium_block", "bronze_block"));
        specs.add(ic2Spec("minecraft:doors", "blockdooralloy"));
        specs.add(ic2Spec("minecraft:logs", "rubberwood"));
        specs.add(ic2Spec("minecraft:logs_that_burn", "rubberwood"));
        specs.add(ic2Spec("minecraft:mineable/axe", "rubberwood", "blockbarrel"));
        specs.add(ic2Spec("minecraft:mineable/pickaxe",
                "copper_ore", "tin_ore", "lead_ore", "uranium_ore", "blockdooralloy", "blockmachine",
                "cable", "ironfurnace", "elecfurnace", "macerator", "extractor", "compressor", "recycler",
                "canner", "electric", "transformerlv", "blockironscaffold", "blockalloy", "blockbasalt",
                "liquidheatexchanger", "fermenter", "fluidregulator", "steamgenerator", "blockadvmachine",
                "blockcutter", "solardestiller", "fluiddistributor", "sortingmachine", "cropmatron",
                "crophavester", "itembuffer", "lathe", "manualkineticgenerator", "steamkineticgenerator",
                "stirlingkineticgenerator", "windkineticgenerator", "waterkineticgenerator",
                "electrickineticgenerator", "condenser", "generator", "geogenerator", "kineticgenerator",
                "stirlinggenerator", "solargenerator", "watergenerator", "windgenerator", "rtgenerator",
                "semifluidgenerator", "miningpipe", "miningtip", "miner", "pump", "electrolyzer",
                "induction", "matter", "terra", "machine2", "tesla", "transformermv", "centrifuge",
                "orewashingplant", "patternstorage", "scanner", "mfe", "mfsu", "transformerhv",
                "transformerev", "cesu", "chargepad", "chargepadcesu", "chargepadmfe", "chargepadmfsu",
                "replicator", "solidcanner", "fluidbottler", "advminer", "personal", "personaltrader",
                "personaltraderenergy", "uranium_block", "solidheatgenerator", "fluidheatgenerator",
                "nuclearreactor", "reactorchamber", "rtheatgenerator", "electricheatgenerator",
                "reactorvessel", "reactoraccesshatch", "reactorredstoneport", "reactorfluidport",
                "copper_block", "tin_block", "bronze_block", "lead_block", "steel_block"));
        specs.add(ic2Spec("minecraft:needs_iron_tool", "uranium_ore", "blockalloy"));
        specs.add(ic2Spec("minecraft:needs_stone_tool",
                "copper_ore", "tin_ore", "lead_ore", "steamkineticgenerator",
                "stirlingkineticgenerator", "windkineticgenerator", "waterkineticgenerator",
                "electrickineticgenerator"));
        specs.add(ic2Spec("minecraft:saplings", "rubbersapling"));

        return List.copyOf(specs);
    }

    protected static List<TagSpec> createItemTags() {
        List<TagSpec> specs = new ArrayList<>(92);

        specs.add(ic2Spec("forge:circuits/advanced", "partcircuitadv"));
        specs.add(ic2Spec("forge:circuits/basic", "partcircuit"));

        // Example: iron yields tag forge:crushed_ores/iron holding ic2:crushed_iron_ore.
        addSeries(specs, "forge:crushed_ores/", CRUSHED_MATERIALS, "crushed_", "_ore");
        addSeries(specs, "forge:dense_plates/", DENSE_PLATE_MATERIALS, "dense_", "_plate");

        specs.add(ic2Spec("forge:dusts/ashes", "ashes"));
        addSeries(specs, "forge:dusts/", DUST_MATERIALS, "", "_dust");

        addSeries(specs, "forge:ingots/", INGOT_MATERIALS, "", "_ingot");
        // Plutonium and uranium are not in INGOT_MATERIALS, so their ingot tags are added
        // separately and point at plutonium and uranium238 rather than at *_ingot paths.
        specs.add(ic2Spec("forge:ingots/plutonium", "plutonium"));
        specs.add(ic2Spec("forge:ingots/uranium", "uranium238"));
        specs.add(ic2Spec("forge:nuggets/uranium235", "uranium235small"));
        specs.add(ic2Spec("forge:logs/rubber", "rubberwood"));
        addSeries(specs, "forge:ores/", ORE_MATERIALS, "", "_ore");
        addSeries(specs, "forge:plates/", PLATE_MATERIALS, "", "_plate");
        addSeries(specs, "forge:purified_crushed_ores/", CRUSHED_MATERIALS, "purified_crushed_", "_ore");
        specs.add(ic2Spec("forge:rubber", "rubber"));
        addSeries(specs, "forge:storage_blocks/", STORAGE_MATERIALS, "", "_block");
        addSeries(specs, "forge:tiny_dusts/", TINY_DUST_MATERIALS, "tiny_", "_dust");

        specs.add(ic2Spec("ic2:coffee_mugs", "mugcoffeecold", "mugcoffeedark", "mugcoffee"));
        // spec keeps each full id, so this ic2-namespace tag holds minecraft items. As an ic2 tag
        // it is filled only through registerDefaults.
        specs.add(spec("ic2:quartz_blocks",
                "minecraft:quartz_block",
                "minecraft:chiseled_quartz_block",
                "minecraft:quartz_pillar"));
        specs.add(ic2Spec("ic2:radioactive_items",
                "uran", "mox", "plutonium", "plutoniumsmall", "uranium235", "uranium235small",
                "uranium238", "rtgpellet", "reactoruraniumsimple", "reactoruraniumdual",
                "reactoruraniumquad", "reactormoxsimple", "reactormoxdual", "reactormoxquad",
                "reactormoxsimpledepleted", "reactormoxdualdepleted", "reactormoxquaddepleted",
                "reactoruraniumsimpledepleted", "reactoruraniumdualdepleted", "reactoruraniumquaddepleted"));
        specs.add(ic2Spec("minecraft:axes", "toolchainsaw", "toolbronzeaxe"));
        specs.add(ic2Spec("minecraft:hoes", "toolhoe", "toolbronzehoe"));
        specs.add(ic2Spec("minecraft:pickaxes", "tooldrill", "toolddrill", "tooliridiumdrill", "toolbronzepickaxe"));
        specs.add(ic2Spec("minecraft:saplings", "rubbersapling"));
        specs.add(ic2Spec("minecraft:shovels", "tooldrill", "toolddrill", "tooliridiumdrill", "toolbronzespade"));
        specs.add(ic2Spec("minecraft:swords", "toolchainsaw", "nanosaber", "toolbronzesword"));

        return List.copyOf(specs);
    }

    protected static List<TagSpec> createFluidTags() {
        // Still and flowing variants of each fluid are listed, so both forms join the tag.
        return List.of(ic2Spec("forge:gaseous",
                "biogas", "flowing_biogas", "steam", "flowing_steam", "superheatedsteam",
                "flowing_superheatedsteam"));
    }

    /**
     * Appends one spec per material, in array order. The tag is tagPrefix + material, and the
     * single value is ic2:itemPrefix + material + itemSuffix.
     */
    protected static void addSeries(List<TagSpec> specs, String tagPrefix, String[] materials, String itemPrefix, String itemSuffix) {
        for (String material : materials) {
            specs.add(ic2Spec(tagPrefix + material, itemPrefix + material + itemSuffix));
        }
    }

    /**
     * The values always get the ic2 namespace, while the tag string carries its own namespace, for
     * example "forge:rubber".
     */
    protected static TagSpec ic2Spec(String tag, String... paths) {
        ResourceLocation[] values = new ResourceLocation[paths.length];
        for (int i = 0; i < paths.length; i++) {
            values[i] = new ResourceLocation("ic2", paths[i]);
        }
        return new TagSpec(new ResourceLocation(tag), values);
    }

    /**
     * Unlike ic2Spec, each id keeps the namespace it is written with.
     */
    protected static TagSpec spec(String tag, String... ids) {
        ResourceLocation[] values = new ResourceLocation[ids.length];
        for (int i = 0; i < ids.length; i++) {
            values[i] = new ResourceLocation(ids[i]);
        }
        return new TagSpec(new ResourceLocation(tag), values);
    }

    protected static <T> void registerDefaults(IForgeRegistry<T> registry, List<TagSpec> specs) {
        ITagManager<T> tagManager = registry.tags();
        if (tagManager == null) {
            return;
        }

        for (TagSpec spec : specs) {
            // Tags in the minecraft namespace are only filled in by mergeSharedTags.
            if ("minecraft".equals(spec.tag().m_135827_())) {
                continue;
            }

            // Each default is a supplier resolved when it is called, which yields null for an id
            // that is not registered at that time.
            Set<Supplier<T>> defaults = new HashSet<>(spec.values().length * 2);
            for (ResourceLocation valueId : spec.values()) {
                defaults.add(() -> registry.containsKey(valueId) ? registry.getValue(valueId) : null);
            }
            // The key is built with this registry's key, so one spec id names separate tags in the
            // block, item and fluid registries.
            tagManager.addOptionalTagDefaults(TagKey.m_203882_(registry.getRegistryKey(), spec.tag()), defaults);
        }
    }

    protected static <T> void mergeSharedTags(IForgeRegistry<T> registry, List<TagSpec> specs) {
        Registry<T> wrapper = getWrapper(registry);
        // Without a wrapper there is no tag map to rebuild, and this registry is skipped.
        if (wrapper == null) {
            return;
        }

        // Every existing tag is copied into a mutable list first, so tags not named by any spec
        // survive the rebind unchanged. Keys compare by identity, so the lookup below reaches a
        // copied tag only if m_203882_ returns the same TagKey instance the wrapper holds.
        Map<TagKey<T>, List<Holder<T>>> merged = new IdentityHashMap<>();
        wrapper.m_203612_().forEach(pair -> {
            List<Holder<T>> values = new ArrayList<>();
            pair.getSecond().forEach(values::add);
            merged.put(pair.getFirst(), values);
        });

        for (TagSpec spec : specs) {
            // ic2 tags are filled only by registerDefaults, so only forge and minecraft specs are
            // merged here.
            if ("ic2".equals(spec.tag().m_135827_())) {
                continue;
            }

            TagKey<T> tag = TagKey.m_203882_(registry.getRegistryKey(), spec.tag());
            // A tag with no existing entry is created empty, so every listed spec tag ends up in
            // the rebuilt map.
            List<Holder<T>> values = merged.computeIfAbsent(tag, ignored -> new ArrayList<>());
            for (ResourceLocation valueId : spec.values()) {
                Holder<T> holder = registry.getHolder(valueId).orElse(null);
                // Unregistered ids are skipped, and holders already in the tag are not added
                // again. For example, ic2:tin_ore already present in forge:ores/tin stays a single
                // entry.
                if (holder != null && !values.contains(holder)) {
                    values.add(holder);
                }
            }
        }

        // Only in the item registry, and only after all specs are merged, the industrial diamond
        // is removed from every tag, including tags no spec touches, so no spec can put it back.
        if (registry.getRegistryKey().equals(ForgeRegistries.ITEMS.getRegistryKey())) {
            Holder<T> industrialDiamond = registry.getHolder(IC2Registries.INDUSTRIAL_DIAMOND_ID).orElse(null);
            if (industrialDiamond != null) {
                for (List<Holder<T>> values : merged.values()) {
                    values.remove(industrialDiamond);
                }
            }
        }

        // Hands the complete merged map back to the wrapper in one call through m_203652_.
        wrapper.m_203652_(merged);
    }

    protected static <T> Registry<T> getWrapper(IForgeRegistry<T> registry) {
        // A null result makes mergeSharedTags skip the registry.
        return registry.getSlaveMap(WRAPPER_ID, Registry.class);
    }

    /**
     * Pairs one tag id with the ids to add to it. Only the tag's namespace decides whether
     * registerDefaults or mergeSharedTags applies the pair.
     */
    protected record TagSpec(ResourceLocation tag, ResourceLocation[] values) {
    }
}

/*
 * Renames block and item entries of the ic2 namespace that a save still refers to under their old
 * joined names. When Forge raises MissingMappingsEvent, onMissingMappings passes the missing block
 * mappings, then the missing item mappings, to remap. remap looks each name up in MATERIAL_PATHS
 * and points it at the matching underscored entry. Names not in the table, and targets that are
 * not registered, are left as they were. The class keeps no state besides the fixed table.
 */
package sviluppatore.ic2.core.init;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.MissingMappingsEvent;

@Mod.EventBusSubscriber(modid = "ic2")
public class RegistryRemap {
    /**
     * Maps each old path to its new path, one entry per renamed object. Blocks and items share the
     * table, so a name is remapped in whichever registry reports it missing. Map.ofEntries gives
     * an unmodifiable map and throws at class load on a duplicate key, so each old name may appear
     * only once. Lookups are exact: "bronzeblock" becomes ic2:bronze_block, while "BronzeBlock"
     * finds nothing.
     */
    private static final Map<String, String> MATERIAL_PATHS = Map.ofEntries(
        Map.entry("bronzeblock", "bronze_block"),
        Map.entry("bronzecasing", "bronze_casing"),
        Map.entry("bronzedust", "bronze_dust"),
        Map.entry("bronzeingot", "bronze_ingot"),
        Map.entry("bronzeplate", "bronze_plate"),
        Map.entry("carbonplate", "carbon_plate"),
        Map.entry("claydust", "clay_dust"),
        Map.entry("coaldust", "coal_dust"),
        Map.entry("copperblock", "copper_block"),
        Map.entry("coppercasing", "copper_casing"),
        Map.entry("copperdust", "copper_dust"),
        Map.entry("copperingot", "copper_ingot"),
        Map.entry("copperore", "copper_ore"),
        Map.entry("copperplate", "copper_plate"),
        Map.entry("crushedcopperore", "crushed_copper_ore"),
        Map.entry("crushedgoldore", "crushed_gold_ore"),
        Map.entry("crushedironore", "crushed_iron_ore"),
        Map.entry("crushedleadore", "crushed_lead_ore"),
        Map.entry("crushedsilverore", "crushed_silver_ore"),
        Map.entry("crushedtinore", "crushed_tin_ore"),
        Map.entry("crusheduraniumore", "crushed_uranium_ore"),
        Map.entry("densebronzeplate", "dense_bronze_plate"),
        Map.entry("densecopperplate", "dense_copper_plate"),
        Map.entry("densegoldplate", "dense_gold_plate"),
        Map.entry("denseironplate", "dense_iron_plate"),
        Map.entry("denselapisplate", "dense_lapis_plate"),
        Map.entry("denseleadplate", "dense_lead_plate"),
        Map.entry("denseobsidianplate", "dense_obsidian_plate"),
        Map.entry("densesteelplate", "dense_steel_plate"),
        Map.entry("densetinplate", "dense_tin_plate"),
        Map.entry("diamonddust", "diamond_dust"),
        Map.entry("energiumdust", "energium_dust"),
        Map.entry("goldcasing", "gold_casing"),
        Map.entry("golddust", "gold_dust"),
        Map.entry("goldplate", "gold_plate"),
        Map.entry("hydratedcoaldust", "hydrated_coal_dust"),
        Map.entry("iridiumore", "iridium_ore"),
        Map.entry("iridiumplate", "iridium_plate"),
        Map.entry("ironcasing", "iron_casing"),
        Map.entry("irondust", "iron_dust"),
        Map.entry("ironplate", "iron_plate"),
        Map.entry("lapisdust", "lapis_dust"),
        Map.entry("lapisplate", "lapis_plate"),
        Map.entry("leadblock", "lead_block"),
        Map.entry("leadcasing", "lead_casing"),
        Map.entry("leaddust", "lead_dust"),
        Map.entry("leadingot", "lead_ingot"),
        Map.entry("leadore", "lead_ore"),
        Map.entry("leadplate", "lead_plate"),
        Map.entry("lithiumdust", "lithium_dust"),
        Map.entry("mixedmetalingot", "mixed_metal_ingot"),
        Map.entry("obsidiandust", "obsidian_dust"),
        Map.entry("obsidianplate", "obsidian_plate"),
        Map.entry("purifiedcrushedcopperore", "purified_crushed_copper_ore"),
        Map.entry("purifiedcrushedgoldore", "purified_crushed_gold_ore"),
        Map.entry("purifiedcrushedironore", "purified_crushed_iron_ore"),
        Map.entry("purifiedcrushedleadore", "purified_crushed_lead_ore"),
        Map.entry("purifiedcrushedsilverore", "purified_crushed_silver_ore"),
        Map.entry("purifiedcrushedtinore", "purified_crushed_tin_ore"),
        Map.entry("purifiedcrusheduraniumore", "purified_crushed_uranium_ore"),
        Map.entry("silicondioxidedust", "silicon_dioxide_dust"),
        Map.entry("silverdust", "silver_dust"),
        Map.entry("silveringot", "silver_ingot"),
        Map.entry("steelblock", "steel_block"),
        Map.entry("steelcasing", "steel_casing"),
        Map.entry("steelingot", "steel_ingot"),
        Map.entry("steelplate", "steel_plate"),
        Map.entry("stonedust", "stone_dust"),
        Map.entry("sulfurdust", "sulfur_dust"),
        Map.entry("tinblock", "tin_block"),
        Map.entry("tincasing", "tin_casing"),
        Map.entry("tindust", "tin_dust"),
        Map.entry("tiningot", "tin_ingot"),
        Map.entry("tinore", "tin_ore"),
        Map.entry("tinplate", "tin_plate"),
        Map.entry("tinybronzedust", "tiny_bronze_dust"),
        Map.entry("tinycopperdust", "tiny_copper_dust"),
        Map.entry("tinygolddust", "tiny_gold_dust"),
        Map.entry("tinyirondust", "tiny_iron_dust"),
        Map.entry("tinylapisdust", "tiny_lapis_dust"),
        Map.entry("tinyleaddust", "tiny_lead_dust"),
        Map.entry("tinylithiumdust", "tiny_lithium_dust"),
        Map.entry("tinyobsidiandust", "tiny_obsidian_dust"),
        Map.entry("tinysilverdust", "tiny_silver_dust"),
        Map.entry("tinysulfurdust", "tiny_sulfur_dust"),
        Map.entry("tinytindust", "tiny_tin_dust"),
        Map.entry("uraniumblock", "uranium_block"),
        Map.entry("uraniumore", "uranium_ore")
    );

    /**
     * Instances hold nothing; all behaviour is static.
     */
    protected RegistryRemap() {
    }

    @SubscribeEvent
    public static void onMissingMappings(MissingMappingsEvent event) {
        // Both lookups ask only for the ic2 namespace, so missing entries of other mods are never
        // visited; blocks are handled before items.
        remap(event.getMappings(ForgeRegistries.Keys.BLOCKS, "ic2"), ForgeRegistries.BLOCKS);
        remap(event.getMappings(ForgeRegistries.Keys.ITEMS, "ic2"), ForgeRegistries.ITEMS);
    }

    /**
     * Generic so one loop serves both registries. The registry passed must hold the same type T as
     * the mappings, since the looked-up value is handed straight to mapping.remap. An empty list
     * does nothing.
     */
    protected static <T> void remap(List<MissingMappingsEvent.Mapping<T>> mappings, IForgeRegistry<T> registry) {
        for (MissingMappingsEvent.Mapping<T> mapping : mappings) {
            // get returns null for any name outside the table, including names already in the new
            // underscored form.
            String targetPath = MATERIAL_PATHS.get(mapping.getKey().m_135815_());
            if (targetPath == null) {
                // Skipped entries get no remap call at all.
                continue;
            }
            // Every target lives in the ic2 namespace; bronzedust, for example, yields
            // ic2:bronze_dust.
            ResourceLocation targetId = new ResourceLocation("ic2", targetPath);
            // An unregistered target leaves the mapping as it is (getValue would give the registry's default, air).
            if (registry.containsKey(targetId)) {
                // Points the old name at the object registered under the new id, so saved
                // references load as that block or item.
                mapping.remap(registry.getValue(targetId));
            }
        }
    }
}

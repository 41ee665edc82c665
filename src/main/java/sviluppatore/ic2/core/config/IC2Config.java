/*
 * Declares the mod's settings as static value handles. Each handle comes from one call on a shared
 * builder while the class initializes, and the finished SPEC is built from them and handed by load
 * to the mod loading context. Static fields initialize from top to bottom, so every define has to
 * run before the build call. Other code reads a setting through its handle's get method, whichever
 * side it runs on.
 */
package sviluppatore.ic2.core.config;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

/**
 * The mod's settings: one COMMON config (ic2-common.toml) read on both sides. Every value falls
 * back to the default given here until the file is loaded.
 */
public class IC2Config {
    /**
     * Only the static initializers below use it. Nothing touches it after SPEC is built, so it
     * never has to be reused or reset.
     */
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    // Features
    public static final ForgeConfigSpec.BooleanValue ALLOW_BURNING_SCRAP = BUILDER.comment("Scrap burns in furnaces").define("allowBurningScrap", true);
    /**
     * The builder is never pushed into a section, so every key sits at the top level of the file.
     * The grouping comments in this class exist only in the source and do not appear in the file.
     */
    public static final ForgeConfigSpec.BooleanValue ALL_SOUNDS = BUILDER.comment("Machines and tools play their sounds").define("allSounds", true);
    public static final ForgeConfigSpec.BooleanValue BLOCKHARZ = BUILDER.comment("Resin can be placed as a resin sheet").define("blockharz", true);
    public static final ForgeConfigSpec.BooleanValue CUSTOM_TIPS = BUILDER.comment("JEI shows slot tips in machine screens").define("customTips", true);
    public static final ForgeConfigSpec.BooleanValue ENABLE_DYNAMITE = BUILDER.comment("Dynamite and industrial TNT explode").define("enableDynamite", true);
    public static final ForgeConfigSpec.BooleanValue ENABLE_MACHINE_OVERVOLTAGE_EXPLOSIONS = BUILDER.comment("Machines fed above their tier explode").define("enableMachineOvervoltageExplosions", true);
    public static final ForgeConfigSpec.BooleanValue ENABLE_MINING_LASER = BUILDER.comment("The mining laser can be fired").define("enableMiningLaser", true);
    public static final ForgeConfigSpec.BooleanValue ENABLE_NUKE = BUILDER.comment("The nuke can be primed").define("enableNuke", true);
    public static final ForgeConfigSpec.BooleanValue ENABLE_RADIATION_DAMAGE = BUILDER.comment("Radiation hurts").define("enableRadiationDamage", true);
    public static final ForgeConfigSpec.BooleanValue ENABLE_REACTOR_EXPLOSIONS = BUILDER.comment("Overheated reactors explode").define("enableReactorExplosions", true);
    public static final ForgeConfigSpec.BooleanValue ENABLE_REACTOR_HEAT = BUILDER.comment("Reactors build up heat").define("enableReactorHeat", true);
    public static final ForgeConfigSpec.BooleanValue QUANTUM_SPEED_ON_SPRINT = BUILDER.comment("Quantum leggings boost while sprinting instead of on the boost key").define("quantumSpeedOnSprint", true);
    public static final ForgeConfigSpec.BooleanValue TELEPORTER_USE_INVENTORY_WEIGHT = BUILDER.comment("Carried items add to the teleport cost").define("teleporterUseInventoryWeight", true);
    public static final ForgeConfigSpec.BooleanValue TIER_CABLE = BUILDER.comment("Uninsulated cables shock entities").define("tierCable", true);
    public static final ForgeConfigSpec.BooleanValue VOLTAGE_CABLE = BUILDER.comment("Cables melt above their voltage").define("voltageCable", true);

    // World generation
    public static final ForgeConfigSpec.BooleanValue WORLDGEN_COPPER_ORE = BUILDER.comment("Generate copper ore").define("worldgenCopperOre", true);
    /**
     * Each ore flag is separate from the others. Turning one off leaves the other ores and the
     * rubber trees as they are.
     */
    public static final ForgeConfigSpec.BooleanValue WORLDGEN_LEAD_ORE = BUILDER.comment("Generate lead ore").define("worldgenLeadOre", true);
    public static final ForgeConfigSpec.BooleanValue WORLDGEN_RUBBER_TREE = BUILDER.comment("Generate rubber trees").define("worldgenRubberTree", true);
    public static final ForgeConfigSpec.BooleanValue WORLDGEN_TIN_ORE = BUILDER.comment("Generate tin ore").define("worldgenTinOre", true);
    public static final ForgeConfigSpec.BooleanValue WORLDGEN_URANIUM_ORE = BUILDER.comment("Generate uranium ore").define("worldgenUraniumOre", true);
    /**
     * Both bounds are inclusive, so 0 is an allowed setting and 100 is the largest one the spec
     * takes.
     */
    public static final ForgeConfigSpec.DoubleValue ORE_DENSITY_FACTOR = BUILDER.comment("Scales the number of ore veins per chunk").defineInRange("oreDensityFactor", 1.0D, 0.0D, 100.0D);

    // Numbers
    public static final ForgeConfigSpec.DoubleValue FLUID_REACTOR_OUTPUT_MODIFIER = BUILDER.comment("Scales the heat a fluid-cooled reactor hands on").defineInRange("fluidReactorOutputModifier", 1.0D, 0.0D, 100.0D);
    /**
     * The three heat exchanger multipliers share the default 1.0 and the range 0..100, so each
     * fluid can be tuned on its own.
     */
    public static final ForgeConfigSpec.DoubleValue HEAT_EXCHANGER_HOT_COOLANT_MULTIPLIER = BUILDER.comment("Scales the heat per mB of coolant in the liquid heat exchanger").defineInRange("heatExchangerHotCoolantMultiplier", 1.0D, 0.0D, 100.0D);
    public static final ForgeConfigSpec.DoubleValue HEAT_EXCHANGER_LAVA_MULTIPLIER = BUILDER.comment("Scales the heat per mB of lava in the liquid heat exchanger").defineInRange("heatExchangerLavaMultiplier", 1.0D, 0.0D, 100.0D);
    public static final ForgeConfigSpec.DoubleValue HEAT_EXCHANGER_WATER_MULTIPLIER = BUILDER.comment("Scales the heat per mB of water in the liquid heat exchanger").defineInRange("heatExchangerWaterMultiplier", 1.0D, 0.0D, 100.0D);
    /**
     * Unlike the scale factors, both explosion limits accept values up to 1000, ten times the
     * ceiling of the multipliers.
     */
    public static final ForgeConfigSpec.DoubleValue NUKE_EXPLOSION_POWER_LIMIT = BUILDER.comment("Largest nuke explosion power").defineInRange("nukeExplosionPowerLimit", 60.0D, 0.0D, 1000.0D);
    public static final ForgeConfigSpec.DoubleValue REACTOR_EXPLOSION_POWER_LIMIT = BUILDER.comment("Largest reactor explosion power; 0 turns heat effects off").defineInRange("reactorExplosionPowerLimit", 45.0D, 0.0D, 1000.0D);
    /**
     * The range ends at 1.0 so the value stays a fraction. At the default of 0.8, a block keeps
     * four fifths of its store.
     */
    public static final ForgeConfigSpec.DoubleValue STORAGE_BLOCK_DROPS = BUILDER.comment("Share of stored energy a broken storage block keeps").defineInRange("storageBlockDrops", 0.8D, 0.0D, 1.0D);
    public static final ForgeConfigSpec.DoubleValue UU_ENERGY_FACTOR = BUILDER.comment("Scales the energy per UU-matter unit (1 = 1,000,000)").defineInRange("uuEnergyFactor", 1.0D, 0.0D, 100.0D);

    /**
     * This line must stay below the last define. An entry defined after build would not be part of
     * the registered spec.
     */
    public static final ForgeConfigSpec SPEC = BUILDER.build();

    /**
     * Every member is static. The constructor is not public, so the class is only instantiated
     * from its own package or a subclass.
     */
    protected IC2Config() {
    }

    /**
     * Registers the spec as the mod's COMMON config, which the host loads before common setup.
     */
    public static void load() {
        // Referencing SPEC here starts class initialization if it has not run yet. This means
        // every entry above exists before the spec is registered.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, SPEC);
    }
}

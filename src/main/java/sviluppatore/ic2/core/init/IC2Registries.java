/*
 * Declares the mod's registry entries (blocks, fluids, items, block entity types, menus, entity
 * types, recipe serializers and types, sounds, a loot modifier codec, a feature, a particle type
 * and an effect) as RegistryObjects spread over fourteen DeferredRegisters. Field initializers and
 * the static block add the entries while the class initializes. The suppliers run later, when the
 * host fires the matching registration event after register(IEventBus) has attached the registers.
 * Suppliers read other fields only when they run, so fluids, blocks, buckets and cells may refer
 * to one another freely, while helpers taking a RegistryObject argument need it declared above
 * them.
 */
package sviluppatore.ic2.core.init;

import java.util.Arrays;
import java.util.function.Supplier;

import com.mojang.serialization.Codec;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.GlassBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.crafting.CraftingHelper;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.fluids.ForgeFlowingFluid;
import net.minecraftforge.network.IContainerFactory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.registries.RegistryObject;

import sviluppatore.ic2.core.IC2Loot;
import sviluppatore.ic2.core.block.*;
import sviluppatore.ic2.core.block.generator.*;
import sviluppatore.ic2.core.block.heatgenerator.*;
import sviluppatore.ic2.core.block.kineticgenerator.*;
import sviluppatore.ic2.core.block.machine.*;
import sviluppatore.ic2.core.block.personal.*;
import sviluppatore.ic2.core.block.reactor.*;
import sviluppatore.ic2.core.block.wiring.*;
import sviluppatore.ic2.core.crop.*;
import sviluppatore.ic2.core.effect.*;
import sviluppatore.ic2.core.fluid.*;
import sviluppatore.ic2.core.item.*;
import sviluppatore.ic2.core.item.armor.*;
import sviluppatore.ic2.core.item.block.*;
import sviluppatore.ic2.core.item.reactor.*;
import sviluppatore.ic2.core.item.resources.*;
import sviluppatore.ic2.core.item.tfbp.*;
import sviluppatore.ic2.core.item.tool.*;
import sviluppatore.ic2.core.recipe.*;
import sviluppatore.ic2.core.uu.*;
import sviluppatore.ic2.core.worldgen.OreGen;

/**
 * Every registry entry of the mod, held in Forge DeferredRegisters under the "ic2" namespace.
 * Nothing is created until register(IEventBus) has handed the registers to the mod bus and the
 * host fires its registration events; the fields are lazy suppliers until then.
 */
public class IC2Registries {
    /**
     * Each register collects the suppliers handed to it and is bound to one Forge registry under
     * the "ic2" namespace, so an id such as "compressor" becomes ic2:compressor. Adding a field
     * here is not enough for a new kind of entry: the register must also appear in the list inside
     * register(IEventBus), or nothing added to it is ever created.
     */
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "ic2");
    /**
     * Block items share this register with plain items. withItem and blockItem add to it next to a
     * block, so a placeable block always means two entries, one here and one in BLOCKS, under the
     * ids those helpers choose.
     */
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "ic2");
    /**
     * Holds the source and flowing fluids; their FluidType objects go to FLUID_TYPES below. Each
     * fluid entry reaches its type only through the Properties built by fluid(), not through this
     * register.
     */
    private static final DeferredRegister<Fluid> FLUIDS = DeferredRegister.create(ForgeRegistries.FLUIDS, "ic2");
    /**
     * Fluid types, loot modifier codecs and features are created through ForgeRegistries.Keys, a
     * registry key, rather than a registry object as the other registers are;
     * DeferredRegister.create accepts both forms.
     */
    private static final DeferredRegister<FluidType> FLUID_TYPES = DeferredRegister.create(ForgeRegistries.Keys.FLUID_TYPES, "ic2");
    /**
     * The wildcard lets one register hold block entity types of different block entity classes;
     * the typed fields below keep the concrete class, so callers need no cast.
     */
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "ic2");
    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(ForgeRegistries.MENU_TYPES, "ic2");
    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "ic2");
    private static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS = DeferredRegister.create(ForgeRegistries.RECIPE_SERIALIZERS, "ic2");
    private static final DeferredRegister<RecipeType<?>> RECIPE_TYPES = DeferredRegister.create(ForgeRegistries.RECIPE_TYPES, "ic2");
    private static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "ic2");
    private static final DeferredRegister<ParticleType<?>> PARTICLES = DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "ic2");
    private static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "ic2");
    /**
     * This register holds codecs of loot modifiers, not modifiers; its single entry, CHEST_LOOT,
     * hands back IC2Loot.CODEC.
     */
    private static final DeferredRegister<Codec<? extends IGlobalLootModifier>> LOOT_MODIFIERS = DeferredRegister.create(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "ic2");
    /**
     * Its single entry is ORE_GEN, declared near the end of the field list.
     */
    private static final DeferredRegister<Feature<?>> FEATURES = DeferredRegister.create(ForgeRegistries.Keys.FEATURES, "ic2");

    /**
     * Public so code outside this class can name the cable's id without going through a registered
     * object. The cable block and its item both take their id string from it through m_135815_, so
     * the two cannot drift apart; it must stay declared above CABLE and CABLE_ITEM, which read it
     * while they initialize.
     */
    public static final ResourceLocation CABLE_ID = new ResourceLocation("ic2", "cable");
    /**
     * Read once, by the INDUSTRIAL_DIAMOND item further down, through m_135815_, in the same way
     * CABLE_ID serves the cable.
     */
    public static final ResourceLocation INDUSTRIAL_DIAMOND_ID = new ResourceLocation("ic2", "industrial_diamond");

    // Fluids: type, source, flowing, liquid block and bucket of each; the Properties methods at the end join them
    public static final RegistryObject<FluidType> BIOGAS_TYPE = FLUID_TYPES.register("biogas", () -> new FluidType(fluidType(-500, 300, 500)));
    /**
     * The supplier calls biogas() only when the fluid is created, and biogas() returns Properties
     * holding suppliers of the type, both fluids, the block and the bucket. Because nothing is
     * looked up before it is needed, the source can name the flowing fluid and the block the
     * source, though none of them exists while fields initialize.
     */
    public static final RegistryObject<FlowingFluid> BIOGAS_SOURCE = FLUIDS.register("biogas", () -> new SteamFlowingFluid.Source(biogas()));
    /**
     * The flowing variant goes under the same name with the prefix flowing_, the pattern followed
     * by all eleven fluids here; its Properties are a fresh object from a second call to biogas().
     */
    public static final RegistryObject<FlowingFluid> BIOGAS_FLOWING = FLUIDS.register("flowing_biogas", () -> new SteamFlowingFluid.Flowing(biogas()));
    /**
     * The block is given the source RegistryObject itself, a Supplier, rather than a created
     * fluid, so the fluid is fetched only when the block needs it. liquid() builds its properties
     * from Blocks.f_49990_, the same block emptyCell() binds to WATER_CELL.
     */
    public static final RegistryObject<LiquidBlock> BIOGAS_BLOCK = BLOCKS.register("biogas", () -> new SteamLiquidBlock(BIOGAS_SOURCE, liquid()));
    /**
     * The bucket holds BIOGAS_SOURCE as a Supplier as well, so the item can be created before the
     * fluid is read; bucket() builds a new Item.Properties for each bucket.
     */
    public static final RegistryObject<Item> BIOGAS_BUCKET = ITEMS.register("biogas_bucket", () -> new BucketItem(BIOGAS_SOURCE, bucket()));
    /**
     * fluidType takes density, temperature and viscosity in that order, so biomass gets density
     * 1100, temperature 300 and viscosity 2000.
     */
    public static final RegistryObject<FluidType> BIOMASS_TYPE = FLUID_TYPES.register("biomass", () -> new FluidType(fluidType(1100, 300, 2000)));
    /**
     * Fluid classes differ between fluids: SteamFlowingFluid for biogas, steam and superheated
     * steam, HotWaterFlow for hot water, PahoehoeFlow for pahoehoe lava, and IC2FlowingFluid for
     * biomass, foam, coolant, distilled water, hot coolant and UU matter. Each class supplies a
     * Source and a Flowing variant.
     */
    public static final RegistryObject<FlowingFluid> BIOMASS_SOURCE = FLUIDS.register("biomass", () -> new IC2FlowingFluid.Source(biomass()));
    public static final RegistryObject<FlowingFluid> BIOMASS_FLOWING = FLUIDS.register("flowing_biomass", () -> new IC2FlowingFluid.Flowing(biomass()));
    /**
     * Biomass, coolant and distilled water are the three fluids whose block is a plain
     * IC2LiquidBlock, and all three pass false as the third argument; the other eight have block
     * classes of their own.
     */
    public static final RegistryObject<LiquidBlock> BIOMASS_BLOCK = BLOCKS.register("biomass", () -> new IC2LiquidBlock(BIOMASS_SOURCE, liquid(), false));
    public static final RegistryObject<Item> BIOMASS_BUCKET = ITEMS.register("biomass_bucket", () -> new BucketItem(BIOMASS_SOURCE, bucket()));
    /**
     * With density 1000, temperature 300 and viscosity 3000, construction foam shares coolant's
     * density and temperature but flows with three times its viscosity.
     */
    public static final RegistryObject<FluidType> CONSTRUCTION_FOAM_TYPE = FLUID_TYPES.register("constructionfoam", () -> new FluidType(fluidType(1000, 300, 3000)));
    public static final RegistryObject<FlowingFluid> CONSTRUCTION_FOAM_SOURCE = FLUIDS.register("constructionfoam", () -> new IC2FlowingFluid.Source(constructionFoam()));
    public static final RegistryObject<FlowingFluid> CONSTRUCTION_FOAM_FLOWING = FLUIDS.register("flowing_constructionfoam", () -> new IC2FlowingFluid.Flowing(constructionFoam()));
    /**
     * Construction foam's liquid block is FoamLiquidBlock; the solid foam blocks are separate
     * entries further down, WET_CONSTRUCTION_FOAM and REINFORCED_FOAM.
     */
    public static final RegistryObject<LiquidBlock> CONSTRUCTION_FOAM_BLOCK = BLOCKS.register("constructionfoam", () -> new FoamLiquidBlock(CONSTRUCTION_FOAM_SOURCE, liquid()));
    public static final RegistryObject<Item> CONSTRUCTION_FOAM_BUCKET = ITEMS.register("constructionfoam_bucket", () -> new BucketItem(CONSTRUCTION_FOAM_SOURCE, bucket()));
    /**
     * Coolant and distilled water carry identical numbers, 1000, 300 and 1000; hot coolant below
     * differs from coolant in temperature alone.
     */
    public static final RegistryObject<FluidType> COOLANT_TYPE = FLUID_TYPES.register("coolant", () -> new FluidType(fluidType(1000, 300, 1000)));
    public static final RegistryObject<FlowingFluid> COOLANT_SOURCE = FLUIDS.register("coolant", () -> new IC2FlowingFluid.Source(coolant()));
    public static final RegistryObject<FlowingFluid> COOLANT_FLOWING = FLUIDS.register("flowing_coolant", () -> new IC2FlowingFluid.Flowing(coolant()));
    public static final RegistryObject<LiquidBlock> COOLANT_BLOCK = BLOCKS.register("coolant", () -> new IC2LiquidBlock(COOLANT_SOURCE, liquid(), false));
    public static final RegistryObject<Item> COOLANT_BUCKET = ITEMS.register("coolant_bucket", () -> new BucketItem(COOLANT_SOURCE, bucket()));
    public static final RegistryObject<FluidType> DISTILLED_WATER_TYPE = FLUID_TYPES.register("distilledwater", () -> new FluidType(fluidType(1000, 300, 1000)));
    public static final RegistryObject<FlowingFluid> DISTILLED_WATER_SOURCE = FLUIDS.register("distilledwater", () -> new IC2FlowingFluid.Source(distilledWater()));
    public static final RegistryObject<FlowingFluid> DISTILLED_WATER_FLOWING = FLUIDS.register("flowing_distilledwater", () -> new IC2FlowingFluid.Flowing(distilledWater()));
    public static final RegistryObject<LiquidBlock> DISTILLED_WATER_BLOCK = BLOCKS.register("distilledwater", () -> new IC2LiquidBlock(DISTILLED_WATER_SOURCE, liquid(), false));
    public static final RegistryObject<Item> DISTILLED_WATER_BUCKET = ITEMS.register("distilledwater_bucket", () -> new BucketItem(DISTILLED_WATER_SOURCE, bucket()));
    /**
     * Hot coolant is the one type built from a FluidType subclass, HotCoolantFluid, instead of a
     * plain FluidType; its numbers match coolant's except temperature, 1100 against 300.
     */
    public static final RegistryObject<FluidType> HOT_COOLANT_TYPE = FLUID_TYPES.register("hotcoolant", () -> new HotCoolantFluid(fluidType(1000, 1100, 1000)));
    public static final RegistryObject<FlowingFluid> HOT_COOLANT_SOURCE = FLUIDS.register("hotcoolant", () -> new IC2FlowingFluid.Source(hotCoolant()));
    public static final RegistryObject<FlowingFluid> HOT_COOLANT_FLOWING = FLUIDS.register("flowing_hotcoolant", () -> new IC2FlowingFluid.Flowing(hotCoolant()));
    public static final RegistryObject<LiquidBlock> HOT_COOLANT_BLOCK = BLOCKS.register("hotcoolant", () -> new HotCoolantBlock(HOT_COOLANT_SOURCE, liquid()));
    public static final RegistryObject<Item> HOT_COOLANT_BUCKET = ITEMS.register("hotcoolant_bucket", () -> new BucketItem(HOT_COOLANT_SOURCE, bucket()));
    /**
     * Hot water's temperature is 350, fifty above distilled water's 300, with the same density and
     * viscosity of 1000.
     */
    public static final RegistryObject<FluidType> HOT_WATER_TYPE = FLUID_TYPES.register("hotwater", () -> new FluidType(fluidType(1000, 350, 1000)));
    public static final RegistryObject<FlowingFluid> HOT_WATER_SOURCE = FLUIDS.register("hotwater", () -> new HotWaterFlow.Source(hotWater()));
    public static final RegistryObject<FlowingFluid> HOT_WATER_FLOWING = FLUIDS.register("flowing_hotwater", () -> new HotWaterFlow.Flowing(hotWater()));
    public static final RegistryObject<LiquidBlock> HOT_WATER_BLOCK = BLOCKS.register("hotwater", () -> new HotWaterBlock(HOT_WATER_SOURCE, liquid()));
    public static final RegistryObject<Item> HOT_WATER_BUCKET = ITEMS.register("hotwater_bucket", () -> new BucketItem(HOT_WATER_SOURCE, bucket()));
    /**
     * lightLevel(10) is chained onto the Properties that fluidType returns, and this is the one
     * type here that sets a light level. Its viscosity, 6000, is the highest of the eleven fluids;
     * its density, 3000, ties with UU matter.
     */
    public static final RegistryObject<FluidType> PAHOEHOE_LAVA_TYPE = FLUID_TYPES.register("pahoehoelava", () -> new FluidType(fluidType(3000, 1200, 6000).lightLevel(10)));
    public static final RegistryObject<FlowingFluid> PAHOEHOE_LAVA_SOURCE = FLUIDS.register("pahoehoelava", () -> new PahoehoeFlow.Source(pahoehoeLava()));
    public static final RegistryObject<FlowingFluid> PAHOEHOE_LAVA_FLOWING = FLUIDS.register("flowing_pahoehoelava", () -> new PahoehoeFlow.Flowing(pahoehoeLava()));
    /**
     * The one liquid block that does not use liquid(): its properties come from Blocks.f_49991_,
     * the block emptyCell() binds to LAVA_CELL, instead of from Blocks.f_49990_.
     */
    public static final RegistryObject<LiquidBlock> PAHOEHOE_LAVA_BLOCK = BLOCKS.register("pahoehoelava", () -> new PahoehoeBlock(PAHOEHOE_LAVA_SOURCE, BlockBehaviour.Properties.m_60926_(Blocks.f_49991_)));
    public static final RegistryObject<Item> PAHOEHOE_LAVA_BUCKET = ITEMS.register("pahoehoelava_bucket", () -> new BucketItem(PAHOEHOE_LAVA_SOURCE, bucket()));
    /**
     * Biogas (-500), steam (-800) and superheated steam (-1000) are the three types given a
     * negative density; the other eight are positive. All three also share SteamFlowingFluid and
     * SteamLiquidBlock.
     */
    public static final RegistryObject<FluidType> STEAM_TYPE = FLUID_TYPES.register("steam", () -> new FluidType(fluidType(-800, 373, 200)));
    public static final RegistryObject<FlowingFluid> STEAM_SOURCE = FLUIDS.register("steam", () -> new SteamFlowingFluid.Source(steam()));
    public static final RegistryObject<FlowingFluid> STEAM_FLOWING = FLUIDS.register("flowing_steam", () -> new SteamFlowingFluid.Flowing(steam()));
    public static final RegistryObject<LiquidBlock> STEAM_BLOCK = BLOCKS.register("steam", () -> new SteamLiquidBlock(STEAM_SOURCE, liquid()));
    public static final RegistryObject<Item> STEAM_BUCKET = ITEMS.register("steam_bucket", () -> new BucketItem(STEAM_SOURCE, bucket()));
    /**
     * Superheated steam has both the lowest density, -1000, and the lowest viscosity, 100, of the
     * eleven fluids, with temperature 600 against plain steam's 373.
     */
    public static final RegistryObject<FluidType> SUPERHEATED_STEAM_TYPE = FLUID_TYPES.register("superheatedsteam", () -> new FluidType(fluidType(-1000, 600, 100)));
    public static final RegistryObject<FlowingFluid> SUPERHEATED_STEAM_SOURCE = FLUIDS.register("superheatedsteam", () -> new SteamFlowingFluid.Source(superheatedSteam()));
    public static final RegistryObject<FlowingFluid> SUPERHEATED_STEAM_FLOWING = FLUIDS.register("flowing_superheatedsteam", () -> new SteamFlowingFluid.Flowing(superheatedSteam()));
    public static final RegistryObject<LiquidBlock> SUPERHEATED_STEAM_BLOCK = BLOCKS.register("superheatedsteam", () -> new SteamLiquidBlock(SUPERHEATED_STEAM_SOURCE, liquid()));
    public static final RegistryObject<Item> SUPERHEATED_STEAM_BUCKET = ITEMS.register("superheatedsteam_bucket", () -> new BucketItem(SUPERHEATED_STEAM_SOURCE, bucket()));
    /**
     * UU matter shares pahoehoe lava's density of 3000 but keeps temperature 300 and viscosity
     * 3000.
     */
    public static final RegistryObject<FluidType> UU_MATTER_TYPE = FLUID_TYPES.register("uumatter", () -> new FluidType(fluidType(3000, 300, 3000)));
    public static final RegistryObject<FlowingFluid> UU_MATTER_SOURCE = FLUIDS.register("uumatter", () -> new IC2FlowingFluid.Source(uuMatter()));
    public static final RegistryObject<FlowingFluid> UU_MATTER_FLOWING = FLUIDS.register("flowing_uumatter", () -> new IC2FlowingFluid.Flowing(uuMatter()));
    /**
     * UU matter's liquid block is its own class, UuMatterBlock, built from the shared liquid()
     * properties.
     */
    public static final RegistryObject<LiquidBlock> UU_MATTER_BLOCK = BLOCKS.register("uumatter", () -> new UuMatterBlock(UU_MATTER_SOURCE, liquid()));
    public static final RegistryObject<Item> UU_MATTER_BUCKET = ITEMS.register("uumatter_bucket", () -> new BucketItem(UU_MATTER_SOURCE, bucket()));

    // Machine, generator and storage blocks (each made by its block class; items below)
    public static final RegistryObject<Block> ADVANCED_MINER = BLOCKS.register("advminer", () -> new AdvMinerBlock(machine()));
    /**
     * The field says BATBOX but the id is "electric"; BLOCK_ELECTRIC_ITEM and BATBOX_BLOCK_ENTITY
     * register under "electric" too, so changing the id means changing all three.
     */
    public static final RegistryObject<Block> BATBOX = BLOCKS.register("electric", () -> new BatBoxBlock(machine()));
    public static final RegistryObject<Block> BLAST_FURNACE = BLOCKS.register("blastfurnace", () -> new BlastFurnaceBlock(machine()));
    public static final RegistryObject<Block> BLOCK_CUTTER = BLOCKS.register("blockcutter", () -> new BlockCutterBlock(machine()));
    /**
     * CABLE_ID is read here while the field initializes, not inside the supplier, so CABLE_ID must
     * stay declared above; placed below, it would still be null and m_135815_ would throw during
     * class initialization.
     */
    public static final RegistryObject<Block> CABLE = BLOCKS.register(CABLE_ID.m_135815_(), () -> new CableBlock(machine()));
    public static final RegistryObject<Block> CANNER = BLOCKS.register("canner", () -> new CannerBlock(machine()));
    public static final RegistryObject<Block> CESU = BLOCKS.register("cesu", () -> new CESUBlock(machine()));
    /**
     * Four chargepad blocks follow, each a separate class with its own block entity type below,
     * while a single ChargepadMu menu type serves the chargepads in this class.
     */
    public static final RegistryObject<Block> CHARGEPAD_BATBOX = BLOCKS.register("chargepad", () -> new BatBoxPadBlock(machine()));
    public static final RegistryObject<Block> CHARGEPAD_CESU = BLOCKS.register("chargepadcesu", () -> new CESUPadBlock(machine()));
    public static final RegistryObject<Block> CHARGEPAD_MFE = BLOCKS.register("chargepadmfe", () -> new MFEPadBlock(machine()));
    public static final RegistryObject<Block> CHARGEPAD_MFSU = BLOCKS.register("chargepadmfsu", () -> new MFSUPadBlock(machine()));
    public static final RegistryObject<Block> COMPRESSOR = BLOCKS.register("compressor", () -> new CompressorBlock(machine()));
    public static final RegistryObject<Block> CONDENSER = BLOCKS.register("condenser", () -> new CondenserBlock(machine()));
    public static final RegistryObject<Block> CROPMATRON = BLOCKS.register("cropmatron", () -> new CropmatronBlock(machine()));
    public static final RegistryObject<Block> CROP_HAVESTER = BLOCKS.register("crophavester", () -> new CropHarvestBlock(machine()));
    public static final RegistryObject<Block> ELECTRIC_FURNACE = BLOCKS.register("elecfurnace", () -> new ElecFurnaceBlock(machine()));
    /**
     * HeatGenBlock serves the four heat generators, told apart by HeatGenBlock.Type: ELECTRIC
     * here, FLUID, RT and SOLID below. Each still gets its own block entity type, ElectricHeatBE,
     * FluidHeatBE, RTHeatBE and SolidHeatBE.
     */
    public static final RegistryObject<Block> ELECTRIC_HEAT_GENERATOR = BLOCKS.register("electricheatgenerator", () -> new HeatGenBlock(machine(), HeatGenBlock.Type.ELECTRIC));
    public static final RegistryObject<Block> ELECTRIC_KINETIC_GENERATOR = BLOCKS.register("electrickineticgenerator", () -> new ElectricKBlock(machine()));
    public static final RegistryObject<Block> ELECTROLYZER = BLOCKS.register("electrolyzer", () -> new ElectrolyzerBlock(machine()));
    /**
     * withItem returns only the block's RegistryObject; the plain BlockItem it also registers is
     * kept in no field, so code reaches that item only through the item registry or the block.
     */
    public static final RegistryObject<Block> ENERGY_O_MAT = withItem("personaltraderenergy", () -> new EnergyOMatBlock(machine()));
    public static final RegistryObject<Block> EV_TRANSFORMER = BLOCKS.register("transformerev", () -> new EVTransformerBlock(machine()));
    public static final RegistryObject<Block> EXTRACTOR = BLOCKS.register("extractor", () -> new ExtractorBlock(machine()));
    public static final RegistryObject<Block> FERMENTER = BLOCKS.register("fermenter", () -> new FermenterBlock(machine()));
    public static final RegistryObject<Block> FLUID_BOTTLER = BLOCKS.register("fluidbottler", () -> new FluidBottlerBlock(machine()));
    public static final RegistryObject<Block> FLUID_DISTRIBUTOR = BLOCKS.register("fluiddistributor", () -> new FluidDistBlock(machine()));
    public static final RegistryObject<Block> FLUID_HEAT_GENERATOR = BLOCKS.register("fluidheatgenerator", () -> new HeatGenBlock(machine(), HeatGenBlock.Type.FLUID));
    public static final RegistryObject<Block> FLUID_REGULATOR = BLOCKS.register("fluidregulator", () -> new FluidRegBlock(machine()));
    public static final RegistryObject<Block> GENERATOR = BLOCKS.register("generator", () -> new GeneratorBlock(machine()));
    public static final RegistryObject<Block> GEOTHERMAL_GENERATOR = BLOCKS.register("geogenerator", () -> new GeothermalBlock(machine()));
    public static final RegistryObject<Block> HV_TRANSFORMER = BLOCKS.register("transformerhv", () -> new HVTransformerBlock(machine()));
    public static final RegistryObject<Block> INDUCTION_FURNACE = BLOCKS.register("induction", () -> new InductionFurnace(machine()));
    public static final RegistryObject<Block> IRON_FURNACE = BLOCKS.register("ironfurnace", () -> new IronFurnaceBlock(machine()));
    public static final RegistryObject<Block> ITEM_BUFFER = BLOCKS.register("itembuffer", () -> new ItemBufferBlock(machine()));
    public static final RegistryObject<Block> KINETIC_GENERATOR = BLOCKS.register("kineticgenerator", () -> new KineticGenBlock(machine()));
    public static final RegistryObject<Block> LATHE = BLOCKS.register("lathe", () -> new LatheBlock(machine()));
    public static final RegistryObject<Block> LIQUID_HEAT_EXCHANGER = BLOCKS.register("liquidheatexchanger", () -> new HeatXBlock(machine()));
    /**
     * The lambda given to m_60953_ maps a state to 15 when s.m_61143_(LuminatorBlock.LIT) is true
     * and to 0 otherwise, so the value is decided per block state rather than once for the block.
     */
    public static final RegistryObject<Block> LUMINATOR = withItem("luminator", () -> new LuminatorBlock(machine().m_60953_(s -> s.m_61143_(LuminatorBlock.LIT) ? 15 : 0)));
    public static final RegistryObject<Block> LV_TRANSFORMER = BLOCKS.register("transformerlv", () -> new LVTransformerBlock(machine()));
    public static final RegistryObject<Block> MACERATOR = BLOCKS.register("macerator", () -> new MaceratorBlock(machine()));
    public static final RegistryObject<Block> MAGNETIZER = BLOCKS.register("magnetizer", () -> new MagnetizerBlock(machine()));
    public static final RegistryObject<Block> MANUAL_KINETIC_GENERATOR = BLOCKS.register("manualkineticgenerator", () -> new ManualKineticBlock(machine()));
    /**
     * The block and its block entity type use the id "matter", while the menu type registers as
     * "mass_fabricator"; menu ids form a separate set of names here and need not match block ids.
     */
    public static final RegistryObject<Block> MASS_FABRICATOR = BLOCKS.register("matter", () -> new MassFabBlock(machine()));
    public static final RegistryObject<Block> METAL_FORMER = BLOCKS.register("metalformer", () -> new MetalFormerBlock(machine()));
    public static final RegistryObject<Block> MFE = BLOCKS.register("mfe", () -> new MFEBlock(machine()));
    public static final RegistryObject<Block> MFSU = BLOCKS.register("mfsu", () -> new MFSUBlock(machine()));
    public static final RegistryObject<Block> MINER = withItem("miner", () -> new MinerBlock(machine()));
    /**
     * A plain Block with strength(6.0F), which passes 6.0F and 12.0F to m_60913_; the same
     * strength goes to MINING_TIP below.
     */
    public static final RegistryObject<Block> MINING_PIPE = withItem("miningpipe", () -> new Block(strength(6.0F).m_60955_()));
    /**
     * No item entry in this class takes the mining tip's id, unlike the pipe above, which gets one
     * through withItem.
     */
    public static final RegistryObject<Block> MINING_TIP = BLOCKS.register("miningtip", () -> new MiningTipBlock(strength(6.0F)));
    public static final RegistryObject<Block> MV_TRANSFORMER = BLOCKS.register("transformermv", () -> new MVTransformerBlock(machine()));
    public static final RegistryObject<Block> NUCLEAR_REACTOR = BLOCKS.register("nuclearreactor", () -> new ReactorBlock(machine()));
    public static final RegistryObject<Block> ORE_WASHING_PLANT = BLOCKS.register("orewashingplant", () -> new OreWasherBlock(machine()));
    public static final RegistryObject<Block> PATTERN_STORAGE = BLOCKS.register("patternstorage", () -> new PatternStoreBlock(machine()));
    public static final RegistryObject<Block> PERSONAL_SAFE = BLOCKS.register("personal", () -> new PersonalSafeBlock(machine()));
    public static final RegistryObject<Block> PUMP = BLOCKS.register("pump", () -> new PumpBlock(machine()));
    /**
     * The access hatch and chamber get item entries further down, while the fluid port, redstone
     * port and vessel get plain BlockItems from withItem.
     */
    public static final RegistryObject<Block> REACTOR_ACCESS_HATCH = BLOCKS.register("reactoraccesshatch", () -> new ReactorHatchBlock(machine()));
    public static final RegistryObject<Block> REACTOR_CHAMBER = BLOCKS.register("reactorchamber", () -> new ReactorChamber(machine()));
    public static final RegistryObject<Block> REACTOR_FLUID_PORT = withItem("reactorfluidport", () -> new ReactorFluidBlock(machine()));
    public static final RegistryObject<Block> REACTOR_REDSTONE_PORT = withItem("reactorredstoneport", () -> new ReactorRSBlock(machine()));
    public static final RegistryObject<Block> REACTOR_VESSEL = withItem("reactorvessel", () -> new ReactorVessel(machine()));
    public static final RegistryObject<Block> RECYCLER = BLOCKS.register("recycler", () -> new RecyclerBlock(machine()));
    public static final RegistryObject<Block> REPLICATOR = withItem("replicator", () -> new ReplicatorBlock(machine()));
    public static final RegistryObject<Block> RT_GENERATOR = BLOCKS.register("rtgenerator", () -> new RTGenBlock(machine()));
    public static final RegistryObject<Block> RT_HEAT_GENERATOR = BLOCKS.register("rtheatgenerator", () -> new HeatGenBlock(machine(), HeatGenBlock.Type.RT));
    public static final RegistryObject<Block> SCANNER_BLOCK = withItem("scanner", () -> new ScannerBlock(machine()));
    public static final RegistryObject<Block> SEMIFLUID_GENERATOR = BLOCKS.register("semifluidgenerator", () -> new SemifluidGenBlock(machine()));
    /**
     * Block and block entity type share the id "solardestiller"; the menu type is registered as
     * "solar_distiller".
     */
    public static final RegistryObject<Block> SOLAR_DISTILLER = BLOCKS.register("solardestiller", () -> new DistillerBlock(machine()));
    public static final RegistryObject<Block> SOLAR_GENERATOR = BLOCKS.register("solargenerator", () -> new SolarGenBlock(machine()));
    public static final RegistryObject<Block> SOLID_CANNER = BLOCKS.register("solidcanner", () -> new SolidCannerBlock(machine()));
    public static final RegistryObject<Block> SOLID_HEAT_GENERATOR = BLOCKS.register("solidheatgenerator", () -> new HeatGenBlock(machine(), HeatGenBlock.Type.SOLID));
    public static final RegistryObject<Block> SORTING_MACHINE = BLOCKS.register("sortingmachine", () -> new SorterBlock(machine()));
    public static final RegistryObject<Block> STEAM_GENERATOR = BLOCKS.register("steamgenerator", () -> new SteamGenBlock(machine()));
    public static final RegistryObject<Block> STEAM_KINETIC_GENERATOR = withItem("steamkineticgenerator", () -> new SteamKineticBlock(machine()));
    public static final RegistryObject<Block> STIRLING_GENERATOR = BLOCKS.register("stirlinggenerator", () -> new StirlingGenBlock(machine()));
    public static final RegistryObject<Block> STIRLING_KINETIC_GENERATOR = withItem("stirlingkineticgenerator", () -> new StirlingKBlock(machine()));
    public static final RegistryObject<Block> TELEPORTER = BLOCKS.register("teleporter", () -> new TeleporterBlock(machine()));
    /**
     * Registered as "terra"; its block entity type uses the same id, its menu none in this class.
     */
    public static final RegistryObject<Block> TERRAFORMER = BLOCKS.register("terra", () -> new TerraformerBlock(machine()));
    public static final RegistryObject<Block> TESLA_COIL = BLOCKS.register("tesla", () -> new TeslaCoilBlock(machine()));
    /**
     * The thermal centrifuge registers its block as "centrifuge" and its menu as
     * "thermal_centrifuge".
     */
    public static final RegistryObject<Block> THERMAL_CENTRIFUGE = BLOCKS.register("centrifuge", () -> new CentrifugeBlock(machine()));
    public static final RegistryObject<Block> TRADE_O_MAT = BLOCKS.register("personaltrader", () -> new TradeOMatBlock(machine()));
    public static final RegistryObject<Block> WATER_GENERATOR = BLOCKS.register("watergenerator", () -> new WaterGenBlock(machine()));
    public static final RegistryObject<Block> WATER_KINETIC_GENERATOR = withItem("waterkineticgenerator", () -> new WaterKineticBlock(machine()));
    public static final RegistryObject<Block> WIND_GENERATOR = withItem("windgenerator", () -> new WindGenBlock(machine()));
    public static final RegistryObject<Block> WIND_KINETIC_GENERATOR = withItem("windkineticgenerator", () -> new WindKineticBlock(machine()));

    // World, explosive and construction blocks
    public static final RegistryObject<Block> BARREL = BLOCKS.register("blockbarrel", () -> new BarrelBlock(strength(2.0F)));
    /**
     * strength(20.0F) gives m_60913_ the pair 20.0F and 40.0F; of the plain blocks only the
     * reinforced ones go higher.
     */
    public static final RegistryObject<Block> BASALT = withItem("blockbasalt", () -> new Block(strength(20.0F)));
    public static final RegistryObject<Block> CONSTRUCTION_FOAM_WALL = BLOCKS.register("construction_foam_wall", () -> new FoamWallBlock(strength(3.0F)));
    public static final RegistryObject<Block> COPPER_ORE = withItem("copper_ore", () -> new Block(strength(3.0F)));
    /**
     * CROP, the dynamite blocks, industrial TNT, nuke, resin sheet, rubber leaves, sapling and
     * rubber sheet start from BlockBehaviour.Properties.m_284310_() directly rather than from
     * strength(), so they skip the m_60913_ pair that strength() sets.
     */
    public static final RegistryObject<Block> CROP = BLOCKS.register("crop", () -> new CropBlock(BlockBehaviour.Properties.m_284310_().m_60910_().m_60978_(0.6F)));
    /**
     * The two dynamite blocks are the same class with the same properties, told apart only by
     * their ids; neither has an item entry in this class.
     */
    public static final RegistryObject<Block> DYNAMITE_BLOCK = BLOCKS.register("dynamite_block", () -> new DynamiteBlock(BlockBehaviour.Properties.m_284310_().m_60910_().m_60966_()));
    public static final RegistryObject<Block> DYNAMITE_REMOTE_BLOCK = BLOCKS.register("dynamite_remote_block", () -> new DynamiteBlock(BlockBehaviour.Properties.m_284310_().m_60910_().m_60966_()));
    /**
     * Industrial TNT and NUKE each get a block item below and an entity type of their own,
     * ITNTEntity and NukeEntity.
     */
    public static final RegistryObject<Block> INDUSTRIAL_TNT = BLOCKS.register("industrial_tnt", () -> new ITNTBlock(BlockBehaviour.Properties.m_284310_().m_60966_()));
    public static final RegistryObject<Block> IRON_FENCE = BLOCKS.register("iron_fence", () -> new IronFenceBlock(strength(5.0F).m_60955_()));
    public static final RegistryObject<Block> LEAD_ORE = withItem("lead_ore", () -> new Block(strength(3.0F)));
    public static final RegistryObject<Block> NUKE = BLOCKS.register("nuke", () -> new NukeBlock(BlockBehaviour.Properties.m_284310_().m_60966_()));
    /**
     * A plain Block, not a door class, registered as "blockdooralloy" with strength 50, the same
     * as reinforced glass.
     */
    public static final RegistryObject<Block> REINFORCED_DOOR_BLOCK = withItem("blockdooralloy", () -> new Block(strength(50.0F).m_60955_()));
    public static final RegistryObject<Block> REINFORCED_GLASS = withItem("reinforced_glass", () -> new GlassBlock(strength(50.0F).m_60955_()));
    /**
     * strength(80.0F) passes 80.0F and 160.0F, the highest values given by any block in this
     * class.
     */
    public static final RegistryObject<Block> REINFORCED_STONE = withItem("blockalloy", () -> new Block(strength(80.0F)));
    public static final RegistryObject<Block> RESIN_SHEET = BLOCKS.register("resin_sheet", () -> new ResinBlock(BlockBehaviour.Properties.m_284310_().m_60978_(1.6F).m_60955_()));
    public static final RegistryObject<Block> RUBBER_LEAVES = withItem("rubber_leaves", () -> new LeavesBlock(BlockBehaviour.Properties.m_284310_().m_60978_(0.2F).m_60977_().m_60955_()));
    public static final RegistryObject<Block> RUBBER_SAPLING = BLOCKS.register("rubbersapling", () -> new RubberSapling(BlockBehaviour.Properties.m_284310_().m_60910_().m_60977_().m_60966_()));
    public static final RegistryObject<Block> RUBBER_WOOD = withItem("rubberwood", () -> new RubberWoodBlock(strength(2.0F).m_60977_()));
    /**
     * The wooden scaffold passes false and IRON_SCAFFOLD below passes true to the same
     * ScaffoldBlock class, with strength 1 against 5.
     */
    public static final RegistryObject<Block> SCAFFOLD = withItem("scaffold", () -> new ScaffoldBlock(strength(1.0F).m_60955_(), false));
    public static final RegistryObject<Block> TIN_ORE = withItem("tin_ore", () -> new Block(strength(3.0F)));
    public static final RegistryObject<Block> URANIUM_BLOCK = BLOCKS.register("uranium_block", () -> new Block(strength(5.0F)));
    public static final RegistryObject<Block> URANIUM_ORE = withItem("uranium_ore", () -> new Block(strength(4.0F)));
    /**
     * strength(0.01F) passes 0.01F and 0.02F; WET_CONSTRUCTION_FOAM and REINFORCED_FOAM share
     * these values and the same chained calls.
     */
    public static final RegistryObject<Block> WET_CONSTRUCTION_FOAM = BLOCKS.register("wet_construction_foam", () -> new FoamBlock(strength(0.01F).m_60977_().m_60955_()));
    public static final RegistryObject<Block> REINFORCED_FOAM = BLOCKS.register("reinforced_construction_foam", () -> new ReinforcedFoam(strength(0.01F).m_60977_().m_60955_())); // sprayed onto scaffolds
    /**
     * Basic and advanced casings are the same MachineCasingBlock with the same machine()
     * properties, differing only in id.
     */
    public static final RegistryObject<Block> MACHINE_CASING = withItem("blockmachine", () -> new MachineCasingBlock(machine()));
    public static final RegistryObject<Block> ADVANCED_MACHINE_CASING = withItem("blockadvmachine", () -> new MachineCasingBlock(machine()));
    public static final RegistryObject<Block> IRON_SCAFFOLD = withItem("blockironscaffold", () -> new ScaffoldBlock(strength(5.0F).m_60955_(), true));
    public static final RegistryObject<Block> RUBBER_SHEET = withItem("rubber_sheet", () -> new RubberSheetBlock(BlockBehaviour.Properties.m_284310_().m_60978_(0.8F).m_60955_()));

    // Block items (the item of each block above that some file reads; others come from withItem)
    public static final RegistryObject<Item> ADVANCED_MINER_ITEM = ITEMS.register("advminer", () -> new AdvMiner(ADVANCED_MINER.get(), p()));
    /**
     * blockItem reads BLAST_FURNACE.getId() at once, while this field initializes, so the block
     * field must stay declared above; declared below, it would still be null and the call would
     * throw.
     */
    public static final RegistryObject<Item> BLAST_FURNACE_ITEM = blockItem(BLAST_FURNACE);
    public static final RegistryObject<Item> BLOCK_CUTTER_ITEM = blockItem(BLOCK_CUTTER);
    public static final RegistryObject<Item> BLOCK_ELECTRIC_ITEM = ITEMS.register("electric", () -> new BatBox(BATBOX.get(), p()));
    /**
     * Typed RegistryObject<Cable> rather than Item, so callers get the Cable class without a cast;
     * its id comes from CABLE_ID like the block's.
     */
    public static final RegistryObject<Cable> CABLE_ITEM = ITEMS.register(CABLE_ID.m_135815_(), () -> new Cable(CABLE.get(), p()));
    public static final RegistryObject<Item> CANNER_ITEM = blockItem(CANNER);
    public static final RegistryObject<Item> CESU_ITEM = ITEMS.register("cesu", () -> new CESU(CESU.get(), p()));
    /**
     * The four chargepad items share the Chargepad class and differ only by the block handed in.
     */
    public static final RegistryObject<Item> CHARGEPAD_BATBOX_ITEM = ITEMS.register("chargepad", () -> new Chargepad(CHARGEPAD_BATBOX.get(), p()));
    public static final RegistryObject<Item> CHARGEPAD_CESU_ITEM = ITEMS.register("chargepadcesu", () -> new Chargepad(CHARGEPAD_CESU.get(), p()));
    public static final RegistryObject<Item> CHARGEPAD_MFE_ITEM = ITEMS.register("chargepadmfe", () -> new Chargepad(CHARGEPAD_MFE.get(), p()));
    public static final RegistryObject<Item> CHARGEPAD_MFSU_ITEM = ITEMS.register("chargepadmfsu", () -> new Chargepad(CHARGEPAD_MFSU.get(), p()));
    public static final RegistryObject<Item> COMPRESSOR_ITEM = blockItem(COMPRESSOR);
    public static final RegistryObject<Item> CONDENSER_ITEM = ITEMS.register("condenser", () -> new Condenser(CONDENSER.get(), p()));
    public static final RegistryObject<Item> CROPMATRON_ITEM = blockItem(CROPMATRON);
    public static final RegistryObject<Item> CROP_HAVESTER_ITEM = blockItem(CROP_HAVESTER);
    public static final RegistryObject<Item> CROP_ITEM = blockItem(CROP); // crop sticks, placed on farmland
    public static final RegistryObject<Item> ELECTRIC_FURNACE_ITEM = blockItem(ELECTRIC_FURNACE);
    /**
     * HeatGen receives string arguments after the properties: two here ("100", "100") against one
     * for the fluid ("64"), RT ("64") and solid ("20") heat generators.
     */
    public static final RegistryObject<Item> ELECTRIC_HEAT_GENERATOR_ITEM = ITEMS.register("electricheatgenerator", () -> new HeatGen(ELECTRIC_HEAT_GENERATOR.get(), p(), "100", "100"));
    public static final RegistryObject<Item> ELECTRIC_KINETIC_GENERATOR_ITEM = ITEMS.register("electrickineticgenerator", () -> new ElectricK(ELECTRIC_KINETIC_GENERATOR.get(), p()));
    public static final RegistryObject<Item> ELECTROLYZER_ITEM = blockItem(ELECTROLYZER);
    public static final RegistryObject<Item> EV_TRANSFORMER_ITEM = blockItem(EV_TRANSFORMER);
    public static final RegistryObject<Item> EXTRACTOR_ITEM = blockItem(EXTRACTOR);
    public static final RegistryObject<Item> FERMENTER_ITEM = blockItem(FERMENTER);
    public static final RegistryObject<Item> FLUID_BOTTLER_ITEM = blockItem(FLUID_BOTTLER);
    public static final RegistryObject<Item> FLUID_DISTRIBUTOR_ITEM = blockItem(FLUID_DISTRIBUTOR);
    public static final RegistryObject<Item> FLUID_HEAT_GENERATOR_ITEM = ITEMS.register("fluidheatgenerator", () -> new HeatGen(FLUID_HEAT_GENERATOR.get(), p(), "64"));
    public static final RegistryObject<Item> FLUID_REGULATOR_ITEM = ITEMS.register("fluidregulator", () -> new FluidReg(FLUID_REGULATOR.get(), p()));
    public static final RegistryObject<Item> GENERATOR_ITEM = blockItem(GENERATOR);
    public static final RegistryObject<Item> GEOTHERMAL_GENERATOR_ITEM = blockItem(GEOTHERMAL_GENERATOR);
    public static final RegistryObject<Item> HV_TRANSFORMER_ITEM = blockItem(HV_TRANSFORMER);
    public static final RegistryObject<Item> INDUCTION_FURNACE_ITEM = blockItem(INDUCTION_FURNACE);
    public static final RegistryObject<Item> INDUSTRIAL_TNT_ITEM = blockItem(INDUSTRIAL_TNT);
    public static final RegistryObject<Item> IRON_FENCE_ITEM = blockItem(IRON_FENCE);
    public static final RegistryObject<Item> IRON_FURNACE_ITEM = blockItem(IRON_FURNACE);
    public static final RegistryObject<Item> ITEM_BUFFER_ITEM = blockItem(ITEM_BUFFER);
    public static final RegistryObject<Item> KINETIC_GENERATOR_ITEM = blockItem(KINETIC_GENERATOR);
    public static final RegistryObject<Item> LATHE_ITEM = blockItem(LATHE);
    public static final RegistryObject<Item> LIQUID_HEAT_EXCHANGER_ITEM = blockItem(LIQUID_HEAT_EXCHANGER);
    public static final RegistryObject<Item> LV_TRANSFORMER_ITEM = blockItem(LV_TRANSFORMER);
    public static final RegistryObject<Item> MACERATOR_ITEM = blockItem(MACERATOR);
    public static final RegistryObject<Item> MAGNETIZER_ITEM = blockItem(MAGNETIZER);
    public static final RegistryObject<Item> MANUAL_KINETIC_GENERATOR_ITEM = blockItem(MANUAL_KINETIC_GENERATOR);
    public static final RegistryObject<Item> MASS_FABRICATOR_ITEM = blockItem(MASS_FABRICATOR);
    public static final RegistryObject<Item> METAL_FORMER_ITEM = blockItem(METAL_FORMER);
    public static final RegistryObject<Item> MFE_ITEM = ITEMS.register("mfe", () -> new MFE(MFE.get(), p()));
    public static final RegistryObject<Item> MFSU_ITEM = ITEMS.register("mfsu", () -> new MFSU(MFSU.get(), p()));
    public static final RegistryObject<Item> MV_TRANSFORMER_ITEM = blockItem(MV_TRANSFORMER);
    public static final RegistryObject<Item> NUCLEAR_REACTOR_ITEM = blockItem(NUCLEAR_REACTOR);
    public static final RegistryObject<Item> NUKE_ITEM = blockItem(NUKE);
    public static final RegistryObject<Item> ORE_WASHING_PLANT_ITEM = blockItem(ORE_WASHING_PLANT);
    public static final RegistryObject<Item> PATTERN_STORAGE_ITEM = blockItem(PATTERN_STORAGE);
    public static final RegistryObject<Item> PERSONAL_SAFE_ITEM = ITEMS.register("personal", () -> new PersonalSafe(PERSONAL_SAFE.get(), p()));
    public static final RegistryObject<Item> PUMP_ITEM = blockItem(PUMP);
    public static final RegistryObject<Item> REACTOR_ACCESS_HATCH_ITEM = blockItem(REACTOR_ACCESS_HATCH);
    /**
     * The reactor chamber's item is the ReactorChamberBi class, not a plain BlockItem.
     */
    public static final RegistryObject<Item> REACTOR_CHAMBER_ITEM = ITEMS.register("reactorchamber", () -> new ReactorChamberBi(REACTOR_CHAMBER.get(), p()));
    public static final RegistryObject<Item> RECYCLER_ITEM = blockItem(RECYCLER);
    public static final RegistryObject<Item> RESIN_SHEET_ITEM = blockItem(RESIN_SHEET);
    public static final RegistryObject<Item> RT_GENERATOR_ITEM = blockItem(RT_GENERATOR);
    public static final RegistryObject<Item> RT_HEAT_GENERATOR_ITEM = ITEMS.register("rtheatgenerator", () -> new HeatGen(RT_HEAT_GENERATOR.get(), p(), "64"));
    /**
     * The sapling's item comes from blockItem, while the sapling block was registered without
     * withItem, so both entries exist with the same id.
     */
    public static final RegistryObject<Item> RUBBER_SAPLING_ITEM = blockItem(RUBBER_SAPLING);
    public static final RegistryObject<Item> SEMIFLUID_GENERATOR_ITEM = blockItem(SEMIFLUID_GENERATOR);
    public static final RegistryObject<Item> SOLAR_DISTILLER_ITEM = blockItem(SOLAR_DISTILLER);
    public static final RegistryObject<Item> SOLAR_GENERATOR_ITEM = blockItem(SOLAR_GENERATOR);
    public static final RegistryObject<Item> SOLID_CANNER_ITEM = blockItem(SOLID_CANNER);
    public static final RegistryObject<Item> SOLID_HEAT_GENERATOR_ITEM = ITEMS.register("solidheatgenerator", () -> new HeatGen(SOLID_HEAT_GENERATOR.get(), p(), "20"));
    public static final RegistryObject<Item> SORTING_MACHINE_ITEM = blockItem(SORTING_MACHINE);
    public static final RegistryObject<Item> STEAM_GENERATOR_ITEM = blockItem(STEAM_GENERATOR);
    public static final RegistryObject<Item> STIRLING_GENERATOR_ITEM = blockItem(STIRLING_GENERATOR);
    public static final RegistryObject<Item> TELEPORTER_ITEM = blockItem(TELEPORTER);
    public static final RegistryObject<Item> TERRAFORMER_ITEM = blockItem(TERRAFORMER);
    public static final RegistryObject<Item> TESLA_COIL_ITEM = ITEMS.register("tesla", () -> new TeslaCoil(TESLA_COIL.get(), p()));
    public static final RegistryObject<Item> THERMAL_CENTRIFUGE_ITEM = blockItem(THERMAL_CENTRIFUGE);
    public static final RegistryObject<Item> TRADE_O_MAT_ITEM = blockItem(TRADE_O_MAT);
    public static final RegistryObject<Item> URANIUM_BLOCK_ITEM = blockItem(URANIUM_BLOCK);
    public static final RegistryObject<Item> WATER_GENERATOR_ITEM = blockItem(WATER_GENERATOR);
    /**
     * The wet foam block gets a plain block item; REINFORCED_FOAM and CONSTRUCTION_FOAM_WALL get
     * none in this class.
     */
    public static final RegistryObject<Item> WET_CONSTRUCTION_FOAM_ITEM = blockItem(WET_CONSTRUCTION_FOAM);

    // Cells: fluid containers of 1000 mB; the empty cell picks up the source blocks bound in emptyCell()
    public static final RegistryObject<Item> EMPTY_CELL = ITEMS.register("empty_cell", IC2Registries::emptyCell);
    /**
     * cell() wants a Supplier of a Fluid; the built-in fluids are wrapped in a lambda, while the
     * mod's fluids pass their RegistryObject, which is already a Supplier.
     */
    public static final RegistryObject<Item> WATER_CELL = cell("water_cell", () -> Fluids.f_76193_);
    public static final RegistryObject<Item> LAVA_CELL = cell("lava_cell", () -> Fluids.f_76195_);
    /**
     * BIOGAS_SOURCE is passed by value while this field initializes, so mod fluid fields must stay
     * above the cells; the lambda inside cell() only captures it.
     */
    public static final RegistryObject<Item> BIOGAS_CELL = cell("biogas_cell", BIOGAS_SOURCE);
    public static final RegistryObject<Item> BIOMASS_CELL = cell("biomass_cell", BIOMASS_SOURCE);
    public static final RegistryObject<Item> CONSTRUCTION_FOAM_CELL = cell("constructionfoam_cell", CONSTRUCTION_FOAM_SOURCE);
    public static final RegistryObject<Item> COOLANT_CELL = cell("coolant_cell", COOLANT_SOURCE);
    public static final RegistryObject<Item> DISTILLED_WATER_CELL = cell("distilledwater_cell", DISTILLED_WATER_SOURCE);
    public static final RegistryObject<Item> HOT_COOLANT_CELL = cell("hotcoolant_cell", HOT_COOLANT_SOURCE);
    public static final RegistryObject<Item> PAHOEHOE_LAVA_CELL = cell("pahoehoelava_cell", PAHOEHOE_LAVA_SOURCE);
    public static final RegistryObject<Item> STEAM_CELL = cell("steam_cell", STEAM_SOURCE);
    public static final RegistryObject<Item> SUPERHEATED_STEAM_CELL = cell("superheatedsteam_cell", SUPERHEATED_STEAM_SOURCE);
    public static final RegistryObject<Item> UU_MATTER_CELL = cell("uumatter_cell", UU_MATTER_SOURCE);
    /**
     * FluidCell is a separate class from the FilledCell items above and is not among the bindings
     * emptyCell() makes.
     */
    public static final RegistryObject<Item> FLUID_CELL = ITEMS.register("fluid_cell", () -> new FluidCell(p()));
    /**
     * Air, electrolyzed water and tritium cells are plain items from item(), with no fluid and no
     * link to EMPTY_CELL.
     */
    public static final RegistryObject<Item> AIR_CELL = item("air_cell");
    public static final RegistryObject<Item> ELECTROLYZED_WATER_CELL = item("electrolyzed_water_cell");
    public static final RegistryObject<Item> TRITIUM_CELL = item("tritium_cell");

    // Energy items
    public static final RegistryObject<ReBattery> RE_BATTERY_DISCHARGED = ITEMS.register("re_battery", () -> new ReBattery(p()));
    public static final RegistryObject<Item> ADVANCED_RE_BATTERY = ITEMS.register("advanced_re_battery", () -> new AdvBattery(p()));
    public static final RegistryObject<Item> ENERGY_CRYSTAL = ITEMS.register("energy_crystal", () -> new EnergyCrystal(p()));
    public static final RegistryObject<Item> LAPOTRON_CRYSTAL = ITEMS.register("lapotron_crystal", () -> new Lapotron(p()));
    /**
     * The four charging items raise the first value tenfold each step (40_000, 400_000, 4_000_000,
     * 40_000_000), the second from 128 to 32_768, and the last by one from 1 to 4.
     */
    public static final RegistryObject<Item> CHARGING_RE_BATTERY = ITEMS.register("charging_re_battery", () -> new ChargeBattery(p(), 40_000, 128, 1));
    public static final RegistryObject<Item> CHARGING_ADVANCED_BATTERY = ITEMS.register("charging_advanced_battery", () -> new ChargeBattery(p(), 400_000, 1_024, 2));
    public static final RegistryObject<Item> CHARGING_ENERGY_CRYSTAL = ITEMS.register("charging_energy_crystal", () -> new ChargeBattery(p(), 4_000_000, 8_192, 3));
    public static final RegistryObject<Item> CHARGING_LAPOTRON_CRYSTAL = ITEMS.register("charging_lapotron_crystal", () -> new ChargeBattery(p(), 40_000_000, 32_768, 4));
    public static final RegistryObject<Item> SINGLE_USE_BATTERY = ITEMS.register("single_use_battery", () -> new SingleBattery(p()));
    /**
     * one() builds fresh Item.Properties with m_41487_(1) chained, and is used for most tools,
     * armour and energy items here.
     */
    public static final RegistryObject<Item> ELECTRIC_JETPACK = ITEMS.register("electric_jetpack", () -> new ElectricJetpack(one()));
    public static final RegistryObject<Item> NIGHTVISION_GOGGLES = ITEMS.register("nightvision_goggles", () -> new NightGoggles(one()));
    public static final RegistryObject<Item> NANO_SABER = ITEMS.register("nanosaber", () -> new NanoSaber(one()));

    // Tools, boats and other items with their own classes
    public static final RegistryObject<Item> ADVANCED_SCANNER = ITEMS.register("advanced_scanner", () -> new AdvScanner(one()));
    public static final RegistryObject<Item> BARREL_ITEM = ITEMS.register("barrel", () -> new Barrel(p()));
    /**
     * The four bronze pieces share BronzeMaterial.INSTANCE and differ only in ArmorItem.Type.
     */
    public static final RegistryObject<Item> BRONZE_HELMET = ITEMS.register("bronze_helmet", () -> new BronzeArmor(BronzeMaterial.INSTANCE, ArmorItem.Type.HELMET, p()));
    public static final RegistryObject<Item> BRONZE_CHESTPLATE = ITEMS.register("bronze_chestplate", () -> new BronzeArmor(BronzeMaterial.INSTANCE, ArmorItem.Type.CHESTPLATE, p()));
    public static final RegistryObject<Item> BRONZE_LEGGINGS = ITEMS.register("bronze_leggings", () -> new BronzeArmor(BronzeMaterial.INSTANCE, ArmorItem.Type.LEGGINGS, p()));
    public static final RegistryObject<Item> BRONZE_BOOTS = ITEMS.register("bronze_boots", () -> new BronzeArmor(BronzeMaterial.INSTANCE, ArmorItem.Type.BOOTS, p()));
    public static final RegistryObject<Item> BRONZE_PICKAXE = ITEMS.register("toolbronzepickaxe", () -> new BronzePickaxe(p()));
    /**
     * A plain SwordItem on Tiers.IRON with 3 and -2.4F, not a bronze class like the other bronze
     * tools.
     */
    public static final RegistryObject<Item> BRONZE_SWORD = ITEMS.register("toolbronzesword", () -> new SwordItem(Tiers.IRON, 3, -2.4F, p()));
    public static final RegistryObject<Item> CF_POWDER = ITEMS.register("cf_powder", () -> new FoamPowder(p()));
    public static final RegistryObject<Item> CROPNALYZER = ITEMS.register("cropnalyzer", () -> new Cropnalyzer(one()));
    // Block cutter blades by the hardness they can cut
    public static final RegistryObject<Item> IRON_CUTTING_BLADE = ITEMS.register("iron_cutting_blade", () -> new CuttingBlade(one(), 3));
    public static final RegistryObject<Item> STEEL_CUTTING_BLADE = ITEMS.register("steel_cutting_blade", () -> new CuttingBlade(one(), 6));
    public static final RegistryObject<Item> DIAMOND_CUTTING_BLADE = ITEMS.register("diamond_cutting_blade", () -> new CuttingBlade(one(), 9));
    public static final RegistryObject<Item> CROP_SEED = ITEMS.register("crop_seed", () -> new CropSeed(p()));
    /**
     * One Dynamite class for both items: false here, true for the sticky variant below.
     */
    public static final RegistryObject<Item> DYNAMITE_ITEM = ITEMS.register("dynamite", () -> new Dynamite(p(), false));
    public static final RegistryObject<Item> STICKY_DYNAMITE_ITEM = ITEMS.register("sticky_dynamite", () -> new Dynamite(p(), true));
    public static final RegistryObject<Item> FERTILIZER = ITEMS.register("fertilizer", () -> new Fertilizer(p()));
    public static final RegistryObject<Item> FILLED_TIN_CAN = ITEMS.register("filled_tin_can", () -> new FilledTinCan(p()));
    public static final RegistryObject<Boat> IC2_BOAT = ITEMS.register("ic2_boat", () -> new Boat(one()));
    public static final RegistryObject<Item> LATHE_TOOL = ITEMS.register("lathe_tool", () -> new LatheTool(one()));
    public static final RegistryObject<Item> MUG = ITEMS.register("mug", () -> new Mug(p()));
    public static final RegistryObject<Item> MUG_BOOZE = ITEMS.register("mug_booze", () -> new BoozeMug(one()));
    public static final RegistryObject<Item> PAINTER = ITEMS.register("painter", () -> new Item(one())); // blank painter: no colour to paint with
    /**
     * The MOX rods pass their cell count alone (1, 2 and 4), while the uranium rods also pass
     * 20_000.
     */
    public static final RegistryObject<Item> REACTOR_MOX_SIMPLE = ITEMS.register("reactormoxsimple", () -> new ReactorMOX(p(), 1));
    public static final RegistryObject<Item> REACTOR_URANIUM_SIMPLE = ITEMS.register("reactoruraniumsimple", () -> new ReactorUranium(p(), 1, 20_000));
    /**
     * ReactorVent gets three numbers, 1_000, 6 and 0.
     */
    public static final RegistryObject<Item> REACTOR_VENT = ITEMS.register("reactor_vent", () -> new ReactorVent(p(), 1_000, 6, 0));
    public static final RegistryObject<Item> RESIN = ITEMS.register("resin", () -> new Resin(p()));
    /**
     * Scanner takes three numbers after the properties, 100_000, 128 and 1.
     */
    public static final RegistryObject<Item> SCANNER = ITEMS.register("tool_scanner", () -> new Scanner(one(), 100_000, 128, 1));
    public static final RegistryObject<Item> SCRAP_BOX = ITEMS.register("scrap_box", () -> new ScrapBox(p()));
    public static final RegistryObject<Item> TREETAP = ITEMS.register("treetap", () -> new Treetap(p()));
    /**
     * Both turning blanks are the Lathe class, told apart by Lathe.LatheMaterial, IRON or WOOD.
     */
    public static final RegistryObject<Item> TURNING_BLANK_IRON = ITEMS.register("turning_blank_iron", () -> new Lathe(p(), Lathe.LatheMaterial.IRON));
    public static final RegistryObject<Item> TURNING_BLANK_WOOD = ITEMS.register("turning_blank_wood", () -> new Lathe(p(), Lathe.LatheMaterial.WOOD));
    public static final RegistryObject<Upgrade> UPGRADE_MODULE = ITEMS.register("upgrade_module", () -> new Upgrade(p()));
    /**
     * A plain Item whose properties chain m_41503_(64), the same call rotor() makes with its
     * durability argument.
     */
    public static final RegistryObject<Item> WEED_EX = ITEMS.register("weed_ex", () -> new Item(p().m_41503_(64)));
    /**
     * Two wrenches, plain and electric, each a class of its own with one() properties.
     */
    public static final RegistryObject<Item> WRENCH = ITEMS.register("wrench", () -> new Wrench(one()));
    public static final RegistryObject<Item> ELECTRIC_WRENCH = ITEMS.register("electric_wrench", () -> new ElectricWrench(one()));
    public static final RegistryObject<Item> SPRAYER = ITEMS.register("foam_sprayer", () -> new Sprayer(one()));
    public static final RegistryObject<Item> DEBUG_ITEM = ITEMS.register("debug_item", () -> new Debug(one()));
    // Nano suit (ids fixed by NanoSaber's armour check) and hazmat suit
    public static final RegistryObject<Item> NANO_HELMET = ITEMS.register("armornanohelmet", () -> new NanoArmor(ArmorItem.Type.HELMET, one()));
    public static final RegistryObject<Item> NANO_CHESTPLATE = ITEMS.register("armornanochestplate", () -> new NanoArmor(ArmorItem.Type.CHESTPLATE, one()));
    public static final RegistryObject<Item> NANO_LEGGINGS = ITEMS.register("armornanolegs", () -> new NanoArmor(ArmorItem.Type.LEGGINGS, one()));
    public static final RegistryObject<Item> NANO_BOOTS = ITEMS.register("armornanoboots", () -> new NanoArmor(ArmorItem.Type.BOOTS, one()));
    public static final RegistryObject<Item> HAZMAT_HELMET = ITEMS.register("hazmat_helmet", () -> new HazmatArmor(ArmorItem.Type.HELMET, one()));
    public static final RegistryObject<Item> HAZMAT_CHESTPLATE = ITEMS.register("hazmat_chestplate", () -> new HazmatArmor(ArmorItem.Type.CHESTPLATE, one()));
    public static final RegistryObject<Item> HAZMAT_LEGGINGS = ITEMS.register("hazmat_leggings", () -> new HazmatArmor(ArmorItem.Type.LEGGINGS, one()));
    public static final RegistryObject<Item> HAZMAT_BOOTS = ITEMS.register("hazmat_boots", () -> new HazmatArmor(ArmorItem.Type.BOOTS, one()));

    // Electric and bronze tools (tool tag ids from Tags), handheld inventories and other tools
    public static final RegistryObject<Item> MINING_DRILL = ITEMS.register("tooldrill", () -> new MiningDrill(one()));
    public static final RegistryObject<Item> DIAMOND_DRILL = ITEMS.register("toolddrill", () -> new DiamondDrill(one()));
    public static final RegistryObject<Item> IRIDIUM_DRILL = ITEMS.register("tooliridiumdrill", () -> new IridiumDrill(one()));
    public static final RegistryObject<Item> CHAINSAW = ITEMS.register("toolchainsaw", () -> new Chainsaw(one()));
    public static final RegistryObject<Item> ELECTRIC_HOE = ITEMS.register("toolhoe", () -> new ElectricHoe(one()));
    public static final RegistryObject<Item> ELECTRIC_TREETAP = ITEMS.register("electric_treetap", () -> new ElectricTreetap(one()));
    public static final RegistryObject<Item> BRONZE_AXE = ITEMS.register("toolbronzeaxe", () -> new BronzeAxe(p()));
    public static final RegistryObject<Item> BRONZE_HOE = ITEMS.register("toolbronzehoe", () -> new BronzeHoe(p()));
    public static final RegistryObject<Item> BRONZE_SHOVEL = ITEMS.register("toolbronzespade", () -> new BronzeShovel(p()));
    /**
     * The weeding trowel is the tool Weed's description names for taking weeds off crops.
     */
    public static final RegistryObject<Item> WEEDING_TROWEL = ITEMS.register("weeding_trowel", () -> new WeedingTrowel(p()));
    public static final RegistryObject<Item> WINDMETER = ITEMS.register("windmeter", () -> new Windmeter(one()));
    public static final RegistryObject<Item> TELEPORTER_LINKER = ITEMS.register("teleporter_linker", () -> new TeleporterLinker(one()));
    public static final RegistryObject<Item> MINING_LASER = ITEMS.register("mining_laser", () -> new MiningLaser(one()));
    public static final RegistryObject<Item> PLASMA_LAUNCHER = ITEMS.register("plasma_launcher", () -> new PlasmaLauncher(one()));
    /**
     * Obscurator, meter, toolbox and containment box are items with menus of their own further
     * down.
     */
    public static final RegistryObject<Item> OBSCURATOR = ITEMS.register("obscurator", () -> new Obscurator(one()));
    public static final RegistryObject<Item> METER = ITEMS.register("meter", () -> new Meter(one()));
    public static final RegistryObject<Item> TOOLBOX = ITEMS.register("toolbox", () -> new Toolbox(one()));
    public static final RegistryObject<Item> CONTAINMENT_BOX = ITEMS.register("containment_box", () -> new Containment(one()));
    public static final RegistryObject<Item> CRYSTAL_MEMORY = ITEMS.register("crystal_memory", () -> new CrystalMemory(p()));
    public static final RegistryObject<Item> MFSU_UPGRADE = ITEMS.register("mfsu_upgrade", () -> new MFSUUpgrade(p()));
    public static final RegistryObject<Item> REMOTE_DYNAMITE = ITEMS.register("remote_dynamite", () -> new RemoteDynamite(p()));
    public static final RegistryObject<Item> STEAM_TURBINE = ITEMS.register("steam_turbine", () -> new SteamTurbine(p()));
    // Rotors of the wind and water kinetic generators: durability (ticks of turning), odd diameter,
    // efficiency (1.0 = plain), wind range
    public static final RegistryObject<Item> WOOD_ROTOR = rotor("wood_rotor", 12_000, 3, 1.0F, 8, 30);
    /**
     * From iron on, durability doubles each step (72_000, 144_000, 288_000) and the diameter grows
     * by two; iron is six times wood's 12_000.
     */
    public static final RegistryObject<Item> IRON_ROTOR = rotor("iron_rotor", 72_000, 5, 1.25F, 10, 45);
    public static final RegistryObject<Item> STEEL_ROTOR = rotor("steel_rotor", 144_000, 7, 1.5F, 12, 60);
    public static final RegistryObject<Item> CARBON_ROTOR = rotor("carbon_rotor", 288_000, 9, 2.0F, 14, 80);
    // Painters, one per colour in Painter's table order (black 0 .. white 15)
    public static final RegistryObject<Item> PAINTER_BLACK = ITEMS.register("painter_black", () -> new Painter(0));
    public static final RegistryObject<Item> PAINTER_RED = ITEMS.register("painter_red", () -> new Painter(1));
    public static final RegistryObject<Item> PAINTER_GREEN = ITEMS.register("painter_green", () -> new Painter(2));
    public static final RegistryObject<Item> PAINTER_BROWN = ITEMS.register("painter_brown", () -> new Painter(3));
    public static final RegistryObject<Item> PAINTER_BLUE = ITEMS.register("painter_blue", () -> new Painter(4));
    public static final RegistryObject<Item> PAINTER_PURPLE = ITEMS.register("painter_purple", () -> new Painter(5));
    public static final RegistryObject<Item> PAINTER_CYAN = ITEMS.register("painter_cyan", () -> new Painter(6));
    public static final RegistryObject<Item> PAINTER_LIGHT_GRAY = ITEMS.register("painter_light_gray", () -> new Painter(7));
    public static final RegistryObject<Item> PAINTER_GRAY = ITEMS.register("painter_gray", () -> new Painter(8));
    public static final RegistryObject<Item> PAINTER_PINK = ITEMS.register("painter_pink", () -> new Painter(9));
    public static final RegistryObject<Item> PAINTER_LIME = ITEMS.register("painter_lime", () -> new Painter(10));
    public static final RegistryObject<Item> PAINTER_YELLOW = ITEMS.register("painter_yellow", () -> new Painter(11));
    public static final RegistryObject<Item> PAINTER_LIGHT_BLUE = ITEMS.register("painter_light_blue", () -> new Painter(12));
    public static final RegistryObject<Item> PAINTER_MAGENTA = ITEMS.register("painter_magenta", () -> new Painter(13));
    public static final RegistryObject<Item> PAINTER_ORANGE = ITEMS.register("painter_orange", () -> new Painter(14));
    public static final RegistryObject<Item> PAINTER_WHITE = ITEMS.register("painter_white", () -> new Painter(15));
    // Quantum suit (ids fixed by NanoSaber's armour check), composite armour, packs and other armour
    public static final RegistryObject<Item> QUANTUM_HELMET = ITEMS.register("armorquantumhelmet", () -> new QuantumHelmet(one()));
    public static final RegistryObject<Item> QUANTUM_CHESTPLATE = ITEMS.register("armorquantumchestplate", () -> new QuantumChest(one()));
    public static final RegistryObject<Item> QUANTUM_LEGGINGS = ITEMS.register("armorquantumlegs", () -> new QuantumLegs(one()));
    public static final RegistryObject<Item> QUANTUM_BOOTS = ITEMS.register("armorquantumboots", () -> new QuantumBoots(one()));
    /**
     * The four composite pieces share CompositeMaterial.INSTANCE and differ only in
     * ArmorItem.Type.
     */
    public static final RegistryObject<Item> COMPOSITE_HELMET = ITEMS.register("composite_helmet", () -> new Composite(CompositeMaterial.INSTANCE, ArmorItem.Type.HELMET, p()));
    public static final RegistryObject<Item> COMPOSITE_CHESTPLATE = ITEMS.register("composite_chestplate", () -> new Composite(CompositeMaterial.INSTANCE, ArmorItem.Type.CHESTPLATE, p()));
    public static final RegistryObject<Item> COMPOSITE_LEGGINGS = ITEMS.register("composite_leggings", () -> new Composite(CompositeMaterial.INSTANCE, ArmorItem.Type.LEGGINGS, p()));
    public static final RegistryObject<Item> COMPOSITE_BOOTS = ITEMS.register("composite_boots", () -> new Composite(CompositeMaterial.INSTANCE, ArmorItem.Type.BOOTS, p()));
    public static final RegistryObject<Item> BATPACK = ITEMS.register("batpack", () -> new BatPack(one()));
    public static final RegistryObject<Item> ADVANCED_BATPACK = ITEMS.register("advanced_batpack", () -> new AdvBatPack(one()));
    public static final RegistryObject<Item> ENERGY_PACK = ITEMS.register("energy_pack", () -> new EnergyPack(one()));
    public static final RegistryObject<Item> CF_PACK = ITEMS.register("cf_pack", () -> new CFPack(one()));
    public static final RegistryObject<Item> JETPACK = ITEMS.register("jetpack", () -> new Jetpack(one()));
    public static final RegistryObject<Item> SOLAR_HELMET = ITEMS.register("solar_helmet", () -> new SolarHelmet(one()));
    public static final RegistryObject<Item> STATIC_BOOTS = ITEMS.register("static_boots", () -> new StaticBoots(one()));
    // Terraformer blueprints
    public static final RegistryObject<Item> CHILL_TFBP = ITEMS.register("chill_tfbp", () -> new ChillTFBP(p()));
    public static final RegistryObject<Item> CULTIVATE_TFBP = ITEMS.register("cultivate_tfbp", () -> new CultivateTFBP(p()));
    public static final RegistryObject<Item> DESERT_TFBP = ITEMS.register("desert_tfbp", () -> new DesertTFBP(p()));
    public static final RegistryObject<Item> FLAT_TFBP = ITEMS.register("flat_tfbp", () -> new FlatTFBP(p()));
    public static final RegistryObject<Item> IRRIGATE_TFBP = ITEMS.register("irrigate_tfbp", () -> new IrrigateTFBP(p()));
    public static final RegistryObject<Item> MUSHROOM_TFBP = ITEMS.register("mushroom_tfbp", () -> new MushroomTFBP(p()));
    // Reactor fuel rods of two and four cells (ids from Tags) and components (heat, durability)
    public static final RegistryObject<Item> REACTOR_URANIUM_DUAL = ITEMS.register("reactoruraniumdual", () -> new ReactorUranium(p(), 2, 20_000));
    public static final RegistryObject<Item> REACTOR_URANIUM_QUAD = ITEMS.register("reactoruraniumquad", () -> new ReactorUranium(p(), 4, 20_000));
    public static final RegistryObject<Item> REACTOR_MOX_DUAL = ITEMS.register("reactormoxdual", () -> new ReactorMOX(p(), 2));
    public static final RegistryObject<Item> REACTOR_MOX_QUAD = ITEMS.register("reactormoxquad", () -> new ReactorMOX(p(), 4));
    /**
     * The condensator passes 20_000, the heat store 10_000 and the reflector 30_000; the lithium
     * cell passes none.
     */
    public static final RegistryObject<Item> REACTOR_CONDENSATOR = ITEMS.register("reactor_condensator", () -> new ReactorCondensator(p(), 20_000));
    public static final RegistryObject<Item> REACTOR_HEAT_STORE = ITEMS.register("reactor_heat_store", () -> new ReactorHeatStore(p(), 10_000));
    public static final RegistryObject<Item> REACTOR_REFLECTOR = ITEMS.register("reactor_reflector", () -> new ReactorReflector(p(), 30_000));
    public static final RegistryObject<Item> REACTOR_LITHIUM_CELL = ITEMS.register("reactor_lithium_cell", () -> new ReactorLithiumCell(p()));

    // Radioactive materials and spent fuel rods (radiation seconds per tick held, effect amplifier)
    public static final RegistryObject<Item> URANIUM_FUEL = radioactive("uran", 60, 1);
    /**
     * MOX fuel has the largest first value, 300, against 150 for plutonium and uranium 235.
     */
    public static final RegistryObject<Item> MOX_FUEL = radioactive("mox", 300, 1);
    public static final RegistryObject<Item> PLUTONIUM = radioactive("plutonium", 150, 1);
    public static final RegistryObject<Item> PLUTONIUM_SMALL = radioactive("plutoniumsmall", 150, 1);
    public static final RegistryObject<Item> URANIUM_235 = radioactive("uranium235", 150, 1);
    public static final RegistryObject<Item> URANIUM_235_SMALL = radioactive("uranium235small", 150, 1);
    public static final RegistryObject<Item> URANIUM_238 = radioactive("uranium238", 10, 1);
    /**
     * The RTG pellet has the smallest first value, 2; the depleted rods below all pass 10.
     */
    public static final RegistryObject<Item> RTG_PELLET = radioactive("rtgpellet", 2, 1);
    public static final RegistryObject<Item> REACTOR_URANIUM_SIMPLE_DEPLETED = radioactive("reactoruraniumsimpledepleted", 10, 1);
    public static final RegistryObject<Item> REACTOR_URANIUM_DUAL_DEPLETED = radioactive("reactoruraniumdualdepleted", 10, 1);
    public static final RegistryObject<Item> REACTOR_URANIUM_QUAD_DEPLETED = radioactive("reactoruraniumquaddepleted", 10, 1);
    public static final RegistryObject<Item> REACTOR_MOX_SIMPLE_DEPLETED = radioactive("reactormoxsimpledepleted", 10, 1);
    public static final RegistryObject<Item> REACTOR_MOX_DUAL_DEPLETED = radioactive("reactormoxdualdepleted", 10, 1);
    /**
     * Every entry in this group passes amplifier 1.
     */
    public static final RegistryObject<Item> REACTOR_MOX_QUAD_DEPLETED = radioactive("reactormoxquaddepleted", 10, 1);

    // Plain crafting materials
    public static final RegistryObject<Item> ADVANCED_ALLOY = item("advanced_alloy");
    public static final RegistryObject<Item> ASHES = item("ashes");
    public static final RegistryObject<Item> BIOCHAFF = item("biochaff");
    public static final RegistryObject<Item> BRONZE_INGOT = item("bronze_ingot");
    public static final RegistryObject<Item> COAL_DUST = item("coal_dust");
    public static final RegistryObject<Item> COIL = item("coil");
    public static final RegistryObject<Item> COPPER_DUST = item("copper_dust");
    public static final RegistryObject<Item> COPPER_INGOT = item("copper_ingot");
    public static final RegistryObject<Item> CUTTER = ITEMS.register("cutter", () -> new CableCutter(one())); // the cable cutter
    public static final RegistryObject<Item> ELECTRIC_MOTOR = item("electric_motor");
    public static final RegistryObject<Item> ENERGIUM_DUST = item("energium_dust");
    public static final RegistryObject<Item> FORGE_HAMMER = item("forge_hammer");
    public static final RegistryObject<Item> FUEL_ROD = item("fuel_rod");
    public static final RegistryObject<Item> GOLD_DUST = item("gold_dust");
    public static final RegistryObject<Item> HEAT_CONDUCTOR = item("heat_conductor");
    /**
     * Takes its id from INDUSTRIAL_DIAMOND_ID through m_135815_, so it must stay below that field.
     */
    public static final RegistryObject<Item> INDUSTRIAL_DIAMOND = item(INDUSTRIAL_DIAMOND_ID.m_135815_());
    public static final RegistryObject<Item> IRIDIUM_ORE = item("iridium_ore");
    public static final RegistryObject<Item> IRIDIUM_SHARD = item("iridium_shard");
    public static final RegistryObject<Item> IRON_DUST = item("iron_dust");
    public static final RegistryObject<Item> RUBBER = item("rubber");
    public static final RegistryObject<Item> SCRAP = item("scrap");
    public static final RegistryObject<Item> STEEL_INGOT = item("steel_ingot"); // the blast furnace result
    public static final RegistryObject<Item> TIN_CAN = item("tin_can");
    public static final RegistryObject<Item> TIN_DUST = item("tin_dust");
    public static final RegistryObject<Item> TIN_INGOT = item("tin_ingot");
    public static final RegistryObject<Item> TINY_IRON_DUST = item("tiny_iron_dust");
    /**
     * Weed.getGain builds its stack from this entry, so the weed crop depends on this id.
     */
    public static final RegistryObject<Item> WEED = item("weed");

    // Plain resources named only by tags, old-id remaps and recipe data: storage blocks, then ingots, plates, casings and dusts
    static {
        // The static block runs in text order between the fields, after WEED and before the block
        // entity types; the five metals get strength(5.0F), so 5.0F and 10.0F. The returned
        // RegistryObjects are discarded, so these blocks and items are reachable only through the
        // registries.
        for (String metal : Arrays.asList("bronze", "copper", "lead", "steel", "tin")) withItem(metal + "_block", () -> new Block(strength(5.0F)));
        // Each id becomes a plain item through item(); an id here must not repeat one used by a
        // field or by another entry of ITEMS, since each name may be registered once per register.
        for (String id : Arrays.asList("lead_ingot", "mixed_metal_ingot", "silver_ingot",
                "bronze_plate", "carbon_plate", "copper_plate", "gold_plate", "iridium_plate", "iron_plate", "lapis_plate", "lead_plate", "obsidian_plate", "steel_plate", "tin_plate",
                "dense_bronze_plate", "dense_copper_plate", "dense_gold_plate", "dense_iron_plate", "dense_lapis_plate", "dense_lead_plate", "dense_obsidian_plate", "dense_steel_plate", "dense_tin_plate",
                "bronze_casing", "copper_casing", "gold_casing", "iron_casing", "lead_casing", "steel_casing", "tin_casing",
                "crushed_copper_ore", "crushed_gold_ore", "crushed_iron_ore", "crushed_lead_ore", "crushed_silver_ore", "crushed_tin_ore", "crushed_uranium_ore",
                "purified_crushed_copper_ore", "purified_crushed_gold_ore", "purified_crushed_iron_ore", "purified_crushed_lead_ore", "purified_crushed_silver_ore", "purified_crushed_tin_ore", "purified_crushed_uranium_ore",
                "bronze_dust", "clay_dust", "diamond_dust", "hydrated_coal_dust", "lapis_dust", "lead_dust", "lithium_dust", "obsidian_dust", "silicon_dioxide_dust", "silver_dust", "stone_dust", "sulfur_dust",
                "tiny_bronze_dust", "tiny_copper_dust", "tiny_gold_dust", "tiny_lapis_dust", "tiny_lead_dust", "tiny_lithium_dust", "tiny_obsidian_dust", "tiny_silver_dust", "tiny_sulfur_dust", "tiny_tin_dust")) item(id);
    }

    // Block entity types, each with the blocks whose newBlockEntity creates it
    public static final RegistryObject<BlockEntityType<AdvMinerBE>> ADVANCED_MINER_BLOCK_ENTITY = be("advminer", AdvMinerBE::new, ADVANCED_MINER);
    public static final RegistryObject<BlockEntityType<BarrelBE>> BARREL_BLOCK_ENTITY = be("blockbarrel", BarrelBE::new, BARREL);
    public static final RegistryObject<BlockEntityType<BatBoxBE>> BATBOX_BLOCK_ENTITY = be("electric", BatBoxBE::new, BATBOX);
    public static final RegistryObject<BlockEntityType<BlastFurnaceBE>> BLAST_FURNACE_BLOCK_ENTITY = be("blastfurnace", BlastFurnaceBE::new, BLAST_FURNACE);
    public static final RegistryObject<BlockEntityType<BlockCutterBE>> BLOCK_CUTTER_BLOCK_ENTITY = be("blockcutter", BlockCutterBE::new, BLOCK_CUTTER);
    /**
     * The cable's block entity type uses the literal "cable" as its id.
     */
    public static final RegistryObject<BlockEntityType<CableBE>> CABLE_BLOCK_ENTITY = be("cable", CableBE::new, CABLE);
    public static final RegistryObject<BlockEntityType<CannerBE>> CANNER_BLOCK_ENTITY = be("canner", CannerBE::new, CANNER);
    public static final RegistryObject<BlockEntityType<CESUBE>> CESU_BLOCK_ENTITY = be("cesu", CESUBE::new, CESU);
    public static final RegistryObject<BlockEntityType<BatBoxPadBE>> CHARGEPAD_BATBOX_BLOCK_ENTITY = be("chargepad", BatBoxPadBE::new, CHARGEPAD_BATBOX);
    public static final RegistryObject<BlockEntityType<CESUPadBE>> CHARGEPAD_CESU_BLOCK_ENTITY = be("chargepadcesu", CESUPadBE::new, CHARGEPAD_CESU);
    public static final RegistryObject<BlockEntityType<MFEPadBE>> CHARGEPAD_MFE_BLOCK_ENTITY = be("chargepadmfe", MFEPadBE::new, CHARGEPAD_MFE);
    public static final RegistryObject<BlockEntityType<MFSUPadBE>> CHARGEPAD_MFSU_BLOCK_ENTITY = be("chargepadmfsu", MFSUPadBE::new, CHARGEPAD_MFSU);
    public static final RegistryObject<BlockEntityType<CompressorBE>> COMPRESSOR_BLOCK_ENTITY = be("compressor", CompressorBE::new, COMPRESSOR);
    public static final RegistryObject<BlockEntityType<CondenserBE>> CONDENSER_BLOCK_ENTITY = be("condenser", CondenserBE::new, CONDENSER);
    /**
     * The foam wall has a block entity type but no item in this class.
     */
    public static final RegistryObject<BlockEntityType<FoamWallBE>> CONSTRUCTION_FOAM_WALL_BLOCK_ENTITY = be("construction_foam_wall", FoamWallBE::new, CONSTRUCTION_FOAM_WALL);
    public static final RegistryObject<BlockEntityType<CropmatronBE>> CROPMATRON_BLOCK_ENTITY = be("cropmatron", CropmatronBE::new, CROPMATRON);
    /**
     * CropBE is the type the crop card methods, such as those of Weed, receive as their crop
     * argument.
     */
    public static final RegistryObject<BlockEntityType<CropBE>> CROP_BLOCK_ENTITY = be("crop", CropBE::new, CROP);
    public static final RegistryObject<BlockEntityType<CropHarvesterBE>> CROP_HAVESTER_BLOCK_ENTITY = be("crophavester", CropHarvesterBE::new, CROP_HAVESTER);
    public static final RegistryObject<BlockEntityType<ElectricFurnaceBE>> ELECTRIC_FURNACE_BLOCK_ENTITY = be("elecfurnace", ElectricFurnaceBE::new, ELECTRIC_FURNACE);
    /**
     * The four heat generator blocks share HeatGenBlock, yet each gets its own block entity type.
     */
    public static final RegistryObject<BlockEntityType<ElectricHeatBE>> ELECTRIC_HEAT_GENERATOR_BLOCK_ENTITY = be("electricheatgenerator", ElectricHeatBE::new, ELECTRIC_HEAT_GENERATOR);
    public static final RegistryObject<BlockEntityType<ElectricKineticBE>> ELECTRIC_KINETIC_GENERATOR_BLOCK_ENTITY = be("electrickineticgenerator", ElectricKineticBE::new, ELECTRIC_KINETIC_GENERATOR);
    public static final RegistryObject<BlockEntityType<ElectrolyzerBE>> ELECTROLYZER_BLOCK_ENTITY = be("electrolyzer", ElectrolyzerBE::new, ELECTROLYZER);
    public static final RegistryObject<BlockEntityType<EnergyOMatBE>> ENERGY_O_MAT_BLOCK_ENTITY = be("personaltraderenergy", EnergyOMatBE::new, ENERGY_O_MAT);
    public static final RegistryObject<BlockEntityType<EVTransformerBE>> EV_TRANSFORMER_BLOCK_ENTITY = be("transformerev", EVTransformerBE::new, EV_TRANSFORMER);
    public static final RegistryObject<BlockEntityType<ExtractorBE>> EXTRACTOR_BLOCK_ENTITY = be("extractor", ExtractorBE::new, EXTRACTOR);
    public static final RegistryObject<BlockEntityType<FermenterBE>> FERMENTER_BLOCK_ENTITY = be("fermenter", FermenterBE::new, FERMENTER);
    public static final RegistryObject<BlockEntityType<FluidBottlerBE>> FLUID_BOTTLER_BLOCK_ENTITY = be("fluidbottler", FluidBottlerBE::new, FLUID_BOTTLER);
    public static final RegistryObject<BlockEntityType<FluidDistBE>> FLUID_DISTRIBUTOR_BLOCK_ENTITY = be("fluiddistributor", FluidDistBE::new, FLUID_DISTRIBUTOR);
    public static final RegistryObject<BlockEntityType<FluidHeatBE>> FLUID_HEAT_GENERATOR_BLOCK_ENTITY = be("fluidheatgenerator", FluidHeatBE::new, FLUID_HEAT_GENERATOR);
    public static final RegistryObject<BlockEntityType<FluidRegBE>> FLUID_REGULATOR_BLOCK_ENTITY = be("fluidregulator", FluidRegBE::new, FLUID_REGULATOR);
    public static final RegistryObject<BlockEntityType<GeneratorBE>> GENERATOR_BLOCK_ENTITY = be("generator", GeneratorBE::new, GENERATOR);
    public static final RegistryObject<BlockEntityType<GeothermalGenBE>> GEOTHERMAL_GENERATOR_BLOCK_ENTITY = be("geogenerator", GeothermalGenBE::new, GEOTHERMAL_GENERATOR);
    public static final RegistryObject<BlockEntityType<HVTransformerBE>> HV_TRANSFORMER_BLOCK_ENTITY = be("transformerhv", HVTransformerBE::new, HV_TRANSFORMER);
    public static final RegistryObject<BlockEntityType<InductionFurnaceBE>> INDUCTION_FURNACE_BLOCK_ENTITY = be("induction", InductionFurnaceBE::new, INDUCTION_FURNACE);
    public static final RegistryObject<BlockEntityType<IronFurnaceBE>> IRON_FURNACE_BLOCK_ENTITY = be("ironfurnace", IronFurnaceBE::new, IRON_FURNACE);
    public static final RegistryObject<BlockEntityType<ItemBufferBE>> ITEM_BUFFER_BLOCK_ENTITY = be("itembuffer", ItemBufferBE::new, ITEM_BUFFER);
    public static final RegistryObject<BlockEntityType<KineticGenBE>> KINETIC_GENERATOR_BLOCK_ENTITY = be("kineticgenerator", KineticGenBE::new, KINETIC_GENERATOR);
    public static final RegistryObject<BlockEntityType<LatheBE>> LATHE_BLOCK_ENTITY = be("lathe", LatheBE::new, LATHE);
    public static final RegistryObject<BlockEntityType<HeatExchangerBE>> LIQUID_HEAT_EXCHANGER_BLOCK_ENTITY = be("liquidheatexchanger", HeatExchangerBE::new, LIQUID_HEAT_EXCHANGER);
    /**
     * The luminator, registered through withItem, still gets its own block entity type.
     */
    public static final RegistryObject<BlockEntityType<LuminatorBE>> LUMINATOR_BLOCK_ENTITY = be("luminator", LuminatorBE::new, LUMINATOR);
    public static final RegistryObject<BlockEntityType<LVTransformerBE>> LV_TRANSFORMER_BLOCK_ENTITY = be("transformerlv", LVTransformerBE::new, LV_TRANSFORMER);
    public static final RegistryObject<BlockEntityType<MaceratorBE>> MACERATOR_BLOCK_ENTITY = be("macerator", MaceratorBE::new, MACERATOR);
    public static final RegistryObject<BlockEntityType<MagnetizerBE>> MAGNETIZER_BLOCK_ENTITY = be("magnetizer", MagnetizerBE::new, MAGNETIZER);
    public static final RegistryObject<BlockEntityType<ManualKineticBE>> MANUAL_KINETIC_GENERATOR_BLOCK_ENTITY = be("manualkineticgenerator", ManualKineticBE::new, MANUAL_KINETIC_GENERATOR);
    public static final RegistryObject<BlockEntityType<MassFabBE>> MASS_FABRICATOR_BLOCK_ENTITY = be("matter", MassFabBE::new, MASS_FABRICATOR);
    public static final RegistryObject<BlockEntityType<MetalFormerBE>> METAL_FORMER_BLOCK_ENTITY = be("metalformer", MetalFormerBE::new, METAL_FORMER);
    public static final RegistryObject<BlockEntityType<MFEBE>> MFE_BLOCK_ENTITY = be("mfe", MFEBE::new, MFE);
    public static final RegistryObject<BlockEntityType<MFSUBE>> MFSU_BLOCK_ENTITY = be("mfsu", MFSUBE::new, MFSU);
    public static final RegistryObject<BlockEntityType<MinerBE>> MINER_BLOCK_ENTITY = be("miner", MinerBE::new, MINER);
    public static final RegistryObject<BlockEntityType<MVTransformerBE>> MV_TRANSFORMER_BLOCK_ENTITY = be("transformermv", MVTransformerBE::new, MV_TRANSFORMER);
    public static final RegistryObject<BlockEntityType<ReactorBE>> NUCLEAR_REACTOR_BLOCK_ENTITY = be("nuclearreactor", ReactorBE::new, NUCLEAR_REACTOR);
    public static final RegistryObject<BlockEntityType<NukeBE>> NUKE_BLOCK_ENTITY = be("nuke", NukeBE::new, NUKE);
    public static final RegistryObject<BlockEntityType<OreWasherBE>> ORE_WASHING_PLANT_BLOCK_ENTITY = be("orewashingplant", OreWasherBE::new, ORE_WASHING_PLANT);
    public static final RegistryObject<BlockEntityType<PatternStoreBE>> PATTERN_STORAGE_BLOCK_ENTITY = be("patternstorage", PatternStoreBE::new, PATTERN_STORAGE);
    public static final RegistryObject<BlockEntityType<PersonalSafeBE>> PERSONAL_SAFE_BLOCK_ENTITY = be("personal", PersonalSafeBE::new, PERSONAL_SAFE);
    public static final RegistryObject<BlockEntityType<PumpBE>> PUMP_BLOCK_ENTITY = be("pump", PumpBE::new, PUMP);
    public static final RegistryObject<BlockEntityType<ReactorHatchBE>> REACTOR_ACCESS_HATCH_BLOCK_ENTITY = be("reactoraccesshatch", ReactorHatchBE::new, REACTOR_ACCESS_HATCH);
    public static final RegistryObject<BlockEntityType<ReactorChamberBE>> REACTOR_CHAMBER_BLOCK_ENTITY = be("reactorchamber", ReactorChamberBE::new, REACTOR_CHAMBER);
    public static final RegistryObject<BlockEntityType<ReactorFluidBE>> REACTOR_FLUID_PORT_BLOCK_ENTITY = be("reactorfluidport", ReactorFluidBE::new, REACTOR_FLUID_PORT);
    public static final RegistryObject<BlockEntityType<ReactorRedstoneBE>> REACTOR_REDSTONE_PORT_BLOCK_ENTITY = be("reactorredstoneport", ReactorRedstoneBE::new, REACTOR_REDSTONE_PORT);
    public static final RegistryObject<BlockEntityType<RecyclerBE>> RECYCLER_BLOCK_ENTITY = be("recycler", RecyclerBE::new, RECYCLER);
    public static final RegistryObject<BlockEntityType<ReplicatorBE>> REPLICATOR_BLOCK_ENTITY = be("replicator", ReplicatorBE::new, REPLICATOR);
    public static final RegistryObject<BlockEntityType<RTGenBE>> RT_GENERATOR_BLOCK_ENTITY = be("rtgenerator", RTGenBE::new, RT_GENERATOR);
    public static final RegistryObject<BlockEntityType<RTHeatBE>> RT_HEAT_GENERATOR_BLOCK_ENTITY = be("rtheatgenerator", RTHeatBE::new, RT_HEAT_GENERATOR);
    /**
     * Binds to SCANNER_BLOCK, the machine; SCANNER is the hand tool item "tool_scanner", with a
     * menu of its own below.
     */
    public static final RegistryObject<BlockEntityType<ScannerBE>> SCANNER_BLOCK_ENTITY = be("scanner", ScannerBE::new, SCANNER_BLOCK);
    public static final RegistryObject<BlockEntityType<SemifluidGenBE>> SEMIFLUID_GENERATOR_BLOCK_ENTITY = be("semifluidgenerator", SemifluidGenBE::new, SEMIFLUID_GENERATOR);
    public static final RegistryObject<BlockEntityType<SolarDistillerBE>> SOLAR_DISTILLER_BLOCK_ENTITY = be("solardestiller", SolarDistillerBE::new, SOLAR_DISTILLER);
    public static final RegistryObject<BlockEntityType<SolarGenBE>> SOLAR_GENERATOR_BLOCK_ENTITY = be("solargenerator", SolarGenBE::new, SOLAR_GENERATOR);
    public static final RegistryObject<BlockEntityType<SolidCannerBE>> SOLID_CANNER_BLOCK_ENTITY = be("solidcanner", SolidCannerBE::new, SOLID_CANNER);
    public static final RegistryObject<BlockEntityType<SolidHeatBE>> SOLID_HEAT_GENERATOR_BLOCK_ENTITY = be("solidheatgenerator", SolidHeatBE::new, SOLID_HEAT_GENERATOR);
    public static final RegistryObject<BlockEntityType<SorterBE>> SORTING_MACHINE_BLOCK_ENTITY = be("sortingmachine", SorterBE::new, SORTING_MACHINE);
    public static final RegistryObject<BlockEntityType<SteamGenBE>> STEAM_GENERATOR_BLOCK_ENTITY = be("steamgenerator", SteamGenBE::new, STEAM_GENERATOR);
    public static final RegistryObject<BlockEntityType<SteamKineticBE>> STEAM_KINETIC_GENERATOR_BLOCK_ENTITY = be("steamkineticgenerator", SteamKineticBE::new, STEAM_KINETIC_GENERATOR);
    public static final RegistryObject<BlockEntityType<StirlingGenBE>> STIRLING_GENERATOR_BLOCK_ENTITY = be("stirlinggenerator", StirlingGenBE::new, STIRLING_GENERATOR);
    public static final RegistryObject<BlockEntityType<StirlingKineticBE>> STIRLING_KINETIC_GENERATOR_BLOCK_ENTITY = be("stirlingkineticgenerator", StirlingKineticBE::new, STIRLING_KINETIC_GENERATOR);
    public static final RegistryObject<BlockEntityType<TeleporterBE>> TELEPORTER_BLOCK_ENTITY = be("teleporter", TeleporterBE::new, TELEPORTER);
    public static final RegistryObject<BlockEntityType<TerraformerBE>> TERRAFORMER_BLOCK_ENTITY = be("terra", TerraformerBE::new, TERRAFORMER);
    public static final RegistryObject<BlockEntityType<TeslaCoilBE>> TESLA_COIL_BLOCK_ENTITY = be("tesla", TeslaCoilBE::new, TESLA_COIL);
    public static final RegistryObject<BlockEntityType<CentrifugeBE>> THERMAL_CENTRIFUGE_BLOCK_ENTITY = be("centrifuge", CentrifugeBE::new, THERMAL_CENTRIFUGE);
    public static final RegistryObject<BlockEntityType<TradeOMatBE>> TRADE_O_MAT_BLOCK_ENTITY = be("personaltrader", TradeOMatBE::new, TRADE_O_MAT);
    public static final RegistryObject<BlockEntityType<WaterGenBE>> WATER_GENERATOR_BLOCK_ENTITY = be("watergenerator", WaterGenBE::new, WATER_GENERATOR);
    public static final RegistryObject<BlockEntityType<WaterKineticBE>> WATER_KINETIC_GENERATOR_BLOCK_ENTITY = be("waterkineticgenerator", WaterKineticBE::new, WATER_KINETIC_GENERATOR);
    public static final RegistryObject<BlockEntityType<WindGenBE>> WIND_GENERATOR_BLOCK_ENTITY = be("windgenerator", WindGenBE::new, WIND_GENERATOR);
    public static final RegistryObject<BlockEntityType<WindKineticBE>> WIND_KINETIC_GENERATOR_BLOCK_ENTITY = be("windkineticgenerator", WindKineticBE::new, WIND_KINETIC_GENERATOR);

    // Menu types, opened with the block position or item slot written by the server
    public static final RegistryObject<MenuType<AdvMinerMu>> ADVANCED_MINER_MENU = menu("advanced_miner", AdvMinerMu::new);
    public static final RegistryObject<MenuType<BatBoxMu>> BATBOX_MENU = menu("batbox", BatBoxMu::new);
    public static final RegistryObject<MenuType<BlastFurnaceMu>> BLAST_FURNACE_MENU = menu("blast_furnace", BlastFurnaceMu::new);
    public static final RegistryObject<MenuType<BlockCutterMu>> BLOCK_CUTTER_MENU = menu("block_cutter", BlockCutterMu::new);
    public static final RegistryObject<MenuType<CannerMu>> CANNER_MENU = menu("canner", CannerMu::new);
    public static final RegistryObject<MenuType<CESUMu>> CESU_MENU = menu("cesu", CESUMu::new);
    /**
     * One ChargepadMu menu type serves the four chargepad blocks.
     */
    public static final RegistryObject<MenuType<ChargepadMu>> CHARGEPAD_MENU = menu("chargepad", ChargepadMu::new);
    public static final RegistryObject<MenuType<CompressorMu>> COMPRESSOR_MENU = menu("compressor", CompressorMu::new);
    public static final RegistryObject<MenuType<CondenserMu>> CONDENSER_MENU = menu("condenser", CondenserMu::new);
    /**
     * Containment box, cropnalyzer, meter, toolbox and tool scanner menus belong to items rather
     * than blocks.
     */
    public static final RegistryObject<MenuType<ContainmentMu>> CONTAINMENT_BOX_MENU = menu("containment_box", ContainmentMu::new);
    public static final RegistryObject<MenuType<CropmatronMu>> CROPMATRON_MENU = menu("cropmatron", CropmatronMu::new);
    public static final RegistryObject<MenuType<CropnalyzerMu>> CROPNALYZER_MENU = menu("cropnalyzer", CropnalyzerMu::new);
    public static final RegistryObject<MenuType<CropHarvesterMu>> CROP_HAVESTER_MENU = menu("crop_havester", CropHarvesterMu::new);
    public static final RegistryObject<MenuType<EFurnaceMu>> ELECTRIC_FURNACE_MENU = menu("electric_furnace", EFurnaceMu::new);
    public static final RegistryObject<MenuType<ElectricHeatMu>> ELECTRIC_HEAT_GENERATOR_MENU = menu("electric_heat_generator", ElectricHeatMu::new);
    public static final RegistryObject<MenuType<ElectricKMu>> ELECTRIC_KINETIC_GENERATOR_MENU = menu("electric_kinetic_generator", ElectricKMu::new);
    public static final RegistryObject<MenuType<ElectrolyzerMu>> ELECTROLYZER_MENU = menu("electrolyzer", ElectrolyzerMu::new);
    public static final RegistryObject<MenuType<EnergyOMatMu>> ENERGY_O_MAT_MENU = menu("energy_o_mat", EnergyOMatMu::new);
    public static final RegistryObject<MenuType<EVTransformerMu>> EV_TRANSFORMER_MENU = menu("ev_transformer", EVTransformerMu::new);
    public static final RegistryObject<MenuType<ExtractorMu>> EXTRACTOR_MENU = menu("extractor", ExtractorMu::new);
    public static final RegistryObject<MenuType<FermenterMu>> FERMENTER_MENU = menu("fermenter", FermenterMu::new);
    public static final RegistryObject<MenuType<FluidBottlerMu>> FLUID_BOTTLER_MENU = menu("fluid_bottler", FluidBottlerMu::new);
    public static final RegistryObject<MenuType<FluidDistMu>> FLUID_DISTRIBUTOR_MENU = menu("fluid_distributor", FluidDistMu::new);
    public static final RegistryObject<MenuType<FluidHeatMu>> FLUID_HEAT_GENERATOR_MENU = menu("fluid_heat_generator", FluidHeatMu::new);
    public static final RegistryObject<MenuType<FluidRegMu>> FLUID_REGULATOR_MENU = menu("fluid_regulator", FluidRegMu::new);
    public static final RegistryObject<MenuType<GeneratorMu>> GENERATOR_MENU = menu("generator", GeneratorMu::new);
    public static final RegistryObject<MenuType<GeothermalGenMu>> GEOTHERMAL_GENERATOR_MENU = menu("geothermal_generator", GeothermalGenMu::new);
    public static final RegistryObject<MenuType<HVTransformerMu>> HV_TRANSFORMER_MENU = menu("hv_transformer", HVTransformerMu::new);
    public static final RegistryObject<MenuType<InductionMu>> INDUCTION_FURNACE_MENU = menu("induction_furnace", InductionMu::new);
    public static final RegistryObject<MenuType<IronFurnaceMu>> IRON_FURNACE_MENU = menu("iron_furnace", IronFurnaceMu::new);
    public static final RegistryObject<MenuType<ItemBufferMu>> ITEM_BUFFER_MENU = menu("item_buffer", ItemBufferMu::new);
    public static final RegistryObject<MenuType<KineticGenMu>> KINETIC_GENERATOR_MENU = menu("kinetic_generator", KineticGenMu::new);
    public static final RegistryObject<MenuType<LatheMu>> LATHE_MENU = menu("lathe", LatheMu::new);
    public static final RegistryObject<MenuType<HeatExchangerMu>> LIQUID_HEAT_EXCHANGER_MENU = menu("liquid_heat_exchanger", HeatExchangerMu::new);
    public static final RegistryObject<MenuType<LVTransformerMu>> LV_TRANSFORMER_MENU = menu("lv_transformer", LVTransformerMu::new);
    public static final RegistryObject<MenuType<MaceratorMu>> MACERATOR_MENU = menu("macerator", MaceratorMu::new);
    public static final RegistryObject<MenuType<MagnetizerMu>> MAGNETIZER_MENU = menu("magnetizer", MagnetizerMu::new);
    public static final RegistryObject<MenuType<MassFabMu>> MASS_FABRICATOR_MENU = menu("mass_fabricator", MassFabMu::new);
    public static final RegistryObject<MenuType<MetalFormerMu>> METAL_FORMER_MENU = menu("metal_former", MetalFormerMu::new);
    public static final RegistryObject<MenuType<MeterMu>> METER_MENU = menu("meter", MeterMu::new);
    public static final RegistryObject<MenuType<MFEMu>> MFE_MENU = menu("mfe", MFEMu::new);
    public static final RegistryObject<MenuType<MFSUMu>> MFSU_MENU = menu("mfsu", MFSUMu::new);
    public static final RegistryObject<MenuType<MinerMu>> MINER_MENU = menu("miner", MinerMu::new);
    public static final RegistryObject<MenuType<MVTransformerMu>> MV_TRANSFORMER_MENU = menu("mv_transformer", MVTransformerMu::new);
    /**
     * The reactor menu registers as "nuclear_reactor", the same as the block id; most other menus
     * here use different names.
     */
    public static final RegistryObject<MenuType<ReactorMu>> NUCLEAR_REACTOR_MENU = menu("nuclear_reactor", ReactorMu::new);
    public static final RegistryObject<MenuType<NukeMu>> NUKE_MENU = menu("nuke", NukeMu::new);
    public static final RegistryObject<MenuType<OreWasherMu>> ORE_WASHING_PLANT_MENU = menu("ore_washing_plant", OreWasherMu::new);
    public static final RegistryObject<MenuType<PatternStoreMu>> PATTERN_STORAGE_MENU = menu("pattern_storage", PatternStoreMu::new);
    public static final RegistryObject<MenuType<PersonalSafeMu>> PERSONAL_SAFE_MENU = menu("personal_safe", PersonalSafeMu::new);
    public static final RegistryObject<MenuType<PumpMu>> PUMP_MENU = menu("pump", PumpMu::new);
    public static final RegistryObject<MenuType<ReactorFluidMu>> REACTOR_FLUID_PORT_MENU = menu("reactor_fluid_port", ReactorFluidMu::new);
    public static final RegistryObject<MenuType<RecyclerMu>> RECYCLER_MENU = menu("recycler", RecyclerMu::new);
    public static final RegistryObject<MenuType<ReplicatorMu>> REPLICATOR_MENU = menu("replicator", ReplicatorMu::new);
    public static final RegistryObject<MenuType<RTGenMu>> RT_GENERATOR_MENU = menu("rt_generator", RTGenMu::new);
    public static final RegistryObject<MenuType<RTHeatMu>> RT_HEAT_GENERATOR_MENU = menu("rt_heat_generator", RTHeatMu::new);
    public static final RegistryObject<MenuType<ScannerMu>> SCANNER_MENU = menu("scanner", ScannerMu::new);
    public static final RegistryObject<MenuType<SemifluidGenMu>> SEMIFLUID_GENERATOR_MENU = menu("semifluid_generator", SemifluidGenMu::new);
    public static final RegistryObject<MenuType<DistillerMu>> SOLAR_DISTILLER_MENU = menu("solar_distiller", DistillerMu::new);
    public static final RegistryObject<MenuType<SolarGenMu>> SOLAR_GENERATOR_MENU = menu("solar_generator", SolarGenMu::new);
    public static final RegistryObject<MenuType<SolidCannerMu>> SOLID_CANNER_MENU = menu("solid_canner", SolidCannerMu::new);
    public static final RegistryObject<MenuType<SolidHeatMu>> SOLID_HEAT_GENERATOR_MENU = menu("solid_heat_generator", SolidHeatMu::new);
    public static final RegistryObject<MenuType<SorterMu>> SORTING_MACHINE_MENU = menu("sorting_machine", SorterMu::new);
    public static final RegistryObject<MenuType<SteamGenMu>> STEAM_GENERATOR_MENU = menu("steam_generator", SteamGenMu::new);
    public static final RegistryObject<MenuType<SteamKineticMu>> STEAM_KINETIC_GENERATOR_MENU = menu("steam_kinetic_generator", SteamKineticMu::new);
    public static final RegistryObject<MenuType<StirlingGenMu>> STIRLING_GENERATOR_MENU = menu("stirling_generator", StirlingGenMu::new);
    public static final RegistryObject<MenuType<StirlingKMu>> STIRLING_KINETIC_GENERATOR_MENU = menu("stirling_kinetic_generator", StirlingKMu::new);
    public static final RegistryObject<MenuType<CentrifugeMu>> THERMAL_CENTRIFUGE_MENU = menu("thermal_centrifuge", CentrifugeMu::new);
    public static final RegistryObject<MenuType<ToolboxMu>> TOOLBOX_MENU = menu("toolbox", ToolboxMu::new);
    public static final RegistryObject<MenuType<ToolScannerMu>> TOOL_SCANNER_MENU = menu("tool_scanner", ToolScannerMu::new);
    public static final RegistryObject<MenuType<TradeOMatMu>> TRADE_O_MAT_MENU = menu("trade_o_mat", TradeOMatMu::new);
    public static final RegistryObject<MenuType<WaterGenMu>> WATER_GENERATOR_MENU = menu("water_generator", WaterGenMu::new);
    public static final RegistryObject<MenuType<WaterKineticMu>> WATER_KINETIC_GENERATOR_MENU = menu("water_kinetic_generator", WaterKineticMu::new);
    public static final RegistryObject<MenuType<WindGenMu>> WIND_GENERATOR_MENU = menu("wind_generator", WindGenMu::new);
    public static final RegistryObject<MenuType<WindKineticMu>> WIND_KINETIC_GENERATOR_MENU = menu("wind_kinetic_generator", WindKineticMu::new);

    // Entity types
    public static final RegistryObject<EntityType<CarbonBoatEntity>> CARBON_BOAT_ENTITY = entity("carbon_boat", CarbonBoatEntity::new, 1.375F, 0.5625F);
    public static final RegistryObject<EntityType<RubberBoatEntity>> RUBBER_BOAT_ENTITY = entity("rubber_boat", RubberBoatEntity::new, 1.375F, 0.5625F);
    public static final RegistryObject<EntityType<ElecBoatEntity>> ELECTRIC_BOAT_ENTITY = entity("electric_boat", ElecBoatEntity::new, 1.375F, 0.5625F);
    /**
     * Both dynamite entities measure 0.5F by 0.5F; industrial TNT and the nuke below measure
     * 0.98F.
     */
    public static final RegistryObject<EntityType<DynamiteEntity>> DYNAMITE_ENTITY = entity("dynamite", DynamiteEntity::new, 0.5F, 0.5F);
    public static final RegistryObject<EntityType<StickyDynamite>> STICKY_DYNAMITE_ENTITY = entity("sticky_dynamite", StickyDynamite::new, 0.5F, 0.5F);
    public static final RegistryObject<EntityType<ITNTEntity>> INDUSTRIAL_TNT_ENTITY = entity("industrial_tnt", ITNTEntity::new, 0.98F, 0.98F);
    public static final RegistryObject<EntityType<NukeEntity>> NUKE_ENTITY = entity("nuke", NukeEntity::new, 0.98F, 0.98F);
    /**
     * The laser entity measures 0.8F by 0.8F.
     */
    public static final RegistryObject<EntityType<MiningLaserEntity>> MINING_LASER_ENTITY = entity("mining_laser", MiningLaserEntity::new, 0.8F, 0.8F);
    /**
     * An entity type, unrelated to the particle type CHARGEPAD_PARTICLE below.
     */
    public static final RegistryObject<EntityType<PlasmaParticle>> PLASMA_PARTICLE_ENTITY = entity("plasma_particle", PlasmaParticle::new, 0.5F, 0.5F);

    // Recipe serializers and types (a recipe JSON's "type" is the serializer id)
    public static final RegistryObject<RecipeSerializer<MachineRecipes>> MACHINE_RECIPE_SET_SERIALIZER = SERIALIZERS.register("machine_recipe_set", MachineRecipes.Serializer::new);
    public static final RegistryObject<RecipeSerializer<OreWashRecipes>> ORE_WASHING_RECIPE_SET_SERIALIZER = SERIALIZERS.register("ore_washing_recipe_set", OreWashRecipes.Serializer::new);
    public static final RegistryObject<RecipeSerializer<CentrifugeRecipes>> THERMAL_CENTRIFUGE_RECIPE_SET_SERIALIZER = SERIALIZERS.register("thermal_centrifuge_recipe_set", CentrifugeRecipes.Serializer::new);
    public static final RegistryObject<RecipeSerializer<RecyclerRecipes>> RECYCLER_RECIPE_SET_SERIALIZER = SERIALIZERS.register("recycler_recipe_set", RecyclerRecipes.Serializer::new);
    public static final RegistryObject<RecipeSerializer<BlastFurnaceRecipe>> BLAST_FURNACE_RECIPE_SERIALIZER = SERIALIZERS.register("blast_furnace", BlastFurnaceRecipe.Serializer::new);
    public static final RegistryObject<RecipeSerializer<BlockCutterRecipe>> BLOCK_CUTTER_RECIPE_SERIALIZER = SERIALIZERS.register("block_cutter", BlockCutterRecipe.Serializer::new);
    /**
     * One serializer backs three recipe types below, extruding, rolling and cutting, so the
     * serializer id alone does not tell which MetalFormerRecipe type a recipe belongs to.
     */
    public static final RegistryObject<RecipeSerializer<MetalFormerRecipe>> METAL_FORMER_RECIPE_SERIALIZER = SERIALIZERS.register("metal_former", MetalFormerRecipe.Serializer::new);
    public static final RegistryObject<RecipeSerializer<UU.ValuesRecipe>> MASS_FABRICATOR_VALUES_RECIPE_SERIALIZER = SERIALIZERS.register("mass_fabricator_values", UU.ValuesRecipe.Serializer::new);
    /**
     * The six shaped and shapeless serializers from here on have no recipe type of their own in
     * this class.
     */
    public static final RegistryObject<RecipeSerializer<EnergyShapedRecipe>> ENERGY_SHAPED_RECIPE_SERIALIZER = SERIALIZERS.register("energy_shaped", EnergyShapedRecipe.Serializer::new);
    public static final RegistryObject<RecipeSerializer<EnergyShapeless>> ENERGY_SHAPELESS_RECIPE_SERIALIZER = SERIALIZERS.register("energy_shapeless", EnergyShapeless.Serializer::new);
    public static final RegistryObject<RecipeSerializer<FluidShapedRecipe>> FLUID_SHAPED_RECIPE_SERIALIZER = SERIALIZERS.register("fluid_shaped", FluidShapedRecipe.Serializer::new);
    public static final RegistryObject<RecipeSerializer<FluidShapeless>> FLUID_SHAPELESS_RECIPE_SERIALIZER = SERIALIZERS.register("fluid_shapeless", FluidShapeless.Serializer::new);
    public static final RegistryObject<RecipeSerializer<HiddenShapedRecipe>> HIDDEN_SHAPED_RECIPE_SERIALIZER = SERIALIZERS.register("hidden_shaped", HiddenShapedRecipe.Serializer::new);
    public static final RegistryObject<RecipeSerializer<HiddenShapeless>> HIDDEN_SHAPELESS_RECIPE_SERIALIZER = SERIALIZERS.register("hidden_shapeless", HiddenShapeless.Serializer::new);
    /**
     * recipeType() makes each type's name ic2 plus the register id, so name and registry id match.
     */
    public static final RegistryObject<RecipeType<MachineRecipes>> MACHINE_RECIPE_SET_TYPE = recipeType("machine_recipe_set");
    public static final RegistryObject<RecipeType<OreWashRecipes>> ORE_WASHING_RECIPE_SET_TYPE = recipeType("ore_washing_recipe_set");
    public static final RegistryObject<RecipeType<CentrifugeRecipes>> THERMAL_CENTRIFUGE_RECIPE_SET_TYPE = recipeType("thermal_centrifuge_recipe_set");
    public static final RegistryObject<RecipeType<RecyclerRecipes>> RECYCLER_RECIPE_SET_TYPE = recipeType("recycler_recipe_set");
    public static final RegistryObject<RecipeType<BlastFurnaceRecipe>> BLAST_FURNACE_RECIPE_TYPE = recipeType("blast_furnace");
    public static final RegistryObject<RecipeType<BlockCutterRecipe>> BLOCK_CUTTER_RECIPE_TYPE = recipeType("block_cutter");
    /**
     * Three RecipeType<MetalFormerRecipe> entries share one recipe class and one serializer.
     */
    public static final RegistryObject<RecipeType<MetalFormerRecipe>> METAL_FORMER_EXTRUDING = recipeType("metal_former_extruding");
    public static final RegistryObject<RecipeType<MetalFormerRecipe>> METAL_FORMER_ROLLING = recipeType("metal_former_rolling");
    public static final RegistryObject<RecipeType<MetalFormerRecipe>> METAL_FORMER_CUTTING = recipeType("metal_former_cutting");
    public static final RegistryObject<RecipeType<UU.ValuesRecipe>> MASS_FABRICATOR_VALUES_RECIPE_TYPE = recipeType("mass_fabricator_values");

    // Sounds (ids name the entries of assets/ic2/sounds.json)
    public static final RegistryObject<SoundEvent> CHAINSAW_IDLE_SOUND = sound("chainsaw_idle");
    public static final RegistryObject<SoundEvent> CHAINSAW_STOP_SOUND = sound("chainsaw_stop");
    public static final RegistryObject<SoundEvent> CHAINSAW_USE_ONE_SOUND = sound("chainsaw_use_one");
    public static final RegistryObject<SoundEvent> CHAINSAW_USE_TWO_SOUND = sound("chainsaw_use_two");
    public static final RegistryObject<SoundEvent> COMPRESSOR_OPERATION_SOUND = sound("compressor_operation");
    public static final RegistryObject<SoundEvent> DYNAMITE_REMOTE_SOUND = sound("dynamite_remote");
    public static final RegistryObject<SoundEvent> EAT_SOUND = sound("eat");
    public static final RegistryObject<SoundEvent> ELECTRIC_FURNACE_SOUND = sound("electric_furnace");
    public static final RegistryObject<SoundEvent> ELECTRIC_FURNACE_START_SOUND = sound("electric_furnace_start");
    public static final RegistryObject<SoundEvent> ELECTRIC_FURNACE_STOP_SOUND = sound("electric_furnace_stop");
    public static final RegistryObject<SoundEvent> ELECTROLYZER_LOOP_SOUND = sound("electrolyzer_loop");
    public static final RegistryObject<SoundEvent> EXTRACTOR_OPERATION_SOUND = sound("extractor_operation");
    public static final RegistryObject<SoundEvent> FORCEFIELD_LOOP_SOUND = sound("forcefield_loop");
    public static final RegistryObject<SoundEvent> GENERATOR_LOOP_SOUND = sound("generator_loop");
    public static final RegistryObject<SoundEvent> GEOTHERMAL_LOOP_SOUND = sound("geothermal_loop");
    public static final RegistryObject<SoundEvent> INDUCTION_FURNACE_LOOP_SOUND = sound("induction_furnace_loop");
    public static final RegistryObject<SoundEvent> INDUCTION_FURNACE_START_SOUND = sound("induction_furnace_start");
    public static final RegistryObject<SoundEvent> INDUCTION_FURNACE_STOP_SOUND = sound("induction_furnace_stop");
    public static final RegistryObject<SoundEvent> IRON_FURNACE_OPERATION_SOUND = sound("iron_furnace_operation");
    public static final RegistryObject<SoundEvent> JETPACK_LOOP_SOUND = sound("jetpack_loop");
    public static final RegistryObject<SoundEvent> MACERATOR_INTERRUPT_SOUND = sound("macerator_interrupt");
    public static final RegistryObject<SoundEvent> MACERATOR_OPERATION_SOUND = sound("macerator_operation");
    public static final RegistryObject<SoundEvent> MACHINE_OVERLOAD_SOUND = sound("machine_overload");
    public static final RegistryObject<SoundEvent> MAGNETIZER_LOOP_SOUND = sound("magnetizer_loop");
    public static final RegistryObject<SoundEvent> MASS_FABRICATOR_LOOP_SOUND = sound("mass_fabricator_loop");
    public static final RegistryObject<SoundEvent> MASS_FABRICATOR_SCRAP_SOUND = sound("mass_fabricator_scrap");
    public static final RegistryObject<SoundEvent> MINER_OPERATION_SOUND = sound("miner_operation");
    public static final RegistryObject<SoundEvent> MINING_LASER_SOUND = sound("mining_laser");
    public static final RegistryObject<SoundEvent> MINING_LASER_EXPLOSIVE_SOUND = sound("mining_laser_explosive");
    public static final RegistryObject<SoundEvent> MINING_LASER_LONG_RANGE_SOUND = sound("mining_laser_long_range");
    public static final RegistryObject<SoundEvent> MINING_LASER_LOW_FOCUS_SOUND = sound("mining_laser_low_focus");
    public static final RegistryObject<SoundEvent> MINING_LASER_SCATTER_SOUND = sound("mining_laser_scatter");
    public static final RegistryObject<SoundEvent> NANO_SABER_POWERUP_SOUND = sound("nano_saber_powerup");
    public static final RegistryObject<SoundEvent> NANO_SABER_SWING_ONE_SOUND = sound("nano_saber_swing_one");
    public static final RegistryObject<SoundEvent> NANO_SABER_SWING_TWO_SOUND = sound("nano_saber_swing_two");
    public static final RegistryObject<SoundEvent> NANO_SABER_SWING_THREE_SOUND = sound("nano_saber_swing_three");
    /**
     * Three geiger levels, low, medium and high, are separate events.
     */
    public static final RegistryObject<SoundEvent> NUCLEAR_REACTOR_GEIGER_LOW_SOUND = sound("nuclear_reactor_geiger_low");
    public static final RegistryObject<SoundEvent> NUCLEAR_REACTOR_GEIGER_MEDIUM_SOUND = sound("nuclear_reactor_geiger_medium");
    public static final RegistryObject<SoundEvent> NUCLEAR_REACTOR_GEIGER_HIGH_SOUND = sound("nuclear_reactor_geiger_high");
    public static final RegistryObject<SoundEvent> NUCLEAR_REACTOR_LOOP_SOUND = sound("nuclear_reactor_loop");
    public static final RegistryObject<SoundEvent> PAINTER_SOUND = sound("painter");
    public static final RegistryObject<SoundEvent> PUMP_OPERATION_SOUND = sound("pump_operation");
    public static final RegistryObject<SoundEvent> RECYCLER_OPERATION_SOUND = sound("recycler_operation");
    public static final RegistryObject<SoundEvent> TELEPORTER_CHARGED_LOOP_SOUND = sound("teleporter_charged_loop");
    public static final RegistryObject<SoundEvent> TELEPORTER_USE_SOUND = sound("teleporter_use");
    public static final RegistryObject<SoundEvent> TERRAFORMER_LOOP_SOUND = sound("terraformer_loop");
    public static final RegistryObject<SoundEvent> TRADE_O_MAT_SOUND = sound("trade_o_mat");
    public static final RegistryObject<SoundEvent> TREETAP_SOUND = sound("treetap");
    public static final RegistryObject<SoundEvent> WATERMILL_LOOP_SOUND = sound("watermill_loop");
    public static final RegistryObject<SoundEvent> WINDGEN_LOOP_SOUND = sound("windgen_loop");

    // Chest loot modifier codec (data/ic2/loot_modifiers/chest_loot.json) and the ore and rubber tree feature (data/ic2/worldgen)
    public static final RegistryObject<Codec<IC2Loot>> CHEST_LOOT = LOOT_MODIFIERS.register("chest_loot", () -> IC2Loot.CODEC);
    /**
     * OreGen::new runs as the supplier when features are registered; the field stays typed as
     * OreGen.
     */
    public static final RegistryObject<OreGen> ORE_GEN = FEATURES.register("ore_gen", OreGen::new);

    // Particle and effect
    public static final RegistryObject<SimpleParticleType> CHARGEPAD_PARTICLE = PARTICLES.register("chargepad", () -> new SimpleParticleType(false));
    /**
     * RadiationEffect::new creates the effect at registration; the radioactive items above name
     * amplifier values for it.
     */
    public static final RegistryObject<MobEffect> RADIATION = EFFECTS.register("radiation", RadiationEffect::new);

    /**
     * All members are static; the protected constructor keeps code outside the package, other than
     * subclasses, from creating instances.
     */
    protected IC2Registries() {
    }

    /**
     * Hands every register to the mod bus, so the host's registration events create the entries.
     */
    public static void register(IEventBus modBus) {
        // A register left out of this list would never be filled, so get() on any of its entries
        // would fail; the fourteen here match the fourteen fields.
        for (DeferredRegister<?> register : Arrays.asList(BLOCKS, ITEMS, FLUID_TYPES, FLUIDS, BLOCK_ENTITIES, MENUS, ENTITIES, SERIALIZERS, RECIPE_TYPES, SOUNDS, PARTICLES, EFFECTS, LOOT_MODIFIERS, FEATURES)) {
            register.register(modBus);
        }
        // The listener is added on the same mod bus, so it sees the registration events for every
        // registry.
        modBus.addListener(IC2Registries::registerIngredients);
    }

    /**
     * Names the six custom ingredient serializers, so recipe JSON can give them as "type" and their
     * toJson finds their id. Done while the recipe serializers are registered, once per start.
     */
    protected static void registerIngredients(RegisterEvent event) {
        // Returns at once for every other registry, so the six ingredient serializers are
        // registered once, during the recipe serializer event.
        if (!event.getRegistryKey().equals(ForgeRegistries.Keys.RECIPE_SERIALIZERS)) return;
        // Each ingredient serializer is named with an ic2 ResourceLocation; the path is what
        // recipe JSON gives as the ingredient type.
        CraftingHelper.register(new ResourceLocation("ic2", "fluid_cell"), FluidCellIng.SERIALIZER);
        CraftingHelper.register(new ResourceLocation("ic2", "reactor_heat"), ReactorHeatIng.SERIALIZER);
        CraftingHelper.register(new ResourceLocation("ic2", "damage"), DamageIng.SERIALIZER);
        CraftingHelper.register(new ResourceLocation("ic2", "cable_variant"), CableVariantIng.SERIALIZER);
        CraftingHelper.register(new ResourceLocation("ic2", "boat_variant"), BoatVariantIng.SERIALIZER);
        CraftingHelper.register(new ResourceLocation("ic2", "lathe_state"), LatheStateIng.SERIALIZER);
    }

    // Block, item and fluid properties shared by the entries above
    protected static BlockBehaviour.Properties strength(float hardness) {
        // Passes the hardness and twice it: strength(3.0F) yields m_60913_(3.0F, 6.0F).
        return BlockBehaviour.Properties.m_284310_().m_60913_(hardness, hardness * 2.0F);
    }

    protected static BlockBehaviour.Properties machine() {
        // Every machine block shares this: strength 3.0F, so 3.0F and 6.0F.
        return strength(3.0F);
    }

    protected static BlockBehaviour.Properties liquid() {
        // Built anew on each call from Blocks.f_49990_, with m_60977_ chained.
        return BlockBehaviour.Properties.m_60926_(Blocks.f_49990_).m_60977_();
    }

    protected static Item.Properties p() {
        // A new object on each call, since the builders are chained and changed in place:
        // WEED_EX's m_41503_(64) would otherwise reach every item built from a shared instance.
        return new Item.Properties();
    }

    protected static Item.Properties one() {
        // Also a new object on each call, so rotor() can chain m_41503_ without touching other
        // items.
        return new Item.Properties().m_41487_(1);
    }

    protected static Item.Properties bucket() {
        // Chains m_41495_ with Items.f_42446_ and m_41487_(1) onto a fresh Properties for each
        // bucket.
        return new Item.Properties().m_41495_(Items.f_42446_).m_41487_(1);
    }

    protected static FluidType.Properties fluidType(int density, int temperature, int viscosity) {
        // The order is density, temperature, viscosity; steam's fluidType(-800, 373, 200) gives
        // density -800, temperature 373 and viscosity 200.
        return FluidType.Properties.create().density(density).temperature(temperature).viscosity(viscosity);
    }

    /**
     * Joins a fluid's type, both fluids, its liquid block and its bucket; built anew for each fluid.
     */
    protected static ForgeFlowingFluid.Properties fluid(Supplier<FluidType> type, Supplier<FlowingFluid> source, Supplier<FlowingFluid> flowing, Supplier<LiquidBlock> block, Supplier<Item> bucket) {
        // The type and both fluids go to the constructor; bucket and block are chained, all as
        // suppliers read only when needed.
        return new ForgeFlowingFluid.Properties(type, source, flowing).bucket(bucket).block(block);
    }

    /**
     * Called by both the source and the flowing supplier, so each fluid gets its own Properties
     * object, with the five parts read from the fields at that time.
     */
    protected static ForgeFlowingFluid.Properties biogas() { return fluid(BIOGAS_TYPE, BIOGAS_SOURCE, BIOGAS_FLOWING, BIOGAS_BLOCK, BIOGAS_BUCKET); }
    protected static ForgeFlowingFluid.Properties biomass() { return fluid(BIOMASS_TYPE, BIOMASS_SOURCE, BIOMASS_FLOWING, BIOMASS_BLOCK, BIOMASS_BUCKET); }
    protected static ForgeFlowingFluid.Properties constructionFoam() { return fluid(CONSTRUCTION_FOAM_TYPE, CONSTRUCTION_FOAM_SOURCE, CONSTRUCTION_FOAM_FLOWING, CONSTRUCTION_FOAM_BLOCK, CONSTRUCTION_FOAM_BUCKET); }
    protected static ForgeFlowingFluid.Properties coolant() { return fluid(COOLANT_TYPE, COOLANT_SOURCE, COOLANT_FLOWING, COOLANT_BLOCK, COOLANT_BUCKET); }
    protected static ForgeFlowingFluid.Properties distilledWater() { return fluid(DISTILLED_WATER_TYPE, DISTILLED_WATER_SOURCE, DISTILLED_WATER_FLOWING, DISTILLED_WATER_BLOCK, DISTILLED_WATER_BUCKET); }
    protected static ForgeFlowingFluid.Properties hotCoolant() { return fluid(HOT_COOLANT_TYPE, HOT_COOLANT_SOURCE, HOT_COOLANT_FLOWING, HOT_COOLANT_BLOCK, HOT_COOLANT_BUCKET); }
    protected static ForgeFlowingFluid.Properties hotWater() { return fluid(HOT_WATER_TYPE, HOT_WATER_SOURCE, HOT_WATER_FLOWING, HOT_WATER_BLOCK, HOT_WATER_BUCKET); }
    protected static ForgeFlowingFluid.Properties pahoehoeLava() { return fluid(PAHOEHOE_LAVA_TYPE, PAHOEHOE_LAVA_SOURCE, PAHOEHOE_LAVA_FLOWING, PAHOEHOE_LAVA_BLOCK, PAHOEHOE_LAVA_BUCKET); }
    protected static ForgeFlowingFluid.Properties steam() { return fluid(STEAM_TYPE, STEAM_SOURCE, STEAM_FLOWING, STEAM_BLOCK, STEAM_BUCKET); }
    protected static ForgeFlowingFluid.Properties superheatedSteam() { return fluid(SUPERHEATED_STEAM_TYPE, SUPERHEATED_STEAM_SOURCE, SUPERHEATED_STEAM_FLOWING, SUPERHEATED_STEAM_BLOCK, SUPERHEATED_STEAM_BUCKET); }
    protected static ForgeFlowingFluid.Properties uuMatter() { return fluid(UU_MATTER_TYPE, UU_MATTER_SOURCE, UU_MATTER_FLOWING, UU_MATTER_BLOCK, UU_MATTER_BUCKET); }

    /**
     * The empty cell: water, lava and each of the mod's source blocks turn into the matching cell.
     */
    protected static EmptyCell emptyCell() {
        // Twelve bindings, each pairing a liquid block with the cell it becomes: the two built-in
        // blocks f_49990_ and f_49991_, then the ten mod fluids' blocks.
        return new EmptyCell(p(),
                EmptyCell.binding(() -> Blocks.f_49990_, WATER_CELL), EmptyCell.binding(() -> Blocks.f_49991_, LAVA_CELL),
                EmptyCell.binding(BIOGAS_BLOCK, BIOGAS_CELL), EmptyCell.binding(BIOMASS_BLOCK, BIOMASS_CELL),
                EmptyCell.binding(CONSTRUCTION_FOAM_BLOCK, CONSTRUCTION_FOAM_CELL), EmptyCell.binding(COOLANT_BLOCK, COOLANT_CELL),
                EmptyCell.binding(DISTILLED_WATER_BLOCK, DISTILLED_WATER_CELL), EmptyCell.binding(HOT_COOLANT_BLOCK, HOT_COOLANT_CELL),
                EmptyCell.binding(PAHOEHOE_LAVA_BLOCK, PAHOEHOE_LAVA_CELL), EmptyCell.binding(STEAM_BLOCK, STEAM_CELL),
                EmptyCell.binding(SUPERHEATED_STEAM_BLOCK, SUPERHEATED_STEAM_CELL), EmptyCell.binding(UU_MATTER_BLOCK, UU_MATTER_CELL));
    }

    // Registration helpers
    protected static <B extends Block> RegistryObject<B> withItem(String id, Supplier<B> block) {
        // Registers the block first, then an item whose supplier calls entry.get(), so the item
        // reads the block only when created; both use the same id.
        RegistryObject<B> entry = BLOCKS.register(id, block);
        ITEMS.register(id, () -> new BlockItem(entry.get(), p()));
        return entry;
    }

    protected static RegistryObject<Item> blockItem(RegistryObject<? extends Block> block) {
        // Reads block.getId() at once, so the block field must already be set, and the item's id
        // comes from it through m_135815_.
        return ITEMS.register(block.getId().m_135815_(), () -> new BlockItem(block.get(), p()));
    }

    protected static RegistryObject<Item> rotor(String id, int durability, int diameter, float efficiency, int minWind, int maxWind) {
        // Every rotor lists both gearbox types, WIND and WATER, and also receives its own id
        // string.
        return ITEMS.register(id, () -> new KineticRotor(one().m_41503_(durability), id, diameter, efficiency, minWind, maxWind,
                IKineticRotor.GearboxType.WIND, IKineticRotor.GearboxType.WATER));
    }

    protected static RegistryObject<Item> item(String id) {
        // Each call registers a new plain Item under the given id with fresh p() properties.
        return ITEMS.register(id, () -> new Item(p()));
    }

    protected static RegistryObject<Item> cell(String id, Supplier<? extends Fluid> fluid) {
        // The fluid Supplier is captured now, while EMPTY_CELL is read inside the lambda when the
        // cell is created.
        return ITEMS.register(id, () -> new FilledCell(p(), fluid, EMPTY_CELL));
    }

    protected static RegistryObject<Item> radioactive(String id, int radiationLength, int amplifier) {
        // The two numbers go straight to Radioactive with fresh p() properties.
        return ITEMS.register(id, () -> new Radioactive(p(), radiationLength, amplifier));
    }

    @SafeVarargs
    protected static <T extends BlockEntity> RegistryObject<BlockEntityType<T>> be(String id, BlockEntityType.BlockEntitySupplier<T> factory, Supplier<? extends Block>... blocks) {
        // map(Supplier::get) resolves the blocks only when the type is created; a block field
        // still null at the call would fail here when the supplier runs.
        return BLOCK_ENTITIES.register(id, () -> BlockEntityType.Builder.m_155273_(factory, Arrays.stream(blocks).map(Supplier::get).toArray(Block[]::new)).m_58966_(null));
    }

    protected static <M extends AbstractContainerMenu> RegistryObject<MenuType<M>> menu(String id, IContainerFactory<M> factory) {
        // IForgeMenuType.create wraps the IContainerFactory, whose constructor receives the data
        // the server writes.
        return MENUS.register(id, () -> IForgeMenuType.create(factory));
    }

    protected static <E extends Entity> RegistryObject<EntityType<E>> entity(String id, EntityType.EntityFactory<E> factory, float width, float height) {
        // Each entity type is built in MobCategory.MISC, with the id passed again to the builder's
        // last call.
        return ENTITIES.register(id, () -> EntityType.Builder.m_20704_(factory, MobCategory.MISC).m_20699_(width, height).m_20712_(id));
    }

    protected static <R extends Recipe<?>> RegistryObject<RecipeType<R>> recipeType(String id) {
        // The type's location is ic2:id, built anew for each type.
        return RECIPE_TYPES.register(id, () -> RecipeType.simple(new ResourceLocation("ic2", id)));
    }

    protected static RegistryObject<SoundEvent> sound(String id) {
        // The event's location is ic2:id, matching the register entry's own id.
        return SOUNDS.register(id, () -> SoundEvent.m_262824_(new ResourceLocation("ic2", id)));
    }
}

/*
 * Connects IC2 machines to JEI. Registration callbacks add subtype interpreters, extra
 * ingredients, recipe categories, click areas and catalysts. registerRecipes turns IC2 recipe sets
 * into display records with generated ids. The nested SlotJeiTooltipHandler shows, for chosen
 * empty slots on IC2 machine screens, a JEI-style grid of the items each slot accepts. Holding the
 * pause-cycling key pins that grid so it can be scrolled and clicked. The plugin and the handler
 * share the static fluidContainerVariants cache, built on first use. The handler field is set in
 * onRuntimeAvailable and cleared in onRuntimeUnavailable, and the slot gui handlers read it at
 * call time.
 */
package sviluppatore.ic2.integration.jei;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.datafixers.util.Either;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IClickableIngredientFactory;
import mezz.jei.api.gui.handlers.IGuiClickableArea;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.gui.ingredient.IRecipeSlotDrawable;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.ingredients.IIngredientRenderer;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.ingredients.subtypes.IIngredientSubtypeInterpreter;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.registration.IExtraIngredientRegistration;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;
import mezz.jei.api.runtime.IClickableIngredient;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.api.runtime.IRecipesGui;
import mezz.jei.common.Internal;
import mezz.jei.common.gui.IngredientGridTooltipComponent;
import mezz.jei.common.gui.JeiTooltip;
import mezz.jei.common.gui.RecipeSlotOptionsTooltipComponent;
import mezz.jei.common.input.keys.IJeiKeyMappingInternal;
import mezz.jei.common.util.SafeIngredientUtil;
import mezz.jei.gui.recipes.InteractiveIngredientGridTooltipComponent;
import mezz.jei.gui.recipes.PinnedTooltipRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;
import net.minecraftforge.registries.ForgeRegistries;

import sviluppatore.ic2.client.gui.AdvMinerScreen;
import sviluppatore.ic2.client.gui.BlastFurnaceScreen;
import sviluppatore.ic2.client.gui.BlockCutterScreen;
import sviluppatore.ic2.client.gui.CannerScreen;
import sviluppatore.ic2.client.gui.CentrifugeScreen;
import sviluppatore.ic2.client.gui.CompressorScreen;
import sviluppatore.ic2.client.gui.CondenserScreen;
import sviluppatore.ic2.client.gui.CropHarvestScreen;
import sviluppatore.ic2.client.gui.CropmatronScreen;
import sviluppatore.ic2.client.gui.DistillerScreen;
import sviluppatore.ic2.client.gui.EFurnaceScreen;
import sviluppatore.ic2.client.gui.ElectricHeatScreen;
import sviluppatore.ic2.client.gui.ElectricKScreen;
import sviluppatore.ic2.client.gui.ElectrolyzerScreen;
import sviluppatore.ic2.client.gui.ExtractorScreen;
import sviluppatore.ic2.client.gui.FermenterScreen;
import sviluppatore.ic2.client.gui.FluidBottlerScreen;
import sviluppatore.ic2.client.gui.FluidDistScreen;
import sviluppatore.ic2.client.gui.FluidHeatScreen;
import sviluppatore.ic2.client.gui.FluidRegScreen;
import sviluppatore.ic2.client.gui.GeneratorScreen;
import sviluppatore.ic2.client.gui.GeothermalScreen;
import sviluppatore.ic2.client.gui.HeatXScreen;
import sviluppatore.ic2.client.gui.InductionScreen;
import sviluppatore.ic2.client.gui.IronFurnaceScreen;
import sviluppatore.ic2.client.gui.JeiScreen;
import sviluppatore.ic2.client.gui.MaceratorScreen;
import sviluppatore.ic2.client.gui.MassFabScreen;
import sviluppatore.ic2.client.gui.MetalFormerScreen;
import sviluppatore.ic2.client.gui.MinerScreen;
import sviluppatore.ic2.client.gui.OreWasherScreen;
import sviluppatore.ic2.client.gui.PatternStoreScreen;
import sviluppatore.ic2.client.gui.PumpScreen;
import sviluppatore.ic2.client.gui.RTGenScreen;
import sviluppatore.ic2.client.gui.RTHeatScreen;
import sviluppatore.ic2.client.gui.ReplicatorScreen;
import sviluppatore.ic2.client.gui.ScannerScreen;
import sviluppatore.ic2.client.gui.SemifluidScreen;
import sviluppatore.ic2.client.gui.SolidCannerScreen;
import sviluppatore.ic2.client.gui.SolidHeatScreen;
import sviluppatore.ic2.client.gui.SteamKScreen;
import sviluppatore.ic2.client.gui.StirlingKScreen;
import sviluppatore.ic2.client.gui.WaterGenScreen;
import sviluppatore.ic2.client.gui.WaterKineticScreen;
import sviluppatore.ic2.client.gui.WindKineticScreen;
import sviluppatore.ic2.core.block.wiring.BatBox;
import sviluppatore.ic2.core.block.wiring.CESU;
import sviluppatore.ic2.core.block.wiring.Chargepad;
import sviluppatore.ic2.core.block.wiring.MFE;
import sviluppatore.ic2.core.block.wiring.MFSU;
import sviluppatore.ic2.core.config.IC2Config;
import sviluppatore.ic2.core.energy.ItemEnergy;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.FluidCell;
import sviluppatore.ic2.core.item.ILathe;
import sviluppatore.ic2.core.item.Powered;
import sviluppatore.ic2.core.item.Upgrade;
import sviluppatore.ic2.core.item.armor.CFPack;
import sviluppatore.ic2.core.item.armor.Jetpack;
import sviluppatore.ic2.core.item.block.Cable;
import sviluppatore.ic2.core.item.resources.Lathe;
import sviluppatore.ic2.core.recipe.BlastFurnaceRecipe;
import sviluppatore.ic2.core.recipe.BlockCutterRecipe;
import sviluppatore.ic2.core.recipe.CentrifugeRecipes;
import sviluppatore.ic2.core.recipe.ICannerBottle;
import sviluppatore.ic2.core.recipe.ICannerEnrich;
import sviluppatore.ic2.core.recipe.LatheStateIng;
import sviluppatore.ic2.core.recipe.MachineRecipes;
import sviluppatore.ic2.core.recipe.MetalFormerRecipe;
import sviluppatore.ic2.core.recipe.OreWashRecipes;
import sviluppatore.ic2.core.recipe.Recipes;

@JeiPlugin
public class IC2JeiPlugin implements IModPlugin {
    /**
     * Identifier returned by getPluginUid.
     */
    private static final ResourceLocation PLUGIN_ID = new ResourceLocation("ic2", "jei_plugin");
    /**
     * Ids of the single recipe-set recipes that findRecipe looks up; when the recipe manager holds
     * no recipe with one of these ids, that machine gets no display recipes.
     */
    private static final ResourceLocation MACERATOR_SOURCE = new ResourceLocation("ic2", "macerator/recipes");
    private static final ResourceLocation EXTRACTOR_SOURCE = new ResourceLocation("ic2", "extractor/recipes");
    private static final ResourceLocation COMPRESSOR_SOURCE = new ResourceLocation("ic2", "compressor/recipes");
    private static final ResourceLocation ORE_WASHING_SOURCE = new ResourceLocation("ic2", "ore_washer/recipes");
    private static final ResourceLocation THERMAL_CENTRIFUGE_SOURCE = new ResourceLocation("ic2", "thermal_centrifuge/recipes");

    /**
     * The path of each type's uid (for example "macerator") is reused as the category segment of
     * display ids in addMachineRecipeSet and addMetalFormerRecipes.
     */
    public static final RecipeType<JeiRecipes.MachineRecipe> MACERATOR = RecipeType.create("ic2", "macerator", JeiRecipes.MachineRecipe.class);
    public static final RecipeType<JeiRecipes.MachineRecipe> EXTRACTOR = RecipeType.create("ic2", "extractor", JeiRecipes.MachineRecipe.class);
    public static final RecipeType<JeiRecipes.MachineRecipe> COMPRESSOR = RecipeType.create("ic2", "compressor", JeiRecipes.MachineRecipe.class);
    public static final RecipeType<JeiRecipes.MachineRecipe> ORE_WASHING = RecipeType.create("ic2", "ore_washing", JeiRecipes.MachineRecipe.class);
    public static final RecipeType<JeiRecipes.MachineRecipe> THERMAL_CENTRIFUGE = RecipeType.create("ic2", "thermal_centrifuge", JeiRecipes.MachineRecipe.class);
    public static final RecipeType<JeiRecipes.MachineRecipe> METAL_FORMER_EXTRUDING = RecipeType.create("ic2", "metal_former_extruding", JeiRecipes.MachineRecipe.class);
    public static final RecipeType<JeiRecipes.MachineRecipe> METAL_FORMER_ROLLING = RecipeType.create("ic2", "metal_former_rolling", JeiRecipes.MachineRecipe.class);
    public static final RecipeType<JeiRecipes.MachineRecipe> METAL_FORMER_CUTTING = RecipeType.create("ic2", "metal_former_cutting", JeiRecipes.MachineRecipe.class);
    public static final RecipeType<JeiRecipes.MachineRecipe> BLOCK_CUTTER = RecipeType.create("ic2", "block_cutter", JeiRecipes.MachineRecipe.class);
    public static final RecipeType<JeiRecipes.MachineRecipe> BLAST_FURNACE = RecipeType.create("ic2", "blast_furnace", JeiRecipes.MachineRecipe.class);
    public static final RecipeType<JeiRecipes.MachineRecipe> SCRAP_BOX = RecipeType.create("ic2", "scrap_box", JeiRecipes.MachineRecipe.class);
    public static final RecipeType<JeiRecipes.CannerBottleRecipe> CANNER_BOTTLE = RecipeType.create("ic2", "canner_bottle", JeiRecipes.CannerBottleRecipe.class);
    public static final RecipeType<JeiRecipes.CannerEnrichRecipe> CANNER_ENRICH = RecipeType.create("ic2", "canner_enrich", JeiRecipes.CannerEnrichRecipe.class);
    public static final RecipeType<JeiRecipes.LatheRecipe> LATHE = RecipeType.create("ic2", "lathe", JeiRecipes.LatheRecipe.class);

    /**
     * Static fields initialise in textual order, so this list must stay below BLAST_FURNACE;
     * placed above it, the click area would capture a null recipe type.
     */
    private static final List<IGuiClickableArea> BLAST_FURNACE_CLICK_AREAS = List.of(
        createRecipeClickAreaWithoutTooltip(75, 34, 27, 27, BLAST_FURNACE)
    );

    /**
     * Null until onRuntimeAvailable and again after onRuntimeUnavailable; the slot gui handlers
     * read it on each call, so they are registered before it exists and return nothing while it is
     * null.
     */
    protected SlotJeiTooltipHandler slotJeiTooltipHandler;
    /**
     * Null until getFluidContainerVariants first fills it; it is never reset afterwards, so later
     * calls return the same unmodifiable list.
     */
    protected static List<ItemStack> fluidContainerVariants;

    @Override
    public ResourceLocation getPluginUid() {
        return PLUGIN_ID;
    }

    @Override
    public void registerItemSubtypes(ISubtypeRegistration registration) {
        // Gives each lathe state of a turning blank its own subtype: the numeric state as hex, so
        // state 26 yields "1a"; for items that are not ILathe it returns an empty string.
        IIngredientSubtypeInterpreter<ItemStack> latheState = (stack, context) -> {
            Item item = stack.m_41720_();
            if (item instanceof ILathe) {
                return Integer.toHexString(Lathe.getNumericState(((ILathe) item).getCurrentState(stack)));
            }
            return "";
        };
        registration.registerSubtypeInterpreter(IC2Registries.TURNING_BLANK_IRON.get(), latheState);
        registration.registerSubtypeInterpreter(IC2Registries.TURNING_BLANK_WOOD.get(), latheState);
        // Cables and upgrade modules are split into subtypes by their variant number written in
        // decimal.
        registration.registerSubtypeInterpreter(IC2Registries.CABLE_ITEM.get(), (stack, context) ->
            Integer.toString(IC2Registries.CABLE_ITEM.get().getVariant(stack)));
        registration.registerSubtypeInterpreter(IC2Registries.UPGRADE_MODULE.get(), (stack, context) ->
            Integer.toString(IC2Registries.UPGRADE_MODULE.get().getVariant(stack)));

        // Scans every registered item. The energy test runs first, so an item matching both tests
        // only gets the charge subtype, never the stored-fluid one.
        for (Item item : ForgeRegistries.ITEMS) {
            if (isStoredEnergyItem(item)) {
                registration.registerSubtypeInterpreter(item, (stack, context) ->
                    storedEnergySubtype(stack, context));
            } else if (item instanceof FluidCell) {
                registration.registerSubtypeInterpreter(item, (stack, context) ->
                    storedFluidSubtype(stack, context));
            }
        }
    }

    @Override
    public void registerExtraIngredients(IExtraIngredientRegistration registration) {
        // Copied into a new ArrayList because the cached list is unmodifiable and the upgrade
        // stacks are appended below.
        List<ItemStack> extraItems = new ArrayList<>(getFluidContainerVariants());
        Upgrade upgrade = IC2Registries.UPGRADE_MODULE.get();
        // Adds one upgrade stack per variant 0 through 6, seven stacks in all.
        for (int variant = 0; variant < 7; variant++) {
            extraItems.add(upgrade.createStack(variant));
        }
        registration.addExtraItemStacks(extraItems);
    }

    /**
     * The listed item classes count without further checks; any other item counts only if its
     * default stack exposes an energy capability that is an ItemEnergy with a positive maximum.
     */
    protected static boolean isStoredEnergyItem(Item item) {
        if (
            item instanceof Powered
                || item instanceof BatBox
                || item instanceof CESU
                || item instanceof MFE
                || item instanceof MFSU
                || item instanceof Chargepad
                || item instanceof CFPack
                || item instanceof Jetpack
        ) {
            return true;
        }
        ItemStack sample = item.m_7968_();
        IEnergyStorage storage = sample.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
        return storage instanceof ItemEnergy && storage.getMaxEnergyStored() > 0;
    }

    /**
     * Reduces charge to two subtypes, "charged" or "empty", and does so only in the Ingredient
     * context; every other context gets an empty string.
     */
    protected static String storedEnergySubtype(ItemStack stack, UidContext context) {
        if (context != UidContext.Ingredient) {
            return "";
        }
        Item item = stack.m_41720_();
        // Packs and jetpacks report stored fluid or fuel instead of energy, so any positive amount
        // counts as charged.
        if (item instanceof CFPack) {
            return ((CFPack) item).getStoredFluid(stack) > 0 ? "charged" : "empty";
        }
        if (item instanceof Jetpack) {
            return ((Jetpack) item).getStoredFuel(stack) > 0 ? "charged" : "empty";
        }
        // Storage blocks keep their charge as a double under the "energy" tag key; a stack without
        // a tag, or with energy 0.0, is "empty".
        if (
            item instanceof BatBox
                || item instanceof CESU
                || item instanceof MFE
                || item instanceof MFSU
                || item instanceof Chargepad
        ) {
            return stack.m_41782_() && stack.m_41783_().m_128459_("energy") > 0.0D ? "charged" : "empty";
        }
        // Other items use their energy capability when it has a positive maximum; only when it is
        // absent or has zero capacity does the "charge" tag key decide.
        IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
        if (storage != null && storage.getMaxEnergyStored() > 0) {
            return storage.getEnergyStored() > 0 ? "charged" : "empty";
        }
        return stack.m_41782_() && stack.m_41783_().m_128459_("charge") > 0.0D ? "charged" : "empty";
    }

    /**
     * Builds a key from every non-empty tank whose fluid has a registry id, in the form
     * tank:fluid:amount; followed by the fluid's tag, if any. One tank with 1000 mB of water gives
     * "0:minecraft:water:1000;". A handler with no such tank gives "empty". An item with no fluid
     * handler, or a non-Ingredient context, gives an empty string.
     */
    protected static String storedFluidSubtype(ItemStack stack, UidContext context) {
        if (context != UidContext.Ingredient) {
            return "";
        }
        IFluidHandlerItem handler = FluidUtil.getFluidHandler(stack).resolve().orElse(null);
        if (handler == null) {
            return "";
        }
        StringBuilder subtype = new StringBuilder();
        for (int tank = 0; tank < handler.getTanks(); tank++) {
            FluidStack stored = handler.getFluidInTank(tank);
            if (stored.isEmpty()) {
                continue;
            }
            ResourceLocation id = ForgeRegistries.FLUIDS.getKey(stored.getFluid());
            if (id == null) {
                continue;
            }
            subtype.append(tank).append(':').append(id).append(':').append(stored.getAmount()).append(';');
            // The tag text follows the separator of its own tank entry, so it sits between that
            // entry and the next tank's index.
            if (stored.hasTag()) {
                subtype.append(stored.getTag());
            }
        }
        return subtype.length() > 0 ? subtype.toString() : "empty";
    }

    /**
     * Lazily computes every container item in each pre-filled form it can take. It first gathers
     * the source fluids, then probes the default stack of each item with a fluid handler against
     * every one of them. Results are deduplicated by item id plus tag and keep insertion order, so
     * each empty container comes before its filled forms.
     */
    protected static List<ItemStack> getFluidContainerVariants() {
        if (fluidContainerVariants != null) {
            return fluidContainerVariants;
        }
        List<Fluid> fluids = new ArrayList<>();
        for (Fluid fluid : ForgeRegistries.FLUIDS.getValues()) {
            // The empty fluid is skipped because it cannot fill anything.
            if (fluid == null || fluid == Fluids.f_76191_) {
                continue;
            }
            // Flowing variants are skipped; only source fluids are probed.
            if (fluid instanceof FlowingFluid && !fluid.m_76145_().m_76170_()) {
                continue;
            }
            fluids.add(fluid);
        }
        LinkedHashMap<String, ItemStack> variants = new LinkedHashMap<>();
        for (Item item : ForgeRegistries.ITEMS.getValues()) {
            // Items whose default stack is empty cannot hold fluid and are skipped.
            ItemStack base = item.m_7968_();
            if (base.m_41619_()) {
                continue;
            }
            // The default stack is copied and set to a single item, so the probes below never
            // change the item's shared default instance and fill exactly one container.
            base = base.m_41777_();
            base.m_41764_(1);
            IFluidHandlerItem baseHandler = FluidUtil.getFluidHandler(base).resolve().orElse(null);
            if (baseHandler == null || baseHandler.getTanks() <= 0) {
                continue;
            }
            // The empty container is recorded first, so it precedes its filled forms in the
            // result.
            addCandidateStack(variants, base);
            for (Fluid fluid : fluids) {
                // Each fluid gets a fresh copy, so a fill from one probe never carries into the
                // next.
                ItemStack probe = base.m_41777_();
                IFluidHandlerItem handler = FluidUtil.getFluidHandler(probe).resolve().orElse(null);
                if (handler == null) {
                    continue;
                }
                // An amount of Integer.MAX_VALUE fills the container to whatever it holds. EXECUTE
                // is needed because the filled stack is read back through getContainer. That stack
                // can be a different item from the one probed, for example a filled bucket.
                int filled = handler.fill(new FluidStack(fluid, Integer.MAX_VALUE), IFluidHandler.FluidAction.EXECUTE);
                if (filled <= 0) {
                    continue;
                }
                ItemStack result = handler.getContainer();
                if (!result.m_41619_()) {
                    addCandidateStack(variants, result);
                }
            }
        }
        // Stored as an unmodifiable list so callers must copy before changing it, as
        // registerExtraIngredients does.
        fluidContainerVariants = List.copyOf(variants.values());
        return fluidContainerVariants;
    }

    /**
     * Keeps the first stack seen for each item id plus tag key. Later duplicates are ignored, so
     * the order of calls decides which copy is kept. The stored stack is a copy with count 1, and
     * empty stacks are dropped.
     */
    protected static void addCandidateStack(Map<String, ItemStack> candidates, ItemStack source) {
        if (source.m_41619_()) {
            return;
        }
        ItemStack stack = source.m_41777_();
        stack.m_41764_(1);
        candidates.putIfAbsent(stackKey(stack), stack);
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        // The three metal former categories share one title, icon and texture and differ only in
        // their mode string and recipe type. The scrap box and fluid canner titles are literal
        // text rather than translation keys.
        IGuiHelper guiHelper = registration.getJeiHelpers().getGuiHelper();
        Component metalFormerTitle = Component.m_237115_("ic2.MetalFormer.gui.name");
        registration.addRecipeCategories(
            machineCategory(guiHelper, MACERATOR, new ItemStack(IC2Registries.MACERATOR_ITEM.get()), Component.m_237115_("ic2.Macerator.gui.name"), texture("guimacerator.png")),
            machineCategory(guiHelper, EXTRACTOR, new ItemStack(IC2Registries.EXTRACTOR_ITEM.get()), Component.m_237115_("ic2.Extractor.gui.name"), texture("guiextractor.png")),
            machineCategory(guiHelper, COMPRESSOR, new ItemStack(IC2Registries.COMPRESSOR_ITEM.get()), Component.m_237115_("ic2.Compressor.gui.name"), texture("guicompressor.png")),
            new OreWashingCategory(guiHelper, ORE_WASHING, new ItemStack(IC2Registries.ORE_WASHING_PLANT_ITEM.get()), Component.m_237115_("ic2.OreWashingPlan.gui.name"), texture("guiorewashingplant.png")),
            new CentrifugeCategory(guiHelper, THERMAL_CENTRIFUGE, new ItemStack(IC2Registries.THERMAL_CENTRIFUGE_ITEM.get()), Component.m_237115_("ic2.Centrifuge.gui.name"), texture("guithermalcentrifuge.png")),
            new MetalFormerCat(guiHelper, METAL_FORMER_EXTRUDING, new ItemStack(IC2Registries.METAL_FORMER_ITEM.get()), metalFormerTitle, "Extruding", texture("guimetalformer.png")),
            new MetalFormerCat(guiHelper, METAL_FORMER_ROLLING, new ItemStack(IC2Registries.METAL_FORMER_ITEM.get()), metalFormerTitle, "Rolling", texture("guimetalformer.png")),
            new MetalFormerCat(guiHelper, METAL_FORMER_CUTTING, new ItemStack(IC2Registries.METAL_FORMER_ITEM.get()), metalFormerTitle, "Cutting", texture("guimetalformer.png")),
            new BlockCutterCat(guiHelper, BLOCK_CUTTER, new ItemStack(IC2Registries.BLOCK_CUTTER_ITEM.get()), Component.m_237115_("ic2.BlockCutter.gui.name"), texture("guiblockcutter.png")),
            new BlastFurnaceCat(guiHelper, BLAST_FURNACE, new ItemStack(IC2Registries.BLAST_FURNACE_ITEM.get()), Component.m_237115_("ic2.BlastFurnace.gui.name"), texture("guiblastfurnace.png")),
            new ScrapBoxCategory(guiHelper, SCRAP_BOX, new ItemStack(IC2Registries.SCRAP_BOX.get()), Component.m_237113_("Scrapbox"), texture("scrapboxrecipes.png")),
            new CannerBottleCat(guiHelper, CANNER_BOTTLE, new ItemStack(IC2Registries.SOLID_CANNER_ITEM.get()), Component.m_237115_("ic2.Canner.gui.name"), texture("guisolidcanner.png")),
            new CannerEnrichCat(guiHelper, CANNER_ENRICH, new ItemStack(IC2Registries.CANNER_ITEM.get()), Component.m_237113_("Fluid Canning Machine"), texture("guicanner.png")),
            new LatheCategory(guiHelper, LATHE, new ItemStack(IC2Registries.LATHE_ITEM.get()), Component.m_237115_("ic2.Lathe.gui.name"), texture("guilathe.png"))
        );
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        // Areas are in gui-relative pixels (x, y, width, height); clicking one opens the listed
        // recipe types, and the three furnace screens open the vanilla smelting recipes.
        registration.addRecipeClickArea(MaceratorScreen.class, 79, 34, 25, 16, MACERATOR);
        registration.addRecipeClickArea(ExtractorScreen.class, 79, 34, 25, 16, EXTRACTOR);
        registration.addRecipeClickArea(CompressorScreen.class, 79, 34, 25, 16, COMPRESSOR);
        registration.addRecipeClickArea(IronFurnaceScreen.class, 79, 34, 25, 16, RecipeTypes.SMELTING);
        registration.addRecipeClickArea(EFurnaceScreen.class, 79, 34, 25, 16, RecipeTypes.SMELTING);
        registration.addRecipeClickArea(InductionScreen.class, 79, 34, 25, 16, RecipeTypes.SMELTING);
        registration.addRecipeClickArea(OreWasherScreen.class, 102, 38, 25, 20, ORE_WASHING);
        registration.addRecipeClickArea(CentrifugeScreen.class, 40, 18, 80, 42, THERMAL_CENTRIFUGE);
        // One area on the metal former opens all three of its modes together.
        registration.addRecipeClickArea(MetalFormerScreen.class, 51, 37, 48, 13, METAL_FORMER_EXTRUDING, METAL_FORMER_ROLLING, METAL_FORMER_CUTTING);
        // The block cutter gets two separate areas that open the same recipe type.
        registration.addRecipeClickArea(BlockCutterScreen.class, 55, 33, 16, 19, BLOCK_CUTTER);
        registration.addRecipeClickArea(BlockCutterScreen.class, 89, 33, 13, 19, BLOCK_CUTTER);
        // A container handler is used instead of addRecipeClickArea so the area shows no hover
        // tooltip; the same prebuilt list is returned whatever the mouse position.
        registration.addGuiContainerHandler(BlastFurnaceScreen.class, new IGuiContainerHandler<>() {
            @Override
            public Collection<IGuiClickableArea> getGuiClickableAreas(BlastFurnaceScreen containerScreen, double guiMouseX, double guiMouseY) {
                return BLAST_FURNACE_CLICK_AREAS;
            }
        });
        registration.addRecipeClickArea(SolidCannerScreen.class, 88, 35, 25, 16, CANNER_BOTTLE);
        registration.addRecipeClickArea(CannerScreen.class, 74, 22, 23, 14, CANNER_ENRICH);

        // Every one of these screens shares the single tooltip handler; which slots get
        // suggestions is decided per screen by isSpecialSlot.
        registerSlotGuiHandler(registration, MinerScreen.class);
        registerSlotGuiHandler(registration, WindKineticScreen.class);
        registerSlotGuiHandler(registration, WaterKineticScreen.class);
        registerSlotGuiHandler(registration, SteamKScreen.class);
        registerSlotGuiHandler(registration, RTHeatScreen.class);
        registerSlotGuiHandler(registration, ElectricKScreen.class);
        registerSlotGuiHandler(registration, ElectricHeatScreen.class);
        registerSlotGuiHandler(registration, RTGenScreen.class);
        registerSlotGuiHandler(registration, GeneratorScreen.class);
        registerSlotGuiHandler(registration, GeothermalScreen.class);
        registerSlotGuiHandler(registration, SemifluidScreen.class);
        registerSlotGuiHandler(registration, WaterGenScreen.class);
        registerSlotGuiHandler(registration, SolidHeatScreen.class);
        registerSlotGuiHandler(registration, FluidHeatScreen.class);
        registerSlotGuiHandler(registration, AdvMinerScreen.class);
        registerSlotGuiHandler(registration, PatternStoreScreen.class);
        registerSlotGuiHandler(registration, ScannerScreen.class);
        registerSlotGuiHandler(registration, CropHarvestScreen.class);
        registerSlotGuiHandler(registration, CropmatronScreen.class);
        registerSlotGuiHandler(registration, CondenserScreen.class);
        registerSlotGuiHandler(registration, PumpScreen.class);
        registerSlotGuiHandler(registration, ElectrolyzerScreen.class);
        registerSlotGuiHandler(registration, FermenterScreen.class);
        registerSlotGuiHandler(registration, DistillerScreen.class);
        registerSlotGuiHandler(registration, FluidBottlerScreen.class);
        registerSlotGuiHandler(registration, FluidDistScreen.class);
        registerSlotGuiHandler(registration, FluidRegScreen.class);
        registerSlotGuiHandler(registration, HeatXScreen.class);
        registerSlotGuiHandler(registration, StirlingKScreen.class);
        registerSlotGuiHandler(registration, MassFabScreen.class);
        registerSlotGuiHandler(registration, ReplicatorScreen.class);
    }

    /**
     * The anonymous handler holds no handler of its own; it reads the plugin field on each call,
     * so it follows runtime changes and returns empty while no runtime exists.
     */
    protected <T extends JeiScreen<?>> void registerSlotGuiHandler(IGuiHandlerRegistration registration, Class<T> screenClass) {
        registration.addGuiContainerHandler(screenClass, new IGuiContainerHandler<>() {
            @Override
            public Optional<? extends IClickableIngredient<?>> getClickableIngredientUnderMouse(
                IClickableIngredientFactory factory,
                T screen,
                double mouseX,
                double mouseY
            ) {
                SlotJeiTooltipHandler handler = slotJeiTooltipHandler;
                if (handler == null) {
                    return Optional.empty();
                }
                return handler.getClickableIngredient(factory, screen, mouseX, mouseY);
            }
        });
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        // With the BLOCKHARZ option off, the resin sheet item is taken out of JEI's ingredient
        // list at runtime.
        if (!IC2Config.BLOCKHARZ.get()) {
            jeiRuntime.getIngredientManager().removeIngredientsAtRuntime(VanillaTypes.ITEM_STACK, List.of(new ItemStack(IC2Registries.RESIN_SHEET_ITEM.get())));
        }
        // A new handler is built for each runtime; it is both passed to JeiScreen and kept in the
        // field read by the slot gui handlers, and both references are cleared when the runtime
        // goes away.
        SlotJeiTooltipHandler handler = new SlotJeiTooltipHandler(jeiRuntime);
        slotJeiTooltipHandler = handler;
        JeiScreen.setHandler(handler);
    }

    @Override
    public void onRuntimeUnavailable() {
        JeiScreen.setHandler(null);
        slotJeiTooltipHandler = null;
    }

    /**
     * The varargs array is copied into an immutable list once. Clicking the area shows exactly
     * those recipe types, and its tooltip is always disabled.
     */
    protected static IGuiClickableArea createRecipeClickAreaWithoutTooltip(int x, int y, int width, int height, RecipeType<?>... recipeTypes) {
        Rect2i area = new Rect2i(x, y, width, height);
        List<RecipeType<?>> types = List.of(recipeTypes);
        return new IGuiClickableArea() {
            @Override
            public Rect2i getArea() {
                return area;
            }

            @Override
            public boolean isTooltipEnabled() {
                return false;
            }

            @Override
            public void onClick(IFocusFactory focusFactory, IRecipesGui recipesGui) {
                recipesGui.showTypes(types);
            }
        };
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // Recipes come from the client level's recipe manager, so with no loaded level nothing at
        // all is registered. That includes the canner, scrap box and lathe recipes, which mostly
        // use static data.
        Level level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        RecipeManager manager = level.m_7465_();
        RegistryAccess registryAccess = level.m_9598_();
        addMachineRecipeSet(registration, manager, MACERATOR_SOURCE, MACERATOR);
        addMachineRecipeSet(registration, manager, EXTRACTOR_SOURCE, EXTRACTOR);
        addMachineRecipeSet(registration, manager, COMPRESSOR_SOURCE, COMPRESSOR);
        addOreWashingRecipes(registration, manager);
        addThermalCentrifugeRecipes(registration, manager);
        addMetalFormerRecipes(registration, manager, registryAccess, IC2Registries.METAL_FORMER_EXTRUDING.get(), METAL_FORMER_EXTRUDING);
        addMetalFormerRecipes(registration, manager, registryAccess, IC2Registries.METAL_FORMER_ROLLING.get(), METAL_FORMER_ROLLING);
        addMetalFormerRecipes(registration, manager, registryAccess, IC2Registries.METAL_FORMER_CUTTING.get(), METAL_FORMER_CUTTING);
        addBlockCutterRecipes(registration, manager);
        addBlastFurnaceRecipes(registration, manager);
        addCannerBottleRecipes(registration);
        addCannerEnrichRecipes(registration);
        addScrapBoxRecipes(registration);
        addLatheRecipes(registration, manager);
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        registration.addRecipeCatalyst(IC2Registries.MACERATOR_ITEM.get(), MACERATOR);
        registration.addRecipeCatalyst(IC2Registries.EXTRACTOR_ITEM.get(), EXTRACTOR);
        registration.addRecipeCatalyst(IC2Registries.COMPRESSOR_ITEM.get(), COMPRESSOR);
        registration.addRecipeCatalyst(IC2Registries.ORE_WASHING_PLANT_ITEM.get(), ORE_WASHING);
        registration.addRecipeCatalyst(IC2Registries.THERMAL_CENTRIFUGE_ITEM.get(), THERMAL_CENTRIFUGE);
        registration.addRecipeCatalyst(IC2Registries.METAL_FORMER_ITEM.get(), METAL_FORMER_EXTRUDING, METAL_FORMER_ROLLING, METAL_FORMER_CUTTING);
        registration.addRecipeCatalyst(IC2Registries.BLOCK_CUTTER_ITEM.get(), BLOCK_CUTTER);
        registration.addRecipeCatalyst(IC2Registries.BLAST_FURNACE_ITEM.get(), BLAST_FURNACE);
        registration.addRecipeCatalyst(IC2Registries.CANNER_ITEM.get(), CANNER_ENRICH);
        registration.addRecipeCatalyst(IC2Registries.SOLID_CANNER_ITEM.get(), CANNER_BOTTLE);
        registration.addRecipeCatalyst(IC2Registries.LATHE_ITEM.get(), LATHE);
        registration.addRecipeCatalyst(IC2Registries.IRON_FURNACE_ITEM.get(), RecipeTypes.SMELTING);
        registration.addRecipeCatalyst(IC2Registries.ELECTRIC_FURNACE_ITEM.get(), RecipeTypes.SMELTING);
        registration.addRecipeCatalyst(IC2Registries.INDUCTION_FURNACE_ITEM.get(), RecipeTypes.SMELTING);
    }

    protected static MachineCategory machineCategory(IGuiHelper guiHelper, RecipeType<JeiRecipes.MachineRecipe> type, ItemStack icon, Component title, ResourceLocation texture) {
        return new MachineCategory(guiHelper, type, icon, title, texture);
    }

    /**
     * texture("guimacerator.png") yields ic2:textures/gui/guimacerator.png.
     */
    protected static ResourceLocation texture(String name) {
        return new ResourceLocation("ic2", "textures/gui/" + name);
    }

    protected static void addMachineRecipeSet(
        IRecipeRegistration registration,
        RecipeManager manager,
        ResourceLocation sourceId,
        RecipeType<JeiRecipes.MachineRecipe> jeiType
    ) {
        // Finds the one recipe-set recipe with the given id among all recipes of that type. When
        // it is absent, addRecipes is not called at all for this type.
        MachineRecipes source = findRecipe(manager.m_44013_(IC2Registries.MACHINE_RECIPE_SET_TYPE.get()), sourceId);
        if (source == null) {
            return;
        }

        // Each entry becomes one display recipe, with an id such as ic2:jei/macerator/3 for index
        // 3. The second list holds extra item inputs (the blast furnace puts an air cell there),
        // the fourth argument a fluid and the last a note, all unused here.
        List<JeiRecipes.MachineRecipe> recipes = new ArrayList<>(source.getEntryCount());
        for (int index = 0; index < source.getEntryCount(); index++) {
            MachineRecipes.Entry entry = source.getEntry(index);
            recipes.add(new JeiRecipes.MachineRecipe(
                displayId(jeiType.getUid().m_135815_(), index),
                ingredientStacks(entry.getInput(), entry.getInputCount()),
                List.of(),
                null,
                List.of(entry.getResult()),
                null
            ));
        }
        registration.addRecipes(jeiType, recipes);
    }

    protected static void addOreWashingRecipes(IRecipeRegistration registration, RecipeManager manager) {
        OreWashRecipes source = findRecipe(manager.m_44013_(IC2Registries.ORE_WASHING_RECIPE_SET_TYPE.get()), ORE_WASHING_SOURCE);
        if (source == null) {
            return;
        }

        List<JeiRecipes.MachineRecipe> recipes = new ArrayList<>(source.getEntryCount());
        for (int index = 0; index < source.getEntryCount(); index++) {
            OreWashRecipes.Entry entry = source.getEntry(index);
            // The water cost of each entry is shown as a water FluidStack in the fluid position.
            recipes.add(new JeiRecipes.MachineRecipe(
                displayId("ore_washing", index),
                ingredientStacks(entry.getInput(), entry.getInputCount()),
                List.of(),
                new FluidStack(Fluids.f_76193_, entry.getWaterAmount()),
                entry.getResults(),
                null
            ));
        }
        registration.addRecipes(ORE_WASHING, recipes);
    }

    protected static void addThermalCentrifugeRecipes(IRecipeRegistration registration, RecipeManager manager) {
        CentrifugeRecipes source = findRecipe(manager.m_44013_(IC2Registries.THERMAL_CENTRIFUGE_RECIPE_SET_TYPE.get()), THERMAL_CENTRIFUGE_SOURCE);
        if (source == null) {
            return;
        }

        List<JeiRecipes.MachineRecipe> recipes = new ArrayList<>(source.getEntryCount());
        for (int index = 0; index < source.getEntryCount(); index++) {
            CentrifugeRecipes.Entry entry = source.getEntry(index);
            // The heat requirement is shown as a plain number in the note.
            Component note = Component.m_237113_(Integer.toString(entry.getHeatRequired()));
            recipes.add(new JeiRecipes.MachineRecipe(
                displayId("thermal_centrifuge", index),
                ingredientStacks(entry.getInput(), entry.getInputCount()),
                List.of(),
                null,
                entry.getResults(),
                note
            ));
        }
        registration.addRecipes(THERMAL_CENTRIFUGE, recipes);
    }

    /**
     * Iterates every recipe of the given metal former type. displayIndex keeps counting across
     * recipes, so ids stay unique even when several recipes each hold many entries. The input
     * count is always 1, and nothing is registered when no entries exist.
     */
    protected static void addMetalFormerRecipes(
        IRecipeRegistration registration,
        RecipeManager manager,
        RegistryAccess registryAccess,
        net.minecraft.world.item.crafting.RecipeType<MetalFormerRecipe> sourceType,
        RecipeType<JeiRecipes.MachineRecipe> jeiType
    ) {
        List<JeiRecipes.MachineRecipe> recipes = new ArrayList<>();
        int displayIndex = 0;
        for (MetalFormerRecipe recipe : manager.m_44013_(sourceType)) {
            for (int index = 0; index < recipe.getEntryCount(); index++) {
                MetalFormerRecipe.Entry entry = recipe.getEntry(index);
                ItemStack result = entry.getResult();
                recipes.add(new JeiRecipes.MachineRecipe(
                    displayId(jeiType.getUid().m_135815_(), displayIndex++),
                    ingredientStacks(entry.getInput(), 1),
                    List.of(),
                    null,
                    List.of(result),
                    null
                ));
            }
        }
        if (!recipes.isEmpty()) {
            registration.addRecipes(jeiType, recipes);
        }
    }

    /**
     * Flattens every block cutter recipe's entries into one list with ids counting across recipes;
     * each note shows the entry's hardness value as a number.
     */
    protected static void addBlockCutterRecipes(IRecipeRegistration registration, RecipeManager manager) {
        List<JeiRecipes.MachineRecipe> recipes = new ArrayList<>();
        int displayIndex = 0;
        for (BlockCutterRecipe recipe : manager.m_44013_(IC2Registries.BLOCK_CUTTER_RECIPE_TYPE.get())) {
            for (int index = 0; index < recipe.getEntryCount(); index++) {
                BlockCutterRecipe.Entry entry = recipe.getEntry(index);
                recipes.add(new JeiRecipes.MachineRecipe(
                    displayId("block_cutter", displayIndex++),
                    ingredientStacks(entry.getInput(), entry.getInputCount()),
                    List.of(),
                    null,
                    List.of(entry.getResult()),
                    Component.m_237113_(Integer.toString(entry.getHardness()))
                ));
            }
        }
        if (!recipes.isEmpty()) {
            registration.addRecipes(BLOCK_CUTTER, recipes);
        }
    }

    /**
     * Each entry is shown with an air cell as extra input and copies of its outputs. The copies
     * are made so the display list does not share stacks with the recipe's own list.
     */
    protected static void addBlastFurnaceRecipes(IRecipeRegistration registration, RecipeManager manager) {
        List<JeiRecipes.MachineRecipe> recipes = new ArrayList<>();
        int displayIndex = 0;
        for (BlastFurnaceRecipe recipe : manager.m_44013_(IC2Registries.BLAST_FURNACE_RECIPE_TYPE.get())) {
            for (int index = 0; index < recipe.getEntryCount(); index++) {
                BlastFurnaceRecipe.Entry entry = recipe.getEntry(index);
                NonNullList<ItemStack> outputs = entry.getResults();
                List<ItemStack> displayOutputs = new ArrayList<>(outputs.size());
                for (ItemStack output : outputs) {
                    displayOutputs.add(output.m_41777_());
                }
                recipes.add(new JeiRecipes.MachineRecipe(
                    displayId("blast_furnace", displayIndex++),
                    ingredientStacks(entry.getInput(), 1),
                    List.of(new ItemStack(IC2Registries.AIR_CELL.get())),
                    null,
                    displayOutputs,
                    null
                ));
            }
        }
        if (!recipes.isEmpty()) {
            registration.addRecipes(BLAST_FURNACE, recipes);
        }
    }

    /**
     * Entries come from the static canner registry rather than the recipe manager; the index in
     * the list forms the display id.
     */
    protected static void addCannerBottleRecipes(IRecipeRegistration registration) {
        List<JeiRecipes.CannerBottleRecipe> recipes = new ArrayList<>();
        // Container and fill stacks are expanded from their ingredients at their own amounts.
        List<ICannerBottle.Entry> entries = Recipes.cannerBottle.getRecipes();
        for (int index = 0; index < entries.size(); index++) {
            ICannerBottle.Entry entry = entries.get(index);
            recipes.add(new JeiRecipes.CannerBottleRecipe(
                displayId("canner_bottle", index),
                ingredientStacks(entry.container(), entry.containerAmount()),
                ingredientStacks(entry.fill(), entry.fillAmount()),
                entry.output()
            ));
        }
        if (!recipes.isEmpty()) {
            registration.addRecipes(CANNER_BOTTLE, recipes);
        }
    }

    /**
     * Like the bottling recipes, these come from the static registry, and each entry's fluid and
     * output are passed through unchanged.
     */
    protected static void addCannerEnrichRecipes(IRecipeRegistration registration) {
        List<JeiRecipes.CannerEnrichRecipe> recipes = new ArrayList<>();
        List<ICannerEnrich.Entry> entries = Recipes.cannerEnrich.getRecipes();
        for (int index = 0; index < entries.size(); index++) {
            ICannerEnrich.Entry entry = entries.get(index);
            recipes.add(new JeiRecipes.CannerEnrichRecipe(
                displayId("canner_enrich", index),
                entry.fluid(),
                ingredientStacks(entry.additive(), entry.additiveAmount()),
                entry.output()
            ));
        }
        if (!recipes.isEmpty()) {
            registration.addRecipes(CANNER_ENRICH, recipes);
        }
    }

    /**
     * Each possible scrap box drop becomes its own display recipe, with the scrap box as input and
     * the drop chance as its note.
     */
    protected static void addScrapBoxRecipes(IRecipeRegistration registration) {
        if (Recipes.scrapboxDrops == null) {
            return;
        }

        // The entries are copied and sorted by stackKey, so the index in each display id does not
        // depend on the map's iteration order.
        List<Map.Entry<ItemStack, Float>> drops = new ArrayList<>(Recipes.scrapboxDrops.getDrops().entrySet());
        drops.sort(Comparator.comparing(drop -> stackKey(drop.getKey())));
        List<JeiRecipes.MachineRecipe> recipes = new ArrayList<>(drops.size());
        for (int index = 0; index < drops.size(); index++) {
            Map.Entry<ItemStack, Float> entry = drops.get(index);
            // The pattern multiplies by 100 and keeps at most two decimals, so a chance of 0.25
            // shows as "25%".
            String chance = new DecimalFormat("0.##%").format(entry.getValue());
            recipes.add(new JeiRecipes.MachineRecipe(
                displayId("scrap_box", index),
                List.of(new ItemStack(IC2Registries.SCRAP_BOX.get())),
                List.of(),
                null,
                List.of(entry.getKey()),
                Component.m_237113_(chance)
            ));
        }
        if (!recipes.isEmpty()) {
            registration.addRecipes(SCRAP_BOX, recipes);
        }
    }

    /**
     * Always adds recipes for the default iron and wooden blanks. It then adds one recipe for
     * every distinct blank state that some crafting recipe asks for through a LatheStateIng.
     * Duplicates are dropped by item id plus state, the first display stack wins, and the order
     * follows the crafting recipes.
     */
    protected static void addLatheRecipes(IRecipeRegistration registration, RecipeManager manager) {
        List<JeiRecipes.LatheRecipe> recipes = new ArrayList<>();
        addLatheRecipe(recipes, new ItemStack(IC2Registries.TURNING_BLANK_IRON.get()));
        addLatheRecipe(recipes, new ItemStack(IC2Registries.TURNING_BLANK_WOOD.get()));

        // Lathe states required by crafting recipes, one per item and state.
        Map<String, ItemStack> requiredStates = new LinkedHashMap<>();
        for (Recipe<?> recipe : manager.m_44013_(net.minecraft.world.item.crafting.RecipeType.f_44107_)) {
            for (Ingredient ingredient : recipe.m_7527_()) {
                if (ingredient instanceof LatheStateIng) {
                    LatheStateIng latheState = (LatheStateIng) ingredient;
                    ItemStack stack = latheState.getDisplayStack();
                    ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
                    requiredStates.putIfAbsent(itemId + ":" + latheState.getState(), stack);
                }
            }
        }
        for (ItemStack stack : requiredStates.values()) {
            addLatheRecipe(recipes, stack);
        }
        registration.addRecipes(LATHE, recipes);
    }

    /**
     * Skips stacks that are not lathe items and states whose output at index 0 is empty. The id
     * joins the item path and the hex state, so item path p in state 26 gives ic2:jei/lathe/p_1a.
     */
    protected static void addLatheRecipe(List<JeiRecipes.LatheRecipe> recipes, ItemStack stack) {
        if (!(stack.m_41720_() instanceof ILathe)) {
            return;
        }
        ILathe latheItem = (ILathe) stack.m_41720_();
        ItemStack output = latheItem.getOutputItem(stack, 0);
        if (output.m_41619_()) {
            return;
        }
        ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        int state = Lathe.getNumericState(latheItem.getCurrentState(stack));
        recipes.add(new JeiRecipes.LatheRecipe(
            new ResourceLocation("ic2", "jei/lathe/" + itemId.m_135815_() + "_" + Integer.toHexString(state)),
            stack,
            new ItemStack(IC2Registries.LATHE_TOOL.get()),
            output
        ));
    }

    /**
     * Expands an ingredient into copies of its matching stacks, each set to count. Copies are
     * needed because setting the count on the ingredient's own stacks would change them for every
     * other user. An ingredient with no matches gives an empty list.
     */
    protected static List<ItemStack> ingredientStacks(Ingredient ingredient, int count) {
        ItemStack[] matching = ingredient.m_43908_();
        List<ItemStack> result = new ArrayList<>(matching.length);
        for (ItemStack stack : matching) {
            ItemStack copy = stack.m_41777_();
            copy.m_41764_(count);
            result.add(copy);
        }
        return List.copyOf(result);
    }

    /**
     * Identity key of registry id plus tag text, with the count left out; an untagged bucket gives
     * "minecraft:bucket|". Used for deduplication and as a stable sort key.
     */
    protected static String stackKey(ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        return id + "|" + (stack.m_41782_() ? stack.m_41783_().toString() : "");
    }

    protected static ResourceLocation displayId(String category, int index) {
        return new ResourceLocation("ic2", "jei/" + category + "/" + index);
    }

    /**
     * Linear search returning the first recipe whose id matches, or null when none does.
     */
    protected static <T extends Recipe<?>> T findRecipe(List<T> recipes, ResourceLocation id) {
        for (T recipe : recipes) {
            if (id.equals(recipe.m_6423_())) {
                return recipe;
            }
        }
        return null;
    }

    /**
     * Per-runtime state for the slot suggestions. The four pinned fields are set together in pin
     * and cleared together in clearPinned, and isPinned needs all of them. The other fields are
     * caches built on first use.
     */
    protected static class SlotJeiTooltipHandler implements JeiScreen.Handler {
        protected IJeiRuntime runtime;
        protected IGuiHelper guiHelper;
        protected IIngredientManager ingredientManager;
        /**
         * Keyed by slot identity; entries for a screen's slots are dropped in removed, so
         * drawables of closed screens are not kept.
         */
        protected Map<Slot, IRecipeSlotDrawable> slotDrawables = new IdentityHashMap<>();
        /**
         * Built once per handler by getFluidContainerCandidates and then reused.
         */
        protected List<ItemStack> fluidContainerCandidates;
        protected JeiScreen<?> pinnedScreen;
        protected IRecipeSlotDrawable pinnedSource;
        protected InteractiveIngredientGridTooltipComponent pinnedGrid;
        protected PinnedTooltipRenderer pinnedRenderer;
        /**
         * True only between a left click that started a scrollbar drag and the matching release,
         * or until clearPinned.
         */
        protected boolean draggingScrollbar;

        protected SlotJeiTooltipHandler(IJeiRuntime runtime) {
            this.runtime = runtime;
            this.guiHelper = runtime.getJeiHelpers().getGuiHelper();
            this.ingredientManager = runtime.getIngredientManager();
        }

        /**
         * Read on every call, so changing the option takes effect at once; while it is off, every
         * event method drops any pin.
         */
        protected static boolean isEnabled() {
            return IC2Config.CUSTOM_TIPS.get();
        }

        /**
         * Hides the container's own tooltip while this screen has a pin, or while the mouse is
         * over an empty special slot whose drawable has something to show.
         */
        @Override
        public boolean suppressContainerTooltip(JeiScreen<?> screen, double mouseX, double mouseY) {
            if (!isEnabled()) {
                return false;
            }

            if (isPinned(screen)) {
                return true;
            }

            Slot hovered = findEmptySpecialSlot(screen, mouseX, mouseY);
            if (hovered == null) {
                return false;
            }
            return getSlotDrawable(screen, hovered).getDisplayedIngredients().findAny().isPresent();
        }

        @Override
        public void render(JeiScreen<?> screen, GuiGraphics graphics, int mouseX, int mouseY) {
            if (!isEnabled()) {
                clearPinned();
                return;
            }

            // A pin belongs to one screen; rendering a different screen drops it.
            if (pinnedScreen != null && pinnedScreen != screen) {
                clearPinned();
            }

            // The tooltip stays pinned only while the pause-cycling key is held.
            boolean pauseCycling = Internal.getKeyMappings().getPauseRecipeCycling().isDown();
            if (!pauseCycling) {
                clearPinned();
            }
            // A new pin is made only when none exists, so while the key stays held the grid stays
            // on the slot first pinned even if the mouse moves to another slot.
            Slot hovered = findEmptySpecialSlot(screen, mouseX, mouseY);
            if (pauseCycling && pinnedSource == null && hovered != null) {
                pin(screen, getSlotDrawable(screen, hovered), mouseX, mouseY);
            }

            // A pinned grid replaces the ordinary hover tooltip for this call.
            if (pinnedSource != null && pinnedGrid != null && pinnedRenderer != null) {
                drawPinned(graphics, mouseX, mouseY);
                return;
            }

            if (hovered != null) {
                drawSlotTooltip(getSlotDrawable(screen, hovered), graphics, mouseX, mouseY);
            }
        }

        /**
         * Lets JEI actions act on the suggestion under the mouse: the displayed stack is returned
         * with a 16x16 area at the slot's screen position. Nothing is returned while a pin exists
         * or when no empty special slot is under the mouse.
         */
        protected Optional<? extends IClickableIngredient<?>> getClickableIngredient(
            IClickableIngredientFactory factory,
            JeiScreen<?> screen,
            double mouseX,
            double mouseY
        ) {
            if (!isEnabled()) {
                return Optional.empty();
            }

            if (pinnedSource != null) {
                return Optional.empty();
            }
            Slot slot = findEmptySpecialSlot(screen, mouseX, mouseY);
            if (slot == null) {
                return Optional.empty();
            }

            return getSlotDrawable(screen, slot).getDisplayedItemStack().flatMap(stack ->
                factory.createBuilder(stack).buildWithArea(screen.getGuiLeft() + slot.f_40220_, screen.getGuiTop() + slot.f_40221_, 16, 16)
            );
        }

        /**
         * Once this screen is pinned, each click is consumed, even when it hits nothing, so it
         * never reaches the container. A left click on the scrollbar starts a drag. A left click
         * on an ingredient shows recipes producing it, and a right click shows its uses. Releasing
         * the key between frames ends the pin on the next click.
         */
        @Override
        public boolean mouseClicked(JeiScreen<?> screen, double mouseX, double mouseY, int button) {
            if (!isEnabled()) {
                clearPinned();
                return false;
            }

            if (!isPinned(screen)) {
                return false;
            }

            if (!Internal.getKeyMappings().getPauseRecipeCycling().isDown()) {
                clearPinned();
                return false;
            }

            if (button == 0 && pinnedGrid.startScrollbarDrag(mouseX, mouseY)) {
                draggingScrollbar = true;
                return true;
            }

            Optional<ITypedIngredient<?>> ingredient = pinnedGrid.getTypedIngredientUnderMouse(mouseX, mouseY);
            if (ingredient.isPresent()) {
                if (button == 0) {
                    showIngredient(ingredient.get(), true);
                    return true;
                }
                if (button == 1) {
                    showIngredient(ingredient.get(), false);
                    return true;
                }
            }
            return true;
        }

        /**
         * While a scrollbar drag is active, only the vertical mouse position is passed on; every
         * drag on a pinned screen is consumed.
         */
        @Override
        public boolean mouseDragged(JeiScreen<?> screen, double mouseX, double mouseY, int button, double dragX, double dragY) {
            if (!isEnabled()) {
                clearPinned();
                return false;
            }

            if (!isPinned(screen)) {
                return false;
            }

            if (button == 0 && draggingScrollbar) {
                pinnedGrid.mouseDragged(mouseY);
            }
            return true;
        }

        /**
         * Ends a scrollbar drag on left release; releases on a pinned screen are consumed even
         * when no drag was active.
         */
        @Override
        public boolean mouseReleased(JeiScreen<?> screen, double mouseX, double mouseY, int button) {
            if (!isEnabled()) {
                clearPinned();
                return false;
            }

            if (!isPinned(screen)) {
                return false;
            }

            if (button == 0 && draggingScrollbar) {
                pinnedGrid.stopScrollbarDrag();
                draggingScrollbar = false;
            }
            return true;
        }

        /**
         * Scrolls the pinned grid only when the mouse is over the pinned tooltip; otherwise the
         * event is left for the screen.
         */
        @Override
        public boolean mouseScrolled(JeiScreen<?> screen, double mouseX, double mouseY, double delta) {
            if (!isEnabled()) {
                clearPinned();
                return false;
            }

            if (isPinned(screen) && pinnedRenderer != null && pinnedRenderer.isMouseOver(mouseX, mouseY)) {
                pinnedGrid.mouseScrolled(delta);
                return true;
            }
            return false;
        }

        @Override
        public void removed(JeiScreen<?> screen) {
            if (pinnedScreen == screen) {
                clearPinned();
            }
            // Removes this screen's slots from the identity-keyed cache; without this step the map
            // would keep the slots and drawables of every closed screen.
            for (Slot slot : screen.m_6262_().f_38839_) {
                slotDrawables.remove(slot);
            }
        }

        /**
         * The drawable and its stack list are built at the first lookup for a slot and then
         * reused, so slot rules that change later are not picked up until the screen is removed.
         */
        protected IRecipeSlotDrawable getSlotDrawable(JeiScreen<?> screen, Slot slot) {
            return slotDrawables.computeIfAbsent(slot, key -> {
                List<ItemStack> stacks = createSlotStacks(screen, slot);
                return guiHelper.createRecipeSlotDrawable(RecipeIngredientRole.INPUT, acceptor -> acceptor.addItemStacks(stacks), Set.of(), 0);
            });
        }

        /**
         * Fluid container slots list the container candidates, filled forms included. Any other
         * slot lists, in registry order, the default stack of every item it accepts.
         */
        protected List<ItemStack> createSlotStacks(JeiScreen<?> screen, Slot slot) {
            if (isFluidContainerSlot(screen, slot)) {
                return createFluidContainerStacks(slot);
            }

            List<ItemStack> stacks = new ArrayList<>();
            for (Item item : ForgeRegistries.ITEMS.getValues()) {
                ItemStack stack = item.m_7968_();
                if (!stack.m_41619_() && slot.m_5857_(stack)) {
                    stacks.add(stack);
                }
            }
            return List.copyOf(stacks);
        }

        /**
         * Keeps copies of the candidates the slot accepts, ordered by display name and then by
         * stackKey, so the grid order is stable.
         */
        protected List<ItemStack> createFluidContainerStacks(Slot slot) {
            List<ItemStack> stacks = new ArrayList<>();
            for (ItemStack candidate : getFluidContainerCandidates()) {
                if (slot.m_5857_(candidate)) {
                    stacks.add(candidate.m_41777_());
                }
            }
            stacks.sort(Comparator.comparing((ItemStack stack) -> stack.m_41786_().getString())
                .thenComparing(IC2JeiPlugin::stackKey));
            return List.copyOf(stacks);
        }

        /**
         * Merges JEI's known stacks, then every item's default stack, then the pre-filled
         * variants. Because the first stack per key wins, JEI's own version of a duplicate is
         * kept.
         */
        protected List<ItemStack> getFluidContainerCandidates() {
            if (fluidContainerCandidates != null) {
                return fluidContainerCandidates;
            }

            LinkedHashMap<String, ItemStack> candidates = new LinkedHashMap<>();
            for (ItemStack known : ingredientManager.getAllItemStacks()) {
                addCandidateStack(candidates, known);
            }
            for (Item item : ForgeRegistries.ITEMS.getValues()) {
                addCandidateStack(candidates, item.m_7968_());
            }
            for (ItemStack candidate : getFluidContainerVariants()) {
                addCandidateStack(candidates, candidate);
            }
            fluidContainerCandidates = List.copyOf(candidates.values());
            return fluidContainerCandidates;
        }

        // Container slot indices, per screen, that take fluid containers.
        protected static boolean isFluidContainerSlot(JeiScreen<?> screen, Slot slot) {
            // Index -1 means the slot is not in this screen's menu, so it cannot be a fluid slot.
            // Every index listed below is also a special slot, and this method is only reached for
            // slots that findEmptySpecialSlot chose.
            int index = screen.m_6262_().f_38839_.indexOf(slot);
            if (index < 0) {
                return false;
            }
            if (screen instanceof GeothermalScreen || screen instanceof SemifluidScreen || screen instanceof WaterGenScreen) {
                return index == 37;
            }
            if (screen instanceof FluidHeatScreen) {
                return index == 36;
            }
            if (screen instanceof CropmatronScreen) {
                return index == 50;
            }
            if (screen instanceof CondenserScreen || screen instanceof PumpScreen || screen instanceof FluidRegScreen || screen instanceof ReplicatorScreen) {
                return index == 37;
            }
            if (screen instanceof FermenterScreen) {
                return index == 36 || index == 38;
            }
            if (screen instanceof DistillerScreen) {
                return index == 36 || index == 37;
            }
            if (screen instanceof FluidBottlerScreen) {
                return index == 42 || index == 43;
            }
            if (screen instanceof FluidDistScreen) {
                return index == 36;
            }
            if (screen instanceof HeatXScreen || screen instanceof StirlingKScreen) {
                return index == 36 || index == 38;
            }
            return screen instanceof MassFabScreen && index == 38;
        }

        /**
         * Does nothing when the drawable shows no ingredient. Otherwise each displayed ingredient
         * is normalized through the ingredient manager, and the grid and the mouse position where
         * the pin began are stored.
         */
        protected void pin(JeiScreen<?> screen, IRecipeSlotDrawable source, int mouseX, int mouseY) {
            List<ITypedIngredient<?>> displayedIngredients = source.getDisplayedIngredients().toList();
            if (displayedIngredients.isEmpty()) {
                return;
            }

            List<ITypedIngredient<?>> candidates = displayedIngredients.stream()
                .<ITypedIngredient<?>>map(ingredient -> normalizeIngredient(ingredientManager, ingredient))
                .toList();

            pinnedScreen = screen;
            pinnedSource = source;
            pinnedGrid = new InteractiveIngredientGridTooltipComponent(guiHelper, candidates);
            pinnedRenderer = new PinnedTooltipRenderer(mouseX, mouseY);
            draggingScrollbar = false;
        }

        protected static ITypedIngredient<?> normalizeIngredient(IIngredientManager ingredientManager, ITypedIngredient<?> ingredient) {
            return ingredientManager.normalizeTypedIngredient(ingredient);
        }

        /**
         * The grid tooltip is built only when exactly one ingredient is displayed; any other count
         * falls back to the drawable's own tooltip. The key hint is added only while the key is
         * bound and not held.
         */
        protected void drawSlotTooltip(IRecipeSlotDrawable source, GuiGraphics graphics, int mouseX, int mouseY) {
            List<ITypedIngredient<?>> displayedIngredients = source.getDisplayedIngredients().toList();
            if (displayedIngredients.size() != 1) {
                source.drawTooltip(graphics, mouseX, mouseY);
                return;
            }

            List<ITypedIngredient<?>> candidates = displayedIngredients.stream()
                .<ITypedIngredient<?>>map(ingredient -> normalizeIngredient(ingredientManager, ingredient))
                .toList();

            JeiTooltip tooltip = new JeiTooltip();
            source.getTooltip(tooltip);
            tooltip.add(new InteractiveIngredientGridTooltipComponent(guiHelper, candidates));
            IJeiKeyMappingInternal pauseRecipeCycling = Internal.getKeyMappings().getPauseRecipeCycling();
            if (!pauseRecipeCycling.isUnbound() && !pauseRecipeCycling.isDown()) {
                tooltip.add(new RecipeSlotOptionsTooltipComponent(pauseRecipeCycling));
            }
            tooltip.draw(graphics, mouseX, mouseY);
        }

        /**
         * The tooltip is rebuilt from the source on each call, but its grid is swapped for the
         * stored one, so scroll position and hover state carry over between calls. The tooltip of
         * the ingredient under the mouse is drawn last, on top.
         */
        protected void drawPinned(GuiGraphics graphics, int mouseX, int mouseY) {
            JeiTooltip tooltip = new JeiTooltip();
            pinnedSource.getTooltip(tooltip);
            replaceIngredientGrid(tooltip, pinnedGrid);

            pinnedGrid.setMousePosition(mouseX, mouseY);
            pinnedRenderer.draw(graphics, tooltip);
            pinnedGrid
                .getTypedIngredientUnderMouse(mouseX, mouseY)
                .ifPresent(ingredient -> drawIngredientTooltip(graphics, mouseX, mouseY, ingredient));
        }

        /**
         * Replaces the first ingredient grid line in place and removes any later ones, so lines
         * [text, grid, grid] become [text, replacement]. When the tooltip has no grid, the
         * replacement is appended at the end.
         */
        protected static void replaceIngredientGrid(JeiTooltip tooltip, TooltipComponent replacementComponent) {
            List<Either<FormattedText, TooltipComponent>> lines = tooltip.getLines();
            Either<FormattedText, TooltipComponent> replacement = Either.right(replacementComponent);
            boolean replaced = false;
            ListIterator<Either<FormattedText, TooltipComponent>> iterator = lines.listIterator();
            while (iterator.hasNext()) {
                Either<FormattedText, TooltipComponent> line = iterator.next();
                boolean ingredientGrid = line
                    .right()
                    .filter(IngredientGridTooltipComponent.class::isInstance)
                    .isPresent();
                if (!ingredientGrid) {
                    continue;
                }
                if (replaced) {
                    iterator.remove();
                    continue;
                }
                iterator.set(replacement);
                replaced = true;
            }
            if (!replaced) {
                lines.add(replacement);
            }
        }

        protected <T> void drawIngredientTooltip(GuiGraphics graphics, int mouseX, int mouseY, ITypedIngredient<T> ingredient) {
            IIngredientType<T> ingredientType = ingredient.getType();
            IIngredientRenderer<T> ingredientRenderer = ingredientManager.getIngredientRenderer(ingredientType);
            JeiTooltip tooltip = new JeiTooltip();
            SafeIngredientUtil.getRichTooltip(tooltip, ingredientManager, ingredientRenderer, ingredient);
            // The pose is pushed and shifted by 600 in depth so this tooltip draws above the
            // pinned one, then popped so later drawing is unaffected.
            PoseStack pose = graphics.m_280168_();
            pose.m_85836_();
            pose.m_252880_(0.0F, 0.0F, 600.0F);
            tooltip.draw(graphics, mouseX, mouseY, ingredient, ingredientRenderer, ingredientManager);
            pose.m_85849_();
        }

        /**
         * With recipes true the focus is the ingredient as an output, showing how to make it;
         * otherwise both its input and catalyst uses are shown together.
         */
        protected <T> void showIngredient(ITypedIngredient<T> ingredient, boolean recipes) {
            IFocusFactory focusFactory = runtime.getJeiHelpers().getFocusFactory();
            if (recipes) {
                runtime.getRecipesGui().show(focusFactory.createFocus(RecipeIngredientRole.OUTPUT, ingredient));
            } else {
                runtime.getRecipesGui().show(
                    List.of(
                        focusFactory.createFocus(RecipeIngredientRole.INPUT, ingredient),
                        focusFactory.createFocus(RecipeIngredientRole.CATALYST, ingredient)
                    )
                );
            }
        }

        /**
         * Needs the same screen and all three pinned parts, so a partly cleared pin never counts.
         */
        protected boolean isPinned(JeiScreen<?> screen) {
            return pinnedScreen == screen && pinnedSource != null && pinnedGrid != null && pinnedRenderer != null;
        }

        /**
         * Any active scrollbar drag is stopped before the grid reference is dropped, so the grid
         * does not keep dragging after the pin is gone.
         */
        protected void clearPinned() {
            if (pinnedGrid != null && draggingScrollbar) {
                pinnedGrid.stopScrollbarDrag();
            }
            pinnedScreen = null;
            pinnedSource = null;
            pinnedGrid = null;
            pinnedRenderer = null;
            draggingScrollbar = false;
        }

        /**
         * Converts the mouse position to gui-relative coordinates and returns the first empty
         * special slot whose 16x16 box contains it. The box includes the left and top edges but
         * not the right and bottom. With gui left 100 and slot x 8, mouse x from 108 up to just
         * below 124 matches.
         */
        protected static Slot findEmptySpecialSlot(JeiScreen<?> screen, double mouseX, double mouseY) {
            double guiX = mouseX - screen.getGuiLeft();
            double guiY = mouseY - screen.getGuiTop();
            List<Slot> slots = screen.m_6262_().f_38839_;
            for (int index = 0; index < slots.size(); index++) {
                Slot slot = slots.get(index);
                if (!isSpecialSlot(screen, index) || slot.m_6657_()) {
                    continue;
                }
                if (guiX >= slot.f_40220_ && guiX < slot.f_40220_ + 16 && guiY >= slot.f_40221_ && guiY < slot.f_40221_ + 16) {
                    return slot;
                }
            }
            return null;
        }

        // Container slot indices, per screen, that show JEI suggestions while empty.
        protected static boolean isSpecialSlot(JeiScreen<?> screen, int index) {
            // Index ranges are inclusive here and in the other blocks using <=; blocks using < end
            // one before the bound, so 36 to 46 means the ten slots 36 through 45. Screens not
            // listed here show no suggestions.
            if (screen instanceof MinerScreen) {
                return index >= 37 && index <= 39;
            }
            if (screen instanceof WindKineticScreen || screen instanceof WaterKineticScreen) {
                return index == 36;
            }
            if (screen instanceof SteamKScreen) {
                return index == 37;
            }
            if (screen instanceof RTHeatScreen) {
                return index >= 36 && index < 42;
            }
            if (screen instanceof ElectricKScreen || screen instanceof ElectricHeatScreen) {
                return index >= 36 && index < 46;
            }
            if (screen instanceof RTGenScreen) {
                return index >= 36 && index < 42;
            }
            if (screen instanceof GeneratorScreen || screen instanceof GeothermalScreen || screen instanceof SemifluidScreen || screen instanceof WaterGenScreen) {
                return index == 37;
            }
            if (screen instanceof SolidHeatScreen || screen instanceof FluidHeatScreen) {
                return index == 36;
            }
            if (screen instanceof AdvMinerScreen) {
                return index == 37;
            }
            if (screen instanceof PatternStoreScreen) {
                return index == 36;
            }
            if (screen instanceof ScannerScreen) {
                return index == 37 || index == 38;
            }
            if (screen instanceof CropHarvestScreen) {
                return index == 52;
            }
            if (screen instanceof CropmatronScreen) {
                return index >= 36 && index <= 50;
            }
            if (screen instanceof CondenserScreen) {
                return index == 37 || index >= 40 && index < 44;
            }
            if (screen instanceof PumpScreen) {
                return index == 37;
            }
            if (screen instanceof ElectrolyzerScreen) {
                return index == 36 || index == 37;
            }
            if (screen instanceof FermenterScreen) {
                return index == 36 || index == 38;
            }
            if (screen instanceof DistillerScreen) {
                return index == 36 || index == 37;
            }
            if (screen instanceof FluidBottlerScreen) {
                return index == 42 || index == 43;
            }
            if (screen instanceof FluidDistScreen) {
                return index == 36;
            }
            if (screen instanceof FluidRegScreen) {
                return index == 37;
            }
            if (screen instanceof HeatXScreen) {
                // The heat exchanger adds a run of ten slots, 43 through 52, to slots 36 and 38.
                return index == 36 || index == 38 || index >= 43 && index < 53;
            }
            if (screen instanceof StirlingKScreen) {
                return index == 36 || index == 38;
            }
            if (screen instanceof MassFabScreen) {
                return index == 36 || index == 38;
            }
            if (screen instanceof ReplicatorScreen) {
                return index == 37;
            }
            return false;
        }
    }
}

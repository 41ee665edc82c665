/*
 * Entry point of the mod. The constructor loads the config, registers content on the mod event
 * bus, adds several game-bus listeners and starts networking and crops, and it leaves the recipe,
 * loot and variant bootstraps to common setup. At runtime the listeners block grindstone use for
 * the mod's energy-holding items. On each datapack sync they also inject a hidden shapeless recipe
 * that turns an industrial diamond into another item, unless a recipe with that id already exists.
 * A shared Random and a valuable-ore table are kept as statics for other code.
 */
package sviluppatore.ic2.core;

import java.util.ArrayList;
import java.util.Random;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.GrindstoneEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;

import sviluppatore.ic2.core.block.ExplosionWhitelist;
import sviluppatore.ic2.core.block.machine.CannerBE;
import sviluppatore.ic2.core.config.IC2Config;
import sviluppatore.ic2.core.crop.IC2Crops;
import sviluppatore.ic2.core.heat.HeatRecipes;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.ScrapBox;
import sviluppatore.ic2.core.item.Upgrade;
import sviluppatore.ic2.core.item.block.Dynamite;
import sviluppatore.ic2.core.network.IC2Network;
import sviluppatore.ic2.core.recipe.HiddenShapeless;
import sviluppatore.ic2.core.resource.Tags;

@Mod(IC2.MOD_ID)
public class IC2 {
    public static final String MOD_ID = "ic2";
    /**
     * Public and non-final, so any code can replace the shared instance.
     */
    public static Random random = new Random();
    public static final ValuableOres VALUABLE_ORES = new ValuableOres();
    /**
     * This id also serves as the duplicate check in onDatapackSync.
     */
    private static final ResourceLocation INDUSTRIAL_DIAMOND_RECIPE_ID = new ResourceLocation(MOD_ID, "industrialdiamond_to_diamond");

    public IC2(FMLJavaModLoadingContext context) {
        IC2Config.load();
        IC2Registries.register(context.getModEventBus());
        Tags.bootstrap();

        context.getModEventBus().addListener(this::commonSetup);

        MinecraftForge.EVENT_BUS.addListener(FurnaceFuels::onFuelBurnTime);

        MinecraftForge.EVENT_BUS.addListener(this::onDatapackSync);

        MinecraftForge.EVENT_BUS.addListener(this::onGrindstonePlace);
        MinecraftForge.EVENT_BUS.addListener(this::onGrindstoneTake);

        ExplosionWhitelist.addWhitelistedBlock(Blocks.f_50752_);

        IC2Network.initialize();
        IC2Crops.init();
    }

    protected void commonSetup(FMLCommonSetupEvent event) {
        // The bootstraps are queued with enqueueWork, which Forge runs on the main thread after
        // parallel setup, and are not run directly inside the event handler.
        event.enqueueWork(() -> {
            IC2Registries.UPGRADE_MODULE.get().registerVariants();

            IC2Crops.registerBaseSeeds();
            HeatRecipes.bootstrap();
            CannerBE.bootstrapRecipes();
            ScrapBox.bootstrap();
            Dynamite.bootstrap();
        });
    }

    protected void onGrindstonePlace(GrindstoneEvent.OnPlaceItem event) {
        // A matching stack in either slot cancels placement, whatever the other slot holds.
        if (isIc2EnergyStack(event.getTopItem()) || isIc2EnergyStack(event.getBottomItem())) {
            event.setCanceled(true);
        }
    }

    protected void onGrindstoneTake(GrindstoneEvent.OnTakeItem event) {
        // The same test is applied when the grindstone result is taken.
        if (isIc2EnergyStack(event.getTopItem()) || isIc2EnergyStack(event.getBottomItem())) {
            event.setCanceled(true);
        }
    }

    /**
     * A stack counts only if its item's registry key lies in this mod's namespace and the stack
     * exposes a Forge energy capability. An item with no registry key fails the test.
     */
    protected static boolean isIc2EnergyStack(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }

        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && IC2.MOD_ID.equals(id.m_135827_()) && stack.getCapability(ForgeCapabilities.ENERGY).isPresent();
    }

    protected void onDatapackSync(OnDatapackSyncEvent event) {
        // Reaches the server's recipe manager through the player list carried by the sync event.
        RecipeManager manager = event.getPlayerList().m_7873_().m_129894_();
        // If a recipe with this id already exists, whether from a datapack or an earlier sync, the
        // manager is left unchanged.
        if (manager.m_44043_(INDUSTRIAL_DIAMOND_RECIPE_ID).isPresent()) return;

        NonNullList<Ingredient> ingredients = NonNullList.m_122779_();
        ingredients.add(Ingredient.m_43929_(IC2Registries.INDUSTRIAL_DIAMOND.get()));
        // The recipe has an empty group, the misc book category, a single industrial-diamond
        // ingredient and a one-item result.
        HiddenShapeless recipe = new HiddenShapeless(new ShapelessRecipe(
                INDUSTRIAL_DIAMOND_RECIPE_ID,
                "",
                CraftingBookCategory.MISC,
                new ItemStack(Items.f_42415_),
                ingredients));

        // Copies the current recipes into a new list, appends the new one and hands the whole list
        // back to the manager, which replaces its contents.
        ArrayList<Recipe<?>> recipes = new ArrayList<>(manager.m_44051_());
        recipes.add(recipe);
        manager.m_44024_(recipes);
    }

    /**
     * Both overloads forward to the shared VALUABLE_ORES table, one for a single item and one for
     * an item tag.
     */
    public static void addValuableOre(ItemLike item, int value) {
        VALUABLE_ORES.register(item, value);
    }

    public static void addValuableOre(TagKey<Item> tag, int value) {
        VALUABLE_ORES.register(tag, value);
    }
}

/*
 * Checks what the mod sets up when the game starts and what its event handlers do afterwards:
 * scrap box drops, dispenser entries, heat exchange data and a menu screen, furnace fuel values,
 * the grindstone refusing energy items, the hidden diamond recipe, valuable ore ratings and the
 * wind simulation of a level. Every test calls Host.get() first so the shared game is started. The
 * tests that change the scrap config or the level data flag restore them in finally, while ores
 * added to IC2.VALUABLE_ORES stay registered for later tests.
 */
package sviluppatore.ic2.core;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.GrindstoneEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.fml.ModLoader;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.Host;
import sviluppatore.ic2.core.config.IC2Config;
import sviluppatore.ic2.core.energy.ItemEnergy;
import sviluppatore.ic2.core.heat.HeatRecipes;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.recipe.HiddenShapeless;
import sviluppatore.ic2.core.recipe.Recipes;

class StartEventsTest {
    @Test
    void startRunsCommonAndClientSetup() {
        Host.get();
        assertFalse(Recipes.scrapboxDrops.getDrops().isEmpty());
        assertTrue(DispenserBlock.f_52661_.containsKey(IC2Registries.SCRAP_BOX.get()));
        assertTrue(DispenserBlock.f_52661_.containsKey(IC2Registries.STICKY_DYNAMITE_ITEM.get()));
        // The heat exchange property for Fluids.f_76195_ in COOLDOWN must output the registered
        // pahoehoe lava source itself, not an equal copy.
        assertSame(IC2Registries.PAHOEHOE_LAVA_SOURCE.get(), HeatRecipes.COOLDOWN.getHeatExchangeProperty(Fluids.f_76195_).outputFluid);
        assertNotNull(MenuScreens.m_96199_(IC2Registries.MACERATOR_MENU.get()));
    }

    @Test
    void furnaceFuels() {
        Host.get();
        assertEquals(3150, ForgeHooks.getBurnTime(new ItemStack(IC2Registries.SCRAP_BOX.get()), RecipeType.f_44108_));
        assertEquals(80, ForgeHooks.getBurnTime(new ItemStack(IC2Registries.RUBBER_SAPLING_ITEM.get()), RecipeType.f_44108_));
        assertEquals(50, ForgeHooks.getBurnTime(new ItemStack(net.minecraft.world.level.block.Blocks.f_50128_), RecipeType.f_44108_));
        // The lava cell must burn exactly as long as Items.f_42448_, whatever that value is.
        int lava = ForgeHooks.getBurnTime(new ItemStack(Items.f_42448_), RecipeType.f_44108_);
        assertTrue(lava > 0);
        assertEquals(lava, ForgeHooks.getBurnTime(new ItemStack(IC2Registries.LAVA_CELL.get()), RecipeType.f_44108_));
        // A lava container counts only in the iron furnace (multi), not in the generator.
        assertEquals(2000, FurnaceFuels.getFuelValue(new ItemStack(IC2Registries.LAVA_CELL.get()), true));
        assertEquals(0, FurnaceFuels.getFuelValue(new ItemStack(IC2Registries.LAVA_CELL.get()), false));
        assertEquals(0, FurnaceFuels.getFuelValue(ItemStack.f_41583_, true));
        // Scrap burns only while the config allows it.
        ItemStack scrap = new ItemStack(IC2Registries.SCRAP.get());
        assertEquals(350, ForgeHooks.getBurnTime(scrap, RecipeType.f_44108_));
        // The config is switched off inside try and back on in finally, so other tests see
        // burnable scrap even if an assertion here fails.
        IC2Config.ALLOW_BURNING_SCRAP.set(false);
        try {
            assertEquals(0, ForgeHooks.getBurnTime(scrap, RecipeType.f_44108_));
            assertEquals(0, FurnaceFuels.getFuelValue(scrap, true));
        } finally {
            IC2Config.ALLOW_BURNING_SCRAP.set(true);
        }
    }

    @Test
    void grindstoneRefusesIc2EnergyItems() {
        Host.get();
        ItemStack battery = new ItemStack(IC2Registries.RE_BATTERY_DISCHARGED.get());
        // post returns true when a handler cancels the event; the battery is the second stack on
        // place and the first on take, so both positions are refused.
        assertTrue(MinecraftForge.EVENT_BUS.post(new GrindstoneEvent.OnPlaceItem(ItemStack.f_41583_, battery)));
        assertTrue(MinecraftForge.EVENT_BUS.post(new GrindstoneEvent.OnTakeItem(battery, ItemStack.f_41583_)));
        // Plain ic2 items and vanilla items pass.
        assertFalse(MinecraftForge.EVENT_BUS.post(new GrindstoneEvent.OnPlaceItem(new ItemStack(IC2Registries.SCRAP.get()), new ItemStack(Items.f_42451_))));
    }

    @Test
    void datapackSyncAddsHiddenIndustrialDiamondRecipeOnce() {
        ModLoader host = Host.get();
        // Read from the server's recipe manager, so the hidden recipe must already be present
        // before any sync event is posted here.
        var manager = host.server.m_129894_();
        ResourceLocation id = new ResourceLocation("ic2", "industrialdiamond_to_diamond");
        Recipe<?> recipe = manager.m_44043_(id).orElseThrow();
        assertInstanceOf(HiddenShapeless.class, recipe);
        assertTrue(recipe.m_5598_());
        assertEquals(Items.f_42415_, recipe.m_8043_(null).m_41720_());
        // Posting one more sync must leave the recipe count unchanged, so the handler adds the
        // recipe only while it is absent.
        int count = manager.m_44051_().size();
        MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(host.server.m_6846_(), host.player));
        assertEquals(count, manager.m_44051_().size());
    }

    @Test
    void valuableOresRateBuiltInAndRegisteredOres() {
        Host.get();
        ValuableOres ores = IC2.VALUABLE_ORES;
        assertEquals(4, ores.getValue(new ItemStack(IC2Registries.URANIUM_ORE.get())));
        assertEquals(2, ores.getValue(new ItemStack(IC2Registries.TIN_ORE.get())));
        assertFalse(ores.isValuable(new ItemStack(Items.f_42398_)));
        // Adding the same item twice keeps the higher value: 2 and then 1 reads back 2.
        IC2.addValuableOre(Items.f_42398_, 2);
        IC2.addValuableOre(Items.f_42398_, 1);
        assertEquals(2, ores.getValue(new ItemStack(Items.f_42398_)));
        TagKey<Item> gems = TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("forge", "ores/tin"));
        // A tag entry covering tin ore gives 7 and outranks the built-in 2; a value of 0 is
        // refused with IllegalArgumentException.
        IC2.addValuableOre(gems, 7);
        assertEquals(7, ores.getValue(new ItemStack(IC2Registries.TIN_ORE.get())));
        assertThrows(IllegalArgumentException.class, () -> IC2.addValuableOre(Items.f_42398_, 0));
    }

    @Test
    void windPerLevelIsReadByTheWindmeter() {
        ModLoader host = Host.get();
        // get must return the same simulation before and after a tick, so the state is kept per
        // level and not rebuilt.
        WindSimulation wind = WindSimulation.get(host.level);
        host.tick(1);
        assertSame(wind, WindSimulation.get(host.level));
        // The fitted height curve is 1 at x1 = sea + (height - sea) / 2 above the bottom and 0 at 9/8 of the height.
        int bottom = host.level.m_141937_(), height = host.level.m_141928_(), sea = host.level.m_5736_() - bottom;
        double peak = wind.getWindAt(bottom + sea + (height - sea) / 2);
        // The peak is compared with 2.4 times windStrength within 3, and the message shows the
        // value read.
        assertEquals(wind.windStrength * 2.4, peak, 3, "" + peak);
        assertEquals(0, wind.getWindAt(bottom + height * 9 / 8), 1e-6);
        // While the level data flag set by m_5565_(true) is on, the wind at the peak height is
        // 1.25 times higher; finally clears the flag again.
        host.level.m_6106_().m_5565_(true);
        try {
            assertEquals(peak * 1.25, wind.getWindAt(bottom + sea + (height - sea) / 2), 1e-6);
        } finally {
            host.level.m_6106_().m_5565_(false);
        }
        ItemStack meter = new ItemStack(IC2Registries.WINDMETER.get());
        ItemEnergy energy = (ItemEnergy) meter.getCapability(ForgeCapabilities.ENERGY).orElse(null);
        // One use of the windmeter charged to 1000 draws 50, leaving 950.
        energy.receiveEnergyIgnoringTransferLimit(1000, false);
        host.player.m_21008_(InteractionHand.MAIN_HAND, meter);
        host.use();
        assertEquals(950, energy.getEnergyStored());
    }
}

/*
 * Tests the mod's recipe types and custom ingredients by parsing them from JSON strings, as a
 * datapack would, and running them on a crafting grid. Grid supplies a 3x3 CraftingContainer,
 * recipe parses a JSON object under the id ic2:test, and energy reads a stack's ItemEnergy
 * capability. The ingredient test also sends each custom ingredient through a network buffer and
 * back, and the last two tests expect a JsonSyntaxException when an ingredient names an unsuitable
 * item.
 */
package sviluppatore.ic2.core;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.crafting.CraftingHelper;
import net.minecraftforge.fml.ModLoader;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.Host;
import sviluppatore.ic2.core.block.wiring.CableType;
import sviluppatore.ic2.core.energy.ItemEnergy;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.reactor.ReactorCondensator;
import sviluppatore.ic2.core.recipe.CableVariantIng;
import sviluppatore.ic2.core.recipe.FluidCellIng;

class RecipeTest {
    /** The 3x3 crafting grid. */
    static class Grid extends SimpleContainer implements CraftingContainer {
        /**
         * Puts the stacks into slots from 0 in order, and slots after the last given stack keep
         * their empty default; slot i is row i / 3, column i % 3, so slot 1 is top middle and slot
         * 4 the centre.
         */
        Grid(ItemStack... stacks) {
            super(9);
            for (int i = 0; i < stacks.length; i++) m_6836_(i, stacks[i]);
        }
    }

    static CraftingRecipe recipe(String json) {
        // The cast throws ClassCastException if the JSON type yields a recipe that is not a
        // CraftingRecipe; every recipe gets the id ic2:test, and each is used on its own.
        return (CraftingRecipe) RecipeManager.m_44045_(new ResourceLocation("ic2", "test"), JsonParser.parseString(json).getAsJsonObject());
    }

    static ItemEnergy energy(ItemStack stack) {
        // orElse(null) gives null for a stack without the energy capability, and callers then fail
        // with a NullPointerException.
        return (ItemEnergy) stack.getCapability(ForgeCapabilities.ENERGY).orElse(null);
    }

    @Test
    void craftingWrappersFromJson() {
        ModLoader host = Host.get();
        // A lava cell as fluid ingredient: it matches, and the drained cell stays in the grid.
        CraftingRecipe fluid = recipe("{\"type\":\"ic2:fluid_shapeless\",\"ingredients\":[{\"type\":\"ic2:fluid_cell\",\"fluid\":\"minecraft:lava\"},{\"item\":\"minecraft:sand\"}],\"result\":{\"item\":\"minecraft:diamond\"}}");
        Grid grid = new Grid(new ItemStack(IC2Registries.LAVA_CELL.get()), new ItemStack(Items.f_41830_));
        assertTrue(fluid.m_5818_(grid, host.level));
        assertEquals(Items.f_42415_, fluid.m_5874_(grid, host.level.m_9598_()).m_41720_());
        // The lava cell in slot 0 leaves an empty cell in the grid, and the sand in slot 1 leaves
        // nothing.
        assertEquals(IC2Registries.EMPTY_CELL.get(), fluid.m_7457_(grid).get(0).m_41720_());
        assertTrue(fluid.m_7457_(grid).get(1).m_41619_());
        // A water cell fails the lava fluid ingredient, so the recipe does not match.
        assertFalse(fluid.m_5818_(new Grid(new ItemStack(IC2Registries.WATER_CELL.get()), new ItemStack(Items.f_41830_)), host.level));

        // The charge of the battery put in goes into the crafted item.
        CraftingRecipe charged = recipe("{\"type\":\"ic2:energy_shaped\",\"pattern\":[\"B\",\"R\"],\"key\":{\"B\":{\"item\":\"ic2:re_battery\"},\"R\":{\"item\":\"minecraft:redstone\"}},\"result\":{\"item\":\"ic2:advanced_re_battery\"}}");
        ItemStack battery = new ItemStack(IC2Registries.RE_BATTERY_DISCHARGED.get());
        // The battery gets a charge of 700, which the crafted advanced battery must carry over
        // unchanged.
        energy(battery).receiveEnergyIgnoringTransferLimit(700, false);
        // Battery in slot 1 and redstone in slot 4 lie one above the other in the middle column,
        // fitting the pattern B over R though the pattern is one column wide.
        Grid shaped = new Grid(ItemStack.f_41583_, battery, ItemStack.f_41583_, ItemStack.f_41583_, new ItemStack(Items.f_42451_));
        assertTrue(charged.m_5818_(shaped, host.level));
        ItemStack result = charged.m_5874_(shaped, host.level.m_9598_());
        assertEquals(IC2Registries.ADVANCED_RE_BATTERY.get(), result.m_41720_());
        assertEquals(700, energy(result).getEnergyStored());
        // For display the battery slot also shows a fully charged battery.
        assertTrue(charged.m_7527_().get(0).m_43908_().length >= 2);

        Recipe<?> hidden = recipe("{\"type\":\"ic2:hidden_shapeless\",\"ingredients\":[{\"item\":\"minecraft:stick\"}],\"result\":{\"item\":\"minecraft:sand\"}}");
        // The hidden_shapeless type must report true from m_5598_.
        assertTrue(hidden.m_5598_());
    }

    @Test
    void customIngredientsMatchExactlyAndSurviveJsonAndNetwork() {
        Host.get();
        // The variant number is read from CableType.GOLD.getItemVariant(), so the JSON matches
        // whatever number the gold type has.
        Ingredient cable = CraftingHelper.getIngredient(JsonParser.parseString("{\"type\":\"ic2:cable_variant\",\"variant\":" + CableType.GOLD.getItemVariant() + "}"), false);
        assertInstanceOf(CableVariantIng.class, cable);
        assertTrue(cable.test(IC2Registries.CABLE_ITEM.get().createStack(CableType.GOLD)));
        assertFalse(cable.test(IC2Registries.CABLE_ITEM.get().createStack(CableType.COPPER)));
        Ingredient boat = CraftingHelper.getIngredient(JsonParser.parseString("{\"type\":\"ic2:boat_variant\",\"variant\":1}"), false);
        assertTrue(boat.test(IC2Registries.IC2_BOAT.get().createStack(1)));
        assertFalse(boat.test(IC2Registries.IC2_BOAT.get().createStack(0)));
        // Damage 0 accepts a new battery and rejects redstone, which is a different item.
        Ingredient damage = CraftingHelper.getIngredient(JsonParser.parseString("{\"type\":\"ic2:damage\",\"item\":\"ic2:re_battery\",\"damage\":0}"), false);
        assertTrue(damage.test(new ItemStack(IC2Registries.RE_BATTERY_DISCHARGED.get())));
        assertFalse(damage.test(new ItemStack(Items.f_42451_)));

        Ingredient heat = CraftingHelper.getIngredient(JsonParser.parseString("{\"type\":\"ic2:reactor_heat\",\"item\":\"ic2:reactor_condensator\",\"heat\":0}"), false);
        ItemStack condensator = new ItemStack(IC2Registries.REACTOR_CONDENSATOR.get());
        assertTrue(heat.test(condensator));
        ((ReactorCondensator) condensator.m_41720_()).setCustomDamage(condensator, 5);
        assertFalse(heat.test(condensator));

        // A fluid ingredient needs the full amount in the container.
        Ingredient bigLava = CraftingHelper.getIngredient(JsonParser.parseString("{\"type\":\"ic2:fluid_cell\",\"fluid\":\"minecraft:lava\",\"amount\":2000}"), false);
        // A lava cell holds less than the 2000 this ingredient demands, so it fails; the
        // ingredient without an amount accepts Items.f_42448_ and rejects an empty cell.
        assertFalse(bigLava.test(new ItemStack(IC2Registries.LAVA_CELL.get())));
        Ingredient lava = CraftingHelper.getIngredient(JsonParser.parseString("{\"type\":\"ic2:fluid_cell\",\"fluid\":\"minecraft:lava\"}"), false);
        assertTrue(lava.test(new ItemStack(Items.f_42448_)));
        assertFalse(lava.test(new ItemStack(IC2Registries.EMPTY_CELL.get())));

        // Sent to a client and written back to JSON under the registered type id.
        for (Ingredient ing : new Ingredient[] {cable, boat, damage, heat, bigLava}) {
            FriendlyByteBuf buf = new FriendlyByteBuf();
            ing.m_43923_(buf);
            Ingredient back = Ingredient.m_43940_(buf);
            assertEquals(ing.getClass(), back.getClass());
            assertEquals(ing.m_43942_(), back.m_43942_());
        }
        // The JSON form keeps the amount of 2000 and the registered type id.
        JsonObject json = bigLava.m_43942_().getAsJsonObject();
        assertEquals("ic2:fluid_cell", json.get("type").getAsString());
        assertEquals(2000, json.get("amount").getAsInt());
        assertInstanceOf(FluidCellIng.class, bigLava);
    }

    @Test
    void reactorHeatIngredientOfAnItemWithoutHeatIsAParseError() {
        // Stone carries no reactor heat, so parsing itself must throw, before any stack is tested.
        assertThrows(JsonSyntaxException.class, () -> CraftingHelper.getIngredient(JsonParser.parseString("{\"type\":\"ic2:reactor_heat\",\"item\":\"minecraft:stone\",\"heat\":0}"), false));
    }

    @Test
    void latheStateIngredientOfAnItemThatIsNoLatheIsAParseError() {
        // Same rule for the lathe_state type: an item that is no lathe is rejected while parsing.
        assertThrows(JsonSyntaxException.class, () -> CraftingHelper.getIngredient(JsonParser.parseString("{\"type\":\"ic2:lathe_state\",\"item\":\"minecraft:stone\",\"state\":0}"), false));
    }
}

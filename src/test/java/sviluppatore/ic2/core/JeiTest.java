/*
 * Loads the mod's JEI plugin into a JeiRegistrations collector built on a fresh JeiRuntime and
 * checks what it registered: categories, macerator, scrap box and lathe recipes, catalysts, a
 * click area, subtype interpreters and extra item stacks. Host.get() runs first in each test
 * because the plugin reads the registries and recipe data of the started game. JeiLayout.of lays a
 * recipe out in its category so its slots can be read by role, which is how inputs and outputs are
 * checked.
 */
package sviluppatore.ic2.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.library.JeiLayout;
import mezz.jei.library.JeiRegistrations;
import mezz.jei.library.JeiRuntime;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.Host;
import sviluppatore.ic2.client.gui.MaceratorScreen;
import sviluppatore.ic2.core.block.wiring.CableType;
import sviluppatore.ic2.core.energy.ItemEnergy;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.integration.jei.IC2JeiPlugin;
import sviluppatore.ic2.integration.jei.JeiRecipes;

class JeiTest {
    @Test
    @SuppressWarnings("unchecked")
    void pluginRegistersCategoriesRecipesCatalystsSubtypesAndClickAreas() {
        Host.get();
        JeiRuntime runtime = new JeiRuntime();
        JeiRegistrations jei = new JeiRegistrations(runtime);
        IC2JeiPlugin plugin = new IC2JeiPlugin();
        jei.load(plugin);
        // Fails as soon as the plugin registers any number of categories other than 14.
        assertEquals(14, jei.categories.size());

        // Macerator recipes come from the synced recipe data; the tin ore recipe shows ore in and two dusts out.
        List<JeiRecipes.MachineRecipe> macerator = jei.getRecipes(IC2JeiPlugin.MACERATOR);
        assertFalse(macerator.isEmpty());
        // The cast is unchecked because categories are stored by recipe type without their recipe
        // class; it holds while MACERATOR maps to a category of MachineRecipe.
        IRecipeCategory<JeiRecipes.MachineRecipe> category = (IRecipeCategory<JeiRecipes.MachineRecipe>) jei.categories.get(IC2JeiPlugin.MACERATOR);
        boolean tin = false;
        for (JeiRecipes.MachineRecipe recipe : macerator) {
            JeiLayout layout = JeiLayout.of(category, recipe);
            // Only the first input and output slots are taken; orElseThrow fails the test for a
            // layout that lacks one of them.
            JeiLayout.Slot in = layout.slots.stream().filter(s -> s.role == RecipeIngredientRole.INPUT).findFirst().orElseThrow();
            JeiLayout.Slot out = layout.slots.stream().filter(s -> s.role == RecipeIngredientRole.OUTPUT).findFirst().orElseThrow();
            // A recipe counts as the tin recipe if any stack of its input slot is tin ore; its
            // first output stack must then be 2 tin dust, and tin records that one was found.
            if (in.stacks.stream().anyMatch(s -> s.m_150930_(IC2Registries.TIN_ORE.get().m_5456_()))) {
                tin = true;
                assertEquals(IC2Registries.TIN_DUST.get(), out.stacks.get(0).m_41720_());
                assertEquals(2, out.stacks.get(0).m_41613_());
            }
        }
        assertTrue(tin);
        assertFalse(jei.getRecipes(IC2JeiPlugin.SCRAP_BOX).isEmpty());
        assertTrue(jei.catalysts.get(IC2JeiPlugin.MACERATOR).stream().anyMatch(s -> s.m_150930_(IC2Registries.MACERATOR_ITEM.get())));
        assertTrue(jei.catalysts.get(RecipeTypes.SMELTING).stream().anyMatch(s -> s.m_150930_(IC2Registries.IRON_FURNACE_ITEM.get())));
        assertTrue(jei.clickAreas.stream().anyMatch(a -> a.screenClass() == MaceratorScreen.class && a.recipeTypes().contains(IC2JeiPlugin.MACERATOR)));

        // Subtypes: each cable variant and a charged battery are their own entries.
        var cable = jei.subtypes.get(IC2Registries.CABLE_ITEM.get());
        // Two stacks of the same item with different cable types must give different subtype ids,
        // otherwise JEI would show them as one entry.
        assertNotEquals(cable.apply(IC2Registries.CABLE_ITEM.get().createStack(CableType.GOLD), UidContext.Ingredient),
                cable.apply(IC2Registries.CABLE_ITEM.get().createStack(CableType.COPPER), UidContext.Ingredient));
        var battery = jei.subtypes.get(IC2Registries.RE_BATTERY_DISCHARGED.get());
        ItemStack charged = new ItemStack(IC2Registries.RE_BATTERY_DISCHARGED.get());
        ((ItemEnergy) charged.getCapability(net.minecraftforge.common.capabilities.ForgeCapabilities.ENERGY).orElse(null)).receiveEnergyIgnoringTransferLimit(1_000_000, false);
        assertNotEquals(battery.apply(charged, UidContext.Ingredient), battery.apply(new ItemStack(IC2Registries.RE_BATTERY_DISCHARGED.get()), UidContext.Ingredient));
        assertFalse(jei.extraItemStacks.isEmpty());

        // Hands the runtime to the plugin and withdraws it again, checking that both callbacks run
        // without throwing.
        plugin.onRuntimeAvailable(runtime);
        plugin.onRuntimeUnavailable();
    }

    @Test
    @SuppressWarnings("unchecked")
    void latheRecipeTakesItsBlankAsAnInput() {
        Host.get();
        JeiRegistrations jei = new JeiRegistrations(new JeiRuntime());
        jei.load(new IC2JeiPlugin());
        // Only the first lathe recipe is checked; get(0) throws if the plugin registered none.
        JeiRecipes.LatheRecipe recipe = jei.getRecipes(IC2JeiPlugin.LATHE).get(0);
        JeiLayout layout = JeiLayout.of((IRecipeCategory<JeiRecipes.LatheRecipe>) jei.categories.get(IC2JeiPlugin.LATHE), recipe);
        JeiLayout.Slot in = layout.slots.stream().filter(s -> s.role == RecipeIngredientRole.INPUT).findFirst().orElseThrow();
        // The recipe's blank must equal, by m_150942_, the first stack of the first input slot.
        assertTrue(ItemStack.m_150942_(recipe.blank(), in.stacks.get(0)));
    }
}

/*
 * Wraps a vanilla ShapelessRecipe the way FluidShapedRecipe wraps a shaped one. Matching, result
 * and grouping come from the delegate; assembly and the ingredient list go through the
 * EnergyShapedRecipe helpers, and leftovers through FluidCellIng.getRemainingItems so fluid cells
 * are drained. The public methods matches, assemble and getRemainingItems hold the logic, and the
 * interface overrides at the end of the class only forward to them. The nested Serializer reuses
 * the vanilla shapeless serializer f_44077_ and wraps its result.
 */
package sviluppatore.ic2.core.recipe;

import com.google.gson.JsonObject;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.Level;

import sviluppatore.ic2.core.init.IC2Registries;

public class FluidShapeless implements CraftingRecipe {

    /**
     * Holds all recipe data and is what the Serializer writes back out.
     */
    protected ShapelessRecipe delegate;

    public FluidShapeless(ShapelessRecipe delegate) {
        this.delegate = delegate;
    }

    /**
     * Matching is left entirely to the delegate, so fluid amounts are checked only if the
     * delegate's ingredients check them.
     */
    public boolean matches(CraftingContainer container, Level level) {
        return this.delegate.m_5818_(container, level);
    }

    public ItemStack assemble(CraftingContainer container, RegistryAccess access) {
        // Shapeless recipes go through the same energy assembly helper that the shaped wrappers
        // use.
        return EnergyShapedRecipe.assembleWithEnergy(this.delegate, container, access);
    }

    @Override
    public boolean m_8004_(int width, int height) {
        return this.delegate.m_8004_(width, height);
    }

    @Override
    public ItemStack m_8043_(RegistryAccess access) {
        return this.delegate.m_8043_(access);
    }

    public NonNullList<ItemStack> getRemainingItems(CraftingContainer container) {
        // Uses the delegate's unexpanded ingredients, so FluidCellIng instances are seen as
        // declared.
        return FluidCellIng.getRemainingItems(container, this.delegate.m_7527_());
    }

    @Override
    public NonNullList<Ingredient> m_7527_() {
        // The exposed list has the energy variants expanded, while leftover handling uses the raw
        // list.
        return EnergyShapedRecipe.expandEnergyVariants(this.delegate.m_7527_());
    }

    @Override
    public String m_6076_() {
        return this.delegate.m_6076_();
    }

    @Override
    public boolean m_142505_() {
        return this.delegate.m_142505_();
    }

    @Override
    public ResourceLocation m_6423_() {
        return this.delegate.m_6423_();
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        // Reports the fluid shapeless serializer so syncing goes through the Serializer below.
        return IC2Registries.FLUID_SHAPELESS_RECIPE_SERIALIZER.get();
    }

    @Override
    public RecipeType<?> m_6671_() {
        return RecipeType.f_44107_;
    }

    @Override
    public CraftingBookCategory m_245232_() {
        return this.delegate.m_245232_();
    }

    @Override
    public NonNullList<ItemStack> m_7457_(CraftingContainer container) {
        // Forwards to the public method so leftovers have a single implementation.
        return getRemainingItems(container);
    }

    @Override
    public ItemStack m_5874_(CraftingContainer container, RegistryAccess access) {
        return assemble(container, access);
    }

    @Override
    public boolean m_5818_(CraftingContainer container, Level level) {
        return matches(container, level);
    }

    public static class Serializer implements RecipeSerializer<FluidShapeless> {

        @Override
        public FluidShapeless m_6729_(ResourceLocation id, JsonObject json) {
            // Parses the vanilla shapeless JSON and wraps the result; no extra keys are read.
            return new FluidShapeless(RecipeSerializer.f_44077_.m_6729_(id, json));
        }

        @Override
        public FluidShapeless m_8005_(ResourceLocation id, FriendlyByteBuf buffer) {
            return new FluidShapeless(RecipeSerializer.f_44077_.m_8005_(id, buffer));
        }

        @Override
        public void m_6178_(FriendlyByteBuf buffer, FluidShapeless recipe) {
            // Writes only the delegate, so m_8005_ can read it back with the same vanilla
            // serializer.
            RecipeSerializer.f_44077_.m_6178_(buffer, recipe.delegate);
        }
    }
}

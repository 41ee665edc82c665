/*
 * Wraps a vanilla ShapedRecipe and forwards matching, shape size, result, group, id and category
 * to it. Assembly goes through EnergyShapedRecipe.assembleWithEnergy, and the ingredient list is
 * passed through EnergyShapedRecipe.expandEnergyVariants. m_5598_ always returns true, whatever
 * the delegate's own value. The nested Serializer reads and writes with the vanilla shaped
 * serializer f_44076_ and wraps the result, so the data format equals the vanilla shaped format.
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
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.crafting.IShapedRecipe;

import sviluppatore.ic2.core.init.IC2Registries;

/**
 * Shaped crafting recipe that is marked as special, so it is hidden from the recipe book.
 */
public class HiddenShapedRecipe implements CraftingRecipe, IShapedRecipe<CraftingContainer> {

    /**
     * Set only by the constructor; every forwarded call and the Serializer's write use this
     * instance.
     */
    protected ShapedRecipe delegate;

    public HiddenShapedRecipe(ShapedRecipe delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean m_5818_(CraftingContainer container, Level level) {
        return this.delegate.m_5818_(container, level);
    }

    @Override
    public ItemStack m_5874_(CraftingContainer container, RegistryAccess access) {
        // The result is built by the energy helper from the delegate and the grid rather than by
        // the delegate alone.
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

    @Override
    public NonNullList<Ingredient> m_7527_() {
        // The exposed ingredients are the delegate's list after energy-variant expansion.
        return EnergyShapedRecipe.expandEnergyVariants(this.delegate.m_7527_());
    }

    @Override
    public String m_6076_() {
        return this.delegate.m_6076_();
    }

    @Override
    public boolean m_5598_() {
        // A constant true, so the delegate's own value for this flag never reaches callers.
        return true;
    }

    @Override
    public ResourceLocation m_6423_() {
        return this.delegate.m_6423_();
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        // Must name the hidden shaped serializer so that recipe sync rebuilds this wrapper rather
        // than a plain shaped recipe.
        return IC2Registries.HIDDEN_SHAPED_RECIPE_SERIALIZER.get();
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
    public int getRecipeWidth() {
        // Forge's IShapedRecipe reads the grid size from here, taken from the delegate.
        return this.delegate.m_44220_();
    }

    @Override
    public int getRecipeHeight() {
        return this.delegate.m_44221_();
    }

    public static class Serializer implements RecipeSerializer<HiddenShapedRecipe> {

        @Override
        public HiddenShapedRecipe m_6729_(ResourceLocation id, JsonObject json) {
            // Parses the vanilla shaped JSON; the wrapper adds no keys of its own.
            return new HiddenShapedRecipe(RecipeSerializer.f_44076_.m_6729_(id, json));
        }

        @Override
        public HiddenShapedRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buffer) {
            return new HiddenShapedRecipe(RecipeSerializer.f_44076_.m_8005_(id, buffer));
        }

        @Override
        public void m_6178_(FriendlyByteBuf buffer, HiddenShapedRecipe recipe) {
            // Writes only the delegate, matching what m_8005_ reads.
            RecipeSerializer.f_44076_.m_6178_(buffer, recipe.delegate);
        }
    }
}

/*
 * Wraps a vanilla shapeless crafting recipe the same way EnergyShapedRecipe wraps a shaped one.
 * Matching and remaining items come from the delegate, and assembling and the ingredient list use
 * EnergyShapedRecipe's static helpers to carry the summed input charge into the result and to add
 * charged display variants. The Serializer reuses the vanilla shapeless serializer and only wraps
 * or unwraps the delegate.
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
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.Level;

import sviluppatore.ic2.core.init.IC2Registries;

public class EnergyShapeless implements CraftingRecipe {
   /**
    * Supplies ingredient matching regardless of grid position; this class adds no checks of its
    * own.
    */
   protected ShapelessRecipe delegate;

   public EnergyShapeless(ShapelessRecipe delegate) {
      this.delegate = delegate;
   }

   public boolean matches(CraftingContainer container, Level level) {
      return this.delegate.m_5818_(container, level);
   }

   public ItemStack assemble(CraftingContainer container, RegistryAccess registryAccess) {
      // Uses the same energy summing and int cap as the shaped recipe.
      return EnergyShapedRecipe.assembleWithEnergy(this.delegate, container, registryAccess);
   }

   public boolean m_8004_(int width, int height) {
      return this.delegate.m_8004_(width, height);
   }

   public ItemStack m_8043_(RegistryAccess registryAccess) {
      return this.delegate.m_8043_(registryAccess);
   }

   public NonNullList<ItemStack> getRemainingItems(CraftingContainer container) {
      return this.delegate.m_7457_(container);
   }

   public NonNullList<Ingredient> m_7527_() {
      // Display ingredients gain charged variants, while getBaseIngredients returns the delegate's
      // list unchanged.
      return EnergyShapedRecipe.expandEnergyVariants(this.delegate.m_7527_());
   }

   public NonNullList<Ingredient> getBaseIngredients() {
      return this.delegate.m_7527_();
   }

   public String m_6076_() {
      return this.delegate.m_6076_();
   }

   public boolean m_271738_() {
      return this.delegate.m_271738_();
   }

   public boolean m_142505_() {
      return this.delegate.m_142505_();
   }

   public ResourceLocation m_6423_() {
      return this.delegate.m_6423_();
   }

   public RecipeSerializer<?> m_7707_() {
      return (RecipeSerializer)IC2Registries.ENERGY_SHAPELESS_RECIPE_SERIALIZER.get();
   }

   public RecipeType<?> m_6671_() {
      // The same recipe type that EnergyShapedRecipe returns.
      return RecipeType.f_44107_;
   }

   public CraftingBookCategory m_245232_() {
      return this.delegate.m_245232_();
   }

   /**
    * The crafting recipe type's CraftingContainer methods forward to the ones above.
    */
   public NonNullList<ItemStack> m_7457_(CraftingContainer container) {
      return this.getRemainingItems(container);
   }

   public ItemStack m_5874_(CraftingContainer container, RegistryAccess access) {
      return this.assemble(container, access);
   }

   public boolean m_5818_(CraftingContainer container, Level level) {
      return this.matches(container, level);
   }

   public static class Serializer implements RecipeSerializer<EnergyShapeless> {
      public EnergyShapeless m_6729_(ResourceLocation id, JsonObject json) {
         // The vanilla shapeless serializer parses everything, and the result is only wrapped.
         return new EnergyShapeless(RecipeSerializer.f_44077_.m_6729_(id, json));
      }

      public EnergyShapeless m_8005_(ResourceLocation id, FriendlyByteBuf buffer) {
         return new EnergyShapeless(RecipeSerializer.f_44077_.m_8005_(id, buffer));
      }

      public void m_6178_(FriendlyByteBuf buffer, EnergyShapeless recipe) {
         // Only the delegate is written, so buffer data looks the same as a plain shapeless
         // recipe's.
         RecipeSerializer.f_44077_.m_6178_(buffer, recipe.delegate);
      }
   }
}

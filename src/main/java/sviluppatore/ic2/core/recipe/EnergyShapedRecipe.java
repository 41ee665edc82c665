/*
 * Wraps a vanilla shaped crafting recipe and passes matching, layout and remaining items to it,
 * changing two things. Assembling sums the energy held by energy-storing inputs and loads it into
 * the crafted item. The ingredient list gains a fully charged copy next to each chargeable stack.
 * Both helpers are static, so the shapeless wrapper shares them, and the Serializer reuses the
 * vanilla shaped serializer and only wraps or unwraps the delegate.
 */
package sviluppatore.ic2.core.recipe;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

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
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.crafting.IShapedRecipe;

import sviluppatore.ic2.core.energy.ItemEnergy;
import sviluppatore.ic2.core.init.IC2Registries;

public class EnergyShapedRecipe implements CraftingRecipe, IShapedRecipe<CraftingContainer> {
   /**
    * Supplies all matching, layout and grouping behaviour, so this class never checks the grid
    * itself.
    */
   protected ShapedRecipe delegate;

   public EnergyShapedRecipe(ShapedRecipe delegate) {
      this.delegate = delegate;
   }

   public boolean m_5818_(CraftingContainer container, Level level) {
      return this.delegate.m_5818_(container, level);
   }

   public ItemStack m_5874_(CraftingContainer container, RegistryAccess registryAccess) {
      return assembleWithEnergy(this.delegate, container, registryAccess);
   }

   public boolean m_8004_(int width, int height) {
      return this.delegate.m_8004_(width, height);
   }

   public ItemStack m_8043_(RegistryAccess registryAccess) {
      return this.delegate.m_8043_(registryAccess);
   }

   public NonNullList<ItemStack> m_7457_(CraftingContainer container) {
      return this.delegate.m_7457_(container);
   }

   public NonNullList<Ingredient> m_7527_() {
      // This expanded list is for display, while getBaseIngredients gives the delegate's list
      // unchanged.
      return expandEnergyVariants(this.delegate.m_7527_());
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
      return (RecipeSerializer)IC2Registries.ENERGY_SHAPED_RECIPE_SERIALIZER.get();
   }

   public RecipeType<?> m_6671_() {
      return RecipeType.f_44107_;
   }

   public CraftingBookCategory m_245232_() {
      return this.delegate.m_245232_();
   }

   public int getRecipeWidth() {
      return this.delegate.m_44220_();
   }

   public int getRecipeHeight() {
      return this.delegate.m_44221_();
   }

   // Transfers the summed charge of all energy-storing inputs into the crafted result
   public static ItemStack assembleWithEnergy(CraftingRecipe delegate, CraftingContainer container, RegistryAccess registryAccess) {
      // The delegate builds the result first; an empty result is returned at once and no energy is
      // read.
      ItemStack result = delegate.m_5874_(container, registryAccess);
      if (result.m_41619_()) {
         return result;
      } else {
         long charge = 0L;

         for(int slot = 0; slot < container.m_6643_(); ++slot) {
            ItemStack input = container.m_8020_(slot);
            if (!input.m_41619_()) {
               // Only energy capabilities that are ItemEnergy instances count; other
               // implementations are ignored.
               ItemEnergy storage = input.getCapability(ForgeCapabilities.ENERGY).resolve().filter(ItemEnergy.class::isInstance).map(ItemEnergy.class::cast).orElse(null);
               if (storage != null) {
                  // Negative stored values add nothing; the sum uses a long so adding several
                  // large charges cannot wrap.
                  charge += (long)Math.max(0, storage.getEnergyStored());
                  // The total is capped at the int maximum, for example inputs of 1,500,000,000
                  // and 1,000,000,000 give 2,147,483,647, and the remaining slots are not read.
                  if (charge >= 2147483647L) {
                     charge = 2147483647L;
                     break;
                  }
               }
            }
         }

         // Without any stored energy the result is returned as the delegate built it.
         if (charge <= 0L) {
            return result;
         } else {
            ItemEnergy outputStorage = result.getCapability(ForgeCapabilities.ENERGY).resolve().filter(ItemEnergy.class::isInstance).map(ItemEnergy.class::cast).orElse(null);
            // The charge goes in without regard to the per-transfer limit; a result with no
            // ItemEnergy storage, or one that cannot receive, simply gets no energy.
            if (outputStorage != null && outputStorage.canReceive()) {
               outputStorage.receiveEnergyIgnoringTransferLimit(charge, false);
            }

            return result;
         }
      }
   }

   // Adds a fully charged variant next to each energy-storing ingredient stack
   public static NonNullList<Ingredient> expandEnergyVariants(NonNullList<Ingredient> source) {
      // Each source ingredient yields exactly one ingredient, so positions and count stay as in
      // the source.
      NonNullList<Ingredient> result = NonNullList.m_122779_();
      Iterator iterator = source.iterator();

      while(true) {
         while(iterator.hasNext()) {
            Ingredient ingredient = (Ingredient)iterator.next();
            ItemStack[] stacks = ingredient.m_43908_();
            if (stacks.length == 0) {
               // Ingredients with no stacks are kept as they are because there is nothing to
               // expand.
               result.add(ingredient);
            } else {
               List<ItemStack> variants = new ArrayList(stacks.length * 2);
               boolean expanded = false;
               ItemStack[] stackArray = stacks;
               int length = stacks.length;

               for(int i = 0; i < length; ++i) {
                  ItemStack stack = stackArray[i];
                  ItemStack base = stack.m_41777_();
                  // Variants use a count of one, whatever the source stack's count was.
                  base.m_41764_(1);
                  ItemStack charged = createChargedVariant(base);
                  if (charged != null) {
                     // The charged copy goes just before its base, for example stacks A and B with
                     // only A chargeable give A charged, A, B.
                     variants.add(charged);
                     expanded = true;
                  }

                  variants.add(base);
               }

               // If no stack could be charged the original ingredient object is kept, so its own
               // test logic, such as DamageIng's, still applies.
               result.add(expanded ? Ingredient.m_43921_(variants.stream()) : ingredient);
            }
         }

         return result;
      }
   }

   /**
    * Returns null unless the copy has ItemEnergy storage with a positive maximum that can receive
    * and still holds energy after filling.
    */
   protected static ItemStack createChargedVariant(ItemStack base) {
      ItemStack charged = base.m_41777_();
      ItemEnergy itemStorage = charged.getCapability(ForgeCapabilities.ENERGY).resolve().filter(ItemEnergy.class::isInstance).map(ItemEnergy.class::cast).orElse(null);
      if (itemStorage != null && itemStorage.getMaxEnergyStored() > 0 && itemStorage.canReceive()) {
         // An unbounded amount is offered so the storage fills to whatever it accepts.
         itemStorage.receiveEnergyIgnoringTransferLimit(Double.POSITIVE_INFINITY, false);
         return itemStorage.getEnergyStored() <= 0 ? null : charged;
      } else {
         return null;
      }
   }

   public static class Serializer implements RecipeSerializer<EnergyShapedRecipe> {
      public EnergyShapedRecipe m_6729_(ResourceLocation id, JsonObject json) {
         // The vanilla shaped serializer handles all JSON and buffer parsing, and the result is
         // only wrapped.
         return new EnergyShapedRecipe(RecipeSerializer.f_44076_.m_6729_(id, json));
      }

      public EnergyShapedRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buffer) {
         return new EnergyShapedRecipe(RecipeSerializer.f_44076_.m_8005_(id, buffer));
      }

      public void m_6178_(FriendlyByteBuf buffer, EnergyShapedRecipe recipe) {
         // Only the delegate is written, so the wire format matches a plain shaped recipe.
         RecipeSerializer.f_44076_.m_6178_(buffer, recipe.delegate);
      }
   }
}

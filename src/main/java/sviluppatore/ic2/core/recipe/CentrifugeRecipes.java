/*
 * Holds a list of entries that each map an input ingredient, a minimum input count and a required
 * heat to one to three result stacks. The nested Serializer builds the recipe from JSON, silently
 * dropping malformed entries, or from a network buffer, and writes it back in the same field
 * order. Lookups scan the entries in stored order, and any entry whose input
 * RecipeItems.availableInput rejects at that moment is skipped. Entries and result lists are
 * copied when they come in and when they go out, so callers never share the stored objects.
 */
package sviluppatore.ic2.core.recipe;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.crafting.CraftingHelper;

import sviluppatore.ic2.core.init.IC2Registries;

public class CentrifugeRecipes implements Recipe<Container> {
   protected ResourceLocation id;
   /**
    * Kept in JSON order, which decides which entry wins when inputs overlap; only reached directly
    * by this class and its subclasses.
    */
   protected CentrifugeRecipes.Entry[] entries;

   public CentrifugeRecipes(ResourceLocation id, CentrifugeRecipes.Entry[] entries) {
      this.id = id;
      // Copying each entry here means later changes to the caller's array or result lists cannot
      // alter this recipe.
      this.entries = copyEntries(entries);
   }

   public int getEntryCount() {
      // Counts only entries whose input is currently available, so it can be lower than the stored
      // array length.
      return this.activeEntries().size();
   }

   public CentrifugeRecipes.Entry getEntry(int index) {
      // The index refers to the filtered list from activeEntries, not the stored array, and an
      // index outside it throws.
      return this.activeEntries().get(index).copy();
   }

   // Entries whose input is currently available
   protected List<CentrifugeRecipes.Entry> activeEntries() {
      // Rebuilt on every call rather than cached, so availability is checked again each time.
      List<CentrifugeRecipes.Entry> available = new ArrayList(this.entries.length);
      CentrifugeRecipes.Entry[] allEntries = this.entries;
      int length = allEntries.length;

      for(int i = 0; i < length; ++i) {
         CentrifugeRecipes.Entry entry = allEntries[i];
         if (RecipeItems.availableInput(entry.input)) {
            available.add(entry);
         }
      }

      return available;
   }

   public CentrifugeRecipes.Entry findEntry(ItemStack input) {
      // Returns a copy of the first matching available entry, or null when none matches.
      CentrifugeRecipes.Entry entry = this.findEntryInternal(input);
      return entry == null ? null : entry.copy();
   }

   public boolean m_5818_(Container container, Level level) {
      // True only when the container has at least one slot and the stack in slot 0 matches an
      // available entry.
      return container.m_6643_() > 0 && this.findEntryInternal(container.m_8020_(0)) != null;
   }

   public ItemStack m_5874_(Container container, RegistryAccess registryAccess) {
      if (container.m_6643_() <= 0) {
         return ItemStack.f_41583_;
      } else {
         CentrifugeRecipes.Entry entry = this.findEntryInternal(container.m_8020_(0));
         // Only the first result of the matched entry is returned, as a copy; the other results
         // are not included.
         return entry == null ? ItemStack.f_41583_ : entry.results.get(0).m_41777_();
      }
   }

   public boolean m_8004_(int width, int height) {
      // Any grid with at least one cell is accepted, for example 1x1 gives 1 and passes, 0x3 gives
      // 0 and fails.
      return width * height >= 1;
   }

   public ItemStack m_8043_(RegistryAccess registryAccess) {
      return ItemStack.f_41583_;
   }

   public NonNullList<Ingredient> m_7527_() {
      // Lists one ingredient per available entry, in stored order, with duplicates kept.
      NonNullList<Ingredient> ingredients = NonNullList.m_122779_();
      Iterator iterator = this.activeEntries().iterator();

      while(iterator.hasNext()) {
         CentrifugeRecipes.Entry entry = (CentrifugeRecipes.Entry)iterator.next();
         ingredients.add(entry.input);
      }

      return ingredients;
   }

   public ResourceLocation m_6423_() {
      return this.id;
   }

   public RecipeSerializer<?> m_7707_() {
      return (RecipeSerializer)IC2Registries.THERMAL_CENTRIFUGE_RECIPE_SET_SERIALIZER.get();
   }

   public RecipeType<?> m_6671_() {
      return (RecipeType)IC2Registries.THERMAL_CENTRIFUGE_RECIPE_SET_TYPE.get();
   }

   /**
    * The first entry in array order that matches wins, for example if entries 0 and 2 both accept
    * the stack, entry 0 is returned and entry 2 is never reached.
    */
   protected CentrifugeRecipes.Entry findEntryInternal(ItemStack input) {
      CentrifugeRecipes.Entry[] allEntries = this.entries;
      int length = allEntries.length;

      for(int i = 0; i < length; ++i) {
         CentrifugeRecipes.Entry entry = allEntries[i];
         if (entry.matches(input) && RecipeItems.availableInput(entry.input)) {
            return entry;
         }
      }

      return null;
   }

   protected static CentrifugeRecipes.Entry[] copyEntries(CentrifugeRecipes.Entry[] source) {
      // Entry.copy rebuilds each entry with its own result list, while the Ingredient object is
      // shared.
      CentrifugeRecipes.Entry[] copy = new CentrifugeRecipes.Entry[source.length];

      for(int i = 0; i < source.length; ++i) {
         copy[i] = source[i].copy();
      }

      return copy;
   }

   protected static NonNullList<ItemStack> copyResults(NonNullList<ItemStack> source) {
      NonNullList<ItemStack> copy = NonNullList.m_122779_();
      Iterator iterator = source.iterator();

      while(iterator.hasNext()) {
         ItemStack stack = (ItemStack)iterator.next();
         copy.add(stack.m_41777_());
      }

      return copy;
   }

   public static class Serializer implements RecipeSerializer<CentrifugeRecipes> {
      public CentrifugeRecipes m_6729_(ResourceLocation id, JsonObject json) {
         // A missing or non-array "recipes" field gives a recipe with zero entries rather than an
         // error.
         JsonElement recipesElement = json.get("recipes");
         if (recipesElement != null && recipesElement.isJsonArray()) {
            List<CentrifugeRecipes.Entry> entries = new ArrayList();
            Iterator elementIterator = recipesElement.getAsJsonArray().iterator();

            while(elementIterator.hasNext()) {
               JsonElement element = (JsonElement)elementIterator.next();
               if (element.isJsonObject()) {
                  JsonObject entryObject = element.getAsJsonObject();
                  if (entryObject.has("input") && entryObject.has("results")) {
                     // Any RuntimeException while reading one entry drops just that entry and
                     // parsing moves on to the next.
                     try {
                        Ingredient input = Ingredient.m_288218_(entryObject.get("input"), false);
                        if (!RecipeItems.canLoadInput(entryObject.get("input"), input)) {
                           continue;
                        }

                        // Defaults are an input count of 1 and zero heat when the keys are absent.
                        int inputCount = GsonHelper.m_13824_(entryObject, "input_count", 1);
                        int heatRequired = GsonHelper.m_13824_(entryObject, "heat_required", 0);
                        // Entries with a count of zero or less, or negative heat, are dropped.
                        if (inputCount <= 0 || heatRequired < 0) {
                           continue;
                        }

                        JsonElement resultsElement = entryObject.get("results");
                        if (resultsElement == null || !resultsElement.isJsonArray()) {
                           continue;
                        }

                        // Between one and three outputs per entry
                        JsonArray resultsArray = resultsElement.getAsJsonArray();
                        if (resultsArray.size() < 1 || resultsArray.size() > 3) {
                           continue;
                        }

                        NonNullList<ItemStack> results = NonNullList.m_122779_();
                        // A single bad result, either not an object or rejected by
                        // RecipeItems.availableOutput, discards the whole entry rather than
                        // keeping its other results.
                        boolean valid = true;
                        Iterator resultIterator = resultsArray.iterator();

                        while(resultIterator.hasNext()) {
                           JsonElement resultElement = (JsonElement)resultIterator.next();
                           if (!resultElement.isJsonObject()) {
                              valid = false;
                              break;
                           }

                           ItemStack result = CraftingHelper.getItemStack(resultElement.getAsJsonObject(), true, true);
                           if (!RecipeItems.availableOutput(resultElement.getAsJsonObject(), result)) {
                              valid = false;
                              break;
                           }

                           results.add(result);
                        }

                        if (valid) {
                           entries.add(new CentrifugeRecipes.Entry(input, inputCount, heatRequired, results));
                        }
                     } catch (RuntimeException ignored) {
                     }
                  }
               }
            }

            return new CentrifugeRecipes(id, entries.toArray((size) -> {
               return new CentrifugeRecipes.Entry[size];
            }));
         } else {
            return new CentrifugeRecipes(id, new CentrifugeRecipes.Entry[0]);
         }
      }

      public CentrifugeRecipes m_8005_(ResourceLocation id, FriendlyByteBuf buffer) {
         // Fields are read in exactly the order m_6178_ writes them; changing one side without the
         // other corrupts everything that follows in the buffer.
         int count = buffer.m_130242_();
         CentrifugeRecipes.Entry[] entries = new CentrifugeRecipes.Entry[count];

         for(int i = 0; i < count; ++i) {
            Ingredient input = Ingredient.m_43940_(buffer);
            int inputCount = buffer.m_130242_();
            int heatRequired = buffer.m_130242_();
            // The result count travels as a single unsigned byte, which is enough because JSON
            // loading keeps it between one and three.
            int resultCount = buffer.readUnsignedByte();
            NonNullList<ItemStack> results = NonNullList.m_122779_();

            for(int j = 0; j < resultCount; ++j) {
               results.add(buffer.m_130267_());
            }

            entries[i] = new CentrifugeRecipes.Entry(input, inputCount, heatRequired, results);
         }

         return new CentrifugeRecipes(id, entries);
      }

      public void m_6178_(FriendlyByteBuf buffer, CentrifugeRecipes recipe) {
         // Only entries that pass activeEntries at send time are written, so the receiver gets the
         // filtered list.
         List<CentrifugeRecipes.Entry> entries = recipe.activeEntries();
         buffer.m_130130_(entries.size());
         Iterator entryIterator = entries.iterator();

         while(entryIterator.hasNext()) {
            CentrifugeRecipes.Entry entry = (CentrifugeRecipes.Entry)entryIterator.next();
            entry.input.m_43923_(buffer);
            buffer.m_130130_(entry.inputCount);
            buffer.m_130130_(entry.heatRequired);
            buffer.writeByte(entry.results.size());
            Iterator resultIterator = entry.results.iterator();

            while(resultIterator.hasNext()) {
               ItemStack result = (ItemStack)resultIterator.next();
               buffer.m_130055_(result);
            }
         }

      }
   }

   /**
    * One input-to-results mapping, with the input count and heat required; its result list is
    * private to each instance.
    */
   public static class Entry {
      protected Ingredient input;
      protected int inputCount;
      protected int heatRequired;
      protected NonNullList<ItemStack> results;

      public Entry(Ingredient input, int inputCount, int heatRequired, NonNullList<ItemStack> results) {
         this.input = input;
         this.inputCount = inputCount;
         this.heatRequired = heatRequired;
         // The list is copied so the entry does not share stack objects with its caller.
         this.results = CentrifugeRecipes.copyResults(results);
      }

      public Ingredient getInput() {
         return this.input;
      }

      public int getInputCount() {
         return this.inputCount;
      }

      public int getHeatRequired() {
         return this.heatRequired;
      }

      public NonNullList<ItemStack> getResults() {
         // Returns a fresh copy each time, so changes made by callers do not reach the stored
         // results.
         return CentrifugeRecipes.copyResults(this.results);
      }

      public boolean matches(ItemStack stack) {
         // Both the stack size from m_41613_ and the ingredient test must pass, for example with
         // an input count of 4 a stack of 3 fails even if the item matches.
         return stack.m_41613_() >= this.inputCount && this.input.test(stack);
      }

      protected CentrifugeRecipes.Entry copy() {
         return new CentrifugeRecipes.Entry(this.input, this.inputCount, this.heatRequired, this.results);
      }
   }
}

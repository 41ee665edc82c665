/*
 * Holds a recipe made of several entries, each pairing an input ingredient with one or two result
 * stacks, and answers lookups by testing an item stack against those entries in array order. The
 * serializer builds the recipe either from a "recipes" array of entry objects or from one entry
 * written at the top level, and drops any entry that fails to parse. Availability through
 * RecipeItems.availableInput is checked on every call rather than once at load. Entry counts,
 * index lookups, ingredient lists and network writes therefore see only entries whose input is
 * available at that moment. Entries are copied when stored and when handed out, so callers never
 * share a stored entry's results list.
 */
package sviluppatore.ic2.core.recipe;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.crafting.CraftingHelper;

import sviluppatore.ic2.core.init.IC2Registries;

public class BlastFurnaceRecipe implements Recipe<Container> {
    protected ResourceLocation id;
    /**
     * Kept in load order, and that order decides which entry wins when several inputs accept the
     * same stack, because findEntryInternal returns the first match.
     */
    protected Entry[] entries;

    public BlastFurnaceRecipe(ResourceLocation id, Entry[] entries) {
        this.id = id;
        // Each entry is copied, so later changes to the caller's array or entries do not reach
        // this recipe.
        this.entries = copyEntries(entries);
    }

    /**
     * Counts only entries whose input passes RecipeItems.availableInput, so this can be smaller
     * than the number loaded.
     */
    public int getEntryCount() {
        return activeEntries().size();
    }

    /**
     * Indexes the filtered list, not the raw array. With entries A, B, C where B is unavailable,
     * index 1 returns a copy of C. An index outside the filtered size throws from List.get.
     */
    public Entry getEntry(int index) {
        return activeEntries().get(index).copy();
    }

    /**
     * A new list is built on each call, so it reflects availability at the time of the call, and
     * changing it leaves the stored array untouched.
     */
    protected List<Entry> activeEntries() {
        List<Entry> available = new ArrayList<>(entries.length);
        for (Entry entry : entries) {
            if (RecipeItems.availableInput(entry.input)) {
                available.add(entry);
            }
        }
        return available;
    }

    /**
     * Returns null when no available entry accepts the stack; otherwise it returns a copy, so the
     * caller cannot alter the stored results list.
     */
    public Entry findEntry(ItemStack input) {
        Entry entry = findEntryInternal(input);
        return entry == null ? null : entry.copy();
    }

    @Override
    public boolean m_5818_(Container container, Level level) {
        // Only index 0 of the container is examined, and the size check keeps an empty container
        // from being read at index 0.
        return container.m_6643_() > 0 && findEntryInternal(container.m_8020_(0)) != null;
    }

    @Override
    public ItemStack m_5874_(Container container, RegistryAccess registryAccess) {
        if (container.m_6643_() <= 0) {
            return ItemStack.f_41583_;
        }

        Entry entry = findEntryInternal(container.m_8020_(0));
        // Only the first result of the matching entry is returned here; a second result is
        // reachable only through the entry's getResults. parseEntry rejects empty result arrays.
        return entry == null ? ItemStack.f_41583_ : entry.results.get(0).m_41777_();
    }

    @Override
    public boolean m_8004_(int width, int height) {
        // Any grid with at least one cell is accepted, which fits the single input position read
        // above.
        return width * height >= 1;
    }

    @Override
    public ItemStack m_8043_(RegistryAccess registryAccess) {
        // No fixed result is reported here, because the result is chosen per matching entry.
        return ItemStack.f_41583_;
    }

    @Override
    public NonNullList<Ingredient> m_7527_() {
        // Lists one ingredient per available entry in array order, so an input used by two entries
        // appears twice.
        NonNullList<Ingredient> ingredients = NonNullList.m_122779_();
        for (Entry entry : activeEntries()) {
            ingredients.add(entry.input);
        }
        return ingredients;
    }

    @Override
    public ResourceLocation m_6423_() {
        return this.id;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return IC2Registries.BLAST_FURNACE_RECIPE_SERIALIZER.get();
    }

    @Override
    public RecipeType<?> m_6671_() {
        return IC2Registries.BLAST_FURNACE_RECIPE_TYPE.get();
    }

    /**
     * Scans the raw array and returns the stored entry itself, not a copy; the public callers copy
     * it before it leaves the class. An entry that matches but is unavailable is skipped, and the
     * scan goes on to later entries.
     */
    protected Entry findEntryInternal(ItemStack input) {
        for (Entry entry : entries) {
            if (entry.input.test(input) && RecipeItems.availableInput(entry.input)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Entry.copy shares the Ingredient but rebuilds the results list. A null element in source
     * throws a NullPointerException here.
     */
    protected static Entry[] copyEntries(Entry[] source) {
        Entry[] copy = new Entry[source.length];
        for (int i = 0; i < source.length; i++) {
            copy[i] = source[i].copy();
        }
        return copy;
    }

    /**
     * Builds a fresh list, so an Entry never shares its results list with whoever passed it in or
     * asked for it.
     */
    protected static NonNullList<ItemStack> copyResults(NonNullList<ItemStack> source) {
        NonNullList<ItemStack> copy = NonNullList.m_122779_();
        for (ItemStack stack : source) {
            copy.add(stack.m_41777_());
        }
        return copy;
    }

    /**
     * One smelting rule: an input ingredient and an ordered list of results. The list is rebuilt
     * on construction and on each getResults call, while the Ingredient object is shared between
     * copies.
     */
    public static class Entry {
        protected Ingredient input;
        protected NonNullList<ItemStack> results;

        public Entry(Ingredient input, NonNullList<ItemStack> results) {
            this.input = input;
            this.results = copyResults(results);
        }

        public Ingredient getInput() {
            return this.input;
        }

        public NonNullList<ItemStack> getResults() {
            return copyResults(this.results);
        }

        /**
         * Tests the ingredient only; unlike the recipe's own lookups, it ignores RecipeItems
         * availability.
         */
        public boolean matches(ItemStack stack) {
            return this.input.test(stack);
        }

        protected Entry copy() {
            return new Entry(this.input, this.results);
        }
    }

    public static class Serializer implements RecipeSerializer<BlastFurnaceRecipe> {
        @Override
        public BlastFurnaceRecipe m_6729_(ResourceLocation id, JsonObject json) {
            // Entries that parse to null are dropped without error, so a recipe can load with zero
            // entries and then never match.
            List<Entry> entries = new ArrayList<>();
            // If "recipes" is present but is not an array, the whole object is parsed as a single
            // entry instead.
            if (json.has("recipes") && json.get("recipes").isJsonArray()) {
                for (JsonElement element : json.getAsJsonArray("recipes")) {
                    // Non-object elements are skipped rather than failing the whole recipe.
                    if (!element.isJsonObject()) {
                        continue;
                    }

                    Entry entry = parseEntry(element.getAsJsonObject());
                    if (entry != null) {
                        entries.add(entry);
                    }
                }
            } else {
                Entry entry = parseEntry(json);
                if (entry != null) {
                    entries.add(entry);
                }
            }

            return new BlastFurnaceRecipe(id, entries.toArray(Entry[]::new));
        }

        @Override
        public BlastFurnaceRecipe m_8005_(ResourceLocation id, net.minecraft.network.FriendlyByteBuf buffer) {
            // Reads the layout written below, which is an entry count followed, for each entry, by
            // the ingredient, a result count and that many stacks. Reader and writer must stay in
            // step.
            int count = buffer.m_130242_();
            Entry[] entries = new Entry[count];
            for (int i = 0; i < count; i++) {
                Ingredient input = Ingredient.m_43940_(buffer);
                int resultCount = buffer.m_130242_();
                NonNullList<ItemStack> results = NonNullList.m_122779_();
                for (int resultIndex = 0; resultIndex < resultCount; resultIndex++) {
                    results.add(buffer.m_130267_());
                }
                entries[i] = new Entry(input, results);
            }
            return new BlastFurnaceRecipe(id, entries);
        }

        @Override
        public void m_6178_(net.minecraft.network.FriendlyByteBuf buffer, BlastFurnaceRecipe recipe) {
            // Only available entries are written, so the count sent always equals the number of
            // entries that follow it.
            List<Entry> entries = recipe.activeEntries();
            buffer.m_130130_(entries.size());
            for (Entry entry : entries) {
                entry.input.m_43923_(buffer);
                buffer.m_130130_(entry.results.size());
                for (ItemStack result : entry.results) {
                    buffer.m_130055_(result);
                }
            }
        }

        /**
         * Every rejection returns null instead of throwing, and the caller discards that entry.
         */
        protected static Entry parseEntry(JsonObject json) {
            if (!json.has("input") || !json.has("results")) {
                return null;
            }

            try {
                Ingredient input = Ingredient.m_288218_(json.get("input"), false);
                // An input refused by RecipeItems.canLoadInput drops the entry.
                if (!RecipeItems.canLoadInput(json.get("input"), input)) {
                    return null;
                }

                JsonElement resultsElement = json.get("results");
                if (resultsElement == null || !resultsElement.isJsonArray()) {
                    return null;
                }

                JsonArray resultArray = resultsElement.getAsJsonArray();
                // The result count must be 1 or 2. For example, an array of three results drops
                // the entry.
                if (resultArray.size() == 0 || resultArray.size() > 2) {
                    return null;
                }

                NonNullList<ItemStack> results = NonNullList.m_122779_();
                for (JsonElement element : resultArray) {
                    // One malformed or unavailable result drops the whole entry, not just that
                    // result.
                    if (!element.isJsonObject()) {
                        return null;
                    }
                    ItemStack result = CraftingHelper.getItemStack(element.getAsJsonObject(), true, true);
                    if (!RecipeItems.availableOutput(element.getAsJsonObject(), result)) {
                        return null;
                    }
                    results.add(result);
                }

                return new Entry(input, results);
            } catch (RuntimeException ignored) {
                return null;
            }
        }
    }
}

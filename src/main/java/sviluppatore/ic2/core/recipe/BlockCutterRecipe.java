/*
 * Holds a recipe of several entries and answers lookups by testing an item stack against those
 * entries in array order. Each entry needs a minimum stack size of an input ingredient and gives
 * one result stack together with a hardness value. The serializer reads either a "recipes" array
 * of entry objects or one entry at the top level, and discards entries that fail validation.
 * Availability through RecipeItems.availableInput is checked on every lookup, count, index access,
 * ingredient listing and network write, so unavailable entries stay stored but are hidden. Entries
 * are copied when stored and when handed out.
 */
package sviluppatore.ic2.core.recipe;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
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

public class BlockCutterRecipe implements Recipe<Container> {
    protected ResourceLocation id;
    /**
     * Array order decides which entry wins when several accept the same stack.
     */
    protected Entry[] entries;

    public BlockCutterRecipe(ResourceLocation id, Entry[] entries) {
        this.id = id;
        // Copies each entry, so the caller's array and entries stay separate from this recipe.
        this.entries = copyEntries(entries);
    }

    public int getEntryCount() {
        return activeEntries().size();
    }

    /**
     * Indexes the filtered list. With entries A, B, C where A is unavailable, index 0 returns a
     * copy of B.
     */
    public Entry getEntry(int index) {
        return activeEntries().get(index).copy();
    }

    /**
     * A new list on each call, so the result follows availability at the time of the call.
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
     * Returns null when nothing matches; otherwise it returns a copy of the stored entry.
     */
    public Entry findEntry(ItemStack input) {
        Entry entry = findEntryInternal(input);
        return entry == null ? null : entry.copy();
    }

    @Override
    public boolean m_5818_(Container container, Level level) {
        // Only index 0 of the container is examined, and only after the size check shows the
        // container is not empty.
        return container.m_6643_() > 0 && findEntryInternal(container.m_8020_(0)) != null;
    }

    @Override
    public ItemStack m_5874_(Container container, RegistryAccess registryAccess) {
        if (container.m_6643_() <= 0) {
            return ItemStack.f_41583_;
        }

        Entry entry = findEntryInternal(container.m_8020_(0));
        // The input count is not taken from the stack here; this only reports the result of the
        // first matching entry.
        return entry == null ? ItemStack.f_41583_ : entry.result.m_41777_();
    }

    @Override
    public boolean m_8004_(int width, int height) {
        // Any grid with at least one cell passes, since only one input position is used.
        return width * height >= 1;
    }

    @Override
    public ItemStack m_8043_(RegistryAccess registryAccess) {
        // No fixed result is reported, because results depend on which entry matches.
        return ItemStack.f_41583_;
    }

    @Override
    public NonNullList<Ingredient> m_7527_() {
        NonNullList<Ingredient> ingredients = NonNullList.m_122779_();
        // One ingredient per available entry, in array order.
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
        return IC2Registries.BLOCK_CUTTER_RECIPE_SERIALIZER.get();
    }

    @Override
    public RecipeType<?> m_6671_() {
        return IC2Registries.BLOCK_CUTTER_RECIPE_TYPE.get();
    }

    /**
     * Matching goes through Entry.matches, so the stack's size must also reach inputCount. Returns
     * the stored entry, not a copy, and skips matching entries that are unavailable.
     */
    protected Entry findEntryInternal(ItemStack input) {
        for (Entry entry : entries) {
            if (entry.matches(input) && RecipeItems.availableInput(entry.input)) {
                return entry;
            }
        }
        return null;
    }

    protected static Entry[] copyEntries(Entry[] source) {
        Entry[] copy = new Entry[source.length];
        for (int i = 0; i < source.length; i++) {
            copy[i] = source[i].copy();
        }
        return copy;
    }

    /**
     * One cutting rule made of the ingredient, the minimum stack size it needs, the result and a
     * hardness level. Parsed entries have inputCount and hardness above zero; entries read from
     * the network carry whatever values were written.
     */
    public static class Entry {
        protected Ingredient input;
        protected int inputCount;
        protected ItemStack result;
        protected int hardness;

        public Entry(Ingredient input, int inputCount, ItemStack result, int hardness) {
            this.input = input;
            this.inputCount = inputCount;
            this.result = result.m_41777_();
            this.hardness = hardness;
        }

        public Ingredient getInput() {
            return this.input;
        }

        public int getInputCount() {
            return this.inputCount;
        }

        public ItemStack getResult() {
            return this.result.m_41777_();
        }

        public int getHardness() {
            return this.hardness;
        }

        public boolean matches(ItemStack stack) {
            // The size check runs first. For example, with inputCount 4, a stack of 3 fails even
            // when the ingredient accepts the item.
            return stack.m_41613_() >= this.inputCount && this.input.test(stack);
        }

        protected Entry copy() {
            return new Entry(this.input, this.inputCount, this.result, this.hardness);
        }
    }

    public static class Serializer implements RecipeSerializer<BlockCutterRecipe> {
        @Override
        public BlockCutterRecipe m_6729_(ResourceLocation id, JsonObject json) {
            // Failed entries are dropped, so a recipe with no valid entries still loads but never
            // matches.
            List<Entry> entries = new ArrayList<>();
            // A "recipes" value that is not an array makes the whole object parse as a single
            // entry.
            if (json.has("recipes") && json.get("recipes").isJsonArray()) {
                for (JsonElement element : json.getAsJsonArray("recipes")) {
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

            return new BlockCutterRecipe(id, entries.toArray(Entry[]::new));
        }

        @Override
        public BlockCutterRecipe m_8005_(ResourceLocation id, net.minecraft.network.FriendlyByteBuf buffer) {
            // Reads in the order the writer below uses: the count, then for each entry the
            // ingredient, input count, result stack and hardness. Changing one side means changing
            // the other.
            int count = buffer.m_130242_();
            Entry[] entries = new Entry[count];
            for (int i = 0; i < count; i++) {
                Ingredient input = Ingredient.m_43940_(buffer);
                int inputCount = buffer.m_130242_();
                ItemStack result = buffer.m_130267_();
                int hardness = buffer.m_130242_();
                entries[i] = new Entry(input, inputCount, result, hardness);
            }
            return new BlockCutterRecipe(id, entries);
        }

        @Override
        public void m_6178_(net.minecraft.network.FriendlyByteBuf buffer, BlockCutterRecipe recipe) {
            // Writes only available entries, so the receiving side never sees hidden ones, and the
            // count matches what follows.
            List<Entry> entries = recipe.activeEntries();
            buffer.m_130130_(entries.size());
            for (Entry entry : entries) {
                entry.input.m_43923_(buffer);
                buffer.m_130130_(entry.inputCount);
                buffer.m_130055_(entry.result);
                buffer.m_130130_(entry.hardness);
            }
        }

        protected static Entry parseEntry(JsonObject json) {
            if (!json.has("input") || !json.has("result")) {
                return null;
            }

            try {
                Ingredient input = Ingredient.m_288218_(json.get("input"), false);
                if (!RecipeItems.canLoadInput(json.get("input"), input)) {
                    return null;
                }

                // input_count defaults to 1 and hardness defaults to 0 when absent, and a hardness
                // of 0 is rejected next, so hardness is in effect required.
                int inputCount = GsonHelper.m_13824_(json, "input_count", 1);
                int hardness = GsonHelper.m_13824_(json, "hardness", 0);
                JsonElement resultElement = json.get("result");
                // For example, "input_count": 0 or a missing hardness rejects the entry, as does a
                // result that is not an object.
                if (inputCount <= 0 || hardness <= 0 || resultElement == null || !resultElement.isJsonObject()) {
                    return null;
                }

                ItemStack result = CraftingHelper.getItemStack(resultElement.getAsJsonObject(), true, true);
                // A result refused by RecipeItems.availableOutput drops the entry.
                return !RecipeItems.availableOutput(resultElement.getAsJsonObject(), result)
                        ? null
                        : new Entry(input, inputCount, result, hardness);
            } catch (RuntimeException ignored) {
                // A RuntimeException during parsing drops only this entry.
                return null;
            }
        }
    }
}

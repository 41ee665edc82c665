/*
 * Holds a set of ore-washing entries under one recipe id. Each entry pairs an input ingredient and
 * a minimum stack count with a water amount and result stacks (one to three when loaded from
 * JSON). Entry availability is not fixed at load: lookups, counts and ingredient lists re-run
 * RecipeItems.availableInput on every call, so they follow the current registries and tags.
 * getEntry and findEntry hand out Entry copies with their own result lists. The nested Serializer
 * drops invalid JSON entries one by one, writes only available entries to the network and reads
 * them back in the same field order.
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

public class OreWashRecipes implements Recipe<Container> {
    
    protected ResourceLocation id;
    /**
     * Kept in declaration order, and findEntryInternal returns the first match, so order sets
     * priority when two entries accept the same stack.
     */
    protected Entry[] entries;
    
    public OreWashRecipes(ResourceLocation id, Entry[] entries) {
        this.id = id;
        // Copying means later edits to the caller's array or result lists do not reach this set.
        this.entries = copyEntries(entries);
    }

    /**
     * Counts only entries available right now, so the count and the indices used by getEntry can
     * change when tags or registries change.
     */
    public int getEntryCount() {
        return this.activeEntries().size();
    }

    /**
     * The index runs over active entries in order, not over the raw array; an index at or above
     * getEntryCount throws from List.get.
     */
    public Entry getEntry(int index) {
        return this.activeEntries().get(index).copy();
    }
    
    /**
     * Builds a fresh list on every call and keeps entry order. The list holds the stored entries
     * themselves, not copies, which is why it stays protected.
     */
    protected List<Entry> activeEntries() {
        List<Entry> active = new ArrayList<>(this.entries.length);
        
        for(Entry entry : this.entries) {
            if(sviluppatore.ic2.core.recipe.RecipeItems.availableInput(entry.input)) {
                active.add(entry);
            }
        }
        
        return active;
    }
    
    /**
     * Returns a copy of the first available entry that accepts the stack, or null when none does.
     */
    public Entry findEntry(ItemStack input) {
        Entry entry = this.findEntryInternal(input);
        
        return entry == null ? null : entry.copy();
    }
    
    @Override
    public boolean m_5818_(Container container, Level level) {
        // Only the stack at index 0 is checked, and a container whose m_6643_ is zero never
        // matches.
        return container.m_6643_() > 0 && this.findEntryInternal(container.m_8020_(0)) != null;
    }
    
    @Override
    public ItemStack m_5874_(Container container, RegistryAccess access) {
        if(container.m_6643_() <= 0) {
            return ItemStack.f_41583_;
        } else{
            Entry entry = this.findEntryInternal(container.m_8020_(0));
            
            if(entry == null) {
                return ItemStack.f_41583_;
            } else{
                return entry.results.get(0).m_41777_();
            }
        }
    }
    
    @Override
    public boolean m_8004_(int width, int height) {
        // Any grid with at least one cell fits: 1x1 gives 1 and passes, while 0x3 gives 0 and
        // fails.
        return width * height >= 1;
    }

    public ItemStack m_8043_(RegistryAccess access) {
        // No fixed output is exposed here, because the result depends on which entry matched, and
        // m_5874_ resolves that.
        return ItemStack.f_41583_;
    }
    
    @Override
    public NonNullList<Ingredient> m_7527_() {
        NonNullList<Ingredient> ingredients = NonNullList.m_122779_();
        
        // Adds one ingredient per available entry, in entry order.
        for (Entry entry : this.activeEntries()) {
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
        return IC2Registries.ORE_WASHING_RECIPE_SET_SERIALIZER.get();
    }
    
    @Override
    public RecipeType<?> m_6671_() {
        return IC2Registries.ORE_WASHING_RECIPE_SET_TYPE.get();
    }
    
    protected Entry findEntryInternal(ItemStack input) {
        for(Entry entry : this.entries) {
            // matches is checked first, so the availability lookup runs only for entries whose
            // ingredient and count already fit. The stored entry is returned as is, and public
            // callers receive only copies of it.
            if(entry.matches(input) && RecipeItems.availableInput(entry.input)) {
                return entry;
            }
        }
        
        return null;
    }
    
    /**
     * Each entry is rebuilt through copy, so the new array has its own Entry objects and result
     * lists. A null array or element throws NullPointerException.
     */
    protected static Entry[] copyEntries(Entry[] entries) {
        Entry[] copy = new Entry[entries.length];
        
        for(int i = 0; i < entries.length; ++i) {
            copy[i] = entries[i].copy();
        }
        
        return copy;
    }    
    
    protected static NonNullList<ItemStack> copyResults(NonNullList<ItemStack> results) {
        NonNullList<ItemStack> copy = NonNullList.m_122779_();
        
        // Adds the m_41777_ form of each stack to a new list, keeping order.
        for(ItemStack result : results) {
            copy.add(result.m_41777_());
        }
        
        return copy;
    }
    
    /**
     * One washing option. The input stack needs at least inputCount items and must pass the
     * ingredient; waterAmount and the result stacks travel with it.
     */
    public static class Entry {
        protected Ingredient input;
        protected int inputCount;
        protected int waterAmount;
        protected NonNullList<ItemStack> results;
        
        public Entry(Ingredient input, int inputCount, int waterAmount, NonNullList<ItemStack> results) {
            this.input = input;
            this.inputCount = inputCount;
            this.waterAmount = waterAmount;
            // The entry keeps its own results list rather than the caller's.
            this.results = OreWashRecipes.copyResults(results);
        }

        public Ingredient getInput() {
            return this.input;
        }

        public int getInputCount() {
            return this.inputCount;
        }

        public int getWaterAmount() {
            return this.waterAmount;
        }

        public NonNullList<ItemStack> getResults() {
            // Returns a new list on each call, so callers' edits do not change the entry.
            return OreWashRecipes.copyResults(this.results);
        }
        
        public boolean matches(ItemStack input) {
            // Count is checked before the ingredient: a stack with m_41613_ of 2 fails an entry
            // needing 3 without testing the ingredient. A null stack throws.
            return input.m_41613_() >= this.inputCount && this.input.test(input);
        }
        
        protected Entry copy() {
            // The copy shares the same Ingredient instance, but its constructor gives it a
            // separate results list.
            return new Entry(this.input, this.inputCount, this.waterAmount, this.results);
        }
    }
    
    public static class Serializer implements RecipeSerializer<OreWashRecipes> {
        public OreWashRecipes m_6729_(ResourceLocation id, JsonObject data) {
            JsonElement element = data.get("recipes");
            
            // A missing or non-array recipes value yields an empty set rather than an error.
            if(element == null || !element.isJsonArray()) {
                return new OreWashRecipes(id, new Entry[0]);
            }
            
            List<Entry> entries = new ArrayList<>();
            
            for (JsonElement entryElement : element.getAsJsonArray()) {
                if (!entryElement.isJsonObject()){
                    continue;
                }
                
                JsonObject entryData = entryElement.getAsJsonObject();

                // Entries without both input and results, and entries that throw a
                // RuntimeException anywhere below, are dropped individually, so the other entries
                // still load.
                if (entryData.has("input") && entryData.has("results")) {
                    try {
                        Ingredient input = Ingredient.m_288218_(entryData.get("input"), false);
                        
                        // An input whose JSON names no loadable item, tag or typed definition is
                        // skipped instead of being loaded as an empty ingredient.
                        if (!RecipeItems.canLoadInput(entryData.get("input"), input)){
                            continue;
                        }

                        // input_count defaults to 1 and water_amount to 0. Because a water amount
                        // of 0 is rejected just below, water_amount must in practice be given and
                        // positive.
                        int inputCount = GsonHelper.m_13824_(entryData, "input_count", 1);
                        int waterAmount = GsonHelper.m_13824_(entryData, "water_amount", 0);
                        
                        if (inputCount <= 0 || waterAmount <= 0){
                            continue;
                        }

                        JsonElement resultsElement = entryData.get("results");
                        if (resultsElement == null || !resultsElement.isJsonArray()){
                            continue;
                        }
                        
                        JsonArray results = resultsElement.getAsJsonArray();
                        
                        // Accepts one to three results: an empty array or one with four elements
                        // drops the entry.
                        if (results.size() < 1 || results.size() > 3){
                            continue;
                        }
                        
                        NonNullList<ItemStack> resultsList = NonNullList.m_122779_();
                        // A single bad result drops the whole entry, not just that result.
                        boolean success = true;

                        for (JsonElement result : results) {
                            if (!result.isJsonObject()){
                                success = false;
                                break;
                            }
                            
                            ItemStack resultStack = CraftingHelper.getItemStack(result.getAsJsonObject(), true, true);
                            
                            // The result's item id must be registered and must equal the item of
                            // the built stack.
                            if (!RecipeItems.availableOutput(result.getAsJsonObject(), resultStack)){
                                success = false;
                                break;
                            }
                            
                            resultsList.add(resultStack);
                        }
                        
                        if(success){
                            entries.add(new Entry(input, inputCount, waterAmount, resultsList));
                        }
                    }catch (RuntimeException exception) {
                        // malformed entries are skipped
                    }
                }
            }
            
            return new OreWashRecipes(id, entries.toArray(Entry[]::new));
        }
        
        @Override
        public OreWashRecipes m_8005_(ResourceLocation id, FriendlyByteBuf buffer) {
            // Mirrors m_6178_ field for field: the entry count, then per entry the ingredient,
            // input count, water amount, an unsigned-byte result count and the stacks. Changing
            // the order on one side only would read the buffer out of step.
            int count = buffer.m_130242_();
            Entry[] entries = new Entry[count];
            
            for(int i = 0; i < count; i++) {
                Ingredient input = Ingredient.m_43940_(buffer);
                int inputCount = buffer.m_130242_();
                int waterAmount = buffer.m_130242_();
                int resultCount = buffer.readUnsignedByte();
                NonNullList<ItemStack> results = NonNullList.m_122779_();
                
                for(int j = 0; j < resultCount; j++) {
                    results.add(buffer.m_130267_());
                }
                
                entries[i] = new Entry(input, inputCount, waterAmount, results);
            }
            
            return new OreWashRecipes(id, entries);
        }

        @Override
        public void m_6178_(FriendlyByteBuf buffer, OreWashRecipes recipe) {
            // Only entries available on the writing side are sent, so the reader rebuilds an
            // already filtered list.
            List<Entry> entries = recipe.activeEntries();
            buffer.m_130130_(entries.size());
            
            for(Entry entry : entries) {
                entry.input.m_43923_(buffer);
                buffer.m_130130_(entry.inputCount);
                buffer.m_130130_(entry.waterAmount);
                // The result count goes out as one byte and is read back unsigned; JSON loading
                // keeps it at three or fewer.
                buffer.writeByte(entry.results.size());
                
                for(ItemStack result : entry.results) {
                    buffer.m_130055_(result);
                }
            }
        }
    }
}

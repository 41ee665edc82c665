/*
 * Keeps an immutable map from item stacks to non-negative value numbers, read from special recipe
 * entries that the recipe manager loads from datapacks. On server start and on each whole-server
 * datapack sync, rebuild scans every loaded recipe, keeps the lowest number defined for each
 * stack, then publishes the map with one volatile write. Lookups copy the queried stack down to a
 * count of one, so the stack count never changes the result, and an empty stack or one with no
 * entry yields positive infinity. The nested recipe class never matches a crafting grid; it only
 * carries entries parsed from JSON by its serializer and sent over the network as a count followed
 * by stack and value pairs.
 */
package sviluppatore.ic2.core.uu;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.crafting.CraftingHelper;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.recipe.RecipeItems;
import sviluppatore.ic2.core.util.StackKey;

/**
 * In-memory view over the recipe-defined {@link ValuesRecipe} datapack files.
 *
 * <p>Values are rebuilt from {@link RecipeManager} on server start and datapack sync.</p>
 */
@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class UU {

    /**
     * Shared instance that both static event handlers rebuild.
     */
    public static final UU instance = new UU();

    /**
     * Converts a raw value to buckets: a value of 100000 gives 1.0 in getInBuckets.
     */
    private static final double BUCKET_SCALE = 1.0e-5d;

    /**
     * Replaced whole by rebuild, never changed in place, so a reader holding the old reference
     * keeps a consistent map; it starts empty, so every lookup gives infinity until the first
     * rebuild.
     */
    protected volatile Map<StackKey, ValueEntry> values = Map.of();

    protected UU() {
    }

    /**
     * Empty input and a stack with no defined value both give positive infinity, so callers can't
     * tell those two cases apart by the result.
     */
    public double get(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return Double.POSITIVE_INFINITY;
        }
        ValueEntry entry = this.values.get(new StackKey(single(stack)));
        return entry == null ? Double.POSITIVE_INFINITY : entry.value();
    }

    public double getInBuckets(ItemStack stack) {
        // Infinity stays infinity after scaling, so unknown stacks still read as infinite here.
        return this.get(stack) * BUCKET_SCALE;
    }

    /**
     * Returns a copy of the stored count-one stack, so callers can change it without touching the
     * map; the empty stack means there is no entry.
     */
    public ItemStack find(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return ItemStack.f_41583_;
        }
        ValueEntry entry = this.values.get(new StackKey(single(stack)));
        return entry == null ? ItemStack.f_41583_ : entry.stack().m_41777_();
    }

    public synchronized void rebuild(RecipeManager recipeManager, RegistryAccess registryAccess) {
        // Built locally and published only at the end, so lookups made during a rebuild still see
        // the previous complete map.
        Map<StackKey, ValueEntry> loaded = new HashMap<>();
        boolean found = false;
        for (Recipe<?> recipe : recipeManager.m_44051_()) {
            if (!(recipe instanceof ValuesRecipe valuesRecipe)) {
                continue;
            }
            found = true;
            for (int entryIndex = 0; entryIndex < valuesRecipe.getEntryCount(); entryIndex++) {
                ValuesRecipe.Entry entry = valuesRecipe.getEntry(entryIndex);
                ItemStack key = single(entry.stack());
                StackKey mapKey = new StackKey(key);
                ValueEntry existing = loaded.get(mapKey);
                // The lowest value defined for a stack wins
                if (existing == null || entry.value() < existing.value()) {
                    loaded.put(mapKey, new ValueEntry(key, entry.value()));
                }
            }
        }
        // Map.copyOf makes the published map unmodifiable; with no values recipe at all the result
        // is the empty map, which clears values from an earlier load.
        this.values = found ? Map.copyOf(loaded) : Map.of();
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        instance.rebuild(server.m_129894_(), server.m_206579_());
    }

    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        // A non-null player marks a sync for one joining player; skipping it means the map is
        // rebuilt once per reload rather than once per login.
        if (event.getPlayer() != null) {
            return;
        }
        MinecraftServer server = event.getPlayerList().m_7873_();
        instance.rebuild(server.m_129894_(), server.m_206579_());
    }

    protected record ValueEntry(ItemStack stack, double value) {
    }

    /**
     * Copies before setting the count to one, so the caller's stack is never changed.
     */
    protected static ItemStack single(ItemStack stack) {
        ItemStack copy = stack.m_41777_();
        copy.m_41764_(1);
        return copy;
    }

    public static class ValuesRecipe implements Recipe<Container> {

        public static class Serializer implements RecipeSerializer<ValuesRecipe> {

            @Override
            public ValuesRecipe m_6729_(ResourceLocation recipeId, JsonObject json) {
                List<Entry> entries = new ArrayList<>();

                JsonElement valuesJson = json.get("values");
                if (valuesJson != null && valuesJson.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> valueEntry : valuesJson.getAsJsonObject().entrySet()) {
                        // Keys that don't parse come back null, and ids missing from the item
                        // registry are skipped as well.
                        ResourceLocation itemId = ResourceLocation.m_135820_(valueEntry.getKey());
                        if (itemId == null || !BuiltInRegistries.f_257033_.m_7804_(itemId)) {
                            continue;
                        }
                        // readValue maps any invalid input to NaN, which the finite check below
                        // rejects.
                        double uuValue = readValue(valueEntry.getValue());
                        if (!Double.isFinite(uuValue) || uuValue < 0.0d) {
                            continue;
                        }
                        entries.add(new Entry(new ItemStack(BuiltInRegistries.f_257033_.m_7745_(itemId)), uuValue));
                    }
                }

                JsonElement stacksJson = json.get("stacks");
                if (stacksJson != null && stacksJson.isJsonArray()) {
                    for (JsonElement element : stacksJson.getAsJsonArray()) {
                        if (!element.isJsonObject()) {
                            continue;
                        }
                        JsonObject stackJson = element.getAsJsonObject();
                        double uuValue = readValue(stackJson.get("value"));
                        if (!Double.isFinite(uuValue) || uuValue < 0.0d) {
                            continue;
                        }
                        try {
                            // The value field is removed from a copy so the stack parser sees only
                            // stack fields and the source JSON stays unchanged.
                            JsonObject withoutValue = stackJson.deepCopy();
                            withoutValue.remove("value");
                            ItemStack stack = CraftingHelper.getItemStack(withoutValue, true, true);
                            // Stacks for which RecipeItems.availableOutput returns false are left
                            // out.
                            if (!RecipeItems.availableOutput(withoutValue, stack)) {
                                continue;
                            }
                            stack.m_41764_(1);
                            entries.add(new Entry(stack, uuValue));
                        } catch (RuntimeException ignored) {
                        }
                    }
                }

                return new ValuesRecipe(recipeId, entries.toArray(Entry[]::new));
            }

            @Override
            public ValuesRecipe m_8005_(ResourceLocation recipeId, FriendlyByteBuf buffer) {
                // Must mirror the write order below: a var-int count, then for each entry its
                // stack followed by its value as a double.
                int count = buffer.m_130242_();
                Entry[] entries = new Entry[count];
                for (int entryIndex = 0; entryIndex < count; entryIndex++) {
                    // The Entry constructor brings each stack back to a count of one.
                    entries[entryIndex] = new Entry(buffer.m_130267_(), buffer.readDouble());
                }
                return new ValuesRecipe(recipeId, entries);
            }

            @Override
            public void m_6178_(FriendlyByteBuf buffer, ValuesRecipe recipe) {
                buffer.m_130130_(recipe.entries.length);
                for (Entry entry : recipe.entries) {
                    buffer.m_130055_(entry.stack());
                    buffer.writeDouble(entry.value());
                }
            }

            /**
             * NaN is the rejection marker: null, non-primitive, non-numeric (numeric strings
             * included), infinite and negative inputs all map to it.
             */
            protected static double readValue(JsonElement element) {
                if (element == null || !element.isJsonPrimitive()) {
                    return Double.NaN;
                }
                var primitive = element.getAsJsonPrimitive();
                if (!primitive.isNumber()) {
                    return Double.NaN;
                }
                try {
                    double value = primitive.getAsDouble();
                    return Double.isFinite(value) && value >= 0.0d ? value : Double.NaN;
                } catch (RuntimeException ignored) {
                    return Double.NaN;
                }
            }
        }

        public static record Entry(ItemStack stack, double value) {

            public Entry {
                // Stores a count-one copy, so the caller's stack stays separate from the record.
                stack = UU.single(stack);
            }

            @Override
            public ItemStack stack() {
                // Hands out a fresh copy on each call so the stored stack can't be changed from
                // outside.
                return this.stack.m_41777_();
            }
        }

        protected ResourceLocation id;
        protected Entry[] entries;

        public ValuesRecipe(ResourceLocation id, Entry[] entries) {
            this.id = id;
            // Cloning keeps later changes to the caller's array out of this recipe.
            this.entries = entries.clone();
        }

        public int getEntryCount() {
            return this.entries.length;
        }

        public Entry getEntry(int index) {
            // The index must lie between 0 and getEntryCount() - 1; the array access throws
            // otherwise.
            return this.entries[index];
        }

        @Override
        public boolean m_5818_(Container container, Level level) {
            // Never matches, so the recipe can't be crafted and only carries entries.
            return false;
        }

        @Override
        public ItemStack m_5874_(Container container, RegistryAccess registryAccess) {
            return ItemStack.f_41583_;
        }

        @Override
        public boolean m_8004_(int width, int height) {
            return false;
        }

        @Override
        public ItemStack m_8043_(RegistryAccess registryAccess) {
            return ItemStack.f_41583_;
        }

        @Override
        public NonNullList<Ingredient> m_7527_() {
            return NonNullList.m_122779_();
        }

        @Override
        public ResourceLocation m_6423_() {
            return this.id;
        }

        @Override
        public RecipeSerializer<?> m_7707_() {
            // rebuild finds these recipes by class, not through this serializer or the type below.
            return IC2Registries.MASS_FABRICATOR_VALUES_RECIPE_SERIALIZER.get();
        }

        @Override
        public RecipeType<?> m_6671_() {
            return IC2Registries.MASS_FABRICATOR_VALUES_RECIPE_TYPE.get();
        }
    }
}

/*
 * Holds a recycler rule made of one result stack, a chance denominator and item-or-tag selectors
 * that decide which inputs are accepted. Recipe matching and assembly look only at slot 0 of the
 * container and defer to isAllowed, where a non-empty whitelist takes precedence and the blacklist
 * is consulted only when the whitelist is empty. rollResult adds a random draw on top of the same
 * check. The nested Serializer builds instances from JSON, dropping malformed selector entries or
 * falling back to an empty result instead of failing. It also sends instances over the network,
 * with each selector encoded as a type byte followed by its id.
 */
package sviluppatore.ic2.core.recipe;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.crafting.CraftingHelper;

import sviluppatore.ic2.core.init.IC2Registries;

public class RecyclerRecipes implements Recipe<Container> {
    protected ResourceLocation id;
    /**
     * Bounds the random draw in rollResult. The JSON reader raises it to at least 1, while the
     * network reader takes the value exactly as it was written.
     */
    protected int chanceDenominator;
    protected ItemStack result;
    /**
     * Rejects inputs that match any entry, but only while whitelist is empty.
     */
    protected Selector[] blacklist;
    /**
     * When non-empty, only inputs matching at least one entry are accepted and blacklist is
     * ignored entirely.
     */
    protected Selector[] whitelist;

    public RecyclerRecipes(ResourceLocation id, int chanceDenominator, ItemStack result, Selector[] blacklist, Selector[] whitelist) {
        this.id = id;
        this.chanceDenominator = chanceDenominator;
        this.result = result.m_41777_();
        // The selector arrays are cloned, so later changes to the caller's arrays do not reach
        // this recipe.
        this.blacklist = blacklist.clone();
        this.whitelist = whitelist.clone();
    }

    public int getChanceDenominator() {
        return this.chanceDenominator;
    }

    public ItemStack getResult() {
        return this.result.m_41777_();
    }

    public int getBlacklistSize() {
        return this.blacklist.length;
    }

    public int getWhitelistSize() {
        return this.whitelist.length;
    }

    public boolean isAllowed(ItemStack input) {
        // An empty result disables the recipe for every input, whatever the selectors say.
        if (input.m_41619_() || this.result.m_41619_()) {
            return false;
        }
        // Example: with whitelist [tag X] and blacklist [item Y], an input in X is accepted even
        // if it is Y, and anything outside X is rejected.
        if (this.whitelist.length > 0) {
            return matchesAny(this.whitelist, input);
        }
        return !matchesAny(this.blacklist, input);
    }

    public ItemStack rollResult(ItemStack input, RandomSource random) {
        // isAllowed runs first, so the random source is only drawn from for accepted inputs. The
        // result is returned only when the draw bounded by chanceDenominator comes out 0.
        if (isAllowed(input) && random.m_188503_(this.chanceDenominator) == 0) {
            return this.result.m_41777_();
        }
        return ItemStack.f_41583_;
    }

    public boolean m_5818_(Container container, Level level) {
        // Only the first slot is inspected. A container of size 0 never matches, and the size
        // check keeps the slot 0 lookup from running on it.
        return container.m_6643_() > 0 && isAllowed(container.m_8020_(0));
    }

    public ItemStack m_5874_(Container container, RegistryAccess registryAccess) {
        if (container.m_6643_() > 0 && isAllowed(container.m_8020_(0))) {
            return this.result.m_41777_();
        }
        return ItemStack.f_41583_;
    }

    public boolean m_8004_(int width, int height) {
        // Any grid with at least one cell fits the single-slot input.
        return width * height >= 1;
    }

    public ItemStack m_8043_(RegistryAccess registryAccess) {
        return this.result.m_41777_();
    }

    public NonNullList<Ingredient> m_7527_() {
        // No ingredients are listed, because acceptance comes from selectors rather than from
        // ingredients.
        return NonNullList.m_122779_();
    }

    public ResourceLocation m_6423_() {
        return this.id;
    }

    public RecipeSerializer<?> m_7707_() {
        return IC2Registries.RECYCLER_RECIPE_SET_SERIALIZER.get();
    }

    public RecipeType<?> m_6671_() {
        return IC2Registries.RECYCLER_RECIPE_SET_TYPE.get();
    }

    /**
     * Returns at the first match. An empty array matches nothing, which is why an empty blacklist
     * accepts every non-empty input.
     */
    protected static boolean matchesAny(Selector[] selectors, ItemStack input) {
        for (Selector selector : selectors) {
            if (selector.matches(input)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A single item-id or tag filter. Only TAG selectors get a tag key in the constructor and ITEM
     * selectors leave it null, so matches must branch on type before using it.
     */
    public static class Selector {
        protected Type type;
        protected ResourceLocation id;
        protected TagKey<Item> tag;

        protected Selector(Type type, ResourceLocation id) {
            this.type = type;
            this.id = id;
            this.tag = type == Type.TAG ? TagKey.m_203882_(Registries.f_256913_, id) : null;
        }

        public static Selector item(ResourceLocation id) {
            return new Selector(Type.ITEM, id);
        }

        public static Selector tag(ResourceLocation id) {
            return new Selector(Type.TAG, id);
        }

        public boolean matches(ItemStack stack) {
            if (this.type == Type.ITEM) {
                // ITEM selectors require the stack's registry id to equal id exactly.
                return this.id.equals(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()));
            }
            return stack.m_204117_(this.tag);
        }

        public boolean isTag() {
            return this.type == Type.TAG;
        }

        public ResourceLocation getId() {
            return this.id;
        }

        /**
         * networkId is the byte that writeSelectors emits. byNetworkId indexes values(), so each
         * networkId must equal its constant's declaration position (ITEM 0, TAG 1).
         */
        protected enum Type {
            ITEM(0),
            TAG(1);

            protected int networkId;

            Type(int networkId) {
                this.networkId = networkId;
            }

            private static Type byNetworkId(int id) {
                return values()[id];
            }
        }
    }

    public static class Serializer implements RecipeSerializer<RecyclerRecipes> {
        public RecyclerRecipes m_6729_(ResourceLocation id, JsonObject json) {
            int chanceDenominator = 1;
            ItemStack result = ItemStack.f_41583_;

            try {
                // A missing key defaults to 1 and lower values are raised to 1, so 0 or -5 both
                // become 1.
                chanceDenominator = Math.max(1, GsonHelper.m_13824_(json, "chance_denominator", 1));
                JsonElement resultElement = json.get("result");
                // A missing or non-object result leaves the result empty, which makes isAllowed
                // reject every input.
                if (resultElement != null && resultElement.isJsonObject()) {
                    result = CraftingHelper.getItemStack(resultElement.getAsJsonObject(), true, true);
                    // When RecipeItems.availableOutput refuses the parsed stack, the recipe still
                    // loads but stays inert.
                    if (!RecipeItems.availableOutput(resultElement.getAsJsonObject(), result)) {
                        result = ItemStack.f_41583_;
                    }
                }
            } catch (RuntimeException ignored) {
                // Any runtime failure while reading the denominator or result resets both to their
                // defaults. Selectors are read afterwards and are not affected.
                chanceDenominator = 1;
                result = ItemStack.f_41583_;
            }

            Selector[] blacklist = readSelectors(json, "blacklist");
            Selector[] whitelist = readSelectors(json, "whitelist");
            return new RecyclerRecipes(id, chanceDenominator, result, blacklist, whitelist);
        }

        public RecyclerRecipes m_8005_(ResourceLocation id, FriendlyByteBuf buffer) {
            // Fields are read in the order m_6178_ writes them (denominator, result, blacklist,
            // whitelist), so changing one side means changing the other.
            int chanceDenominator = buffer.m_130242_();
            ItemStack result = buffer.m_130267_();
            Selector[] blacklist = readSelectors(buffer);
            Selector[] whitelist = readSelectors(buffer);
            return new RecyclerRecipes(id, chanceDenominator, result, blacklist, whitelist);
        }

        public void m_6178_(FriendlyByteBuf buffer, RecyclerRecipes recipe) {
            buffer.m_130130_(recipe.chanceDenominator);
            buffer.m_130055_(recipe.result);
            writeSelectors(buffer, recipe.blacklist);
            writeSelectors(buffer, recipe.whitelist);
        }

        /**
         * Bad entries are skipped without failing. Example: [{"item":"a:b"},
         * {"item":"x","tag":"y"}, 5] yields one ITEM selector, because the second entry has both
         * keys and the third is not an object. A missing or non-array value gives an empty array.
         */
        protected static Selector[] readSelectors(JsonObject json, String name) {
            JsonElement value = json.get(name);
            if (value == null || !value.isJsonArray()) {
                return new Selector[0];
            }

            List<Selector> selectors = new ArrayList<>();
            for (JsonElement element : value.getAsJsonArray()) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject selector = element.getAsJsonObject();
                boolean hasItem = selector.has("item");
                boolean hasTag = selector.has("tag");
                // hasItem == hasTag holds both when neither key is present and when both are, so
                // ambiguous entries are dropped.
                if (hasItem == hasTag) {
                    continue;
                }

                try {
                    String key = hasItem ? "item" : "tag";
                    if (!selector.get(key).isJsonPrimitive()) {
                        continue;
                    }
                    ResourceLocation selectorId = ResourceLocation.m_135820_(selector.get(key).getAsString());
                    // Ids for which m_135820_ returns null are dropped, like the other malformed
                    // entries.
                    if (selectorId == null) {
                        continue;
                    }
                    selectors.add(hasItem ? Selector.item(selectorId) : Selector.tag(selectorId));
                } catch (RuntimeException ignored) {
                }
            }
            return selectors.toArray(Selector[]::new);
        }

        protected static Selector[] readSelectors(FriendlyByteBuf buffer) {
            // count is the length prefix that writeSelectors writes before the entries.
            int count = buffer.m_130242_();
            Selector[] selectors = new Selector[count];
            for (int i = 0; i < count; i++) {
                Selector.Type type = Selector.Type.byNetworkId(buffer.readUnsignedByte());
                ResourceLocation selectorId = buffer.m_130281_();
                selectors[i] = type == Selector.Type.ITEM ? Selector.item(selectorId) : Selector.tag(selectorId);
            }
            return selectors;
        }

        protected static void writeSelectors(FriendlyByteBuf buffer, Selector[] selectors) {
            buffer.m_130130_(selectors.length);
            for (Selector selector : selectors) {
                // The tag key itself is not sent; the reader rebuilds it from the id through
                // Selector.tag.
                buffer.writeByte(selector.type.networkId);
                buffer.m_130085_(selector.id);
            }
        }
    }
}

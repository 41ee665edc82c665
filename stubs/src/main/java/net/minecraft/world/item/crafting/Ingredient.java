// Stand-in for the host's (Minecraft) class net.minecraft.world.item.crafting.Ingredient: only what the mod calls.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.common.crafting.CraftingHelper;
import net.minecraftforge.common.crafting.IIngredientSerializer;

/**
 * Matches item stacks by item against a list of values (single stacks or item tags). Tags are resolved when the
 * items are first asked for and again after {@link #invalidateAll()}.
 */
public class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient f_43901_ = new Ingredient(Stream.empty());
    private static int invalidation;

    private final Value[] values;
    private ItemStack[] itemStacks;
    private int stamp = -1;

    protected Ingredient(Stream<? extends Value> values) {
        this.values = values.toArray(Value[]::new);
    }

    /** getItems: every stack the values stand for. */
    public ItemStack[] m_43908_() {
        if (itemStacks == null || stamp != invalidation) {
            itemStacks = Arrays.stream(values).flatMap(v -> v.m_6223_().stream()).toArray(ItemStack[]::new);
            stamp = invalidation;
        }
        return itemStacks;
    }

    @Override
    public boolean test(ItemStack stack) {
        if (stack == null) return false;
        if (values.length == 0) return stack.m_41619_();
        for (ItemStack s : m_43908_()) if (stack.m_150930_(s.m_41720_())) return true;
        return false;
    }

    // Forge extensions
    public boolean isSimple() { return true; }

    /** The serializer of a Forge custom ingredient; the plain vanilla form has none here. */
    public IIngredientSerializer<? extends Ingredient> getSerializer() { return null; }

    /** Re-resolves the items of every ingredient (after tags change). */
    public static void invalidateAll() { invalidation++; }

    /** toNetwork: vanilla form = item count + stacks; a custom ingredient = -1, its serializer id and data. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void m_43923_(FriendlyByteBuf buf) {
        IIngredientSerializer serializer = getSerializer();
        if (serializer != null) {
            buf.m_130130_(-1);
            buf.m_130085_(CraftingHelper.getID(serializer));
            serializer.write(buf, this);
            return;
        }
        ItemStack[] items = m_43908_();
        buf.m_130130_(items.length);
        for (ItemStack s : items) buf.m_130055_(s);
    }

    public static Ingredient m_43940_(FriendlyByteBuf buf) {
        int size = buf.m_130242_();
        if (size == -1) return CraftingHelper.getIngredient(buf.m_130281_(), buf);
        List<Value> list = new ArrayList<>();
        for (int i = 0; i < size; i++) list.add(new ItemValue(buf.m_130267_()));
        return new Ingredient(list.stream());
    }

    /** toJson: one value as an object, several as an array. */
    public JsonElement m_43942_() {
        if (values.length == 1) return values[0].m_6544_();
        JsonArray array = new JsonArray();
        for (Value v : values) array.add(v.m_6544_());
        return array;
    }

    /** fromJson: {"item": id}, {"tag": id}, an array of these, or a Forge custom type ({"type": ...}). */
    public static Ingredient m_288218_(JsonElement json, boolean canBeEmpty) {
        if (json == null || json.isJsonNull()) throw new JsonSyntaxException("Item cannot be null");
        if (json.isJsonObject()) {
            if (json.getAsJsonObject().has("type")) return CraftingHelper.getIngredient(json, canBeEmpty);
            return new Ingredient(Stream.of(valueFromJson(json.getAsJsonObject())));
        }
        if (json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            if (array.size() == 0 && !canBeEmpty) {
                throw new JsonSyntaxException("Item array cannot be empty, at least one item must be defined");
            }
            List<Value> list = new ArrayList<>();
            for (JsonElement e : array) {
                if (!e.isJsonObject()) throw new JsonSyntaxException("Expected item to be object");
                list.add(valueFromJson(e.getAsJsonObject()));
            }
            return new Ingredient(list.stream());
        }
        throw new JsonSyntaxException("Expected item to be object or array of objects");
    }

    private static Value valueFromJson(JsonObject json) {
        if (json.has("item") && json.has("tag")) throw new JsonParseException("An ingredient entry is either a tag or an item, not both");
        if (json.has("item")) {
            ResourceLocation id = new ResourceLocation(json.get("item").getAsString());
            if (!BuiltInRegistries.f_257033_.m_7804_(id)) throw new JsonSyntaxException("Unknown item '" + id + "'");
            return new ItemValue(new ItemStack(BuiltInRegistries.f_257033_.m_7745_(id)));
        }
        if (json.has("tag")) {
            return new TagValue(TagKey.m_203882_(Registries.f_256913_, new ResourceLocation(json.get("tag").getAsString())));
        }
        throw new JsonParseException("An ingredient entry needs either a tag or an item");
    }

    public static Ingredient m_43929_(ItemLike... items) {
        return m_43921_(Arrays.stream(items).map(ItemStack::new));
    }

    public static Ingredient m_43921_(Stream<ItemStack> stacks) {
        return new Ingredient(stacks.filter(s -> !s.m_41619_()).map(ItemValue::new));
    }

    public static Ingredient m_204132_(TagKey<Item> tag) {
        return new Ingredient(Stream.of(new TagValue(tag)));
    }

    /** One entry of an ingredient. */
    public interface Value {
        Collection<ItemStack> m_6223_();

        JsonObject m_6544_();
    }

    public static class ItemValue implements Value {
        private final ItemStack item;

        public ItemValue(ItemStack item) { this.item = item; }

        @Override
        public Collection<ItemStack> m_6223_() { return List.of(item); }

        @Override
        public JsonObject m_6544_() {
            JsonObject json = new JsonObject();
            json.addProperty("item", BuiltInRegistries.f_257033_.m_7981_(item.m_41720_()).toString());
            return json;
        }
    }

    public static class TagValue implements Value {
        private final TagKey<Item> tag;

        public TagValue(TagKey<Item> tag) { this.tag = tag; }

        @Override
        public Collection<ItemStack> m_6223_() {
            Map<Item, ItemStack> out = new LinkedHashMap<>();
            BuiltInRegistries.f_257033_.m_203431_(tag).ifPresent(set -> {
                for (Holder<Item> h : set) out.putIfAbsent(h.m_203334_(), new ItemStack(h.m_203334_()));
            });
            out.remove(Items.f_41852_);
            // An unknown or empty tag gives no stacks here, whereas Forge gives one barrier stack
            // named "Empty Tag: " plus the tag id, so such an ingredient matches no stack here.
            return out.values();
        }

        @Override
        public JsonObject m_6544_() {
            JsonObject json = new JsonObject();
            json.addProperty("tag", tag.f_203868_().toString());
            return json;
        }
    }
}

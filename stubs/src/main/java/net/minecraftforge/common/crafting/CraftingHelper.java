// Stand-in for the host's (Forge) class net.minecraftforge.common.crafting.CraftingHelper: only what the mod calls.
package net.minecraftforge.common.crafting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraftforge.registries.ForgeRegistries;

/** Custom ingredient serializers by id, and recipe JSON helpers. */
public class CraftingHelper {
    private static final Map<ResourceLocation, IIngredientSerializer<?>> INGREDIENTS = new ConcurrentHashMap<>();

    public static <T extends Ingredient> IIngredientSerializer<T> register(ResourceLocation key, IIngredientSerializer<T> serializer) {
        if (INGREDIENTS.containsKey(key)) throw new IllegalStateException("Duplicate recipe ingredient serializer: " + key);
        if (INGREDIENTS.containsValue(serializer)) throw new IllegalStateException("Duplicate recipe ingredient serializer: " + key + " " + serializer);
        INGREDIENTS.put(key, serializer);
        return serializer;
    }

    /** The id the serializer was registered under, or null. */
    public static ResourceLocation getID(IIngredientSerializer<?> serializer) {
        for (Map.Entry<ResourceLocation, IIngredientSerializer<?>> e : INGREDIENTS.entrySet()) {
            if (e.getValue() == serializer) return e.getKey();
        }
        return null;
    }

    public static Ingredient getIngredient(ResourceLocation type, FriendlyByteBuf buffer) {
        IIngredientSerializer<?> serializer = INGREDIENTS.get(type);
        if (serializer == null) throw new IllegalArgumentException("Can not deserialize unknown Ingredient type: " + type);
        return serializer.parse(buffer);
    }

    /** A custom ingredient for {"type": id, ...}, otherwise the vanilla form. */
    public static Ingredient getIngredient(JsonElement json, boolean canBeEmpty) {
        // A JSON array goes whole to the vanilla reader here, so its elements cannot carry a
        // custom "type". Forge instead reads each element through this method into a compound
        // ingredient.
        if (json != null && json.isJsonObject() && json.getAsJsonObject().has("type")) {
            ResourceLocation type = new ResourceLocation(json.getAsJsonObject().get("type").getAsString());
            IIngredientSerializer<?> serializer = INGREDIENTS.get(type);
            if (serializer == null) throw new JsonSyntaxException("Unknown ingredient type: " + type);
            return serializer.parse(json.getAsJsonObject());
        }
        return Ingredient.m_288218_(json, canBeEmpty);
    }

    /** {"item": id, "count": n, "nbt": {...}} to a stack. */
    public static ItemStack getItemStack(JsonObject json, boolean readNBT, boolean disallowsAirInRecipe) {
        if (!json.has("item")) throw new JsonSyntaxException("Missing item, expected to find a string");
        ResourceLocation id = new ResourceLocation(json.get("item").getAsString());
        if (!ForgeRegistries.ITEMS.containsKey(id)) throw new JsonSyntaxException("Unknown item '" + id + "'");
        Item item = ForgeRegistries.ITEMS.getValue(id);
        if (disallowsAirInRecipe && "minecraft:air".equals(id.toString())) throw new JsonSyntaxException("Invalid item: " + id);
        int count = json.has("count") ? json.get("count").getAsInt() : 1;
        ItemStack stack = new ItemStack(item, count);
        if (readNBT && json.has("nbt")) {
            // Only an object is accepted for nbt here, unlike Forge, which also parses an SNBT
            // string.
            if (!json.get("nbt").isJsonObject()) throw new JsonSyntaxException("Expected nbt to be an object");
            stack.m_41751_(toTag(json.getAsJsonObject("nbt")));
        }
        return stack;
    }

    /** JSON object to NBT: whole numbers as int, other numbers as double, booleans, strings, objects. */
    private static CompoundTag toTag(JsonObject json) {
        // A value such as 2.0 becomes an int tag here, and arrays throw. Forge parses the object
        // as SNBT text, which gives a double and list tags.
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            JsonElement v = e.getValue();
            if (v.isJsonObject()) {
                tag.m_128365_(e.getKey(), toTag(v.getAsJsonObject()));
            } else if (v.isJsonPrimitive()) {
                JsonPrimitive p = v.getAsJsonPrimitive();
                if (p.isBoolean()) tag.m_128379_(e.getKey(), p.getAsBoolean());
                else if (p.isNumber() && p.getAsDouble() == Math.rint(p.getAsDouble())) tag.m_128405_(e.getKey(), p.getAsInt());
                else if (p.isNumber()) tag.m_128347_(e.getKey(), p.getAsDouble());
                else tag.m_128359_(e.getKey(), p.getAsString());
            } else {
                throw new JsonSyntaxException("Unsupported nbt value for " + e.getKey());
            }
        }
        return tag;
    }
}

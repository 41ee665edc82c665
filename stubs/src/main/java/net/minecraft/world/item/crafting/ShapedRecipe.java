// Stand-in for the host's (Minecraft) class net.minecraft.world.item.crafting.ShapedRecipe: only what the mod calls.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.crafting.CraftingHelper;

/** A crafting recipe with a pattern of up to 3x3 ingredients, matched at any offset and mirrored. */
public class ShapedRecipe implements CraftingRecipe {
    final int width;
    final int height;
    final NonNullList<Ingredient> recipeItems;
    final ItemStack result;
    private final ResourceLocation id;
    final String group;
    final CraftingBookCategory category;
    final boolean showNotification;

    public ShapedRecipe(ResourceLocation id, String group, CraftingBookCategory category, int width, int height,
                        NonNullList<Ingredient> items, ItemStack result, boolean showNotification) {
        this.id = id;
        this.group = group;
        this.category = category;
        this.width = width;
        this.height = height;
        this.recipeItems = items;
        this.result = result;
        this.showNotification = showNotification;
    }

    public ShapedRecipe(ResourceLocation id, String group, CraftingBookCategory category, int width, int height,
                        NonNullList<Ingredient> items, ItemStack result) {
        this(id, group, category, width, height, items, result, true);
    }

    @Override public ResourceLocation m_6423_() { return id; }
    @Override public RecipeSerializer<?> m_7707_() { return RecipeSerializer.f_44076_; }
    @Override public String m_6076_() { return group; }
    @Override public CraftingBookCategory m_245232_() { return category; }
    @Override public ItemStack m_8043_(RegistryAccess access) { return result; }
    @Override public NonNullList<Ingredient> m_7527_() { return recipeItems; }
    @Override public boolean m_271738_() { return showNotification; }
    @Override public boolean m_8004_(int w, int h) { return w >= width && h >= height; }

    public int m_44220_() { return width; }

    public int m_44221_() { return height; }

    /** The grid is square (2x2 inventory, 3x3 table): its side follows from the slot count. */
    static int gridSide(CraftingContainer c) { return (int) Math.round(Math.sqrt(c.m_6643_())); }

    @Override
    public boolean m_5818_(CraftingContainer c, Level level) {
        // The game takes the grid's width and height from the container itself; here the side is
        // the rounded square root of the slot count (9 slots give 3, 4 give 2), so a non-square
        // container is treated as if it were square.
        int side = gridSide(c);
        for (int x = 0; x <= side - width; x++) {
            for (int y = 0; y <= side - height; y++) {
                if (matches(c, side, x, y, true) || matches(c, side, x, y, false)) return true;
            }
        }
        return false;
    }

    private boolean matches(CraftingContainer c, int side, int ox, int oy, boolean mirrored) {
        for (int i = 0; i < side; i++) {
            for (int j = 0; j < side; j++) {
                int k = i - ox, l = j - oy;
                Ingredient ing = Ingredient.f_43901_;
                if (k >= 0 && l >= 0 && k < width && l < height) {
                    ing = recipeItems.get(mirrored ? width - k - 1 + l * width : k + l * width);
                }
                if (!ing.test(c.m_8020_(i + j * side))) return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack m_5874_(CraftingContainer c, RegistryAccess access) { return result.m_41777_(); }

    static void writeString(FriendlyByteBuf buf, String s) {
        // FriendlyByteBuf.writeUtf writes this same layout (a VarInt byte count, then the UTF-8
        // bytes) but rejects strings over 32767 characters; no such limit is checked here.
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        buf.m_130130_(b.length);
        for (byte x : b) buf.writeByte(x);
    }

    static String readString(FriendlyByteBuf buf) {
        // Unlike readUtf, this does not check the length it reads against any maximum, so a large
        // or negative VarInt goes straight into the array size.
        byte[] b = new byte[buf.m_130242_()];
        for (int i = 0; i < b.length; i++) b[i] = buf.readByte();
        return new String(b, StandardCharsets.UTF_8);
    }

    static CraftingBookCategory category(JsonObject json) {
        return json.has("category") ? CraftingBookCategory.byName(json.get("category").getAsString()) : CraftingBookCategory.MISC;
    }

    static String group(JsonObject json) { return json.has("group") ? json.get("group").getAsString() : ""; }

    /** JSON: "pattern" rows, "key" char -> ingredient, "result"; network: size, group, category, items, result. */
    public static class Serializer implements RecipeSerializer<ShapedRecipe> {
        @Override
        public ShapedRecipe m_6729_(ResourceLocation id, JsonObject json) {
            Map<Character, Ingredient> key = new HashMap<>();
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("key").entrySet()) {
                if (e.getKey().length() != 1) throw new JsonSyntaxException("Invalid key entry: '" + e.getKey() + "' is an invalid symbol (must be 1 character only).");
                if (" ".equals(e.getKey())) throw new JsonSyntaxException("Invalid key entry: ' ' is a reserved symbol.");
                key.put(e.getKey().charAt(0), Ingredient.m_288218_(e.getValue(), false));
            }
            key.put(' ', Ingredient.f_43901_);
            String[] pattern = shrink(patternFromJson(json.getAsJsonArray("pattern")));
            int w = pattern[0].length(), h = pattern.length;
            NonNullList<Ingredient> items = NonNullList.m_122780_(w * h, Ingredient.f_43901_);
            Set<Character> unused = new HashSet<>(key.keySet());
            unused.remove(' ');
            for (int r = 0; r < h; r++) {
                for (int col = 0; col < w; col++) {
                    char ch = pattern[r].charAt(col);
                    Ingredient ing = key.get(ch);
                    if (ing == null) throw new JsonSyntaxException("Pattern references symbol '" + ch + "' but it's not defined in the key");
                    unused.remove(ch);
                    items.set(col + w * r, ing);
                }
            }
            if (!unused.isEmpty()) throw new JsonSyntaxException("Key defines symbols that aren't used in pattern: " + unused);
            ItemStack result = CraftingHelper.getItemStack(json.getAsJsonObject("result"), true, true);
            boolean notify = !json.has("show_notification") || json.get("show_notification").getAsBoolean();
            return new ShapedRecipe(id, group(json), category(json), w, h, items, result, notify);
        }

        private static String[] patternFromJson(JsonArray array) {
            if (array.size() == 0) throw new JsonSyntaxException("Invalid pattern: empty pattern not allowed");
            if (array.size() > 3) throw new JsonSyntaxException("Invalid pattern: too many rows, 3 is maximum");
            String[] rows = new String[array.size()];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = array.get(i).getAsString();
                if (rows[i].length() > 3) throw new JsonSyntaxException("Invalid pattern: too many columns, 3 is maximum");
                if (i > 0 && rows[0].length() != rows[i].length()) throw new JsonSyntaxException("Invalid pattern: each row must be the same width");
            }
            return rows;
        }

        /** Drops the blank rows and columns around the pattern. */
        private static String[] shrink(String[] rows) {
            int top = 0, bottom = rows.length - 1, first = Integer.MAX_VALUE, last = -1;
            while (top <= bottom && rows[top].isBlank()) top++;
            while (bottom >= top && rows[bottom].isBlank()) bottom--;
            if (top > bottom) throw new JsonSyntaxException("Invalid pattern: empty pattern not allowed");
            for (int i = top; i <= bottom; i++) {
                first = Math.min(first, firstNonSpace(rows[i]));
                last = Math.max(last, lastNonSpace(rows[i]));
            }
            String[] out = new String[bottom - top + 1];
            for (int i = 0; i < out.length; i++) out[i] = rows[top + i].substring(first, last + 1);
            return out;
        }

        private static int firstNonSpace(String s) {
            int i = 0;
            while (i < s.length() && s.charAt(i) == ' ') i++;
            return i;
        }

        private static int lastNonSpace(String s) {
            int i = s.length() - 1;
            while (i >= 0 && s.charAt(i) == ' ') i--;
            return i;
        }

        @Override
        public ShapedRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buf) {
            int w = buf.m_130242_(), h = buf.m_130242_();
            String group = readString(buf);
            CraftingBookCategory category = buf.m_130066_(CraftingBookCategory.class);
            NonNullList<Ingredient> items = NonNullList.m_122780_(w * h, Ingredient.f_43901_);
            for (int i = 0; i < items.size(); i++) items.set(i, Ingredient.m_43940_(buf));
            ItemStack result = buf.m_130267_();
            return new ShapedRecipe(id, group, category, w, h, items, result, buf.readBoolean());
        }

        @Override
        public void m_6178_(FriendlyByteBuf buf, ShapedRecipe r) {
            buf.m_130130_(r.width);
            buf.m_130130_(r.height);
            writeString(buf, r.group);
            buf.m_130068_(r.category);
            for (Ingredient i : r.recipeItems) i.m_43923_(buf);
            buf.m_130055_(r.result);
            buf.writeBoolean(r.showNotification);
        }
    }
}

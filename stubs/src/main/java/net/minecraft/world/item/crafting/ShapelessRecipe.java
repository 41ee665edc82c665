// Stand-in for the host's (Minecraft) class net.minecraft.world.item.crafting.ShapelessRecipe: only what the mod calls.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.crafting.CraftingHelper;

/** A crafting recipe whose ingredients may lie anywhere in the grid, each used by exactly one stack. */
public class ShapelessRecipe implements CraftingRecipe {
    private final ResourceLocation id;
    final String group;
    final CraftingBookCategory category;
    final ItemStack result;
    final NonNullList<Ingredient> ingredients;

    public ShapelessRecipe(ResourceLocation id, String group, CraftingBookCategory category, ItemStack result,
                           NonNullList<Ingredient> ingredients) {
        this.id = id;
        this.group = group;
        this.category = category;
        this.result = result;
        this.ingredients = ingredients;
    }

    @Override public ResourceLocation m_6423_() { return id; }
    @Override public RecipeSerializer<?> m_7707_() { return RecipeSerializer.f_44077_; }
    @Override public String m_6076_() { return group; }
    @Override public CraftingBookCategory m_245232_() { return category; }
    @Override public ItemStack m_8043_(RegistryAccess access) { return result; }
    @Override public NonNullList<Ingredient> m_7527_() { return ingredients; }
    @Override public boolean m_8004_(int w, int h) { return w * h >= ingredients.size(); }
    @Override public ItemStack m_5874_(CraftingContainer c, RegistryAccess access) { return result.m_41777_(); }

    /** matches: the non-empty stacks pair off one to one with the ingredients. */
    @Override
    public boolean m_5818_(CraftingContainer c, Level level) {
        List<ItemStack> inputs = new ArrayList<>();
        for (int i = 0; i < c.m_6643_(); i++) if (!c.m_8020_(i).m_41619_()) inputs.add(c.m_8020_(i));
        if (inputs.size() != ingredients.size()) return false;
        int[] owner = new int[ingredients.size()];
        java.util.Arrays.fill(owner, -1);
        for (int s = 0; s < inputs.size(); s++) {
            if (!assign(s, inputs, owner, new boolean[ingredients.size()])) return false;
        }
        return true;
    }

    /** Augmenting path: gives stack s an ingredient, moving earlier stacks to other ingredients if needed. */
    private boolean assign(int s, List<ItemStack> inputs, int[] owner, boolean[] seen) {
        for (int i = 0; i < ingredients.size(); i++) {
            if (seen[i] || !ingredients.get(i).test(inputs.get(s))) continue;
            seen[i] = true;
            if (owner[i] < 0 || assign(owner[i], inputs, owner, seen)) {
                owner[i] = s;
                return true;
            }
        }
        return false;
    }

    /** JSON: "ingredients" array (1..9) and "result"; network: group, category, count, ingredients, result. */
    public static class Serializer implements RecipeSerializer<ShapelessRecipe> {
        @Override
        public ShapelessRecipe m_6729_(ResourceLocation id, JsonObject json) {
            NonNullList<Ingredient> list = NonNullList.m_122779_();
            for (JsonElement e : json.getAsJsonArray("ingredients")) {
                Ingredient ing = Ingredient.m_288218_(e, false);
                if (ing.m_43908_().length > 0 || !ing.isSimple()) list.add(ing);
            }
            if (list.isEmpty()) throw new JsonParseException("No ingredients for shapeless recipe");
            if (list.size() > 9) throw new JsonParseException("Too many ingredients for shapeless recipe. The maximum is 9");
            ItemStack result = CraftingHelper.getItemStack(json.getAsJsonObject("result"), true, true);
            return new ShapelessRecipe(id, ShapedRecipe.group(json), ShapedRecipe.category(json), result, list);
        }

        @Override
        public ShapelessRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buf) {
            String group = ShapedRecipe.readString(buf);
            CraftingBookCategory category = buf.m_130066_(CraftingBookCategory.class);
            NonNullList<Ingredient> list = NonNullList.m_122780_(buf.m_130242_(), Ingredient.f_43901_);
            for (int i = 0; i < list.size(); i++) list.set(i, Ingredient.m_43940_(buf));
            return new ShapelessRecipe(id, group, category, buf.m_130267_(), list);
        }

        @Override
        public void m_6178_(FriendlyByteBuf buf, ShapelessRecipe r) {
            ShapedRecipe.writeString(buf, r.group);
            buf.m_130068_(r.category);
            buf.m_130130_(r.ingredients.size());
            for (Ingredient i : r.ingredients) i.m_43923_(buf);
            buf.m_130055_(r.result);
        }
    }
}

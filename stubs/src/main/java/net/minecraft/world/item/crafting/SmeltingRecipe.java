// Stand-in for the host's (Minecraft) class net.minecraft.world.item.crafting.SmeltingRecipe: only what the mod calls.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.core.NonNullList;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.crafting.CraftingHelper;
import net.minecraftforge.registries.ForgeRegistries;

/** A furnace recipe: one input (slot 0) gives the result after cookingTime ticks. */
public class SmeltingRecipe implements Recipe<Container> {
    private final ResourceLocation id;
    private final Ingredient ingredient;
    private final ItemStack result;
    private final float experience;
    private final int cookingTime;

    public SmeltingRecipe(ResourceLocation id, Ingredient ingredient, ItemStack result, float experience, int cookingTime) {
        this.id = id;
        this.ingredient = ingredient;
        this.result = result;
        this.experience = experience;
        this.cookingTime = cookingTime;
    }

    @Override public boolean m_5818_(Container c, Level level) { return ingredient.test(c.m_8020_(0)); }
    @Override public ItemStack m_5874_(Container c, RegistryAccess access) { return result.m_41777_(); }
    @Override public boolean m_8004_(int w, int h) { return true; }
    @Override public ItemStack m_8043_(RegistryAccess access) { return result; }
    @Override public NonNullList<Ingredient> m_7527_() {
        NonNullList<Ingredient> list = NonNullList.m_122779_();
        list.add(ingredient);
        return list;
    }
    @Override public ResourceLocation m_6423_() { return id; }
    @Override public RecipeSerializer<?> m_7707_() { return RecipeSerializer.f_44091_; }
    @Override public RecipeType<?> m_6671_() { return RecipeType.f_44108_; }

    /** JSON: "ingredient", "result" (item id or stack object), "experience", "cookingtime" (default 200); network the same in order. */
    public static class Serializer implements RecipeSerializer<SmeltingRecipe> {
        @Override
        public SmeltingRecipe m_6729_(ResourceLocation id, JsonObject json) {
            // The "group" and "category" keys are not read here, where the game reads both, with
            // the category falling back to misc.
            JsonElement r = json.get("result");
            ItemStack result = r.isJsonObject() ? CraftingHelper.getItemStack(r.getAsJsonObject(), true, true)
                    : new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation(r.getAsString())));
            return new SmeltingRecipe(id, Ingredient.m_288218_(json.get("ingredient"), false), result,
                    json.has("experience") ? json.get("experience").getAsFloat() : 0, json.has("cookingtime") ? json.get("cookingtime").getAsInt() : 200);
        }

        @Override
        public SmeltingRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buf) {
            return new SmeltingRecipe(id, Ingredient.m_43940_(buf), buf.m_130267_(), buf.readFloat(), buf.m_130242_());
        }

        @Override
        public void m_6178_(FriendlyByteBuf buf, SmeltingRecipe r) {
            // The network form starts with the ingredient, while the game writes the group and the
            // cooking category ahead of it, so this stub's packets do not line up with the game's.
            r.ingredient.m_43923_(buf);
            buf.m_130055_(r.result);
            buf.writeFloat(r.experience);
            buf.m_130130_(r.cookingTime);
        }
    }
}

/*
 * An ingredient that accepts one registered item only when its damage value equals a fixed number.
 * Its menu display stack is that item with the damage applied. The nested Serializer reads and
 * writes the item id and damage as JSON or as buffer fields, and m_43942_ produces the JSON form
 * that parse reads back.
 */
package sviluppatore.ic2.core.recipe;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.stream.Stream;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraftforge.common.crafting.AbstractIngredient;
import net.minecraftforge.common.crafting.CraftingHelper;
import net.minecraftforge.common.crafting.IIngredientSerializer;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

public class DamageIng extends AbstractIngredient {
   public static final Serializer SERIALIZER = new Serializer();
   protected ResourceLocation itemId;
   protected int damage;

   public DamageIng(ResourceLocation itemId, int damage) {
      // The display stack is built before the fields are set, so it depends only on the
      // constructor arguments.
      super(Stream.of(new ItemValue(createDisplayStack(itemId, damage))));
      Item item = ForgeRegistries.ITEMS.getValue(itemId);
      ItemStack display = new ItemStack(item);
      this.itemId = itemId;
      this.damage = damage;
   }

   // Matches only the exact item with the exact damage value
   public boolean test(@Nullable ItemStack input) {
      // The item is looked up in the registry on every test; an unknown id gives null and the test
      // fails.
      if (input != null && !input.m_41619_()) {
         Item item = ForgeRegistries.ITEMS.getValue(this.itemId);
         return item != null && input.m_150930_(item) && input.m_41773_() == this.damage;
      } else {
         return false;
      }
   }

   public boolean isSimple() {
      // Returning false makes Forge match through test instead of by item alone, which is what
      // lets the damage value count.
      return false;
   }

   public IIngredientSerializer<? extends Ingredient> getSerializer() {
      return SERIALIZER;
   }

   public JsonElement m_43942_() {
      JsonObject json = new JsonObject();
      // The type key is the id under which SERIALIZER is registered, so the JSON points back to
      // this parser.
      json.addProperty("type", CraftingHelper.getID(SERIALIZER).toString());
      json.addProperty("item", this.itemId.toString());
      json.addProperty("damage", this.damage);
      return json;
   }

   protected static ItemStack createDisplayStack(ResourceLocation itemId, int damage) {
      Item item = ForgeRegistries.ITEMS.getValue(itemId);
      ItemStack stack = new ItemStack(item);
      stack.m_41721_(damage);
      return stack;
   }

   public static class Serializer implements IIngredientSerializer<DamageIng> {
      protected Serializer() {
      }

      public DamageIng parse(JsonObject json) {
         // Both "item" and "damage" are required here, and the damage must be an integer.
         return new DamageIng(new ResourceLocation(GsonHelper.m_13906_(json, "item")), GsonHelper.m_13927_(json, "damage"));
      }

      public DamageIng parse(FriendlyByteBuf buffer) {
         // The id is read first and then the damage, the same order write uses.
         return new DamageIng(buffer.m_130281_(), buffer.m_130242_());
      }

      public void write(FriendlyByteBuf buffer, DamageIng ingredient) {
         buffer.m_130085_(ingredient.itemId);
         buffer.m_130130_(ingredient.damage);
      }
   }
}

/*
 * Matches a stack of one specific heat-storing reactor item only when its stored heat equals an
 * exact value, and carries that condition through JSON and the network. Stored heat is read and
 * written through getCustomDamage and setCustomDamage on whichever of ReactorHeatStore or
 * ReactorCondensator the item is. The item is looked up by id again on each test. A display stack
 * set to the requested heat is built in the constructor and given to the parent as the
 * ingredient's only item value.
 */
package sviluppatore.ic2.core.recipe;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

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

import sviluppatore.ic2.core.item.reactor.ReactorCondensator;
import sviluppatore.ic2.core.item.reactor.ReactorHeatStore;

public class ReactorHeatIng extends AbstractIngredient {
    public static final Serializer SERIALIZER = new Serializer();
    
    protected ResourceLocation itemId;
    protected int heat;
    
    public ReactorHeatIng(ResourceLocation itemId, int heat) {
        // The display stack is built from the id before the fields are set. The id must name a
        // ReactorHeatStore or ReactorCondensator item, since any other item makes createDisplayStack
        // throw JsonSyntaxException here.
        super(Stream.of(new Ingredient.ItemValue(createDisplayStack(itemId, heat))));
        Item item = ForgeRegistries.ITEMS.getValue(itemId);
        this.itemId = itemId;
        this.heat = heat;
    }
    
    @Override
    public boolean test(@Nullable ItemStack stack) {
        // Null stacks and stacks for which m_41619_ is true never match.
        if (stack == null || stack.m_41619_()) {
            return false;
        } else{
            Item item = ForgeRegistries.ITEMS.getValue(this.itemId);
            // supportsHeat runs first, so the cast in getStoredHeat is reached only for a
            // supported item. A stack holding heat 5 fails an ingredient set to heat 4.
            return supportsHeat(item) && stack.m_150930_(item) && getStoredHeat(item, stack) == this.heat;
        }
    }

    @Override
    public boolean isSimple() {
        // Matching depends on stored heat as well as the item, so the ingredient is not treated as
        // simple.
        return false;
    }

    @Override
    public IIngredientSerializer<? extends Ingredient> getSerializer() {
        return SERIALIZER;
    }
    
    @Override
    public JsonElement m_43942_() {
        JsonObject json = new JsonObject();
        // Writes the item and heat keys that Serializer.parse reads, with the serializer's
        // registered id as type.
        json.addProperty("type", CraftingHelper.getID(SERIALIZER).toString());
        json.addProperty("item", this.itemId.toString());
        json.addProperty("heat", this.heat);
        
        return json;
    }
    
    protected static ItemStack createDisplayStack(ResourceLocation itemId, int heat) {
        Item item = ForgeRegistries.ITEMS.getValue(itemId);
        if (!supportsHeat(item)) {
            throw new JsonSyntaxException("Item " + itemId + " does not store reactor heat");
        }
        ItemStack stack = new ItemStack(item);
        setStoredHeat(item, stack, heat);
        
        return stack;
    }
    
    protected static boolean supportsHeat(@Nullable Item item) {
        // A null item fails both instanceof checks and is rejected.
        return item instanceof ReactorHeatStore || item instanceof ReactorCondensator;
    }
    
    protected static int getStoredHeat(Item item, ItemStack stack) {
        // Callers must pass supportsHeat first, since any other item makes the cast throw
        // ClassCastException.
        return item instanceof ReactorHeatStore reactorItem ? reactorItem.getCustomDamage(stack) : ((ReactorCondensator)item).getCustomDamage(stack);
    }
    
    protected static void setStoredHeat(Item item, ItemStack stack, int heat) {
        if (item instanceof ReactorHeatStore reactorItem) {
            reactorItem.setCustomDamage(stack, heat);
        } else{
            ((ReactorCondensator)item).setCustomDamage(stack, heat);
        }
    }
    
    public static class Serializer implements IIngredientSerializer<ReactorHeatIng> {
        protected Serializer() {
        }
        
        @Override
        public ReactorHeatIng parse(JsonObject json) {
            // An item id that names no ReactorHeatStore or ReactorCondensator item throws
            // JsonSyntaxException from the constructor.
            return new ReactorHeatIng(new ResourceLocation(GsonHelper.m_13906_(json, "item")), GsonHelper.m_13927_(json, "heat"));
        }
        
        @Override
        public ReactorHeatIng parse(FriendlyByteBuf buffer) {
            // Reads the item id and then the heat, the order in which write emits them.
            return new ReactorHeatIng(buffer.m_130281_(), buffer.m_130242_());
        }
        
        @Override
        public void write(FriendlyByteBuf buffer, ReactorHeatIng ingredient) {
            buffer.m_130085_(ingredient.itemId);
            buffer.m_130130_(ingredient.heat);
        }
    }
}

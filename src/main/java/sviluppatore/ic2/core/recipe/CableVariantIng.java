/*
 * Supplies an ingredient that accepts only IC2 cable item stacks whose variant equals a stored
 * integer, and shows one display stack built for that variant. The display stack is made by
 * mapping the integer to a cable type through CableType.byItemVariant, while matching compares the
 * raw integer from Cable.getVariant. The serializer reads and writes just the variant, as the JSON
 * key "variant" or as one network integer, and the JSON emitted here uses the same key.
 */
package sviluppatore.ic2.core.recipe;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.stream.Stream;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraftforge.common.crafting.AbstractIngredient;
import net.minecraftforge.common.crafting.CraftingHelper;
import net.minecraftforge.common.crafting.IIngredientSerializer;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.block.wiring.CableType;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.block.Cable;

public class CableVariantIng extends AbstractIngredient {
    /**
     * Shared instance, returned by getSerializer and used to look up the type id written into
     * JSON.
     */
    public static final Serializer SERIALIZER = new Serializer();

    protected int variant;

    public CableVariantIng(int variant) {
        // The display list holds one stack for the variant. test decides matching by itself and
        // does not use this list.
        super(Stream.of(new ItemValue(createDisplayStack(variant))));
        this.variant = variant;
    }

    @Override
    public boolean test(@Nullable ItemStack input) {
        // Null and empty stacks fail before the item is inspected.
        if (input == null || input.m_41619_()) {
            return false;
        }
        if (!input.m_150930_(IC2Registries.CABLE_ITEM.get())) {
            return false;
        }
        // The cast relies on the preceding item check against the registered cable item.
        return ((Cable) input.m_41720_()).getVariant(input) == this.variant;
    }

    @Override
    public boolean isSimple() {
        // Not simple, because matching depends on each stack's variant and not only on its item.
        return false;
    }

    @Override
    public IIngredientSerializer<? extends Ingredient> getSerializer() {
        return SERIALIZER;
    }

    @Override
    public JsonElement m_43942_() {
        JsonObject json = new JsonObject();
        json.addProperty("type", CraftingHelper.getID(SERIALIZER).toString());
        json.addProperty("variant", this.variant);
        return json;
    }

    protected static ItemStack createDisplayStack(int variant) {
        Cable item = IC2Registries.CABLE_ITEM.get();
        // The integer is turned into a cable type before the stack is created, so what the display
        // shows depends on CableType.byItemVariant's mapping.
        return item.createStack(CableType.byItemVariant(variant));
    }

    public static class Serializer implements IIngredientSerializer<CableVariantIng> {
        protected Serializer() {
        }

        @Override
        public CableVariantIng parse(JsonObject json) {
            // Reads the same "variant" key that the JSON writer above emits.
            return new CableVariantIng(GsonHelper.m_13927_(json, "variant"));
        }

        @Override
        public CableVariantIng parse(FriendlyByteBuf buffer) {
            return new CableVariantIng(buffer.m_130242_());
        }

        @Override
        public void write(FriendlyByteBuf buffer, CableVariantIng ingredient) {
            // Writes only the variant integer, which is the single value the buffer parse above
            // reads back.
            buffer.m_130130_(ingredient.variant);
        }
    }
}

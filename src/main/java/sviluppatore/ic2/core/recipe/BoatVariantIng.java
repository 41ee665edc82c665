/*
 * Supplies an ingredient that accepts only IC2 boat stacks whose variant equals a stored integer,
 * and shows one display stack built for that variant. The serializer reads the variant from the
 * JSON key "variant" or as one integer from the network, and writes it back the same way. JSON
 * input, network data and the JSON this ingredient emits all carry that single field.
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

import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.Boat;

public class BoatVariantIng extends AbstractIngredient {
    /**
     * Shared instance, returned by getSerializer and used to look up the type id written into
     * JSON.
     */
    public static final Serializer SERIALIZER = new Serializer();

    protected int variant;

    public BoatVariantIng(int variant) {
        // The display list holds one stack made for the variant. Matching in test is decided on
        // its own and does not consult this list.
        super(Stream.of(new ItemValue(createDisplayStack(variant))));
        this.variant = variant;
    }

    @Override
    public boolean test(@Nullable ItemStack input) {
        // Null and empty stacks are rejected before the item check.
        if (input == null || input.m_41619_()) {
            return false;
        }
        if (!input.m_150930_(IC2Registries.IC2_BOAT.get())) {
            return false;
        }
        // The cast relies on the item check above, which ensures the stack holds the registered
        // boat item.
        return ((Boat) input.m_41720_()).getVariant(input) == this.variant;
    }

    @Override
    public boolean isSimple() {
        // Not simple, because test reads each stack's variant and not just its item.
        return false;
    }

    @Override
    public IIngredientSerializer<? extends Ingredient> getSerializer() {
        return SERIALIZER;
    }

    @Override
    public JsonElement m_43942_() {
        JsonObject json = new JsonObject();
        // The type id comes from the same SERIALIZER instance, so emitted JSON names the
        // serializer that parses it back.
        json.addProperty("type", CraftingHelper.getID(SERIALIZER).toString());
        json.addProperty("variant", this.variant);
        return json;
    }

    protected static ItemStack createDisplayStack(int variant) {
        return IC2Registries.IC2_BOAT.get().createStack(variant);
    }

    public static class Serializer implements IIngredientSerializer<BoatVariantIng> {
        protected Serializer() {
        }

        @Override
        public BoatVariantIng parse(JsonObject json) {
            // Reads the same "variant" key that the JSON writer above emits.
            return new BoatVariantIng(GsonHelper.m_13927_(json, "variant"));
        }

        @Override
        public BoatVariantIng parse(FriendlyByteBuf buffer) {
            return new BoatVariantIng(buffer.m_130242_());
        }

        @Override
        public void write(FriendlyByteBuf buffer, BoatVariantIng ingredient) {
            buffer.m_130130_(ingredient.variant);
        }
    }
}

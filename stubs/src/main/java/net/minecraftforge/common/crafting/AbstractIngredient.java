// Stand-in for the host's (Forge) class net.minecraftforge.common.crafting.AbstractIngredient: only what the mod calls.
package net.minecraftforge.common.crafting;

import java.util.stream.Stream;

import com.google.gson.JsonElement;

import net.minecraft.world.item.crafting.Ingredient;

/** Base of custom ingredients: not simple, with their own serializer and JSON form. */
public abstract class AbstractIngredient extends Ingredient {
    protected AbstractIngredient() {
        super(Stream.empty());
    }

    protected AbstractIngredient(Stream<? extends Ingredient.Value> values) {
        super(values);
    }

    @Override
    public boolean isSimple() {
        return false;
    }

    @Override
    public abstract IIngredientSerializer<? extends Ingredient> getSerializer();

    @Override
    public abstract JsonElement m_43942_();
}

/*
 * Checks whether a JSON ingredient definition can be loaded and whether it is usable right now,
 * and whether a result JSON names a registered item matching its stack. canLoadInput checks
 * definitions syntactically and against the item registry. availableInput adds two conditions: a
 * tag must currently hold items, and the built ingredient must list a usable stack. An array input
 * passes when any one of its elements passes.
 */
package sviluppatore.ic2.core.recipe;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraftforge.registries.ForgeRegistries;

public class RecipeItems {
    
    /**
     * Only static helpers live here, so outside the package and subclasses no instances are
     * created.
     */
    protected RecipeItems() {
    }

    public static boolean canLoadInput(JsonElement json, Ingredient ingredient) {
        // A null or JSON-null definition, or a missing ingredient, cannot load.
        if ((json == null) || (json.isJsonNull()) || ingredient == null){
            return (false);
        } else if (json.isJsonArray()) {
            // One loadable element is enough: an array of an unknown item and a known tag loads,
            // while an empty array does not.
            for (JsonElement child : json.getAsJsonArray()) {
                if (canLoadDefinition(child)){
                    return (true);
                }
            }
            
            return (false);
        } else{
            return (canLoadDefinition(json));
        }
    }
    
    public static boolean availableInput(JsonElement json, Ingredient ingredient) {
        if (!canLoadInput(json, ingredient)){
            return (false);
        }
        
        boolean definitionAvailable = false;
        // As in canLoadInput, one available element is enough.
        if (json.isJsonArray()) {
            for(JsonElement child : json.getAsJsonArray()) {
                if (availableDefinition(child)) {
                    definitionAvailable = true;
                    
                    break;
                }
            }
        } else{
            definitionAvailable = availableDefinition(json);
        }
        
        if(!definitionAvailable){
            return false;
        } else{
            // The built ingredient must also list at least one stack for which m_41619_ is false
            // and whose item is not Items.f_41852_.
            for (ItemStack stack : ingredient.m_43908_()) {
                if (stack != null && !stack.m_41619_() && stack.m_41720_() != Items.f_41852_) {
                    return true;
                }
            }
            
            return false;
        }
    }
    
    public static boolean availableInput(Ingredient ingredient) {
        // Judges availability from the ingredient's own m_43942_ JSON.
        return ingredient != null && availableInput(ingredient.m_43942_(), ingredient);
    }
    
    protected static boolean canLoadDefinition(JsonElement json) {
        if (json == null || !json.isJsonObject()){
            return (false);
        }
        
        JsonObject object = json.getAsJsonObject();

        // A tag only needs a parseable id here; whether it holds items is left to
        // availableDefinition.
        if (object.has("tag")) {
            JsonElement tagElement = object.get("tag");
            return tagElement.isJsonPrimitive() && tagElement.getAsJsonPrimitive().isString() && ResourceLocation.m_135820_(tagElement.getAsString()) != null;
        } else if (!object.has("item")) {
            // An object with neither a tag nor an item loads whenever it has a type key, with no
            // further check of that type.
            return object.has("type");
        } else{
            JsonElement itemElement = object.get("item");
            
            if (!itemElement.isJsonPrimitive() || !itemElement.getAsJsonPrimitive().isString()) {
                return false;
            } else{
                ResourceLocation itemId = ResourceLocation.m_135820_(itemElement.getAsString());
                
                // The id must parse, be registered and not map to Items.f_41852_.
                return itemId != null && ForgeRegistries.ITEMS.containsKey(itemId) && ForgeRegistries.ITEMS.getValue(itemId) != Items.f_41852_;
            }
        }
    }
    
    protected static boolean availableDefinition(JsonElement json) {
        if (!canLoadDefinition(json)){
            return (false);
        }
        
        JsonObject object = json.getAsJsonObject();
        if (object.has("tag")) {
            ResourceLocation tagId = ResourceLocation.m_135820_(object.get("tag").getAsString());
            // a tag counts as available only if it currently holds at least one item
            return BuiltInRegistries.f_257033_.m_203431_(TagKey.m_203882_(Registries.f_256913_, tagId)).map((tag) -> tag.m_203632_() > 0).orElse(false);
        } else{
            // Item and typed definitions that load count as available; only tags get the extra
            // content check.
            return true;
        }
    }
    
    public static boolean availableOutput(JsonObject json, ItemStack stack) {
        // A result must name its item explicitly, so a result with only a tag or type key is
        // rejected.
        if (json == null || stack == null || stack.m_41619_() || !json.has("item")) {
            return false;
        } else{
            JsonElement itemElement = json.get("item");
            
            if (!itemElement.isJsonPrimitive() || !itemElement.getAsJsonPrimitive().isString()) {
                return false;
            } else{
                ResourceLocation itemId = ResourceLocation.m_135820_(itemElement.getAsString());
                
                // The named id must be registered and must map to the same item the stack holds.
                return itemId != null && ForgeRegistries.ITEMS.containsKey(itemId) && ForgeRegistries.ITEMS.getValue(itemId) == stack.m_41720_();
            }
        }
    }
}

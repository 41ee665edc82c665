// Stand-in for the host's (Minecraft) class net.minecraft.world.item.crafting.RecipeType: only what the mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/** A kind of recipe, known by its id. */
public interface RecipeType<T extends Recipe<?>> {
    RecipeType<CraftingRecipe> f_44107_ = register("crafting");
    RecipeType<SmeltingRecipe> f_44108_ = register("smelting");

    private static <T extends Recipe<?>> RecipeType<T> register(String path) {
        RecipeType<T> type = simple(new ResourceLocation("minecraft", path));
        ForgeRegistries.RECIPE_TYPES.register(new ResourceLocation("minecraft", path), type);
        return type;
    }

    /** Forge: a type whose toString is its id. */
    static <T extends Recipe<?>> RecipeType<T> simple(ResourceLocation id) {
        String name = id.toString();
        return new RecipeType<>() {
            @Override
            public String toString() { return name; }
        };
    }
}

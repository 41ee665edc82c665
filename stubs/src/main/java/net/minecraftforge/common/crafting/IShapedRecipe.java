// Stand-in for the host's (Forge) class net.minecraftforge.common.crafting.IShapedRecipe: only what the mod calls.
package net.minecraftforge.common.crafting;

import net.minecraft.world.Container;

/** A recipe laid out on a grid of the given size. */
public interface IShapedRecipe<T extends Container> {
    int getRecipeWidth();

    int getRecipeHeight();
}

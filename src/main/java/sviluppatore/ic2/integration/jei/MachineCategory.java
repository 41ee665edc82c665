/*
 * Shows a single-input-slot machine recipe in JEI. setRecipe puts every input alternative into one
 * slot and lists the outputs in a column. draw paints the background plus progress and charge
 * animations, which look the same for every recipe. All drawables are cut from fixed regions of
 * the supplied GUI texture, and the 140 by 65 background crop sets the category size.
 */
package sviluppatore.ic2.integration.jei;

import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.drawable.IDrawableAnimated;
import mezz.jei.api.gui.drawable.IDrawableStatic;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class MachineCategory implements IRecipeCategory<JeiRecipes.MachineRecipe> {

    protected RecipeType<JeiRecipes.MachineRecipe> recipeType;
    protected Component title;
    protected IDrawable icon;
    protected IDrawable background;
    /**
     * Built from the 14 by 14 texture region at 176, 0. It fills from the bottom over a 20-tick
     * cycle and is not inverted.
     */
    protected IDrawableAnimated charge;
    /**
     * Built from the 25 by 16 region at 176, 14. It fills from the left over 20 ticks.
     */
    protected IDrawableAnimated progress;

    public MachineCategory(IGuiHelper guiHelper, RecipeType<JeiRecipes.MachineRecipe> recipeType, ItemStack mainItem, Component title, ResourceLocation guiTexture) {
        this.recipeType = recipeType;
        this.title = title;
        this.icon = guiHelper.createDrawableItemStack(mainItem);
        this.background = guiHelper.createDrawable(guiTexture, 5, 11, 140, 65);

        IDrawableStatic staticCharge = guiHelper.createDrawable(guiTexture, 176, 0, 14, 14);
        IDrawableStatic staticProgress = guiHelper.createDrawable(guiTexture, 176, 14, 25, 16);
        this.charge = guiHelper.createAnimatedDrawable(staticCharge, 20, IDrawableAnimated.StartDirection.BOTTOM, false);
        this.progress = guiHelper.createAnimatedDrawable(staticProgress, 20, IDrawableAnimated.StartDirection.LEFT, false);
    }

    @Override
    public RecipeType<JeiRecipes.MachineRecipe> getRecipeType() {
        return this.recipeType;
    }

    @Override
    public Component getTitle() {
        return this.title;
    }

    @Override
    public IDrawable getIcon() {
        return this.icon;
    }

    @Override
    public int getWidth() {
        return this.background.getWidth();
    }

    @Override
    public int getHeight() {
        return this.background.getHeight();
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, JeiRecipes.MachineRecipe recipe, IFocusGroup focuses) {
        // All input stacks share one slot, where JEI cycles through them as alternatives.
        builder.addInputSlot(51, 6)
                .addItemStacks(recipe.inputs());

        List<ItemStack> outputs = recipe.outputs();
        // Outputs run downward from y 24 in 18-pixel steps, so the second is at 42 and the third
        // at 60.
        for (int i = 0; i < outputs.size(); i++) {
            builder.addOutputSlot(111, 24 + i * 18)
                    .addItemStack(outputs.get(i));
        }
    }

    @Override
    public void draw(JeiRecipes.MachineRecipe recipe, IRecipeSlotsView recipeSlotsView, GuiGraphics guiGraphics, double mouseX, double mouseY) {
        // The background comes first. The animations are then drawn over it: progress between the
        // input and output columns, and charge below the input slot.
        this.background.draw(guiGraphics, 0, 0);
        this.progress.draw(guiGraphics, 74, 23);
        this.charge.draw(guiGraphics, 51, 25);
    }

    @Override
    @Nullable
    public ResourceLocation getRegistryName(JeiRecipes.MachineRecipe recipe) {
        return recipe.id();
    }
}

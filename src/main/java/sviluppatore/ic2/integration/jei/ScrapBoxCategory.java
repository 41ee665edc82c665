/*
 * Renders a scrap box drop in JEI. Input alternatives fill one slot, only the first output gets a
 * slot, and an optional note from the recipe is printed centered near the top. The category size
 * is a 166 by 65 crop of the supplied texture, and no animations are drawn.
 */
package sviluppatore.ic2.integration.jei;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class ScrapBoxCategory implements IRecipeCategory<JeiRecipes.MachineRecipe> {

    protected RecipeType<JeiRecipes.MachineRecipe> recipeType;
    protected Component title;
    protected IDrawable icon;
    protected IDrawable background;

    public ScrapBoxCategory(IGuiHelper guiHelper, RecipeType<JeiRecipes.MachineRecipe> recipeType, ItemStack mainItem, Component title, ResourceLocation guiTexture) {
        this.recipeType = recipeType;
        this.title = title;
        this.icon = guiHelper.createDrawableItemStack(mainItem);
        this.background = guiHelper.createDrawable(guiTexture, 5, 11, 166, 65);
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
        builder.addInputSlot(51, 24)
                .addItemStacks(recipe.inputs());

        // Empty outputs leave out the output slot; any output after the first is not shown.
        if (!recipe.outputs().isEmpty()) {
            builder.addOutputSlot(111, 24)
                    .addItemStack(recipe.outputs().get(0));
        }
    }

    @Override
    public void draw(JeiRecipes.MachineRecipe recipe, IRecipeSlotsView recipeSlotsView, GuiGraphics guiGraphics, double mouseX, double mouseY) {
        this.background.draw(guiGraphics, 0, 0);

        Component note = recipe.note();
        // Recipes without a note draw only the background.
        if (note != null) {
            Font font = Minecraft.m_91087_().f_91062_;
            String text = note.getString();
            // The note is centered on x 85 at y 11 by subtracting half its width. It uses colour
            // 0xFF808080, where the other categories pass 0 for their text.
            guiGraphics.m_280056_(font, text, 85 - font.m_92895_(text) / 2, 11, 0xFF808080, false);
        }
    }

    @Override
    @Nullable
    public ResourceLocation getRegistryName(JeiRecipes.MachineRecipe recipe) {
        return recipe.id();
    }
}

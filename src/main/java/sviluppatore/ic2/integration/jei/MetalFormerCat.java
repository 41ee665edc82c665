/*
 * Presents a metal former recipe in JEI for one fixed mode. The mode string given at construction
 * is printed centered near the top for every recipe this instance draws. Input alternatives share
 * one slot and the outputs stack in a column to the right. Progress and charge animations run over
 * a 146 by 70 background crop, whose size is the category size.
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

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class MetalFormerCat implements IRecipeCategory<JeiRecipes.MachineRecipe> {
    protected RecipeType<JeiRecipes.MachineRecipe> recipeType;
    protected Component title;
    /**
     * Printed verbatim after "Mode: " in draw; it is read nowhere else.
     */
    protected String mode;
    protected IDrawable icon;
    protected IDrawable background;
    protected IDrawableAnimated charge;
    protected IDrawableAnimated progress;

    public MetalFormerCat(IGuiHelper guiHelper, RecipeType<JeiRecipes.MachineRecipe> recipeType, ItemStack mainItem, Component title, String mode, ResourceLocation guiTexture) {
        this.recipeType = recipeType;
        this.title = title;
        this.mode = mode;
        this.icon = guiHelper.createDrawableItemStack(mainItem);
        this.background = guiHelper.createDrawable(guiTexture, 5, 6, 146, 70);

        IDrawableStatic staticCharge = guiHelper.createDrawable(guiTexture, 176, 0, 14, 14);
        // Built from the 51 by 12 region starting at x 177. It fills from the left in a 20-tick
        // cycle, while charge fills from the bottom.
        IDrawableStatic staticProgress = guiHelper.createDrawable(guiTexture, 177, 14, 51, 12);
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
        // The input alternatives cycle in this slot, and the charge animation is drawn below it at
        // y 30.
        builder.addInputSlot(12, 11)
                .addItemStacks(recipe.inputs());

        List<ItemStack> outputs = recipe.outputs();
        for (int i = 0; i < outputs.size(); i++) {
            // Outputs start at y 30 and step 18 pixels down.
            builder.addOutputSlot(112, 30 + i * 18)
                    .addItemStack(outputs.get(i));
        }
    }

    @Override
    public void draw(JeiRecipes.MachineRecipe recipe, IRecipeSlotsView recipeSlotsView, GuiGraphics guiGraphics, double mouseX, double mouseY) {
        this.background.draw(guiGraphics, 0, 0);
        this.progress.draw(guiGraphics, 46, 30);
        this.charge.draw(guiGraphics, 12, 30);

        Font font = Minecraft.m_91087_().f_91062_;
        String modeText = "Mode: " + this.mode;
        // The text is centered on x 80 by subtracting half its width: a 40-pixel text starts at 80
        // - 20 = 60. It is drawn at y 8 in colour 0.
        guiGraphics.m_280056_(font, modeText, 80 - font.m_92895_(modeText) / 2, 8, 0, false);
    }

    @Override
    @Nullable
    public ResourceLocation getRegistryName(JeiRecipes.MachineRecipe recipe) {
        return recipe.id();
    }
}

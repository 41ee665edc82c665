/*
 * Displays an ore washing recipe in JEI. Item inputs share one slot, and an optional fluid input
 * gets a tank slot scaled to 8000 mB with a frame overlay. Outputs run in a row. draw adds a
 * progress animation and centered text lines for the water requirement. setRecipe and draw each
 * read fluidInput and apply the same null-or-empty test, so the tank and the amount line appear
 * together. The background is a JeiBackground around an 88 by 65 texture crop, and its reported
 * size is the category size.
 */
package sviluppatore.ic2.integration.jei;

import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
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
import net.minecraftforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

public class OreWashingCategory implements IRecipeCategory<JeiRecipes.MachineRecipe> {
    protected RecipeType<JeiRecipes.MachineRecipe> recipeType;
    protected Component title;
    protected IDrawable icon;
    protected IDrawable background;
    /**
     * A 12 by 47 frame, the same size as the fluid renderer, laid over the tank slot.
     */
    protected IDrawable tankFrame;
    protected IDrawableAnimated progress;

    public OreWashingCategory(IGuiHelper guiHelper, RecipeType<JeiRecipes.MachineRecipe> recipeType, ItemStack mainItem, Component title, ResourceLocation guiTexture) {
        this.recipeType = recipeType;
        this.title = title;
        this.icon = guiHelper.createDrawableItemStack(mainItem);
        this.background = new JeiBackground(guiHelper.createDrawable(guiTexture, 58, 14, 88, 65), 158, 65, 70, 0);
        this.tankFrame = guiHelper.createDrawable(guiTexture, 176, 69, 12, 47);

        IDrawableStatic staticProgress = guiHelper.createDrawable(guiTexture, 176, 117, 20, 19);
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
        builder.addInputSlot(116, 3)
                .addItemStacks(recipe.inputs());

        FluidStack fluid = recipe.fluidInput();
        // A null or empty fluid means no tank slot at all, and draw skips the amount line by the
        // same test.
        if (fluid != null && !fluid.isEmpty()) {
            // Capacity 8 * 1000 = 8000 mB sets the tank scale, so a 1000 mB input fills about an
            // eighth of the 47-pixel height. True asks JEI to show that capacity.
            IRecipeSlotBuilder slot = builder.addInputSlot(76, 9)
                    .setFluidRenderer(8 * 1000, true, 12, 47)
                    .setOverlay(this.tankFrame, 0, 0);
            // The tag is carried over when present, so the slot holds the same tagged fluid as the
            // recipe.
            if (fluid.hasTag()) {
                slot.addFluidStack(fluid.getFluid(), fluid.getAmount(), fluid.getTag());
            } else {
                slot.addFluidStack(fluid.getFluid(), fluid.getAmount());
            }
        }

        List<ItemStack> outputs = recipe.outputs();
        for (int i = 0; i < outputs.size(); i++) {
            // Outputs run rightward in 18-pixel steps, at x 98, 116 and 134.
            builder.addOutputSlot(98 + i * 18, 48)
                    .addItemStack(outputs.get(i));
        }
    }

    @Override
    public void draw(JeiRecipes.MachineRecipe recipe, IRecipeSlotsView recipeSlotsView, GuiGraphics guiGraphics, double mouseX, double mouseY) {
        this.background.draw(guiGraphics, 0, 0);
        this.progress.draw(guiGraphics, 114, 24);

        Font font = Minecraft.m_91087_().f_91062_;
        String requireText = "require:";
        // Each line is centered on x 35 by subtracting half its width. The lines sit at y 20, 33
        // and 46.
        guiGraphics.m_280056_(font, requireText, 35 - font.m_92895_(requireText) / 2, 20, 0, false);
        String waterText = "water";
        guiGraphics.m_280056_(font, waterText, 35 - font.m_92895_(waterText) / 2, 33, 0, false);

        FluidStack fluid = recipe.fluidInput();
        if (fluid != null && !fluid.isEmpty()) {
            // The amount is printed with an "mb" suffix, so 1000 becomes "1000mb".
            String amountText = fluid.getAmount() + "mb";
            guiGraphics.m_280056_(font, amountText, 35 - font.m_92895_(amountText) / 2, 46, 0, false);
        }
    }

    @Override
    @Nullable
    public ResourceLocation getRegistryName(JeiRecipes.MachineRecipe recipe) {
        return recipe.id();
    }
}

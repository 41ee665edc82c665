/*
 * Shows a lathe recipe in JEI. setRecipe stacks the blank, the tool and the output in one column
 * of slots. draw paints the background and, only when the blank's m_41720_() result is an ILathe,
 * adds five value labels and a five-column picture of the blank's current profile. The labels and
 * the picture both read getCurrentState and getWidth from the same stack, and both step 24 pixels
 * from x 35, so each label lines up with the column it describes. The category size comes from a
 * 166 by 65 crop of the supplied GUI texture.
 */
package sviluppatore.ic2.integration.jei;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.item.ILathe;

public class LatheCategory implements IRecipeCategory<JeiRecipes.LatheRecipe> {
    /**
     * Number of segments labelled and drawn. getCurrentState must return at least this many
     * values, or both loops index past the end of the array.
     */
    private static final int SEGMENT_COUNT = 5;

    /**
     * Horizontal pitch in pixels between segments. It sets the label positions, the picture
     * columns and their texture offsets.
     */
    private static final int SEGMENT_LENGTH = 24;

    protected RecipeType<JeiRecipes.LatheRecipe> recipeType;
    protected Component title;
    protected IDrawable icon;
    /**
     * Crop of the GUI texture whose size becomes the category's reported width and height.
     */
    protected IDrawable background;

    public LatheCategory(IGuiHelper guiHelper, RecipeType<JeiRecipes.LatheRecipe> recipeType, ItemStack mainItem, Component title, ResourceLocation guiTexture) {
        this.recipeType = recipeType;
        this.title = title;
        this.icon = guiHelper.createDrawableItemStack(mainItem);
        this.background = guiHelper.createDrawable(guiTexture, 5, 11, 166, 65);
    }

    @Override
    public RecipeType<JeiRecipes.LatheRecipe> getRecipeType() {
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
    public void setRecipe(IRecipeLayoutBuilder builder, JeiRecipes.LatheRecipe recipe, IFocusGroup focuses) {
        // The three slots share x 5 and sit at y 1, 19 and 46. The tool gets the catalyst role
        // rather than the input role.
        builder.addSlot(RecipeIngredientRole.INPUT, 5, 1)
                .addItemStack(recipe.blank());
        builder.addSlot(RecipeIngredientRole.CATALYST, 5, 19)
                .addItemStack(recipe.tool());
        builder.addOutputSlot(5, 46)
                .addItemStack(recipe.output());
    }

    @Override
    public void draw(JeiRecipes.LatheRecipe recipe, IRecipeSlotsView recipeSlotsView, GuiGraphics guiGraphics, double mouseX, double mouseY) {
        // The background is drawn first so the labels and the profile land on top of it.
        this.background.draw(guiGraphics, 0, 0);

        ItemStack blank = recipe.blank();
        // Blanks whose m_41720_() result is not an ILathe show only the background. The pattern
        // binds lathe for the rest of the method.
        if (!(blank.m_41720_() instanceof ILathe lathe)) {
            return;
        }

        Font font = Minecraft.m_91087_().f_91062_;
        int[] segmentValues = lathe.getCurrentState(blank);
        int segmentMax = lathe.getWidth(blank);

        for (int i = 0; i < SEGMENT_COUNT; i++) {
            // Each label passes value and maximum to the ic2.Lathe.gui.info key. For example,
            // segment 2 is placed at x 35 + 24 * 2 = 83, y 16.
            Component text = Component.m_237110_("ic2.Lathe.gui.info", segmentValues[i], segmentMax);
            drawSegmentInfo(guiGraphics, font, text, 35 + SEGMENT_LENGTH * i, 16);
        }

        renderLatheItem(guiGraphics, blank, lathe, 35, 34);
    }

    @Override
    @Nullable
    public ResourceLocation getRegistryName(JeiRecipes.LatheRecipe recipe) {
        return recipe.id();
    }

    /**
     * Shrinks text to fit 21 pixels, three fewer than a segment's pitch. A 42-pixel text gets
     * scale 21 / 42 = 0.5, while text up to 21 pixels wide keeps scale 1. The offset and scale are
     * applied through m_280168_() before the text is drawn at 0, 0 in 0x404040.
     */
    protected static void drawSegmentInfo(GuiGraphics guiGraphics, Font font, Component text, int xOffset, int yOffset) {
        int textWidth = font.m_92852_(text);
        final int segmentLength = 21;
        float scale = textWidth > segmentLength ? (float) segmentLength / textWidth : 1;

        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_252880_(xOffset, yOffset, 0);
        guiGraphics.m_280168_().m_85841_(scale, scale, 1.0F);
        guiGraphics.m_280614_(font, text, 0, 0, 0x404040, false);
        guiGraphics.m_280168_().m_85849_();
    }

    /**
     * Draws each segment as a 24-pixel-wide column whose height is its state scaled into a
     * 32-pixel band, centered vertically in that band.
     */
    protected static void renderLatheItem(GuiGraphics guiGraphics, ItemStack stack, ILathe lathe, int x, int y) {
        int[] currentState = lathe.getCurrentState(stack);
        int maxState = lathe.getWidth(stack);
        ResourceLocation texture = lathe.getTexture(stack);

        for (int i = 0; i < SEGMENT_COUNT; i++) {
            // Rounds to the nearest pixel. With maxState 8 and state 5, 32 / 8 * 5 + 0.5 = 20.5,
            // which truncates to 20.
            int segmentHeight = (int) (32f / maxState * currentState[i] + 0.5F);
            // Centers the column: (32 - 20) / 2 + 0.5 = 6.5 gives offset 6, so the column spans y
            // + 6 to y + 26.
            int segmentYOffset = (int) ((32 - segmentHeight) / 2f + 0.5F);

            // Screen x and texture x both step by SEGMENT_LENGTH, and both y values shift by
            // segmentYOffset, so each column shows the matching region of the lathe texture.
            guiGraphics.m_280163_(texture,
                    x + i * SEGMENT_LENGTH, y + segmentYOffset,
                    i * SEGMENT_LENGTH, segmentYOffset,
                    SEGMENT_LENGTH, segmentHeight,
                    256, 256);
        }
    }
}

/*
 * Builds the canner's bottling recipe page in JEI. The constructor crops a background plus charge
 * and progress pictures from one machine texture. setRecipe places two input slots and one output
 * slot on a single row. draw paints the background and then the two animations over it.
 */
package sviluppatore.ic2.integration.jei;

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

/** JEI drawings and slots for the canner-bottle category. */
public class CannerBottleCat implements IRecipeCategory<JeiRecipes.CannerBottleRecipe> {
	protected RecipeType<JeiRecipes.CannerBottleRecipe> recipeType;
	protected Component title;
	protected IDrawable icon;
	protected IDrawable background;
	protected IDrawableAnimated charge;
	protected IDrawableAnimated progress;

	public CannerBottleCat(IGuiHelper guiHelper, RecipeType<JeiRecipes.CannerBottleRecipe> recipeType, ItemStack icon, Component title, ResourceLocation machineBackgrounds) {
		this.recipeType = recipeType;
		this.title = title;
		this.icon = guiHelper.createDrawableItemStack(icon);
		// This background is not wrapped, so the category is exactly the cropped 140 by 65 area.
		this.background = guiHelper.createDrawable(machineBackgrounds, 5, 16, 140, 65);

		IDrawableStatic chargeDrawable = guiHelper.createDrawable(machineBackgrounds, 176, 0, 14, 14);
		IDrawableStatic progressDrawable = guiHelper.createDrawable(machineBackgrounds, 176, 14, 25, 16);

		this.charge = guiHelper.createAnimatedDrawable(chargeDrawable, 20, IDrawableAnimated.StartDirection.BOTTOM, false);
		// Progress starts from the LEFT, so it grows left to right toward the output. The charge
		// grows upward from the bottom. Both loop every 20 ticks.
		this.progress = guiHelper.createAnimatedDrawable(progressDrawable, 20, IDrawableAnimated.StartDirection.LEFT, false);
	}

	@Override
	public RecipeType<JeiRecipes.CannerBottleRecipe> getRecipeType() {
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
	public void setRecipe(IRecipeLayoutBuilder builder, JeiRecipes.CannerBottleRecipe recipe, IFocusGroup focuses) {
		// Each list fills a single slot, so JEI cycles through its stacks. The output is one stack
		// in one slot.
		builder.addInputSlot(32, 20).addItemStacks(recipe.fill());
		builder.addInputSlot(62, 20).addItemStacks(recipe.containers());
		builder.addOutputSlot(111, 20).addItemStack(recipe.output());
	}

	@Override
	public void draw(JeiRecipes.CannerBottleRecipe recipe, IRecipeSlotsView recipeSlotsView, GuiGraphics guiGraphics, double mouseX, double mouseY) {
		// The background goes first so that the progress and charge pictures are painted over it.
		this.background.draw(guiGraphics, 0, 0);
		// At x 83, the arrow sits between the container slot at 62 and the output slot at 111.
		this.progress.draw(guiGraphics, 83, 19);
		this.charge.draw(guiGraphics, 3, 29);
	}

	@Override
	@Nullable
	public ResourceLocation getRegistryName(JeiRecipes.CannerBottleRecipe recipe) {
		return recipe.id();
	}

}

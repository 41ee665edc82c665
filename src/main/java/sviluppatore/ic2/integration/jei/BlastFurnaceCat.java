/*
 * Builds the blast furnace's recipe page in JEI. The constructor cuts the background, progress,
 * heat mark and heat bar pictures out of one machine texture, once. setRecipe then places the item
 * slots for each recipe, and draw paints the fixed pictures over the background on every frame.
 * getWidth and getHeight report the background's size, so all slot and drawing offsets are
 * measured inside that area.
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
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** JEI drawings and slots for the blast-furnace category. */
public class BlastFurnaceCat implements IRecipeCategory<JeiRecipes.MachineRecipe> {
	protected RecipeType<JeiRecipes.MachineRecipe> recipeType;
	protected Component title;
	protected IDrawable icon;
	protected IDrawable background;
	protected IDrawableAnimated progress;
	protected IDrawable heatMark;
	protected IDrawable heatBar;


	public BlastFurnaceCat(IGuiHelper guiHelper, RecipeType<JeiRecipes.MachineRecipe> recipeType, ItemStack icon, Component title, ResourceLocation machineBackgrounds) {
		this.recipeType = recipeType;
		this.title = title;
		this.icon = guiHelper.createDrawableItemStack(icon);
		// The source rectangle starts at (15, 18) in the texture and is 155 by 65. It is wrapped
		// in a JeiBackground, and whatever size that wrapper reports becomes the category's width
		// and height.
		this.background = new JeiBackground(guiHelper.createDrawable(machineBackgrounds, 15, 18, 155, 65), 159, 65, 4, 0);

		IDrawableStatic progressBG = guiHelper.createDrawable(machineBackgrounds, 176, 51, 27, 27);
		// Reveals the 27 by 27 picture from the bottom upward over a 20-tick cycle, then repeats.
		// It is created once here, so it runs at the same speed for every recipe.
		this.progress = guiHelper.createAnimatedDrawable(progressBG, 20, IDrawableAnimated.StartDirection.BOTTOM, false);
		
		// The heat mark and heat bar are static crops, drawn unchanged whatever the recipe.
		this.heatMark = guiHelper.createDrawable(machineBackgrounds, 176, 8, 14, 14);
		this.heatBar = guiHelper.createDrawable(machineBackgrounds, 176, 0, 23, 8);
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
		builder.addInputSlot(24, 15).addItemStacks(recipe.inputs());
		List<ItemStack> catalysts = recipe.secondaryInputs();
		// A catalyst slot is registered only when the recipe lists secondary inputs. Recipes
		// without them get no slot at (15, 38).
		if (!catalysts.isEmpty()) {
			builder.addSlot(RecipeIngredientRole.CATALYST, 15, 38).addItemStacks(catalysts);
		}

		// outputs() copies every stack on each call, so the list is fetched once rather than on
		// every loop pass.
		List<ItemStack> outputs = recipe.outputs();
		for (int i = 0; i < outputs.size(); ++i) {
			// Outputs run left to right, 18 pixels apart on row 38. The first sits at x 123 and
			// the second at 141.
			builder.addOutputSlot(123 + i * 18, 38).addItemStack(outputs.get(i));
		}
	}

	@Override
	public void draw(JeiRecipes.MachineRecipe recipe, IRecipeSlotsView recipeSlotsView, GuiGraphics guiGraphics, double mouseX, double mouseY) {
		// The background is painted first so that everything after it lands on top. Painting it
		// later would cover the progress and heat pictures.
		this.background.draw(guiGraphics, 0, 0);
		guiGraphics.m_280509_(140, 0, 159, 26, -3750202); //fills the top right corner
		this.progress.draw(guiGraphics, 64, 16);
		this.heatMark.draw(guiGraphics, 84, 48);
		this.heatBar.draw(guiGraphics, 59, 51);
	}

	@Override
	@Nullable
	public ResourceLocation getRegistryName(JeiRecipes.MachineRecipe recipe) {
		return recipe.id();
	}

}

/*
 * Builds the block cutter's recipe page in JEI. The constructor prepares a wrapped background and
 * a looping charge picture from one machine texture. setRecipe places one input slot and a column
 * of output slots. draw paints the background, then the charge, then an optional text line taken
 * from the recipe's note.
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
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** JEI drawings and slots for the block-cutter category. */
public class BlockCutterCat implements IRecipeCategory<JeiRecipes.MachineRecipe> {
	protected RecipeType<JeiRecipes.MachineRecipe> recipeType;
	protected Component title;
	protected IDrawable icon;
	protected IDrawable background;
	protected IDrawableAnimated charge;

	public BlockCutterCat(IGuiHelper guiHelper, RecipeType<JeiRecipes.MachineRecipe> recipeType, ItemStack icon, Component title, ResourceLocation machineBackgrounds) {
		this.recipeType = recipeType;
		this.title = title;
		this.icon = guiHelper.createDrawableItemStack(icon);
		// The source rectangle is 146 by 68 starting at (3, 14), wrapped in a JeiBackground whose
		// reported size drives getWidth and getHeight.
		this.background = new JeiBackground(guiHelper.createDrawable(machineBackgrounds, 3, 14, 146, 68), 150, 68, 4, 0);

		IDrawableStatic chargeDrawable = guiHelper.createDrawable(machineBackgrounds, 176, 0, 14, 14);
		// The 14 by 14 charge picture fills from the bottom over 20 ticks and loops the same way
		// for every recipe.
		this.charge = guiHelper.createAnimatedDrawable(chargeDrawable, 20, IDrawableAnimated.StartDirection.BOTTOM, false);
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
		// All input stacks share one slot, so JEI cycles through them as alternatives.
		builder.addInputSlot(27, 3).addItemStacks(recipe.inputs());

		List<ItemStack> outputs = recipe.outputs();
		for (int i = 0; i < outputs.size(); ++i) {
			// Outputs stack downward in column 117, 18 pixels apart: y 21 for the first and 39 for
			// the second.
			builder.addOutputSlot(117, 21 + i * 18).addItemStack(outputs.get(i));
		}
	}

	@Override
	public void draw(JeiRecipes.MachineRecipe recipe, IRecipeSlotsView recipeSlotsView, GuiGraphics guiGraphics, double mouseX, double mouseY) {
		this.background.draw(guiGraphics, 0, 0);
		this.charge.draw(guiGraphics, 26, 22);

		Component note = recipe.note();
		// The note is nullable. Only when it is present is a line drawn at (50, 45): the fixed
		// prefix followed by the note's plain string.
		if (note != null) {
			guiGraphics.m_280056_(Minecraft.m_91087_().f_91062_, "hardness required: " + note.getString(), 50, 45, 0, false);
		}
	}

	@Override
	@Nullable
	public ResourceLocation getRegistryName(JeiRecipes.MachineRecipe recipe) {
		return recipe.id();
	}

}

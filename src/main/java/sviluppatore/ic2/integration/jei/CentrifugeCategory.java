/*
 * Builds the centrifuge's recipe page in JEI. The constructor crops a wrapped background, looping
 * heat and charge pictures, and a static heat mark and heat bar from one machine texture.
 * setRecipe places one input slot and a column of output slots. draw paints the background, then
 * the pictures, then a fixed label with the recipe's note beneath it when the note is present.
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

/** JEI drawings and slots for the centrifuge category. */
public class CentrifugeCategory implements IRecipeCategory<JeiRecipes.MachineRecipe> {
	protected RecipeType<JeiRecipes.MachineRecipe> recipeType;
	protected Component title;
	protected IDrawable icon;
	protected IDrawable background;
	protected IDrawableAnimated heat;
	protected IDrawableAnimated charge;
	protected IDrawable heatMark;
	protected IDrawable heatBar;

	public CentrifugeCategory(IGuiHelper guiHelper, RecipeType<JeiRecipes.MachineRecipe> recipeType, ItemStack icon, Component title, ResourceLocation machineBackgrounds) {
		this.recipeType = recipeType;
		this.title = title;
		this.icon = guiHelper.createDrawableItemStack(icon);
		// The source rectangle is 146 by 68 starting at (3, 14), wrapped in a JeiBackground whose
		// reported size drives getWidth and getHeight.
		this.background = new JeiBackground(guiHelper.createDrawable(machineBackgrounds, 3, 14, 146, 68), 150, 68, 4, 0);

		IDrawableStatic heatDrawable = guiHelper.createDrawable(machineBackgrounds, 176, 50, 5, 30);
		IDrawableStatic chargeDrawable = guiHelper.createDrawable(machineBackgrounds, 176, 0, 14, 14);

		// The 5 by 30 heat column rises from the bottom every 20 ticks, at the same speed for
		// every recipe.
		this.heat = guiHelper.createAnimatedDrawable(heatDrawable, 20, IDrawableAnimated.StartDirection.BOTTOM, false);
		this.charge = guiHelper.createAnimatedDrawable(chargeDrawable, 20, IDrawableAnimated.StartDirection.BOTTOM, false);
		this.heatMark = guiHelper.createDrawable(machineBackgrounds, 176, 36, 14, 14);
		this.heatBar = guiHelper.createDrawable(machineBackgrounds, 176, 28, 23, 8);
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
		// All input stacks share one slot, so JEI cycles through them.
		builder.addInputSlot(12, 7).addItemStacks(recipe.inputs());

		List<ItemStack> outputs = recipe.outputs();
		for (int i = 0; i < outputs.size(); ++i) {
			// Outputs stack downward in column 125, 18 pixels apart: y 4, 22, 40 for the first
			// three.
			builder.addOutputSlot(125, 4 + i * 18).addItemStack(outputs.get(i));
		}
	}

	@Override
	public void draw(JeiRecipes.MachineRecipe recipe, IRecipeSlotsView recipeSlotsView, GuiGraphics guiGraphics, double mouseX, double mouseY) {
		// The background is painted first so that the heat, charge and text all appear over it.
		this.background.draw(guiGraphics, 0, 0);
		this.heat.draw(guiGraphics, 84, 10);
		this.charge.draw(guiGraphics, 12, 28);
		this.heatMark.draw(guiGraphics, 93, 48);
		this.heatBar.draw(guiGraphics, 68, 52);

		// The font is fetched once and used for both text lines.
		Font font = Minecraft.m_91087_().f_91062_;
		guiGraphics.m_280056_(font, "heat:", 35, 30, 0, false);
		Component note = recipe.note();
		// The note is nullable. When present, it is drawn 16 pixels below the label at (35, 46)
		// and passed as the Component itself rather than as its string.
		if (note != null) {
			guiGraphics.m_280614_(font, note, 35, 46, 0, false);
		}
	}

	@Override
	@Nullable
	public ResourceLocation getRegistryName(JeiRecipes.MachineRecipe recipe) {
		return recipe.id();
	}

}

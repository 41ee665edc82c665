/*
 * Builds the canner's enrichment recipe page in JEI, in which one fluid plus additive items turns
 * into another fluid. setRecipe shows each fluid twice. It appears once as a picture of a filled
 * cell built by filledCell, and once in a tank slot drawn against an 8000 mB scale with a frame
 * overlay. draw paints the background, the progress arrow and the charge over the slots.
 * filledCell is static and creates a new cell on each call, so no state is shared between recipes.
 */
package sviluppatore.ic2.integration.jei;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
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
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.init.IC2Registries;

/** JEI drawings and slots for the canner-enrich category. */
public class CannerEnrichCat implements IRecipeCategory<JeiRecipes.CannerEnrichRecipe> {
	protected RecipeType<JeiRecipes.CannerEnrichRecipe> recipeType;
	protected Component title;
	protected IDrawable icon;
	protected IDrawable background;
	protected IDrawable tankFrame;
	protected IDrawableAnimated charge;
	protected IDrawableAnimated progress;

	public CannerEnrichCat(IGuiHelper guiHelper, RecipeType<JeiRecipes.CannerEnrichRecipe> recipeType, ItemStack icon, Component title, ResourceLocation machineBackgrounds) {
		this.recipeType = recipeType;
		this.title = title;
		this.icon = guiHelper.createDrawableItemStack(icon);
		// The cropped area is 140 by 85, wrapped in a JeiBackground whose reported size drives
		// getWidth and getHeight.
		this.background = new JeiBackground(guiHelper.createDrawable(machineBackgrounds, 5, 16, 140, 85), 140, 105, 0, 20);
		// The frame is 12 by 47, the same size given to each tank's fluid renderer, so an overlay
		// at (0, 0) lines up exactly.
		this.tankFrame = guiHelper.createDrawable(machineBackgrounds, 176, 69, 12, 47);

		IDrawableStatic chargeDrawable = guiHelper.createDrawable(machineBackgrounds, 176, 0, 14, 14);
		IDrawableStatic progressDrawable = guiHelper.createDrawable(machineBackgrounds, 233, 0, 25, 16);

		this.charge = guiHelper.createAnimatedDrawable(chargeDrawable, 20, IDrawableAnimated.StartDirection.BOTTOM, false);
		this.progress = guiHelper.createAnimatedDrawable(progressDrawable, 20, IDrawableAnimated.StartDirection.LEFT, false);
	}

	@Override
	public RecipeType<JeiRecipes.CannerEnrichRecipe> getRecipeType() {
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
	public void setRecipe(IRecipeLayoutBuilder builder, JeiRecipes.CannerEnrichRecipe recipe, IFocusGroup focuses) {
		FluidStack inputFluid = recipe.inputFluid();
		FluidStack outputFluid = recipe.outputFluid();

		// The cells use RENDER_ONLY, so they are shown as pictures of the fluids without counting
		// as recipe inputs or outputs.
		builder.addSlot(RecipeIngredientRole.RENDER_ONLY, 36, 21).addItemStack(filledCell(inputFluid));
		// All additive stacks share this slot and JEI cycles through them.
		builder.addInputSlot(75, 48).addItemStacks(recipe.additive()); //enrichment input
		builder.addSlot(RecipeIngredientRole.RENDER_ONLY, 114, 21).addItemStack(filledCell(outputFluid));

		IRecipeSlotBuilder inputTank = builder.addInputSlot(38, 50)
			.setFluidRenderer(8000L, true, 12, 47)
			.setOverlay(this.tankFrame, 0, 0);
		// A fluid with a tag goes through the overload that carries the tag, so the shown
		// ingredient keeps it. Untagged fluids pass only the fluid and the amount.
		if (inputFluid.hasTag()) {
			inputTank.addFluidStack(inputFluid.getFluid(), inputFluid.getAmount(), inputFluid.getTag());
		} else {
			inputTank.addFluidStack(inputFluid.getFluid(), inputFluid.getAmount());
		}

		IRecipeSlotBuilder outputTank = builder.addOutputSlot(116, 50)
			.setFluidRenderer(8000L, true, 12, 47)
			.setOverlay(this.tankFrame, 0, 0);
		// The output tank follows the same tagged and untagged split as the input tank.
		if (outputFluid.hasTag()) {
			outputTank.addFluidStack(outputFluid.getFluid(), outputFluid.getAmount(), outputFluid.getTag());
		} else {
			outputTank.addFluidStack(outputFluid.getFluid(), outputFluid.getAmount());
		}
	}

	@Override
	public void draw(JeiRecipes.CannerEnrichRecipe recipe, IRecipeSlotsView recipeSlotsView, GuiGraphics guiGraphics, double mouseX, double mouseY) {
		this.background.draw(guiGraphics, 0, 0);
		this.progress.draw(guiGraphics, 68, 26);
		this.charge.draw(guiGraphics, 3, 65);
	}

	@Override
	@Nullable
	public ResourceLocation getRegistryName(JeiRecipes.CannerEnrichRecipe recipe) {
		return recipe.id();
	}

	/** A fluid cell filled with up to 1000 mB of the given fluid, or an empty cell. */
	protected static ItemStack filledCell(FluidStack fluid) {
		// A new cell is built on every call, so filling it never touches a stack shared with
		// another recipe.
		ItemStack cell = new ItemStack(IC2Registries.FLUID_CELL.get());
		IFluidHandlerItem handler = FluidUtil.getFluidHandler(cell).resolve().orElse(null);
		// If the cell exposes no fluid handler, or the fluid is empty, the bare cell is returned
		// unfilled.
		if (handler == null || fluid.isEmpty()) {
			return cell;
		}
		FluidStack stored = fluid.copy();
		// The fluid is copied before the amount is capped, so the caller's stack is left
		// unchanged. For example, 8000 mB becomes 1000 and 250 stays 250.
		stored.setAmount(Math.min(1000, stored.getAmount()));
		handler.fill(stored, IFluidHandler.FluidAction.EXECUTE);
		// The result comes from getContainer rather than cell because Forge's item fluid handler
		// returns the filled container through that method.
		return handler.getContainer();
	}

}

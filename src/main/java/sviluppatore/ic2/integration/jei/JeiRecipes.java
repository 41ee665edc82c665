package sviluppatore.ic2.integration.jei;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/** Recipe records shown by the JEI categories. */
public class JeiRecipes {
	/**
	 * The constructor is protected, so the holder is not created directly; only the nested records
	 * carry data.
	 */
	protected JeiRecipes() {
	}

	/** Lathe recipe: a blank, a tool, and one output. */
	public record LatheRecipe(ResourceLocation id, ItemStack blank, ItemStack tool, ItemStack output) {
		/**
		 * A null blank, tool or output fails here with NullPointerException, since each one is
		 * dereferenced.
		 */
		public LatheRecipe {
			blank = blank.m_41777_();
			tool = tool.m_41777_();
			output = output.m_41777_();
		}

		/**
		 * Each accessor returns the m_41777_ result, never the stored field itself.
		 */
		public ItemStack blank() {
			return this.blank.m_41777_();
		}

		public ItemStack tool() {
			return this.tool.m_41777_();
		}

		public ItemStack output() {
			return this.output.m_41777_();
		}
	}

	/** Shared machine recipe shape. fluidInput may be null when a recipe does not require fluid. */
	public record MachineRecipe(ResourceLocation id,
								List<ItemStack> inputs,
								List<ItemStack> secondaryInputs,
								@Nullable FluidStack fluidInput,
								List<ItemStack> outputs,
								@Nullable Component note) {
		/** Defensively copies recipe ingredients and outputs. */
		public MachineRecipe {
			// Null lists or null elements throw here through copyStacks.
			inputs = copyStacks(inputs);
			secondaryInputs = copyStacks(secondaryInputs);
			// A null fluid stays null. The id and note are stored as given, without passing
			// through any copy.
			fluidInput = fluidInput == null ? null : fluidInput.copy();
			outputs = copyStacks(outputs);
		}

		public List<ItemStack> inputs() {
			return copyStacks(this.inputs);
		}

		public List<ItemStack> secondaryInputs() {
			return copyStacks(this.secondaryInputs);
		}

		@Nullable
		public FluidStack fluidInput() {
			return this.fluidInput == null ? null : this.fluidInput.copy();
		}

		public List<ItemStack> outputs() {
			return copyStacks(this.outputs);
		}

		@Nullable
		public Component note() {
			return this.note;
		}
	}

	/** Canner-bottle recipe: fill items, containers, and one output. */
	public record CannerBottleRecipe(ResourceLocation id, List<ItemStack> containers, List<ItemStack> fill, ItemStack output) {
		public CannerBottleRecipe {
			containers = copyStacks(containers);
			fill = copyStacks(fill);
			output = output.m_41777_();
		}

		public List<ItemStack> containers() {
			return copyStacks(this.containers);
		}

		public List<ItemStack> fill() {
			return copyStacks(this.fill);
		}

		public ItemStack output() {
			return this.output.m_41777_();
		}
	}

	/** Canner-enrich recipe: fluid input, additive items, and fluid output. */
	public record CannerEnrichRecipe(ResourceLocation id, FluidStack inputFluid, List<ItemStack> additive, FluidStack outputFluid) {
		public CannerEnrichRecipe {
			// Both fluids are required, and a null one throws here.
			inputFluid = inputFluid.copy();
			additive = copyStacks(additive);
			outputFluid = outputFluid.copy();
		}

		public FluidStack inputFluid() {
			return this.inputFluid.copy();
		}

		public List<ItemStack> additive() {
			return copyStacks(this.additive);
		}

		public FluidStack outputFluid() {
			return this.outputFluid.copy();
		}
	}

	/** Copies each stack into a new unmodifiable list. */
	protected static List<ItemStack> copyStacks(List<ItemStack> values) {
		// A null list or a null element throws. An empty list gives an empty result. The returned
		// list is unmodifiable, so add or set on it throws UnsupportedOperationException.
		ArrayList<ItemStack> copy = new ArrayList<>(values.size());
		for (ItemStack value : values) {
			copy.add(value.m_41777_());
		}
		return List.copyOf(copy);
	}

}

/*
 * Defines a recipe set that holds several single-input machine entries under one recipe id, each
 * needing an ingredient, a minimum input count and a result stack. Lookups scan the entries in
 * stored order and return the first whose input matches and whose ingredient
 * RecipeItems.availableInput reports as available, so unavailable entries stay stored but are
 * hidden from matching, listing and the network. Entries are copied on the way in and when
 * returned by getEntry and findEntry, and results are copied again by getResult and assemble, so
 * callers do not receive the stored result stacks. The serializer parses JSON leniently, skipping
 * bad entries.
 */
package sviluppatore.ic2.core.recipe;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.crafting.CraftingHelper;

import sviluppatore.ic2.core.init.IC2Registries;

public class MachineRecipes implements Recipe<Container> {

	protected ResourceLocation id;
	/**
	 * Kept in the order given; because the first match wins, earlier entries take priority when
	 * inputs overlap.
	 */
	protected Entry[] entries;

	public MachineRecipes(ResourceLocation id, Entry[] entries) {
		this.id = id;
		// Copying keeps later changes to the caller's array or result stacks from reaching this
		// recipe.
		this.entries = copyEntries(entries);
	}

	@Override
	public RecipeSerializer<?> m_7707_() {
		return IC2Registries.MACHINE_RECIPE_SET_SERIALIZER.get();
	}

	@Override
	public RecipeType<?> m_6671_() {
		return IC2Registries.MACHINE_RECIPE_SET_TYPE.get();
	}

	public int getEntryCount() {
		// Counts only entries whose input is currently available, so indices for getEntry refer to
		// this filtered list, not to the stored array.
		return activeEntries().size();
	}

	public Entry getEntry(int index) {
		// The filtered list is rebuilt on each call; an index at or beyond getEntryCount throws
		// IndexOutOfBoundsException.
		return activeEntries().get(index).copy();
	}

	protected List<Entry> activeEntries() {
		List<Entry> availableEntries = new ArrayList<>(this.entries.length);
		for (Entry entry : this.entries) {
			if (RecipeItems.availableInput(entry.input)) {
				availableEntries.add(entry);
			}
		}
		return availableEntries;
	}

	public Entry findEntry(ItemStack input) {
		// Returns a copy, or null when no available entry matches; the stack must also meet the
		// entry's input count.
		Entry entry = findEntryInternal(input);
		return entry == null ? null : entry.copy();
	}

	public boolean accepts(ItemStack input) {
		if (input.m_41619_()) {
			return false;
		}
		// Unlike findEntryInternal, this ignores inputCount, so a stack too small to craft still
		// counts as accepted.
		for (Entry entry : this.entries) {
			if (entry.input.test(input) && RecipeItems.availableInput(entry.input)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean m_5818_(Container pContainer, Level pLevel) {
		// Only slot 0 is checked; a container with no slots never matches.
		return pContainer.m_6643_() > 0 && findEntryInternal(pContainer.m_8020_(0)) != null;
	}

	@Override
	public ItemStack m_5874_(Container pContainer, RegistryAccess pRegistryAccess) {
		if (pContainer.m_6643_() <= 0) {
			return ItemStack.f_41583_;
		}
		Entry entry = findEntryInternal(pContainer.m_8020_(0));
		return entry == null ? ItemStack.f_41583_ : entry.result.m_41777_();
	}

	@Override
	public boolean m_8004_(int pWidth, int pHeight) {
		// Any grid with at least one slot fits, since only one input is used.
		return pWidth * pHeight >= 1;
	}

	@Override
	public ItemStack m_8043_(RegistryAccess pRegistryAccess) {
		// Empty because the output depends on which entry matches; assemble supplies the actual
		// result.
		return ItemStack.f_41583_;
	}

	@Override
	public NonNullList<Ingredient> m_7527_() {
		NonNullList<Ingredient> ingredients = NonNullList.m_122779_();
		// One ingredient per active entry; these are alternative inputs, not parts of one recipe.
		for (Entry entry : activeEntries()) {
			ingredients.add(entry.input);
		}
		return ingredients;
	}

	@Override
	public ResourceLocation m_6423_() {
		return this.id;
	}

	protected Entry findEntryInternal(ItemStack input) {
		for (Entry entry : this.entries) {
			if (entry.matches(input) && RecipeItems.availableInput(entry.input)) {
				return entry;
			}
		}
		return null;
	}

	protected static Entry[] copyEntries(Entry[] entries) {
		Entry[] copy = new Entry[entries.length];
		for (int i = 0; i < entries.length; i++) {
			// Entry.copy shares the Ingredient but copies the result stack.
			copy[i] = entries[i].copy();
		}
		return copy;
	}

	public static class Entry {
		protected Ingredient input;
		protected int inputCount;
		protected ItemStack result;

		public Entry(Ingredient input, int inputCount, ItemStack result) {
			this.input = input;
			this.inputCount = inputCount;
			// The result is copied so the caller's stack and this entry do not share state.
			this.result = result.m_41777_();
		}

		public Ingredient getInput() {
			return this.input;
		}

		public int getInputCount() {
			return this.inputCount;
		}

		public ItemStack getResult() {
			return this.result.m_41777_();
		}

		public boolean matches(ItemStack input) {
			// Example: with inputCount 3, a matching stack of 2 fails and a stack of 3 or more
			// passes; the count is only checked, not consumed.
			return input.m_41613_() >= this.inputCount && this.input.test(input);
		}

		protected Entry copy() {
			return new Entry(this.input, this.inputCount, this.result);
		}
	}

	public static class Serializer implements RecipeSerializer<MachineRecipes> {
		@Override
		public MachineRecipes m_6729_(ResourceLocation recipeId, JsonObject json) {
			// A missing or non-array recipes value yields an empty set rather than an error.
			JsonElement recipesElement = json.get("recipes");
			if (recipesElement == null || !recipesElement.isJsonArray()) {
				return new MachineRecipes(recipeId, new Entry[0]);
			}

			List<Entry> entries = new ArrayList<>();
			for (JsonElement recipeElement : recipesElement.getAsJsonArray()) {
				if (!recipeElement.isJsonObject()) {
					continue;
				}
				JsonObject recipeJson = recipeElement.getAsJsonObject();
				if (!recipeJson.has("input") || !recipeJson.has("result")) {
					continue;
				}

				try {
					Ingredient input = Ingredient.m_288218_(recipeJson.get("input"), false);
					// Inputs rejected by RecipeItems.canLoadInput are dropped silently, as are
					// counts of zero or less below.
					if (!RecipeItems.canLoadInput(recipeJson.get("input"), input)) {
						continue;
					}

					// input_count defaults to 1 when absent.
					int inputCount = GsonHelper.m_13824_(recipeJson, "input_count", 1);
					if (inputCount <= 0) {
						continue;
					}

					JsonElement resultElement = recipeJson.get("result");
					if (resultElement == null || !resultElement.isJsonObject()) {
						continue;
					}
					// Read with NBT enabled and air disallowed; a failure throws and is caught
					// below, skipping only this entry.
					ItemStack result = CraftingHelper.getItemStack(resultElement.getAsJsonObject(), true, true);
					// The entry is kept only if its result is reported available; otherwise it is
					// dropped without error.
					if (RecipeItems.availableOutput(resultElement.getAsJsonObject(), result)) {
						entries.add(new Entry(input, inputCount, result));
					}
				} catch (RuntimeException ignored) {
					// Skip an entry that fails to parse instead of dropping the whole recipe set.
				}
			}

			return new MachineRecipes(recipeId, entries.toArray(Entry[]::new));
		}

		@Override
		public MachineRecipes m_8005_(ResourceLocation recipeId, FriendlyByteBuf buffer) {
			// Entry count first, then input, count and result for each entry, matching the order
			// write uses.
			int count = buffer.m_130242_();
			Entry[] entries = new Entry[count];
			for (int i = 0; i < count; i++) {
				Ingredient input = Ingredient.m_43940_(buffer);
				int inputCount = buffer.m_130242_();
				ItemStack result = buffer.m_130267_();
				entries[i] = new Entry(input, inputCount, result);
			}
			return new MachineRecipes(recipeId, entries);
		}

		@Override
		public void m_6178_(FriendlyByteBuf buffer, MachineRecipes recipe) {
			// Only active entries are sent, so the client receives the set already filtered by the
			// sender's availability check.
			List<Entry> entries = recipe.activeEntries();
			buffer.m_130130_(entries.size());
			for (Entry entry : entries) {
				entry.input.m_43923_(buffer);
				buffer.m_130130_(entry.inputCount);
				buffer.m_130055_(entry.result);
			}
		}
	}
}

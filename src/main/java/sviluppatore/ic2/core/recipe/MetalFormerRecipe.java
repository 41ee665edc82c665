/*
 * Defines a metal former recipe set: a mode plus a list of single-input entries, each mapping an
 * ingredient to a result stack with no count requirement. The mode picks which of three registered
 * recipe types the set reports, so one serializer serves extruding, rolling and cutting. Matching,
 * listing and network writing use only entries whose ingredient RecipeItems.availableInput
 * accepts, scanning in stored order and taking the first match. Entries are copied on construction
 * and when returned, and result stacks are copied again when read. The serializer accepts either a
 * recipes array or a single top-level entry, and falls back to extruding when the mode is missing
 * or unknown.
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
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.crafting.CraftingHelper;

import sviluppatore.ic2.core.init.IC2Registries;

public class MetalFormerRecipe implements Recipe<Container> {

	protected ResourceLocation id;
	protected Mode mode;
	protected Entry[] entries;

	public MetalFormerRecipe(ResourceLocation id, Mode mode, Entry[] entries) {
		this.id = id;
		this.mode = mode;
		this.entries = copyEntries(entries);
	}

	@Override
	public RecipeSerializer<?> m_7707_() {
		return IC2Registries.METAL_FORMER_RECIPE_SERIALIZER.get();
	}

	@Override
	public RecipeType<?> m_6671_() {
		// The switch covers all three modes; a new mode needs its own case and registered type
		// here.
		return switch (this.mode) {
		case EXTRUDING -> IC2Registries.METAL_FORMER_EXTRUDING.get();
		case ROLLING -> IC2Registries.METAL_FORMER_ROLLING.get();
		case CUTTING -> IC2Registries.METAL_FORMER_CUTTING.get();
		};
	}

	public Mode getMode() {
		return this.mode;
	}

	public int getEntryCount() {
		// Counts only available entries; getEntry indexes this filtered list, which is rebuilt on
		// each call, not the stored array.
		return activeEntries().size();
	}

	public Entry getEntry(int index) {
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
		Entry entry = findEntryInternal(input);
		// Returns a copy, or null when no available entry accepts the stack.
		return entry == null ? null : entry.copy();
	}

	@Override
	public boolean m_5818_(Container pContainer, Level pLevel) {
		// Only slot 0 is used; a container with no slots never matches.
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
		// Empty because the result depends on the matching entry; assemble supplies it.
		return ItemStack.f_41583_;
	}

	@Override
	public NonNullList<Ingredient> m_7527_() {
		NonNullList<Ingredient> ingredients = NonNullList.m_122779_();
		// One ingredient per active entry, each an alternative input.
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
			copy[i] = entries[i].copy();
		}
		return copy;
	}

	public enum Mode {
		/**
		 * The serializer writes these ids as a byte and reads them back through byId, which
		 * indexes values(), so each id must equal its ordinal.
		 */
		EXTRUDING(0, "extruding"), ROLLING(1, "rolling"), CUTTING(2, "cutting");

		protected int id;
		protected String name;

		private Mode(int id, String name) {
			this.id = id;
			this.name = name;
		}

		public int getId() {
			return this.id;
		}

		public String getName() {
			return this.name;
		}

		public static Mode byId(int id) {
			// The id is used directly as an array index, so anything outside 0 to 2 throws
			// ArrayIndexOutOfBoundsException.
			return values()[id];
		}

		public static Mode byName(String name) {
			// Unknown or misspelled names fall through to EXTRUDING rather than failing.
			return switch (name) {
			case "rolling" -> ROLLING;
			case "cutting" -> CUTTING;
			default -> EXTRUDING;
			};
		}
	}

	public static class Entry {
		protected Ingredient input;
		protected ItemStack result;

		public Entry(Ingredient input, ItemStack result) {
			this.input = input;
			this.result = result.m_41777_();
		}

		public Ingredient getInput() {
			return this.input;
		}

		public ItemStack getResult() {
			return this.result.m_41777_();
		}

		public boolean matches(ItemStack input) {
			// Stack size is ignored; only the ingredient test decides.
			return this.input.test(input);
		}

		protected Entry copy() {
			return new Entry(this.input, this.result);
		}
	}

	public static class Serializer implements RecipeSerializer<MetalFormerRecipe> {
		@Override
		public MetalFormerRecipe m_6729_(ResourceLocation recipeId, JsonObject json) {
			// An absent or non-primitive mode defaults to extruding; a numeric mode such as 1 is
			// read as the string "1", which byName maps to EXTRUDING.
			String modeName = json.has("mode") && json.get("mode").isJsonPrimitive() ? json.get("mode").getAsString() : "extruding";
			Mode mode = Mode.byName(modeName);
			List<Entry> entries = new ArrayList<>();
			// With a recipes array, each object is parsed as an entry and other elements are
			// skipped; otherwise the top-level object itself is treated as one entry.
			if (json.has("recipes") && json.get("recipes").isJsonArray()) {
				for (JsonElement recipeElement : json.getAsJsonArray("recipes")) {
					if (!recipeElement.isJsonObject()) {
						continue;
					}
					Entry entry = parseEntry(recipeElement.getAsJsonObject());
					if (entry != null) {
						entries.add(entry);
					}
				}
			} else {
				Entry entry = parseEntry(json);
				if (entry != null) {
					entries.add(entry);
				}
			}
			return new MetalFormerRecipe(recipeId, mode, entries.toArray(Entry[]::new));
		}

		@Override
		public MetalFormerRecipe m_8005_(ResourceLocation recipeId, FriendlyByteBuf buffer) {
			// Mode byte first, then the entry count, then input and result for each entry, the
			// same order write uses.
			Mode mode = Mode.byId(buffer.readUnsignedByte());
			int count = buffer.m_130242_();
			Entry[] entries = new Entry[count];
			for (int i = 0; i < count; i++) {
				Ingredient input = Ingredient.m_43940_(buffer);
				ItemStack result = buffer.m_130267_();
				entries[i] = new Entry(input, result);
			}
			return new MetalFormerRecipe(recipeId, mode, entries);
		}

		@Override
		public void m_6178_(FriendlyByteBuf buffer, MetalFormerRecipe recipe) {
			buffer.writeByte(recipe.mode.getId());
			// Only active entries are sent, already filtered by the sender's availability check.
			List<Entry> entries = recipe.activeEntries();
			buffer.m_130130_(entries.size());
			for (Entry entry : entries) {
				entry.input.m_43923_(buffer);
				buffer.m_130055_(entry.result);
			}
		}

		/**
		 * Returns null instead of throwing when input or result is missing, canLoadInput rejects
		 * the input, the result is not an object or not available, or parsing throws, so one bad
		 * entry drops only itself.
		 */
		protected static Entry parseEntry(JsonObject json) {
			if (!json.has("input") || !json.has("result")) {
				return null;
			}
			try {
				Ingredient input = Ingredient.m_288218_(json.get("input"), false);
				if (!RecipeItems.canLoadInput(json.get("input"), input)) {
					return null;
				}

				JsonElement resultElement = json.get("result");
				if (resultElement == null || !resultElement.isJsonObject()) {
					return null;
				}
				// Read with NBT enabled and air disallowed; a failure is caught below and turns
				// into a skipped entry.
				ItemStack result = CraftingHelper.getItemStack(resultElement.getAsJsonObject(), true, true);
				if (!RecipeItems.availableOutput(resultElement.getAsJsonObject(), result)) {
					return null;
				}
				return new Entry(input, result);
			} catch (RuntimeException ignored) {
				return null;
			}
		}
	}
}

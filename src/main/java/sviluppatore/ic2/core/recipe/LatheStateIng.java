/*
 * Defines a recipe ingredient that matches one lathe item only when its current state, reduced to
 * a single number by Lathe.getNumericState, equals a stored state. The display stack is built the
 * other way round, by expanding that number with Lathe.getStateFromNumeric and writing each slot
 * value onto a fresh stack. The nested serializer reads and writes the same two fields, item id
 * and state, for both JSON and network buffers, and its read and write orders must stay in step.
 */
package sviluppatore.ic2.core.recipe;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.stream.Stream;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraftforge.common.crafting.AbstractIngredient;
import net.minecraftforge.common.crafting.CraftingHelper;
import net.minecraftforge.common.crafting.IIngredientSerializer;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.item.ILathe;
import sviluppatore.ic2.core.item.resources.Lathe;

public class LatheStateIng extends AbstractIngredient {

	/**
	 * Shared instance returned by getSerializer and used by the JSON output to look up the
	 * registered type id.
	 */
	public static final Serializer SERIALIZER = new Serializer();

	protected ResourceLocation itemId;
	protected Item item;
	protected int state;

	public LatheStateIng(ResourceLocation itemId, int state) {
		// The item is looked up in the Forge item registry before the display stack is built, and
		// createDisplayStack rejects the result unless it implements ILathe.
		this(itemId, resolveItem(itemId), state);
	}

	protected LatheStateIng(ResourceLocation itemId, Item item, int state) {
		// The display stack is built at construction, so the item must already resolve and
		// implement ILathe, or createDisplayStack throws JsonSyntaxException.
		super(Stream.of(new Ingredient.ItemValue(createDisplayStack(item, state))));
		this.itemId = itemId;
		this.item = item;
		this.state = state;
	}

	@Override
	public boolean test(@Nullable ItemStack input) {
		// Empty stacks, other items and items without ILathe never match, so the state lookup only
		// runs on the configured lathe item.
		if (input != null && !input.m_41619_() && input.m_150930_(this.item) && input.m_41720_() instanceof ILathe lathe) {
			return Lathe.getNumericState(lathe.getCurrentState(input)) == this.state;
		}
		return false;
	}

	public ItemStack getDisplayStack() {
		// Builds a new stack on every call, so callers may change the returned stack freely.
		return createDisplayStack(this.item, this.state);
	}

	public int getState() {
		return this.state;
	}

	@Override
	public boolean isSimple() {
		// Not simple, because matching depends on the stack's lathe state and not only on the
		// item.
		return false;
	}

	@Override
	public IIngredientSerializer<? extends Ingredient> getSerializer() {
		return SERIALIZER;
	}

	@Override
	public JsonElement m_43942_() {
		JsonObject json = new JsonObject();
		// Writes the same item and state keys that Serializer.parse reads, plus the type id needed
		// to pick this serializer again.
		json.addProperty("type", CraftingHelper.getID(SERIALIZER).toString());
		json.addProperty("item", this.itemId.toString());
		json.addProperty("state", this.state);
		return json;
	}

	protected static Item resolveItem(ResourceLocation itemId) {
		return ForgeRegistries.ITEMS.getValue(itemId);
	}

	protected static ItemStack createDisplayStack(Item item, int state) {
		if (!(item instanceof ILathe lathe)) {
			throw new JsonSyntaxException("Item " + item + " is not a lathe item");
		}
		ItemStack stack = new ItemStack(item);
		int[] slots = Lathe.getStateFromNumeric(state);
		// Each index i of the array from getStateFromNumeric becomes the state of slot i on the
		// new stack.
		for (int i = 0; i < slots.length; i++) {
			lathe.setState(stack, i, slots[i]);
		}
		return stack;
	}

	public static class Serializer implements IIngredientSerializer<LatheStateIng> {
		protected Serializer() {}

		@Override
		public LatheStateIng parse(JsonObject json) {
			ResourceLocation itemId = new ResourceLocation(GsonHelper.m_13906_(json, "item"));
			int state = GsonHelper.m_13927_(json, "state");
			return new LatheStateIng(itemId, state);
		}

		@Override
		public LatheStateIng parse(FriendlyByteBuf buffer) {
			// Reads in the same order write uses: item id first, then state.
			ResourceLocation itemId = buffer.m_130281_();
			int state = buffer.m_130242_();
			return new LatheStateIng(itemId, state);
		}

		@Override
		public void write(FriendlyByteBuf buffer, LatheStateIng ingredient) {
			buffer.m_130085_(ingredient.itemId);
			buffer.m_130130_(ingredient.state);
		}
	}
}

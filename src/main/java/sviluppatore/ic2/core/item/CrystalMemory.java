/*
 * Stores one item pattern in a stack's tag as a compound and keeps that pattern's UU value, in
 * buckets, as a cached double beside it. The writers save the pattern and its value together. The
 * server refreshes the cached value on each inventory tick. The tooltip shows the pattern's name
 * and the cached value, and falls back to a live lookup when no value is cached. Positive infinity
 * means "no cached value" throughout, and the writers only ever store finite values in the tag.
 */
package sviluppatore.ic2.core.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.uu.UU;

public class CrystalMemory extends Item {
	/**
	 * Every method here reads and writes the pattern compound and its cached double under exactly
	 * these two keys of the stack's own tag.
	 */
	private static final String PATTERN_TAG = "Pattern";
	private static final String PATTERN_UU_TAG = "PatternUu";

	public CrystalMemory(final Item.Properties pProperties) {
		// The stack size is limited to one, so each stored pattern belongs to a single item.
		super(pProperties.m_41487_(1));
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean m_6832_(final @NotNull ItemStack pStack, final @NotNull ItemStack pRepairCandidate) {
		// cannot be repaired with any item
		return false;
	}

	@Override
	public void m_7373_(
		final @NotNull ItemStack pStack,
		@Nullable final Level pLevel,
		final @NotNull List<Component> pTooltip,
		final @NotNull TooltipFlag pFlag
	) {
		super.m_7373_(pStack, pLevel, pTooltip, pFlag);
		// An empty result means no valid pattern compound is stored, and only the empty-memory
		// line is shown.
		final ItemStack stored = this.readItemStack(pStack);

		if (stored.m_41619_()) {
			pTooltip.add(Component.m_237115_("ic2.item.CrystalMemory.tooltip.Empty").m_130940_(ChatFormatting.GRAY));
		} else {
			pTooltip.add(
				Component.m_237110_("ic2.tooltip.crystal_memory.item", stored.m_41786_())
					.m_130940_(ChatFormatting.GRAY)
			);

			// A missing entry, or one of another type, comes back as positive infinity, so the
			// live lookup below runs only when no finite value was cached.
			double uu = this.readUuValue(pStack);
			if (!Double.isFinite(uu)) {
				uu = UU.instance.getInBuckets(stored);
			}

			pTooltip.add(
				Component.m_237110_("ic2.tooltip.crystal_memory.uu", CrystalMemory.toSiString(uu, 4))
					.m_130940_(ChatFormatting.GRAY)
			);
		}
	}

	@Override
	public void m_6883_(
		final @NotNull ItemStack pStack,
		final @NotNull Level pLevel,
		final @NotNull Entity pEntity,
		final int pSlotId,
		final boolean pIsSelected
	) {
		super.m_6883_(pStack, pLevel, pEntity, pSlotId, pIsSelected);

		// Only the server rewrites the cached value; on the client the tag is left as it is.
		if (!pLevel.f_46443_) {
			this.refreshUuValue(pStack);
		}
	}

	public @NotNull ItemStack readItemStack(final @NotNull ItemStack stack) {
		final CompoundTag tag = stack.m_41783_();
		final ItemStack contained;
		// 10 = compound tag type
		if (tag != null && tag.m_128425_(PATTERN_TAG, Tag.TAG_COMPOUND)) {
			contained = ItemStack.m_41712_(tag.m_128469_(PATTERN_TAG));
		} else {
			contained = ItemStack.f_41583_;
		}
		return contained;
	}

	public void writeContentsTag(final @NotNull ItemStack stack, final @NotNull ItemStack content) {
		// This form computes the value now; callers that already have the value can use the
		// three-argument form and skip the lookup.
		this.writeContentsTag(stack, content, UU.instance.getInBuckets(content));
	}

	public void writeContentsTag(
		@NotNull final ItemStack stack,
		@NotNull final ItemStack content,
		final double uu
	) {
		// An empty target or empty content leaves the tag untouched, so this method never clears
		// an existing pattern.
		if (stack.m_41619_() || content == null || content.m_41619_()) {
			return;
		}

		final CompoundTag contentTag = new CompoundTag();
		content.m_41739_(contentTag);

		final CompoundTag tag = stack.m_41784_();
		tag.m_128365_(PATTERN_TAG, contentTag);
		// The old value is removed first, so a non-finite new value leaves no stale number next to
		// the new pattern.
		tag.m_128473_(PATTERN_UU_TAG);
		if (Double.isFinite(uu)) {
			tag.m_128347_(PATTERN_UU_TAG, uu);
		}
	}

	public double readUuValue(final ItemStack stack) {
		final CompoundTag tag = stack.m_41783_();
		final double uu;
		// 6 = double tag type
		if (tag != null && tag.m_128425_(PATTERN_UU_TAG, Tag.TAG_DOUBLE)) {
			uu = tag.m_128459_(PATTERN_UU_TAG);
		} else {
			// Infinity marks "no cached value", and callers test for it with Double.isFinite.
			uu = Double.POSITIVE_INFINITY;
		}
		return uu;
	}

	/**
	 * Returns true only when a new finite value was written; an empty pattern, a non-finite lookup
	 * or an unchanged value leaves the tag as it is.
	 */
	public boolean refreshUuValue(final ItemStack stack) {
		final ItemStack contained = this.readItemStack(stack);
		if (contained.m_41619_()) {
			return false;
		}

		final double uu = UU.instance.getInBuckets(contained);
		if (!Double.isFinite(uu)) {
			return false;
		}

		final CompoundTag tag = stack.m_41784_();
		final double oldUu =
			tag.m_128425_(PATTERN_UU_TAG, Tag.TAG_DOUBLE)
				? tag.m_128459_(PATTERN_UU_TAG)
				: Double.POSITIVE_INFINITY;

		// An unchanged value returns early, so repeated ticks don't rewrite the tag.
		if (Double.compare(oldUu, uu) == 0) {
			return false;
		}

		tag.m_128347_(PATTERN_UU_TAG, uu);
		return true;
	}

	// Formats a value with an SI prefix, keeping the given number of significant digits.
	protected static String toSiString(double value, final int numDigits) {
		// Zero and NaN return early because their log10 can't pick a prefix.
		if (value == 0) {
			return "0 ";
		} else if (Double.isNaN(value)) {
			return "NaN ";
		}

		String ret = "";
		if (value < 0) {
			value = -value;
			ret = "-";
		}

		if (Double.isInfinite(value)) {
			// Infinity keeps its sign, so negative infinity becomes "-" followed by the infinity
			// sign.
			return ret + "\u221e ";
		}

		String prefix;
		double factor;

		final double exponent = Math.log10(value);
		if (exponent >= 0) {
			// Example: 12345.678 has a log10 of about 4.09, which gives exp 1, factor 0.001 and
			// prefix "k".
			final int exp = (int) Math.floor(exponent / 3);
			factor = 1 / Math.pow(10, exp * 3);
			prefix =
				switch (exp) {
					case 0 -> "";
					case 1 -> "k";
					case 2 -> "M";
					case 3 -> "G";
					case 4 -> "T";
					case 5 -> "P";
					case 6 -> "E";
					case 7 -> "Z";
					case 8 -> "Y";
					// Past the named prefixes the exponent is written out, so exp 9 gives "E27".
					default -> "E" + (exp * 3);
				};
		} else {
			// Example: 0.00042 has a log10 of about -3.38, so exp is 2, the value is scaled by one
			// million to 420 and the prefix is micro.
			final int exp = (int) Math.ceil(-exponent / 3);
			factor = Math.pow(10, exp * 3);
			prefix =
				switch (exp) {
					case 0 -> "";
					case 1 -> "m";
					case 2 -> "\u00b5";
					case 3 -> "n";
					case 4 -> "p";
					case 5 -> "f";
					case 6 -> "a";
					case 7 -> "z";
					case 8 -> "y";
					default -> "E-" + (exp * 3);
				};
		}

		value *= factor;

		int integer = (int) Math.floor(value);
		value -= integer;

		// digits counts the integer part, and the fraction fills the rest of numDigits. For
		// 12.345678 with four digits, 2 digits give factor 100 and fractional round(34.5678) = 35,
		// so the result is "12.35 k".
		final int digits = integer > 0 ? 1 + (int) Math.floor(Math.log10(integer)) : 1;

		factor = Math.pow(10, numDigits - digits);

		int fractional = (int) Math.round(value * factor);

		// Rounding can carry into the integer part: 9.99996 with four digits rounds its fraction
		// to 1000, so the result becomes "10 " with no fraction.
		if (fractional >= factor) {
			integer++;
			fractional = 0;
		}

		ret += integer;

		if (fractional > 0) {
			final String fractionalString = Integer.toString(fractional);
			final int total = Math.max(0, numDigits - digits);
			// Leading zeros of the fraction are restored: 1.05 gives fractional 50 over three
			// places and prints as "1.050".
			ret +=
				"." +
				"0".repeat(Math.max(0, total - fractionalString.length())) +
				fractionalString;
		}

		// A space always follows the number, even when the prefix is empty.
		ret += " " + prefix;

		return ret;
	}
}

package sviluppatore.ic2.core.recipe;

import java.util.Map;

import net.minecraft.world.level.material.Fluid;

import org.jetbrains.annotations.Nullable;

/**
 * Fluid heat generator fuels, keyed by fluid name: each burns amount mB at a time for strength
 * heat.
 */
public interface IFluidHeat extends IFluidAccept {

	void addFluid(String fluidName, int amount, int strength);

	/**
	 * Null when the fluid is not a fuel.
	 */
	@Nullable
	BurnProperty getBurnProperty(Fluid fluid);

	Map<String, BurnProperty> getBurnProperties();

	class BurnProperty {
		public final int amount;
		public final int strength;

		public BurnProperty(int amount, int strength) {
			this.amount = amount;
			this.strength = strength;
		}
	}
}

package sviluppatore.ic2.core.recipe;

import java.util.Map;

import net.minecraft.world.level.material.Fluid;

import org.jetbrains.annotations.Nullable;

/**
 * Semifluid generator fuels, keyed by fluid name: each burns amount mB at a time for power EU/t.
 */
public interface ISemifluidFuel extends IFluidAccept {

	void addFluid(String fluidName, int amount, double power);

	/**
	 * Null when the fluid is not a fuel.
	 */
	@Nullable
	BurnProperty getBurnProperty(Fluid fluid);

	Map<String, BurnProperty> getBurnProperties();

	class BurnProperty {
		public final int amount;
		public final double power;

		public BurnProperty(int amount, double power) {
			this.amount = amount;
			this.power = power;
		}
	}
}

package sviluppatore.ic2.core.recipe;

import net.minecraft.world.level.material.Fluid;

import org.jetbrains.annotations.Nullable;

/**
 * Fluid conversions of a heat exchanger: each accepted input fluid turns into its output fluid,
 * and every mB converted moves huPerMB heat.
 */
public interface IHeatExchange extends IFluidAccept {

	/**
	 * Null when the fluid has no conversion.
	 */
	@Nullable
	HeatExchangeProperty getHeatExchangeProperty(Fluid input);

	class HeatExchangeProperty {
		public final Fluid outputFluid;
		public final int huPerMB;

		public HeatExchangeProperty(Fluid outputFluid, int huPerMB) {
			this.outputFluid = outputFluid;
			this.huPerMB = huPerMB;
		}
	}
}

/*
 * Declares a fluid filter: a per-fluid check plus the whole accepted set.
 */
package sviluppatore.ic2.core.recipe;

import java.util.Set;

import net.minecraft.world.level.material.Fluid;

public interface IFluidAccept {
	boolean acceptsFluid(Fluid fluid);

	Set<Fluid> getAcceptedFluids();
}

/*
 * Fills the two shared HeatExchange tables with fixed fluid pairs. Each pair gets an amount equal
 * to a base value times a configured multiplier. The tables stay empty until bootstrap runs, and
 * later calls return at once.
 */
package sviluppatore.ic2.core.heat;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

import sviluppatore.ic2.core.config.IC2Config;
import sviluppatore.ic2.core.init.IC2Registries;

public class HeatRecipes {
    /**
     * Conversioni dei fluidi che si raffreddano nello scambiatore di calore.
     */
    public static final HeatExchange COOLDOWN = new HeatExchange(false);
    /**
     * Conversioni dei fluidi che si riscaldano nello scambiatore di calore.
     */
    public static final HeatExchange HEATUP = new HeatExchange(true);

    /**
     * Read and set only inside the synchronized bootstrap, so concurrent callers add each pair
     * only once.
     */
    protected static boolean initialized;

    protected HeatRecipes() {
    }

    public static synchronized void bootstrap() {
        if(initialized) return;

        // The multipliers are read once here, so config changes made after bootstrap do not change
        // the registered amounts.
        COOLDOWN.addFluid(
                Fluids.f_76195_,
                (Fluid) IC2Registries.PAHOEHOE_LAVA_SOURCE.get(),
                scaled(20, IC2Config.HEAT_EXCHANGER_LAVA_MULTIPLIER.get().doubleValue()));

        COOLDOWN.addFluid(
                (Fluid) IC2Registries.HOT_COOLANT_SOURCE.get(),
                (Fluid) IC2Registries.COOLANT_SOURCE.get(),
                scaled(20, IC2Config.HEAT_EXCHANGER_HOT_COOLANT_MULTIPLIER.get().doubleValue()));

        // The coolant pair is registered in both directions with the same scaled amount.
        HEATUP.addFluid(
                (Fluid) IC2Registries.COOLANT_SOURCE.get(),
                (Fluid) IC2Registries.HOT_COOLANT_SOURCE.get(),
                scaled(20, IC2Config.HEAT_EXCHANGER_HOT_COOLANT_MULTIPLIER.get().doubleValue()));

        HEATUP.addFluid(
                Fluids.f_76193_,
                (Fluid) IC2Registries.HOT_WATER_SOURCE.get(),
                scaled(1, IC2Config.HEAT_EXCHANGER_WATER_MULTIPLIER.get().doubleValue()));

        // Set only after every pair has been added.
        initialized = true;
    }

    /**
     * Rounds base × multiplier to the nearest int, never below 1. Base 20 with multiplier 0.6
     * gives 12; with 0.02 it gives 0.4, which rounds to 0 and is raised to 1.
     */
    protected static int scaled(int base, double multiplier) {
        return Math.max(1, (int)Math.round((double)base * multiplier));
    }
}

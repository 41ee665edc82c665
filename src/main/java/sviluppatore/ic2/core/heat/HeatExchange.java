package sviluppatore.ic2.core.heat;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.level.material.Fluid;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.recipe.IHeatExchange;

/**
 * One direction of fluid conversions, keyed by the input fluid: HeatRecipes holds a cooling set
 * and a heating set.
 */
public class HeatExchange implements IHeatExchange {
    /**
     * True for the set whose fluids take heat up, false for the set whose fluids give heat off.
     */
    protected final boolean heatup;
    protected Map<Fluid, IHeatExchange.HeatExchangeProperty> conversions = new LinkedHashMap<>();

    public HeatExchange(boolean heatup) {
        this.heatup = heatup;
    }

    /**
     * Like the fuel tables, the first conversion added for an input wins; repeats are ignored.
     */
    public void addFluid(Fluid input, Fluid output, int huPerMB) {
        this.conversions.putIfAbsent(input, new IHeatExchange.HeatExchangeProperty(output, huPerMB));
    }

    @Override
    @Nullable
    public IHeatExchange.HeatExchangeProperty getHeatExchangeProperty(Fluid input) {
        return this.conversions.get(input);
    }

    @Override
    public boolean acceptsFluid(Fluid fluid) {
        return this.conversions.containsKey(fluid);
    }

    @Override
    public Set<Fluid> getAcceptedFluids() {
        // A copy, so callers cannot change the conversions through it.
        return new HashSet<>(this.conversions.keySet());
    }
}

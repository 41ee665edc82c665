/*
 * Keeps a table of fluids that can be burned for heat, keyed by fluid name, each with an amount
 * and a strength. createDefault seeds five names. Every lookup turns a Fluid into its name through
 * SemifluidFuels.getFluidName and then checks the table. getAcceptedFluids runs the same test
 * across the whole Forge fluid registry.
 */
package sviluppatore.ic2.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.registries.ForgeRegistries;

import sviluppatore.ic2.core.recipe.IFluidHeat;

public class FluidHeatFuels implements IFluidHeat {

    protected Map<String, BurnProperty> burnProperties = new HashMap<>();

    public static FluidHeatFuels createDefault()
    {
        FluidHeatFuels manager = new FluidHeatFuels();
        manager.addFluid("oil", 10, 16);
        manager.addFluid("fuel", 5, 64);
        manager.addFluid("biomass", 20, 16);
        manager.addFluid("bioethanol", 10, 32);
        manager.addFluid("ic2biogas", 10, 32);
        return manager;
    }

    @Override
    public void addFluid(String name, int amount, int strength)
    {
        // The first registration of a name wins, and later calls with the same name are ignored,
        // so addFluid cannot replace values seeded by createDefault.
        if (this.burnProperties.containsKey(name)) return;
        this.burnProperties.put(name, new IFluidHeat.BurnProperty(amount, strength));
    }

    @Override
    public BurnProperty getBurnProperty(Fluid fluid)
    {
        String name = SemifluidFuels.getFluidName(fluid);
        // A fluid without a name gives null, the same result as a name missing from the table.
        return name == null ? null : this.burnProperties.get(name);
    }

    @Override
    public boolean acceptsFluid(Fluid fluid)
    {
        String name = SemifluidFuels.getFluidName(fluid);
        return name != null && this.burnProperties.containsKey(name);
    }

    @Override
    public Set<Fluid> getAcceptedFluids()
    {
        Set<Fluid> ret = new HashSet<>();
        for (Fluid fluid : ForgeRegistries.FLUIDS.getValues()) {
            // Null registry entries and one fixed fluid constant are skipped before the acceptance
            // check.
            if (fluid != null && fluid != Fluids.f_76191_ && acceptsFluid(fluid)) ret.add(fluid);
        }
        return ret;
    }

    @Override
    public Map<String, BurnProperty> getBurnProperties()
    {
        // Returns the live map rather than a copy, so a caller's edits change this instance's
        // table.
        return this.burnProperties;
    }
}

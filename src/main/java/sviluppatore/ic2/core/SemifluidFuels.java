/*
 * Keeps a table from fluid name to burn property and answers lookups for Fluid objects by first
 * turning each fluid into a name with getFluidName. That name is null for null or Fluids.f_76191_,
 * ic2biogas for the two biogas fluids, and otherwise the registry path with a leading flowing_
 * removed, so source and flowing variants share one entry.
 */
package sviluppatore.ic2.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.registries.ForgeRegistries;

import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.recipe.ISemifluidFuel;

public class SemifluidFuels implements ISemifluidFuel {

    private static final String FLOWING_PREFIX = "flowing_";
    private static final String IC2_BIOGAS = "ic2biogas"; // identifies the IC2 custom biogas fluid

    /**
     * Keyed by the names getFluidName produces; getBurnProperties hands out this map itself, so
     * changes made through it alter later lookups.
     */
    protected Map<String, ISemifluidFuel.BurnProperty> burnProperties = new HashMap<>();

    public static SemifluidFuels createDefault() {
        SemifluidFuels manager = new SemifluidFuels();
        manager.addFluid("oil",       10,  8.0);
        manager.addFluid("fuel",       5, 32.0);
        manager.addFluid("biomass",   20,  8.0);
        manager.addFluid("bioethanol",10, 16.0);
        manager.addFluid("ic2biogas", 10, 16.0);
        return manager;
    }

    @Override
    public void addFluid(String fluidName, int amount, double power) {
        // The first registration of a name wins and later ones are dropped without notice, so
        // createDefault values cannot be replaced through addFluid.
        if (this.burnProperties.containsKey(fluidName)) {
            return;
        }
        this.burnProperties.put(fluidName, new ISemifluidFuel.BurnProperty(amount, power));
    }

    @Override
    public ISemifluidFuel.BurnProperty getBurnProperty(Fluid fluid) {
        String name = getFluidName(fluid);
        return name == null ? null : this.burnProperties.get(name);
    }

    @Override
    public boolean acceptsFluid(Fluid fluid) {
        String name = getFluidName(fluid);
        return name != null && this.burnProperties.containsKey(name);
    }

    @Override
    public Set<Fluid> getAcceptedFluids() {
        Set<Fluid> fluids = new HashSet<>();
        // Walks every registered fluid on each call; a source and its flowing variant both land in
        // the set when their shared name is known.
        for (Fluid f : ForgeRegistries.FLUIDS.getValues()) {
            if (f == null || f == Fluids.f_76191_) continue;
            if (acceptsFluid(f)) {
                fluids.add(f);
            }
        }
        return fluids;
    }

    @Override
    public Map<String, ISemifluidFuel.BurnProperty> getBurnProperties() {
        return burnProperties;
    }

    public static String getFluidName(Fluid fluid) {
        if (fluid == null || fluid == Fluids.f_76191_) {
            return null;
        }
        // Checked before the registry key, so both biogas fluids resolve to the ic2biogas entry
        // whatever their registry ids are.
        if (fluid.m_6212_(IC2Registries.BIOGAS_SOURCE.get())
                || fluid.m_6212_(IC2Registries.BIOGAS_FLOWING.get())) {
            return IC2_BIOGAS;
        }
        ResourceLocation rl = ForgeRegistries.FLUIDS.getKey(fluid);
        if (rl == null) {
            return null;
        }
        String path = rl.m_135815_();
        // The length check keeps a path of exactly flowing_ as it is rather than emptying it;
        // flowing_oil becomes oil.
        if (path.startsWith(FLOWING_PREFIX) && path.length() > FLOWING_PREFIX.length()) {
            path = path.substring(FLOWING_PREFIX.length());
        }
        return path;
    }
}

// Stand-in for the host's (Forge) class net.minecraftforge.common.ForgeMod: only what the mod calls.
package net.minecraftforge.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ForgeMod {
    static {
        // The same types the vanilla water and lava report.
        ForgeRegistries.FLUID_TYPES.register(new ResourceLocation("minecraft", "water"), Fluids.f_76193_.getFluidType());
        ForgeRegistries.FLUID_TYPES.register(new ResourceLocation("minecraft", "lava"), Fluids.f_76195_.getFluidType());
    }

    public static final RegistryObject<FluidType> WATER_TYPE = RegistryObject.create(new ResourceLocation("minecraft", "water"), ForgeRegistries.FLUID_TYPES);
    public static final RegistryObject<FluidType> LAVA_TYPE = RegistryObject.create(new ResourceLocation("minecraft", "lava"), ForgeRegistries.FLUID_TYPES);
}

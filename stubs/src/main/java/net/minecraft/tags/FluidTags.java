// Stand-in for the host's (Minecraft) class net.minecraft.tags.FluidTags: only what the mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    private FluidTags() {}

    public static final TagKey<Fluid> f_13131_ = create("water"), f_13132_ = create("lava");

    private static TagKey<Fluid> create(String path) { return TagKey.m_203882_(Registries.f_256808_, new ResourceLocation("minecraft", path)); }
}

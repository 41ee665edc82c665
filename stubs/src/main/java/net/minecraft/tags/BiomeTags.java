// Stand-in for the host's (Minecraft) class net.minecraft.tags.BiomeTags: only what the mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public final class BiomeTags {
    private BiomeTags() {}

    public static final TagKey<Biome> f_207610_ = create("is_jungle"), f_207611_ = create("is_forest");

    private static TagKey<Biome> create(String path) { return TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("minecraft", path)); }
}

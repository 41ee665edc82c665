// Stand-in for the host's (Minecraft) class net.minecraft.world.level.biome.Biomes: only what the mod calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Keys of vanilla biomes. */
public class Biomes {
    public static final ResourceKey<Biome> f_48203_ = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("minecraft", "desert"));
    public static final ResourceKey<Biome> f_48215_ = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("minecraft", "mushroom_fields"));
}

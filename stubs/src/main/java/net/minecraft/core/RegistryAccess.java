// Stand-in for the host's (Minecraft) class net.minecraft.core.RegistryAccess: only what the mod calls.
package net.minecraft.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/** The registries of a server or level: the built-in ones, plus data registries (damage types, biomes) made on first use. */
public class RegistryAccess {
    protected final Map<ResourceKey<?>, Registry<?>> dataRegistries = new ConcurrentHashMap<>();

    /** registryOrThrow */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        Registry<?> builtIn = BuiltInRegistries.f_257047_.m_7745_(key.m_135782_());
        if (builtIn != null) return (Registry<E>) builtIn;
        return (Registry<E>) dataRegistries.computeIfAbsent(key, k -> new Registry((ResourceKey) k, null));
    }
}

// Stand-in for the host's (Minecraft) class net.minecraft.core.registries.BuiltInRegistries: only what the mod calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

/** The built-in registries; each is also listed in f_257047_ under its registry name. */
public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    public static final Registry<Registry<?>> f_257047_ = new Registry<>(ResourceKey.m_135788_(new ResourceLocation("minecraft", "root")), null);
    public static final Registry<Item> f_257033_ = create(Registries.f_256913_, "air");
    public static final Registry<Block> f_256975_ = create(Registries.f_256747_, "air");
    public static final Registry<Fluid> f_257020_ = create(Registries.f_256808_, "empty");

    private static <T> Registry<T> create(ResourceKey<Registry<T>> key, String defaultPath) {
        Registry<T> registry = new Registry<>(key, defaultPath == null ? null : new ResourceLocation("minecraft", defaultPath));
        Registry.m_122965_(f_257047_, key.m_135782_(), registry);
        return registry;
    }
}

// Stand-in for the host's (Forge) class net.minecraftforge.registries.ForgeRegistry: only what the mod calls.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.tags.ITagManager;

/** A Forge view of one vanilla registry: same ids, objects, holders and tags. */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    /** Every Forge registry by its key, in creation order. */
    static final Map<ResourceKey<?>, ForgeRegistry<?>> ALL = new LinkedHashMap<>();
    private static final ResourceLocation WRAPPER = new ResourceLocation("forge", "registry_defaulted_wrapper");

    protected final Registry<V> registry;
    protected final ResourceKey<Registry<V>> key;
    protected final ITagManager<V> tagManager;

    @SuppressWarnings("unchecked")
    protected ForgeRegistry(Registry<V> registry) {
        this.registry = registry;
        this.key = (ResourceKey<Registry<V>>) registry.m_123023_();
        this.tagManager = new ITagManager<>(registry);
    }

    /** The Forge registry for key: wraps the built-in registry of that name, or a new one. */
    @SuppressWarnings("unchecked")
    public static synchronized <V> ForgeRegistry<V> of(ResourceKey<? extends Registry<V>> key) {
        ForgeRegistry<V> existing = (ForgeRegistry<V>) ALL.get(key);
        if (existing != null) return existing;
        Registry<V> vanilla = (Registry<V>) BuiltInRegistries.f_257047_.m_7745_(key.m_135782_());
        if (vanilla == null) {
            vanilla = new Registry<>(key, null);
            Registry.m_122965_((Registry<Registry<?>>) (Registry<?>) BuiltInRegistries.f_257047_, key.m_135782_(), vanilla);
        }
        ForgeRegistry<V> created = new ForgeRegistry<>(vanilla);
        ALL.put(key, created);
        return created;
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return key;
    }

    @Override
    public void register(ResourceLocation id, V value) {
        Registry.m_122965_(registry, id, value);
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return registry.m_7804_(id);
    }

    @Override
    public V getValue(ResourceLocation id) {
        return registry.m_7745_(id);
    }

    @Override
    public ResourceLocation getKey(V value) {
        return registry.m_7981_(value);
    }

    @Override
    public Set<ResourceLocation> getKeys() {
        return registry.m_6566_();
    }

    @Override
    public Collection<V> getValues() {
        // This returns a fresh mutable copy taken now, where Forge returns an unmodifiable view of
        // the registry's values.
        Collection<V> values = new ArrayList<>();
        registry.forEach(values::add);
        return values;
    }

    @Override
    public Iterator<V> iterator() {
        return registry.iterator();
    }

    @Override
    public Optional<Holder<V>> getHolder(ResourceLocation id) {
        return registry.m_254902_(ResourceKey.m_135785_(key, id)).map(h -> (Holder<V>) h);
    }

    @Override
    public ITagManager<V> tags() {
        return tagManager;
    }

    /** Only the vanilla wrapper is kept: returned for its id when Registry is asked for. */
    @Override
    public <T> T getSlaveMap(ResourceLocation name, Class<T> type) {
        return WRAPPER.equals(name) && type.isInstance(registry) ? type.cast(registry) : null;
    }

    @Override
    public String toString() {
        return "ForgeRegistry[" + key.m_135782_() + "]";
    }
}

// Stand-in for the host's (Minecraft) class net.minecraft.core.Registry: only what the mod calls.
package net.minecraft.core;

import com.mojang.datafixers.util.Pair;
import java.util.*;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A real map from id to object and back, with int ids and tags bound to the holders. */
public class Registry<T> implements HolderGetter<T>, Iterable<T> {
    protected final ResourceKey<? extends Registry<T>> key;
    /** Id returned for missing values and objects (a defaulted registry), or null. */
    protected final ResourceLocation defaultId;
    protected final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    protected final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    protected final List<Holder.Reference<T>> byInt = new ArrayList<>();
    protected final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    /** register: adds (or replaces) the value under the id. */
    public static <V, T extends V> T m_122965_(Registry<V> registry, ResourceLocation id, T value) {
        // An id already present has its entry replaced here, keeping its int id. The game's
        // registry instead throws on a duplicate key or value, and on any write once it is frozen.
        synchronized (registry) {
            Holder.Reference<V> old = registry.byId.get(id);
            ResourceKey<V> k = ResourceKey.m_135785_(registry.key, id);
            Holder.Reference<V> ref = new Holder.Reference<>(registry, k, value);
            if (old != null) {
                registry.byValue.remove(old.m_203334_());
                registry.byInt.set(registry.byInt.indexOf(old), ref);
            } else {
                registry.byInt.add(ref);
            }
            registry.byId.put(id, ref);
            registry.byValue.put(value, ref);
        }
        return value;
    }

    public ResourceKey<? extends Registry<T>> m_123023_() { return key; }

    public ResourceLocation m_7981_(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref.m_205785_().m_135782_() : defaultId;
    }

    public T m_7745_(ResourceLocation id) {
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        if (ref == null && defaultId != null) ref = byId.get(defaultId);
        return ref == null ? null : ref.m_203334_();
    }

    public boolean m_7804_(ResourceLocation id) { return byId.containsKey(id); }

    public Set<ResourceLocation> m_6566_() { return Collections.unmodifiableSet(byId.keySet()); }

    public int m_7447_(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        // This gives -1 for an unregistered value even when a default id is set. The game's
        // defaulted registry returns the default entry's id instead.
        return ref == null ? -1 : byInt.indexOf(ref);
    }

    public T m_7942_(int id) {
        if (id >= 0 && id < byInt.size()) return byInt.get(id).m_203334_();
        return defaultId == null ? null : m_7745_(defaultId);
    }

    public Iterator<T> iterator() { return byInt.stream().map(Holder.Reference::m_203334_).iterator(); }

    public Optional<Holder.Reference<T>> m_254902_(ResourceKey<T> key) { return Optional.ofNullable(byId.get(key.m_135782_())); }

    /** getHolderOrThrow */
    public Holder.Reference<T> m_246971_(ResourceKey<T> key) {
        return m_254902_(key).orElseThrow(() -> new IllegalStateException("Missing key in " + this.key.m_135782_() + ": " + key.m_135782_()));
    }

    /** wrapAsHolder: the registry's holder, or a direct one for a value not registered here. */
    public Holder<T> m_263177_(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.m_205709_(value);
    }

    /** asLookup */
    public HolderGetter<T> m_255303_() { return this; }

    public Optional<HolderSet.Named<T>> m_203431_(TagKey<T> tag) { return Optional.ofNullable(tags.get(tag)); }

    public Stream<Pair<TagKey<T>, HolderSet.Named<T>>> m_203612_() {
        return new ArrayList<>(tags.values()).stream().map(s -> Pair.of(s.m_205839_(), s));
    }

    /** bindTags: replaces every tag of this registry with the given contents. */
    public synchronized void m_203652_(Map<TagKey<T>, List<Holder<T>>> contents) {
        byInt.forEach(ref -> ref.tags.clear());
        tags.clear();
        contents.forEach((tag, values) -> {
            tags.put(tag, new HolderSet.Named<>(tag, values));
            for (Holder<T> h : values) if (h instanceof Holder.Reference<T> ref) ref.tags.add(tag);
        });
    }

    public String toString() { return "Registry[" + key.m_135782_() + "]"; }
}

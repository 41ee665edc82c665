// Stand-in for the host's (Forge) class net.minecraftforge.registries.tags.ITagManager: only what the mod calls.
package net.minecraftforge.registries.tags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.tags.TagKey;

/** Tags of one registry; keeps the optional defaults that fill tags the loaded data lacks. */
public class ITagManager<V> {
    protected final Registry<V> registry;
    protected final Map<TagKey<V>, Set<Supplier<V>>> optionalDefaults = new LinkedHashMap<>();

    public ITagManager(Registry<V> registry) {
        this.registry = registry;
    }

    public synchronized void addOptionalTagDefaults(TagKey<V> name, Set<? extends Supplier<V>> defaults) {
        optionalDefaults.computeIfAbsent(name, k -> new LinkedHashSet<>()).addAll(defaults);
    }

    /** Called by the host after tags are loaded: creates each defaulted tag the data did not define. */
    public synchronized void bindOptionalDefaults() {
        Map<TagKey<V>, List<Holder<V>>> contents = new HashMap<>();
        registry.m_203612_().forEach(p -> {
            List<Holder<V>> values = new ArrayList<>();
            p.getSecond().forEach(values::add);
            contents.put(p.getFirst(), values);
        });
        optionalDefaults.forEach((tag, suppliers) -> {
            if (contents.containsKey(tag)) return;
            List<Holder<V>> values = new ArrayList<>();
            for (Supplier<V> s : suppliers) {
                V v = s.get();
                if (v != null) values.add(registry.m_263177_(v));
            }
            contents.put(tag, values);
        });
        registry.m_203652_(contents);
    }
}

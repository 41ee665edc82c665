// Stand-in for the host's (Minecraft) class net.minecraft.world.level.block.state.StateHolder: only what the mod calls.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.world.level.block.state.properties.Property;

/** One combination of property values of an owner (block or fluid); states are interned by their definition. */
public abstract class StateHolder<O, S> {
    protected final O f_61112_;
    private final Map<Property<?>, Comparable<?>> values;
    private final StateDefinition<O, S> definition;

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values, StateDefinition<O, S> definition) {
        this.f_61112_ = owner;
        this.values = values;
        this.definition = definition;
    }

    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + f_61112_);
        return property.m_61709_().cast(v);
    }

    public boolean m_61138_(Property<?> property) { return values.containsKey(property); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>, V extends T> S m_61124_(Property<T> property, V value) {
        Comparable<?> old = values.get(property);
        if (old == null) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + f_61112_);
        if (!property.m_6908_().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + f_61112_);
        if (Objects.equals(old, value)) return (S) this;
        Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(values);
        copy.put(property, value);
        return definition.state(copy);
    }

    /** Sets the property to the value after its current one, wrapping round. */
    public <T extends Comparable<T>> S m_61122_(Property<T> property) {
        T cur = m_61143_(property);
        Iterator<T> it = property.m_6908_().iterator();
        T first = null;
        while (it.hasNext()) {
            T v = it.next();
            if (first == null) first = v;
            if (v.equals(cur)) return m_61124_(property, it.hasNext() ? it.next() : first);
        }
        return m_61124_(property, first);
    }

    public Collection<Property<?>> m_61147_() { return values.keySet(); }

    /**
     * Prints the values as a map in braces with ", " between entries, whereas Minecraft writes
     * name=value pairs in square brackets joined by commas.
     */
    @Override
    public String toString() { return f_61112_ + (values.isEmpty() ? "" : values.toString()); }
}

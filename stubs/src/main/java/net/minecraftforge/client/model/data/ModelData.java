// Stand-in for the host's (Forge) class net.minecraftforge.client.model.data.ModelData: only what the mod calls.
package net.minecraftforge.client.model.data;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/** Immutable map of model properties to values. */
public final class ModelData {
    public static final ModelData EMPTY = new ModelData(Collections.emptyMap());
    private final Map<ModelProperty<?>, Object> values;

    private ModelData(Map<ModelProperty<?>, Object> values) {
        this.values = values;
    }

    public boolean has(ModelProperty<?> property) {
        return values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(ModelProperty<T> property) {
        return (T) values.get(property);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final Map<ModelProperty<?>, Object> values = new IdentityHashMap<>();

        public <T> Builder with(ModelProperty<T> property, T value) {
            // A rejected value throws IllegalArgumentException here, whereas Forge's builder
            // checks with a state precondition and throws IllegalStateException.
            if (!property.test(value)) throw new IllegalArgumentException("value not accepted by property");
            values.put(property, value);
            return this;
        }

        public ModelData build() {
            return new ModelData(Collections.unmodifiableMap(new IdentityHashMap<>(values)));
        }
    }
}

// Stand-in for the host's (Forge) class net.minecraftforge.client.model.data.ModelProperty: only what the mod calls.
package net.minecraftforge.client.model.data;

import java.util.function.Predicate;

/** A key into ModelData; the predicate tells which values it accepts. */
public class ModelProperty<T> implements Predicate<T> {
    private final Predicate<T> predicate;

    public ModelProperty() {
        this(v -> true);
    }

    public ModelProperty(Predicate<T> predicate) {
        this.predicate = predicate;
    }

    @Override
    public boolean test(T value) {
        return predicate.test(value);
    }
}

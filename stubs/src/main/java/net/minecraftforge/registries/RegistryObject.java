// Stand-in for the host's (Forge) class net.minecraftforge.registries.RegistryObject: only what the mod calls.
package net.minecraftforge.registries;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/** A registry entry by id, looked up in its registry on get(). */
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private final IForgeRegistry<?> registry;

    private RegistryObject(ResourceLocation name, IForgeRegistry<?> registry) {
        this.name = name;
        this.registry = registry;
    }

    public static <T, U extends T> RegistryObject<U> create(ResourceLocation name, IForgeRegistry<T> registry) {
        return new RegistryObject<>(name, registry);
    }

    /** The registered object; throws when nothing is registered under the id yet. */
    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        T value = registry.containsKey(name) ? (T) registry.getValue(name) : null;
        return Objects.requireNonNull(value, () -> "Registry Object not present: " + name);
    }

    public boolean isPresent() {
        return registry.containsKey(name);
    }

    public ResourceLocation getId() {
        return name;
    }

    @Override
    public String toString() {
        return name.toString();
    }

    /** Entries of one id are equal, so a register sees a second registration of an id. */
    @Override
    public boolean equals(Object obj) {
        return obj == this || obj instanceof RegistryObject<?> other && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}

// Stand-in for the host's (Minecraft) class net.minecraft.core.Holder: only what the mod calls.
package net.minecraft.core;

import java.util.*;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T m_203334_();

    boolean m_203656_(TagKey<T> tag);

    Optional<ResourceKey<T>> m_203543_();

    /** is(key) */
    default boolean m_203565_(ResourceKey<T> key) { return m_203543_().filter(k -> k == key).isPresent(); }

    /** direct: a holder of a value that no registry names. */
    static <T> Holder<T> m_205709_(T value) { return new Direct<>(value); }

    record Direct<T>(T m_203334_) implements Holder<T> {
        public boolean m_203656_(TagKey<T> tag) { return false; }
        public Optional<ResourceKey<T>> m_203543_() { return Optional.empty(); }
    }

    /** A registry's holder: its key, value and the tags bound to it. */
    class Reference<T> implements Holder<T> {
        protected final Registry<T> owner;
        protected final ResourceKey<T> key;
        protected final T value;
        protected final Set<TagKey<T>> tags = Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<>());

        public Reference(Registry<T> owner, ResourceKey<T> key, T value) {
            this.owner = owner;
            this.key = key;
            this.value = value;
        }

        public T m_203334_() { return value; }
        public ResourceKey<T> m_205785_() { return key; }
        public boolean m_203656_(TagKey<T> tag) { return tags.contains(tag); }
        public Optional<ResourceKey<T>> m_203543_() { return Optional.of(key); }
        public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}

// Stand-in for the host's (Forge) class net.minecraftforge.common.capabilities.Capability: only what the mod calls.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.common.util.LazyOptional;

/** A named capability key; providers compare against it by identity. */
public class Capability<T> {
    protected final String name;

    public Capability(String name) {
        this.name = name;
    }

    /** inst cast to the asked type when toCheck is this capability, else an empty optional. */
    public <R> LazyOptional<R> orEmpty(Capability<R> toCheck, LazyOptional<T> inst) {
        return this == toCheck ? inst.cast() : LazyOptional.empty();
    }

    @Override
    public String toString() {
        return name;
    }
}

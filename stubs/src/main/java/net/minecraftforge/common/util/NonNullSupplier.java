// Stand-in for the host's (Forge) class net.minecraftforge.common.util.NonNullSupplier: only what the mod calls.
package net.minecraftforge.common.util;

@FunctionalInterface
public interface NonNullSupplier<T> {
    T get();
}

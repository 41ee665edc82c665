// Stand-in for the host's (Forge) class net.minecraftforge.common.util.Lazy: only what the mod calls.
package net.minecraftforge.common.util;

import java.util.function.Supplier;

/** A value computed on the first get() and kept. */
public interface Lazy<T> extends Supplier<T> {
    static <T> Lazy<T> of(Supplier<T> supplier) {
        return new Lazy<>() {
            private T value;
            private boolean done;

            @Override
            public synchronized T get() {
                if (!done) {
                    value = supplier.get();
                    done = true;
                }
                return value;
            }
        };
    }
}

// Stand-in for the host's (Mojang library) class com.mojang.datafixers.Products: only what the mod calls.
package com.mojang.datafixers;

import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.K1;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;

public interface Products {
    /** One field of a record codec under construction. */
    record P1<F extends K1, T1>(App<F, T1> t1) {
        /** The record: the function applied to the field's value read from the JSON object. */
        public <R> App<F, R> apply(RecordCodecBuilder.Instance<?> instance, Function<T1, R> function) {
            return new RecordCodecBuilder.Built<>(json -> function.apply(((RecordCodecBuilder.Built<F, T1>) t1).read(json)));
        }
    }
}

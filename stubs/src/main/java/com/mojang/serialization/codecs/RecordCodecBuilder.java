// Stand-in for the host's (Mojang library) class com.mojang.serialization.codecs.RecordCodecBuilder: only what the mod calls.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.K1;
import com.mojang.serialization.Codec;
import java.util.function.Function;

/** Builds record codecs; here the builder is kept and the codec can be made at class init. */
public final class RecordCodecBuilder {
    private RecordCodecBuilder() {}

    public static final class Mu<O> implements K1 {
    }

    /** The builder's applicative that the field products are applied through. */
    public static final class Instance<O> {
    }

    /** The result of applying a product: a record under construction. */
    public static final class Built<F extends K1, R> implements App<F, R> {
    }

    /** A codec holding its builder. */
    public record RecordCodec<O>(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) implements Codec<O> {
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) { return new RecordCodec<>(builder); }
}

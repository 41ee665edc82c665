// Stand-in for the host's (Mojang library) class com.mojang.serialization.codecs.RecordCodecBuilder: only what the mod calls.
package com.mojang.serialization.codecs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.K1;
import com.mojang.serialization.Codec;
import java.util.function.Function;

/** Builds record codecs: each field, and the record applied over them, reads its value from the record's JSON object. */
public final class RecordCodecBuilder {
    private RecordCodecBuilder() {}

    public static final class Mu<O> implements K1 {
    }

    /** The builder's applicative that the field products are applied through. */
    public static final class Instance<O> {
    }

    /** A field, or the record under construction: reads its value from the record's JSON object. */
    public static final class Built<F extends K1, R> implements App<F, R> {
        private final Function<JsonObject, R> reader;

        public Built(Function<JsonObject, R> reader) { this.reader = reader; }

        public R read(JsonObject json) { return reader.apply(json); }
    }

    /** A codec holding its builder; decoding builds the record's reader and reads the JSON object with it. */
    public record RecordCodec<O>(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) implements Codec<O> {
        @Override
        public O parse(JsonElement json) { return ((Built<Mu<O>, O>) builder.apply(new Instance<>())).read(json.getAsJsonObject()); }
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) { return new RecordCodec<>(builder); }
}

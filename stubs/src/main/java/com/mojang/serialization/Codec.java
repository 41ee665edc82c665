// Stand-in for the host's (Mojang library) class com.mojang.serialization.Codec: only what the mod calls.
package com.mojang.serialization;

import com.google.gson.JsonElement;

/** A codec of values of type A; this stand-in only decodes them, from JSON. */
public interface Codec<A> {
    /** Decodes a value from the JSON (the host's parse through JSON ops); throws on input it cannot read. */
    A parse(JsonElement json);
}

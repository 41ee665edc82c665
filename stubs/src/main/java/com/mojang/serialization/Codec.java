// Stand-in for the host's (Mojang library) class com.mojang.serialization.Codec: only what the mod calls.
package com.mojang.serialization;

/** A codec of values of type A; this stand-in only names it (no data is encoded or decoded through it). */
public interface Codec<A> {
}

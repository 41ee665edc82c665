// Stand-in for the host's (Mojang library) class com.mojang.datafixers.kinds.K1: only what the mod calls.
package com.mojang.datafixers.kinds;

/** Marker of a type constructor with one parameter. */
public interface K1 {
}

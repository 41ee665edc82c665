// Stand-in for the host's (Mojang library) class com.mojang.datafixers.kinds.App: only what the mod calls.
package com.mojang.datafixers.kinds;

/** A value of type constructor F applied to A. */
public interface App<F extends K1, A> {
}

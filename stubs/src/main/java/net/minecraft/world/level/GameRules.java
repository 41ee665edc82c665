// Stand-in for the host's (Minecraft) class net.minecraft.world.level.GameRules: only what the mod calls.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

/** Boolean game rules with their defaults. */
public class GameRules {
    /** doTileDrops */
    public static final Key<BooleanValue> f_46136_ = new Key<>("doTileDrops", true);
    private final Map<Key<?>, Boolean> values = new HashMap<>();

    public boolean m_46207_(Key<BooleanValue> key) { return values.getOrDefault(key, key.def); }

    /** A rule's id and default. */
    public static final class Key<T> {
        final String id;
        final boolean def;

        Key(String id, boolean def) { this.id = id; this.def = def; }

        @Override
        public String toString() { return id; }
    }

    /** The kind of a boolean rule. */
    public static class BooleanValue {}
}

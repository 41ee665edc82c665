// Stand-in for the host's (JEI) class mezz.jei.common.Internal: only what the mod calls.
package mezz.jei.common;

import mezz.jei.common.input.IInternalKeyMappings;
import mezz.jei.common.input.keys.IJeiKeyMappingInternal;

/** Holds JEI's key mappings; by default the pause key is unbound and never down. */
public final class Internal {
    private static final IJeiKeyMappingInternal UNBOUND = new IJeiKeyMappingInternal() {
        @Override
        public boolean isUnbound() {
            return true;
        }

        @Override
        public boolean isDown() {
            return false;
        }
    };
    private static IInternalKeyMappings keyMappings = () -> UNBOUND;

    private Internal() {}

    public static IInternalKeyMappings getKeyMappings() {
        return keyMappings;
    }

    /** Set by the host. */
    public static void setKeyMappings(IInternalKeyMappings mappings) {
        keyMappings = mappings;
    }
}

// Stand-in for the host's (JEI) class mezz.jei.common.input.keys.IJeiKeyMappingInternal: only what the mod calls.
package mezz.jei.common.input.keys;

public interface IJeiKeyMappingInternal {
    boolean isUnbound();
    boolean isDown();
}

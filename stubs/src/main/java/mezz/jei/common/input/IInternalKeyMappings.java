// Stand-in for the host's (JEI) class mezz.jei.common.input.IInternalKeyMappings: only what the mod calls.
package mezz.jei.common.input;

import mezz.jei.common.input.keys.IJeiKeyMappingInternal;

public interface IInternalKeyMappings {
    IJeiKeyMappingInternal getPauseRecipeCycling();
}

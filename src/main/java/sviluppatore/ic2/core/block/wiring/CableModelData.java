/*
 * Wraps a cable's model state in Forge ModelData under the single STATE property and reads it
 * back. The shorter create overloads fill in color 0 and fresh six-entry zero byte arrays for
 * connection types, blocked mask and unconnectable mask.
 */
package sviluppatore.ic2.core.block.wiring;

import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.client.model.data.ModelProperty;

public class CableModelData {
    /**
     * The predicate accepts any non-null value.
     */
    public static final ModelProperty<CableModelState> STATE = new ModelProperty<>(value -> value != null);
    
    protected CableModelData() {}
    
    public static ModelData create(CableSyncState state) {
        return create(state, 0, new byte[6], new byte[6], new byte[6]);
    }
    
    public static ModelData create(CableSyncState state, int cableColor) {
        return create(state, cableColor, new byte[6], new byte[6], new byte[6]);
    }
    
    public static ModelData create(CableSyncState state, int color, byte[] connectionTypes) {
        return create(state, color, connectionTypes, new byte[6], new byte[6]);
    }
    
    public static ModelData create(CableSyncState state, int color, byte[] connectionTypes, byte[] blockedMask, byte[] unconnectableMask) {
        return ModelData.builder()
        .with(STATE, new CableModelState(state, color, connectionTypes, blockedMask, unconnectableMask))
        .build();
    }
    
    public static CableModelState getModelState(ModelData data) {
        return data.get(STATE);
    }
    
    public static CableSyncState getState(ModelData data) {
        // Unwraps STATE and returns the CableSyncState held inside the CableModelState.
        return getModelState(data).getSyncState();
    }
}

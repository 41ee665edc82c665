/*
 * Chargepad block entity for the CESU tier. It only passes tier 2, an output of 128 and a capacity
 * of 300000 to ChargepadBE under the CHARGEPAD_CESU_BLOCK_ENTITY type.
 */
package sviluppatore.ic2.core.block.wiring;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import sviluppatore.ic2.core.init.IC2Registries;

public class CESUPadBE extends ChargepadBE {
    public static final int TIER = 2;
    public static final int OUTPUT = 128;
    public static final int MAX_STORAGE = 300_000;
    
    public CESUPadBE(BlockPos pos, BlockState state) {
        super((BlockEntityType) IC2Registries.CHARGEPAD_CESU_BLOCK_ENTITY.get(), pos, state, TIER, OUTPUT, MAX_STORAGE);
    }
}

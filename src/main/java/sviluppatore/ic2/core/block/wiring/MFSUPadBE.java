/*
 * Fixes a chargepad block entity at tier 4, 2048 output and 40,000,000 storage, passing these to
 * ChargepadBE together with its registered type.
 */
package sviluppatore.ic2.core.block.wiring;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import sviluppatore.ic2.core.init.IC2Registries;

public class MFSUPadBE extends ChargepadBE {

    public static final int TIER = 4;
    public static final int OUTPUT = 2048;
    public static final int MAX_STORAGE = 40000000;

    public MFSUPadBE(BlockPos pos, BlockState state) {
        super(IC2Registries.CHARGEPAD_MFSU_BLOCK_ENTITY.get(), pos, state, TIER, OUTPUT, MAX_STORAGE);
    }
}

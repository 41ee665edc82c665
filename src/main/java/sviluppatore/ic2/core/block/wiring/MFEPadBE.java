/*
 * Fixes a ChargepadBE at tier 3, output 512 and storage 4,000,000 under the MFE chargepad block
 * entity type; MFEPadBlock passes the same three constants.
 */
package sviluppatore.ic2.core.block.wiring;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import sviluppatore.ic2.core.init.IC2Registries;

public class MFEPadBE extends ChargepadBE {
    public static final int TIER = 3;
    public static final int OUTPUT = 512;
    public static final int MAX_STORAGE = 4000000;

    public MFEPadBE(BlockPos pos, BlockState state) {
        super(IC2Registries.CHARGEPAD_MFE_BLOCK_ENTITY.get(), pos, state, TIER, OUTPUT, MAX_STORAGE);
    }
}

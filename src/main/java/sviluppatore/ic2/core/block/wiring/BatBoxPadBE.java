/*
 * Charge-pad block entity for the BatBox tier: it passes its registered type, tier 1, output 32
 * and storage 0x9C40 (40000) to ChargepadBE. The constants restate those arguments.
 */
package sviluppatore.ic2.core.block.wiring;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import sviluppatore.ic2.core.init.IC2Registries;

public class BatBoxPadBE extends ChargepadBE {
    public static final int TIER = 1;
    public static final int OUTPUT = 32;
    public static final int MAX_STORAGE = 0x9C40;

    public BatBoxPadBE(BlockPos pos, BlockState state) {
        super((BlockEntityType)IC2Registries.CHARGEPAD_BATBOX_BLOCK_ENTITY.get(), pos, state, 1, 32, 0x9C40);
    }
}

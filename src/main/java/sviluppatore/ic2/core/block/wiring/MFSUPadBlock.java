/*
 * Gives the chargepad block the same tier, output and storage constants as MFSUPadBE, so block and
 * block entity agree, and through its two overrides hands ChargepadBlock an MFSUPadBE instance and
 * the matching registered entity type.
 */
package sviluppatore.ic2.core.block.wiring;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import sviluppatore.ic2.core.init.IC2Registries;

public class MFSUPadBlock extends ChargepadBlock {

    public MFSUPadBlock(BlockBehaviour.Properties properties) {
        super(properties, MFSUPadBE.TIER, MFSUPadBE.OUTPUT, MFSUPadBE.MAX_STORAGE);
    }

    @Override
    protected ChargepadBE createChargepadBlockEntity(BlockPos pos, BlockState state) {
        return new MFSUPadBE(pos, state);
    }

    @Override
    protected BlockEntityType<? extends ChargepadBE> getChargepadBlockEntityType() {
        return IC2Registries.CHARGEPAD_MFSU_BLOCK_ENTITY.get();
    }
}

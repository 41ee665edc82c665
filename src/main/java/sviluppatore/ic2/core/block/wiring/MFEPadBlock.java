/*
 * Configures a ChargepadBlock with MFEPadBE's tier, output and storage, and supplies the MFE
 * variant's block entity factory and type. The two overrides have to agree, because one creates an
 * MFEPadBE and the other returns the type MFEPadBE is built with.
 */
package sviluppatore.ic2.core.block.wiring;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import sviluppatore.ic2.core.init.IC2Registries;

public class MFEPadBlock extends ChargepadBlock {
    public MFEPadBlock(BlockBehaviour.Properties properties) {
        super(properties, MFEPadBE.TIER, MFEPadBE.OUTPUT, MFEPadBE.MAX_STORAGE);
    }

    @Override
    protected ChargepadBE createChargepadBlockEntity(BlockPos pos, BlockState state) {
        return new MFEPadBE(pos, state);
    }

    @Override
    protected BlockEntityType<? extends ChargepadBE> getChargepadBlockEntityType() {
        return IC2Registries.CHARGEPAD_MFE_BLOCK_ENTITY.get();
    }
}

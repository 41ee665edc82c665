/*
 * Chargepad block for the CESU tier. It reuses CESUPadBE's TIER, OUTPUT and MAX_STORAGE, so the
 * block and its block entity share one set of values. It supplies CESUPadBE instances and the
 * CHARGEPAD_CESU_BLOCK_ENTITY type to ChargepadBlock.
 */
package sviluppatore.ic2.core.block.wiring;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import sviluppatore.ic2.core.init.IC2Registries;

public class CESUPadBlock extends ChargepadBlock {
    public CESUPadBlock(BlockBehaviour.Properties properties) {
        super(properties, CESUPadBE.TIER, CESUPadBE.OUTPUT, CESUPadBE.MAX_STORAGE);
    }
    
    @Override
    protected ChargepadBE createChargepadBlockEntity(BlockPos pos, BlockState state) {
        return new CESUPadBE(pos, state);
    }
    
    @Override
    protected BlockEntityType<? extends ChargepadBE> getChargepadBlockEntityType() {
        return (BlockEntityType) IC2Registries.CHARGEPAD_CESU_BLOCK_ENTITY.get();
    }
}

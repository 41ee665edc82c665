/*
 * BatBox-tier charge pad block: it hands tier 1, output 32 and storage 0x9C40 to ChargepadBlock,
 * and supplies BatBoxPadBE instances and their registered type through its two overrides.
 */
package sviluppatore.ic2.core.block.wiring;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import sviluppatore.ic2.core.init.IC2Registries;

public class BatBoxPadBlock extends ChargepadBlock {
    public BatBoxPadBlock(BlockBehaviour.Properties properties) {
        super(properties, 1, 32, 0x9C40);
    }

    @Override
    protected ChargepadBE createChargepadBlockEntity(BlockPos pos, BlockState state) {
        return new BatBoxPadBE(pos, state);
    }

    @Override
    protected BlockEntityType<? extends ChargepadBE> getChargepadBlockEntityType() {
        // This is the same registry entry that BatBoxPadBE passes to its super constructor.
        return (BlockEntityType)IC2Registries.CHARGEPAD_BATBOX_BLOCK_ENTITY.get();
    }
}

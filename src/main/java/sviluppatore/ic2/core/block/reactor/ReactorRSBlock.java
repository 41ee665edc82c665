/*
 * Block for the reactor redstone port: it creates a ReactorRedstoneBE and supplies a ticker that
 * drives it only on the server.
 */
package sviluppatore.ic2.core.block.reactor;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.init.IC2Registries;

public class ReactorRSBlock
extends Block
implements EntityBlock {
    public ReactorRSBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    public ReactorRedstoneBE newBlockEntity(BlockPos pos, BlockState state) {
        return new ReactorRedstoneBE(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // A ticker is returned only when f_46443_ is false and the type is the registered redstone
        // port type, so the cast in the lambda matches; every other case gives null and nothing
        // ticks.
        if (!level.f_46443_ && type == IC2Registries.REACTOR_REDSTONE_PORT_BLOCK_ENTITY.get()) {
            return (tickLevel, tickPos, tickState, blockEntity) -> ((ReactorRedstoneBE)blockEntity).serverTick();
        }
        return null;
    }

    /**
     * Delegates to newBlockEntity so both creation paths build the same ReactorRedstoneBE.
     */
    public BlockEntity m_142194_(BlockPos blockPos, BlockState blockState) {
        return this.newBlockEntity(blockPos, blockState);
    }
}

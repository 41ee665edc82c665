package sviluppatore.ic2.core.block.reactor;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.init.IC2Registries;

/**
 * Fluid port block of the pressurized reactor's shell. Use opens the port's own upgrade menu.
 */
public class ReactorFluidBlock
extends Block
implements EntityBlock {
    public ReactorFluidBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hitResult) {
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }
        // The port's position is written for the client, and ReactorFluidMu.readPort reads it back.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer && level.m_7702_(pos) instanceof ReactorFluidBE port) {
            NetworkHooks.openScreen(serverPlayer, port, pos);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Upgrades drop only when the block itself goes, before super removes the block entity.
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(pos) instanceof ReactorFluidBE port) {
            port.dropInventory(level);
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    public ReactorFluidBE newBlockEntity(BlockPos pos, BlockState state) {
        return new ReactorFluidBE(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Only server levels tick the port, and only for its registered type, which the cast needs.
        if (!level.f_46443_ && type == IC2Registries.REACTOR_FLUID_PORT_BLOCK_ENTITY.get()) {
            return (tickLevel, tickPos, tickState, blockEntity) -> ((ReactorFluidBE) blockEntity).serverTick();
        }
        return null;
    }

    public BlockEntity m_142194_(BlockPos blockPos, BlockState blockState) {
        return this.newBlockEntity(blockPos, blockState);
    }
}

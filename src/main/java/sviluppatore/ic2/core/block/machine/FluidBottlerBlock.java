/*
 * Defines the fluid bottler block: a block with a FACING direction and an ACTIVE flag, backed by a
 * FluidBottlerBE block entity. On the server, an interaction opens the bottler's menu and sends
 * the block position, which FluidBottlerMu reads back on the client. Only the server gets a
 * ticker, which calls FluidBottlerBE.serverTick. Replacing the block with a different one drops
 * the block entity's inventory before the normal removal runs.
 */
package sviluppatore.ic2.core.block.machine;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.init.IC2Registries;

public class FluidBottlerBlock extends Block implements EntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    public static final BooleanProperty ACTIVE = BlockStateProperties.f_61443_;

    public FluidBottlerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New blocks default to facing north and inactive.
        this.m_49959_(this.f_49792_.m_61090_()
            .m_61124_(FACING, Direction.NORTH)
            .m_61124_(ACTIVE, false));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // FACING comes from the placement context's direction passed through m_122424_, and ACTIVE
        // is always cleared on placement.
        return this.m_49966_()
            .m_61124_(FACING, context.m_8125_().m_122424_())
            .m_61124_(ACTIVE, false);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring converts to a rotation and reuses the rotate override, so both paths transform
        // FACING the same way.
        return this.m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // When player.m_6144_() is true the interaction passes and no menu opens.
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }

        // Only a server-side ServerPlayer opens the screen; NetworkHooks.openScreen writes pos
        // into the buffer that FluidBottlerMu.readBottler reads back.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof FluidBottlerBE bottlerBE) {
                NetworkHooks.openScreen(serverPlayer, bottlerBE, pos);
            }
        }

        // The result depends on the same client-side flag that gated opening the menu.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    /**
     * Returns the concrete FluidBottlerBE type; the EntityBlock factory below delegates here.
     */
    @Nullable
    public FluidBottlerBE newBlockEntity(BlockPos pos, BlockState state) {
        return new FluidBottlerBE(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Ticks only server-side block entities of the registered bottler type; returning null
        // otherwise means no ticker is installed.
        if (!level.f_46443_ && type == IC2Registries.FLUID_BOTTLER_BLOCK_ENTITY.get()) {
            return (tickLevel, tickPos, tickState, blockEntity) ->
                ((FluidBottlerBE) blockEntity).serverTick();
        }

        return null;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Runs only when the block itself changes, so switching ACTIVE or FACING keeps the
        // inventory in place.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof FluidBottlerBE bottlerBE) {
                bottlerBE.dropInventory(level);
            }
        }

        // Called after the drop so the block entity is still present while its inventory is
        // emitted.
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    @Override
    public boolean m_7278_(BlockState state) {
        return true;
    }

    @Override
    public int m_6782_(BlockState state, Level level, BlockPos pos) {
        // Always reports 0, whatever the tank or inventory holds.
        return 0;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, or the m_61124_ calls on them above would be
        // invalid.
        builder.m_61104_(FACING, ACTIVE);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return this.newBlockEntity(pos, state);
    }
}

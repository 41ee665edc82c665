/*
 * Defines the magnetizer block: a block with a FACING state that creates a MagnetizerBE, opens its
 * menu when used, and attaches the server tick. Facing is set on placement and kept in step with
 * rotation and mirroring. When the block is replaced by a different block, the block entity drops
 * its items before removal goes on.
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
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.init.IC2Registries;

public class MagnetizerBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    public MagnetizerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // FACING defaults to NORTH, matching the fallback in MagnetizerBE.getFacingDirection.
        m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    /**
     * Facing comes from m_122424_ applied to the direction reported by the placement context.
     */
    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        return this.m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // The mirror is turned into a rotation via m_54846_ and passed to m_6843_, so both go
        // through one code path.
        return this.m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    /**
     * Passes when player.m_6144_() is true; otherwise the menu is opened only on the server and
     * only if the block entity here is a MagnetizerBE.
     */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof MagnetizerBE magnetizer) {
                NetworkHooks.openScreen(serverPlayer, magnetizer, pos);
            }
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    public MagnetizerBE newBlockEntity(BlockPos pos, BlockState state) {
        return new MagnetizerBE(pos, state);
    }

    /**
     * Gives a ticker only on the server and only for the magnetizer's block entity type, so
     * serverTick never runs on the client.
     */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        if (!level.f_46443_ && type == IC2Registries.MAGNETIZER_BLOCK_ENTITY.get()) {
            return (tickLevel, tickPos, tickState, blockEntity) -> ((MagnetizerBE) blockEntity).serverTick();
        }
        return null;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Items drop only when the new state is a different block; a state change of this same
        // block, such as a facing update, keeps the inventory.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof MagnetizerBE magnetizer) {
                magnetizer.dropInventory(level);
            }
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(new Property[]{FACING});
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return newBlockEntity(pos, state);
    }
}

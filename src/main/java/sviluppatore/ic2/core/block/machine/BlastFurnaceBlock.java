/*
 * Block for a blast furnace whose state carries a FACING direction and an ACTIVE flag, with ACTIVE
 * always false when the block is built or placed. Each instance is paired with a BlastFurnaceBE,
 * which receives serverTick calls through the ticker. The block entity's screen opens through
 * NetworkHooks for a ServerPlayer, and the block entity's inventory is dropped when the block is
 * replaced by a different block.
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

public class BlastFurnaceBlock extends Block implements EntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    public static final BooleanProperty ACTIVE = BlockStateProperties.f_61443_;

    public BlastFurnaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(ACTIVE, false));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // FACING comes from a direction taken from the placement context, and ACTIVE is reset so a
        // new furnace never starts active.
        return m_49966_().m_61124_(FACING, context.m_8125_().m_122424_()).m_61124_(ACTIVE, false);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        Direction currentFacing = state.m_61143_(FACING);
        // Facings whose axis passes this check stay unchanged; any other facing is turned by the
        // rotation.
        return currentFacing.m_122434_().m_122478_() ? state : state.m_61124_(FACING, rotation.m_55954_(currentFacing));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        Direction currentFacing = state.m_61143_(FACING);
        // Mirroring becomes a rotation derived from the current facing and then goes through the
        // rotation method, so the same axis check guards both paths.
        return currentFacing.m_122434_().m_122478_() ? state : m_6843_(state, mirror.m_54846_(currentFacing));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // When this player check holds, PASS is returned before any screen is opened.
        if (player.m_6144_()) return InteractionResult.PASS;
        // The screen opens only when the level flag is false and the player is a ServerPlayer,
        // because NetworkHooks.openScreen takes a ServerPlayer.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof BlastFurnaceBE furnace) {
                NetworkHooks.openScreen(serverPlayer, furnace, pos);
            }
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The inventory drops only when the new state's block differs, so a state-only change such
        // as toggling ACTIVE keeps the items.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof BlastFurnaceBE furnace) {
                furnace.dropInventory(level);
            }
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    public BlastFurnaceBE newBlockEntity(BlockPos pos, BlockState state) {
        return new BlastFurnaceBE(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Other block entity types, and levels where the flag is set, get null and receive no
        // ticks.
        if (!level.f_46443_ && type == IC2Registries.BLAST_FURNACE_BLOCK_ENTITY.get()) {
            // The cast holds because the type was matched against the registered blast furnace
            // type.
            return (tickLevel, tickPos, tickState, blockEntity) -> ((BlastFurnaceBE) blockEntity).serverTick();
        }
        return null;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, ACTIVE);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Delegates so that callers of newBlockEntity get the concrete BlastFurnaceBE type.
        return newBlockEntity(pos, state);
    }
}

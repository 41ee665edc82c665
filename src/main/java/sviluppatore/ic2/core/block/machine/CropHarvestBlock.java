/*
 * Defines a directional block backed by a CropHarvesterBE. Placement stores a FACING value from
 * the placement context. Using it on the server opens the harvester's screen through NetworkHooks.
 * When the stored block is replaced, the harvester's inventory is dropped. A ticker calling
 * serverTick is only returned when f_46443_ is false and the type is the registered harvester
 * type.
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.init.IC2Registries;

public class CropHarvestBlock extends Block implements EntityBlock {
    /**
     * Reuses a shared direction property from BlockStateProperties rather than defining a new one.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;

    public CropHarvestBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state faces NORTH, so FACING always has a value before placement sets it.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        return m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        Direction direction = state.m_61143_(FACING);
        // When the axis check on the current facing is true, the state is returned unchanged.
        // Otherwise FACING is replaced with the rotated direction.
        return direction.m_122434_().m_122478_() ? state : state.m_61124_(FACING, rotation.m_55954_(direction));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        Direction direction = state.m_61143_(FACING);
        // Mirroring is turned into the rotation that mirror gives for this facing, then handled by
        // the rotate method above.
        return direction.m_122434_().m_122478_() ? state : m_6843_(state, mirror.m_54846_(direction));
    }

    @Override
    public InteractionResult m_6227_(
        BlockState state,
        Level level,
        BlockPos pos,
        Player player,
        InteractionHand hand,
        BlockHitResult hit
    ) {
        // When the player check is true, nothing is opened and PASS is returned.
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }

        // The screen is only opened when f_46443_ is false, for a ServerPlayer, and when the block
        // entity at pos is a CropHarvesterBE. Passing pos writes it into the open request's extra
        // data.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof CropHarvesterBE harvester) {
                NetworkHooks.openScreen(serverPlayer, harvester, pos);
            }
        }

        // The result depends only on f_46443_, so both sides report the same interaction even when
        // no screen was opened.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Items are dropped only when the check against the new state's block fails. A new state
        // for this same block keeps the inventory.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof CropHarvesterBE harvester) {
                harvester.dropInventory(level);
            }
        }

        // Super runs after the drop, so the block entity can still be read above.
        super.m_6810_(state, level, pos, newState, moving);
    }

    /**
     * Returns the concrete CropHarvesterBE type, and the EntityBlock factory below delegates here.
     */
    public CropHarvesterBE newBlockEntity(BlockPos pos, BlockState state) {
        return new CropHarvesterBE(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(
        Level level,
        BlockState state,
        BlockEntityType<T> type
    ) {
        if (!level.f_46443_ && type == IC2Registries.CROP_HAVESTER_BLOCK_ENTITY.get()) {
            // The cast relies on the type comparison just made.
            return (tickLevel, tickPos, tickState, blockEntity) -> ((CropHarvesterBE) blockEntity).serverTick();
        }

        // Client levels and other block entity types get no ticker.
        return null;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING must be registered here for the defaults, placement and rotation above to set it.
        builder.m_61104_(FACING);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return newBlockEntity(pos, state);
    }
}

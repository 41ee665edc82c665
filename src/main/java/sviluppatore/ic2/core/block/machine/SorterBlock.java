/*
 * Runs the sorter block: each block carries a FACING property and owns a SorterBE block entity
 * that newBlockEntity creates. Interacting with the block opens that entity's screen through
 * NetworkHooks. Replacing the block with a different block first makes the entity drop its
 * inventory. A ticker calling serverTick is handed out only when level.f_46443_ is false and the
 * requested type is the registered sorting machine type. Both the constructor and placement fix
 * FACING at NORTH, and the rotation and mirror overrides leave facings on the axis tested by
 * m_122478_ unchanged.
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

public class SorterBlock extends Block implements EntityBlock {
    /**
     * The one property key shared by the constructor, placement, rotation, mirroring and m_7926_;
     * it has to be added in m_7926_ for these states to carry it.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;

    public SorterBlock(BlockBehaviour.Properties props) {
        super(props);
        // The default state starts at NORTH, the same value m_5573_ returns.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // The context is ignored, so every placed sorter faces NORTH wherever the placer stands.
        return this.m_49966_().m_61124_(FACING, Direction.NORTH);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        Direction facing = state.m_61143_(FACING);
        // Facings on the axis tested by m_122478_ come back untouched; any other facing is turned
        // by rotation.m_55954_.
        if (facing.m_122434_().m_122478_()) {
            return state;
        } else {
            return state.m_61124_(FACING, rotation.m_55954_(facing));
        }
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        Direction facing = state.m_61143_(FACING);
        if (facing.m_122434_().m_122478_()) {
            return state;
        } else {
            // The mirror turns this facing into a Rotation, which goes through m_6843_, so the
            // same axis exception applies to mirroring.
            return m_6843_(state, mirror.m_54846_(facing));
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // When player.m_6144_() is true this returns PASS at once and no screen is opened.
        if (player.m_6144_()) return InteractionResult.PASS;
        // The screen opens only when f_46443_ is false and the player is a ServerPlayer; pos is
        // sent along so SorterMu.readSortingMachine can find the block entity again.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof SorterBE sortingMachine) {
                NetworkHooks.openScreen(serverPlayer, sortingMachine, pos);
            }
        }
        // The result comes from f_46443_ alone, whether or not a screen was opened.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Contents drop only when the new state is a different block, so a state change of the
        // same block, such as a new FACING, keeps the inventory.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof SorterBE sortingMachine) {
                sortingMachine.dropInventory(level);
            }
        }
        // Runs after the drop, once level.m_7702_(pos) has already supplied the block entity.
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    public SorterBE newBlockEntity(BlockPos pos, BlockState state) {
        return new SorterBE(pos, state);
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Returns no ticker while f_46443_ is set, so serverTick only runs when it is false.
        if (level.f_46443_) return null;
        BlockEntityTicker<?> ticker = null;
        // Any other block entity type gets null, so the cast inside the lambda only ever meets the
        // sorting machine type.
        if (type == IC2Registries.SORTING_MACHINE_BLOCK_ENTITY.get()) {
            ticker = (world, pos, state1, be) -> ((SorterBE) be).serverTick();
        }
        // The unchecked cast matches because a ticker exists only when type is the sorting machine
        // type.
        return (BlockEntityTicker<T>) ticker;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Delegates so both entry points build the same SorterBE.
        return newBlockEntity(pos, state);
    }

}

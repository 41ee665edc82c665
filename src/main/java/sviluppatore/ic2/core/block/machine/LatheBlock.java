/*
 * Runs a directional machine block whose block entity is a LatheBE. Placement and the default
 * state set FACING and clear ACTIVE, and rotation and mirroring only turn FACING. Using the block
 * opens the LatheBE's screen through NetworkHooks.openScreen and passes the block position as
 * extra data. When the block is replaced by a different block, the entity drops its inventory
 * first. A ticker that calls serverTick is returned only for the lathe block-entity type while
 * level.f_46443_ is false.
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

public class LatheBlock extends Block implements EntityBlock {
    /**
     * Rotated and mirrored by m_6843_ and m_6943_; set on placement from the placement context.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    /**
     * Starts false in both the default and the placed state; this class never sets it true.
     */
    public static final BooleanProperty ACTIVE = BlockStateProperties.f_61443_;

    public LatheBlock(BlockBehaviour.Properties props) {
        super(props);
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(ACTIVE, false));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // The placed facing is ctx.m_8125_() passed through m_122424_, and ACTIVE is always reset
        // to false.
        return m_49966_().m_61124_(FACING, ctx.m_8125_().m_122424_()).m_61124_(ACTIVE, false);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rot) {
        Direction facing = state.m_61143_(FACING);
        // When the facing's axis satisfies m_122478_, the state is returned unchanged; otherwise
        // FACING is replaced by the rotated direction.
        return facing.m_122434_().m_122478_() ? state : state.m_61124_(FACING, rot.m_55954_(facing));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        Direction facing = state.m_61143_(FACING);
        // The mirror becomes a rotation chosen from the current facing, and m_6843_ applies it, so
        // the same axis check runs there too.
        return facing.m_122434_().m_122478_() ? state : m_6843_(state, mirror.m_54846_(facing));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // Returns PASS before anything else when player.m_6144_() is true.
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }

        // The screen opens only where level.f_46443_ is false and the player is a ServerPlayer;
        // pos is the extra data that LatheMu.readLathe reads back.
        if (!level.f_46443_ && player instanceof ServerPlayer sp) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof LatheBE lathe) {
                NetworkHooks.openScreen(sp, lathe, pos);
            }
        }

        // The result depends only on level.f_46443_, so it is returned even when no LatheBE was
        // found at pos.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_6810_(BlockState oldState, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Items drop only when oldState.m_60713_ rejects newState's block, so a state change that
        // keeps this block, such as flipping ACTIVE, keeps the inventory.
        if (!oldState.m_60713_(newState.m_60734_())) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof LatheBE lathe) {
                lathe.dropInventory(level);
            }
        }
        // The block entity is looked up and emptied before the super call runs.
        super.m_6810_(oldState, level, pos, newState, moving);
    }

    public LatheBE newBlockEntity(BlockPos pos, BlockState state) {
        return new LatheBE(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // The cast in the lambda below relies on this check that type is the registered lathe
        // block-entity type.
        if (level.f_46443_ || type != IC2Registries.LATHE_BLOCK_ENTITY.get()) {
            return null;
        }
        return (lvl, pos, st, be) -> ((LatheBE)be).serverTick();
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here for the m_61124_ calls on FACING and ACTIVE to
        // work.
        builder.m_61104_(FACING, ACTIVE);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return newBlockEntity(pos, state);
    }
}

/*
 * A block with FACING and ACTIVE state properties that creates the EVTransformerBE entity and
 * gives it a server-only ticker. It picks FACING from the placing player's pitch and yaw, and it
 * opens the transformer's menu on use. The block entity reads ACTIVE on load, rewrites it when its
 * redstone flag changes, and uses FACING to decide its one special side.
 */
package sviluppatore.ic2.core.block.wiring;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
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

public class EVTransformerBlock extends Block implements EntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    public static final BooleanProperty ACTIVE = BlockStateProperties.f_61443_;

    public EVTransformerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state faces UP with ACTIVE false, which matches what the block entity
        // assumes when the property is missing.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.UP).m_61124_(ACTIVE, false));
    }

    @Override
    public @Nullable BlockState m_5573_(BlockPlaceContext context) {
        Player player = context.m_43723_();
        Direction facing;
        if (player == null) {
            facing = Direction.UP;
        } else {
            // A pitch of 65 or more gives UP and -65 or less gives DOWN; anything between uses the
            // yaw.
            int pitch = Math.round(player.m_146909_());
            if (pitch >= 65) {
                facing = Direction.UP;
            } else if (pitch <= -65) {
                facing = Direction.DOWN;
            } else {
                // The yaw scaled to quarter turns, plus 0.5, goes through Mth.m_14107_, and & 3
                // wraps negative results into 0..3; a result of -1 becomes 3, WEST.
                facing = switch (Mth.m_14107_((double) (player.m_146908_() * 4.0F / 360.0F) + 0.5) & 3) {
                    case 0 -> Direction.NORTH;
                    case 1 -> Direction.EAST;
                    case 2 -> Direction.SOUTH;
                    case 3 -> Direction.WEST;
                    default -> Direction.NORTH;
                };
            }
        }

        // A new block always starts with ACTIVE false, whatever the default state holds.
        return this.m_49966_().m_61124_(FACING, facing).m_61124_(ACTIVE, false);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        Direction facing = state.m_61143_(FACING);
        return facing.m_122434_().m_122478_() ? state : state.m_61124_(FACING, rotation.m_55954_(facing));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        Direction facing = state.m_61143_(FACING);
        // Mirroring goes through m_6843_ with a rotation derived from the facing, so the same
        // facing guard applies.
        return facing.m_122434_().m_122478_() ? state : this.m_6843_(state, mirror.m_54846_(facing));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }
        // The screen opens only when level.f_46443_ is false, the player is a ServerPlayer and the
        // block entity at pos is an EVTransformerBE.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof EVTransformerBE) {
                NetworkHooks.openScreen(serverPlayer, (EVTransformerBE) blockEntity, pos);
            }
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public @Nullable BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new EVTransformerBE(pos, state);
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker is returned when level.f_46443_ is true or the type differs, so the cast below
        // only sees the transformer type.
        if (level.f_46443_ || type != IC2Registries.EV_TRANSFORMER_BLOCK_ENTITY.get()) {
            return null;
        }
        return (tickLevel, tickPos, tickState, blockEntity) -> ((EVTransformerBE) blockEntity).serverTick();
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, because the block entity reads and sets them by
        // these constants.
        builder.m_61104_(FACING, ACTIVE);
    }
}

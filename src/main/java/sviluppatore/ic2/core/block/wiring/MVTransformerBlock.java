/*
 * Defines a directional machine block that stores a FACING direction and an ACTIVE flag in its
 * state and owns a MVTransformerBE. Placement picks FACING from the placing player's pitch and
 * yaw, and rotation or mirroring change only FACING. Using the block opens the block entity's
 * screen on the server and sends the block's position for the client menu to read back. A
 * server-side ticker calls the block entity's serverTick.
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

public class MVTransformerBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    public static final BooleanProperty ACTIVE = BlockStateProperties.f_61443_;

    /**
     * The block starts facing UP and inactive; these m_61124_ calls only work because m_7926_
     * registers both properties.
     */
    public MVTransformerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.UP)
                .m_61124_(ACTIVE, false));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        Player player = context.m_43723_();
        Direction facing;
        if (player == null) {
            facing = Direction.UP;
        } else {
            // Only a steep pitch of 65 or more, or -65 or less, gives UP or DOWN; any pitch
            // between those falls through to a horizontal facing.
            int pitch = Math.round(player.m_146909_());
            if (pitch >= 65) {
                facing = Direction.UP;
            } else if (pitch <= -65) {
                facing = Direction.DOWN;
            } else {
                // Yaw is scaled to quarter turns and shifted by 0.5 to round to the nearest one,
                // then masked with 3 so negative yaw wraps into 0..3; e.g. yaw 90 gives 1.5,
                // floored to 1, EAST, and yaw -90 gives -0.5, floored to -1, masked to 3, WEST.
                int side = Mth.m_14107_((double)(player.m_146908_() * 4.0F / 360.0F) + 0.5D) & 3;
                facing = switch (side) {
                    case 0 -> Direction.NORTH;
                    case 1 -> Direction.EAST;
                    case 2 -> Direction.SOUTH;
                    case 3 -> Direction.WEST;
                    default -> Direction.NORTH;
                };
            }
        }
        return this.m_49966_()
                .m_61124_(FACING, facing)
                .m_61124_(ACTIVE, false);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        Direction facing = state.m_61143_(FACING);
        // When the axis test on the current facing holds, the state comes back unchanged;
        // otherwise only FACING is rotated and ACTIVE is kept.
        return facing.m_122434_().m_122478_() ? state : state.m_61124_(FACING, rotation.m_55954_(facing));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        Direction facing = state.m_61143_(FACING);
        // The mirror becomes a Rotation for this facing and is passed to m_6843_, so the same axis
        // test applies again.
        return facing.m_122434_().m_122478_() ? state : this.m_6843_(state, mirror.m_54846_(facing));
    }

    @Deprecated
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // When m_6144_ holds for the player, PASS is returned and no screen opens.
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }

        // NetworkHooks.openScreen also writes pos into the extra data that
        // MVTransformerMu.readTransformer reads on the client.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof MVTransformerBE transformer) {
                NetworkHooks.openScreen(serverPlayer, transformer, pos);
            }
        }

        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new MVTransformerBE(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // The type check guarantees the lambda's cast; in every other case null means the block
        // entity gets no ticker.
        if (!level.f_46443_ && type == IC2Registries.MV_TRANSFORMER_BLOCK_ENTITY.get()) {
            return (ticker, pos, blockState, blockEntity) -> ((MVTransformerBE) blockEntity).serverTick();
        }
        return null;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, ACTIVE);
    }
}

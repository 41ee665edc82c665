/*
 * Provides a directional block that owns a TradeOMatBE and opens that block entity's menu when a
 * server player uses it. The server writes the position, the player's edit permission and an
 * operator flag into the open packet, and TradeOMatMu reads them back in the same order. Placement
 * sets FACING from the placement context, and rotation and mirroring leave up and down facings
 * unchanged. No entity can destroy the block, and the block entity is ticked only on the server.
 */
package sviluppatore.ic2.core.block.personal;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.init.IC2Registries;

public class TradeOMatBlock extends Block implements EntityBlock {

    /**
     * Shared direction property. The constructor gives it the default DOWN, so every state carries
     * a value before placement picks one.
     */
    public static final DirectionProperty FACING
            = BlockStateProperties.f_61372_;

    public TradeOMatBlock(Properties properties) {
        super(properties);

        m_49959_(f_49792_
                .m_61090_()
                .m_61124_(FACING, Direction.DOWN));
    }

    @Override
    public @Nullable BlockState m_5573_(BlockPlaceContext context) {
        // The block faces the opposite of the direction the placement context reports, so a
        // context reporting NORTH yields a block facing SOUTH.
        return m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {

        Direction facing = state.m_61143_(FACING);

        // Facings on the vertical axis do not change under a rotation about that axis, so UP and
        // DOWN states are returned as they are.
        if (facing.m_122434_()
                .m_122478_()) {

            return state;

        } else {

            return state.m_61124_(FACING,
                    rotation.m_55954_(facing));
        }
    }

    @Override
    public BlockState m_6943_(BlockState state,
                              Mirror mirror) {

        Direction facing = state.m_61143_(FACING);

        if (facing.m_122434_()
                .m_122478_()) {

            return state;
        }

        // The mirror is turned into an equivalent rotation and handed to the rotation override,
        // which repeats the vertical check.
        Rotation rotation = mirror.m_54846_(facing);

        return m_6843_(state, rotation);
    }

    @Override
    public InteractionResult m_6227_(
            BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit
    ) {

        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }

        // The client only reports success. The server side below does the permission checks and
        // opens the menu.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;

        } else if (player instanceof ServerPlayer) {

            ServerPlayer serverPlayer = (ServerPlayer) player;

            BlockEntity blockEntity = level.m_7702_(pos);

            if (blockEntity instanceof TradeOMatBE) {

                TradeOMatBE tradeOMat = (TradeOMatBE) blockEntity;

                // Editing is allowed when the block entity grants access to this player's profile.
                // The admin flag comes from a check on the server's player list.
                boolean editable = tradeOMat.permitsAccess(player.m_36316_());
                boolean admin = serverPlayer.m_20194_().m_6846_().m_11303_(player.m_36316_());

                // The write order here (position, editable, admin) must match
                // TradeOMatMu.readClientContext, which reads the same fields in that order.
                NetworkHooks.openScreen(serverPlayer, tradeOMat, (buf) -> {
                    buf.m_130064_(pos);
                    buf.writeBoolean(editable);
                    buf.writeBoolean(admin);
                });

                return InteractionResult.CONSUME;

            } else {
                return InteractionResult.PASS;
            }

        } else {
            return InteractionResult.PASS;
        }
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        // Returns false for every entity and state, so no entity may break this block.
        return false;
    }

    public TradeOMatBE newBlockEntity(BlockPos pos, BlockState state) {
        return new TradeOMatBE(pos, state);
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> m_142354_(
            Level level, BlockState state,
            BlockEntityType<T> type) {

        // A ticker is returned only on the server and only for the registered trade block entity
        // type, which makes the cast in the lambda hold. Every other case gets null, so nothing
        // ticks on the client.
        if (!level.f_46443_ && type == IC2Registries.TRADE_O_MAT_BLOCK_ENTITY.get()) {
            return (tickLevel, tickPos, tickState, blockEntity) -> ((TradeOMatBE) blockEntity).serverTick();

        } else {
            return null;
        }
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING must be registered here, or setting its default in the constructor would fail.
        builder.m_61104_(FACING);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Delegates to newBlockEntity, which declares the concrete TradeOMatBE return type.
        return newBlockEntity(pos, state);
    }
}

/*
 * Defines the semifluid generator block, whose state carries a facing direction and an active
 * flag, and which owns a SemifluidGenBE at its position. Placing, rotating and mirroring the block
 * only change the facing. A right-click opens the block entity's menu on the server. A server-only
 * ticker drives the block entity's serverTick, and replacing the block with a different block
 * drops the block entity's inventory first.
 */
package sviluppatore.ic2.core.block.generator;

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
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.init.IC2Registries;

public class SemifluidGenBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    public static final BooleanProperty ACTIVE = BlockStateProperties.f_61443_;

    public SemifluidGenBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state faces north and is inactive; both properties must also be declared in
        // the state-definition builder at the end of the class, or setting them here would fail.
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(ACTIVE, false));
    }

    @Nullable
    public BlockState m_5573_(BlockPlaceContext context) {
        // The facing is the reverse of the placer's horizontal direction, so the front points back
        // at the player; a player looking north places a block facing south.
        return this.m_49966_()
                .m_61124_(FACING, context.m_8125_().m_122424_())
                .m_61124_(ACTIVE, false);
    }

    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // The mirror is turned into the rotation it implies for the current facing, which the
        // rotate method above then applies.
        return this.m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
            BlockHitResult hit) {
        // Sneaking players get PASS, so the held item can act on the block instead of the menu
        // opening.
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        } else {
            // The menu opens only on the server for a ServerPlayer; openScreen with a position
            // sends that position to the client, where SemifluidGenMu.readGenerator reads it back
            // to find the block entity.
            if (!level.f_46443_ && player instanceof ServerPlayer) {
                ServerPlayer serverPlayer = (ServerPlayer) player;
                BlockEntity blockEntity = level.m_7702_(pos);
                if (blockEntity instanceof SemifluidGenBE) {
                    SemifluidGenBE generator = (SemifluidGenBE) blockEntity;
                    NetworkHooks.openScreen(serverPlayer, generator, pos);
                }
            }
            // Both sides report the click as handled: success on the client, consume on the
            // server.
            return InteractionResult.m_19078_(level.f_46443_);
        }
    }

    public SemifluidGenBE newBlockEntity(BlockPos pos, BlockState state) {
        return new SemifluidGenBE(pos, state);
    }

    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
            BlockEntityType<T> type) {
        // Ticking runs only on the server and only for the registered semifluid generator type,
        // which is what makes the cast inside the lambda hold; clients get no ticker.
        return (!level.f_46443_ && type == (BlockEntityType) IC2Registries.SEMIFLUID_GENERATOR_BLOCK_ENTITY.get())
                ? (tickLevel, tickPos, tickState, blockEntity) -> ((SemifluidGenBE) blockEntity).serverTick()
                : null;
    }

    public boolean m_8133_(BlockState state, Level level, BlockPos pos, int id, int param) {
        // Block events are forwarded to the block entity; the result is true only when a
        // SemifluidGenBE is present and accepts the event id and parameter.
        super.m_8133_(state, level, pos, id, param);
        BlockEntity blockEntity = level.m_7702_(pos);
        return blockEntity instanceof SemifluidGenBE && ((SemifluidGenBE) blockEntity).m_7531_(id, param);
    }

    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Items are dropped only when the block becomes a different block; a state change such as
        // toggling ACTIVE keeps the same block and must not spill the inventory.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof SemifluidGenBE) {
                ((SemifluidGenBE) blockEntity).dropInventory(level);
            }
        }

        // The parent call comes last because it removes the block entity that the inventory drop
        // above still needs.
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(new Property[] { FACING, ACTIVE });
    }

    /**
     * The EntityBlock factory delegates to newBlockEntity, so both creation routes build the same
     * SemifluidGenBE.
     */
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return this.newBlockEntity(pos, state);
    }
}

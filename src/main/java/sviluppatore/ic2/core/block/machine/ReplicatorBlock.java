/*
 * Block for the replicator machine: it stores a facing and an active flag, creates and ticks a
 * ReplicatorBE, opens that entity's screen when used and drops its inventory when replaced by a
 * different block. Placement, rotation and interaction follow the same steps as the recycler
 * block, but FACING uses BlockStateProperties.f_61374_, there is no block-event forwarding, and
 * the analog signal is always 0.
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

public class ReplicatorBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    public static final BooleanProperty ACTIVE = BlockStateProperties.f_61443_;

    public ReplicatorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state faces NORTH and is inactive until placement sets the facing.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(ACTIVE, false));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Placement sets FACING from m_122424_ of the context's m_8125_ direction and always
        // leaves ACTIVE false.
        return m_49966_()
                .m_61124_(FACING, context.m_8125_().m_122424_())
                .m_61124_(ACTIVE, false);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Only FACING rotates; ACTIVE is kept as it was.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // The mirror is turned into a rotation for the current facing and handed to the rotate
        // method.
        return m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // When m_6144_ is true the use returns PASS and the block does nothing.
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }
        // Only with f_46443_ false and a ServerPlayer is the screen opened, passing pos so the
        // menu on the other side can find the replicator.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof ReplicatorBE replicator) {
                NetworkHooks.openScreen(serverPlayer, replicator, pos);
            }
        }
        // m_19078_ picks the result variant from f_46443_, so both sides report the same use.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Nullable
    public ReplicatorBE newBlockEntity(BlockPos pos, BlockState state) {
        // Always builds a new ReplicatorBE; m_142194_ calls this.
        return new ReplicatorBE(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the registered replicator type gets a ticker, and only when f_46443_ is false, so
        // serverTick runs on one side; every other case gets null.
        if (!level.f_46443_ && type == IC2Registries.REPLICATOR_BLOCK_ENTITY.get()) {
            return (tickerLevel, tickPos, tickerState, blockEntity) -> {
                ((ReplicatorBE) blockEntity).serverTick();
            };
        }
        return null;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Items drop only when the replacement is another block, so a change of FACING or ACTIVE
        // alone keeps them.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof ReplicatorBE replicator) {
                replicator.dropInventory(level);
            }
        }
        // The drop happens before super, so the block entity is read at pos before the parent
        // handling.
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    @Override
    public boolean m_7278_(BlockState state) {
        // The block reports an analog output; m_6782_ answers 0 whatever the replicator is doing.
        return true;
    }

    @Override
    public int m_6782_(BlockState state, Level level, BlockPos pos) {
        return 0;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING and ACTIVE must both be registered for the default and placement states to set
        // them.
        builder.m_61104_(FACING, ACTIVE);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return newBlockEntity(pos, state);
    }
}

/*
 * Block for the thermal centrifuge machine, storing a facing and an active flag in its state and
 * creating a CentrifugeBE for each placed block. Placement turns the front toward the player, and
 * rotation and mirroring turn the facing. A right-click on the server opens the entity's menu and
 * sends the block position along, so the client can find the same entity. The block also gives the
 * entity a server-side tick and drops its inventory when the block is replaced.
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

public class CentrifugeBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    public static final BooleanProperty ACTIVE = BlockStateProperties.f_61443_;

    public CentrifugeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state faces north and is inactive.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(ACTIVE, false));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // Faces opposite the direction the placing player looks, so the front points back at them.
        return this.m_49966_().m_61124_(FACING, ctx.m_8125_().m_122424_())
                .m_61124_(ACTIVE, false);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring is turned into the matching rotation for the current facing and applied
        // through m_6843_.
        return m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
            BlockHitResult hit) {
        // Sneaking players pass, so the click can do something else, such as placing a held block.
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }
        // Only the server opens the screen. Passing pos sends the position in the open buffer,
        // which the client constructor of CentrifugeMu reads back.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof CentrifugeBE centrifuge) {
                NetworkHooks.openScreen(serverPlayer, centrifuge, pos);
            }
        }
        // Reports success on both sides, though the client opens nothing itself.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Nullable
    public CentrifugeBE newBlockEntity(BlockPos pos, BlockState state) {
        return new CentrifugeBE(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
            BlockEntityType<T> type) {
        // Ticks only on the server and only for the centrifuge block entity type, which is what
        // makes the cast safe.
        if (!level.f_46443_ && type == IC2Registries.THERMAL_CENTRIFUGE_BLOCK_ENTITY.get()) {
            return (tickLevel, pos, blockState, blockEntity) -> ((CentrifugeBE) blockEntity).serverTick();
        }
        return null;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Contents drop only when the block becomes a different block, so state-only changes such
        // as toggling ACTIVE keep the inventory.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof CentrifugeBE centrifuge) {
                centrifuge.dropInventory(level);
            }
        }
        super.m_6810_(state, level, pos, newState, moved);
    }

    @Override
    public boolean m_7278_(BlockState state) {
        // Comparators can read this block, but m_6782_ always gives them 0.
        return true;
    }

    @Override
    public int m_6782_(BlockState state, Level level, BlockPos pos) {
        return 0;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, ACTIVE);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Hands off to the typed factory above.
        return newBlockEntity(pos, state);
    }
}

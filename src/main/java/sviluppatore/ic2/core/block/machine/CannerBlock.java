/*
 * Implements the canner machine block. Its state holds FACING and ACTIVE, it creates a CannerBE,
 * opens that entity's menu on use, and ticks it only on the server. It also gives a comparator
 * signal from the entity's progress through the current operation, scaled from 0 to 15, and asks
 * the entity to drop its inventory when the block is replaced by another block.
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

public class CannerBlock extends Block implements EntityBlock{

    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    public static final BooleanProperty ACTIVE = BlockStateProperties.f_61443_;

    public CannerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The block starts facing NORTH and inactive, and both properties must be in the builder
        // below.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(ACTIVE, false));
    }
    
    @Override
    @Nullable
    public BlockState m_5573_(BlockPlaceContext context) { return this.m_49966_().m_61124_(FACING, context.m_8125_().m_122424_()).m_61124_(ACTIVE, false); }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) { return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING))); }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) { return this.m_6843_(state, mirror.m_54846_(state.m_61143_(FACING))); }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // PASS lets this case fall through to other handling without opening the menu.
        if (player.m_6144_()) return InteractionResult.PASS;

        // Only the server opens the screen, and openScreen sends pos so the client menu can find
        // the canner.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            BlockEntity blockEntity = level.m_7702_(pos);

            if (blockEntity instanceof CannerBE cannerBE)
                NetworkHooks.openScreen(serverPlayer, cannerBE, pos);
        }

        // The result is derived from the same level flag, so each side reports its own result.
        return  InteractionResult.m_19078_(level.f_46443_);
    }

    public CannerBE newBlockEntity(BlockPos pos, BlockState state) { return new CannerBE(pos, state); }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // The type check backs the cast in the lambda, and clients or other types get no ticker.
        if (!level.f_46443_ && type == IC2Registries.CANNER_BLOCK_ENTITY.get())
            return (tickLevel, tickPos, tickState, blockEntity) -> ((CannerBE) blockEntity).serverTick();

        return null;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Only a change to a different block drops items, so toggling ACTIVE or FACING keeps them.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof CannerBE cannerBE)
                cannerBE.dropInventory(level);
        }
        // This is called after dropping, while the block entity can still be looked up.
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    @Override
    public boolean m_7278_(BlockState state) { return true; }

    @Override
    public int m_6782_(BlockState state, Level level, BlockPos pos) {
        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity instanceof CannerBE cannerBE) {
            // A missing canner or a non-positive length gives 0, which avoids dividing by zero.
            int length = cannerBE.getOperationLength();
            if (length <= 0) {
                return 0;
            }
            // The signal is the floor of progress times 15 over length: progress 100 of 400 gives
            // 3.75, so 3, and progress equal to length gives 15.
            return (int) Math.floor((double) cannerBE.getProgress() * 15.0D / length);
        }
        return 0;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(FACING, ACTIVE); }
    
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) { return newBlockEntity(pos, state); }
}

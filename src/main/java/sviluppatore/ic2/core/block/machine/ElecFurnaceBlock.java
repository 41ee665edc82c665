/*
 * Defines the electric furnace block, which has a FACING direction and an ACTIVE flag and is
 * backed by an ElectricFurnaceBE. A normal click opens the furnace menu through
 * NetworkHooks.openScreen, which sends the block position that EFurnaceMu's buffer constructor
 * reads back to find the same block entity. A ticker calling serverTick is handed out only when
 * the level's f_46443_ flag is false. When the block is replaced by a different block, the
 * furnace's inventory is dropped first. The block also reports a 0–15 value scaled from the
 * furnace's progress.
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

public class ElecFurnaceBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    public static final BooleanProperty ACTIVE = BlockStateProperties.f_61443_;

    public ElecFurnaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state sets both properties, so ACTIVE starts false and FACING starts at
        // NORTH until placement overrides it.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(ACTIVE, false));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        return m_49966_().m_61124_(FACING, context.m_8125_().m_122424_()).m_61124_(ACTIVE, false);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring is turned into a rotation and passed through m_6843_, so both paths update
        // FACING the same way.
        return m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // When m_6144_ is true the click passes, so no menu opens and other handling can take
        // over.
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }
        // The menu is opened only when f_46443_ is false and the player is a ServerPlayer, and
        // only if the block entity at pos really is an ElectricFurnaceBE.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof ElectricFurnaceBE furnace) {
                NetworkHooks.openScreen(serverPlayer, furnace, pos);
            }
        }
        // Both sides derive the result from the same f_46443_ flag, so they agree on how the click
        // was handled.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    public ElectricFurnaceBE newBlockEntity(BlockPos pos, BlockState state) {
        return new ElectricFurnaceBE(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Any other block entity type gets no ticker, which is what makes the unchecked cast in
        // the lambda below hold.
        if (level.f_46443_ || type != IC2Registries.ELECTRIC_FURNACE_BLOCK_ENTITY.get()) {
            return null;
        }
        return (tickLevel, pos, tickState, blockEntity) -> ((ElectricFurnaceBE) blockEntity).serverTick();
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Items are dropped only when the new state belongs to a different block, so toggling
        // FACING or ACTIVE on the same block leaves the inventory in place.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof ElectricFurnaceBE furnace) {
                furnace.dropInventory(level);
            }
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    @Override
    public boolean m_8133_(BlockState state, Level level, BlockPos pos, int id, int param) {
        super.m_8133_(state, level, pos, id, param);
        BlockEntity blockEntity = level.m_7702_(pos);
        // The event id and parameter are forwarded to the furnace's m_7531_, and the result is
        // false when no furnace is present.
        return blockEntity instanceof ElectricFurnaceBE furnace && furnace.m_7531_(id, param);
    }

    @Override
    public boolean m_7278_(BlockState state) {
        return true;
    }

    @Override
    public int m_6782_(BlockState state, Level level, BlockPos pos) {
        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity instanceof ElectricFurnaceBE furnace) {
            int length = furnace.getOperationLength();
            // Example: progress 100 of length 400 gives floor(3.75) = 3, a finished operation
            // gives 15, and a non-positive length gives 0.
            return length <= 0 ? 0 : (int) Math.floor(15.0 * furnace.getProgress() / length);
        }
        return 0;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, because the constructor and placement set them
        // on every state.
        builder.m_61104_(FACING, ACTIVE);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Delegates to newBlockEntity so the furnace block entity is constructed in one place.
        return newBlockEntity(pos, state);
    }
}

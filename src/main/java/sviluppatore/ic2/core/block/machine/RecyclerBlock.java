/*
 * Block for the recycler machine: it keeps a facing and an active flag in its state, creates and
 * ticks a RecyclerBE, opens that entity's screen when used, drops its inventory when replaced by
 * another block, and exposes the entity's progress as an analog signal. Ticking, screen opening,
 * block events and the signal all go to the block entity at the block's position, so each path
 * does nothing, or returns false or 0, when no RecyclerBE is there.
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

public class RecyclerBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    public static final BooleanProperty ACTIVE = BlockStateProperties.f_61443_;

    public RecyclerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state faces NORTH and is inactive; placement replaces the facing but still
        // starts inactive.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(ACTIVE, false));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Facing is set to m_122424_ of the context's m_8125_ direction; ACTIVE always starts
        // false, whatever the block entity sets later.
        return m_49966_()
                .m_61124_(FACING, context.m_8125_().m_122424_())
                .m_61124_(ACTIVE, false);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Rotation only touches FACING; ACTIVE is carried over unchanged.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // The mirror is turned into a rotation for the current facing and handed to the rotate
        // method above, so both share one path.
        return m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // When m_6144_ is true the block does not handle the use and returns PASS, leaving the
        // interaction to other handlers.
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }
        // The screen is opened only where f_46443_ is false and the player is a ServerPlayer; pos
        // is written for the menu's buffer constructor, which reads it back to find the same
        // entity.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof RecyclerBE recycler) {
                NetworkHooks.openScreen(serverPlayer, recycler, pos);
            }
        }
        // m_19078_ picks the result variant from f_46443_, so both sides report the use even
        // though only one opens the screen.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    /**
     * Returns a fresh RecyclerBE on each call; m_142194_ delegates here.
     */
    public RecyclerBE newBlockEntity(BlockPos pos, BlockState state) {
        return new RecyclerBE(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // A ticker is handed out only when f_46443_ is false and the type is the registered
        // recycler type, so serverTick runs on one side only; any other case returns null and
        // nothing ticks.
        if (!level.f_46443_ && type == IC2Registries.RECYCLER_BLOCK_ENTITY.get()) {
            return (tickLevel, tickPos, tickState, blockEntity) -> {
                ((RecyclerBE) blockEntity).serverTick();
            };
        }
        return null;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The inventory drops only when the new state belongs to another block; a change of FACING
        // or ACTIVE alone keeps the items in place.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof RecyclerBE recycler) {
                recycler.dropInventory(level);
            }
        }
        // The drop happens before super, so the block entity is read at pos before the parent
        // handling runs.
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    @Override
    public boolean m_8133_(BlockState state, Level level, BlockPos pos, int id, int param) {
        // The parent result is ignored; the answer comes from the block entity's m_7531_ and is
        // false when no RecyclerBE is at pos.
        super.m_8133_(state, level, pos, id, param);
        BlockEntity blockEntity = level.m_7702_(pos);
        return blockEntity instanceof RecyclerBE recycler && recycler.m_7531_(id, param);
    }

    @Override
    public boolean m_7278_(BlockState state) {
        // Returning true makes the game ask m_6782_ for a signal strength.
        return true;
    }

    @Override
    public int m_6782_(BlockState state, Level level, BlockPos pos) {
        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity instanceof RecyclerBE recycler) {
            int length = recycler.getOperationLength();
            // Progress is scaled to 0..15 and rounded down: progress 100 of a 200-long operation
            // gives floor(15 * 100 / 200) = floor(7.5) = 7, and a length of zero or less yields 0
            // instead of dividing by zero.
            return length <= 0 ? 0 : (int) Math.floor(15.0D * recycler.getProgress() / length);
        }
        return 0;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, or the default and placement states could not
        // set them.
        builder.m_61104_(FACING, ACTIVE);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return newBlockEntity(pos, state);
    }
}

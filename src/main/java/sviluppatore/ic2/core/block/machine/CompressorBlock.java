/*
 * Defines the compressor machine block, which faces one of the FACING directions and has an ACTIVE
 * flag, and hands its real work to a CompressorBE block entity. Using the block opens the
 * machine's screen, passing the position that CompressorMu reads back on the other side. When the
 * level flag f_46443_ is false, a ticker calls serverTick every tick. When the block is replaced
 * by a different block, the inventory is dropped first. The analog output described by m_7278_ and
 * m_6782_ is scaled from the entity's progress.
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

public class CompressorBlock extends Block implements EntityBlock {

    /**
     * Both properties must be registered in m_7926_ before the constructor and placement code can
     * set them on a state.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    public static final BooleanProperty ACTIVE = BlockStateProperties.f_61443_;

    public CompressorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state is FACING NORTH with ACTIVE false. Placement then overrides the
        // facing.
        m_49959_(this.f_49792_.m_61090_()
            .m_61124_(FACING, Direction.NORTH)
            .m_61124_(ACTIVE, false));
    }

    /**
     * Placement takes the facing from the context's direction after m_122424_ is applied, and
     * always starts inactive.
     */
    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        return m_49966_()
            .m_61124_(FACING, ctx.m_8125_().m_122424_())
            .m_61124_(ACTIVE, false);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    /**
     * Mirroring is turned into a Rotation of the current facing and then applied through the
     * rotation method, so both paths change only FACING.
     */
    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                               InteractionHand hand, BlockHitResult hit) {
        // When m_6144_ is true for the player, the block returns PASS, so the click falls through
        // to other handlers.
        if (player.m_6144_()) return InteractionResult.PASS;
        // The screen is opened only when f_46443_ is false, and only for a ServerPlayer. The pos
        // argument is written with the request, and CompressorMu.readCompressor reads it to find
        // this entity.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof CompressorBE compressor) {
                NetworkHooks.openScreen(serverPlayer, compressor, pos);
            }
        }
        // One call picks the result from the same level flag, so both sides return from the same
        // line.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    public CompressorBE newBlockEntity(BlockPos pos, BlockState state) {
        return new CompressorBE(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker is returned when f_46443_ is true or when the type is not the registered
        // compressor type. The cast in the lambda depends on that type check.
        if (!level.f_46443_ && type == IC2Registries.COMPRESSOR_BLOCK_ENTITY.get()) {
            return (lvl, pos, st, be) -> ((CompressorBE) be).serverTick();
        }
        return null;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // The inventory is dropped only when m_60713_ says the new state is not this block, so a
        // state change on the same block keeps its contents. This runs before the call to super.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof CompressorBE compressor) {
                compressor.dropInventory(level);
            }
        }
        super.m_6810_(state, level, pos, newState, moving);
    }

    /**
     * The id and param are forwarded to the block entity's m_7531_. The result is false when no
     * CompressorBE is present.
     */
    @Override
    public boolean m_8133_(BlockState state, Level level, BlockPos pos, int id, int param) {
        super.m_8133_(state, level, pos, id, param);
        BlockEntity be = level.m_7702_(pos);
        return be instanceof CompressorBE compressor && compressor.m_7531_(id, param);
    }

    @Override
    public boolean m_7278_(BlockState state) {
        return true;
    }

    /**
     * The result runs from 0 to 15 and is proportional to progress. For example, progress 200 with
     * length 400 gives floor(200 * 15.0 / 400), which is floor(7.5), or 7.
     */
    @Override
    public int m_6782_(BlockState state, Level level, BlockPos pos) {
        BlockEntity be = level.m_7702_(pos);
        if (be instanceof CompressorBE compressor) {
            int length = compressor.getOperationLength();
            // A length of zero or less gives 0, which avoids dividing by zero when no operation is
            // set.
            if (length <= 0) return 0;
            return (int) Math.floor(compressor.getProgress() * 15.0 / length);
        }
        return 0;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, ACTIVE);
    }

    /**
     * This delegates to newBlockEntity, which has the narrower CompressorBE return type for
     * callers that need it.
     */
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return newBlockEntity(pos, state);
    }
}

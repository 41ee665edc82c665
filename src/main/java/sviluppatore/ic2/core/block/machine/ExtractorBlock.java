/*
 * Defines the extractor machine block, whose state holds FACING and ACTIVE while an ExtractorBE at
 * the same position does the work. Interacting opens that entity's menu on the server side, and a
 * server-only ticker drives its serverTick. Replacing the block with a different one spills the
 * entity's inventory. Block events and a 0–15 signal are both read back from the entity.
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

public class ExtractorBlock extends Block implements EntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    public static final BooleanProperty ACTIVE = BlockStateProperties.f_61443_;

    public ExtractorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Default state before any placement: NORTH and inactive. Placement and rotation overwrite
        // FACING later.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(ACTIVE, false));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // FACING is the context's direction passed through m_122424_, and ACTIVE always starts
        // false.
        return m_49966_()
                .m_61124_(FACING, context.m_8125_().m_122424_())
                .m_61124_(ACTIVE, false);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring is turned into the equivalent rotation for the current FACING, so only FACING
        // changes and ACTIVE is kept.
        return m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // When m_6144_ is true, the interaction is passed on without opening anything.
        if (player.m_6144_()) return InteractionResult.PASS;
        // The screen opens only where f_46443_ is false and the player is a ServerPlayer, which
        // NetworkHooks.openScreen needs. Nothing opens if the entity at pos is missing or of
        // another type.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof ExtractorBE extractor) NetworkHooks.openScreen(serverPlayer, extractor, pos);
        }
        // Both sides return a result that m_19078_ picks from f_46443_, never PASS, even though
        // only one side opened the screen.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    public ExtractorBE newBlockEntity(BlockPos pos, BlockState state) {
        return new ExtractorBE(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // There is no ticker on the f_46443_ side or for any other entity type, so the unchecked
        // cast below only sees the registered extractor entity.
        if (level.f_46443_ || type != IC2Registries.EXTRACTOR_BLOCK_ENTITY.get()) return null;
        return (tickLevel, pos, tickState, blockEntity) -> ((ExtractorBE) blockEntity).serverTick();
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Contents drop only when the new state is not this same block, so changing FACING or
        // ACTIVE in place keeps the inventory.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof ExtractorBE extractor) extractor.dropInventory(level);
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    @Override
    public boolean m_8133_(BlockState state, Level level, BlockPos pos, int id, int param) {
        // The base result is ignored. The event counts as handled only if an ExtractorBE is
        // present and its m_7531_ returns true.
        super.m_8133_(state, level, pos, id, param);
        BlockEntity blockEntity = level.m_7702_(pos);
        return blockEntity instanceof ExtractorBE extractor && extractor.m_7531_(id, param);
    }

    @Override
    public boolean m_7278_(BlockState state) {
        return true;
    }

    @Override
    public int m_6782_(BlockState state, Level level, BlockPos pos) {
        // The signal is progress over operation length scaled to 15 and rounded down, so progress
        // 50 of 200 gives floor(50 * 15 / 200) = floor(3.75) = 3. A non-positive length or a
        // missing entity gives 0, so there is no division by zero.
        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity instanceof ExtractorBE extractor) {
            int total = extractor.getOperationLength();
            return total <= 0 ? 0 : (int) Math.floor(extractor.getProgress() * 15.0D / total);
        }
        return 0;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, because the constructor and the placement
        // method set values for them on every state.
        builder.m_61104_(FACING, ACTIVE);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Delegates to newBlockEntity, so both entry points build the ExtractorBE the same way.
        return newBlockEntity(pos, state);
    }
}

/*
 * Defines the electrolyzer block, whose state carries FACING and the ACTIVE flag that
 * ElectrolyzerBE toggles. It creates that block entity and gives it a ticker on the server only.
 * It also opens the machine's menu on use, reads the comparator signal from the block entity, and
 * drops the inventory when the block is replaced.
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

public class ElectrolyzerBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    public static final BooleanProperty ACTIVE = BlockStateProperties.f_61443_;

    /**
     * The default state faces NORTH and starts inactive.
     */
    public ElectrolyzerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_()
            .m_61124_(FACING, Direction.NORTH)
            .m_61124_(ACTIVE, false));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        return m_49966_()
            .m_61124_(FACING, context.m_8125_().m_122424_())
            .m_61124_(ACTIVE, false);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    /**
     * Mirroring is turned into the rotation that mirror.m_54846_ gives for the current facing,
     * then applied through m_6843_.
     */
    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    /**
     * Sneaking players get PASS. The menu opens only where level.f_46443_ is false and the player
     * is a ServerPlayer, and NetworkHooks.openScreen also sends pos along with it. The returned
     * result comes from m_19078_ of level.f_46443_.
     */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }

        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof ElectrolyzerBE electrolyzer) {
                NetworkHooks.openScreen(serverPlayer, electrolyzer, pos);
            }
        }

        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public boolean m_7278_(BlockState state) {
        return true;
    }

    /**
     * The comparator signal comes from ElectrolyzerBE.getComparatorOutput, or 0 when no
     * ElectrolyzerBE is at pos.
     */
    @Override
    public int m_6782_(BlockState state, Level level, BlockPos pos) {
        BlockEntity blockEntity = level.m_7702_(pos);
        return blockEntity instanceof ElectrolyzerBE electrolyzer ? electrolyzer.getComparatorOutput() : 0;
    }

    public ElectrolyzerBE newBlockEntity(BlockPos pos, BlockState state) {
        return new ElectrolyzerBE(pos, state);
    }

    /**
     * Levels where f_46443_ is true and any other block entity type get no ticker. The type check
     * is what makes the cast inside the lambda hold.
     */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        if (level.f_46443_ || type != IC2Registries.ELECTROLYZER_BLOCK_ENTITY.get()) {
            return null;
        }

        return (tickLevel, tickPos, tickState, blockEntity) -> ((ElectrolyzerBE) blockEntity).serverTick();
    }

    /**
     * The inventory is dropped and level.m_46717_ called only when state.m_60713_ is false for
     * newState's block. Both steps happen before super runs.
     */
    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof ElectrolyzerBE electrolyzer) {
                electrolyzer.dropInventory(level);
                level.m_46717_(pos, this);
            }
        }

        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, ACTIVE);
    }

    /**
     * Delegates to newBlockEntity, which builds an ElectrolyzerBE for the given pos and state.
     */
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return newBlockEntity(pos, state);
    }
}

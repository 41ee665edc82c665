/*
 * Defines the condenser machine block, which faces one of the FACING directions, has an ACTIVE
 * flag, and hands its inventory, screen and ticking to a CondenserBE block entity. A placed block
 * always starts inactive. Rotation and mirroring change only the facing. Using the block opens the
 * entity's screen from the side where f_46443_ is false, and passes the block position with the
 * request. When the level flag is false, the server ticker calls serverTick. When the block is
 * replaced by a different block, the entity drops its inventory before the base removal runs.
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

public class CondenserBlock extends Block implements EntityBlock {

    /**
     * These two properties are registered in m_7926_, and the constructor and placement code set
     * them on states.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    public static final BooleanProperty ACTIVE = BlockStateProperties.f_61443_;

    public CondenserBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(this.f_49792_.m_61090_()
            .m_61124_(FACING, Direction.NORTH)
            .m_61124_(ACTIVE, false));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // The facing comes from the placement context's direction after m_122424_ is applied, and
        // ACTIVE is reset to false.
        return m_49966_()
            .m_61124_(FACING, ctx.m_8125_().m_122424_())
            .m_61124_(ACTIVE, false);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // The mirror is turned into a Rotation of the current facing and then reuses the rotation
        // path.
        return m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                               InteractionHand hand, BlockHitResult hit) {
        // The block returns PASS when m_6144_ is true for the player.
        if (player.m_6144_()) return InteractionResult.PASS;
        // Only a ServerPlayer on the side where f_46443_ is false opens the screen, and only when
        // a CondenserBE is present at pos.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof CondenserBE condenser) {
                NetworkHooks.openScreen(serverPlayer, condenser, pos);
            }
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // The drop is skipped when the new state is still this block according to m_60713_, so
        // state-only changes keep the inventory.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof CondenserBE condenser) {
                condenser.dropInventory(level);
            }
        }
        super.m_6810_(state, level, pos, newState, moving);
    }

    public CondenserBE newBlockEntity(BlockPos pos, BlockState state) {
        return new CondenserBE(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // The ticker exists only when f_46443_ is false and the type is the registered condenser
        // type. That check is what the cast in the lambda depends on.
        if (!level.f_46443_ && type == IC2Registries.CONDENSER_BLOCK_ENTITY.get()) {
            return (lvl, pos, st, be) -> ((CondenserBE) be).serverTick();
        }
        return null;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, ACTIVE);
    }

    /**
     * This delegates to newBlockEntity, which returns the narrower CondenserBE type.
     */
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return newBlockEntity(pos, state);
    }
}

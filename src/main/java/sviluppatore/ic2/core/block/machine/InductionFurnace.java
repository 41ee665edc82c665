/*
 * Block for the induction furnace, with a facing and an active flag in its state. Right-click
 * opens its menu from the server. Replacing it with a different block drops the block entity's
 * inventory, and only the server level ticks it. It also gives comparators a signal: the block
 * entity's heat scaled against 10000 onto 0-15, or 0 when the block entity at the position is not
 * an induction furnace.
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

public class InductionFurnace extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    public static final BooleanProperty ACTIVE = BlockStateProperties.f_61443_;

    public InductionFurnace(BlockBehaviour.Properties properties) {
        super(properties);
        // Default state faces north and is inactive.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(ACTIVE, false));
    }

    @Nullable
    public BlockState m_5573_(BlockPlaceContext context) {
        // Facing is the opposite of the placement context's direction, and a newly placed block
        // always starts inactive.
        return m_49966_()
                .m_61124_(FACING, context.m_8125_().m_122424_())
                .m_61124_(ACTIVE, false);
    }

    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring is turned into the matching rotation for the current facing and applied
        // through the rotate method.
        return m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Sneaking passes the click on instead of opening the menu.
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }
        // Only the server opens the screen, sending the position so the client side can locate the
        // furnace's block entity.
        if (!level.f_46443_ && player instanceof ServerPlayer) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof InductionFurnaceBE) {
                NetworkHooks.openScreen((ServerPlayer) player, (InductionFurnaceBE) blockEntity, pos);
            }
        }
        // The result depends only on which side runs the code, even when no block entity was
        // found.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    public InductionFurnaceBE newBlockEntity(BlockPos pos, BlockState state) {
        return new InductionFurnaceBE(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // The double cast turns a lambda typed for the furnace entity into the generic ticker; it
        // holds only because the check just before matches the furnace's registered type.
        return !level.f_46443_ && type == IC2Registries.INDUCTION_FURNACE_BLOCK_ENTITY.get()
                ? (BlockEntityTicker<T>) (BlockEntityTicker<InductionFurnaceBE>) (currentLevel, pos, blockState, blockEntity) -> blockEntity.serverTick()
                : null;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Comparing block types rather than states keeps the inventory when only FACING or ACTIVE
        // changes.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof InductionFurnaceBE) {
                ((InductionFurnaceBE) blockEntity).dropInventory(level);
            }
        }
        // The inventory is dropped before this call, while the block entity can still be reached.
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    @Override
    public boolean m_7278_(BlockState state) {
        // Lets comparators read the signal computed below.
        return true;
    }

    @Override
    public int m_6782_(BlockState state, Level level, BlockPos pos) {
        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity instanceof InductionFurnaceBE) {
            // Heat is scaled so 10000 maps to 15 and then floored: heat 5000 gives 7.5, so 7; heat
            // 9999 gives 14.
            return (int) Math.floor(((InductionFurnaceBE) blockEntity).getHeat() * 15.0 / 10000.0);
        }
        return 0;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here before the constructor's default state can set
        // them.
        builder.m_61104_(FACING, ACTIVE);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Delegates so both creation paths build the same InductionFurnaceBE.
        return newBlockEntity(pos, state);
    }
}

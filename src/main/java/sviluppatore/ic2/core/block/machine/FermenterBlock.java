/*
 * Defines the fermenter machine block, whose state carries FACING and ACTIVE while a FermenterBE
 * at the same position does the work. Placement, rotation and mirroring set only FACING.
 * Interaction opens the entity's menu on the server side, and a server-only ticker calls
 * serverTick. Replacing the block with a different one drops the entity's inventory. There is no
 * block-event handling and no 0–15 signal output.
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

public class FermenterBlock extends Block implements EntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    public static final BooleanProperty ACTIVE = BlockStateProperties.f_61443_;

    public FermenterBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Every state starts as NORTH and inactive until placement sets FACING.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(ACTIVE, false));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // FACING is the placement context's direction flipped by m_122424_, and ACTIVE starts
        // false whatever the context holds.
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
        // A mirror is applied as the rotation it amounts to for the current FACING, reusing the
        // rotation method.
        return m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // With m_6144_ true, the interaction passes and no screen opens.
        if (player.m_6144_()) return InteractionResult.PASS;
        // Only the f_46443_-false side with a ServerPlayer opens the menu, and only when a
        // FermenterBE really sits at pos.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof FermenterBE fermenter) NetworkHooks.openScreen(serverPlayer, fermenter, pos);
        }
        // The result is chosen from f_46443_ by m_19078_, so neither side returns PASS here.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // The inventory drops only when the block itself changes, not when FACING or ACTIVE are
        // updated in place.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof FermenterBE fermenter) fermenter.dropInventory(level);
        }
        super.m_6810_(state, level, pos, newState, moving);
    }

    public FermenterBE newBlockEntity(BlockPos pos, BlockState state) {
        return new FermenterBE(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker is returned on the f_46443_ side or for other entity types, which is what
        // makes the cast in the lambda hold.
        if (level.f_46443_ || type != IC2Registries.FERMENTER_BLOCK_ENTITY.get()) return null;
        return (tickLevel, pos, tickState, blockEntity) -> ((FermenterBE) blockEntity).serverTick();
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING and ACTIVE must exist on the state definition for the values set in the
        // constructor and placement to be valid.
        builder.m_61104_(FACING, ACTIVE);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Routes creation through newBlockEntity, so both paths build the FermenterBE the same
        // way.
        return newBlockEntity(pos, state);
    }
}

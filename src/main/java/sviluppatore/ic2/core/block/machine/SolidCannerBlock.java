/*
 * Defines a machine block whose state carries FACING and ACTIVE and which is paired with a
 * SolidCannerBE block entity. The constructor and placement both start ACTIVE at false, and
 * rotation and mirroring change only FACING. On interaction the server side opens the block
 * entity's screen through NetworkHooks. The ticker hook hands back a lambda calling serverTick
 * only on the server and only for the registered solid canner type. m_6810_ has the block entity
 * drop its inventory before the superclass call when the new state is not of this block.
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

public class SolidCannerBlock extends Block implements EntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    public static final BooleanProperty ACTIVE = BlockStateProperties.f_61443_;

    public SolidCannerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Both properties registered in m_7926_ get their starting values here, NORTH and false,
        // and other states are derived from this default.
        m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(ACTIVE, false));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // FACING is taken from the context's m_8125_ direction passed through m_122424_, not
        // copied as is, and ACTIVE is reset to false for a fresh placement.
        return this.m_49966_()
                .m_61124_(FACING, context.m_8125_().m_122424_())
                .m_61124_(ACTIVE, false);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring is expressed as a rotation: mirror.m_54846_ turns the current FACING into a
        // Rotation, and m_6843_ applies it, so FACING is still the only property that changes.
        return this.m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Returns PASS when m_6144_ is true, before any screen logic, so no screen opens in that
        // case.
        if (player.m_6144_()) return InteractionResult.PASS;

        // The screen opens only on the server and only for a ServerPlayer; if the block entity at
        // pos is missing or of another type nothing opens, yet the result below is still returned.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof SolidCannerBE solidCanner) {
                NetworkHooks.openScreen(serverPlayer, solidCanner, pos);
            }
        }
        // Both sides reach this line, and m_19078_ is given level.f_46443_, so the returned result
        // depends on which side is running.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Nullable
    public SolidCannerBE newBlockEntity(BlockPos pos, BlockState state) {
        return new SolidCannerBE(pos, state);
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker is returned where f_46443_ is true or for any other block entity type, which
        // is what the unchecked cast in the lambda below relies on.
        if (level.f_46443_ || type != IC2Registries.SOLID_CANNER_BLOCK_ENTITY.get()) return null;
        return (levelTicker, pos, blockState, blockEntity) -> ((SolidCannerBE) blockEntity).serverTick();
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // The inventory is dropped only when m_60713_ reports the new state is not of this block,
        // so a change to FACING or ACTIVE alone keeps the contents; the drop runs before super.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof SolidCannerBE solidCanner) solidCanner.dropInventory(level);
        }
        super.m_6810_(state, level, pos, newState, moved);
    }

    @Override
    public boolean m_7278_(BlockState state) {
        // Reports true while m_6782_ below returns 0 for every state and position, whatever the
        // machine holds.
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

    @Override
    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Delegates to newBlockEntity so both creation paths build the same SolidCannerBE.
        return newBlockEntity(pos, state);
    }
}

/*
 * Defines a machine block that carries a FACING and an ACTIVE state and owns a FluidDistBE block
 * entity. A server-side right-click opens the entity's menu through Forge NetworkHooks, which
 * sends the block position that FluidDistMu reads back on the client. Replacing the block drops
 * the entity's inventory. Ticking is wired only on the server, where each tick calls serverTick on
 * the entity.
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

public class FluidDistBlock extends Block implements EntityBlock {

    /**
     * Both properties must be registered in m_7926_ before the constructor, placement or rotation
     * can set them.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    public static final BooleanProperty ACTIVE = BlockStateProperties.f_61443_;

    public FluidDistBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state faces NORTH and is not active; placement derives its state from this
        // default.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(ACTIVE, false));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Facing comes from the placement context passed through m_122424_, and ACTIVE is reset to
        // false so a newly placed block never starts active.
        return m_49966_()
                .m_61124_(FACING, context.m_8125_().m_122424_())
                .m_61124_(ACTIVE, false);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        Direction facing = state.m_61143_(FACING);
        // Facings whose axis passes the m_122478_ check are returned unchanged, so rotation only
        // turns the other facings.
        if (facing.m_122434_().m_122478_()) {
            return state;
        }
        return state.m_61124_(FACING, rotation.m_55954_(facing));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        Direction facing = state.m_61143_(FACING);
        if (facing.m_122434_().m_122478_()) {
            return state;
        }
        // Mirroring is turned into a rotation for this facing and handed to m_6843_, which repeats
        // the same axis check.
        return m_6843_(state, mirror.m_54846_(facing));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // When the player passes the m_6144_ check, the click is passed on and no menu opens.
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }
        // The menu opens only when the level is not client-side and the player is a ServerPlayer;
        // NetworkHooks writes pos into the extra data that FluidDistMu's buffer constructor reads
        // to find the block entity.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof FluidDistBE distributor) {
                NetworkHooks.openScreen(serverPlayer, distributor, pos);
            }
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    @SuppressWarnings("deprecated")
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The inventory drops only when state fails the m_60713_ check against the new state's
        // block, so replacements that still match keep the contents; the super call then finishes
        // the removal.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof FluidDistBE distributor) {
                distributor.dropInventory(level);
            }
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    /**
     * Typed factory for the block entity; m_142194_ delegates here.
     */
    public FluidDistBE newBlockEntity(BlockPos pos, BlockState state) {
        return new FluidDistBE(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker is supplied on the client or for any other block entity type, and this type
        // check is what makes the cast to FluidDistBE hold.
        if (!level.f_46443_ && type == IC2Registries.FLUID_DISTRIBUTOR_BLOCK_ENTITY.get()) {
            return (tickLevel, tickPos, tickState, blockEntity) -> ((FluidDistBE) blockEntity).serverTick();
        }
        return null;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, ACTIVE);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return newBlockEntity(pos, state);
    }
}

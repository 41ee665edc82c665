/*
 * Defines the solar generator block, whose state carries FACING and ACTIVE, with a default of
 * NORTH and false. Placement sets FACING from the context. Interaction by a ServerPlayer, when
 * f_46443_ is false, opens the SolarGenBE screen. The ticker calls SolarGenBE.serverTick only when
 * f_46443_ is false. When the block is replaced by a different block, the generator drops its
 * inventory before the base removal runs.
 */
package sviluppatore.ic2.core.block.generator;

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

public class SolarGenBlock extends Block implements EntityBlock {
    /**
     * These are shared BlockStateProperties instances. m_7926_ must register both, or setting them
     * on this block's states fails.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    public static final BooleanProperty ACTIVE = BlockStateProperties.f_61443_;

    public SolarGenBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state fixes both values, so any state built from it carries FACING and
        // ACTIVE.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(ACTIVE, false));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // FACING comes from m_122424_ of the context's m_8125_ direction, and ACTIVE always starts
        // false. Despite @Nullable, this never returns null.
        return m_49966_().m_61124_(FACING, context.m_8125_().m_122424_()).m_61124_(ACTIVE, false);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Rotation changes only FACING, and ACTIVE keeps its value.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring is converted by mirror.m_54846_ into a Rotation of the current facing and
        // passed to m_6843_, so both paths share one update.
        return m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // When m_6144_ is true for the player, PASS is returned before the block entity is looked
        // up.
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }

        // NetworkHooks.openScreen writes pos into the extra data that SolarGenMu.readGenerator
        // reads back.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            BlockEntity entity = level.m_7702_(pos);
            // If the entity is missing or of another type, nothing opens, but the sided result
            // below is still returned.
            if (entity instanceof SolarGenBE generator) {
                NetworkHooks.openScreen(serverPlayer, generator, pos);
            }
        }

        // Both sides reach this point after the m_6144_ check, and the result depends only on
        // f_46443_.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    /**
     * Returns the concrete type so callers need no cast, and m_142194_ delegates here.
     */
    public SolarGenBE newBlockEntity(BlockPos pos, BlockState state) {
        return new SolarGenBE(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Returning null for any other type is what makes the unchecked cast below hold.
        if (level.f_46443_ || type != IC2Registries.SOLAR_GENERATOR_BLOCK_ENTITY.get()) {
            return null;
        }
        // The lambda ignores its level, position and state arguments and calls serverTick on the
        // entity itself.
        return (BlockEntityTicker<T>) (BlockEntityTicker<SolarGenBE>) (tickLevel, tickPos, tickState, blockEntity) -> blockEntity.serverTick();
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Items drop only when m_60713_ says the old state's block differs from the new state's
        // block, so a change between states of this same block keeps the inventory.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity entity = level.m_7702_(pos);
            if (entity instanceof SolarGenBE generator) {
                generator.dropInventory(level);
            }
        }
        // super runs last, so the block entity lookup above happens before the base removal.
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here for the m_61124_ calls in this class to succeed.
        builder.m_61104_(FACING, ACTIVE);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return newBlockEntity(pos, state);
    }
}

/*
 * Block for the manual kinetic generator, holding a FACING property chosen from the placement
 * context and updated by rotate and mirror. On use, a non-sneaking player with enough food has the
 * click passed to the block entity on the server, while the client only reports success. The
 * server-side ticker calls serverTick each tick, and that call resets the per-tick click limit.
 */
package sviluppatore.ic2.core.block.kineticgenerator;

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
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.init.IC2Registries;

public class ManualKineticBlock extends Block implements EntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    public ManualKineticBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Registers NORTH as the default facing, matching the block entity's fallback.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        return this.m_49966_()
                .m_61124_(
                        FACING, context.m_8125_().m_122424_());
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    @SuppressWarnings("deprecation")
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring is turned into the matching rotation and reuses m_6843_.
        return m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    @SuppressWarnings("deprecation")
    public InteractionResult m_6227_(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hit) {
        // The same food threshold as playerClicked, checked here too so the client does not report
        // success for a refused click.
        if (player.m_6144_() || player.m_36324_().m_38702_() <= 6) {
            return InteractionResult.PASS;
        }

        // The client only reports success; KU is generated only on the server.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }

        BlockEntity blockEntity = level.m_7702_(pos);
        if (
                blockEntity instanceof ManualKineticBE generator
                && player instanceof ServerPlayer serverPlayer) {
            // An accepted click consumes the interaction, and a refused one passes it on.
            return generator.playerClicked(serverPlayer)
                    ? InteractionResult.CONSUME
                    : InteractionResult.PASS;
        }
        return InteractionResult.PASS;
    }

    public ManualKineticBE newBlockEntity(BlockPos pos, BlockState state) {
        return new ManualKineticBE(pos, state);
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(
            Level level,
            BlockState state,
            BlockEntityType<T> type) {
        // No ticker exists on the client or for another type, so the cast below relies on this
        // type check.
        if (
                level.f_46443_
                || type != IC2Registries.MANUAL_KINETIC_GENERATOR_BLOCK_ENTITY.get()) {
            return null;
        }
        return (tickLevel, tickPos, tickState, blockEntity) ->
                ((ManualKineticBE) blockEntity).serverTick();
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING has to be registered here for the default state, placement and rotation to set
        // it.
        builder.m_61104_(FACING);
    }

    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Delegates to the typed factory so both creation paths build the same entity.
        return newBlockEntity(pos, state);
    }

}

/*
 * Defines the geothermal generator block, which stores a facing direction and an active flag in
 * its state and owns a GeothermalGenBE at its position. Using the block opens that block entity's
 * screen for a server player, and on the server the ticker calls serverTick each tick. Block
 * events are forwarded to the block entity, and replacing the block with a different one drops its
 * inventory first.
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

public class GeothermalBlock extends Block implements EntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    public static final BooleanProperty ACTIVE = BlockStateProperties.f_61443_;

    public GeothermalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state fixes FACING to NORTH and ACTIVE to false, so a state that is never
        // set still has valid values.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH)
                .m_61124_(ACTIVE, false));
    }

    @Nullable
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // Placement takes its facing from the placement context and always starts inactive.
        return this.m_49966_().m_61124_(FACING, ctx.m_8125_().m_122424_()).m_61124_(ACTIVE, false);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rot) {
        return state.m_61124_(FACING, rot.m_55954_(state.m_61143_(FACING)));
    }

    @Deprecated
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // The mirror is turned into a rotation of the current facing, and the rotate method above
        // applies it.
        return this.m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    @SuppressWarnings("deprecation")
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // When player.m_6144_() is true the result is PASS and no screen opens.
        if (player.m_6144_())
            return InteractionResult.PASS;
        if (!level.f_46443_) {
            // The screen opens only if the block entity at pos is a GeothermalGenBE, and that
            // entity is passed as the menu provider with pos as extra data.
            if (player instanceof ServerPlayer serverPlayer) {
                BlockEntity blockEntity = level.m_7702_(pos);
                if (blockEntity instanceof GeothermalGenBE generator)
                    NetworkHooks.openScreen(serverPlayer, generator, pos);
            }
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    public GeothermalGenBE newBlockEntity(BlockPos pos, BlockState state) {
        return new GeothermalGenBE(pos, state);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return this.newBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
            BlockEntityType<T> type) {
        // Only the geothermal generator type gets a ticker, and only when level.f_46443_ is false.
        // The cast below relies on this type check.
        if (!level.f_46443_ && type == IC2Registries.GEOTHERMAL_GENERATOR_BLOCK_ENTITY.get()) {
            return (level1, pos, state1, blockEntity) -> {
                GeothermalGenBE generator = (GeothermalGenBE) blockEntity;
                generator.serverTick();
            };
        }
        return null;
    }

    @Override
    public boolean m_8133_(BlockState state, Level level, BlockPos pos, int eventId, int eventParam) {
        super.m_8133_(state, level, pos, eventId, eventParam);
        BlockEntity blockEntity = level.m_7702_(pos);
        // The result is true only if the block entity exists and handles the event itself.
        return blockEntity instanceof GeothermalGenBE generator && generator.m_7531_(eventId, eventParam);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // The inventory is dropped only when the new state is not the same block, so changing
        // FACING or ACTIVE in place keeps it. The drop runs before super.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof GeothermalGenBE generator)
                generator.dropInventory(level);
        }
        super.m_6810_(state, level, pos, newState, moving);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, because the constructor's default state and
        // placement set them.
        builder.m_61104_(FACING, ACTIVE);
    }
}

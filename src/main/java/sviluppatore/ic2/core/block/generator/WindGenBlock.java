/*
 * Defines the wind generator block, with a FACING and ACTIVE block state and a screen that opens
 * on the server for the WindGenBE at its position. Its ticker calls serverTick on that block
 * entity, on the server only. Block events go on to the block entity. When a different block
 * replaces this one, the block entity's inventory is dropped first. Rotation and mirroring change
 * only FACING.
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
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.init.IC2Registries;

public class WindGenBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    public static final BooleanProperty ACTIVE = BlockStateProperties.f_61443_;

    public WindGenBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state may use only the properties registered in m_7926_.
        m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(ACTIVE, false));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // FACING comes from the placement context through m_8125_ and m_122424_, and ACTIVE always
        // starts false.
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
        // The mirror turns the current FACING into a Rotation, so mirroring reuses m_6843_.
        return this.m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // While m_6144_ is true, the click is passed on without opening anything.
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }
        // The screen opens only where f_46443_ is false and only for a ServerPlayer;
        // NetworkHooks.openScreen receives pos so the client-side menu gets the block position.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof WindGenBE windGenerator) {
                NetworkHooks.openScreen(serverPlayer, windGenerator, pos);
            }
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    public WindGenBE newBlockEntity(BlockPos pos, BlockState state) {
        return new WindGenBE(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // A ticker is given only on the server and only for the registered wind generator type,
        // and the cast in the lambda relies on that check; otherwise null means no ticking.
        if (!level.f_46443_ && type == IC2Registries.WIND_GENERATOR_BLOCK_ENTITY.get()) {
            return (tickLevel, tickPos, tickState, blockEntity) -> {
                ((WindGenBE) blockEntity).serverTick();
            };
        }
        return null;
    }

    @Override
    public boolean m_8133_(BlockState state, Level level, BlockPos pos, int id, int param) {
        // The result of super is discarded, so the return reflects only the block entity's
        // handling and is false when no WindGenBE is present.
        super.m_8133_(state, level, pos, id, param);
        BlockEntity blockEntity = level.m_7702_(pos);
        return blockEntity instanceof WindGenBE windGenerator && windGenerator.m_7531_(id, param);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Changes that keep the same block, such as switching ACTIVE, keep the inventory; only a
        // different block triggers the drop.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof WindGenBE windGenerator) {
                // This runs ahead of super so the block entity is still there to drop its items.
                windGenerator.dropInventory(level);
            }
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // These two properties back the defaults set in the constructor and the values set at
        // placement.
        builder.m_61104_(new Property<?>[]{FACING, ACTIVE});
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Both creation paths give a fresh WindGenBE for the given position and state.
        return this.newBlockEntity(pos, state);
    }
}

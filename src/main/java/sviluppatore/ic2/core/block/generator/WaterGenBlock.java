/*
 * Block for the generator: it holds FACING and ACTIVE state, creates a WaterGenBE and links world
 * events to it. On the server it supplies a ticker that calls serverTick and opens the block
 * entity's menu on use. It drops the inventory when the block is replaced by a different one.
 * Block events are forwarded to the block entity's m_7531_, which is how setActive's start and
 * stop events reach the client handler.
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

public class WaterGenBlock extends Block implements EntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    public static final BooleanProperty ACTIVE = BlockStateProperties.f_61443_;

    public WaterGenBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default is NORTH and inactive; placement also forces ACTIVE false, so only setActive
        // turns it on.
        m_49959_(this.f_49792_.m_61090_()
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

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                     Player player, InteractionHand hand, BlockHitResult hit) {
        // When player.m_6144_() holds, PASS is returned without opening anything.
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }

        // The menu is opened on the server only; WaterGenBE serves as the MenuProvider and builds
        // WaterGenMu in m_7208_.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof WaterGenBE waterGen) {
                NetworkHooks.openScreen(serverPlayer, waterGen, pos);
            }
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    public WaterGenBE newBlockEntity(BlockPos pos, BlockState state) {
        return new WaterGenBE(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Clients get no ticker, so fuel, energy and activity logic all run server-side, and
        // clients learn about activity only through block events.
        if (!level.f_46443_ && type == IC2Registries.WATER_GENERATOR_BLOCK_ENTITY.get()) {
            return (tickLevel, pos, blockState, blockEntity) -> ((WaterGenBE) blockEntity).serverTick();
        }
        return null;
    }

    @Override
    public boolean m_8133_(BlockState state, Level level, BlockPos pos, int id, int param) {
        // The result of super is ignored; true comes back only when a WaterGenBE handles the
        // event.
        super.m_8133_(state, level, pos, id, param);
        BlockEntity blockEntity = level.m_7702_(pos);
        return blockEntity instanceof WaterGenBE waterGen && waterGen.m_7531_(id, param);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // dropInventory runs only when the block itself changes, not when ACTIVE or FACING flips
        // on the same block.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof WaterGenBE waterGen) {
                waterGen.dropInventory(level);
            }
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here; WaterGenBE checks for them before reading and
        // otherwise falls back to NORTH or skips the update.
        builder.m_61104_(FACING, ACTIVE);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return newBlockEntity(pos, state);
    }
}

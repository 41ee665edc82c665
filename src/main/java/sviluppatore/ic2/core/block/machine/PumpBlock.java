/*
 * Pump block with FACING and ACTIVE state properties, creating a PumpBE for each placed block.
 * Using it with m_6144_ false on a level whose f_46443_ is false opens the PumpBE screen via
 * NetworkHooks. A ticker calling PumpBE.serverTick is supplied only when f_46443_ is false and the
 * type is the registered pump type. Block events go to the block entity's m_7531_, and replacing
 * the block with a different block makes the pump drop its inventory.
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
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.init.IC2Registries;

public class PumpBlock
extends Block
implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    public static final BooleanProperty ACTIVE = BlockStateProperties.f_61443_;

    public PumpBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Default state faces NORTH with ACTIVE false; both properties must be registered in
        // m_7926_ for this to work.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(ACTIVE, false));
    }

    @Nullable
    public BlockState m_5573_(BlockPlaceContext context) {
        // Placed pumps always start with ACTIVE false; FACING comes from the context direction
        // passed through m_122424_.
        return this.m_49966_().m_61124_(FACING, context.m_8125_().m_122424_()).m_61124_(ACTIVE, false);
    }

    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring is done by turning the mirror's result for the current facing into a rotation
        // and reusing m_6843_.
        return this.m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Returns PASS while m_6144_ is true, so the screen is not opened.
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }
        // The screen opens only with f_46443_ false, a ServerPlayer, and a PumpBE at this
        // position.
        if (!level.f_46443_ && player instanceof ServerPlayer) {
            ServerPlayer serverPlayer = (ServerPlayer)player;
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof PumpBE) {
                PumpBE pump = (PumpBE)blockEntity;
                NetworkHooks.openScreen(serverPlayer, pump, pos);
            }
        }
        // Returns the result m_19078_ derives from f_46443_ whether or not a screen was opened.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    public PumpBE newBlockEntity(BlockPos pos, BlockState state) {
        return new PumpBE(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        if (!level.f_46443_ && type == IC2Registries.PUMP_BLOCK_ENTITY.get()) {
            // The cast is safe only because the type was compared with the registered pump type
            // above.
            return (tickLevel, tickPos, tickState, blockEntity) -> ((PumpBE)blockEntity).serverTick();
        }
        return null;
    }

    @Override
    public boolean m_8133_(BlockState state, Level level, BlockPos pos, int id, int param) {
        // The superclass result is discarded; the answer comes from the block entity, and false
        // when no PumpBE is present.
        super.m_8133_(state, level, pos, id, param);
        BlockEntity blockEntity = level.m_7702_(pos);
        return blockEntity instanceof PumpBE && ((PumpBE)blockEntity).m_7531_(id, param);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Only a change to a different block drops the inventory, so state changes such as
        // toggling ACTIVE keep its contents.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof PumpBE) {
                PumpBE pump = (PumpBE)blockEntity;
                pump.dropInventory(level);
            }
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(new Property[]{FACING, ACTIVE});
    }

    /**
     * Delegates so that both entry points create the same PumpBE.
     */
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return this.newBlockEntity(pos, state);
    }
}

/*
 * Defines an oriented block that owns a WaterKineticBE, whose FACING property is set at placement
 * and follows rotation and mirroring. Using the block opens the block entity's menu for a
 * ServerPlayer. The block entity is ticked through serverTick only when level.f_46443_ is false.
 * When the block is swapped for a different block, it drops the block entity's inventory.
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
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.init.IC2Registries;

public class WaterKineticBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    public WaterKineticBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state starts with FACING at NORTH, so any state made without a placement
        // context still has a facing.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // The placed state is the default state, with FACING derived from the placement context,
        // so the facing is fixed once at placement time.
        return m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring turns the mirror into a Rotation for the current facing and reuses the
        // rotation method, so both transforms share one code path.
        return m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // When player.m_6144_() is true, the interaction is passed on without opening any screen.
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }
        // NetworkHooks.openScreen needs a ServerPlayer, so the menu opens only when level.f_46443_
        // is false and the player has that type.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof WaterKineticBE generator) {
                NetworkHooks.openScreen(serverPlayer, generator, pos);
            }
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    public WaterKineticBE newBlockEntity(BlockPos pos, BlockState state) {
        return new WaterKineticBE(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Returning null here gives no ticker. The type check also guards the unchecked cast in
        // the lambda below.
        if (level.f_46443_ || type != IC2Registries.WATER_KINETIC_GENERATOR_BLOCK_ENTITY.get()) {
            return null;
        }

        return (tickLevel, tickPos, tickState, blockEntity) -> ((WaterKineticBE) blockEntity).serverTick();
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The inventory drops only when the m_60713_ check fails against the new state's block, so
        // a state change that keeps this block keeps its contents.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof WaterKineticBE generator) {
                generator.dropInventory(level);
            }
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING must be registered here for the m_61124_ calls on it elsewhere to work.
        builder.m_61104_(FACING);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Delegates to the typed factory, so both entry points create the same WaterKineticBE.
        return newBlockEntity(pos, state);
    }
}

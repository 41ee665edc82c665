/*
 * Defines the wind kinetic generator block, which keeps a FACING property and backs each placed
 * block with a WindKineticBE. World events are routed to that block entity. Interaction opens the
 * generator menu through NetworkHooks, ticking is handed to serverTick only on the side where
 * level.f_46443_ is false, and replacing the block drops the entity's inventory. Rotation and
 * mirroring both go through the same FACING rewrite.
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

public class WindKineticBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    public WindKineticBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // FACING can only be set here because m_7926_ registers it. NORTH is just the starting
        // value until placement picks a direction.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Placement replaces the NORTH default with a direction derived from the context through
        // m_8125_ and then m_122424_. No other property is involved.
        return m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring is turned into a Rotation chosen from the current FACING and applied through
        // m_6843_, so both transforms share one code path.
        return m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // When m_6144_ is true the interaction passes and no screen opens.
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }
        // NetworkHooks.openScreen needs a ServerPlayer, so the menu is opened only where f_46443_
        // is false. The block entity serves as the menu provider, and pos is the extra data that
        // WindKineticMu.readGenerator reads back on the other side.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof WindKineticBE generator) {
                NetworkHooks.openScreen(serverPlayer, generator, pos);
            }
        }
        // Returned on both sides. The value depends only on f_46443_, not on whether a
        // WindKineticBE was found or a screen was opened.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    public WindKineticBE newBlockEntity(BlockPos pos, BlockState state) {
        return new WindKineticBE(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the side where f_46443_ is false gets a ticker, and only for the registered wind
        // generator type. The lambda's cast relies on that type comparison.
        if (!level.f_46443_ && type == IC2Registries.WIND_KINETIC_GENERATOR_BLOCK_ENTITY.get()) {
            return (tickLevel, tickPos, tickState, blockEntity) -> ((WindKineticBE) blockEntity).serverTick();
        }
        return null;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Items are dropped only when the block itself changes. A new state of the same block,
        // such as a different FACING, keeps the inventory. The lookup runs before the super call.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof WindKineticBE generator) {
                generator.dropInventory(level);
            }
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Delegates so that the typed newBlockEntity and this override always build the same kind
        // of WindKineticBE.
        return newBlockEntity(pos, state);
    }
}

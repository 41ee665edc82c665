/*
 * Defines the generator block, whose state holds a facing and an active flag. It creates the
 * generator block entity, opens its menu when used, gives it a ticker only on the server, and
 * drops its inventory when it is replaced by a different block. Placement, rotation and mirroring
 * all work through the FACING property.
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

public class RTGenBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    public static final BooleanProperty ACTIVE = BlockStateProperties.f_61443_;

    public RTGenBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Default state faces north and is inactive. Both properties must already be registered in
        // the state definition below.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(ACTIVE, false));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Faces the opposite of the placer's horizontal direction, so the front points back at the
        // player.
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
        // Mirroring is turned into a rotation derived from the current facing and then applied
        // through the rotate method.
        return m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
                                     BlockHitResult hit) {
        // Sneaking players get PASS, which leaves the click to other handlers.
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }
        // The screen is opened only on the server. openScreen writes pos into the buffer that the
        // client menu constructor reads.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof RTGenBE generator) {
                NetworkHooks.openScreen(serverPlayer, generator, pos);
            }
        }
        // Reports success on both sides, with the server result consuming the interaction.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    public RTGenBE newBlockEntity(BlockPos pos, BlockState state) {
        return new RTGenBE(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                   BlockEntityType<T> type) {
        // Clients get no ticker, and the type check keeps the cast below from meeting another
        // block entity type.
        if (level.f_46443_ || type != IC2Registries.RT_GENERATOR_BLOCK_ENTITY.get()) {
            return null;
        }
        return (tickLevel, tickPos, tickState, blockEntity) -> ((RTGenBE) blockEntity).serverTick();
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Skips drops when only the state changes, such as an ACTIVE toggle or a new facing.
        // Without this check, every toggle would spill the inventory.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof RTGenBE generator) {
                generator.dropInventory(level);
            }
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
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

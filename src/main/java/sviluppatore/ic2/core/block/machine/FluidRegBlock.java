/*
 * Declares a machine block whose state carries a FACING direction and an ACTIVE flag, backed by a
 * FluidRegBE block entity. Using the block on the server opens that entity's menu through Forge
 * NetworkHooks, which sends the block position to the client so FluidRegMu can find the same
 * entity. Replacing the block with a different block drops the entity's inventory first. A ticker
 * that calls serverTick is supplied only on the server and only for the registered fluid regulator
 * entity type.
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

public class FluidRegBlock extends Block implements EntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    public static final BooleanProperty ACTIVE = BlockStateProperties.f_61443_;

    /**
     * Both properties get a default here, so every state starts facing NORTH and inactive; FACING
     * and ACTIVE must also be registered in m_7926_, or setting them on a state fails.
     */
    public FluidRegBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_()
            .m_61124_(FACING, Direction.NORTH)
            .m_61124_(ACTIVE, false)
        );
    }

    /**
     * FACING is taken from the placement context's direction as transformed by m_122424_, and
     * ACTIVE always starts false whatever the context holds.
     */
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

    /**
     * Mirroring reuses the rotation path: the mirror yields a Rotation for the current facing, and
     * m_6843_ applies it, so FACING is the only property that changes.
     */
    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    /**
     * Returns PASS when m_6144_ is true so the interaction falls through; otherwise the screen
     * opens only on the server and only if the entity at pos is a FluidRegBE, while the returned
     * result comes from the level's side flag on both sides.
     */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof FluidRegBE regulator) {
                NetworkHooks.openScreen(serverPlayer, regulator, pos);
            }
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // The inventory is dropped only when the block itself changes; a state change that keeps
        // this block, such as toggling ACTIVE or rotating FACING, keeps the entity and its items.
        // The drop runs before super, while the entity can still be looked up at pos.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof FluidRegBE regulator) {
                regulator.dropInventory(level);
            }
        }
        super.m_6810_(state, level, pos, newState, moving);
    }

    public FluidRegBE newBlockEntity(BlockPos pos, BlockState state) {
        return new FluidRegBE(pos, state);
    }

    /**
     * Returns no ticker on the client or for any other entity type; the cast inside the lambda is
     * sound only because of the type check against the registered regulator type.
     */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        if (!level.f_46443_ && type == IC2Registries.FLUID_REGULATOR_BLOCK_ENTITY.get()) {
            return (tickLevel, tickPos, tickState, blockEntity) -> ((FluidRegBE) blockEntity).serverTick();
        }
        return null;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(new Property[]{FACING, ACTIVE});
    }

    /**
     * Delegates to newBlockEntity so both entry points build the same FluidRegBE.
     */
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return newBlockEntity(pos, state);
    }
}

/*
 * Placeable electric kinetic generator block whose state holds a horizontal FACING and an ACTIVE
 * flag, and which owns an ElectricKineticBE. Using it on the server opens that block entity's menu
 * and writes pos for ElectricKMu to read back. Server ticks are forwarded to serverTick, and
 * replacing the block with a different one drops the generator's inventory.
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.init.IC2Registries;

public class ElectricKBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    public static final BooleanProperty ACTIVE = BlockStateProperties.f_61443_;

    public ElectricKBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state faces NORTH and is inactive; these m_61124_ calls rely on FACING and
        // ACTIVE being registered in m_7926_.
        m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(ACTIVE, false));
    }

    @Nullable
    public BlockState m_5573_(BlockPlaceContext context) {
        // On placement FACING becomes the m_122424_ of the context's m_8125_ direction, and ACTIVE
        // always starts false.
        return this.m_49966_().m_61124_(FACING, context.m_8125_().m_122424_()).m_61124_(ACTIVE, false);
    }

    public BlockState m_6843_(BlockState state, Rotation rot) {
        return state.m_61124_(FACING, rot.m_55954_(state.m_61143_(FACING)));
    }

    public BlockState m_6943_(BlockState state, Mirror mirrorIn) {
        // The mirror is converted into a Rotation by mirrorIn.m_54846_ for the current facing and
        // then applied through m_6843_, so both paths change only FACING.
        return this.m_6843_(state, mirrorIn.m_54846_(state.m_61143_(FACING)));
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // When m_6144_ holds the use passes; otherwise the menu opens only when level.f_46443_ is
        // false, the player is a ServerPlayer and the block entity at pos is an ElectricKineticBE.
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        } else {
            if (!level.f_46443_ && player instanceof ServerPlayer) {
                ServerPlayer serverPlayer = (ServerPlayer)player;
                BlockEntity blockEntity = level.m_7702_(pos);
                if (blockEntity instanceof ElectricKineticBE) {
                    ElectricKineticBE generator = (ElectricKineticBE)blockEntity;
                    NetworkHooks.openScreen(serverPlayer, generator, pos);
                }
            }

            // This result depends only on the side flag, so it is returned even when no menu was
            // opened, for example when a different block entity is at pos.
            return InteractionResult.m_19078_(level.f_46443_);
        }
    }

    public ElectricKineticBE newBlockEntity(BlockPos pos, BlockState state) {
        return new ElectricKineticBE(pos, state);
    }

    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // A ticker is supplied only on the server and only for the registered generator type,
        // which keeps the cast in the lambda valid; otherwise null is returned and nothing ticks.
        return !level.f_46443_ && type == IC2Registries.ELECTRIC_KINETIC_GENERATOR_BLOCK_ENTITY.get() ? (world, pos, blockState, blockEntity) -> {
            ElectricKineticBE generator = (ElectricKineticBE)blockEntity;
            generator.serverTick();
        } : null;
    }

    public void m_6810_(BlockState state, Level worldIn, BlockPos pos, BlockState newState, boolean isMoving) {
        // The inventory is dropped only when state.m_60713_ fails for the new state's block, so a
        // swap to another state of this same block keeps the items; the drop runs before
        // super.m_6810_.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = worldIn.m_7702_(pos);
            if (blockEntity instanceof ElectricKineticBE) {
                ElectricKineticBE generator = (ElectricKineticBE)blockEntity;
                generator.dropInventory(worldIn);
            }
        }

        super.m_6810_(state, worldIn, pos, newState, isMoving);
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(new Property[]{FACING, ACTIVE});
    }

    /**
     * Forwards to newBlockEntity, which declares the concrete ElectricKineticBE return type.
     */
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return this.newBlockEntity(pos, state);
    }
}

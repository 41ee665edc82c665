/*
 * Defines the machine block, which carries a six-way FACING property and is placed facing back
 * toward the player. It opens the CropmatronBE menu on right-click and drops the machine's
 * inventory when it is replaced by a different block. On server worlds it supplies a ticker that
 * calls CropmatronBE.serverTick every tick. The block entity reads and writes orientation only
 * through this FACING property.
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
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.init.IC2Registries;

public class CropmatronBlock extends Block implements EntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;

    public CropmatronBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state faces north, matching CropmatronBE's fallback facing.
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Takes the player's horizontal facing reversed, so placement never produces up or down.
        return this.m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        Direction direction = state.m_61143_(FACING);
        // Vertical facings are unchanged by rotation; horizontal ones are rotated.
        if (direction.m_122434_().m_122478_()) {
            return state;
        }
        return state.m_61124_(FACING, rotation.m_55954_(direction));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        Direction direction = state.m_61143_(FACING);
        if (direction.m_122434_().m_122478_()) {
            return state;
        }
        // Mirroring is applied as the rotation the mirror implies for this direction.
        return m_6843_(state, mirror.m_54846_(direction));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Sneaking passes the click on instead of opening the menu.
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }

        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof CropmatronBE cropmatron) {
                // Opens the menu from the server and sends the block position along to the client
                // side.
                NetworkHooks.openScreen(serverPlayer, cropmatron, pos);
            }
        }

        // Reports success on the client and consume on the server.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Runs only when the block itself changes, not on a state change such as a wrench turning
        // FACING.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof CropmatronBE cropmatron) {
                cropmatron.dropInventory(level);
            }
        }
        super.m_6810_(state, level, pos, newState, moving);
    }

    public CropmatronBE newBlockEntity(BlockPos pos, BlockState state) {
        return new CropmatronBE(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker is given on the client or for another block entity type, which guarantees the
        // cast below succeeds.
        if (level.f_46443_ || type != IC2Registries.CROPMATRON_BLOCK_ENTITY.get()) {
            return null;
        }
        return (tickLevel, tickPos, tickState, blockEntity) -> ((CropmatronBE) blockEntity).serverTick();
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return newBlockEntity(pos, state);
    }
}

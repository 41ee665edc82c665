/*
 * Places a directional block that owns an ItemBufferBE and routes player and world events to it.
 * FACING is set when the block is placed and kept consistent under rotation and mirroring. On the
 * server, a click without the m_6144_ condition opens the buffer's menu. When the block is
 * replaced by a different block type, the entity drops its inventory first. A ticker is supplied
 * only server-side and only for the registered item buffer entity type, and it forwards each tick
 * to serverTick.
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
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.init.IC2Registries;

public class ItemBufferBlock extends Block implements EntityBlock {
    /**
     * Reuses a shared direction property from BlockStateProperties rather than defining a new one.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;

    public ItemBufferBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Fixes FACING to NORTH in the default state, so any state built before placement still
        // has a defined facing.
        m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Nullable
    public BlockState m_5573_(BlockPlaceContext context) {
        // The placed facing is the context direction passed through m_122424_, not the raw context
        // direction.
        return this.m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    public BlockState m_6843_(BlockState state, Rotation rotation) {
        Direction direction = state.m_61143_(FACING);
        // A facing whose axis passes the m_122478_ check is returned unchanged; every other facing
        // is mapped through the rotation.
        return direction.m_122434_().m_122478_() ? state : state.m_61124_(FACING, rotation.m_55954_(direction));
    }

    public BlockState m_6943_(BlockState state, Mirror mirror) {
        Direction direction = state.m_61143_(FACING);
        // Mirroring is expressed as the rotation the mirror yields for this direction, then
        // delegated to m_6843_, so the same axis check applies.
        return direction.m_122434_().m_122478_() ? state : this.m_6843_(state, mirror.m_54846_(direction));
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Returns PASS in the m_6144_ state, so the click can be handled elsewhere instead of
        // opening the menu.
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        } else {
            // Only the server side with a ServerPlayer opens the screen; the client falls through
            // to the shared return below.
            if (!level.f_46443_ && player instanceof ServerPlayer) {
                ServerPlayer serverPlayer = (ServerPlayer)player;
                BlockEntity blockEntity = level.m_7702_(pos);
                if (blockEntity instanceof ItemBufferBE) {
                    ItemBufferBE itemBuffer = (ItemBufferBE)blockEntity;
                    // Passing pos makes NetworkHooks write it to the client, where
                    // ItemBufferMu.readItemBuffer reads it back to find the same entity.
                    NetworkHooks.openScreen(serverPlayer, itemBuffer, pos);
                }
            }

            // The result depends only on the side flag, so it is the same whether or not a buffer
            // entity was found.
            return InteractionResult.m_19078_(level.f_46443_);
        }
    }

    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Drops items only when the block type changes; a state-only change such as a new FACING
        // keeps the inventory.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof ItemBufferBE) {
                ItemBufferBE itemBuffer = (ItemBufferBE)blockEntity;
                itemBuffer.dropInventory(level);
            }
        }

        // Runs after the drop so the entity is still present when dropInventory reads it.
        super.m_6810_(state, level, pos, newState, moving);
    }

    public ItemBufferBE newBlockEntity(BlockPos pos, BlockState state) {
        return new ItemBufferBE(pos, state);
    }

    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // The type check guarantees the cast inside the lambda holds; client levels get null and
        // so no ticker.
        if (!level.f_46443_ && type == IC2Registries.ITEM_BUFFER_BLOCK_ENTITY.get()) {
            return (tickLevel, tickPos, tickState, blockEntity) -> {
                ((ItemBufferBE)blockEntity).serverTick();
            };
        } else {
            return null;
        }
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING must be registered here, or the m_61124_ calls in the constructor and placement
        // would reject the property.
        builder.m_61104_(new Property[]{FACING});
    }

    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Delegates so both creation entry points produce the same ItemBufferBE.
        return this.newBlockEntity(pos, state);
    }
}

/*
 * Block for the Energy-O-Mat, with a facing that can point in any of six directions and defaults
 * to DOWN. Using it on the server opens the block entity's screen and sends it the position and
 * whether this player may edit. Entities cannot destroy it. Only the server gets a ticker, which
 * calls EnergyOMatBE.serverTick.
 */
package sviluppatore.ic2.core.block.personal;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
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

public class EnergyOMatBlock extends Block implements EntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;

    public EnergyOMatBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // DOWN is the default facing for states made without placement context.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.DOWN));
    }

    @Nullable
    public BlockState m_5573_(BlockPlaceContext context) {
        // On placement the block faces the opposite of the direction given by the context.
        return this.m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    public BlockState m_6843_(BlockState state, Rotation rotation) {
        Direction direction = state.m_61143_(FACING);
        // Facings whose axis passes this check are returned unchanged; all others go through the
        // rotation.
        if (direction.m_122434_().m_122478_()) {
            return state;
        } else {
            return state.m_61124_(FACING, rotation.m_55954_(direction));
        }
    }

    public BlockState m_6943_(BlockState state, Mirror mirror) {
        Direction direction = state.m_61143_(FACING);
        // The same axis check guards mirroring, and other facings are mirrored through m_6843_.
        if (direction.m_122434_().m_122478_()) {
            return state;
        } else {
            return this.m_6843_(state, mirror.m_54846_(direction));
        }
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult result) {
        // This player check returns PASS before anything else, leaving the interaction to other
        // handlers.
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        } else if (level.f_46443_) {
            // The client only reports SUCCESS, while the screen itself is opened by the server
            // branch below.
            return InteractionResult.SUCCESS;
        } else if (player instanceof ServerPlayer serverPlayer) {
            BlockEntity blockEntity = level.m_7702_(pos);

            if (blockEntity instanceof EnergyOMatBE energyOMat) {
                // Access is decided on the server from the player's m_36316_ value, so the client
                // receives only the resulting flag.
                boolean editable = energyOMat.permitsAccess(player.m_36316_());

                // The buffer holds the position and then the flag, and whatever reads it on the
                // client must read them in that order.
                NetworkHooks.openScreen(serverPlayer, energyOMat, (Consumer<FriendlyByteBuf>) buffer -> {
                    buffer.m_130064_(pos);
                    buffer.writeBoolean(editable);
                });
                return InteractionResult.CONSUME;
            } else {
                // If the block entity is missing or of another type, nothing opens and PASS is
                // returned.
                return InteractionResult.PASS;
            }
        } else {
            return InteractionResult.PASS;
        }
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        // Returning false for every entity means no entity can break this block.
        return false; // No entity can destroy it
    }

    /**
     * Returns the concrete EnergyOMatBE type; m_142194_ below delegates here.
     */
    public EnergyOMatBE newBlockEntity(BlockPos pos, BlockState state) {
        return new EnergyOMatBE(pos, state);
    }

    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server gets a ticker, and only for the Energy-O-Mat block entity type.
        return !level.f_46443_ && type == IC2Registries.ENERGY_O_MAT_BLOCK_ENTITY.get() ? (tickLevel, tickPos, tickState, blockEntity) -> ((EnergyOMatBE)blockEntity).serverTick() : null;
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING must be registered here for the states used in the constructor and on placement
        // to exist.
        builder.m_61104_(new Property[]{FACING});
    }

    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return this.newBlockEntity(pos, state);
    }
}

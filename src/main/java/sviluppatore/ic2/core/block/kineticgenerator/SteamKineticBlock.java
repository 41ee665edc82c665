/*
 * Defines a directional block with FACING and ACTIVE state properties that owns a SteamKineticBE
 * block entity. The constructor sets the default state to NORTH and false, and the placement,
 * rotation and mirror overrides change only FACING or reset ACTIVE. A use without m_6144_ opens
 * the entity's screen through NetworkHooks, and the entity itself serves as the menu provider. The
 * ticker hook passes each tick of the registered steam entity type to serverTick, and the removal
 * hook has the entity drop its inventory before the superclass handles the removal.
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.init.IC2Registries;

public class SteamKineticBlock extends Block implements EntityBlock {

    /**
     * Both properties reuse the shared BlockStateProperties fields, so this block and
     * StirlingKBlock carry the same two properties.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    public static final BooleanProperty ACTIVE = BlockStateProperties.f_61443_;

    public SteamKineticBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Both values set here must be declared in m_7926_ below, or the default state could not
        // carry them.
        m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(ACTIVE, false));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // FACING comes from the context direction passed through m_122424_. ACTIVE always starts
        // false, so a freshly placed block never shows as running.
        return m_49966_().m_61124_(FACING, context.m_8125_().m_122424_()).m_61124_(ACTIVE, false);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Only FACING is rotated. ACTIVE is kept as it was.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // The mirror is turned into a rotation derived from the current FACING and then handed to
        // m_6843_, so both transforms share one update path.
        return m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Returning PASS here lets other handling act instead of the screen opening.
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }

        // The screen opens only when f_46443_ is false and the player is a ServerPlayer. Otherwise
        // the method just returns the result below.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            var blockEntity = level.m_7702_(pos);
            // The instanceof check covers an empty or foreign entity at pos. In that case no
            // screen opens, but the click still returns the normal result.
            if (blockEntity instanceof SteamKineticBE generator) {
                // Passing pos writes the position into the buffer, and
                // SteamKineticMu.readGenerator reads it back to find the same entity.
                NetworkHooks.openScreen(serverPlayer, generator, pos);
            }
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    /**
     * The typed return gives callers a SteamKineticBE without a cast. m_142194_ delegates here.
     */
    public SteamKineticBE newBlockEntity(BlockPos pos, BlockState state) {
        return new SteamKineticBE(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> blockEntityType) {
        // A ticker is returned only when f_46443_ is false and the type is the registered steam
        // generator type. That type check is what keeps the cast in the lambda valid.
        if (!level.f_46443_ && blockEntityType == IC2Registries.STEAM_KINETIC_GENERATOR_BLOCK_ENTITY.get()) {
            return (tickLevel, pos, tickState, blockEntity) -> ((SteamKineticBE) blockEntity).serverTick();
        }
        return null;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The drop happens only when the block itself changes, not on a state-only change such as
        // ACTIVE flipping. Without this check, every toggle would spill the contents.
        if (!state.m_60713_(newState.m_60734_())) {
            var blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof SteamKineticBE generator) {
                generator.dropInventory(level);
            }
        }
        // The drop runs before the superclass call, while the entity is still reachable at pos.
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Declares exactly the two properties that the constructor and placement set.
        builder.m_61104_(FACING, ACTIVE);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return newBlockEntity(pos, state);
    }
}

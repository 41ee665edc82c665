/*
 * Defines a block that holds a PersonalSafeBE and only opens its menu for players the safe admits.
 * On the server, a right-click checks permitsAccess against the player's profile, then opens the
 * menu through NetworkHooks with the block position, which PersonalSafeMu reads back to find the
 * safe. Block events and per-tick work go to the block entity, with separate client and server
 * tick paths picked by the level's side. No entity may destroy it, and FACING, DOWN by default,
 * stays in the block state through rotation and mirroring.
 */
package sviluppatore.ic2.core.block.personal;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.init.IC2Registries;

public class PersonalSafeBlock extends Block implements EntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;

    public PersonalSafeBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        // The default state sets FACING to DOWN, which works only because m_7926_ registers
        // FACING.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.DOWN));
    }

    @Nullable
    public BlockState m_5573_(final BlockPlaceContext context) {
        return m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    public BlockState m_6843_(final BlockState state, final Rotation rotation) {
        final Direction direction = state.m_61143_(FACING);
        if (direction.m_122434_().m_122478_()) {
            return state;
        }
        return state.m_61124_(FACING, rotation.m_55954_(direction));
    }

    /**
     * Mirroring reuses m_6843_: m_54846_ turns the mirror into a Rotation for the current facing,
     * so the same axis guard applies on both paths.
     */
    public BlockState m_6943_(final BlockState state, final Mirror mirror) {
        final Direction direction = state.m_61143_(FACING);
        if (direction.m_122434_().m_122478_()) {
            return state;
        }
        return m_6843_(state, mirror.m_54846_(direction));
    }

    public InteractionResult m_6227_(final BlockState state, final Level level, final BlockPos pos, final Player player, final InteractionHand hand, final BlockHitResult hit) {
        // The m_6144_ check comes before any side check and returns PASS, so that click never
        // reaches the access check or the menu.
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }
        // On the client the click is reported as handled without reading the block entity, and the
        // server decides access.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        // NetworkHooks.openScreen takes a ServerPlayer, so any other Player type gets PASS.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }
        final BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity instanceof final PersonalSafeBE safe) {
            if (!safe.permitsAccess(player.m_36316_())) {
                final GameProfile owner = safe.getOwner();
                // A refused player is told the owner's name only when an owner is set, and with no
                // owner the refusal sends no message.
                if (owner != null) {
                    player.m_213846_(Component.m_237113_("This safe is owned by " + owner.getName()));
                }
                return InteractionResult.PASS;
            }
            // The position passed here is what PersonalSafeMu.readSafe reads from the extra buffer
            // to look up this block entity.
            NetworkHooks.openScreen(serverPlayer, safe, pos);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    public boolean canEntityDestroy(final BlockState state, final BlockGetter level, final BlockPos pos, final Entity entity) {
        return false;
    }

    /**
     * The parent handling runs first, then a PersonalSafeBE at pPos answers the event through
     * m_7531_, and with no such block entity the result is false.
     */
    public boolean m_8133_(final BlockState state, final Level level, final BlockPos pPos, final int pId, final int pParam) {
        super.m_8133_(state, level, pPos, pId, pParam);
        final BlockEntity blockEntity = level.m_7702_(pPos);
        return blockEntity instanceof PersonalSafeBE ? ((PersonalSafeBE) blockEntity).m_7531_(pId, pParam) : false;
    }

    public PersonalSafeBE newBlockEntity(final BlockPos pPos, final BlockState pState) {
        return new PersonalSafeBE(pPos, pState);
    }

    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(final Level level, final BlockState pState, final BlockEntityType<T> blockEntityType) {
        // Any other block entity type gets no ticker.
        if (blockEntityType != IC2Registries.PERSONAL_SAFE_BLOCK_ENTITY.get()) {
            return null;
        }
        // The side is fixed when the ticker is requested, so each level uses only one of the two
        // lambdas.
        if (level.f_46443_) {
            return (level1, blockPos, blockState, blockEntity) -> ((PersonalSafeBE) blockEntity).clientTick();
        }
        return (level1, blockPos, blockState, blockEntity) -> ((PersonalSafeBE) blockEntity).serverTick();
    }

    protected void m_7926_(final StateDefinition.Builder<Block, BlockState> blockBuilder) {
        blockBuilder.m_61104_(FACING);
    }

    /**
     * Delegating here makes both factory methods create the same PersonalSafeBE.
     */
    public BlockEntity m_142194_(final BlockPos pos, final BlockState state) {
        return newBlockEntity(pos, state);
    }
}

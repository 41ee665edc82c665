/*
 * Defines the washing plant block. Its state carries FACING and ACTIVE, which are set on placement
 * and adjusted under rotation and mirroring. It creates an OreWasherBE, gives that entity a ticker
 * on the server only and opens its menu on the server when clicked. When the block is replaced by
 * a different block, it drops the entity's inventory.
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.init.IC2Registries;

public class OreWasherBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    public static final BooleanProperty ACTIVE = BlockStateProperties.f_61443_;

    public OreWasherBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state faces north and is inactive. Both properties come from m_7926_, which
        // runs inside the super constructor before this call.
        this.m_49959_(this.f_49792_.m_61090_()
            .m_61124_(FACING, Direction.NORTH)
            .m_61124_(ACTIVE, false));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // FACING is the context's direction turned by m_122424_. ACTIVE always starts false,
        // whatever the default state holds.
        return this.m_49966_()
            .m_61124_(FACING, context.m_8125_().m_122424_())
            .m_61124_(ACTIVE, false);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring is expressed as a rotation derived from the current facing and is then applied
        // through m_6843_.
        return this.m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // When m_6144_ is true, the click is passed on without opening anything.
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }

        // Only the server opens the screen. The position given to NetworkHooks is written to the
        // buffer that OreWasherMu's client constructor reads back.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof OreWasherBE washingPlant) {
                NetworkHooks.openScreen(serverPlayer, washingPlant, pos);
            }
        }

        // The side flag picks the result, so the client and the server both treat the click as
        // handled.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Nullable
    public OreWasherBE newBlockEntity(BlockPos pos, BlockState state) {
        return new OreWasherBE(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Clients get no ticker, and neither does any other block entity type; the cast relies on
        // that type check.
        return !level.f_46443_ && type == IC2Registries.ORE_WASHING_PLANT_BLOCK_ENTITY.get()
            ? (ticker, pos, blockState, blockEntity) -> ((OreWasherBE) blockEntity).serverTick()
            : null;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Drops items only when the block itself changes, not when just its state changes (such as
        // ACTIVE toggling). This runs before super, while the block entity is still present.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof OreWasherBE washingPlant) {
                washingPlant.dropInventory(level);
            }
        }

        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    @Override
    public boolean m_7278_(BlockState state) {
        return true;
    }

    /**
     * Always 0, whatever the block entity holds, even though m_7278_ answers true for every state.
     */
    @Override
    public int m_6782_(BlockState state, Level level, BlockPos pos) {
        return 0;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, or the constructor and placement could not set
        // them.
        builder.m_61104_(FACING, ACTIVE);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Delegates to newBlockEntity, which returns the concrete OreWasherBE type.
        return this.newBlockEntity(pos, state);
    }
}

/*
 * Defines the steam generator block with two block state properties, FACING and ACTIVE, and
 * handles placement, rotation and mirroring. Using the block opens the generator's menu, and the
 * block creates and ticks a SteamGenBE. The ticker exists only on the server and calls serverTick,
 * which updates ACTIVE through updateActiveState. FACING is set at placement and can be changed
 * later through SteamGenBE.setFacing.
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

public class SteamGenBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    public static final BooleanProperty ACTIVE = BlockStateProperties.f_61443_;

    public SteamGenBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state faces NORTH and is inactive.
        m_49959_(f_49792_.m_61090_()
            .m_61124_(FACING, Direction.NORTH)
            .m_61124_(ACTIVE, false));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // The block is placed facing the opposite of the context's m_8125_ direction and always
        // starts inactive.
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
        // The mirror is turned into a rotation with m_54846_, then handled by m_6843_.
        return m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public InteractionResult m_6227_(
        BlockState state,
        Level level,
        BlockPos pos,
        Player player,
        InteractionHand hand,
        BlockHitResult hit
    ) {
        // When m_6144_ is true, the interaction is passed on and no menu opens.
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }

        // On the server with a ServerPlayer, the block entity acts as the MenuProvider, and
        // NetworkHooks sends the position along with the screen.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof SteamGenBE generator) {
                NetworkHooks.openScreen(serverPlayer, generator, pos);
            }
        }

        return InteractionResult.m_19078_(level.f_46443_);
    }

    public SteamGenBE newBlockEntity(BlockPos pos, BlockState state) {
        return new SteamGenBE(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(
        Level level,
        BlockState state,
        BlockEntityType<T> type
    ) {
        // Returns a ticker only when f_46443_ is false and the type matches the registered
        // generator type; the cast to SteamGenBE depends on that type check.
        if (!level.f_46443_ && type == IC2Registries.STEAM_GENERATOR_BLOCK_ENTITY.get()) {
            return (tickLevel, tickPos, tickState, blockEntity) ->
                ((SteamGenBE) blockEntity).serverTick();
        }

        return null;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, because the constructor, placement and
        // SteamGenBE all set them through m_61124_.
        builder.m_61104_(FACING, ACTIVE);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return newBlockEntity(pos, state);
    }
}

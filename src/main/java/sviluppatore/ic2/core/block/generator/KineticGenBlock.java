/*
 * Defines the kinetic generator block with FACING and ACTIVE state properties. It turns to face
 * the placing player and rotates and mirrors its facing with the world. A non-sneaking right-click
 * opens the generator's menu, and the block creates a KineticGenBE whose ticker runs only on the
 * server. The block entity reads FACING to pick its kinetic source and writes ACTIVE each tick.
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

/**
 * Block of the kinetic generator; its facing selects the neighbour it draws kinetic energy from.
 */
public class KineticGenBlock extends Block implements EntityBlock {
    /**
     * Facing shared with KineticGenBE, which reads it to find its source and changes it through
     * the wrench.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    /**
     * Written by KineticGenBE.setActive according to whether energy arrived.
     */
    public static final BooleanProperty ACTIVE = BlockStateProperties.f_61443_;

    public KineticGenBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_()
            .m_61124_(FACING, Direction.NORTH)
            .m_61124_(ACTIVE, false));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // The opposite of the context's horizontal direction turns the front towards the player,
        // and ACTIVE starts false.
        return this.m_49966_()
            // Face towards the placing player.
            .m_61124_(FACING, context.m_8125_().m_122424_())
            .m_61124_(ACTIVE, false);
    }

    @Override
    @SuppressWarnings("deprecation")
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    @SuppressWarnings("deprecation")
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // The mirror is turned into the equivalent rotation for the current facing and then
        // applied through rotate.
        return this.m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    @SuppressWarnings("deprecation")
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // Sneaking returns PASS and opens nothing.
        if (player.m_6144_()) return InteractionResult.PASS;

        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof KineticGenBE generator) {
                // Passing pos writes the position into the buffer that KineticGenMu.readGenerator
                // reads on the client.
                NetworkHooks.openScreen(serverPlayer, generator, pos);
            }
        }
        // Returns success on the client and consume on the server, so both sides treat the click
        // as handled.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    public KineticGenBE newBlockEntity(BlockPos pos, BlockState state) {
        return new KineticGenBE(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // There is no ticker on the client or for another entity type, so serverTick runs
        // server-side only.
        if (level.f_46443_ || type != IC2Registries.KINETIC_GENERATOR_BLOCK_ENTITY.get()) return null;
        // The cast holds because the type was checked against the kinetic generator entity type
        // above.
        return (l, pos, s, be) -> ((KineticGenBE) be).serverTick();
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here before the default state or placement can set
        // them.
        builder.m_61104_(FACING, ACTIVE);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return this.newBlockEntity(pos, state);
    }
}

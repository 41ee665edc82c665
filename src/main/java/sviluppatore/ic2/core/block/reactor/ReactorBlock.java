/*
 * Reactor block that keeps a facing and an active flag in its state and hands most behavior to the
 * ReactorBE it creates. Using it on the server without sneaking opens the reactor's screen. Its
 * ticker runs ReactorBE.serverTick on the server only, and block events are passed to the entity.
 * The reactor's heat decides how many random display particles appear. Replacing it with a
 * different block empties its inventory into the world and, on the server, removes every adjacent
 * ReactorChamberBE and drops one chamber item for each one removed.
 */
package sviluppatore.ic2.core.block.reactor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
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

public class ReactorBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    public static final BooleanProperty ACTIVE = BlockStateProperties.f_61443_;

    public ReactorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state faces north and is inactive; m_5573_ replaces the facing at placement.
        this.m_49959_(
                this.f_49792_.m_61090_()
                        .m_61124_(FACING, Direction.NORTH)
                        .m_61124_(ACTIVE, false));
    }

    @Nullable
    public BlockState m_5573_(BlockPlaceContext context) {
        // Facing is the opposite of the placement context's direction, and ACTIVE always starts
        // false.
        return this.m_49966_()
                .m_61124_(FACING, context.m_8125_().m_122424_())
                .m_61124_(ACTIVE, false);
    }

    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring reuses rotation: the mirror gives the rotation that maps the current facing,
        // and m_6843_ applies it.
        return this.m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    public InteractionResult m_6227_(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hit
    ) {
        // Sneaking returns PASS and never opens the screen.
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        } else {
            // Only the server with a ServerPlayer opens the menu; the reactor entity is itself the
            // menu provider, and its position goes along to the client.
            if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer
                    && level.m_7702_(pos) instanceof ReactorBE reactor) {
                NetworkHooks.openScreen(serverPlayer, reactor, pos);
            }

            // The result depends only on the side flag, so the use counts as handled even when no
            // reactor entity was found.
            return InteractionResult.m_19078_(level.f_46443_);
        }
    }

    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (level.m_7702_(pos) instanceof ReactorBE reactor) {
            // One possible puff per full 1000 heat, by integer division: heat 999 gives 0 and
            // returns early, which also keeps the bound for the random draw above zero.
            int puffs = reactor.getHeat() / 1000;
            if (puffs <= 0) {
                return;
            }

            // Example: heat 5500 gives 5, so 0 to 4 particles of the first kind appear just below
            // the top face at random x and z inside the block.
            puffs = random.m_188503_(puffs);

            int i;
            for (i = 0; i < puffs; ++i) {
                level.m_7106_(ParticleTypes.f_123762_,
                        (double)pos.m_123341_() + (double)random.m_188501_(),
                        (double)pos.m_123342_() + 0.95,
                        (double)pos.m_123343_() + (double)random.m_188501_(),
                        0.0, 0.0, 0.0
                );
            }

            // The second kind needs the draw to exceed a further 3 to 6; with at most 4 drawn,
            // puffs ends at most 1, and a value of zero or below skips the loop.
            puffs -= random.m_188503_(4) + 3;

            for (i = 0; i < puffs; ++i) {
                level.m_7106_(ParticleTypes.f_123744_,
                        (double)pos.m_123341_() + (double)random.m_188501_(),
                        (double)pos.m_123342_() + 1.0,
                        (double)pos.m_123343_() + (double)random.m_188501_(),
                        0.0, 0.0, 0.0
                );
            }
        }
    }

    public ReactorBE newBlockEntity(BlockPos pos, BlockState state) {
        return new ReactorBE(pos, state);
    }

    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(
            Level level,
            BlockState state,
            BlockEntityType<T> type
    ) {
        // A ticker exists only on the server and only for the reactor's registered entity type;
        // otherwise null is returned and nothing ticks.
        return !level.f_46443_ && type == (BlockEntityType)IC2Registries.NUCLEAR_REACTOR_BLOCK_ENTITY.get()
                ? (tickLevel, tickPos, tickState, blockEntity) -> ((ReactorBE)blockEntity).serverTick()
                : null;
    }

    public boolean m_8133_(BlockState state, Level level, BlockPos pos, int id, int param) {
        super.m_8133_(state, level, pos, id, param);
        BlockEntity blockEntity = level.m_7702_(pos);
        // Block events go to the reactor entity; without one the result is false.
        return blockEntity instanceof ReactorBE reactor && reactor.m_7531_(id, param);
    }

    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Skipped when the new state is the same block, such as a change of FACING or ACTIVE, so
        // only a real replacement drops anything. This runs before super.m_6810_ so the reactor
        // entity is still found at pos.
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(pos) instanceof ReactorBE reactor) {
            reactor.dropInventory(level);
            if (!level.f_46443_) {
                for (Direction direction : Direction.values()) {
                    BlockPos chamberPos = pos.m_121945_(direction);
                    // Each adjacent chamber is removed, and only when that removal succeeds does
                    // one chamber item drop at its position.
                    if (level.m_7702_(chamberPos) instanceof ReactorChamberBE && level.m_7471_(chamberPos, false)) {
                        m_49840_(level, chamberPos, new ItemStack((ItemLike)IC2Registries.REACTOR_CHAMBER_ITEM.get()));
                    }
                }
            }
        }

        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    /**
     * FACING and ACTIVE must both be registered here, or the default state set in the constructor
     * could not hold them.
     */
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(new Property[]{FACING, ACTIVE});
    }

    /**
     * EntityBlock entry point; it returns the typed entity from newBlockEntity.
     */
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return newBlockEntity(pos, state);
    }
}

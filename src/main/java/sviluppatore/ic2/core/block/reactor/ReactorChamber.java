/*
 * Chamber block that belongs to a single adjacent reactor. It may only stand where exactly one of
 * its six neighbors holds a ReactorBE. On the server, a neighbor update breaks it with drops once
 * that stops holding; otherwise the update asks the reactor to refresh its chambers. Placing or
 * removing a chamber also asks each adjacent reactor to refresh. Using the chamber opens the
 * attached reactor's screen, and its ticker runs ReactorChamberBE.serverTick on the server.
 */
package sviluppatore.ic2.core.block.reactor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.init.IC2Registries;

public class ReactorChamber extends Block implements EntityBlock {
    public ReactorChamber(BlockBehaviour.Properties properties) {
        super(properties);
    }

    public InteractionResult m_6227_(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hit
    ) {
        // Sneaking returns PASS, as on the reactor block itself.
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        } else {
            if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer
                    && level.m_7702_(pos) instanceof ReactorChamberBE chamber) {
                // The screen belongs to the reactor: it opens with the reactor as provider and at
                // the reactor's position, and nothing opens when no reactor is adjacent.
                ReactorBE reactor = chamber.getReactorEntity();
                if (reactor != null) {
                    NetworkHooks.openScreen(serverPlayer, reactor, reactor.m_58899_());
                }
            }

            return InteractionResult.m_19078_(level.f_46443_);
        }
    }

    /**
     * Counts ReactorBE entities on all six faces. Example: a single reactor below gives 1 and
     * passes; no reactor, or a chamber between two reactors giving 2, fails.
     */
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        int count = 0;

        for (Direction direction : Direction.values()) {
            if (level.m_7702_(pos.m_121945_(direction)) instanceof ReactorBE) {
                ++count;
            }
        }

        return count == 1;
    }

    public void m_6861_(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos, boolean moving) {
        super.m_6861_(state, level, pos, block, fromPos, moving);
        // Runs only on the server and only when the 3x3x3 area around the chamber is loaded, so
        // neighbor lookups never reach into unloaded areas.
        if (!level.f_46443_ && level.m_46832_(pos.m_7918_(-1, -1, -1), pos.m_7918_(1, 1, 1))) {
            if (!this.m_7898_(state, level, pos)) {
                // Destroyed with drops when it no longer touches exactly one reactor, e.g. after
                // its reactor is gone or a second reactor was placed beside it.
                level.m_46961_(pos, true);
            } else {
                BlockEntity blockEntity = level.m_7702_(pos);
                if (blockEntity instanceof ReactorChamberBE chamber) {
                    ReactorBE reactor = chamber.getReactorEntity();
                    if (reactor != null) {
                        // Otherwise the attached reactor is asked to refresh its chambers after
                        // the neighbor change.
                        reactor.refreshChambers();
                    }
                }
            }
        }
    }

    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
        super.m_6807_(state, level, pos, oldState, moving);
        // Skipped on the client and for state changes within this same block, so only a newly
        // placed chamber notifies the reactors around it.
        if (!level.f_46443_ && !state.m_60713_(oldState.m_60734_())) {
            for (Direction direction : Direction.values()) {
                BlockEntity blockEntity = level.m_7702_(pos.m_121945_(direction));
                if (blockEntity instanceof ReactorBE reactor) {
                    reactor.refreshChambers();
                }
            }
        }
    }

    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // The same block check as on placement; the reactors are notified before super.m_6810_
        // carries out the removal.
        if (!state.m_60713_(newState.m_60734_())) {
            for (Direction direction : Direction.values()) {
                BlockEntity blockEntity = level.m_7702_(pos.m_121945_(direction));
                if (blockEntity instanceof ReactorBE reactor) {
                    reactor.refreshChambers();
                }
            }
        }

        super.m_6810_(state, level, pos, newState, moving);
    }

    public ReactorChamberBE newBlockEntity(BlockPos pos, BlockState state) {
        return new ReactorChamberBE(pos, state);
    }

    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(
            Level level,
            BlockState state,
            BlockEntityType<T> type
    ) {
        // Server-only ticker, limited to the chamber entity type.
        return !level.f_46443_ && type == (BlockEntityType)IC2Registries.REACTOR_CHAMBER_BLOCK_ENTITY.get()
                ? (tickLevel, tickPos, tickState, blockEntity) -> ((ReactorChamberBE)blockEntity).serverTick()
                : null;
    }

    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return newBlockEntity(pos, state);
    }
}

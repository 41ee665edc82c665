/*
 * Block for the reactor access hatch: it creates a ReactorHatchBE and, when used, opens the screen
 * of a reactor found in the 3x3x3 cube around it. findReactor is shared with ReactorHatchBE, which
 * uses it to forward item access.
 */
package sviluppatore.ic2.core.block.reactor;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

public class ReactorHatchBlock
extends Block
implements EntityBlock {
    public ReactorHatchBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hitResult) {
        ReactorBE reactor;
        // Sneaking players get PASS, and so does a hatch with no reactor nearby.
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }
        ReactorBE reactorBE = reactor = ReactorHatchBlock.findReactor(level, pos);
        if (reactorBE == null) {
            return InteractionResult.PASS;
        }
        // The screen opens only where f_46443_ is false and the player is a ServerPlayer; the
        // reactor position goes along as extra data, which ReactorMu.readReactor reads back.
        if (!level.f_46443_ && player instanceof ServerPlayer) {
            ServerPlayer serverPlayer = (ServerPlayer)player;
            NetworkHooks.openScreen(serverPlayer, reactor, reactor.m_58899_());
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    public ReactorHatchBE newBlockEntity(BlockPos pos, BlockState state) {
        return new ReactorHatchBE(pos, state);
    }

    @Nullable
    protected static ReactorBE findReactor(Level level, BlockPos pos) {
        // Scans 27 positions, the hatch's own included, dx outermost and dz innermost, returning
        // the first match, so offset (-1,0,0) wins over (1,0,0). A chamber counts only when
        // getReactor gives a ReactorBE; null fails the instanceof test and scanning continues.
        for (int dx = -1; dx <= 1; ++dx) {
            for (int dy = -1; dy <= 1; ++dy) {
                for (int dz = -1; dz <= 1; ++dz) {
                    BlockEntity be = level.m_7702_(pos.m_7918_(dx, dy, dz));
                    if (be instanceof ReactorBE) {
                        return (ReactorBE)be;
                    }
                    if (!(be instanceof IReactorChamber)) continue;
                    IReactorChamber chamber = (IReactorChamber)be;
                    IReactor reactor = chamber.getReactor();
                    if (!(reactor instanceof ReactorBE)) continue;
                    return (ReactorBE)reactor;
                }
            }
        }
        return null;
    }

    public BlockEntity m_142194_(BlockPos blockPos, BlockState blockState) {
        return this.newBlockEntity(blockPos, blockState);
    }
}

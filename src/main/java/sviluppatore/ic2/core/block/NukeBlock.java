package sviluppatore.ic2.core.block;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.config.IC2Config;
import sviluppatore.ic2.core.init.IC2Registries;

/**
 * A placed nuke block. It carries a {@link NukeBE} holding the loaded stacks and is ignited by
 * redstone or by another explosion.
 */
public class NukeBlock extends Block implements EntityBlock {

    /**
     * Fuse in ticks for redstone ignition; at 20 ticks a second this is 15 seconds.
     */
    private static final int BASE_FUSE = 300;

    public NukeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    // Ignites when placed into an already powered position.
    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.m_6807_(state, level, pos, oldState, movedByPiston);
        // Fires only on a fresh placement, not when this block's own state changes in place.
        if (!oldState.m_60713_(state.m_60734_()) && level.m_276867_(pos)) {
            primeAndRemove(level, pos, null, BASE_FUSE, true, true);
        }
    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        // Fires on every neighbour change while powered. If nothing is spawned because no TNT is
        // loaded, the block stays and later updates try again.
        if (level.m_276867_(pos)) {
            primeAndRemove(level, pos, null, BASE_FUSE, true, true);
        }
    }

    /**
     * Sneaking players pass; otherwise the nuke menu is opened on the server.
     */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }
        // The client reports success without opening anything; the server opens the screen.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }

        if (player instanceof ServerPlayer serverPlayer) {
            if (level.m_7702_(pos) instanceof NukeBE nuke) {
                // The position is written to the buffer for the client-side menu.
                NetworkHooks.openScreen(serverPlayer, nuke, (Consumer<FriendlyByteBuf>) buffer -> buffer.m_130064_(pos));
                return InteractionResult.CONSUME;
            }
            return InteractionResult.PASS;
        }
        return InteractionResult.PASS;
    }

    @Override
    public void m_6240_(Level level, Player player, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity, ItemStack tool) {
        if (!level.f_46443_) {
            // Drops a new nuke item; the loaded stacks are not put into it.
            m_49840_(level, pos, new ItemStack(IC2Registries.NUKE_ITEM.get()));
        }
    }

    /**
     * Primes the nuke with a short random fuse when it is destroyed by another explosion; the
     * inventory is left as it is. See {@link #primeAndRemove} for the spawning logic.
     */
    public void m_7592_(Level level, BlockPos pos, Explosion explosion) {
        if (level.f_46443_ || !IC2Config.ENABLE_NUKE.get()) {
            return;
        }

        // Unlike redstone ignition, the fuse is random, no sound plays and the inventory is kept.
        int fuse = level.f_46441_.m_188503_(75) + 37;
        primeAndRemove(level, pos, explosion.m_252906_(), fuse, false, false);
    }

    // Primes while the block entity still exists; the usual removal follows only if nothing was spawned.
    @Override
    public void onBlockExploded(BlockState state, Level level, BlockPos pos, Explosion explosion) {
        m_7592_(level, pos, explosion);
        if (level.m_8055_(pos).m_60713_(this)) {
            super.onBlockExploded(state, level, pos, explosion);
        }
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new NukeBE(pos, state);
    }

    /**
     * Spawns a primed {@code NukeEntity} from a loaded nuke block (computing its power and
     * radiation range first), removes the block, and optionally plays the ignition sound.
     *
     * @param igniter the entity credited with the ignition, or {@code null}
     * @param fuse ticks to detonation
     * @param playSound whether to play the TNT ignition sound
     * @param clearInventory whether to empty both slots of the nuke
     * @return {@code true} if a {@code NukeEntity} was spawned, {@code false} if nukes are disabled,
     * the block entity is missing or no industrial TNT is loaded
     */
    protected static boolean primeAndRemove(Level level, BlockPos pos, @Nullable LivingEntity igniter, int fuse, boolean playSound, boolean clearInventory) {
        if (level.f_46443_ || !IC2Config.ENABLE_NUKE.get()) {
            return false;
        }
        if (!(level.m_7702_(pos) instanceof NukeBE nuke)) {
            return false;
        }

        // Power is read before onIgnite empties the slots. Clearing first would always give -1 and
        // spawn nothing.
        float power = nuke.getNukeExplosivePower();
        if (power < 0.0F) {
            // No industrial TNT loaded: leave the block in place.
            return false;
        }

        int radiationRange = nuke.getRadiationRange();
        // Spawned at the centre of the block.
        NukeEntity entity = new NukeEntity(IC2Registries.NUKE_ENTITY.get(), level,
                pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                power, radiationRange, igniter);
        entity.m_32085_(fuse);
        if (clearInventory) {
            nuke.onIgnite();
        }
        // The block entity was read above, before the block is removed. The cast below holds
        // because client levels returned at the start.
        level.m_7471_(pos, false);
        ((ServerLevel) level).m_7967_(entity);
        if (playSound) {
            level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    SoundEvents.f_12512_, SoundSource.BLOCKS, 1.0F, 1.0F);
        }
        return true;
    }
}

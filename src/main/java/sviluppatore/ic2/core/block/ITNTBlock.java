/*
 * Industrial TNT block that turns into an ITNTEntity instead of exploding in place. m_6807_ and
 * m_6861_ prime it when level.m_276867_(pos) holds, m_6227_ primes it on use with Items.f_42409_
 * in the main hand, and m_5707_ primes it with the player as igniter. m_7592_ primes it with a
 * shorter random fuse. Every path reaches spawnPrimed only when level.f_46443_ is false, since
 * spawnPrimed casts to ServerLevel, and primeAndRemove also removes the block afterwards.
 */
package sviluppatore.ic2.core.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.init.IC2Registries;

public class ITNTBlock extends Block {
    public ITNTBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.m_6807_(state, level, pos, oldState, movedByPiston);
        // The old-state check skips a re-placement of the same block, so only a fresh placement
        // can prime the TNT here.
        if (!oldState.m_60713_(state.m_60734_()) && level.m_276867_(pos)) {
            primeAndRemove(level, pos, null, true);
        }

    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block block, BlockPos blockPos, boolean movedByPiston) {
        // No igniter is recorded on this path, so the spawned entity's m_19749_ returns null.
        if (level.m_276867_(pos)) {
            primeAndRemove(level, pos, null, true);
        }

    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult blockHitResult) {
        ItemStack itemStack = player.m_21120_(hand);
        // Only the main hand counts; the off hand returns PASS even when it holds the item.
        if (hand == InteractionHand.MAIN_HAND && itemStack.m_150930_(Items.f_42409_)) {
            if (!level.f_46443_) primeAndRemove(level, pos, player, true);

            // The result is returned on both sides, with the exact value chosen from
            // level.f_46443_.
            return InteractionResult.m_19078_(level.f_46443_);
        } else {
            return InteractionResult.PASS;
        }
    }

    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // The block is not removed here; super.m_5707_ runs afterwards.
        if (!level.f_46443_) spawnPrimed((ServerLevel)level, pos, player, 60, true);

        super.m_5707_(level, pos, state, player);
    }

    public void m_7592_(Level level, BlockPos pos, Explosion explosion) {
        if (!level.f_46443_) {
            int fuse = 60;
            // Integer division gives 60 / 4 = 15 and 60 / 8 = 7, so the fuse is a random draw
            // bounded by 15, plus 7. This is well under the 60 used elsewhere, and no sound is
            // played.
            fuse = level.f_46441_.m_188503_(fuse / 4) + fuse / 8;
            spawnPrimed((ServerLevel)level, pos, explosion.m_252906_(), fuse, false);
        }

    }

    protected static void primeAndRemove(Level level, BlockPos pos, @Nullable LivingEntity entity, boolean playSound) {
        if (!level.f_46443_) {
            spawnPrimed((ServerLevel)level, pos, entity, 60, playSound);
            // The entity is spawned before the block is removed, and the false flag is passed
            // straight to m_7471_.
            level.m_7471_(pos, false);
        }

    }

    protected static void spawnPrimed(ServerLevel level, BlockPos pos, @Nullable LivingEntity entity, int fuse, boolean playSound) {
        // The entity is centred on the block by adding 0.5 to each coordinate.
        ITNTEntity primedTnt = new ITNTEntity((EntityType) IC2Registries.INDUSTRIAL_TNT_ENTITY.get(), level, (double)pos.m_123341_() + 0.5D, (double)pos.m_123342_() + 0.5D, (double)pos.m_123343_() + 0.5D, entity);
        primedTnt.m_32085_(fuse);
        level.m_7967_(primedTnt);
        // The sound plays at the entity's position, with null as the first argument and 1.0F for
        // both trailing floats.
        if (playSound) level.m_6263_(null, primedTnt.m_20185_(), primedTnt.m_20186_(), primedTnt.m_20189_(), SoundEvents.f_12512_, SoundSource.BLOCKS, 1.0F, 1.0F);

    }
}

/*
 * Handles both plain and sticky dynamite items: plain dynamite can be set against a block face as
 * a DynamiteBlock, and either kind can be thrown as an entity. The sticky flag chooses which
 * entity is spawned and turns placement off. bootstrap registers a DynamiteDispenser for each item
 * so that dispensers launch them as well; it resolves the registry entries with get(), so those
 * entries must already exist when it runs.
 */
package sviluppatore.ic2.core.item.block;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.state.BlockState;

import sviluppatore.ic2.core.block.DynamiteBlock;
import sviluppatore.ic2.core.block.DynamiteDispenser;
import sviluppatore.ic2.core.block.DynamiteEntity;
import sviluppatore.ic2.core.block.StickyDynamite;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.IBoxable;

public class Dynamite extends Item implements IBoxable {
    public Dynamite(Properties properties, boolean sticky) {
        super(properties.m_41487_(16));
        this.sticky = sticky;
    }

    public static void bootstrap() {
        DispenserBlock.m_52672_((ItemLike) IC2Registries.DYNAMITE_ITEM.get(), new DynamiteDispenser(false));
        DispenserBlock.m_52672_((ItemLike) IC2Registries.STICKY_DYNAMITE_ITEM.get(), new DynamiteDispenser(true));
    }


    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // Sticky dynamite is never placed; passing lets the use fall through to throwing.
        if (sticky) {
            return InteractionResult.PASS;
        }
        Level level = context.m_43725_();
        // The target is the block in front of the clicked face, not the clicked block itself, and
        // it must be air.
        BlockPos targetPos = context.m_8083_().m_121945_(context.m_43719_());
        if (!level.m_8055_(targetPos).m_60795_()) {
            // When the target is occupied, the method reports success on the client and consume on
            // the server without placing anything.
            return InteractionResult.m_19078_(level.f_46443_);
        }

        DynamiteBlock block = (DynamiteBlock) IC2Registries.DYNAMITE_BLOCK.get();
        BlockState placementState = block.findPlacementState(level, targetPos);
        // A null placement state means the block cannot stand there, so nothing is placed.
        if (placementState == null) {
            return InteractionResult.m_19078_(level.f_46443_);
        }
        // Only the server sets the block and removes one item; the client just returns its success
        // result.
        if (!level.f_46443_) {
            level.m_7731_(targetPos, placementState, Block.UPDATE_ALL);
            context.m_43722_().m_41774_(1);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack item = player.m_21120_(hand);

        // Creative players throw without losing an item.
        if (!player.m_150110_().f_35937_) {
            item.m_41774_(1);
        }

        // The sound is played with no excluded player, so the thrower hears it too; the pitch is
        // 0.4 divided by a value from 0.8 to 1.2, which gives about 0.33 to 0.5.
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_11687_, SoundSource.PLAYERS, 0.5F, 0.4F / (level.m_213780_().m_188501_() * 0.4F + 0.8F));

        if (!level.f_46443_) {
            DynamiteEntity entity;

            // The sticky kind becomes a StickyDynamite; plain dynamite is created with false as
            // its last argument.
            if (sticky) {
                entity = new StickyDynamite((EntityType) IC2Registries.STICKY_DYNAMITE_ENTITY.get(), level, player);
            } else {
                entity = new DynamiteEntity((EntityType) IC2Registries.DYNAMITE_ENTITY.get(), level, player, false);
            }

            level.m_7967_(entity);
        }

        return InteractionResultHolder.m_19092_(item, level.f_46443_);
    }

    @Override
    public boolean canBeStoredInToolbox(ItemStack stack) {
        // Only stacks of this same item instance may go into a toolbox.
        return stack.m_150930_(this);
    }

    protected boolean sticky;
}

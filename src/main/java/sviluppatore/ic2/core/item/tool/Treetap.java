/*
 * Lets a player right-click a barrel or a rubber wood block with the tap to collect resin. A
 * barrel gets its own check and handler first. Otherwise m_6225_, on the server only, calls
 * attemptExtract, which reads the block's resin state, changes it, spills resin items through
 * ejectResin and plays the tap sound. Then damage wears the held tap down by one use.
 */
package sviluppatore.ic2.core.item.tool;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import sviluppatore.ic2.core.block.BarrelBE;
import sviluppatore.ic2.core.block.RubberWoodBlock;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.IBoxable;

public class Treetap extends Item implements IBoxable {

    /**
     * Passed to the item properties in the constructor as the damage limit that damage later
     * compares the stack's damage against.
     */
    public static final int MAX_DAMAGE = 16;

    public Treetap(Item.Properties properties) {
        super(properties.m_41503_(MAX_DAMAGE));
    }

    public boolean canBeStoredInToolbox(ItemStack itemstack) {
        return true;
    }

    /**
     * Barrels are checked before rubber wood, so a barrel always takes the use. The client answers
     * SUCCESS once the barrel's own check passes, and only the server runs useTreetapOn. Without a
     * player, every use is a PASS.
     */
    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        if (player == null) {
            return InteractionResult.PASS;
        }

        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        var state = level.m_8055_(pos);

        if (level.m_7702_(pos) instanceof BarrelBE barrelBe) {
            if (!barrelBe.canUseTreetap(context.m_43722_(), context.m_43719_())) {
                return InteractionResult.PASS;
            }

            if (level.m_5776_()) {
                return InteractionResult.SUCCESS;
            }

            return barrelBe.useTreetapOn(player, context.m_43724_(),
                    context.m_43719_()) ? InteractionResult.CONSUME
                            : InteractionResult.PASS;
        }

        if (!(state.m_60734_() instanceof RubberWoodBlock)) {
            return InteractionResult.PASS;
        }

        // Wear is applied after every server-side attempt on rubber wood, even when attemptExtract
        // finds no resin on the clicked face.
        if (!level.m_5776_()) {
            attemptExtract(player, level, pos, context.m_43719_());
            damage(context.m_43722_(), player, context.m_43724_());
        }
        // The result depends only on which side runs, not on whether any resin came out.
        return InteractionResult.m_19078_(level.m_5776_());
    }

    /**
     * Only the face matching the resin state's direction yields resin, and the method returns true
     * only when resin was ejected. A wet spot turns dry and gives nextInt(3)+1 resin, so 1 to 3.
     */
    public static boolean attemptExtract(Player player, Level level, BlockPos pos, Direction side) {
        BlockState state = level.m_8055_(pos);
        if (!(state.m_60734_() instanceof RubberWoodBlock block)) {
            return false;
        }

        RubberWoodBlock.ResinState resinState = state.m_61143_(RubberWoodBlock.RESIN_STATE);
        if (resinState.getDirection() != side) {
            return false;
        }

        if (resinState.isWet()) {
            level.m_7731_(pos, state.m_61124_(RubberWoodBlock.RESIN_STATE, resinState.toDry()), Block.UPDATE_ALL);

            ejectResin(level, pos, side, level.m_213780_().m_188503_(3) + 1);
            // Schedules a tick on this same block 100 ticks later.
            level.m_186460_(pos, block, 100);

            playSound(player, level);
            return true;

        } else if (resinState.isDry()) {
            // Two separate 1-in-5 rolls. The first may turn the dry spot plain, and the second
            // decides whether two resin drop. So a dry spot can go plain with nothing dropped, or
            // give resin and stay dry.
            if (level.m_213780_().m_188503_(5) == 0) {
                level.m_7731_(pos, state.m_61124_(RubberWoodBlock.RESIN_STATE, RubberWoodBlock.ResinState.PLAIN), Block.UPDATE_ALL);
            }

            if (level.m_213780_().m_188503_(5) != 0) {
                return false;
            }

            ejectResin(level, pos, side, 1);
            ejectResin(level, pos, side, 1);

            playSound(player, level);
            return true;
        }
        return false;
    }

    public boolean m_6832_(ItemStack pStack1, ItemStack pStack2) {
        return false;
    }

    /**
     * Each resin item spawns at the block centre, pushed 0.3 toward the tapped face on x and z
     * only. For example, the east face of (10,64,5) gives (10.8, 64.5, 5.5), while up and down
     * faces spawn at the centre.
     */
    protected static void ejectResin(Level level, BlockPos pos, Direction side, int quantity) {
        double x = pos.m_123341_() + 0.5D + side.m_122429_() * 0.3D;
        double y = pos.m_123342_() + 0.5D;
        double z = pos.m_123343_() + 0.5D + side.m_122431_() * 0.3D;

        for (int i = 0; i < quantity; i++) {
            ItemEntity item = new ItemEntity(level, x, y, z, new ItemStack(IC2Registries.RESIN.get()));
            item.m_32010_(10);
            level.m_7967_(item);
        }
    }

    /**
     * The sound plays at the player's position, not the block's, and no listener is excluded.
     */
    public static void playSound(Player player, Level level) {
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                IC2Registries.TREETAP_SOUND.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * Wear is skipped when the player's ability flag f_35937_ is set or the stack isn't
     * damageable. Otherwise one damage is added through the stack's own damage call, which
     * receives the player only when it is a ServerPlayer.
     */
    protected static void damage(ItemStack stack, Player player, InteractionHand hand) {
        if (player.m_150110_().f_35937_ || !stack.m_41763_()) {
            return;
        }

        var serverPlayer = player instanceof ServerPlayer sp ? sp : null;
        stack.m_220157_(1, player.m_9236_().m_213780_(), serverPlayer);

        // With MAX_DAMAGE 16, the tap breaks on the use that brings its damage to 16.
        if (!(stack.m_41773_() >= stack.m_41776_())) {
            return;
        }

        // Breaking removes one item and signals the break for this hand. If taps remain in the
        // stack, the next one starts again from zero damage.
        stack.m_41774_(1);
        player.m_21190_(hand);

        if (!stack.m_41619_()) {
            stack.m_41721_(0);
        }
    }

}

/*
 * Turns into the construction foam wall block in one of two ways. A main-hand use with either of
 * two specific items converts it at once, taking one item unless the player's m_150110_().f_35937_
 * is set. Random ticks and scheduled ticks both attempt a light-dependent hardening roll. A failed
 * roll schedules another try after HARDENING_RETRY_DELAY, so the retry chain continues until the
 * block converts.
 */
package sviluppatore.ic2.core.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import sviluppatore.ic2.core.init.IC2Registries;

public class FoamBlock
extends Block {
    public static final int HARDENING_RETRY_DELAY = 500;

    public FoamBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Off-hand uses pass, so an interaction is handled only once.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        ItemStack stack = player.m_21120_(hand);
        if (!stack.m_150930_(Items.f_41830_) && !stack.m_150930_(Items.f_41831_)) {
            return InteractionResult.PASS;
        }
        // Only the server changes the block and the stack; both sides get the same
        // InteractionResult.m_19078_ result.
        if (!level.f_46443_) {
            level.m_7731_(pos, ((FoamWallBlock)IC2Registries.CONSTRUCTION_FOAM_WALL.get()).m_49966_(), Block.UPDATE_ALL);
            if (!player.m_150110_().f_35937_) {
                stack.m_41774_(1);
            }
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        this.tryHarden(level, pos);
    }

    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Scheduled ticks, including the retries from tryHarden, use the same hardening roll.
        this.tryHarden(level, pos);
    }

    public VoxelShape m_7947_(BlockState state, BlockGetter level, BlockPos pos) {
        return Shapes.m_83040_();
    }

    // Brighter spots harden sooner; otherwise retry after a delay.
    protected void tryHarden(ServerLevel level, BlockPos pos) {
        // The light value at pos times 6 is compared with m_188503_(1000): at light 10 the block
        // hardens when the draw is 60 or less.
        if (level.m_46803_(pos) * 6 >= level.f_46441_.m_188503_(1000)) {
            level.m_7731_(pos, ((FoamWallBlock)IC2Registries.CONSTRUCTION_FOAM_WALL.get()).m_49966_(), Block.UPDATE_ALL);
        } else {
            // Failing the roll reschedules this block, so hardening does not rely on random ticks
            // alone.
            level.m_186460_(pos, this, HARDENING_RETRY_DELAY);
        }
    }
}

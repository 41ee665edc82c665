/*
 * Foam block that turns into reinforced stone. A player can harden it at once by using one of two
 * specific items on it with the main hand. It also hardens over time through random and scheduled
 * ticks whose odds grow with light. A failed attempt schedules another tick, so hardening keeps
 * being retried until it succeeds.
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

public class ReinforcedFoam extends Block {
    public static final int HARDENING_RETRY_DELAY = 1000;

    public ReinforcedFoam(BlockBehaviour.Properties properties) {
        super(properties);
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Off-hand uses pass, so one click is not handled twice.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }

        ItemStack stack = player.m_21120_(hand);
        if (!stack.m_150930_(Items.f_41830_) && !stack.m_150930_(Items.f_41831_)) {
            return InteractionResult.PASS;
        }

        // Only the server changes the block and uses up one item, and no item is used when the
        // player's instant-build ability is set. The returned result still depends on which side
        // is running, as the library's sided success does.
        if (!level.f_46443_) {
            level.m_7731_(pos, IC2Registries.REINFORCED_STONE.get().m_49966_(), Block.UPDATE_ALL);
            if (!player.m_150110_().f_35937_) {
                stack.m_41774_(1);
            }
        }

        return InteractionResult.m_19078_(level.f_46443_);
    }

    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        tryHarden(level, pos);
    }

    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        tryHarden(level, pos);
    }

    public VoxelShape m_7947_(BlockState state, BlockGetter level, BlockPos pos) {
        return Shapes.m_83040_();
    }

    protected void tryHarden(ServerLevel level, BlockPos pos) {
        // Light times 6 is compared with a random 0–999: light 15 gives 90, a 91 in 1000 chance,
        // and darkness still gives 1 in 1000.
        if (level.m_46803_(pos) * 6 >= level.f_46441_.m_188503_(HARDENING_RETRY_DELAY)) {
            level.m_7731_(pos, IC2Registries.REINFORCED_STONE.get().m_49966_(), Block.UPDATE_ALL);
            return;
        }

        // On failure another tick is scheduled 1000 ticks later, since the same constant serves as
        // both the random bound and the delay.
        level.m_186460_(pos, this, HARDENING_RETRY_DELAY);
    }
}

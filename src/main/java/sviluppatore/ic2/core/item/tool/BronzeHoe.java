/*
 * Item that, when used on one of the four blocks listed in isTillable, replaces it with the
 * default state of Blocks.f_50093_ and wears the stack by one. m_6225_ first checks the player,
 * the stack and m_36204_ for the clicked position and face. It then requires a face other than
 * DOWN and a passing check on the block above. Both sides play the sound, but only the server sets
 * the block and calls damage. Repair accepts items tagged forge:ingots/bronze.
 */
package sviluppatore.ic2.core.item.tool;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

public class BronzeHoe extends Item {

    public static final int MAX_DAMAGE = 250;
    private static final TagKey<Item> BRONZE_INGOTS = TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("forge", "ingots/bronze"));

    public BronzeHoe(final Item.Properties props) {
        // MAX_DAMAGE (250) is applied to the properties through m_41503_ before the Item is
        // constructed.
        super(props.m_41503_(MAX_DAMAGE));
    }

    @Override
    public InteractionResult m_6225_(final UseOnContext itemUseContext) {
        ItemStack stack = itemUseContext.m_43722_();
        Player player = itemUseContext.m_43723_();
        
        // A null player from the context, a stack of another item or a failed m_36204_ check all
        // fall through to PASS.
        if (player != null &&
            stack.m_150930_(this) &&
            player.m_36204_(itemUseContext.m_8083_(), itemUseContext.m_43719_(), stack)) {
            
            final Level world = itemUseContext.m_43725_();
            final BlockPos blockPos = itemUseContext.m_8083_();
            final BlockState blockState = world.m_8055_(blockPos);
            
            // Clicking the underside is rejected, and m_46859_ must hold for the position directly
            // above the clicked block.
            if (itemUseContext.m_43719_() != Direction.DOWN &&
                world.m_46859_(blockPos.m_7494_()) &&
                isTillable(blockState)) {
                BlockState farmTerrain = Blocks.f_50093_.m_49966_();
                // The sound is taken from the new state, not the clicked one. Volume becomes (v +
                // 1) / 2 and pitch is scaled by 0.8, so v = 1.0 stays 1.0 and pitch 1.0 becomes
                // 0.8.
                SoundType soundType = farmTerrain.getSoundType(world, blockPos, player);
                world.m_5594_(player, blockPos, soundType.m_56776_(), SoundSource.BLOCKS,
                    (soundType.m_56773_() + 1.0F) / 2.0F, soundType.m_56774_() * 0.8F);
                
                // Only the server (f_46443_ false) writes the block and wears the stack, so the
                // client side plays the sound without applying damage a second time.
                if (!world.f_46443_) {
                    world.m_7731_(blockPos, farmTerrain, Block.UPDATE_ALL);
                    damage(stack, player, itemUseContext.m_43724_());
                }
                
                // The result is derived from f_46443_, so the same call yields a different
                // InteractionResult on each side.
                return InteractionResult.m_19078_(world.f_46443_);
            }
            
            return InteractionResult.PASS;
        }
        
        return InteractionResult.PASS;
    }

    @Override
    public boolean m_6832_(final ItemStack toRepair, final ItemStack repair) {
        return toRepair.m_150930_(this) &&
            repair.m_204117_(BRONZE_INGOTS);
    }

    /**
     * These are exact block matches with no tags consulted, so blocks outside these four are never
     * converted here.
     */
    protected static boolean isTillable(final BlockState blockState) {
        return blockState.m_60713_(Blocks.f_50440_)
            || blockState.m_60713_(Blocks.f_50493_)
            || blockState.m_60713_(Blocks.f_50546_)
            || blockState.m_60713_(Blocks.f_50599_);
    }

    protected static void damage(final ItemStack stack, final Player player, final InteractionHand hand) {
        // Nothing happens when m_150110_().f_35937_ is set or m_41763_ is false. A ServerPlayer is
        // passed to m_220157_ when the player is one; otherwise null is passed.
        if (!player.m_150110_().f_35937_ && stack.m_41763_()) {
            ServerPlayer sp = player instanceof ServerPlayer serverPlayer ? serverPlayer : null;
            stack.m_220157_(1, player.m_9236_().m_213780_(), sp);
            // While m_41773_ stays below m_41776_ nothing more happens. Once it reaches it one item is
            // removed, the hand callback runs, and any item left is reset to 0.
            if (stack.m_41773_() < stack.m_41776_()) {
                return;
            }
            
            stack.m_41774_(1);
            player.m_21190_(hand);
            
            if (!stack.m_41619_())
                stack.m_41721_(0);
        }
    }
}

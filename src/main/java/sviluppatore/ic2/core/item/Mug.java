/*
 * Fills a mug from a barrel when the player clicks the barrel's tap side. The server drains one
 * unit and hands over a filled mug that carries a value computed from the barrel's contents.
 */
package sviluppatore.ic2.core.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import sviluppatore.ic2.core.block.BarrelBE;
import sviluppatore.ic2.core.block.BarrelBlock;
import sviluppatore.ic2.core.init.IC2Registries;

public class Mug extends Item {

    /**
     * Limits the mug to a stack size of one.
     */
    public Mug(Item.Properties properties) {
        super(properties.m_41487_(1));
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        BlockState state = level.m_8055_(context.m_8083_());
        // Only a barrel clicked on the face matching its TAP_SIDE property counts; any other click
        // passes.
        if (!state.m_60713_(IC2Registries.BARREL.get())) {
            return InteractionResult.PASS;
        } else if (state.m_61143_(BarrelBlock.TAP_SIDE).getDirection() != context.m_43719_()) {
            return InteractionResult.PASS;
        }
        if (level.f_46443_) {
            // The client reports success for hand feedback without touching the barrel.
            return InteractionResult.SUCCESS;
        }
        Player player = context.m_43723_();
        if (player == null) {
            return InteractionResult.PASS;
        }
        BlockEntity blockEntity = level.m_7702_(context.m_8083_());
        if (blockEntity instanceof BarrelBE barrel) {
            // The value is computed before draining, so it reflects the contents as they were when
            // the mug was filled.
            int value = barrel.calculateMetaValue();
            if (!barrel.drainLiquid(1)) {
                return InteractionResult.PASS;
            }
            ItemStack filled = new ItemStack(IC2Registries.MUG_BOOZE.get());
            // The computed value is written onto the filled mug stack.
            filled.m_41721_(value);
            ItemStack empty = context.m_43722_();
            // With more than one mug held, one is taken off the stack. The filled mug goes into
            // the inventory, or is dropped if the inventory is full. Otherwise the held stack is
            // replaced in the same hand.
            if (empty.m_41613_() > 1) {
                empty.m_41774_(1);
                if (!player.m_150109_().m_36054_(filled)) {
                    player.m_36176_(filled, false);
                }
            } else {
                player.m_21008_(context.m_43724_(), filled);
            }
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }
}

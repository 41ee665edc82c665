/*
 * Turns a booze-filled barrel item back into a barrel block. The stack's damage value carries the
 * contents: the display name reads them through BoozeMug, and placement copies them into the new
 * BarrelBE. Placement only works by clicking a scaffold whose STRENGTH is below 5, which is
 * replaced in place.
 */
package sviluppatore.ic2.core.item.block;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import sviluppatore.ic2.core.block.BarrelBE;
import sviluppatore.ic2.core.block.BarrelBlock;
import sviluppatore.ic2.core.block.ScaffoldBlock;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.BoozeMug;

public class Barrel extends Item {
    public Barrel(Properties properties) {
        // Each stack holds only one barrel, because a stack's damage value stands for one barrel's
        // contents.
        super(properties.m_41487_(1));
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // An amount of zero or less counts as an empty barrel, which gets the plain item name
        // instead of the amount-prefixed one.
        int fluid = BoozeMug.getAmountOfValue(stack.m_41773_());
        return fluid > 0 ? Component.m_237113_(Integer.toString(fluid)).m_7220_(Component.m_237115_("ic2.item.LBoozeBarrel")) : Component.m_237115_("item.ic2.barrel");
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        BlockState placedBlockState = level.m_8055_(context.m_8083_());

        // Anything other than a scaffold, or a scaffold at strength 5 or more, passes so other
        // handlers can run.
        if (!placedBlockState.m_60713_(IC2Registries.SCAFFOLD.get()) || placedBlockState.m_61143_(ScaffoldBlock.STRENGTH) >= 5) {
            return InteractionResult.PASS;
        }

        // The client reports success at once; only the server replaces the block and copies the
        // data.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }

        // Flag 3 both updates neighbours and sends the change to clients; if the block cannot be
        // set, nothing is consumed.
        if (!level.m_7731_(context.m_8083_(), ((BarrelBlock) IC2Registries.BARREL.get()).m_49966_(), 3)) {
            return InteractionResult.PASS;
        }

        BlockEntity tile = level.m_7702_(context.m_8083_());

        if (tile instanceof BarrelBE barrel) {
            // The whole damage value is copied, so the block entity starts with the contents the
            // item showed.
            barrel.set(context.m_43722_().m_41773_());
            // With no player the item is still consumed; only creative players keep it.
            if (context.m_43723_() == null || !context.m_43723_().m_150110_().f_35937_) {
                context.m_43722_().m_41774_(1);
            }

            return InteractionResult.CONSUME;
        }

        return InteractionResult.FAIL;
    }
}

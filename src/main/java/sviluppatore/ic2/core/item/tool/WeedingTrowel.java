/*
 * Clears weeds from a crop block, dropping them as weed items, through the item's first-use hook.
 * Only the server changes anything, and the trowel stacks to one.
 */
package sviluppatore.ic2.core.item.tool;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import sviluppatore.ic2.core.crop.CropBE;
import sviluppatore.ic2.core.crop.Crops;
import sviluppatore.ic2.core.init.IC2Registries;

public class WeedingTrowel extends Item {

    public WeedingTrowel(Item.Properties properties) {
        super(properties.m_41487_(1));
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack pStack, UseOnContext context) {
        Level world = context.m_43725_();
        // The client always passes, so items drop and crop state changes on the server alone.
        if (world.f_46443_) {
            return InteractionResult.PASS;
        } else if (world.m_7702_(context.m_8083_()) instanceof CropBE te) {
            // A crop that is itself weed drops as many weeds as its size (size 3 gives 3), then
            // resets. Any other crop drops its visual weed level as weeds and has that level
            // zeroed. A level of 0 or less passes.
            if (te.getCrop() == Crops.weed) {
                Block.m_49840_(world, context.m_8083_(), new ItemStack(IC2Registries.WEED.get(), te.getSize()));
                te.reset();
                return InteractionResult.SUCCESS;
            } else {
                int weedLevel = te.getVisualWeedLevel();
                if (weedLevel <= 0) {
                    return InteractionResult.PASS;
                } else {
                    Block.m_49840_(world, context.m_8083_(), new ItemStack(IC2Registries.WEED.get(), weedLevel));
                    te.setVisualWeedLevel(0);
                    return InteractionResult.SUCCESS;
                }
            }
        } else {
            return InteractionResult.PASS;
        }
    }

}

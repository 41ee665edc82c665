/*
 * Block item that adds two grey lines to its tooltip after the default ones: a fixed storage
 * summary with 512 and "4m", and the energy stored in the stack's "energy" tag.
 */
package sviluppatore.ic2.core.block.wiring;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

public class MFE extends BlockItem {

    public MFE(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);

        tooltip.add(Component.m_237110_("ic2.tooltip.storage.summary", 512, "4m")
                .m_130940_(ChatFormatting.GRAY));

        // Stacks without a tag show 0 stored energy.
        int energy = stack.m_41782_() ? stack.m_41783_().m_128451_("energy") : 0;

        tooltip.add(Component.m_237110_("ic2.tooltip.storage.stored", energy)
                .m_130940_(ChatFormatting.GRAY));
    }

}

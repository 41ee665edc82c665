/*
 * Extends a block item's tooltip with a fixed summary line carrying 2048 and "40m", followed by
 * the stored energy read from the stack's "energy" tag entry.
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

public class MFSU extends BlockItem {
    public MFSU(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // The summary values are constants and are not read from the stack or from any block
        // entity.
        tooltip.add(Component.m_237110_("ic2.tooltip.storage.summary", 2048, "40m").m_130940_(ChatFormatting.GRAY));
        // The energy stays 0 when the stack has no tag, so such a stack shows 0 stored.
        int energy = 0;
        if (stack.m_41782_()) {
            energy = stack.m_41783_().m_128451_("energy");
        }
        tooltip.add(Component.m_237110_("ic2.tooltip.storage.stored", energy).m_130940_(ChatFormatting.GRAY));
    }
}

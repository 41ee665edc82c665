/*
 * Item form of the BatBox block: after the inherited tooltip lines it adds a gray summary line
 * built from the fixed values 32 and "40k", then a gray line showing the energy stored on this
 * particular stack.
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

public class BatBox extends BlockItem {
    public BatBox(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237110_("ic2.tooltip.storage.summary", 32, "40k").m_130940_(ChatFormatting.GRAY));
        // A stack with no tag reports 0 stored; otherwise the int under "energy" in its tag is
        // shown.
        int storedEnergy = stack.m_41782_() ? stack.m_41783_().m_128451_("energy") : 0;
        tooltip.add(Component.m_237110_("ic2.tooltip.storage.stored", storedEnergy).m_130940_(ChatFormatting.GRAY));
    }
}

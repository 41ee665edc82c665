/*
 * A block item that adds two gray tooltip lines: one from the vent key with arguments 2 and 4, and
 * an input line whose limit comes from EnergyTier.getForgeTransferLimit(3).
 */
package sviluppatore.ic2.core.block.machine;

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

import sviluppatore.ic2.core.energy.EnergyTier;

public class Condenser extends BlockItem {

    public Condenser(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237110_("ic2.tooltip.machine.vent", 2, 4).m_130940_(ChatFormatting.GRAY));
        // The tier number 3 is passed in, and the value that is returned fills the translation
        // argument.
        tooltip.add(Component.m_237110_("ic2.tooltip.machine.input", EnergyTier.getForgeTransferLimit(3)).m_130940_(ChatFormatting.GRAY));
    }
}

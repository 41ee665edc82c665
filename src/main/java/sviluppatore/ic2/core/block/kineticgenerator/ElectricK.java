/*
 * Block item for the electric kinetic generator that adds two grey tooltip lines after the base
 * tooltip.
 */
package sviluppatore.ic2.core.block.kineticgenerator;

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

public class ElectricK extends BlockItem {
    public ElectricK(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // The first line gives the fixed "0-1000" range under the ku.max key, the same bound
        // ElectricKMu.getMaxKUForGUI returns.
        tooltip.add(Component.m_237110_("ic2.tooltip.power_output.ku.max", "0-1000").m_130940_(ChatFormatting.GRAY));
        // The second line fills the machine translation with 250 and
        // EnergyTier.getForgeTransferLimit(4).
        tooltip.add(Component.m_237110_("ic2.tooltip.machine.electric_kinetic",
                250,
                EnergyTier.getForgeTransferLimit(4)
        ).m_130940_(ChatFormatting.GRAY));
    }
}

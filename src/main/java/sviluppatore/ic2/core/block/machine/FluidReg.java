/*
 * Block item that appends two gray lines after the default tooltip: a translated output
 * description and a translated cost line.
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

public class FluidReg extends BlockItem {

    public FluidReg(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237115_("ic2.tooltip.fluid_reg.output").m_130940_(ChatFormatting.GRAY));
        // The cost translation receives its arguments in order: first 10, then the value
        // EnergyTier.getForgeTransferLimit returns for 4.
        tooltip.add(Component.m_237110_("ic2.tooltip.machine.cost",
                        10,
                        EnergyTier.getForgeTransferLimit(4))
                .m_130940_(ChatFormatting.GRAY));
    }
}

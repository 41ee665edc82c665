/*
 * Item form of the tesla coil block: besides the inherited tooltip it adds two grey lines, one
 * pairing 1 damage with TeslaCoilBE.ENERGY_PER_DAMAGE energy and one giving the input limit
 * EnergyTier reports for TeslaCoilBE.ENERGY_TIER, so the text follows the block entity's
 * constants.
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

public class TeslaCoil extends BlockItem {
    public TeslaCoil(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The parent's tooltip lines come first, and the two coil lines are appended after them.
        super.m_7373_(stack, level, tooltip, flag);

        // The arguments 1 and 400 match serverTick, which spends 400 stored energy for each point
        // of damage.
        tooltip.add(Component.m_237110_("ic2.tooltip.machine.tesla", 1, TeslaCoilBE.ENERGY_PER_DAMAGE).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("ic2.tooltip.machine.input", EnergyTier.getForgeTransferLimit(TeslaCoilBE.ENERGY_TIER)).m_130940_(ChatFormatting.GRAY));
    }
}

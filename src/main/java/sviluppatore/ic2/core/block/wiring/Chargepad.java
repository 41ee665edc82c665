/*
 * Block item for a chargepad that adds two gray tooltip lines: the block's output with its
 * capacity shortened by formatCapacity, and the energy stored in the stack's "energy" tag.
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

/**
 * Block item for the chargepad that shows its output, capacity and stored energy in the tooltip.
 */
public class Chargepad extends BlockItem {
    public Chargepad(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltipLines, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltipLines, flag);
        // The cast requires this item to be registered for a ChargepadBlock.
        ChargepadBlock block = (ChargepadBlock) m_40614_();
        tooltipLines.add(Component.m_237110_(
                "ic2.tooltip.storage.summary",
                block.getOutput(),
                formatCapacity(block.getMaxStorage())
            )
            .m_130940_(ChatFormatting.GRAY));
        // A stack without a tag shows 0 stored.
        double storedEnergy = stack.m_41782_() ? stack.m_41783_().m_128459_("energy") : 0.0;
        // Clamps to an int: zero or negative gives 0, values at or above Integer.MAX_VALUE give
        // that maximum, others truncate, so 1234.9 shows 1234.
        int stored = storedEnergy <= 0.0
            ? 0
            : storedEnergy >= (double) Integer.MAX_VALUE
                ? Integer.MAX_VALUE
                : (int) storedEnergy;
        tooltipLines.add(Component.m_237110_("ic2.tooltip.storage.stored", stored)
            .m_130940_(ChatFormatting.GRAY));
    }

    /**
     * Shortens only exact multiples: 2000000 gives "2m", 40000 gives "40k", 1500 stays "1500".
     */
    protected static String formatCapacity(int capacity) {
        if (capacity >= 1000000 && capacity % 1000000 == 0) {
            return capacity / 1000000 + "m";
        }
        if (capacity >= 1000 && capacity % 1000 == 0) {
            return capacity / 1000 + "k";
        }
        return Integer.toString(capacity);
    }
}

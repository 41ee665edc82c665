/*
 * Item form of the advanced miner block. It appends two gray tooltip lines after the standard
 * ones: a cost line built from 512 and EnergyTier's transfer limit for tier 3, and the energy
 * stored in the stack's tag.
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

public class AdvMiner extends BlockItem {
    public AdvMiner(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);

        tooltip.add(Component.m_237110_(
                "ic2.tooltip.machine.cost",
                512,
                EnergyTier.getForgeTransferLimit(3)
        ).m_130940_(ChatFormatting.GRAY));

        // A stack without a tag shows 0. Otherwise the double under "energy" is floored, so 1234.9
        // shows as 1234. Values beyond int range saturate at Integer.MAX_VALUE through the
        // narrowing cast.
        int storedEnergy = stack.m_41782_() ? (int)Math.floor(stack.m_41783_().m_128459_("energy")) : 0;
        // 显示已存储能量
        tooltip.add(Component.m_237110_("ic2.tooltip.storage.stored",storedEnergy).m_130940_(ChatFormatting.GRAY));
    }
}

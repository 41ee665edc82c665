/*
 * Block item for the heat generators. Its tooltip always adds a gray line with the maximum heat
 * output and, when a power string was given, a second gray line with the maximum FE.
 */
package sviluppatore.ic2.core.block.heatgenerator;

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

public class HeatGen extends BlockItem {
    protected String output;
    protected String power;

    public HeatGen(Block block, Item.Properties properties, String output) {
        // Passing null for power means the tooltip shows only the heat line.
        this(block, properties, output, null);
    }

    public HeatGen(Block block, Item.Properties properties, String output, @Nullable String power) {
        super(block, properties);
        this.output = output;
        this.power = power;
    }

    /**
     * The vanilla tooltip lines come first. Each value goes in unchanged as the argument of its
     * translation key.
     */
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237110_("ic2.tooltip.power_output.hu.max", new Object[]{this.output}).m_130940_(ChatFormatting.GRAY));
        if (this.power != null) {
            tooltip.add(Component.m_237110_("ic2.tooltip.power.fe.max", new Object[]{this.power}).m_130940_(ChatFormatting.GRAY));
        }

    }
}

// Stand-in for the host's (Minecraft) class net.minecraft.world.item.DyeItem: only what the mod calls.
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class DyeItem extends Item {
    private static final Map<DyeColor, DyeItem> BY_COLOR = new EnumMap<>(DyeColor.class);

    protected final DyeColor dyeColor;

    public DyeItem(DyeColor color, Properties props) {
        super(props);
        this.dyeColor = color;
        BY_COLOR.putIfAbsent(color, this);
    }

    /** byColor: the dye item of that colour, registered as minecraft:<colour>_dye on first use. */
    public static synchronized DyeItem m_41082_(DyeColor color) {
        DyeItem item = BY_COLOR.get(color);
        if (item == null) {
            item = new DyeItem(color, new Properties());
            Registry.m_122965_(BuiltInRegistries.f_257033_, new ResourceLocation("minecraft", color.m_7912_() + "_dye"), item);
        }
        return item;
    }
}

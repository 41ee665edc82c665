package sviluppatore.ic2.core.item.tool;

import net.minecraft.world.item.ItemStack;

import sviluppatore.ic2.core.item.GradualInt;
import sviluppatore.ic2.core.item.ILathe;

/**
 * The turning tool of the lathe. It is harder than both turning blanks, so it cuts wood and iron,
 * and is used up after MAX_CUSTOM_DAMAGE cuts.
 */
public class LatheTool extends GradualInt implements ILathe.ILatheTool {
    public static final int MAX_CUSTOM_DAMAGE = 50;
    public static final int HARDNESS = 3;

    public LatheTool(Properties properties) {
        super(properties, MAX_CUSTOM_DAMAGE);
    }

    @Override
    public int getHardness(ItemStack stack) {
        return HARDNESS;
    }
}

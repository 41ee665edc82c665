package sviluppatore.ic2.core.slot;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.SlotItemHandler;

/**
 * A machine output slot: the menu puts nothing in, so items can only be taken out.
 */
public class SlotOutput extends SlotItemHandler {
    public SlotOutput(IItemHandler handler, int index, int x, int y) {
        super(handler, index, x, y);
    }

    @Override
    public boolean m_5857_(ItemStack stack) {
        return false;
    }
}

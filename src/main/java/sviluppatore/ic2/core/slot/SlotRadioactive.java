package sviluppatore.ic2.core.slot;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * A containment box slot: takes what the container accepts for this index (radioactive items).
 */
public class SlotRadioactive extends Slot {
    protected final int index;

    public SlotRadioactive(Container container, int index, int x, int y) {
        super(container, index, x, y);
        this.index = index;
    }

    @Override
    public boolean m_5857_(ItemStack stack) {
        return this.f_40218_.m_7013_(this.index, stack);
    }
}

/*
 * Item-handler slot over an InvSlotUpgrade that keeps its own reference to that inventory so that,
 * after the base m_6654_ handling, it can ask the inventory to refreshContents.
 */
package sviluppatore.ic2.core.block.invslot;

import net.minecraftforge.items.SlotItemHandler;

public class UpgradeSlotItemHandler extends SlotItemHandler {
    protected final InvSlotUpgrade upgradeSlot;

    public UpgradeSlotItemHandler(InvSlotUpgrade upgradeSlot, int index, int xPosition, int yPosition) {
        super(upgradeSlot, index, xPosition, yPosition);
        this.upgradeSlot = upgradeSlot;
    }

    @Override
    public void m_6654_() {
        super.m_6654_();
        this.upgradeSlot.refreshContents();
    }
}

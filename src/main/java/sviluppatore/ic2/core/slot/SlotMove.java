package sviluppatore.ic2.core.slot;

import java.util.List;

import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Shift-click moves into machine slots. Unlike the menu's own move, a slot is only used if it
 * accepts the stack (m_5857_), when merging too, so output slots and slots meant for other items
 * are skipped; each slot takes at most its limit for the stack (m_5866_).
 */
public class SlotMove {
    protected SlotMove() {
    }

    /**
     * Moves from stack (which shrinks) into slots start to endExclusive: first onto matching
     * stacks, then into empty slots. True if anything moved.
     */
    public static boolean transfer(List<Slot> slots, ItemStack stack, int start, int endExclusive, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2; pass++) {
            for (int i = reverse ? endExclusive - 1 : start; !stack.m_41619_() && (reverse ? i >= start : i < endExclusive); i += reverse ? -1 : 1) {
                Slot slot = slots.get(i);
                ItemStack target = slot.m_7993_();
                // Pass 0 merges onto equal stacks, pass 1 fills empty slots.
                if (pass == 0 ? target.m_41619_() || !ItemStack.m_150942_(stack, target) : !target.m_41619_()) {
                    continue;
                }
                if (!slot.m_5857_(stack)) {
                    continue;
                }
                int count = Math.min(stack.m_41613_(), slot.m_5866_(stack) - target.m_41613_());
                if (count <= 0) {
                    continue;
                }
                ItemStack placed = stack.m_255036_(target.m_41613_() + count);
                stack.m_41774_(count);
                // Set through the slot so an item handler behind it is told of the change.
                slot.m_5852_(placed);
                moved = true;
            }
        }
        return moved;
    }
}

// Stand-in for the host's (Minecraft) class net.minecraft.world.inventory.AbstractContainerMenu: only what the mod calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    /** slots */
    public final NonNullList<Slot> f_38839_ = NonNullList.m_122779_();
    private final List<ContainerData> dataSlots = new ArrayList<>();
    private final MenuType<?> menuType;
    public final int f_38840_;
    private ItemStack carried = ItemStack.f_41583_;
    /** Host side: the client's copy of this menu, kept in step by broadcastChanges (slots and data), as the game's packets do. */
    public AbstractContainerMenu clientCopy;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    /** getType (host side: the client menu is built from it) */
    public MenuType<?> m_6772_() {
        return menuType;
    }

    /** addSlot: appended, so its menu index is the slot count before. */
    protected Slot m_38897_(Slot slot) {
        f_38839_.add(slot);
        return slot;
    }

    /** addDataSlots */
    protected void m_38884_(ContainerData data) {
        dataSlots.add(data);
    }

    /** quickMoveStack */
    public abstract ItemStack m_7648_(Player player, int index);

    /** stillValid */
    public abstract boolean m_6875_(Player player);

    /** clickMenuButton */
    public boolean m_6366_(Player player, int id) {
        return false;
    }

    /** getCarried */
    public ItemStack m_142621_() {
        return carried;
    }

    /** setCarried */
    public void m_142503_(ItemStack stack) {
        carried = stack;
    }

    /** broadcastChanges: menus share their objects in this process, so there is nothing to send. */
    public void m_38946_() {
        if (clientCopy == null) return;
        for (int i = 0; i < f_38839_.size() && i < clientCopy.f_38839_.size(); i++) {
            ItemStack stack = f_38839_.get(i).m_7993_();
            ItemStack shown = clientCopy.f_38839_.get(i).m_7993_();
            if (!ItemStack.m_150942_(stack, shown) || stack.m_41613_() != shown.m_41613_()) clientCopy.f_38839_.get(i).m_5852_(stack.m_41777_());
        }
        for (int d = 0; d < dataSlots.size() && d < clientCopy.dataSlots.size(); d++) {
            ContainerData from = dataSlots.get(d), to = clientCopy.dataSlots.get(d);
            for (int i = 0; i < from.m_6499_() && i < to.m_6499_(); i++) to.m_8050_(i, from.m_6413_(i));
        }
    }

    /** removed: a stack still carried goes back to the player (dropped when it does not fit). */
    public void m_6877_(Player player) {
        if (!carried.m_41619_()) {
            if (!player.m_150109_().m_36054_(carried)) player.m_36176_(carried, false);
            carried = ItemStack.f_41583_;
        }
    }

    /**
     * clicked: PICKUP picks up, places, swaps or (slot -999) drops the carried stack, button 1 for half or one;
     * QUICK_MOVE runs quickMoveStack while it keeps moving the same item out of the slot; other kinds do nothing here.
     */
    public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
        if (clickType == ClickType.QUICK_MOVE) {
            if (slotId < 0 || slotId >= f_38839_.size()) return;
            Slot slot = f_38839_.get(slotId);
            int before = slot.m_7993_().m_41613_();
            for (ItemStack moved = m_7648_(player, slotId); !moved.m_41619_() && ItemStack.m_150942_(slot.m_7993_(), moved)
                    && slot.m_7993_().m_41613_() < before; moved = m_7648_(player, slotId)) {
                before = slot.m_7993_().m_41613_();
            }
            return;
        }
        if (clickType != ClickType.PICKUP || (button != 0 && button != 1)) return;
        if (slotId == -999) {
            if (carried.m_41619_()) return;
            player.m_36176_(button == 0 ? carried : split(carried, 1), true);
            if (button == 0) carried = ItemStack.f_41583_;
            return;
        }
        if (slotId < 0 || slotId >= f_38839_.size()) return;
        Slot slot = f_38839_.get(slotId);
        ItemStack inSlot = slot.m_7993_();
        if (inSlot.m_41619_()) {
            if (!carried.m_41619_() && slot.m_5857_(carried)) {
                int count = Math.min(button == 0 ? carried.m_41613_() : 1, slot.m_5866_(carried));
                slot.m_5852_(split(carried, count));
            }
        } else if (slot.m_8010_(player)) {
            if (carried.m_41619_()) {
                int count = button == 0 ? inSlot.m_41613_() : (inSlot.m_41613_() + 1) / 2;
                ItemStack taken = slot.m_6201_(count);
                carried = taken;
                slot.m_142406_(player, taken);
            } else if (slot.m_5857_(carried)) {
                if (ItemStack.m_150942_(inSlot, carried)) {
                    int count = Math.min(button == 0 ? carried.m_41613_() : 1, slot.m_5866_(carried) - inSlot.m_41613_());
                    if (count > 0) {
                        inSlot.m_41769_(count);
                        carried.m_41774_(count);
                        slot.m_6654_();
                    }
                } else if (carried.m_41613_() <= slot.m_5866_(carried)) {
                    slot.m_5852_(carried);
                    carried = inSlot;
                }
            }
        }
        if (carried.m_41619_()) carried = ItemStack.f_41583_;
    }

    /**
     * moveItemStackTo: merges the stack into matching stacks of slots start..end-1 (backwards when reverse),
     * then into empty slots that accept it; shrinks the given stack and returns whether anything moved.
     */
    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.m_41741_() > 1) {
            for (int i = reverse ? end - 1 : start; !stack.m_41619_() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = f_38839_.get(i);
                ItemStack target = slot.m_7993_();
                if (target.m_41619_() || !ItemStack.m_150942_(stack, target)) continue;
                int max = Math.min(slot.m_5866_(stack), stack.m_41741_());
                int add = Math.min(stack.m_41613_(), max - target.m_41613_());
                if (add > 0) {
                    target.m_41769_(add);
                    stack.m_41774_(add);
                    slot.m_6654_();
                    moved = true;
                }
            }
        }
        for (int i = reverse ? end - 1 : start; !stack.m_41619_() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
            Slot slot = f_38839_.get(i);
            if (!slot.m_7993_().m_41619_() || !slot.m_5857_(stack)) continue;
            int count = Math.min(stack.m_41613_(), slot.m_5866_(stack));
            if (count <= 0) continue;
            slot.m_5852_(split(stack, count));
            slot.m_6654_();
            moved = true;
            break;
        }
        return moved;
    }

    private static ItemStack split(ItemStack stack, int count) {
        ItemStack part = stack.m_255036_(count);
        stack.m_41774_(count);
        return part;
    }
}

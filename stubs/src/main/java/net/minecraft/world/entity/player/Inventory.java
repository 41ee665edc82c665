// Stand-in for the host's (Minecraft) class net.minecraft.world.entity.player.Inventory: only what the mod calls.
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;

/** Slots 0..35 main (0..8 hotbar), 36..39 armour (feet to head), 40 offhand. */
public class Inventory implements Container {
    /** items */
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    final NonNullList<ItemStack> armor = NonNullList.m_122780_(4, ItemStack.f_41583_);
    final NonNullList<ItemStack> offhand = NonNullList.m_122780_(1, ItemStack.f_41583_);
    /** selected hotbar slot */
    public int f_35977_;
    /** player */
    public final Player f_35978_;
    private final List<NonNullList<ItemStack>> compartments = List.of(f_35974_, armor, offhand);

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    /** getArmor */
    public ItemStack m_36052_(int index) {
        return armor.get(index);
    }

    /** getSlotWithRemainingSpace: a main slot holding the same item with room left, or -1. */
    public int m_36050_(ItemStack stack) {
        for (int i = 0; i < f_35974_.size(); i++) {
            ItemStack existing = f_35974_.get(i);
            if (!existing.m_41619_() && ItemStack.m_150942_(existing, stack) && existing.m_41741_() > 1
                    && existing.m_41613_() < Math.min(existing.m_41741_(), m_6893_())) return i;
        }
        return -1;
    }

    /** getFreeSlot: the first empty main slot, or -1. */
    public int m_36062_() {
        for (int i = 0; i < f_35974_.size(); i++) if (f_35974_.get(i).m_41619_()) return i;
        return -1;
    }

    /** add: merges into stacks with room, then free slots; shrinks the stack, true when all of it went in. */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        int slot;
        while (!stack.m_41619_() && (slot = m_36050_(stack)) >= 0) {
            ItemStack existing = f_35974_.get(slot);
            int add = Math.min(stack.m_41613_(), Math.min(existing.m_41741_(), m_6893_()) - existing.m_41613_());
            existing.m_41769_(add);
            stack.m_41774_(add);
        }
        while (!stack.m_41619_() && (slot = m_36062_()) >= 0) {
            int count = Math.min(stack.m_41613_(), Math.min(stack.m_41741_(), m_6893_()));
            f_35974_.set(slot, stack.m_255036_(count));
            stack.m_41774_(count);
        }
        return stack.m_41619_();
    }

    public int m_6643_() {
        return f_35974_.size() + armor.size() + offhand.size();
    }

    public boolean m_7983_() {
        for (NonNullList<ItemStack> list : compartments) for (ItemStack stack : list) if (!stack.m_41619_()) return false;
        return true;
    }

    public ItemStack m_8020_(int slot) {
        for (NonNullList<ItemStack> list : compartments) {
            // A negative slot gives the empty stack in this stub, where the game's list lookup
            // throws.
            if (slot < list.size()) return slot >= 0 ? list.get(slot) : ItemStack.f_41583_;
            slot -= list.size();
        }
        return ItemStack.f_41583_;
    }

    public ItemStack m_7407_(int slot, int amount) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) return ContainerHelper.m_18969_(list, slot, amount);
            slot -= list.size();
        }
        return ItemStack.f_41583_;
    }

    public ItemStack m_8016_(int slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) return ContainerHelper.m_18966_(list, slot);
            slot -= list.size();
        }
        return ItemStack.f_41583_;
    }

    public void m_6836_(int slot, ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) {
                list.set(slot, stack);
                return;
            }
            slot -= list.size();
        }
    }

    /**
     * Empty in this stub; the game counts each change here.
     */
    public void m_6596_() {
    }

    /**
     * Checks only for the same living player; the game checks that its owner is not removed and
     * the given player is within 8 blocks.
     */
    public boolean m_6542_(Player player) {
        return player == f_35978_ && f_35978_.m_6084_();
    }

    public void m_6211_() {
        for (NonNullList<ItemStack> list : compartments) list.clear();
    }
}

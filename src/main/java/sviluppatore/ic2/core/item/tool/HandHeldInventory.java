/*
 * Backs a slot-based container with the data of one held stack, tied to it by a numeric uid
 * written into the stack. The constructor writes the uid and loads the slots from a copy of the
 * stack's tag. Every changing container call writes all slots back through save(), which also
 * keeps the written tag as lastKnownTag. bindContainerStack swaps in a new stack and reloads only
 * when that stack's tag differs from lastKnownTag, so changes made elsewhere are picked up while
 * this inventory's own writes are not reloaded. Once invalidated, the slots stay empty and both
 * saving and rebinding do nothing.
 */
package sviluppatore.ic2.core.item.tool;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import sviluppatore.ic2.core.item.IHandheldInv;

public abstract class HandHeldInventory implements Container {
    private static final String UID_TAG = "uid";

    protected Player player;
    protected ItemStack containerStack;
    protected IHandheldInv<?> containerItem;
    protected int uid;
    protected NonNullList<ItemStack> items;
    /**
     * Copy of the stack's tag as last loaded or written here, compared against the bound stack's
     * tag to spot outside changes.
     */
    protected CompoundTag lastKnownTag;
    /**
     * Set by invalidateDetached or when save finds the container inside itself, and never cleared.
     */
    protected boolean invalidated;

    protected HandHeldInventory(Player player, IHandheldInv<?> containerItem, ItemStack containerStack, int uid, int inventorySize) {
        this.player = player;
        this.containerItem = containerItem;
        this.containerStack = containerStack;
        this.uid = uid;
        this.items = NonNullList.m_122780_(inventorySize, ItemStack.f_41583_);

        // The uid is written before loading, so lastKnownTag already holds it and a later stack
        // with the same data and uid compares equal.
        containerItem.setUid(containerStack, uid);
        loadContents(containerStack);
    }

    public Player getPlayer() {
        return this.player;
    }

    public ItemStack getContainerStack() {
        return this.containerStack;
    }

    public int getUid() {
        return this.uid;
    }

    public boolean isInvalidated() {
        return this.invalidated;
    }

    public boolean isThisContainer(ItemStack stack) {
        return this.containerItem.isSameContainer(stack, this.uid);
    }

    public void bindContainerStack(ItemStack stack) {
        // An invalidated inventory stays empty and is not bound to a stack again
        if (this.invalidated) {
            return;
        }

        this.containerStack = stack;

        // Reload the contents only when the stack's data changed outside this inventory
        CompoundTag currentTag = copyTag(stack);
        if (!currentTag.equals(this.lastKnownTag)) {
            this.items.clear();
            ContainerHelper.m_18980_(currentTag, this.items);
            this.lastKnownTag = currentTag;
        }
    }

    public void invalidateDetached() {
        if (!this.invalidated) {
            // Slots are dropped without saving, so the data already stored in the detached stack
            // is left as it was.
            this.items.clear();
            this.containerStack = ItemStack.f_41583_;
            this.invalidated = true;
        }
    }

    @Override
    public int m_6643_() {
        return this.items.size();
    }

    @Override
    public boolean m_7983_() {
        for (ItemStack stack : this.items) {
            if (!stack.m_41619_()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return this.items.get(slot);
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        // Only a non-empty removal changes the slots, so only then is the stack rewritten.
        ItemStack removed = ContainerHelper.m_18969_(this.items, slot, amount);
        if (!removed.m_41619_()) {
            save();
        }

        return removed;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        ItemStack removed = ContainerHelper.m_18966_(this.items, slot);
        if (!removed.m_41619_()) {
            save();
        }

        return removed;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        ItemStack stored = stack;
        // A stack above the per-slot limit is stored as a copy cut to that limit. For example,
        // with a limit of 64, a 70-item stack is stored as 64 and the caller's stack keeps its 70.
        if (!stored.m_41619_() && stored.m_41613_() > this.m_6893_()) {
            stored = stored.m_41777_();
            stored.m_41764_(this.m_6893_());
        }

        this.items.set(slot, stored);
        save();
    }

    @Override
    public void m_6596_() {
        save();
    }

    @Override
    public boolean m_6542_(Player player) {
        // Usable only by the opening player, only before invalidation, and only while the bound
        // stack is non-empty and still carries this uid.
        return this.player == player && !this.invalidated && !this.containerStack.m_41619_() && isThisContainer(this.containerStack);
    }

    @Override
    public void m_6211_() {
        this.items.clear();
        save();
    }

    protected void save() {
        if (this.invalidated) {
            return;
        }

        // A container placed inside itself is removed and the inventory becomes invalid
        boolean containsItself = false;
        // Each slot holding this same container is emptied before writing, so the written data
        // never holds the stack inside itself.
        for (int slot = 0; slot < this.items.size(); slot++) {
            if (this.isThisContainer(this.items.get(slot))) {
                this.items.set(slot, ItemStack.f_41583_);
                containsItself = true;
            }
        }

        // All slots are written into the stack's tag, the uid is restored and the count is forced
        // to one. The result becomes lastKnownTag, so rebinding to this stack does not reload.
        ContainerHelper.m_18973_(this.containerStack.m_41784_(), this.items);
        this.containerItem.setUid(this.containerStack, this.uid);
        this.containerStack.m_41764_(1);
        this.lastKnownTag = copyTag(this.containerStack);

        // Invalidation comes after the write, so the stack keeps its data minus the self copy
        // while this inventory goes empty.
        if (containsItself) {
            this.items.clear();
            this.invalidated = true;
        }
    }

    public static int getUid(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A stack with no tag, or a tag without the key, reads as uid 0.
        return tag == null ? 0 : tag.m_128451_(UID_TAG);
    }

    public static void setUid(ItemStack stack, int uid) {
        stack.m_41784_().m_128405_(UID_TAG, uid);
    }

    public static boolean hasUid(ItemStack stack, int uid) {
        // Null or empty stacks never match, whatever uid is asked for.
        if (stack == null || stack.m_41619_()) {
            return false;
        }

        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128451_(UID_TAG) == uid;
    }

    protected void loadContents(ItemStack stack) {
        this.items.clear();

        CompoundTag tag = copyTag(stack);
        ContainerHelper.m_18980_(tag, this.items);
        this.lastKnownTag = tag;
    }

    protected static CompoundTag copyTag(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A copy, or a new empty tag when there is none, so later edits to the stack cannot change
        // the kept snapshot.
        return tag == null ? new CompoundTag() : tag.m_6426_();
    }
}

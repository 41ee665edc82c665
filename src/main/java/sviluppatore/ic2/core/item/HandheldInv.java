/*
 * Base container menu for an inventory that lives inside an item stack the player holds. The stack
 * is found by the uid of handheldInventory rather than by a fixed slot, so it may move between the
 * cursor and inventory slots while the menu is open. The constructor stamps that uid onto the
 * stack in the source slot if needed and binds it. Validity checks, clicks and closing re-locate
 * and rebind the stack through synchronizeContainerStack; if the stack is gone, the inventory is
 * invalidated. An invalidated container is removed and dropped for a server player, and after a
 * click the menu is also closed.
 */
package sviluppatore.ic2.core.item;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.item.tool.HandHeldInventory;

public abstract class HandheldInv<T extends HandHeldInventory> extends AbstractContainerMenu {

    protected Inventory playerInventory;
    protected T handheldInventory;
    /**
     * Slot index checked at construction. The stack may move later, so lookups go through
     * findContainerStack rather than this index.
     */
    protected int initialSourceInventorySlot;

    protected HandheldInv(
            @Nullable MenuType<?> menuType,
            int containerId,
            Inventory playerInventory,
            T handheldInventory,
            int initialSourceInventorySlot
    ) {
        super(menuType, containerId);
        this.playerInventory = playerInventory;
        this.handheldInventory = handheldInventory;
        this.initialSourceInventorySlot = validateSourceInventorySlot(playerInventory, initialSourceInventorySlot);

        ItemStack sourceStack = playerInventory.m_8020_(initialSourceInventorySlot);
        // A source stack without this inventory's uid is given it, so later uid searches can find
        // it.
        if (!handheldInventory.isThisContainer(sourceStack)) {
            HandHeldInventory.setUid(sourceStack,handheldInventory.getUid());
        }
        handheldInventory.bindContainerStack(sourceStack);
    }

    protected Inventory getPlayerInventory() {
        return playerInventory;
    }

    protected T getHandHeldInventory() {
        return handheldInventory;
    }

    public int getSourceInventorySlot() {
        return initialSourceInventorySlot;
    }

    public int getUid() {
        return handheldInventory.getUid();
    }

    @Override
    public boolean m_6875_(@NotNull Player player) {
        if (player.m_150109_() != playerInventory || handheldInventory.isInvalidated()) return false;
        // Synchronizing first means a stack that has left both the cursor and the inventory
        // invalidates the inventory and fails the check before the inventory's own validity test
        // runs.
        return synchronizeContainerStack() && handheldInventory.m_6542_(player);
    }

    @Override
    public void m_150399_(
            int slotId,
            int dragType,
            @NotNull ClickType clickType,
            @NotNull Player player
    ) {
        // Refuses the click when the container stack can no longer be found, and closes the menu
        // for a server player.
        if (!synchronizeContainerStack()) {
            if (player instanceof ServerPlayer serverPlayer) {
                serverPlayer.m_6915_();
            }
            return;
        }

        // Only button 0 or 1 on slot -999, while the cursor holds this very container, counts
        // here.
        boolean attemptsToDropActiveContainer =
                slotId == -999
                        && (dragType == 0 || dragType == 1)
                        && handheldInventory.isThisContainer(m_142621_());
        if (attemptsToDropActiveContainer) {
            // The held container is about to be dropped outside the menu;
            // mark the inventory changed before vanilla handles the drop.
            handheldInventory.m_6596_();
        }

        super.m_150399_(slotId, dragType, clickType, player);

        // The vanilla click may have invalidated the inventory; if so, the container is removed,
        // dropped and the menu closed.
        if (handheldInventory.isInvalidated()) {
            ejectInvalidatedContainer(player, true);
            return;
        }

        // The stack may have moved during the click. Rebinding keeps the inventory pointed at it,
        // or the menu is closed if the stack vanished.
        if (!synchronizeContainerStack() && player instanceof ServerPlayer serverPlayer) {
            serverPlayer.m_6915_();
        }
    }

    @Override
    public void m_6877_(@NotNull Player player) {
        // Marks the inventory changed on close only while it is still bound to a stack that can be
        // found.
        if (!handheldInventory.isInvalidated() && synchronizeContainerStack()) {
            handheldInventory.m_6596_();
        }
        // Checked again because the synchronize call above may itself have invalidated the
        // inventory.
        if (handheldInventory.isInvalidated()) {
            ejectInvalidatedContainer(player, false);
        }
        super.m_6877_(player);
    }

    protected boolean synchronizeContainerStack() {
        if (handheldInventory.isInvalidated()) {
            return false;
        }
        ItemStack currentStack = findContainerStack();
        if (currentStack.m_41619_()) {
            handheldInventory.invalidateDetached();
            return false;
        }
        handheldInventory.bindContainerStack(currentStack);
        return true;
    }

    protected static int validateSourceInventorySlot(Inventory playerInventory, int initialSourceInventorySlot) {
        return initialSourceInventorySlot;
    }

    protected void ejectInvalidatedContainer(Player player, boolean closeMenu) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        ItemStack dropped = removeContainerStack();
        if (!dropped.m_41619_()) {
            serverPlayer.m_36176_(dropped.m_41777_(), false);
        }
        if (closeMenu) {
            serverPlayer.m_6915_();
        }
    }

    protected ItemStack removeContainerStack() {
        // Searches the cursor first, then each inventory slot in order, and clears the first
        // match. findContainerStack uses the same order but removes nothing.
        if (handheldInventory.isThisContainer(m_142621_())) {
            ItemStack removed = m_142621_();
            m_142503_(ItemStack.f_41583_);
            return removed;
        }
        for (int slot = 0; slot < playerInventory.m_6643_(); slot++) {
            ItemStack candidate = playerInventory.m_8020_(slot);
            if (handheldInventory.isThisContainer(candidate)) {
                playerInventory.m_6836_(slot, ItemStack.f_41583_);
                return candidate;
            }
        }
        return ItemStack.f_41583_;
    }

    protected ItemStack findContainerStack() {
        if (handheldInventory.isThisContainer(m_142621_())) {
            return m_142621_();
        }
        for (int slot = 0; slot < playerInventory.m_6643_(); slot++) {
            ItemStack candidate = playerInventory.m_8020_(slot);
            if (handheldInventory.isThisContainer(candidate)) {
                return candidate;
            }
        }
        return ItemStack.f_41583_;
    }
}

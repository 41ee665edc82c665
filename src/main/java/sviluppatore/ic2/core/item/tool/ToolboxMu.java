/*
 * Builds the menu for a handheld toolbox: nine toolbox slots, then the player's 27 inventory slots
 * and 9 hotbar slots, at menu indices 0-8, 9-35 and 36-44. Construction mirrors the scanner menu.
 * A client path reads the slot and uid from a packet, and a server path reads the uid from the
 * stack. Both reach createToolbox, which writes that uid onto the stack before fetching its
 * HandHeldToolbox. m_7648_ moves stacks between the toolbox block and the player block using those
 * index ranges.
 */
package sviluppatore.ic2.core.item.tool;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.HandheldInv;
import sviluppatore.ic2.core.item.Toolbox;
import sviluppatore.ic2.core.slot.SlotBoxable;

public class ToolboxMu extends HandheldInv<HandHeldToolbox> {
    public static final int TOOLBOX_SLOT_COUNT = 9;
    public static final int PLAYER_INVENTORY_SLOT_COUNT = 27;
    public static final int HOTBAR_SLOT_COUNT = 9;
    public static final int PLAYER_SLOT_START = 9;
    /**
     * This is an exclusive bound: 9 toolbox slots plus 36 player slots give 45.
     */
    public static final int PLAYER_SLOT_END = 45;

    public ToolboxMu(int containerId, Inventory inventory, FriendlyByteBuf packetBuffer) {
        this(containerId, inventory, readSourceInventorySlot(packetBuffer), readUid(packetBuffer));
    }

    public ToolboxMu(int uid, Inventory playerInventory, int inventorySlot) {
        // On this path, createToolbox writes the uid read from the stack back onto the same stack
        // unchanged.
        this(uid, playerInventory, inventorySlot, readUid(playerInventory, inventorySlot));
    }

    public ToolboxMu(int uid, Inventory playerInventory, int inventorySlot, int itemUid) {
        this(uid, playerInventory, createToolbox(playerInventory, inventorySlot, itemUid), inventorySlot);
    }

    public ToolboxMu(int uid, Inventory playerInventory, HandHeldToolbox toolbox, int inventorySlot) {
        super(IC2Registries.TOOLBOX_MENU.get(), uid, playerInventory, toolbox, inventorySlot);

        for(int x = 0; x < 9; ++x) {
            this.m_38897_(new SlotBoxable(toolbox, x, 8 + x * 18, 41));
        }

        for(int y = 0; y < 3; ++y) {
            for(int x = 0; x < 9; ++x) {
                // Inventory indices 9-35 fill menu slots 9-35, one 18-pixel row per y, and the
                // hotbar follows at y=142 as menu slots 36-44.
                int slot = x + y * 9 + 9;
                this.m_38897_(new Slot(playerInventory, slot, 8 + x * 18, 84 + y * 18));
            }
        }

        for(int x = 0; x < 9; ++x) {
            this.m_38897_(new Slot(playerInventory, x, 8 + x * 18, 142));
        }

    }

    public HandHeldToolbox getToolbox() {
        return this.getHandHeldInventory();
    }

    // Slots 0-8 belong to the toolbox, 9-44 to the player inventory and hotbar.
    @Override
    public ItemStack m_7648_(Player player, int slotIndex) {
        HandHeldToolbox toolbox = this.getToolbox();
        // The short-circuit order matters: synchronizeContainerStack runs only on a toolbox that
        // is not invalidated, and the bounds check guards the list lookup below.
        if (!toolbox.isInvalidated() && this.synchronizeContainerStack() && slotIndex >= 0 && slotIndex < this.f_38839_.size()) {
            Slot sourceSlot = this.f_38839_.get(slotIndex);
            if (sourceSlot.m_6657_() && sourceSlot.m_8010_(player)) {
                ItemStack sourceStack = sourceSlot.m_7993_();
                // This is taken before any move so that its count can be compared afterwards and
                // returned to the caller.
                ItemStack originalSourceStack = sourceStack.m_41777_();
                if (slotIndex < 9) {
                    if (!this.m_38903_(sourceStack, 9, 45, true)) {
                        return ItemStack.f_41583_;
                    }
                } else if (!toolbox.m_7013_(0, sourceStack) || !this.m_38903_(sourceStack, 0, 9, false)) {
                    return ItemStack.f_41583_;
                }

                if (sourceStack.m_41619_()) {
                    sourceSlot.m_5852_(ItemStack.f_41583_);
                } else {
                    sourceSlot.m_6654_();
                }

                // Equal counts mean the move changed nothing, so f_41583_ is returned. For
                // example, 64 before and 24 after differ, so m_142406_ runs and the copy with 64
                // is returned.
                if (sourceStack.m_41613_() == originalSourceStack.m_41613_()) {
                    return ItemStack.f_41583_;
                } else {
                    sourceSlot.m_142406_(player, sourceStack);
                    return originalSourceStack;
                }
            } else {
                return ItemStack.f_41583_;
            }
        } else {
            return ItemStack.f_41583_;
        }
    }

    protected static HandHeldToolbox createToolbox(Inventory playerInventory, int inventorySlot, int itemUid) {
        int selectedSlot = validateSourceInventorySlot(playerInventory, inventorySlot);
        ItemStack stack = playerInventory.m_8020_(selectedSlot);
        Toolbox toolboxItem = getToolboxItem(stack);

        // The uid is set on the stack before getInventory reads from that same stack.
        toolboxItem.setUid(stack, itemUid);

        return toolboxItem.getInventory(playerInventory.f_35978_, stack);
    }

    protected static int readSourceInventorySlot(FriendlyByteBuf packetBuffer) {
        return packetBuffer.m_130242_();
    }

    protected static int readUid(FriendlyByteBuf packetBuffer) {
        return packetBuffer.readInt();
    }

    protected static int readUid(Inventory playerInventory, int inventorySlot) {
        int selectedSlot = validateSourceInventorySlot(playerInventory, inventorySlot);
        ItemStack stack = playerInventory.m_8020_(selectedSlot);
        return getToolboxItem(stack).getUid(stack);
    }

    protected static Toolbox getToolboxItem(ItemStack stack) {
        return (Toolbox)stack.m_41720_();
    }

}

/*
 * Builds a 48-slot menu around a containment box held in the player's inventory: 12 box slots,
 * then 27 main-inventory slots, then 9 hotbar slots. The constructors chain down to the one that
 * takes a ready ContainmentBox. The other constructors get the source slot and uid from a packet
 * buffer or from the held stack, and write the uid onto that stack before the box inventory is
 * built. The transfer override moves stacks between box range 0–11 and player range 12–47. It does
 * nothing once the box is invalidated or synchronization fails.
 */
package sviluppatore.ic2.core.item.tool;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.Containment;
import sviluppatore.ic2.core.item.HandheldInv;
import sviluppatore.ic2.core.slot.SlotRadioactive;

public class ContainmentMu extends HandheldInv<ContainmentBox> {

    public static final int CONTAINMENT_SLOT_COUNT = 12;
    public static final int PLAYER_INVENTORY_SLOT_COUNT = 27;
    public static final int HOTBAR_SLOT_COUNT = 9;
    public static final int PLAYER_SLOT_START = CONTAINMENT_SLOT_COUNT;
    /**
     * Exclusive end of the player range: 12 + 27 + 9 = 48, so player slots occupy menu indices 12
     * to 47.
     */
    public static final int PLAYER_SLOT_END = PLAYER_SLOT_START + PLAYER_INVENTORY_SLOT_COUNT + HOTBAR_SLOT_COUNT;

    public ContainmentMu(int containerId, Inventory playerInventory, FriendlyByteBuf data) {
        // Java evaluates arguments left to right, so the buffer must hold the source slot before
        // the uid.
        this(containerId, playerInventory, readSourceInventorySlot(data), readUid(data));
    }

    public ContainmentMu(int containerId, Inventory playerInventory, int sourceInventorySlot) {
        // Takes the uid already stored on the held stack, and createContainmentbox then writes
        // that same value back.
        this(containerId, playerInventory, sourceInventorySlot, readUid(playerInventory, sourceInventorySlot));
    }

    public ContainmentMu(int containerId, Inventory playerInventory, int sourceInventorySlot, int uid) {
        this(containerId, playerInventory, createContainmentbox(playerInventory, sourceInventorySlot, uid), sourceInventorySlot);
    }

    public ContainmentMu(int containerId, Inventory playerInventory, ContainmentBox containmentBox, int sourceInventorySlot) {
        super(IC2Registries.CONTAINMENT_BOX_MENU.get(), containerId, playerInventory, containmentBox, sourceInventorySlot);

        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 4; column++) {
                // Box slots fill row by row, four per row: slot 6 is column 2, row 1, drawn at x
                // 53 + 36 = 89, y 19 + 18 = 37.
                int slot = column + row * 4;
                this.m_38897_(new SlotRadioactive(containmentBox, slot, 53 + column * 18, 19 + row * 18));
            }

        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 9; column++) {
                // Main rows use inventory indices 9–35 (row 0 column 0 is 9, row 2 column 8 is 35)
                // and become menu indices 12–38.
                int inventorySlot = column + row * 9 + 9;
                this.m_38897_(new Slot(playerInventory, inventorySlot, 8 + column * 18, 84 + row * 18));
            }

        // Hotbar indices 0–8 are added last, as menu indices 39–47, on one row at y 142.
        for (int column = 0; column < 9; column++)
            this.m_38897_(new Slot(playerInventory, column, 8 + column * 18, 142));
    }

    public ContainmentBox getContainmentBox() {
        return this.getHandHeldInventory();
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        ContainmentBox containmentBox = this.getContainmentBox();
        // An invalidated box, a failed synchronization or an out-of-range index returns the empty
        // stack without moving anything.
        if (containmentBox.isInvalidated() || !this.synchronizeContainerStack() || index < 0 || index >= this.f_38839_.size())
            return ItemStack.f_41583_;

        Slot source = this.f_38839_.get(index);
        if (!source.m_6657_() || !source.m_8010_(player))
            return ItemStack.f_41583_;

        ItemStack sourceStack = source.m_7993_();
        // The copy is taken before moving because sourceStack itself shrinks as items leave it,
        // and the copy's count feeds the later comparison.
        ItemStack result = sourceStack.m_41777_();
        // Box-side stacks go to player range 12–48 with the reverse flag true, and player-side
        // stacks go to box range 0–12 with it false.
        if (index < CONTAINMENT_SLOT_COUNT) {
            if (!this.m_38903_(sourceStack, PLAYER_SLOT_START, PLAYER_SLOT_END, true))
                return ItemStack.f_41583_;
        } else {
            // Acceptance is tested only against box slot 0, and that answer stands for all twelve
            // box slots.
            if (!containmentBox.m_7013_(0, sourceStack) || !this.m_38903_(sourceStack, 0, CONTAINMENT_SLOT_COUNT, false))
                return ItemStack.f_41583_;
        }

        if (sourceStack.m_41619_())
            source.m_5852_(ItemStack.f_41583_);
        else
            source.m_6654_();

        // An unchanged count means nothing moved, so the empty stack is returned instead of the
        // copy.
        if (sourceStack.m_41613_() == result.m_41613_())
            return ItemStack.f_41583_;

        source.m_142406_(player, sourceStack);
        return result;
    }

    protected static ContainmentBox createContainmentbox(Inventory playerInventory, int sourceInventorySlot, int uid) {
        int slot = validateSourceInventorySlot(playerInventory, sourceInventorySlot);
        ItemStack stack = playerInventory.m_8020_(slot);
        Containment containmentBoxItem = getContainmentBoxItem(stack);
        containmentBoxItem.setUid(stack, uid);
        return containmentBoxItem.getInventory(playerInventory.f_35978_, stack);
    }

    protected static int readSourceInventorySlot(FriendlyByteBuf data) {
        return data.m_130242_();
    }

    protected static int readUid(FriendlyByteBuf data) {
        return data.readInt();
    }

    protected static int readUid(Inventory playerInventory, int sourceInventorySlot) {
        int slot = validateSourceInventorySlot(playerInventory, sourceInventorySlot);
        ItemStack stack = playerInventory.m_8020_(slot);
        return getContainmentBoxItem(stack).getUid(stack);
    }

    protected static Containment getContainmentBoxItem(ItemStack stack) {
        // Unchecked cast: a stack whose item is not a Containment throws ClassCastException here.
        return (Containment) stack.m_41720_();
    }
}

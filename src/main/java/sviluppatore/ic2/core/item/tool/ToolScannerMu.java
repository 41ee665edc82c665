/*
 * Builds the menu for a handheld scanner held in the player's inventory, keeping the
 * HandHeldScanner and its source slot in the HandheldInv base. The constructors form one chain.
 * The client form reads a slot index and uid from a packet, and the server form reads the uid from
 * the stack itself. Both end in createScanner, which writes that uid onto the stack before asking
 * the item for its inventory. The menu shows only the player's 36 inventory and hotbar slots, and
 * scanResults is a public list of stack/integer pairs.
 */
package sviluppatore.ic2.core.item.tool;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.HandheldInv;
import sviluppatore.ic2.core.item.IHandheldInv;
import sviluppatore.ic2.core.util.Tuple;

public class ToolScannerMu extends HandheldInv<HandHeldScanner> {
    public static final int PLAYER_INVENTORY_SLOT_COUNT = 27;
    public static final int HOTBAR_SLOT_COUNT = 9;
    public static final int PLAYER_SLOT_COUNT = 36;

    public List<Tuple.T2<ItemStack, Integer>> scanResults;

    public ToolScannerMu(int containerId, Inventory inventory, FriendlyByteBuf packetBuffer) {
        // Java evaluates arguments left to right, so the slot index is taken from the buffer
        // before the uid int, and the sender must write them in that order.
        this(containerId, inventory, readSourceInventorySlot(packetBuffer), readUid(packetBuffer));
    }

    public ToolScannerMu(int uid, Inventory playerInventory, int inventorySlot) {
        this(uid, playerInventory, inventorySlot, readUid(playerInventory, inventorySlot));
    }

    public ToolScannerMu(int uid, Inventory playerInventory, int inventorySlot, int itemUid) {
        this(uid, playerInventory, createScanner(playerInventory, inventorySlot, itemUid), inventorySlot);
    }

    public ToolScannerMu(int uid, Inventory playerInventory, HandHeldScanner scanner, int inventorySlot) {
        super(IC2Registries.TOOL_SCANNER_MENU.get(), uid, playerInventory, scanner, inventorySlot);

        for(int y = 0; y < 3; ++y) {
            for(int x = 0; x < 9; ++x) {
                // Menu slots 0-26 map to inventory indices 9-35 in rows 18 pixels apart; for
                // example, y=2 and x=8 give index 35 at (152, 185). The hotbar loop below then
                // takes menu slots 27-35.
                int slot = x + y * 9 + 9;
                this.m_38897_(new Slot(playerInventory, slot, 8 + x * 18, 149 + y * 18));
            }
        }

        for(int x = 0; x < 9; ++x) {
            this.m_38897_(new Slot(playerInventory, x, 8 + x * 18, 207));
        }

    }

    public HandHeldScanner getScanner() {
        return this.getHandHeldInventory();
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Every index returns ItemStack.f_41583_ without touching any slot.
        return ItemStack.f_41583_;
    }

    protected static HandHeldScanner createScanner(Inventory playerInventory, int inventorySlot, int itemUid) {
        int selectedSlot = validateSourceInventorySlot(playerInventory, inventorySlot);
        ItemStack stack = playerInventory.m_8020_(selectedSlot);
        IHandheldInv<?> scannerItem = getScannerItem(stack);

        scannerItem.setUid(stack, itemUid);

        HandHeldInventory inventory = scannerItem.getInventory(playerInventory.f_35978_, stack);
        return (HandHeldScanner)inventory;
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
        return getScannerItem(stack).getUid(stack);
    }

    protected static IHandheldInv<?> getScannerItem(ItemStack stack) {
        return (IHandheldInv)stack.m_41720_();
    }

}

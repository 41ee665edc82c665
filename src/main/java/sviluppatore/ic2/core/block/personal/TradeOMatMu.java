/*
 * Provides the container menu for the trade block, with 36 player slots followed by four slots of
 * the block's item handler. The server builds it with ContainerData that reads stock and total
 * trade count live from TradeOMatBE. The client builds it from the open packet with a plain
 * SimpleContainerData of the same size, which the menu's data sync then fills. Each count is an
 * int split into two 16-bit halves over two data indices. Non-editing viewers get only the stock,
 * see handler slots 0 and 1 as read-only, and can use slots 2 and 3.
 */
package sviluppatore.ic2.core.block.personal;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;

import sviluppatore.ic2.core.init.IC2Registries;

public class TradeOMatMu extends AbstractContainerMenu {

    private static final int PLAYER_SLOT_COUNT = 36;

    /**
     * Menu indices 36 to 39 map to handler indices 0 to 3, because the menu slots are added in
     * that order after the player slots.
     */
    private static final int DEMAND_MENU_SLOT = PLAYER_SLOT_COUNT;
    private static final int OFFER_MENU_SLOT = PLAYER_SLOT_COUNT + 1;
    private static final int INPUT_MENU_SLOT = PLAYER_SLOT_COUNT + 2;
    private static final int OUTPUT_MENU_SLOT = PLAYER_SLOT_COUNT + 3;
    private static final int MENU_SLOT_COUNT = PLAYER_SLOT_COUNT + 4;

    /**
     * Two values hold the two halves of the stock. Editors get two more for the total trade count.
     */
    private static final int CLOSED_DATA_COUNT = 2;
    private static final int OPEN_DATA_COUNT = CLOSED_DATA_COUNT + 2;

    protected TradeOMatBE tradeOMat;
    protected boolean editable;
    protected boolean admin;
    protected ContainerData data;

    public TradeOMatMu(
            int containerId,
            Inventory inventory,
            FriendlyByteBuf buf
    ) {
        // Client path: decodes the packet, then sizes the data container from the editable flag.
        this(containerId, inventory, readClientContext(inventory, buf));
    }

    public TradeOMatMu(
            int containerId,
            Inventory inventory, TradeOMatBE tradeOMat,
            boolean editable, boolean admin
    ) {
        // Server path: the data container reads straight from the block entity.
        this(
                containerId, inventory,
                tradeOMat, editable, admin,
                createServerData(tradeOMat, editable)
        );
    }

    protected TradeOMatMu(
            int containerId,
            Inventory inventory,
            ClientContext clientContext
    ) {
        this(
                containerId, inventory,
                clientContext.tradeOMat,
                clientContext.editable,
                clientContext.admin,
                new SimpleContainerData(clientContext.editable ? OPEN_DATA_COUNT : CLOSED_DATA_COUNT)
        );
    }

    protected TradeOMatMu(
            int containerId,
            Inventory inventory,
            TradeOMatBE tradeOMat, boolean editable, boolean admin,
            ContainerData data
    ) {
        super(IC2Registries.TRADE_O_MAT_MENU.get(), containerId);

        this.tradeOMat = tradeOMat;
        this.editable = editable;
        this.admin = admin;
        this.data = data;

        int dataCount = editable ? OPEN_DATA_COUNT : CLOSED_DATA_COUNT;

        // Inventory slots.

        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 9; ++j) {
                // Slot index j + i*9 + 9 covers inventory 9 to 35 in three rows. For example, i=1,
                // j=2 gives index 20 at (44, 102).
                m_38897_(new Slot(inventory, j + i * 9 + 9, 8 + j * 18, 84 + i * 18));
            }
        }

        // Hotbar slots.

        for (int i = 0; i < 9; ++i) {
            // Hotbar indices 0 to 8 sit in one row at y 142.
            m_38897_(new Slot(inventory, i, 8 + i * 18, 142));
        }

        // Menu slots.

        if (editable) {

            m_38897_(new SlotItemHandler(tradeOMat.getInventory(), 0, 50, 19));
            m_38897_(new SlotItemHandler(tradeOMat.getInventory(), 1, 50, 53));
            m_38897_(new SlotItemHandler(tradeOMat.getInventory(), 2, 80, 19));
            m_38897_(new SlotItemHandler(tradeOMat.getInventory(), 3, 80, 53));

        } else {

            // Non-editors see handler slots 0 and 1 through ReadOnlySlot, so they cannot insert or
            // take. Slots 2 and 3 stay usable and are moved to x 143.
            m_38897_(new ReadOnlySlot(tradeOMat.getInventory(), 0, 50, 19));
            m_38897_(new ReadOnlySlot(tradeOMat.getInventory(), 1, 50, 38));
            m_38897_(new SlotItemHandler(tradeOMat.getInventory(), 2, 143, 19));
            m_38897_(new SlotItemHandler(tradeOMat.getInventory(), 3, 143, 53));
        }

        // Registers the data so its values are synced to the client menu.
        m_38884_(data);
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isAdmin() {
        return admin;
    }

    public int getStock() {

        // Rebuilds the int from two 16-bit halves. Stock 70000 is sent as 4464 at index 0 and 1 at
        // index 1, and 1<<16 | 4464 gives 70000 again. Masking keeps only the low 16 bits of each
        // synced value.
        int low = data.m_6413_(0) & 0xFFFF;
        int high = (data.m_6413_(1) & 0xFFFF) << 16;

        return high | low;
    }

    public int getTotalTradeCount() {

        // Non-editors' data has only indices 0 and 1, so 0 is returned instead of reading indices
        // 2 and 3.
        if (!editable) {
            return 0;
        }

        int low = data.m_6413_(2) & 0xFFFF;
        int high = (data.m_6413_(3) & 0xFFFF) << 16;

        return high | low;
    }

    @Override
    public boolean m_6366_(Player player, int id) {

        // Button 0 is honoured only for admins. The toggle runs only on the server, while both
        // sides return true so the click is accepted. Other ids and non-admins get false.
        if (id == 0 && admin) {

            if (!player.m_9236_().f_46443_) {
                tradeOMat.toggleInfinite(player);
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean m_6875_(Player player) {

        // The menu stays valid only while the block entity has not been removed, is in the
        // player's level, and the squared distance to the block centre is at most 64, which is
        // within 8 blocks.
        if (tradeOMat.m_58901_() || tradeOMat.m_58904_() != player.m_9236_()) {
            return false;
        }

        BlockPos pos = tradeOMat.m_58899_();
        double x = pos.m_123341_() + 0.5;
        double y = pos.m_123342_() + 0.5;
        double z = pos.m_123343_() + 0.5;

        return player.m_20275_(x, y, z) <= 64;
    }

    @Override
    public ItemStack m_7648_(Player player, int slotIndex) {

        // Only player and menu slots, indices 0 to 39, are handled.
        if (slotIndex < 0 || slotIndex >= MENU_SLOT_COUNT) {
            return ItemStack.f_41583_;
        }

        Slot slot = f_38839_.get(slotIndex);

        // Empty slots and slots that refuse pickup, which includes ReadOnlySlot, move nothing.
        if (!slot.m_6657_() || !slot.m_8010_(player)) {
            return ItemStack.f_41583_;
        }

        // Stack currently in the slot.

        ItemStack thisStack = slot.m_7993_();

        // Stack prior to the quick move.
        //
        // Used to compare against later for change detection.

        ItemStack oldStack = thisStack.m_41777_();

        // Quick move.

        if (slotIndex < PLAYER_SLOT_COUNT) {

            int oldCount = thisStack.m_41613_();

            // Player items are tried first in the range from INPUT_MENU_SLOT up to
            // OUTPUT_MENU_SLOT. For editors, any remainder is then tried across all four menu
            // slots.
            m_38903_(thisStack, INPUT_MENU_SLOT, OUTPUT_MENU_SLOT, false);

            if (editable) {

                if (!thisStack.m_41619_()) {
                    m_38903_(thisStack, DEMAND_MENU_SLOT, MENU_SLOT_COUNT, false);
                }
            }

            // Returning EMPTY when nothing moved ends the caller's repeated quick-move loop.
            if (thisStack.m_41613_() == oldCount) {
                return ItemStack.f_41583_;
            }

        } else {

            // Menu items go back into the player's slots in reverse, so the hotbar end is filled
            // first. If nothing fits, the move stops.
            if (!m_38903_(thisStack, 0, PLAYER_SLOT_COUNT, true)) {
                return ItemStack.f_41583_;
            }
        }

        // Change slot contents.

        if (thisStack.m_41619_()) {
            // An emptied slot is cleared explicitly. Otherwise the slot is only marked changed,
            // because the stack was modified in place.
            slot.m_5852_(ItemStack.f_41583_);

        } else {
            slot.m_6654_();
        }

        // Check for change.

        if (thisStack.m_41613_() == oldStack.m_41613_()) {
            // An unchanged count means nothing was moved.
            return ItemStack.f_41583_;
        }

        // Signal.

        slot.m_142406_(player, thisStack);

        // Returning the copy made before the move tells the caller that items moved, so it calls
        // again.
        return oldStack;
    }

    protected static ClientContext readClientContext(
            Inventory inventory,
            FriendlyByteBuf buf
    ) {

        // Reads in the order TradeOMatBlock writes. The block entity is looked up at that position
        // in the client player's level and cast to TradeOMatBE.
        BlockPos pos = buf.m_130135_();
        boolean editable = buf.readBoolean();
        boolean admin = buf.readBoolean();

        TradeOMatBE tradeOMat = (TradeOMatBE) inventory.f_35978_.
                m_9236_().
                m_7702_(pos);

        return new ClientContext(tradeOMat, editable, admin);
    }

    protected static ContainerData createServerData(
            TradeOMatBE tradeOMat,
            boolean editable
    ) {

        return new ContainerData() {

            @Override
            public int m_6413_(int id) {

                // Each count is split into halves: index 0 or 2 returns the low 16 bits, and index
                // 1 or 3 returns the high 16 bits via an unsigned shift. For 70000 that gives 4464
                // and 1. Other ids return 0.
                int mask = 0xFFFF;

                int shift = 16;

                // Indices 0 and 1 carry the stock, 2 and 3 the total trade count.
                int value = id < 2 ? tradeOMat.getStock() : tradeOMat.getTotalTradeCount();

                return switch (id) {

                    case 0, 2 -> value & mask;
                    case 1, 3 -> (value >>> shift) & mask;
                    default -> 0;
                };
            }


            // Writes are ignored, because every read takes its value live from the block entity.
            @Override
            public void m_8050_(int id, int value) {

            }

            @Override
            public int m_6499_() {
                // Matches the client-side SimpleContainerData size for the same editable flag.
                return editable ? OPEN_DATA_COUNT : CLOSED_DATA_COUNT;
            }
        };
    }

    /**
     * Holds the decoded packet values so one constructor argument can carry all three through the
     * delegation chain.
     */
    protected static class ClientContext {

        protected TradeOMatBE tradeOMat;
        protected boolean editable;
        protected boolean admin;

        protected ClientContext(
                TradeOMatBE tradeOMat,
                boolean editable, boolean admin
        ) {
            this.tradeOMat = tradeOMat;
            this.editable = editable;
            this.admin = admin;
        }
    }

    /**
     * A handler slot that refuses insertion and pickup, and whose removal returns an empty stack,
     * so its contents are display-only.
     */
    protected static class ReadOnlySlot extends SlotItemHandler {

        protected ReadOnlySlot(
                ItemStackHandler handler,
                int index, int xPosition, int yPosition
        ) {
            super(handler, index, xPosition, yPosition);
        }

        @Override
        public boolean m_5857_(ItemStack stack) {
            return false;
        }

        @Override
        public boolean m_8010_(Player player) {
            return false;
        }

        @Override
        public ItemStack m_6201_(int amount) {
            return ItemStack.f_41583_;
        }
    }
}

/*
 * Builds the sorter's container menu with 36 player slots, one discharge slot, three upgrade
 * slots, eleven buffer slots and 42 filter slots (seven per Direction), added in that order, which
 * the index constants mirror. The server constructor wraps the live SorterBE in a ContainerData
 * that exposes its energy as four 16-bit parts plus the default route. The buffer constructor
 * finds the block entity from a position and starts from a blank SimpleContainerData, which
 * getEnergy and getDefaultRoute decode. Filter slots hold ghost copies: clicks write a one-item
 * copy into the filter inventory, and shift-clicks never move items into or out of them.
 */
package sviluppatore.ic2.core.block.machine;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.SlotItemHandler;

import sviluppatore.ic2.core.block.invslot.UpgradeSlotItemHandler;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.upgrade.UpgradeMu;

public class SorterMu extends AbstractContainerMenu implements UpgradeMu {
    private static final int PLAYER_SLOT_COUNT = 36;
    /**
     * The discharge slot sits right after the player slots, at menu index 36.
     */
    private static final int DISCHARGE_SLOT_INDEX = PLAYER_SLOT_COUNT;
    private static final int UPGRADE_SLOT_START = DISCHARGE_SLOT_INDEX + 1;
    /**
     * The upgrades take 37..39, so the buffer starts at 40 and the filters at 40 + 11 = 51.
     */
    private static final int BUFFER_SLOT_START = UPGRADE_SLOT_START + 3;
    private static final int FILTER_SLOT_START = BUFFER_SLOT_START + 11;
    /**
     * 51 + 42 = 93, one past the last filter slot.
     */
    private static final int MENU_SLOT_COUNT = FILTER_SLOT_START + 42;
    /**
     * Four energy parts plus the default route at index 4.
     */
    private static final int DATA_COUNT = 5;

    protected SorterBE sortingMachine;
    protected ContainerData data;

    public SorterMu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        // Here the data starts blank and holds no values until the entries registered by m_38884_
        // in the main constructor are filled.
        this(containerId, playerInventory, readSortingMachine(playerInventory, buffer), new SimpleContainerData(DATA_COUNT));
    }

    public SorterMu(int containerId, Inventory playerInventory, SorterBE sortingMachine) {
        this(containerId, playerInventory, sortingMachine, createServerData(sortingMachine));
    }

    protected SorterMu(int containerId, Inventory playerInventory, SorterBE sortingMachine, ContainerData data) {
        super(IC2Registries.SORTING_MACHINE_MENU.get(), containerId);
        this.sortingMachine = sortingMachine;
        this.data = data;

        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                // Player inventory indices 9..35 fill menu slots 0..26 in three rows 18 pixels
                // apart, starting at y 161.
                this.m_38897_(new Slot(playerInventory, col + 9 * row + 9, 8 + col * 18, 161 + row * 18));
            }
        }
        for (int col = 0; col < 9; ++col) {
            // Inventory indices 0..8 go in a separate row at y 219 and become menu slots 27..35.
            this.m_38897_(new Slot(playerInventory, col, 8 + col * 18, 219));
        }
        this.m_38897_(new SlotItemHandler(sortingMachine.getDischargeInventory(), 0, 188, 219));

        for (int index = 0; index < 3; ++index) {
            // The three upgrade slots stack in the column at x 188, above the discharge slot at y
            // 219.
            this.m_38897_(new UpgradeSlotItemHandler(sortingMachine.getUpgradeSlot(), index, 188, 161 + index * 18));
        }

        for (int index = 0; index < 11; ++index) {
            this.m_38897_(new SlotItemHandler(sortingMachine.getBufferInventory(), index, 8 + index * 18, 141));
        }

        // One row of seven filter slots per side
        for (Direction direction : Direction.values()) {
            int facingIndex = direction.m_122411_();

            for (int index = 0; index < 7; ++index) {
                // Each side owns seven consecutive filter slots; for example, facingIndex 2 and
                // index 3 give filter slot 17, drawn in the row at y 19 + 2 * 20 = 59.
                int handlerSlot = facingIndex * 7 + index;
                this.m_38897_(new HologramSlot(sortingMachine.getFilterInventory(), handlerSlot, 80 + index * 18, 19 + facingIndex * 20));
            }
        }

        // Registers the five data values so that the indexes read by getEnergy and getDefaultRoute
        // are filled in.
        this.m_38884_(data);
    }

    // The energy double is synced as four 16-bit parts of its raw bits
    public double getEnergy() {
        // Masking each part with 0xFFFF strips any sign extension before the part is shifted back
        // into place, which reverses the split done in createServerData.
        long lo = this.data.m_6413_(0) & 0xFFFFL;
        long mlo = (this.data.m_6413_(1) & 0xFFFFL) << 16;
        long mhi = (this.data.m_6413_(2) & 0xFFFFL) << 32;
        long hi = (this.data.m_6413_(3) & 0xFFFFL) << 48;
        return Double.longBitsToDouble(lo | mlo | mhi | hi);
    }

    public int getDefaultRoute() {
        int v = this.data.m_6413_(4);
        int n = Direction.values().length;
        // Any value outside 0 to Direction.values().length - 1 falls back to 0.
        return v >= 0 && v < n ? v : 0;
    }

    public int gaugeChargeScaled(final int i) {
        double currentEnergy = this.getEnergy();
        // NaN, infinities and zero or negative energy all show an empty gauge.
        if (!Double.isFinite(currentEnergy) || currentEnergy <= 0.0) {
            return 0;
        }
        // Scales against a fixed 100000 and caps at i; for example, i = 14 with 50000 energy gives
        // 7, and 250000 energy is capped at 14.
        return (int) Math.min(i, i * currentEnergy / 100000.0);
    }

    public boolean hasAdjacentInventory(Direction direction) {
        // Reads straight from the block entity held by this menu, not from the synced data.
        return this.sortingMachine.hasAdjacentInventory(direction);
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        int n = Direction.values().length;
        // The id is a route index; anything outside the Direction count returns false and changes
        // nothing.
        if (id < 0 || id >= n) {
            return false;
        }
        // The route is stored only when the player's level has f_46443_ false; the stored value
        // then comes back out through data index 4.
        if (!player.m_9236_().f_46443_) {
            this.sortingMachine.setDefaultRoute(id);
        }
        return true;
    }


    @Override
    public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
        // Filter slots hold a single-item copy of the carried stack without consuming it
        if (slotId >= FILTER_SLOT_START && slotId < MENU_SLOT_COUNT && (clickType == ClickType.PICKUP || clickType == ClickType.QUICK_CRAFT)) {
            // For example, menu slot 68 maps to filter slot 17.
            int filterSlot = slotId - FILTER_SLOT_START;
            ItemStack cursorStack = this.m_142621_();

            // An empty cursor clears the filter slot.
            if (cursorStack.m_41619_()) {
                this.sortingMachine.getFilterInventory().setStackInSlot(filterSlot, ItemStack.f_41583_);
            } else {
                ItemStack filterStack = cursorStack.m_41777_();
                // The count is forced to 1 whatever the carried amount, and the copy leaves the
                // cursor stack's own count untouched.
                filterStack.m_41764_(1);
                this.sortingMachine.getFilterInventory().setStackInSlot(filterSlot, filterStack);
            }
            // Returning here skips the superclass, so PICKUP and QUICK_CRAFT move no items on
            // filter slots; other click types still pass through to the HologramSlot overrides.
            return;
        }

        super.m_150399_(slotId, button, clickType, player);
    }

    @Override
    public boolean m_6875_(Player player) {
        // Fails when m_58901_ reports true for the block entity or when it sits in a different
        // level from the player.
        if (this.sortingMachine.m_58901_() || this.sortingMachine.m_58904_() != player.m_9236_()) {
            return false;
        }
        BlockPos blockPos = this.sortingMachine.m_58899_();
        // Measures with m_20275_ to the block's centre, offset by 0.5 on each axis, and checks the
        // result against 64.0.
        return player.m_20275_((double) blockPos.m_123341_() + 0.5, (double) blockPos.m_123342_() + 0.5, (double) blockPos.m_123343_() + 0.5) <= 64.0;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Shift-clicks on filter slots, or on any index outside the menu, do nothing.
        if (index < 0 || index >= FILTER_SLOT_START) {
            return ItemStack.f_41583_;
        }
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_() || !slot.m_8010_(player)) {
            return ItemStack.f_41583_;
        }
        ItemStack origStack = slot.m_7993_();
        ItemStack copyStack = origStack.m_41777_();

        if (index < PLAYER_SLOT_COUNT) {
            // From the player inventory, items go only to menu slots 36..50 (discharge, upgrades
            // and buffer), so the filters are left out.
            if (!this.m_38903_(origStack, PLAYER_SLOT_COUNT, FILTER_SLOT_START, false)) {
                return ItemStack.f_41583_;
            }
        } else if (!this.m_38903_(origStack, 0, PLAYER_SLOT_COUNT, true)) {
            return ItemStack.f_41583_;
        }

        if (origStack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }

        // An unchanged count means nothing moved, so an empty stack is returned.
        if (origStack.m_41613_() == copyStack.m_41613_()) {
            return ItemStack.f_41583_;
        }

        slot.m_142406_(player, origStack);
        return copyStack;
    }

    protected static SorterBE readSortingMachine(Inventory playerInventory, FriendlyByteBuf buffer) {
        BlockPos machinePos = buffer.m_130135_();
        // The cast assumes the block entity at the sent position is a SorterBE; SorterBlock passes
        // that same position to NetworkHooks.openScreen.
        return (SorterBE) playerInventory.f_35978_.m_9236_().m_7702_(machinePos);
    }

    protected static ContainerData createServerData(SorterBE sortingMachine) {
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                // Energy is read fresh for each index and split into four parts within 0..65535;
                // for example, 100000.0 has raw bits 0x40F86A0000000000, giving parts 0x0000,
                // 0x0000, 0x6A00 and 0x40F8.
                long energyBits = Double.doubleToRawLongBits(sortingMachine.getEnergy());
                return switch (index) {
                    case 0 -> (int) (energyBits & 0xFFFFL);
                    case 1 -> (int) ((energyBits >>> 16) & 0xFFFFL);
                    case 2 -> (int) ((energyBits >>> 32) & 0xFFFFL);
                    case 3 -> (int) ((energyBits >>> 48) & 0xFFFFL);
                    case 4 -> sortingMachine.getDefaultRoute();
                    default -> 0;
                };
            }

            // Writes are ignored, so server-side values always come from the block entity.
            @Override public void m_8050_(int index, int value) {}
            @Override public int m_6499_() { return DATA_COUNT; }
        };
    }

    /**
     * Refuses placing, picking up and removing, so only the click override in this menu can change
     * a filter slot.
     */
    protected static class HologramSlot extends SlotItemHandler {
        protected HologramSlot(IItemHandler itemHandler, int index, int xPosition, int yPosition) {
            super(itemHandler, index, xPosition, yPosition);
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

    /**
     * Exposes the block entity as the upgrade host through the UpgradeMu interface.
     */
    @Override
    public SorterBE getUpgradeHost() {
        return sortingMachine;
    }
}

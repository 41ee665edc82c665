/*
 * Container menu for the extractor, linking the player's 36 inventory slots to the machine's three
 * item slots and four upgrade slots. It also syncs energy, capacity, progress and operation
 * length. On the server, a ContainerData reads those values from the live ExtractorBE on demand
 * and splits them into 16-bit pieces over ten indexes. The client rebuilds the same slots from a
 * position in the buffer and reassembles the pieces with combine and combineLong for the gauge
 * methods.
 */
package sviluppatore.ic2.core.block.machine;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.SlotItemHandler;

import sviluppatore.ic2.core.block.invslot.UpgradeSlotItemHandler;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.slot.SlotMove;
import sviluppatore.ic2.core.slot.SlotOutput;
import sviluppatore.ic2.core.upgrade.UpgradeMu;

public class ExtractorMu extends AbstractContainerMenu implements UpgradeMu {

    /**
     * In the menu layout, 0–35 are the player's slots, 36–38 the machine's item slots and 39–42
     * the upgrade slots, 43 in total. Quick-move relies on these bounds.
     */
    private static final int PLAYER_SLOT_COUNT = 36;
    private static final int MACHINE_SLOT_START = 36;
    private static final int MENU_SLOT_COUNT = 43;
    /**
     * There are ten synced values: four 16-bit pieces of the energy double, then two pieces each
     * for capacity, progress and operation length.
     */
    private static final int DATA_COUNT = 10;

    protected ExtractorBE extractor;
    protected ContainerData data;

    public ExtractorMu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        // The block entity is found from the position in the buffer. The data starts as a zeroed
        // SimpleContainerData and is filled only by syncing.
        this(containerId, playerInventory, readExtractor(playerInventory, buffer), new SimpleContainerData(DATA_COUNT));
    }

    public ExtractorMu(int id, Inventory inv, ExtractorBE extractor) {
        // Used with a live entity: the data reads it afresh every time it is queried.
        this(id, inv, extractor, createServerData(extractor));
    }

    protected ExtractorMu(int id, Inventory inv, ExtractorBE extractor, ContainerData data) {
        super((MenuType) IC2Registries.EXTRACTOR_MENU.get(), id);
        this.extractor = extractor;
        this.data = data;

        // Player rows are added first, so menu indexes 0–26 map to inventory 9–35 and 27–35 to
        // inventory 0–8. The order of the m_38897_ calls fixes every menu index.
        for (int row = 0; row < 3; ++row) for (int col = 0; col < 9; ++col) m_38897_(new Slot(inv, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
        for (int col = 0; col < 9; ++col) m_38897_(new Slot(inv, col, 8 + col * 18, 142));
        // Machine slot 1 is added before slot 0, so menu index 36 holds inventory slot 1, 37 holds
        // slot 0 and 38 the SlotOutput slot 2.
        m_38897_(new SlotItemHandler(extractor.getInventory(), 1, 56, 53));
        m_38897_(new SlotItemHandler(extractor.getInventory(), 0, 56, 17));
        m_38897_(new SlotOutput(extractor.getInventory(), 2, 116, 35));
        // Upgrade slots take menu indexes 39–42, stacked 18 pixels apart.
        for (int upgradeSlot = 0; upgradeSlot < 4; ++upgradeSlot) m_38897_(new UpgradeSlotItemHandler(extractor.getUpgradeSlot(), upgradeSlot, 152, 8 + upgradeSlot * 18));
        // Registers the ten values with the menu so they are tracked and sent to the client.
        m_38884_(data);
    }

    /**
     * Rebuilds the raw bits of the energy double from four pieces, so the exact value arrives,
     * even NaN or infinity, which the gauge filters out.
     */
    public double getEnergy() { return Double.longBitsToDouble(combineLong(data.m_6413_(0), data.m_6413_(1), data.m_6413_(2), data.m_6413_(3))); }
    public int getEnergyCapacity() { return combine(data.m_6413_(4), data.m_6413_(5)); }
    public int getProgress() { return combine(data.m_6413_(6), data.m_6413_(7)); }
    public int getOperationLength() { return combine(data.m_6413_(8), data.m_6413_(9)); }

    public int gaugeChargeScaled(int maxPixels) {
        int capacity = getEnergyCapacity();
        double energy = getEnergy();
        // Returns 0 for no capacity, a non-finite energy or no charge. Otherwise the pixel count
        // is proportional and capped: 400 of 800 with maxPixels 14 gives 7, and 1000 of 800 is
        // capped at 14.
        if (capacity <= 0 || !Double.isFinite(energy) || energy <= 0.0D) return 0;
        return (int) Math.min(maxPixels, maxPixels * energy / capacity);
    }

    public int gaugeProgressScaled(int maxPixels) {
        int total = getOperationLength();
        if (total <= 0) return 0;
        // The long product keeps maxPixels * progress from overflowing, and negative progress
        // counts as 0. For example, 100 of 400 with 24 pixels gives 2400 / 400 = 6.
        return (int) Math.min(maxPixels, (long) maxPixels * Math.max(0, getProgress()) / total);
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu is invalid once m_58901_ reports the entity or its level differs from the
        // player's. Otherwise the check is measured from the block's centre against a limit of 64.
        if (extractor.m_58901_() || extractor.m_58904_() != player.m_9236_()) return false;
        BlockPos pos = extractor.m_58899_();
        return player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= 64.0D;
    }

    @Override
    public ItemStack m_7648_(Player player, int slotIndex) {
        // Indexes outside the 43 menu slots, empty slots and slots the player may not take from
        // move nothing.
        if (slotIndex < 0 || slotIndex >= MENU_SLOT_COUNT) return ItemStack.f_41583_;
        Slot slot = f_38839_.get(slotIndex);
        if (!slot.m_6657_() || !slot.m_8010_(player)) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        // The copy keeps the count from before the move, so a change can be detected and the
        // original stack returned.
        ItemStack copy = stack.m_41777_();

        if (slotIndex < PLAYER_SLOT_COUNT) {
            // Player stacks go to machine and upgrade slots 36–42 through SlotMove.transfer.
            // Machine stacks go back into player slots 0–35, filled from the end because the last
            // argument is true.
            if (!SlotMove.transfer(f_38839_, stack, MACHINE_SLOT_START, MENU_SLOT_COUNT, false)) return ItemStack.f_41583_;
        } else if (!m_38903_(stack, 0, PLAYER_SLOT_COUNT, true)) {
            return ItemStack.f_41583_;
        }

        // An emptied slot is set to the empty stack; otherwise it is marked changed for its
        // reduced count.
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_);
        else slot.m_6654_();
        // Returning empty when the count is unchanged stops repeated quick-move calls. Otherwise
        // m_142406_ is told about the moved items and the copy is returned.
        if (stack.m_41613_() == copy.m_41613_()) return ItemStack.f_41583_;
        slot.m_142406_(player, stack);
        return copy;
    }

    protected static ExtractorBE readExtractor(Inventory inv, FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        // Expects an ExtractorBE at the position read from the buffer, in the player's own level.
        return (ExtractorBE) inv.f_35978_.m_9236_().m_7702_(pos);
    }

    /**
     * Joins two 16-bit pieces, low then high, and the masks undo any sign extension. So 0x5678 and
     * 0x1234 give 0x12345678, and a piece read as -1 becomes 0xFFFF.
     */
    protected static int combine(int min, int max) { return (min & 0xFFFF) | ((max & 0xFFFF) << 16); }
    /**
     * Works the same way for 64 bits: part0 fills the lowest 16 bits and part3 the highest.
     */
    protected static long combineLong(int part0, int part1, int part2, int part3) {
        return (part0 & 0xFFFFL) | ((part1 & 0xFFFFL) << 16) | ((part2 & 0xFFFFL) << 32) | ((part3 & 0xFFFFL) << 48);
    }

    protected static ContainerData createServerData(ExtractorBE extractor) {
        return new ContainerData() {
            @Override public int m_6413_(int index) {
                // Each call re-reads the entity. The switch returns one 16-bit piece, in the exact
                // order that combine and combineLong expect.
                long energyBits = Double.doubleToRawLongBits(extractor.getEnergy());
                return switch (index) {
                    case 0 -> (int) energyBits & 0xFFFF;
                    case 1 -> (int) (energyBits >>> 16) & 0xFFFF;
                    case 2 -> (int) (energyBits >>> 32) & 0xFFFF;
                    case 3 -> (int) (energyBits >>> 48) & 0xFFFF;
                    // Capacity comes from getConfiguredEnergyCapacity, not from a stored copy.
                    case 4 -> extractor.getConfiguredEnergyCapacity() & 0xFFFF;
                    case 5 -> (extractor.getConfiguredEnergyCapacity() >>> 16) & 0xFFFF;
                    case 6 -> extractor.getProgress() & 0xFFFF;
                    case 7 -> (extractor.getProgress() >>> 16) & 0xFFFF;
                    case 8 -> extractor.getOperationLength() & 0xFFFF;
                    case 9 -> (extractor.getOperationLength() >>> 16) & 0xFFFF;
                    default -> 0;
                };
            }
            // Writes are ignored, because values only flow from the entity outwards.
            @Override public void m_8050_(int index, int value) {}
            @Override public int m_6499_() { return DATA_COUNT; }
        };
    }

    @Override
    public ExtractorBE getUpgradeHost() {
        return extractor;
    }
}

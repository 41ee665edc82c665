/*
 * Provides the compressor's container menu, which is built the same way on both sides: 36 player
 * slots, then the machine's input, secondary and output slots, then 4 upgrade slots. The server
 * copy reads energy, capacity, progress and operation length live from CompressorBE through ten
 * 16-bit data slots. The client copy starts with zeroed SimpleContainerData and rebuilds those
 * values with combine and combineLong. The gauge methods turn the rebuilt values into pixel
 * lengths. Shift-click moves go between the player section and the machine section.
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

public class CompressorMu extends AbstractContainerMenu implements UpgradeMu {

    private static final int PLAYER_SLOT_COUNT = 36;
    private static final int MACHINE_SLOT_START = PLAYER_SLOT_COUNT;
    /**
     * The total is 43 slots: 36 player slots, 3 machine slots and 4 upgrade slots. Indexes 36 to
     * 42 belong to the machine.
     */
    private static final int MENU_SLOT_COUNT = MACHINE_SLOT_START + 7;
    /**
     * There are four parts for the energy double, plus two parts each for capacity, progress and
     * operation length.
     */
    private static final int DATA_COUNT = 10;

    protected CompressorBE compressor;
    protected ContainerData data;

    /**
     * Runs on the client. The compressor is found from the position in the buffer, and the data
     * starts at zero until values are synced.
     */
    public CompressorMu(int id, Inventory inv, FriendlyByteBuf buf) {
        this(id, inv, readCompressor(inv, buf), new SimpleContainerData(DATA_COUNT));
    }

    public CompressorMu(int id, Inventory inv, CompressorBE compressor) {
        this(id, inv, compressor, createServerData(compressor));
    }

    protected CompressorMu(int id, Inventory inv, CompressorBE compressor, ContainerData data) {
        super((MenuType) IC2Registries.COMPRESSOR_MENU.get(), id);
        this.compressor = compressor;
        this.data = data;

        // Player inventory
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                m_38897_(new Slot(inv, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }
        // Menu indexes 27 to 35 are hotbar inventory slots 0 to 8.
        for (int col = 0; col < 9; col++) {
            m_38897_(new Slot(inv, col, 8 + col * 18, 142));
        }

        // Compressor slots
        m_38897_(new SlotItemHandler(compressor.getInventory(), 1, 56, 53));
        m_38897_(new SlotItemHandler(compressor.getInventory(), 0, 56, 17));
        m_38897_(new SlotOutput(compressor.getInventory(), 2, 116, 35));

        // Upgrade slots
        for (int i = 0; i < 4; i++) {
            m_38897_(new UpgradeSlotItemHandler(compressor.getUpgradeSlot(), i, 152, 8 + i * 18));
        }

        // This registers the ten data values with the menu so they are tracked alongside the
        // slots.
        m_38884_(data);
    }

    public double getEnergy() {
        // The four 16-bit parts are joined into the raw bits of the double, so the server's value
        // arrives exactly. All-zero data gives 0.0.
        long raw = combineLong(data.m_6413_(0), data.m_6413_(1), data.m_6413_(2), data.m_6413_(3));
        return Double.longBitsToDouble(raw);
    }

    public int getEnergyCapacity() {
        return combine(data.m_6413_(4), data.m_6413_(5));
    }

    public int getProgress() {
        return combine(data.m_6413_(6), data.m_6413_(7));
    }

    public int getOperationLength() {
        return combine(data.m_6413_(8), data.m_6413_(9));
    }

    public int gaugeChargeScaled(int size) {
        int maxVal = getEnergyCapacity();
        double energy = getEnergy();
        // Capacity of zero or less, and energy that is NaN, infinite or not positive, all give an
        // empty gauge. For example, size 24, energy 500.0 and capacity 1000 give 12.
        if (maxVal <= 0 || !Double.isFinite(energy) || energy <= 0) return 0;
        return (int) Math.min(size, size * energy / maxVal);
    }

    public int gaugeProgressScaled(int size) {
        int length = getOperationLength();
        if (length <= 0) return 0;
        // The long cast keeps size times progress from overflowing, and negative progress counts
        // as 0. For example, size 24, progress 150 and length 300 give 12. The result is capped at
        // size.
        return (int) Math.min(size, size * (long) Math.max(0, getProgress()) / length);
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu closes when m_58901_ is true for the entity or when the player's level is not
        // the entity's level.
        if (compressor.m_58901_() || compressor.m_58904_() != player.m_9236_()) return false;
        BlockPos pos = compressor.m_58899_();
        // The distance is measured to the block's centre, with 0.5 added on each axis, and must be
        // at most 64.0.
        return player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Out-of-range indexes and slots that fail m_6657_ or m_8010_ move nothing and return
        // EMPTY.
        if (index < 0 || index >= MENU_SLOT_COUNT) return ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_() || !slot.m_8010_(player)) return ItemStack.f_41583_;

        ItemStack stack = slot.m_7993_();
        // stack is the slot's live stack, which the transfer calls shrink in place. copy keeps the
        // count from before the move, for the comparison and the return value.
        ItemStack copy = stack.m_41777_();
        if (index < PLAYER_SLOT_COUNT) {
            // Player slots send items into machine and upgrade indexes 36 up to 43 through
            // SlotMove.transfer.
            if (!SlotMove.transfer(this.f_38839_, stack, MACHINE_SLOT_START, MENU_SLOT_COUNT, false)) return ItemStack.f_41583_;
        } else {
            // Machine slots send items back into player indexes 0 up to 36, with true as the last
            // argument.
            if (!m_38903_(stack, 0, PLAYER_SLOT_COUNT, true)) return ItemStack.f_41583_;
        }

        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }

        // If the count did not change, EMPTY is returned to report that nothing moved. The pickup
        // callback then runs only for real transfers.
        if (stack.m_41613_() == copy.m_41613_()) return ItemStack.f_41583_;
        slot.m_142406_(player, stack);
        return copy;
    }

    protected static CompressorBE readCompressor(Inventory inv, FriendlyByteBuf buf) {
        BlockPos pos = buf.m_130135_();
        // The cast requires a CompressorBE at the position sent by the block's openScreen call.
        return (CompressorBE) inv.f_35978_.m_9236_().m_7702_(pos);
    }

    protected static int combine(int lower, int upper) {
        // Each half keeps only 16 bits, so any int round-trips, including negative ones. For
        // example, capacity 100000 (0x186A0) splits into 0x86A0 and 0x1, and combine puts them
        // back together as 100000.
        return (lower & 0xFFFF) | ((upper & 0xFFFF) << 16);
    }

    protected static long combineLong(int part0, int part1, int part2, int part3) {
        return (part0 & 0xFFFFL)
            | ((part1 & 0xFFFFL) << 16)
            | ((part2 & 0xFFFFL) << 32)
            | ((part3 & 0xFFFFL) << 48);
    }

    protected static ContainerData createServerData(CompressorBE compressor) {
        // Each read pulls the current values from the compressor, so the server always reports
        // live state. Parts 0 to 3 are taken from the raw bits of the double, from the lowest 16
        // bits upward, which matches combineLong.
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                long raw = Double.doubleToRawLongBits(compressor.getEnergy());
                return switch (index) {
                    case 0 -> (int) raw & 0xFFFF;
                    case 1 -> (int) (raw >>> 16) & 0xFFFF;
                    case 2 -> (int) (raw >>> 32) & 0xFFFF;
                    case 3 -> (int) (raw >>> 48) & 0xFFFF;
                    case 4 -> compressor.getConfiguredEnergyCapacity() & 0xFFFF;
                    case 5 -> (compressor.getConfiguredEnergyCapacity() >>> 16) & 0xFFFF;
                    case 6 -> compressor.getProgress() & 0xFFFF;
                    case 7 -> (compressor.getProgress() >>> 16) & 0xFFFF;
                    case 8 -> compressor.getOperationLength() & 0xFFFF;
                    case 9 -> (compressor.getOperationLength() >>> 16) & 0xFFFF;
                    default -> 0;
                };
            }

            // Writes are ignored on the server, so only the compressor's own getters set these
            // values.
            @Override
            public void m_8050_(int index, int value) {
            }

            @Override
            public int m_6499_() {
                return DATA_COUNT;
            }
        };
    }

    @Override
    public CompressorBE getUpgradeHost() {
        return compressor;
    }
}

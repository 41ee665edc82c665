/*
 * Builds the solid canner's container menu from 36 player slots, then 8 machine slots, plus 10
 * synced integers. The server constructor reads live values from the block entity through
 * createServerData, which splits each value into 16-bit pieces. The client constructor finds the
 * block entity from a position in the buffer and receives those pieces into a SimpleContainerData,
 * where combine and combineLong rebuild them. The gauge methods scale the rebuilt energy and
 * progress for drawing, and m_7648_ moves stacks between the player and machine ranges by slot
 * index, so the order of slot additions fixes those ranges.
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

public class SolidCannerMu extends AbstractContainerMenu implements UpgradeMu {

    private static final int PLAYER_SLOT_COUNT = 36;
    private static final int MACHINE_MENU_SLOT_COUNT = 8;
    private static final int MACHINE_SLOT_START = PLAYER_SLOT_COUNT;
    private static final int MENU_SLOT_COUNT = PLAYER_SLOT_COUNT + MACHINE_MENU_SLOT_COUNT;
    /**
     * Ten indices: 0-3 hold the energy double's raw bits in 16-bit chunks, 4-5 the capacity, 6-7
     * the progress and 8-9 the operation length, each with the low half first.
     */
    private static final int DATA_COUNT = 10;

    protected SolidCannerBE solidCanner;
    protected ContainerData data;

    public SolidCannerMu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        // Client path: the block entity is looked up from the buffered position, and the data
        // starts as zeros until synced values arrive through m_38884_.
        this(containerId, playerInventory, readSolidCanner(playerInventory, buffer), new SimpleContainerData(DATA_COUNT));
    }

    public SolidCannerMu(int containerId, Inventory playerInventory, SolidCannerBE solidCanner) {
        this(containerId, playerInventory, solidCanner, createServerData(solidCanner));
    }

    protected SolidCannerMu(int containerId, Inventory playerInventory, SolidCannerBE solidCanner, ContainerData data) {
        super((MenuType<?>) IC2Registries.SOLID_CANNER_MENU.get(), containerId);

        this.solidCanner = solidCanner;
        this.data = data;

        // Main Player Inventory (9 per row, 3 rows)
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                // Player slots take menu indices 0-26 and map to inventory indices 9-35; the
                // hotbar below takes menu indices 27-35 and inventory indices 0-8.
                this.m_38897_(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }

        // Player HotBar
        for (int col = 0; col < 9; ++col) {
            this.m_38897_(new Slot(playerInventory, col, 8 + col * 18, 142));
        }

        // Machine inventory slot 2
        this.m_38897_(new SlotItemHandler(solidCanner.getInventory(), 2, 8, 62));

        // Machine inventory slot 0
        this.m_38897_(new SlotItemHandler(solidCanner.getInventory(), 0, 37, 36));

        // Output Slot, machine inventory slot 3
        this.m_38897_(new SlotOutput(solidCanner.getInventory(), 3, 116, 36));

        // Upgrades Slots, 4
        for (int i = 0; i < 4; ++i) {
            this.m_38897_(new UpgradeSlotItemHandler(solidCanner.getUpgradeSlot(), i, 152, 8 + (i * 18)));
        }

        // Machine inventory slot 1
        this.m_38897_(new SlotItemHandler(solidCanner.getInventory(), 1, 67, 36));

        // Synced machine data
        this.m_38884_(data);
    }

    public double getEnergy() {
        // Rebuilds the 64 raw bits written by createServerData from four 16-bit chunks and
        // reinterprets them as a double, so energy is not limited to int range.
        long bits = combineLong(data.m_6413_(0), data.m_6413_(1), data.m_6413_(2), data.m_6413_(3));
        return Double.longBitsToDouble(bits);
    }

    public int getEnergyCapacity() {
        // combine rebuilds the int from index 4 as the low half and index 5 as the high half;
        // progress and length below follow the same pattern.
        return combine(data.m_6413_(4), data.m_6413_(5));
    }

    public int getProgress() {
        return combine(data.m_6413_(6), data.m_6413_(7));
    }

    public int getOperationLength() {
        return combine(data.m_6413_(8), data.m_6413_(9));
    }

    public int gaugeChargeScaled(int size) {
        int energyCapacity = this.getEnergyCapacity();
        double energy = this.getEnergy();

        // Returns 0 for a non-positive capacity, a non-finite energy or no energy, which avoids
        // dividing by zero and casting NaN; with size 14, energy 5000.0 and capacity 10000 the
        // result is 14*5000/10000 = 7, and energy above capacity is capped at size.
        if (energyCapacity <= 0 || !Double.isFinite(energy) || energy <= 0) return 0;
        return (int)Math.min(size, (size * energy) / energyCapacity);
    }

    public int gaugeProgressScaled(int size) {
        int operationLength = this.getOperationLength();
        if (operationLength <= 0) return 0;
        // Progress is clamped at 0 and the product is widened to long so it cannot overflow int;
        // for example size 24, progress 150 and length 400 give 3600/400 = 9.
        return (int)Math.min(size, ((long)size * Math.max(0, this.getProgress())) / operationLength);
    }

    @Override
    public SolidCannerBE getUpgradeHost() {
        return solidCanner;
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu becomes invalid when m_58901_ is true or the block entity's level differs from
        // the player's; otherwise m_20275_ measured to the block centre must be at most 64.
        if (solidCanner.m_58901_() || solidCanner.m_58904_() != player.m_9236_())  return false;
        BlockPos pos = solidCanner.m_58899_();
        return player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_()+ 0.5) <= 64;
    }

    @Override
    public ItemStack m_7648_(Player player, int slotId) {
        // Indices outside 0 to 43 return an empty stack immediately.
        if (slotId < 0 || slotId>= MENU_SLOT_COUNT) return ItemStack.f_41583_;

        Slot slot = this.f_38839_.get(slotId);
        if (!slot.m_6657_() || !slot.m_8010_(player)) return ItemStack.f_41583_;

        ItemStack stackInSlot = slot.m_7993_();
        ItemStack stackCopy = stackInSlot.m_41777_();

        // Indices below 36 are player slots, and their stack goes to the machine range 36-43
        // through SlotMove.transfer; machine slots send their stack to 0-35 through m_38903_ with
        // true.
        if (slotId < MACHINE_SLOT_START) {
            // Player inventory to machine slots
            if (!SlotMove.transfer(this.f_38839_, stackInSlot, MACHINE_SLOT_START, MENU_SLOT_COUNT, false)) {
                return ItemStack.f_41583_;
            }
        } else {
            // Machine slots to player inventory
            if (!this.m_38903_(stackInSlot, 0, MACHINE_SLOT_START, true)) {
                return ItemStack.f_41583_;
            }
        }

        // The move changes stackInSlot in place, so the slot is emptied when nothing is left and
        // otherwise flagged through m_6654_.
        if (stackInSlot.m_41619_()) slot.m_5852_(ItemStack.f_41583_);
        else slot.m_6654_();

        // An unchanged count means nothing moved, so empty is returned and m_142406_ is skipped;
        // otherwise the copy taken before the move is returned.
        if (stackInSlot.m_41613_() == stackCopy.m_41613_()) return ItemStack.f_41583_;

        slot.m_142406_(player, stackInSlot);
        return stackCopy;
    }

    protected static SolidCannerBE readSolidCanner(Inventory playerInventory, FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        // Whatever block entity sits at the buffered position in the player's level is cast to
        // SolidCannerBE.
        return (SolidCannerBE) playerInventory.f_35978_.m_9236_().m_7702_(pos);
    }

    protected static int combine(int low, int high) {
        // Both halves are masked to 16 bits so sign extension cannot spill into the high half; for
        // example low 0x86A0 and high 0x0001 give 0x186A0, which is 100000.
        return (low & 0xFFFF) | ((high & 0xFFFF) << 16);
    }

    protected static long combineLong(int w0, int w1, int w2, int w3) {
        // Each chunk is masked as a long before shifting, so the shifts by 32 and 48 keep their
        // bits, which int shifts would not.
        return  (w0 & 0xFFFFL)| ((w1 & 0xFFFFL) << 16) | ((w2 & 0xFFFFL) << 32) | ((w3 & 0xFFFFL) << 48);
    }

    protected static ContainerData createServerData(SolidCannerBE solidCanner) {
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                // The energy bits are recomputed on every read, so each index reflects the current
                // energy, with index 0 holding the lowest 16 bits.
                long energyBits = Double.doubleToRawLongBits(solidCanner.getEnergy());
                return switch (index) {
                    case 0 -> (int)energyBits & 0xFFFF;
                    case 1 -> (int)(energyBits >>> 16) & 0xFFFF;
                    case 2 -> (int)(energyBits >>> 32) & 0xFFFF;
                    case 3 -> (int)(energyBits >>> 48) & 0xFFFF;
                    case 4 -> solidCanner.getConfiguredEnergyCapacity() & 0xFFFF;
                    case 5 -> (solidCanner.getConfiguredEnergyCapacity() >>> 16) & 0xFFFF;
                    case 6 -> solidCanner.getProgress() & 0xFFFF;
                    case 7 -> (solidCanner.getProgress() >>> 16) & 0xFFFF;
                    case 8 -> solidCanner.getOperationLength() & 0xFFFF;
                    case 9 -> (solidCanner.getOperationLength() >>> 16) & 0xFFFF;
                    default -> 0;
                };
            }

            @Override
            public void m_8050_(int index, int value) {}

            @Override
            public int m_6499_() {
                return DATA_COUNT;
            }
        };
    }


}

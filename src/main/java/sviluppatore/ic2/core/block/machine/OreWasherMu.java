/*
 * Builds the washing plant's container menu with 36 player slots, seven machine slots and four
 * upgrade slots, 47 in all. The server version reads energy, capacity, progress, operation length
 * and water live from the OreWasherBE and splits them into 16-bit parts. The client version starts
 * from zeros in a SimpleContainerData, and its getters rebuild the values that feed the three
 * gauges. Shift-clicks from the player section go through SlotMove.transfer over the machine
 * range, and machine stacks return to the player section in reverse.
 */
package sviluppatore.ic2.core.block.machine;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.SlotItemHandler;

import sviluppatore.ic2.core.block.invslot.UpgradeSlotItemHandler;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.slot.SlotMove;
import sviluppatore.ic2.core.slot.SlotOutput;
import sviluppatore.ic2.core.upgrade.UpgradeMu;

public class OreWasherMu extends AbstractContainerMenu implements UpgradeMu {
    private static final int PLAYER_SLOT_COUNT = 36;
    private static final int MACHINE_SLOT_START = 36;
    private static final int MENU_SLOT_COUNT = 47;
    /**
     * The data holds four energy parts, then two parts each for capacity, progress and operation
     * length, then one for water.
     */
    private static final int DATA_COUNT = 11;

    protected OreWasherBE washingPlant;
    protected ContainerData data;

    /**
     * Client-side constructor: every value reads as zero until the server's sync arrives.
     */
    public OreWasherMu(int id, Inventory playerInventory, FriendlyByteBuf buffer) {
        this(id, playerInventory, readWashingPlant(playerInventory, buffer), new SimpleContainerData(DATA_COUNT));
    }

    public OreWasherMu(int id, Inventory playerInventory, OreWasherBE washingPlant) {
        this(id, playerInventory, washingPlant, createServerData(washingPlant));
    }

    protected OreWasherMu(int id, Inventory playerInventory, OreWasherBE washingPlant, ContainerData data) {
        super(IC2Registries.ORE_WASHING_PLANT_MENU.get(), id);
        this.washingPlant = washingPlant;
        this.data = data;

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                this.m_38897_(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }

        for (int column = 0; column < 9; column++) {
            this.m_38897_(new Slot(playerInventory, column, 8 + column * 18, 142));
        }

        // Menu index 36 holds inventory slot 1 and index 37 holds slot 0. Inventory slots 2, 3, 4
        // and 6 use SlotOutput, and menu index 41 holds slot 5.
        this.m_38897_(new SlotItemHandler(washingPlant.getInventory(), 1, 8, 62));
        this.m_38897_(new SlotItemHandler(washingPlant.getInventory(), 0, 104, 17));
        this.m_38897_(new SlotOutput(washingPlant.getInventory(), 2, 86, 62));
        this.m_38897_(new SlotOutput(washingPlant.getInventory(), 3, 104, 62));
        this.m_38897_(new SlotOutput(washingPlant.getInventory(), 4, 122, 62));
        this.m_38897_(new SlotItemHandler(washingPlant.getInventory(), 5, 38, 17));
        this.m_38897_(new SlotOutput(washingPlant.getInventory(), 6, 38, 62));

        // Upgrade slots 0–3 stack in one column at x 152 and y 8, 26, 44 and 62, taking menu
        // indices 43–46.
        for (int slot = 0; slot < 4; slot++) {
            this.m_38897_(new UpgradeSlotItemHandler(washingPlant.getUpgradeSlot(), slot, 152, 8 + slot * 18));
        }

        this.m_38884_(data);
    }

    public double getEnergy() {
        return Double.longBitsToDouble(combineLong(
            data.m_6413_(0), data.m_6413_(1), data.m_6413_(2), data.m_6413_(3)
        ));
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

    /**
     * Only the low 16 bits are synced, so the value read back lies in 0–65535.
     */
    public int getWaterAmount() {
        return data.m_6413_(10) & 65535;
    }

    /**
     * Scales by the synced capacity. Size 14 with energy 2000 and capacity 8000 gives 3 (3.5
     * truncated). Zero capacity, or non-finite or non-positive energy, gives 0, and energy above
     * capacity clamps to size.
     */
    public int gaugeChargeScaled(int size) {
        int capacity = getEnergyCapacity();
        double energy = getEnergy();
        if (capacity <= 0 || !Double.isFinite(energy) || energy <= 0.0) {
            return 0;
        }

        return (int) Math.min(size, size * energy / capacity);
    }

    public int gaugeProgressScaled(int size) {
        int length = getOperationLength();
        if (length <= 0) {
            return 0;
        }

        // The long product keeps size * progress from overflowing int, and negative progress
        // counts as 0. For example, size 24 with progress 150 and length 300 gives 12.
        return (int) Math.min(size, (long) size * Math.max(0, getProgress()) / length);
    }

    public int gaugeLiquidScaled(int size) {
        // 8000 water maps to the full size; for example, size 47 with 4000 water gives 23.
        return size * Math.max(0, getWaterAmount()) / 8000;
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu closes if the block entity is removed or lies in another level; otherwise the
        // player must stay within a squared distance of 64 from the block centre.
        if (washingPlant.m_58901_() || washingPlant.m_58904_() != player.m_9236_()) {
            return false;
        }

        BlockPos pos = washingPlant.m_58899_();
        return player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        if (index < 0 || index >= MENU_SLOT_COUNT) {
            return ItemStack.f_41583_;
        }

        Slot source = this.f_38839_.get(index);
        if (!source.m_6657_() || !source.m_8010_(player)) {
            return ItemStack.f_41583_;
        }

        ItemStack sourceStack = source.m_7993_();
        ItemStack result = sourceStack.m_41777_();
        if (index < PLAYER_SLOT_COUNT) {
            // SlotMove.transfer receives the whole slot list and the machine range 36–47, end
            // exclusive. A false result means nothing moved.
            if (!SlotMove.transfer(this.f_38839_, sourceStack, MACHINE_SLOT_START, MENU_SLOT_COUNT, false)) {
                return ItemStack.f_41583_;
            }
        } else if (!this.m_38903_(sourceStack, 0, PLAYER_SLOT_COUNT, true)) {
            return ItemStack.f_41583_;
        }

        // An emptied stack is replaced by the empty constant, while a partial move only marks the
        // slot changed.
        if (sourceStack.m_41619_()) {
            source.m_5852_(ItemStack.f_41583_);
        } else {
            source.m_6654_();
        }

        // An unchanged count means nothing moved, so an empty stack is returned instead of the
        // copy.
        if (sourceStack.m_41613_() == result.m_41613_()) {
            return ItemStack.f_41583_;
        }

        source.m_142406_(player, sourceStack);
        return result;
    }

    /**
     * The position must point at an OreWasherBE in the player's level; the cast throws for any
     * other block entity.
     */
    protected static OreWasherBE readWashingPlant(Inventory playerInventory, FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        return (OreWasherBE) playerInventory.f_35978_.m_9236_().m_7702_(pos);
    }

    // Values are synced in 16-bit parts and reassembled here.
    protected static int combine(int low, int high) {
        // For example, low 0x0034 and high 0x0012 give 0x00120034; masking keeps a sign-extended
        // part such as -1 at 0xFFFF.
        return (low & 65535) | ((high & 65535) << 16);
    }

    protected static long combineLong(int part0, int part1, int part2, int part3) {
        return ((long) part0 & 65535L)
            | (((long) part1 & 65535L) << 16)
            | (((long) part2 & 65535L) << 32)
            | (((long) part3 & 65535L) << 48);
    }

    protected static ContainerData createServerData(OreWasherBE washingPlant) {
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                // Recomputed on every query. Parts 0–3 carry bits 0–15, 16–31, 32–47 and 48–63 of
                // the energy's raw bits.
                long energyBits = Double.doubleToRawLongBits(washingPlant.getEnergy());
                return switch (index) {
                    case 0 -> (int) energyBits & 65535;
                    case 1 -> (int) (energyBits >>> 16) & 65535;
                    case 2 -> (int) (energyBits >>> 32) & 65535;
                    case 3 -> (int) (energyBits >>> 48) & 65535;
                    // Capacity, progress and operation length are each split into low and high 16
                    // bits for combine to rebuild; water sends only its low half.
                    case 4 -> washingPlant.getConfiguredEnergyCapacity() & 65535;
                    case 5 -> washingPlant.getConfiguredEnergyCapacity() >>> 16 & 65535;
                    case 6 -> washingPlant.getProgress() & 65535;
                    case 7 -> washingPlant.getProgress() >>> 16 & 65535;
                    case 8 -> washingPlant.getOperationLength() & 65535;
                    case 9 -> washingPlant.getOperationLength() >>> 16 & 65535;
                    case 10 -> washingPlant.getWaterAmount() & 65535;
                    default -> 0;
                };
            }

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
    public OreWasherBE getUpgradeHost() {
        return washingPlant;
    }
}

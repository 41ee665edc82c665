/*
 * Menu for the thermal centrifuge. It lays out the player, machine and upgrade slots, syncs
 * energy, progress and heat to the client, and handles shift-click moves. The server wraps the
 * block entity in a ContainerData that reads live values, while the client reads the block
 * position from the open buffer and starts with a 12-entry array of zeros that sync fills. Values
 * wider than 16 bits are split across neighbouring entries on the server and rejoined in the
 * getters, so the two must keep the same layout. isActive skips this data and reads the block
 * state of the local entity.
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

public class CentrifugeMu extends AbstractContainerMenu implements UpgradeMu {
    private static final int PLAYER_SLOT_COUNT = 36;
    private static final int MACHINE_SLOT_START = PLAYER_SLOT_COUNT;
    /**
     * Nine machine slots, at menu indices 36 to 44.
     */
    private static final int MENU_SLOT_COUNT = MACHINE_SLOT_START + 9;
    /**
     * Layout: 0-3 energy bits, 4-5 capacity, 6-7 progress, 8-9 operation length, 10 heat, 11 work
     * heat.
     */
    private static final int DATA_COUNT = 12;

    protected CentrifugeBE centrifuge;
    protected ContainerData data;

    /**
     * Client-side constructor: the machine comes from the buffered position, and the data stays
     * zero until sync arrives.
     */
    public CentrifugeMu(int containerId, Inventory playerInventory, FriendlyByteBuf extraData) {
        this(containerId, playerInventory, readCentrifuge(playerInventory, extraData),
                new SimpleContainerData(DATA_COUNT));
    }

    public CentrifugeMu(int containerId, Inventory playerInventory, CentrifugeBE centrifuge) {
        this(containerId, playerInventory, centrifuge, createServerData(centrifuge));
    }

    protected CentrifugeMu(int containerId, Inventory playerInventory, CentrifugeBE centrifuge, ContainerData data) {
        super(IC2Registries.THERMAL_CENTRIFUGE_MENU.get(), containerId);
        this.centrifuge = centrifuge;
        this.data = data;

        // Same index order as other player grids: main inventory 9-35 first, then hotbar 0-8 in
        // the bottom row.
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 9; x++) {
                m_38897_(new Slot(playerInventory, x + y * 9 + 9, 8 + x * 18, 84 + y * 18));
            }
        }
        for (int x = 0; x < 9; x++) {
            m_38897_(new Slot(playerInventory, x, 8 + x * 18, 142));
        }

        // Menu index 36 is handler slot 1, 37 is slot 0, 38-40 are output slots 2 to 4, and 41-44
        // are the four upgrades.
        m_38897_(new SlotItemHandler(centrifuge.getInventory(), 1, 11, 60));
        m_38897_(new SlotItemHandler(centrifuge.getInventory(), 0, 11, 21));
        m_38897_(new SlotOutput(centrifuge.getInventory(), 2, 124, 18));
        m_38897_(new SlotOutput(centrifuge.getInventory(), 3, 124, 36));
        m_38897_(new SlotOutput(centrifuge.getInventory(), 4, 124, 54));
        for (int slot = 0; slot < 4; slot++) {
            m_38897_(new UpgradeSlotItemHandler(centrifuge.getUpgradeSlot(), slot, 152, 8 + slot * 18));
        }

        m_38884_(data);
    }

    /**
     * Rebuilt exactly from the raw double bits that the server split into four parts.
     */
    public double getEnergy() {
        long bits = combineLong(data.m_6413_(0), data.m_6413_(1), data.m_6413_(2), data.m_6413_(3));
        return Double.longBitsToDouble(bits);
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

    public int getHeat() {
        // Heat has one entry, and masking keeps the value between 0 and 65535 on both sides.
        return data.m_6413_(10) & 0xFFFF;
    }

    public int getWorkHeat() {
        return data.m_6413_(11) & 0xFFFF;
    }

    /**
     * Example: size 14, energy 5000.0 and capacity 10000 give 7. Bad or missing values give 0, and
     * the result is capped at size.
     */
    public int gaugeChargeScaled(int size) {
        int capacity = getEnergyCapacity();
        double energy = getEnergy();
        if (capacity <= 0 || !Double.isFinite(energy) || energy <= 0.0D) {
            return 0;
        }
        return (int) Math.min(size, size * energy / capacity);
    }

    /**
     * Long arithmetic avoids overflow. Example: size 22, progress 300 and length 400 give 16.5,
     * truncated to 16.
     */
    public int gaugeProgressScaled(int size) {
        int length = getOperationLength();
        return length <= 0 ? 0 : (int) Math.min(size, ((long) size * Math.max(0, getProgress())) / length);
    }

    public int gaugeHeatScaled(int size) {
        // The int product cannot overflow, because heat is at most 65535; a work heat of 0 gives
        // 0.
        int workHeat = getWorkHeat();
        // Like the other gauges this one is capped at size. Example: size 14, heat 5000, work heat 5000
        // gives 14; higher heat also gives size.
        return workHeat <= 0 ? 0 : Math.min(size, size * getHeat() / workHeat);
    }

    public boolean isActive() {
        // Reads the entity's current block state, not synced data, and a state without ACTIVE
        // counts as inactive.
        return centrifuge.m_58900_().m_61138_(CentrifugeBlock.ACTIVE)
                && centrifuge.m_58900_().m_61143_(CentrifugeBlock.ACTIVE);
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu stays valid only while the machine exists in the player's level and lies within
        // 8 blocks of them, since 64 is a squared distance.
        if (centrifuge.m_58901_() || centrifuge.m_58904_() != player.m_9236_()) {
            return false;
        }
        BlockPos pos = centrifuge.m_58899_();
        return player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= 64.0D;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        if (index < 0 || index >= MENU_SLOT_COUNT) {
            return ItemStack.f_41583_;
        }
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_() || !slot.m_8010_(player)) {
            return ItemStack.f_41583_;
        }

        ItemStack source = slot.m_7993_();
        ItemStack copy = source.m_41777_();
        if (index < MACHINE_SLOT_START) {
            if (!SlotMove.transfer(f_38839_, source, MACHINE_SLOT_START, MENU_SLOT_COUNT, false)) {
                return ItemStack.f_41583_;
            }
        } else if (!m_38903_(source, 0, MACHINE_SLOT_START, true)) {
            return ItemStack.f_41583_;
        }

        if (source.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        if (source.m_41613_() == copy.m_41613_()) {
            return ItemStack.f_41583_;
        }
        slot.m_142406_(player, source);
        return copy;
    }

    protected static CentrifugeBE readCentrifuge(Inventory playerInventory, FriendlyByteBuf extraData) {
        // Reads back the position written when the screen was opened, and the cast expects a
        // centrifuge there.
        BlockPos pos = extraData.m_130135_();
        return (CentrifugeBE) playerInventory.f_35978_.m_9236_().m_7702_(pos);
    }

    // Container data is synced in 16-bit parts, so wider values are split and rejoined here.
    protected static int combine(int low, int high) {
        // Example: low 0x2710 and high 0 give 10000; a high part of 1 adds 65536.
        return (low & 0xFFFF) | ((high & 0xFFFF) << 16);
    }

    protected static long combineLong(int part0, int part1, int part2, int part3) {
        return (part0 & 0xFFFFL)
                | ((part1 & 0xFFFFL) << 16)
                | ((part2 & 0xFFFFL) << 32)
                | ((part3 & 0xFFFFL) << 48);
    }

    protected static ContainerData createServerData(CentrifugeBE centrifuge) {
        // Each entry is computed from the block entity when read, and writes are ignored because
        // the server owns these values.
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                long energyBits = Double.doubleToRawLongBits(centrifuge.getEnergy());
                return switch (index) {
                    case 0 -> (int) energyBits & 0xFFFF;
                    case 1 -> (int) (energyBits >>> 16) & 0xFFFF;
                    case 2 -> (int) (energyBits >>> 32) & 0xFFFF;
                    case 3 -> (int) (energyBits >>> 48) & 0xFFFF;
                    case 4 -> centrifuge.getConfiguredEnergyCapacity() & 0xFFFF;
                    case 5 -> (centrifuge.getConfiguredEnergyCapacity() >>> 16) & 0xFFFF;
                    case 6 -> centrifuge.getProgress() & 0xFFFF;
                    case 7 -> (centrifuge.getProgress() >>> 16) & 0xFFFF;
                    case 8 -> centrifuge.getOperationLength() & 0xFFFF;
                    case 9 -> (centrifuge.getOperationLength() >>> 16) & 0xFFFF;
                    // Heat and work heat get one entry each, so only their low 16 bits are sent.
                    case 10 -> centrifuge.getHeat() & 0xFFFF;
                    case 11 -> centrifuge.getWorkHeat() & 0xFFFF;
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
    public CentrifugeBE getUpgradeHost() {
        // Gives the upgrade handling the centrifuge shown in this menu.
        return centrifuge;
    }
}

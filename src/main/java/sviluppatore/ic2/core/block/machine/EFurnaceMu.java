/*
 * Builds the electric furnace's menu: 27 main and 9 hotbar player slots, the furnace's three
 * inventory slots, four upgrade slots, and ten 16-bit data entries carrying energy, capacity,
 * progress and operation length. On the server the data entries are read live from the block
 * entity through createServerData. On the client, the buffer constructor finds the block entity by
 * the position written into the buffer and starts from a blank SimpleContainerData that holds the
 * synced values. The getters rebuild full numbers from the 16-bit pieces, and the gauge methods
 * scale them for drawing. Quick-move shuttles stacks between the player range and the machine
 * range.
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

public class EFurnaceMu extends AbstractContainerMenu implements UpgradeMu {
    /**
     * Player slots take indices 0–35, so machine slots begin at 36; 43 is 36 plus 3 furnace slots
     * plus 4 upgrade slots.
     */
    private static final int PLAYER_SLOT_COUNT = 36;
    private static final int MACHINE_SLOT_START = 36;
    private static final int MENU_SLOT_COUNT = 43;
    /**
     * Entries 0–3 hold the energy bits and entries 4–5, 6–7 and 8–9 hold capacity, progress and
     * operation length; createServerData and the getters must use this same layout.
     */
    private static final int DATA_COUNT = 10;

    protected ElectricFurnaceBE furnace;
    protected ContainerData data;

    public EFurnaceMu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        this(containerId, playerInventory, readFurnace(playerInventory, buffer), new SimpleContainerData(DATA_COUNT));
    }

    public EFurnaceMu(int containerId, Inventory playerInventory, ElectricFurnaceBE furnace) {
        this(containerId, playerInventory, furnace, createServerData(furnace));
    }

    protected EFurnaceMu(int containerId, Inventory playerInventory, ElectricFurnaceBE furnace, ContainerData data) {
        super((MenuType) IC2Registries.ELECTRIC_FURNACE_MENU.get(), containerId);
        this.furnace = furnace;
        this.data = data;

        // The order of these slot calls fixes the indices the constants above assume, so adding or
        // reordering slots shifts the machine range that quick-move uses.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                m_38897_(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }

        for (int column = 0; column < 9; column++) {
            m_38897_(new Slot(playerInventory, column, 8 + column * 18, 142));
        }

        // Inventory index 1 sits at the lower position and index 0 at the upper one, so menu index
        // 36 is furnace slot 1 and menu index 37 is slot 0.
        m_38897_(new SlotItemHandler(furnace.getInventory(), 1, 56, 53));
        m_38897_(new SlotItemHandler(furnace.getInventory(), 0, 56, 17));
        m_38897_(new SlotOutput(furnace.getInventory(), 2, 116, 35));

        for (int upgradeIndex = 0; upgradeIndex < 4; upgradeIndex++) {
            m_38897_(new UpgradeSlotItemHandler(furnace.getUpgradeSlot(), upgradeIndex, 152, 8 + upgradeIndex * 18));
        }

        m_38884_(data);
    }

    /**
     * Joins entries 0–3 back into the raw 64-bit pattern of a double; while every entry is still
     * zero this reads as 0.0.
     */
    public double getEnergy() {
        long bits = combineLong(data.m_6413_(0), data.m_6413_(1), data.m_6413_(2), data.m_6413_(3));
        return Double.longBitsToDouble(bits);
    }

    /**
     * Example: a capacity of 100000 arrives as low 34464 and high 1, and combine gives 34464 | (1
     * << 16) = 100000.
     */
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
     * Zero or negative capacity, NaN or infinite energy, and empty storage all give 0; for
     * example, size 14, energy 500 and capacity 1000 give 7, capped at size when energy exceeds
     * capacity.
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
        // The long multiply keeps size × progress from overflowing int, negative progress counts
        // as 0, and the result is capped at size; for example, size 24, progress 100 and length
        // 200 give 12.
        return length <= 0 ? 0 : (int) Math.min(size, (long) size * Math.max(0, getProgress()) / length);
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu is rejected if m_58901_ is true for the furnace or its level differs from the
        // player's; otherwise the player is measured against the block's centre, and 64.0 is the
        // squared form of 8.
        if (furnace.m_58901_() || furnace.m_58904_() != player.m_9236_()) {
            return false;
        }

        BlockPos pos = furnace.m_58899_();
        return player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        if (index < 0 || index >= MENU_SLOT_COUNT) {
            return ItemStack.f_41583_;
        }

        Slot source = f_38839_.get(index);
        if (!source.m_6657_() || !source.m_8010_(player)) {
            return ItemStack.f_41583_;
        }

        ItemStack sourceStack = source.m_7993_();
        ItemStack result = sourceStack.m_41777_();
        // Stacks from player slots go into the machine range 36–42 through SlotMove.transfer,
        // while machine stacks go back into player slots 0–35 with the last flag true.
        if (index < MACHINE_SLOT_START) {
            if (!SlotMove.transfer(f_38839_, sourceStack, MACHINE_SLOT_START, MENU_SLOT_COUNT, false)) {
                return ItemStack.f_41583_;
            }
        } else if (!m_38903_(sourceStack, 0, MACHINE_SLOT_START, true)) {
            return ItemStack.f_41583_;
        }

        // A fully moved stack leaves the slot set to the empty stack; a partial move keeps the
        // remainder and only refreshes the slot.
        if (sourceStack.m_41619_()) {
            source.m_5852_(ItemStack.f_41583_);
        } else {
            source.m_6654_();
        }

        // An unchanged count means nothing moved, so empty is returned instead of the copy.
        if (sourceStack.m_41613_() == result.m_41613_()) {
            return ItemStack.f_41583_;
        }

        source.m_142406_(player, sourceStack);
        return result;
    }

    protected static ElectricFurnaceBE readFurnace(Inventory playerInventory, FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        return (ElectricFurnaceBE) playerInventory.f_35978_.m_9236_().m_7702_(pos);
    }

    /**
     * Each half is masked to 16 bits, so a high part of 0x8000 or more yields a negative int; the
     * gauge methods treat such values as zero or non-positive.
     */
    protected static int combine(int low, int high) {
        return (low & 0xFFFF) | ((high & 0xFFFF) << 16);
    }

    protected static long combineLong(int part0, int part1, int part2, int part3) {
        return (part0 & 0xFFFFL)
                | ((part1 & 0xFFFFL) << 16)
                | ((part2 & 0xFFFFL) << 32)
                | ((part3 & 0xFFFFL) << 48);
    }

    protected static ContainerData createServerData(ElectricFurnaceBE furnace) {
        // Each read queries the furnace at that moment, and the energy's raw bits are recomputed
        // on every call, so the four energy pieces can come from different ticks.
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                long energyBits = Double.doubleToRawLongBits(furnace.getEnergy());
                return switch (index) {
                    case 0 -> (int) energyBits & 0xFFFF;
                    case 1 -> (int) (energyBits >>> 16) & 0xFFFF;
                    case 2 -> (int) (energyBits >>> 32) & 0xFFFF;
                    case 3 -> (int) (energyBits >>> 48) & 0xFFFF;
                    case 4 -> furnace.getConfiguredEnergyCapacity() & 0xFFFF;
                    case 5 -> (furnace.getConfiguredEnergyCapacity() >>> 16) & 0xFFFF;
                    case 6 -> furnace.getProgress() & 0xFFFF;
                    case 7 -> (furnace.getProgress() >>> 16) & 0xFFFF;
                    case 8 -> furnace.getOperationLength() & 0xFFFF;
                    case 9 -> (furnace.getOperationLength() >>> 16) & 0xFFFF;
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
    public ElectricFurnaceBE getUpgradeHost() {
        return furnace;
    }
}

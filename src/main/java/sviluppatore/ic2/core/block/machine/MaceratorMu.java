/*
 * A container menu that links the player's inventory to a MaceratorBE and shows its energy and
 * progress. The buffer constructor reads the block position and syncs into an empty
 * SimpleContainerData, while the entity constructor builds a ContainerData that reads live values
 * from the block entity. The four values travel as ten 16-bit ints: the energy double's raw bits
 * in four parts, then capacity, progress and operation length in two parts each, which combine and
 * combineLong put back together. Shift-clicks move stacks between player slots 0–35 and machine
 * slots 36–42.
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

public class MaceratorMu extends AbstractContainerMenu implements UpgradeMu {
    private static final int PLAYER_SLOT_COUNT = 36;
    private static final int MACHINE_SLOT_START = 36;
    /**
     * 36 player slots plus 3 machine slots plus 4 upgrade slots gives 43; this must match the
     * slots added in the constructor.
     */
    private static final int MENU_SLOT_COUNT = PLAYER_SLOT_COUNT + 7;
    /**
     * The ten ints are energy (indexes 0–3), capacity (4–5), progress (6–7) and operation length
     * (8–9).
     */
    private static final int DATA_COUNT = 10;

    protected MaceratorBE macerator;
    protected ContainerData data;

    public MaceratorMu(int windowId, Inventory playerInventory, FriendlyByteBuf buffer) {
        this(windowId, playerInventory, readMacerator(playerInventory, buffer), new SimpleContainerData(DATA_COUNT));
    }

    public MaceratorMu(int windowId, Inventory playerInventory, MaceratorBE macerator) {
        this(windowId, playerInventory, macerator, createServerData(macerator));
    }

    protected MaceratorMu(int windowId, Inventory playerInventory, MaceratorBE macerator, ContainerData data) {
        super(IC2Registries.MACERATOR_MENU.get(), windowId);
        this.macerator = macerator;
        this.data = data;

        // Menu indexes 0–26 are the main inventory; inventory index column + row * 9 + 9 skips the
        // hotbar, so row 0, column 0 maps to inventory slot 9.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                this.m_38897_(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }

        // Menu indexes 27–35 are the hotbar, inventory slots 0–8.
        for (int column = 0; column < 9; column++) {
            this.m_38897_(new Slot(playerInventory, column, 8 + column * 18, 142));
        }

        // Menu index 36 is inventory slot 1, 37 is slot 0 and 38 is output slot 2. Menu order and
        // inventory order differ, so index checks must use menu positions.
        this.m_38897_(new SlotItemHandler(macerator.getInventory(), 1, 56, 53));
        this.m_38897_(new SlotItemHandler(macerator.getInventory(), 0, 56, 17));
        this.m_38897_(new SlotOutput(macerator.getInventory(), 2, 116, 35));

        // Menu indexes 39–42 are the upgrade slots, stacked at y 8, 26, 44 and 62.
        for (int slot = 0; slot < 4; slot++) {
            this.m_38897_(new UpgradeSlotItemHandler(macerator.getUpgradeSlot(), slot, 152, 8 + slot * 18));
        }

        this.m_38884_(data);
    }

    public double getEnergy() {
        long bits = combineLong(
                this.data.m_6413_(0),
                this.data.m_6413_(1),
                this.data.m_6413_(2),
                this.data.m_6413_(3)
        );
        // The raw bits rebuild exactly the double that the server split with doubleToRawLongBits.
        return Double.longBitsToDouble(bits);
    }

    public int getEnergyCapacity() {
        // For example, a low part of 0x86A0 and a high part of 0x0001 give 0x186A0 = 100000.
        return combine(this.data.m_6413_(4), this.data.m_6413_(5));
    }

    public int getProgress() {
        return combine(this.data.m_6413_(6), this.data.m_6413_(7));
    }

    public int getOperationLength() {
        return combine(this.data.m_6413_(8), this.data.m_6413_(9));
    }

    public int gaugeChargeScaled(int size) {
        int capacity = this.getEnergyCapacity();
        double energy = this.getEnergy();
        // Returns 0 for a capacity of zero or less, for non-finite energy or for energy of zero or
        // less. Otherwise the result is capped at size: size 24, energy 5000 and capacity 10000
        // give 12.
        return capacity > 0 && Double.isFinite(energy) && !(energy <= 0.0D)
                ? (int) Math.min((long) size, (long) ((double) ((long) size) * energy / (double) ((long) capacity)))
                : 0;
    }

    public int gaugeProgressScaled(int size) {
        int length = this.getOperationLength();
        // Negative progress counts as 0, and long math avoids overflow. Size 22, progress 150 and
        // length 400 give 3300 / 400 = 8.
        return length <= 0
                ? 0
                : (int) Math.min((long) size, (long) size * (long) Math.max(0, this.getProgress()) / (long) length);
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu stays valid only while m_58901_ is false on the entity and it shares the
        // player's level; the check then uses m_20275_ to the block centre against 64.0.
        if (this.macerator.m_58901_() || this.macerator.m_58904_() != player.m_9236_()) {
            return false;
        }

        BlockPos pos = this.macerator.m_58899_();
        return player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= 64.0D;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Indexes outside the 43 menu slots move nothing.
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
            // Stacks from player slots go to machine slots through SlotMove; stacks from machine
            // slots go back through m_38903_ with its flag set to true.
            if (!SlotMove.transfer(this.f_38839_, sourceStack, MACHINE_SLOT_START, MENU_SLOT_COUNT, false)) {
                return ItemStack.f_41583_;
            }
        } else if (!this.m_38903_(sourceStack, 0, PLAYER_SLOT_COUNT, true)) {
            return ItemStack.f_41583_;
        }

        // A fully moved stack empties the slot; a partly moved one only marks the slot as changed.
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

    protected static MaceratorBE readMacerator(Inventory playerInventory, FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        // Relies on the opener having written the block position into the buffer, as the
        // openScreen call in MaceratorBlock passes pos, and casts without checking what sits
        // there.
        return (MaceratorBE) playerInventory.f_35978_.m_9236_().m_7702_(pos);
    }

    protected static int combine(int low, int high) {
        // Only the low 16 bits of each part are kept, so a part that carries extra high bits
        // cannot corrupt the other half.
        return (low & 0xFFFF) | ((high & 0xFFFF) << 16);
    }

    protected static long combineLong(int part0, int part1, int part2, int part3) {
        return (long) (part0 & 0xFFFF)
                | ((long) (part1 & 0xFFFF) << 16)
                | ((long) (part2 & 0xFFFF) << 32)
                | ((long) (part3 & 0xFFFF) << 48);
    }

    protected static ContainerData createServerData(MaceratorBE macerator) {
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                // Each read recomputes from the live block entity, so every index reflects current
                // values. The energy bits are taken again for every index.
                long energyBits = Double.doubleToRawLongBits(macerator.getEnergy());
                return switch (index) {
                    case 0 -> (int) energyBits & 0xFFFF;
                    case 1 -> (int) (energyBits >>> 16) & 0xFFFF;
                    case 2 -> (int) (energyBits >>> 32) & 0xFFFF;
                    case 3 -> (int) (energyBits >>> 48) & 0xFFFF;
                    // For example, a capacity of 100000 sends 0x86A0 at index 4 and 1 at index 5.
                    case 4 -> macerator.getConfiguredEnergyCapacity() & 0xFFFF;
                    case 5 -> (macerator.getConfiguredEnergyCapacity() >>> 16) & 0xFFFF;
                    case 6 -> macerator.getProgress() & 0xFFFF;
                    case 7 -> (macerator.getProgress() >>> 16) & 0xFFFF;
                    case 8 -> macerator.getOperationLength() & 0xFFFF;
                    case 9 -> (macerator.getOperationLength() >>> 16) & 0xFFFF;
                    // Indexes beyond 9 read as 0.
                    default -> 0;
                };
            }

            // Writes are not stored, because every server value is derived from the block entity.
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
    public MaceratorBE getUpgradeHost() {
        return this.macerator;
    }
}

/*
 * Container menu for the recycler: it lays out 36 player slots followed by 7 machine slots, moves
 * stacks between the two groups on quick move, and carries energy, capacity, progress and
 * operation length to the client through 10 data slots. On the server the data object reads live
 * values from RecyclerBE; on the client the buffer constructor finds the same block entity by
 * position and the synced values land in plain storage. The getters rebuild each value from its
 * 16-bit parts, and the gauge methods scale them for drawing.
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

public class RecyclerMu extends AbstractContainerMenu implements UpgradeMu {
    /**
     * Menu indices 0..35 are the player's slots and 36..42 the machine's; these constants must
     * match the order in which the constructor adds slots.
     */
    private static final int PLAYER_SLOT_COUNT = 36;
    private static final int MACHINE_SLOT_START = 36;
    /**
     * 36 player slots plus 3 machine slots plus 4 upgrade slots gives 43.
     */
    private static final int MENU_SLOT_COUNT = 43;
    /**
     * Four parts for the energy double plus two parts each for capacity, progress and operation
     * length.
     */
    private static final int DATA_COUNT = 10;

    protected RecyclerBE recycler;
    protected ContainerData data;

    public RecyclerMu(int windowId, Inventory playerInventory, FriendlyByteBuf buffer) {
        // Client-side construction: the recycler is found from the position in the buffer, and the
        // data stays zero until synced values arrive.
        this(windowId, playerInventory, readRecycler(playerInventory, buffer), new SimpleContainerData(DATA_COUNT));
    }

    public RecyclerMu(int windowId, Inventory playerInventory, RecyclerBE recycler) {
        // Server-side construction, where the data reads straight from the recycler.
        this(windowId, playerInventory, recycler, createServerData(recycler));
    }

    protected RecyclerMu(int windowId, Inventory playerInventory, RecyclerBE recycler, ContainerData data) {
        super(IC2Registries.RECYCLER_MENU.get(), windowId);
        this.recycler = recycler;
        this.data = data;
        // Three rows of nine from player inventory indices 9..35 become menu indices 0..26.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                m_38897_(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }
        // The hotbar, inventory indices 0..8, becomes menu indices 27..35.
        for (int column = 0; column < 9; column++) {
            m_38897_(new Slot(playerInventory, column, 8 + column * 18, 142));
        }
        // Menu 36 is inventory slot 1, menu 37 is slot 0 and menu 38 is output slot 2; they are
        // added in this order, not by slot index.
        m_38897_(new SlotItemHandler(recycler.getInventory(), 1, 56, 53));
        m_38897_(new SlotItemHandler(recycler.getInventory(), 0, 56, 17));
        m_38897_(new SlotOutput(recycler.getInventory(), 2, 116, 35));
        // Upgrade slots 0..3 become menu indices 39..42, stacked down one column.
        for (int slot = 0; slot < 4; slot++) {
            m_38897_(new UpgradeSlotItemHandler(recycler.getUpgradeSlot(), slot, 152, 8 + slot * 18));
        }
        // Registers the 10 data slots for syncing; the getters below read them by the same indices
        // 0..9.
        m_38884_(data);
    }

    public double getEnergy() {
        // Indices 0..3 hold the raw bits of the double from low to high, so the reassembled long
        // gives back the exact energy value.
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

    /**
     * Returns 0 for a non-positive capacity or a non-finite or non-positive energy; otherwise it
     * scales and caps at size, e.g. size 14 with energy 5000 of 10000 gives 7, and energy above
     * capacity still gives 14.
     */
    public int gaugeChargeScaled(int size) {
        int capacity = getEnergyCapacity();
        double energy = getEnergy();
        if (capacity <= 0 || !Double.isFinite(energy) || energy <= 0.0D) {
            return 0;
        }
        return (int) Math.min(size, size * energy / capacity);
    }

    public int gaugeProgressScaled(int size) {
        int length = getOperationLength();
        // Negative progress counts as 0 and the product is taken in long so a large progress
        // cannot overflow; size 24 with progress 100 of 200 gives 12, and the result never exceeds
        // size.
        return length <= 0 ? 0 : (int) Math.min(size, (long) size * Math.max(0, getProgress()) / length);
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu stops being valid once the recycler is m_58901_ or sits in a different level
        // from the player.
        if (recycler.m_58901_() || recycler.m_58904_() != player.m_9236_()) {
            return false;
        }
        BlockPos pos = recycler.m_58899_();
        // Measured from the block's centre, m_20275_ must be at most 64.
        return player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= 64.0D;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Out-of-range indices and empty or untakeable slots return empty, which tells the caller
        // nothing moved.
        if (index < 0 || index >= MENU_SLOT_COUNT) {
            return ItemStack.f_41583_;
        }
        Slot source = f_38839_.get(index);
        if (!source.m_6657_() || !source.m_8010_(player)) {
            return ItemStack.f_41583_;
        }

        ItemStack sourceStack = source.m_7993_();
        ItemStack result = sourceStack.m_41777_();
        // Player slots send into the machine range 36..42 through SlotMove.transfer; machine slots
        // go back to the player range, filling from its end first.
        if (index < PLAYER_SLOT_COUNT) {
            if (!SlotMove.transfer(f_38839_, sourceStack, MACHINE_SLOT_START, MENU_SLOT_COUNT, false)) {
                return ItemStack.f_41583_;
            }
        } else if (!m_38903_(sourceStack, 0, PLAYER_SLOT_COUNT, true)) {
            return ItemStack.f_41583_;
        }

        // The source slot is cleared when fully moved, otherwise marked changed so the remaining
        // count is kept.
        if (sourceStack.m_41619_()) {
            source.m_5852_(ItemStack.f_41583_);
        } else {
            source.m_6654_();
        }

        // An unchanged count means nothing fit, so empty is returned to stop the caller from
        // repeating.
        if (sourceStack.m_41613_() == result.m_41613_()) {
            return ItemStack.f_41583_;
        }

        // The slot's take callback runs with what is left before the copy of the original stack is
        // returned.
        source.m_142406_(player, sourceStack);
        return result;
    }

    protected static RecyclerBE readRecycler(Inventory playerInventory, FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        // The position written by the block's screen opening is read back and looked up in the
        // player's level.
        return (RecyclerBE) playerInventory.f_35978_.m_9236_().m_7702_(pos);
    }

    protected static int combine(int low, int high) {
        // Keeps 16 bits from each half: capacity 100000 (0x186A0) is sent as 0x86A0 and 0x1, and
        // combining those gives 100000 again.
        return (low & 0xFFFF) | ((high & 0xFFFF) << 16);
    }

    /**
     * Part 0 supplies bits 0..15 and part 3 bits 48..63, matching the split in createServerData.
     */
    protected static long combineLong(int part0, int part1, int part2, int part3) {
        return (part0 & 0xFFFFL)
                | ((part1 & 0xFFFFL) << 16)
                | ((part2 & 0xFFFFL) << 32)
                | ((part3 & 0xFFFFL) << 48);
    }

    // Data slots only carry 16 bits each, so the energy double and the ints are split into 16-bit parts.
    protected static ContainerData createServerData(RecyclerBE recycler) {
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                // Each read converts the current energy again, so each index reflects the value at
                // the moment it is asked for.
                long energyBits = Double.doubleToRawLongBits(recycler.getEnergy());
                return switch (index) {
                    case 0 -> (int) energyBits & 0xFFFF;
                    case 1 -> (int) (energyBits >>> 16) & 0xFFFF;
                    case 2 -> (int) (energyBits >>> 32) & 0xFFFF;
                    case 3 -> (int) (energyBits >>> 48) & 0xFFFF;
                    // Cases 4..9 send the low then the high 16 bits of capacity, progress and
                    // operation length; any other index gives 0.
                    case 4 -> recycler.getConfiguredEnergyCapacity() & 0xFFFF;
                    case 5 -> (recycler.getConfiguredEnergyCapacity() >>> 16) & 0xFFFF;
                    case 6 -> recycler.getProgress() & 0xFFFF;
                    case 7 -> (recycler.getProgress() >>> 16) & 0xFFFF;
                    case 8 -> recycler.getOperationLength() & 0xFFFF;
                    case 9 -> (recycler.getOperationLength() >>> 16) & 0xFFFF;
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
    public RecyclerBE getUpgradeHost() {
        return recycler;
    }
}

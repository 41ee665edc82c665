/*
 * Builds the induction furnace's container menu from player inventory slots, then the furnace's
 * item and upgrade slots, plus eight integer data values that carry energy, capacity, heat and
 * progress. On the server the data is a live view read from the block entity on every query. On
 * the client the network constructor reads the block position and gets a plain data store that the
 * sync fills. The getters rebuild wide values from 16-bit parts, and the gauge methods scale them
 * for drawing, while quick-move shuttles stacks between the player range and the furnace range.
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

public class InductionMu extends AbstractContainerMenu implements UpgradeMu {
    /**
     * Player slots take menu indices 0–35 (27 main slots, then 9 hotbar slots), so the seven
     * furnace slots added after them take 36–42. Adding or removing slots means changing these
     * constants too.
     */
    private static final int PLAYER_SLOT_COUNT = 36;
    private static final int MACHINE_SLOT_START = PLAYER_SLOT_COUNT;
    private static final int MENU_SLOT_COUNT = PLAYER_SLOT_COUNT + 7;
    /**
     * Layout of the synced values is 0–3 energy bits, 4–5 capacity, 6 heat and 7 progress, and it
     * must match the count createServerData reports.
     */
    private static final int DATA_COUNT = 8;

    protected InductionFurnaceBE inductionFurnace;
    protected ContainerData data;

    /**
     * Client-side path: the buffer must begin with the furnace's block position, and the data
     * values stay zero until the first sync arrives.
     */
    public InductionMu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        this(containerId, playerInventory, readInductionFurnace(playerInventory, buffer), new SimpleContainerData(DATA_COUNT));
    }

    /**
     * Server-side path: the data reads straight from the furnace each time it is queried.
     */
    public InductionMu(int containerId, Inventory playerInventory, InductionFurnaceBE inductionFurnace) {
        this(containerId, playerInventory, inductionFurnace, createServerData(inductionFurnace));
    }

    protected InductionMu(int containerId, Inventory playerInventory, InductionFurnaceBE inductionFurnace, ContainerData data) {
        super((MenuType<?>) IC2Registries.INDUCTION_FURNACE_MENU.get(), containerId);
        this.inductionFurnace = inductionFurnace;
        this.data = data;

        // The main rows use player slots 9–35, spaced 18 pixels apart from y 84, and the hotbar
        // below uses slots 0–8 at y 142.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                this.m_38897_(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }

        for (int column = 0; column < 9; column++) {
            this.m_38897_(new Slot(playerInventory, column, 8 + column * 18, 142));
        }

        // Handler slot 2 is added before slots 0 and 1, so it becomes menu index 36, slots 0 and 1
        // become 37 and 38, outputs 3 and 4 become 39 and 40, and the two upgrade slots become 41
        // and 42.
        this.m_38897_(new SlotItemHandler(inductionFurnace.getInventory(), 2, 56, 53));
        this.m_38897_(new SlotItemHandler(inductionFurnace.getInventory(), 0, 47, 17));
        this.m_38897_(new SlotItemHandler(inductionFurnace.getInventory(), 1, 63, 17));
        this.m_38897_(new SlotOutput(inductionFurnace.getInventory(), 3, 113, 35));
        this.m_38897_(new SlotOutput(inductionFurnace.getInventory(), 4, 131, 35));
        for (int slot = 0; slot < 2; slot++) {
            this.m_38897_(new UpgradeSlotItemHandler(inductionFurnace.getUpgradeSlot(),
                    slot, 153, 26 + slot * 18));
        }

        this.m_38884_(data);
    }

    // Energy is synced as four 16-bit parts of the raw double bits.
    public double getEnergy() {
        long bits = combineLong(this.data.m_6413_(0), this.data.m_6413_(1), this.data.m_6413_(2), this.data.m_6413_(3));
        // Using the raw bits keeps sign and NaN exactly; gaugeChargeScaled filters out non-finite
        // results.
        return Double.longBitsToDouble(bits);
    }

    public int getEnergyCapacity() {
        // A capacity of 100000 arrives as low part 34464 (0x86A0) and high part 1, and combine
        // rebuilds 34464 | 1 << 16 = 100000.
        return combine(this.data.m_6413_(4), this.data.m_6413_(5));
    }

    public int getHeat() {
        return this.data.m_6413_(6) & 0xFFFF;
    }

    public int getProgress() {
        return this.data.m_6413_(7) & 0xFFFF;
    }

    public String getHeatPercent() {
        // Integer math against 10000: heat 5000 gives "50%", and heat 99 gives "0%".
        return getHeat() * 100 / 10000 + "%";
    }

    public int gaugeChargeScaled(int size) {
        int capacity = getEnergyCapacity();
        double energy = getEnergy();
        // Zero or negative capacity, NaN, infinity or no energy all draw an empty gauge, which
        // also avoids dividing by zero.
        if (capacity <= 0 || !Double.isFinite(energy) || energy <= 0.0D) {
            return 0;
        }
        // Energy 500 of 1000 with size 14 gives 7, and energy above capacity is capped at size.
        return (int) Math.min(size, size * energy / capacity);
    }

    public int gaugeProgressScaled(int size) {
        // A full bar is 4000 progress, so size 24 at progress 2000 gives 12. The long cast keeps
        // size times progress from overflowing an int.
        return (int) Math.min(size, (long) size * Math.max(0, getProgress()) / 4000L);
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu closes when the furnace fails the first check or sits in a different level from
        // the player; otherwise the value computed for the block centre must not exceed 64.0.
        if (this.inductionFurnace.m_58901_() || this.inductionFurnace.m_58904_() != player.m_9236_()) {
            return false;
        }
        BlockPos pos = this.inductionFurnace.m_58899_();
        return player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= 64.0D;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Indices outside 0–42 move nothing.
        if (index < 0 || index >= MENU_SLOT_COUNT) {
            return ItemStack.f_41583_;
        }
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_() || !slot.m_8010_(player)) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();
        // stack is the slot's live stack, so either transfer shrinks it in place, while copy keeps
        // the original count for the return value. Player slots push into 36–42, and furnace slots
        // push back into 0–35.
        if (index < MACHINE_SLOT_START) {
            if (!SlotMove.transfer(this.f_38839_, stack, MACHINE_SLOT_START, MENU_SLOT_COUNT, false)) {
                return ItemStack.f_41583_;
            }
        } else if (!this.m_38903_(stack, 0, MACHINE_SLOT_START, true)) {
            return ItemStack.f_41583_;
        }
        // An emptied slot is cleared; otherwise the slot is told its contents changed.
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        // An unchanged count means nothing moved, so the empty stack is returned; otherwise the
        // caller receives the pre-move copy.
        if (stack.m_41613_() == copy.m_41613_()) {
            return ItemStack.f_41583_;
        }
        slot.m_142406_(player, stack);
        return copy;
    }

    protected static InductionFurnaceBE readInductionFurnace(Inventory playerInventory, FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        // Looks up the block entity at that position in the player's level and casts it, so
        // another block entity type there makes the cast throw.
        return (InductionFurnaceBE) playerInventory.f_35978_.m_9236_().m_7702_(pos);
    }

    protected static int combine(int low, int high) {
        // Each part is masked to 16 bits first, so a sign-extended negative from the sync cannot
        // spill into the high half.
        return (low & 0xFFFF) | ((high & 0xFFFF) << 16);
    }

    protected static long combineLong(int part0, int part1, int part2, int part3) {
        return (part0 & 0xFFFFL)
                | ((part1 & 0xFFFFL) << 16)
                | ((part2 & 0xFFFFL) << 32)
                | ((part3 & 0xFFFFL) << 48);
    }

    protected static ContainerData createServerData(InductionFurnaceBE inductionFurnace) {
        // Values are recomputed on every read, so nothing is cached. The setter ignores writes
        // because the furnace is the only source.
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                // Parts go from index 0 (lowest 16 bits) to 3 (highest), which is the order
                // combineLong expects.
                long energyBits = Double.doubleToRawLongBits(inductionFurnace.getEnergy());
                return switch (index) {
                    case 0 -> (int) energyBits & 0xFFFF;
                    case 1 -> (int) (energyBits >>> 16) & 0xFFFF;
                    case 2 -> (int) (energyBits >>> 32) & 0xFFFF;
                    case 3 -> (int) (energyBits >>> 48) & 0xFFFF;
                    case 4 -> inductionFurnace.getConfiguredEnergyCapacity() & 0xFFFF;
                    case 5 -> (inductionFurnace.getConfiguredEnergyCapacity() >>> 16) & 0xFFFF;
                    // Heat and progress are cut to 16 bits, so values above 65535 wrap on the
                    // client.
                    case 6 -> inductionFurnace.getHeat() & 0xFFFF;
                    case 7 -> inductionFurnace.getProgress() & 0xFFFF;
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
    public InductionFurnaceBE getUpgradeHost() {
        return this.inductionFurnace;
    }
}

/*
 * Menu for the canner machine. It lays out the player and machine slots, mirrors the machine's
 * numeric state to the client and handles shift-click moves. The server builds it around the block
 * entity, with a ContainerData that reads live values on each request. The client builds it from a
 * block position in the open buffer, with a plain 17-entry array that sync fills. Each synced
 * entry carries 16 bits, so createServerData splits wider values across neighbouring indices and
 * the getters rejoin them with combine and combineLong, which means both places must keep the same
 * index layout.
 */
package sviluppatore.ic2.core.block.machine;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.items.SlotItemHandler;

import sviluppatore.ic2.core.block.invslot.UpgradeSlotItemHandler;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.slot.SlotMove;
import sviluppatore.ic2.core.slot.SlotOutput;
import sviluppatore.ic2.core.upgrade.UpgradeMu;

public class CannerMu extends AbstractContainerMenu implements UpgradeMu {
    /**
     * Indices 0 to 35 hold the player's 27 main slots and then the 9 hotbar slots, in the order
     * the constructor adds them.
     */
    private static final int PLAYER_SLOT_COUNT = 36;
    private static final int MACHINE_SLOT_START = PLAYER_SLOT_COUNT;
    /**
     * The eight machine slots take indices 36 to 43, and quick-move uses this bound, so adding a
     * machine slot means raising this count.
     */
    private static final int MENU_SLOT_COUNT = MACHINE_SLOT_START + 8;
    /**
     * Index layout: 0-3 energy bits, 4-5 capacity, 6-7 progress, 8-9 operation length, 10 mode
     * ordinal, 11 and 12 tank amounts, 13-14 and 15-16 input and output fluid registry ids.
     */
    private static final int DATA_COUNT = 17;

    protected CannerBE canner;
    protected ContainerData data;

    /**
     * Client-side constructor: the machine is found from the position in the buffer, and the data
     * stays all zeros until sync arrives.
     */
    public CannerMu(int containerId, Inventory playerInventory, FriendlyByteBuf extraData) {
        this(containerId, playerInventory, readCanner(playerInventory, extraData), new SimpleContainerData(DATA_COUNT));
    }

    /**
     * Server-side constructor, whose data reads straight from the block entity.
     */
    public CannerMu(int containerId, Inventory playerInventory, CannerBE canner) {
        this(containerId, playerInventory, canner, createServerData(canner));
    }

    protected CannerMu(int containerId, Inventory playerInventory, CannerBE canner, ContainerData data) {
        super(IC2Registries.CANNER_MENU.get(), containerId);
        this.canner = canner;
        this.data = data;

        // Main inventory rows use inventory indices 9 to 35, and the hotbar, indices 0 to 8, sits
        // in its own row below them.
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 9; x++) {
                m_38897_(new Slot(playerInventory, x + y * 9 + 9, 8 + x * 18, 102 + y * 18));
            }
        }
        for (int x = 0; x < 9; x++) {
            m_38897_(new Slot(playerInventory, x, 8 + x * 18, 160));
        }

        // Machine slots are added in screen order, not handler order: menu index 36 is handler
        // slot 2, 37 is slot 0, 38 is output slot 3, 39-42 are the four upgrades and 43 is handler
        // slot 1.
        m_38897_(new SlotItemHandler(canner.getInventory(), 2, 8, 80));
        m_38897_(new SlotItemHandler(canner.getInventory(), 0, 80, 44));
        m_38897_(new SlotOutput(canner.getInventory(), 3, 119, 17));
        for (int slot = 0; slot < 4; slot++) {
            m_38897_(new UpgradeSlotItemHandler(canner.getUpgradeSlot(), slot, 152, 26 + slot * 18));
        }
        m_38897_(new SlotItemHandler(canner.getInventory(), 1, 41, 17));

        // Registering the data here is what makes its entries sync to the client's copy.
        m_38884_(data);
    }

    /**
     * Rebuilds the raw bits of the server's double from four parts, so the value arrives exactly;
     * all-zero data reads as 0.0.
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

    /**
     * An ordinal outside the enum, such as an unsynced or corrupt value, falls back to BottleSolid
     * instead of throwing.
     */
    public CannerBE.Mode getMode() {
        int ordinal = data.m_6413_(10);
        return ordinal >= 0 && ordinal < CannerBE.Mode.VALUES.length ? CannerBE.Mode.VALUES[ordinal]
                : CannerBE.Mode.BottleSolid;
    }

    public int getInputAmount() {
        return data.m_6413_(11);
    }

    public int getOutputAmount() {
        return data.m_6413_(12);
    }

    /**
     * Builds the stack from the synced registry id and the amount, and fluidStack returns EMPTY
     * when the amount is zero.
     */
    public FluidStack getInputFluid() {
        return fluidStack(combine(data.m_6413_(13), data.m_6413_(14)), getInputAmount());
    }

    public FluidStack getOutputFluid() {
        return fluidStack(combine(data.m_6413_(15), data.m_6413_(16)), getOutputAmount());
    }

    /**
     * Example: size 14, energy 2500.0 and capacity 10000 give 14 * 0.25 = 3.5, truncated to 3. No
     * capacity, or energy that is not finite or not positive, gives 0, and the result never
     * exceeds size.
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
     * The product is taken in long so it cannot overflow an int, and negative progress counts as
     * 0. Example: size 24, progress 50 and length 200 give 6.
     */
    public int gaugeProgressScaled(int size) {
        int length = getOperationLength();
        return length <= 0 ? 0 : (int) Math.min(size, ((long) size * Math.max(0, getProgress())) / length);
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        if (id != 0 && id != 1) {
            return false;
        }
        if (!player.m_9236_().f_46443_) {
            canner.applyNetworkEvent(id);
        }
        return true;
    }

    @Override
    public boolean m_6875_(Player player) {
        if (canner.m_58901_() || canner.m_58904_() != player.m_9236_()) {
            return false;
        }
        BlockPos pos = canner.m_58899_();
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

        // An emptied source slot gets the empty stack, while a partial move only marks the slot
        // changed.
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

    /**
     * Reads back the position the server wrote when it opened the screen; the cast expects a
     * canner to stand there.
     */
    protected static CannerBE readCanner(Inventory playerInventory, FriendlyByteBuf extraData) {
        BlockPos pos = extraData.m_130135_();
        return (CannerBE) playerInventory.f_35978_.m_9236_().m_7702_(pos);
    }

    /**
     * An amount of 0 or less, an unknown id or the empty fluid all give EMPTY, so a stale id with
     * no amount shows nothing.
     */
    protected static FluidStack fluidStack(int rawId, int amount) {
        if (amount <= 0) {
            return FluidStack.EMPTY;
        }
        Fluid fluid = BuiltInRegistries.f_257020_.m_7942_(rawId);
        if (fluid == null || fluid == Fluids.f_76191_) {
            return FluidStack.EMPTY;
        }
        return new FluidStack(fluid, amount);
    }

    // Container data is synced in 16-bit parts, so wider values are split and rejoined here.
    protected static int combine(int low, int high) {
        // Example: low 0x86A0 and high 0x0001 rejoin to 0x186A0, which is 100000. Masking each
        // part drops any sign extension it arrived with.
        return (low & 0xFFFF) | ((high & 0xFFFF) << 16);
    }

    /**
     * Same scheme over four parts, least significant first, matching the shifts in cases 0 to 3 of
     * createServerData.
     */
    protected static long combineLong(int part0, int part1, int part2, int part3) {
        return (part0 & 0xFFFFL)
                | ((part1 & 0xFFFFL) << 16)
                | ((part2 & 0xFFFFL) << 32)
                | ((part3 & 0xFFFFL) << 48);
    }

    /**
     * Each read queries the block entity afresh, so no value is cached, and writes are ignored
     * because the server is where these values come from.
     */
    protected static ContainerData createServerData(CannerBE canner) {
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                // Raw bits keep the double exact across the four 16-bit parts.
                long energyBits = Double.doubleToRawLongBits(canner.getEnergy());
                return switch (index) {
                    case 0 -> (int) energyBits & 0xFFFF;
                    case 1 -> (int) (energyBits >>> 16) & 0xFFFF;
                    case 2 -> (int) (energyBits >>> 32) & 0xFFFF;
                    case 3 -> (int) (energyBits >>> 48) & 0xFFFF;
                    case 4 -> canner.getConfiguredEnergyCapacity() & 0xFFFF;
                    case 5 -> (canner.getConfiguredEnergyCapacity() >>> 16) & 0xFFFF;
                    case 6 -> canner.getProgress() & 0xFFFF;
                    case 7 -> (canner.getProgress() >>> 16) & 0xFFFF;
                    case 8 -> canner.getOperationLength() & 0xFFFF;
                    case 9 -> (canner.getOperationLength() >>> 16) & 0xFFFF;
                    // The ordinal is sent whole, and getMode on the client guards against an
                    // out-of-range value.
                    case 10 -> canner.getMode().ordinal();
                    case 11 -> canner.getInputTank().getFluidAmount();
                    case 12 -> canner.getOutputTank().getFluidAmount();
                    // The fluid's integer registry id is split over two entries; an empty tank
                    // reports the id of the empty fluid.
                    case 13 -> BuiltInRegistries.f_257020_.m_7447_(canner.getInputTank().getFluid().getFluid()) & 0xFFFF;
                    case 14 -> (BuiltInRegistries.f_257020_.m_7447_(canner.getInputTank().getFluid().getFluid()) >>> 16)
                            & 0xFFFF;
                    case 15 -> BuiltInRegistries.f_257020_.m_7447_(canner.getOutputTank().getFluid().getFluid()) & 0xFFFF;
                    case 16 -> (BuiltInRegistries.f_257020_.m_7447_(canner.getOutputTank().getFluid().getFluid()) >>> 16)
                            & 0xFFFF;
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
    public CannerBE getUpgradeHost() {
        return canner;
    }
}

/*
 * Builds the fluid bottler's container menu from 36 player slots, then 8 machine slots, plus 13
 * synced 16-bit words. The server constructor exposes the block entity through a ContainerData
 * that recomputes energy bits, capacity, progress, operation length, tank amount and fluid id on
 * each read. The buffer constructor finds the block entity from the sent position and uses a blank
 * SimpleContainerData. The getters reassemble the words, the gauge methods scale them to a
 * requested size, and the slot-moving method depends on the slot order set in the constructor.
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
import net.minecraftforge.items.SlotItemHandler;

import sviluppatore.ic2.core.block.invslot.UpgradeSlotItemHandler;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.slot.SlotMove;
import sviluppatore.ic2.core.slot.SlotOutput;
import sviluppatore.ic2.core.upgrade.UpgradeMu;

public class FluidBottlerMu extends AbstractContainerMenu implements UpgradeMu {

    private static final int PLAYER_SLOT_COUNT = 36;
    /**
     * Two inventory slots, four upgrade slots, then two more inventory slots.
     */
    private static final int MACHINE_MENU_SLOT_COUNT = 8;
    private static final int MACHINE_SLOT_START = PLAYER_SLOT_COUNT;
    private static final int MENU_SLOT_COUNT = MACHINE_SLOT_START + MACHINE_MENU_SLOT_COUNT;
    /**
     * Word layout: 0–3 energy bits, 4–5 capacity, 6–7 progress, 8–9 operation length, 10 tank
     * amount, 11–12 fluid id.
     */
    private static final int DATA_COUNT = 13;

    protected FluidBottlerBE bottler;
    protected ContainerData data;

    public FluidBottlerMu(int windowId, Inventory playerInv, FriendlyByteBuf buf) {
        this(windowId, playerInv, readBottler(playerInv, buf), new SimpleContainerData(DATA_COUNT));
    }

    public FluidBottlerMu(int windowId, Inventory playerInv, FluidBottlerBE bottler) {
        this(windowId, playerInv, bottler, createServerData(bottler));
    }

    protected FluidBottlerMu(int windowId, Inventory playerInv, FluidBottlerBE bottler, ContainerData data) {
        super(IC2Registries.FLUID_BOTTLER_MENU.get(), windowId);

        this.bottler = bottler;
        this.data = data;

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                this.m_38897_(new Slot(playerInv, col + row * 9 + 9, 8 + col * 18, 102 + row * 18));
            }
        }

        for (int col = 0; col < 9; col++) {
            this.m_38897_(new Slot(playerInv, col, 8 + col * 18, 160));
        }

        // Menu indices do not follow inventory indices: inventory 2 and 3 are menu 36–37, the
        // upgrades are 38–41, and inventory 0 and 1 are 42–43.
        this.m_38897_(new SlotItemHandler(bottler.getInventory(), 2, 8, 53));
        this.m_38897_(new SlotOutput(bottler.getInventory(), 3, 117, 53));

        for (int i = 0; i < 4; i++) {
            this.m_38897_(new UpgradeSlotItemHandler(bottler.getUpgradeSlot(), i, 152, 26 + i * 18));
        }

        this.m_38897_(new SlotItemHandler(bottler.getInventory(), 0, 44, 35));
        this.m_38897_(new SlotItemHandler(bottler.getInventory(), 1, 44, 72));

        this.m_38884_(data);
    }

    public double getEnergy() {
        // All 64 raw bits are sent, so the double arrives exact; 1.0 has bits 0x3FF0000000000000,
        // which puts 0x3FF0 in word 3 and zero in the rest.
        return Double.longBitsToDouble(combineLong(data.m_6413_(0),
            data.m_6413_(1),
            data.m_6413_(2),
            data.m_6413_(3)));
    }

    public int getEnergyCapacity() {
        return combine(data.m_6413_(4),
            data.m_6413_(5));
    }

    public int getProgress() {
        return combine(data.m_6413_(6),
            data.m_6413_(7));
    }

    public int getOperationLength() {
        return combine(data.m_6413_(8),
            data.m_6413_(9));
    }

    public int getTankAmount() {
        // Only one word is synced for the amount, so values above 65535 wrap.
        return data.m_6413_(10) & 0xFFFF;
    }

    public Fluid getFluid() {
        // An empty tank returns the empty fluid without reading the id words.
        if (getTankAmount() <= 0) {
            return Fluids.f_76191_;
        }

        int fluidId = (data.m_6413_(11) & 0xFFFF) |
            ((data.m_6413_(12) & 0xFFFF) << 16);
        Fluid fluid = BuiltInRegistries.f_257020_.m_7942_(fluidId);
        // An id that resolves to null falls back to the empty fluid.
        return fluid == null ? Fluids.f_76191_ : fluid;
    }

    public int gaugeChargeScaled(int scale) {
        int capacity = getEnergyCapacity();
        double energy = getEnergy();
        // A zero capacity, a non-finite or non-positive energy gives 0; otherwise energy 2500 of
        // 10000 at scale 14 gives 3.5, truncated to 3.
        return capacity <= 0 || !Double.isFinite(energy) || energy <= 0 ? 0 : (int) Math.min(scale, ((double) scale * energy) / capacity);
    }

    public int gaugeProgressScaled(int scale) {
        int operationLength = getOperationLength();
        if (operationLength <= 0) {
            return 0;
        }

        // Negative progress counts as 0; progress 150 of 400 at scale 24 rounds 9.0 to 9, capped
        // at scale.
        return Math.min(scale, Math.round(Math.max(0, getProgress()) * (float) scale / operationLength));
    }

    public int gaugeLiquidScaled(int scale) {
        int amount = getTankAmount();
        // 8000 is the full-scale amount and the result is not capped at scale; 4000 at scale 52
        // gives 26.
        return amount <= 0 ? 0 : (amount * scale) / 8000;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Closes the menu once the block entity is gone or sits in a different level from the
        // player.
        if (bottler.m_58901_() || bottler.m_58904_() != player.m_9236_()) {
            return false;
        }

        BlockPos pos = bottler.m_58899_();
        return player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D,
            pos.m_123343_() + 0.5D) <= 64.0D;
    }

    @Override
    public ItemStack m_7648_(Player player, int slotIndex) {
        if (slotIndex < 0 || slotIndex >= MENU_SLOT_COUNT) {
            return ItemStack.f_41583_;
        }

        Slot slot = this.f_38839_.get(slotIndex);
        if (!slot.m_6657_() || !slot.m_8010_(player)) {
            return ItemStack.f_41583_;
        }

        ItemStack source = slot.m_7993_();
        ItemStack copy = source.m_41777_();

        // Player stacks go to menu slots 36–43 through SlotMove.transfer; machine stacks return to
        // 0–35.
        if (slotIndex < PLAYER_SLOT_COUNT) {
            if (!SlotMove.transfer(this.f_38839_, source, MACHINE_SLOT_START,
                MACHINE_SLOT_START + MACHINE_MENU_SLOT_COUNT, false)) {
                return ItemStack.f_41583_;
            }
        } else if (!this.m_38903_(source, 0, PLAYER_SLOT_COUNT, true)) {
            return ItemStack.f_41583_;
        }

        if (source.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }

        // An unchanged count means nothing moved, and the empty stack reports that.
        if (source.m_41613_() == copy.m_41613_()) {
            return ItemStack.f_41583_;
        }

        slot.m_142406_(player, source);
        return copy;
    }

    @Override
    public FluidBottlerBE getUpgradeHost() {
        return bottler;
    }

    protected static FluidBottlerBE readBottler(Inventory playerInv, FriendlyByteBuf buf) {
        BlockPos pos = buf.m_130135_();
        // Requires the block entity at the sent position, in the client player's level, to be a
        // FluidBottlerBE; any other type fails the cast.
        return (FluidBottlerBE) playerInv.f_35978_.m_9236_().m_7702_(pos);
    }

    // Container data is synced in 16-bit parts, so wider values are split into several words.
    protected static int combine(int low, int high) {
        return (low & 0xFFFF) | ((high & 0xFFFF) << 16);
    }

    protected static long combineLong(int word0, int word1, int word2, int word3) {
        // Each word keeps only its low 16 bits and is shifted by 0, 16, 32 or 48, reversing the
        // split made in createServerData.
        return (word0 & 0xFFFFL) |
            ((word1 & 0xFFFFL) << 16) |
            ((word2 & 0xFFFFL) << 32) |
            ((word3 & 0xFFFFL) << 48);
    }

    protected static ContainerData createServerData(FluidBottlerBE bottler) {
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                // Raw bits keep the exact double value, NaN included, which getEnergy then filters
                // out through Double.isFinite in the charge gauge.
                long energyBits = Double.doubleToRawLongBits(bottler.getEnergy());
                Fluid fluid = bottler.getFluid();
                // A null or empty fluid is sent as id 0.
                int fluidId = fluid == null || fluid == Fluids.f_76191_ ? 0 :
                    BuiltInRegistries.f_257020_.m_7447_(fluid);

                return switch (index) {
                    case 0 -> (int) energyBits & 0xFFFF;
                    case 1 -> (int) (energyBits >>> 16) & 0xFFFF;
                    case 2 -> (int) (energyBits >>> 32) & 0xFFFF;
                    case 3 -> (int) (energyBits >>> 48) & 0xFFFF;
                    // Capacity, progress and operation length each use a low and a high word, so
                    // full int values survive.
                    case 4 -> bottler.getConfiguredEnergyCapacity() & 0xFFFF;
                    case 5 -> (bottler.getConfiguredEnergyCapacity() >>> 16) & 0xFFFF;
                    case 6 -> bottler.getProgress() & 0xFFFF;
                    case 7 -> (bottler.getProgress() >>> 16) & 0xFFFF;
                    case 8 -> bottler.getOperationLength() & 0xFFFF;
                    case 9 -> (bottler.getOperationLength() >>> 16) & 0xFFFF;
                    // The tank amount has no high word, unlike the other counters.
                    case 10 -> bottler.getTankAmount() & 0xFFFF;
                    case 11 -> fluidId & 0xFFFF;
                    case 12 -> (fluidId >>> 16) & 0xFFFF;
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
}

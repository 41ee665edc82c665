/*
 * Menu linking a player's inventory to a replicator block entity, with the replicator's numeric
 * state packed into 18 sixteen-bit data values. The buffer constructor reads a block position and
 * looks up the block entity, then pairs it with a blank data array filled by sync. The
 * block-entity constructor wraps the replicator in a data view that recomputes every value on each
 * read. Getters rebuild ints, doubles and the mode from those parts, and a hidden one-item slot
 * carries the replicator's current pattern, refreshed after button events and before each m_38946_
 * call.
 */
package sviluppatore.ic2.core.block.machine;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.SimpleContainer;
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
import sviluppatore.ic2.core.slot.SlotOutput;
import sviluppatore.ic2.core.upgrade.UpgradeMu;

public class ReplicatorMu extends AbstractContainerMenu implements UpgradeMu {

    /**
     * The 36 player slots take menu indices 0–35, so machine slots start at index 36.
     */
    private static final int PLAYER_SLOT_COUNT = 3 * 9 + 9;
    private static final int MACHINE_SLOT_START = PLAYER_SLOT_COUNT;
    /**
     * Covers menu indices 36–43 (four item slots and four upgrade slots); the hidden pattern slot
     * at 44 is outside this count.
     */
    private static final int MACHINE_SLOT_COUNT = 8;
    /**
     * Layout: 0–1 energy, 2–3 energy capacity, 4 fluid, 5–8, 9–12 and 13–16 one double each, 17
     * mode ordinal.
     */
    private static final int DATA_COUNT = 18;

    protected ReplicatorBE replicator;
    protected SimpleContainer selectedPattern = new SimpleContainer(1);
    protected ContainerData data;

    public ReplicatorMu(int id, Inventory playerInventory, FriendlyByteBuf buffer) {
        // Starts with blank data; values arrive through sync once m_38884_ has registered it.
        this(id, playerInventory, readReplicator(playerInventory, buffer), new SimpleContainerData(DATA_COUNT));
    }

    public ReplicatorMu(int id, Inventory playerInventory, ReplicatorBE replicator) {
        this(id, playerInventory, replicator, createServerData(replicator));
    }

    protected ReplicatorMu(int id, Inventory playerInventory, ReplicatorBE replicator, ContainerData data) {
        super(IC2Registries.REPLICATOR_MENU.get(), id);
        this.replicator = replicator;
        this.data = data;

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Main inventory indices 9–35 fill menu indices 0–26, and the hotbar (inventory
                // 0–8) follows at 27–35.
                m_38897_(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 102 + row * 18));
            }
        }

        for (int col = 0; col < 9; col++) {
            m_38897_(new Slot(playerInventory, col, 8 + col * 18, 160));
        }

        // The order fixes menu indices: 36 is inventory slot 3, 37 is slot 1, 38 is slot 2 and 39
        // is slot 0; the shift-click ranges below depend on it.
        m_38897_(new SlotOutput(replicator.getInventory(), 3, 90, 59));
        m_38897_(new SlotItemHandler(replicator.getInventory(), 1, 8, 27));
        m_38897_(new SlotOutput(replicator.getInventory(), 2, 8, 72));
        m_38897_(new SlotItemHandler(replicator.getInventory(), 0, 152, 83));

        for (int i = 0; i < 4; i++) {
            // Upgrade slots take menu indices 40–43.
            m_38897_(new UpgradeSlotItemHandler(replicator.getUpgradeSlot(), i, 152, 8 + i * 18));
        }

        // Hidden slot that syncs the currently selected pattern to the client
        m_38897_(new Slot(selectedPattern, 0, -1000, -1000) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return false;
            }

            @Override
            public boolean m_8010_(Player player) {
                return false;
            }
        });
        // Seeds the hidden slot before the first sync so the pattern is present from the start.
        selectedPattern.m_6836_(0, replicator.getPattern());

        m_38884_(data);
    }

    public int getEnergy() {
        // Rebuilt from two 16-bit halves.
        return combine(data.m_6413_(0), data.m_6413_(1));
    }

    public int getEnergyCapacity() {
        return combine(data.m_6413_(2), data.m_6413_(3));
    }

    public int getFluidAmount() {
        // Only one 16-bit part is sent, so amounts above 65535 cannot be shown.
        return data.m_6413_(4) & 65535;
    }

    public double getUuProcessed() {
        // The raw bits of the double travel in four 16-bit words, least significant first, so the
        // value arrives exactly.
        return Double.longBitsToDouble(combineLong(data.m_6413_(5), data.m_6413_(6), data.m_6413_(7), data.m_6413_(8)));
    }

    public double getPatternUu() {
        return Double.longBitsToDouble(combineLong(data.m_6413_(9), data.m_6413_(10), data.m_6413_(11), data.m_6413_(12)));
    }

    public double getPatternEu() {
        return Double.longBitsToDouble(combineLong(data.m_6413_(13), data.m_6413_(14), data.m_6413_(15), data.m_6413_(16)));
    }

    public ReplicatorBE.Mode getMode() {
        int ordinal = data.m_6413_(17);
        // An out-of-range ordinal, such as a blank value before the mode list is large enough,
        // falls back to STOPPED.
        if (ordinal >= 0 && ordinal < ReplicatorBE.Mode.values().length) {
            return ReplicatorBE.Mode.values()[ordinal];
        }
        return ReplicatorBE.Mode.STOPPED;
    }

    public ItemStack getSelectedPattern() {
        return selectedPattern.m_8020_(0);
    }

    public int gaugeChargeScaled(int height) {
        int capacity = getEnergyCapacity();
        // Avoids division by zero while capacity is still unsynced or zero.
        if (capacity <= 0) {
            return 0;
        }

        // Example: energy 500, capacity 1000, height 14 gives floor(7000 / 1000) = 7.
        return (int) Math.min(height, Math.floor((double) getEnergy() * height / capacity));
    }

    public int gaugeFluidScaled(int height) {
        // Scaled against a fixed 16000 and capped at height; 8000 at height 50 gives 25.
        return (int) Math.min(height, (long) getFluidAmount() * height / 16000L);
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        // Only ids 0, 1, 3, 4 and 5 are accepted; any other id returns false without touching the
        // replicator.
        if (id != 0
                && id != 1
                && id != 3
                && id != 4
                && id != 5) {
            return false;
        }

        // The event is applied and the hidden slot refreshed only when f_46443_ is false, so the
        // slot holds the pattern the event produced.
        if (!player.m_9236_().f_46443_) {
            replicator.applyNetworkEvent(id);
            selectedPattern.m_6836_(0, replicator.getPattern());
        }
        return true;
    }

    @Override
    public void m_38946_() {
        // Refreshes the copy before the superclass runs, so the pattern it carries matches the
        // replicator.
        if (replicator.m_58904_() != null && !replicator.m_58904_().f_46443_) {
            selectedPattern.m_6836_(0, replicator.getPattern());
        }
        super.m_38946_();
    }

    @Override
    public boolean m_6875_(Player player) {
        // Closes the menu when the replicator is m_58901_ or in another level; otherwise m_20275_
        // to the block centre must be at most 64.
        if (replicator.m_58901_() || replicator.m_58904_() != player.m_9236_()) {
            return false;
        }

        BlockPos pos = replicator.m_58899_();
        return player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= 64D;
    }

    @Override
    public ItemStack m_7648_(Player player, int slotIndex) {
        // 45 indices: 36 player, 8 machine, 1 hidden.
        int allSlotCount = PLAYER_SLOT_COUNT + MACHINE_SLOT_COUNT + 1;
        if (slotIndex < 0 || slotIndex >= allSlotCount) {
            return ItemStack.f_41583_;
        }

        Slot slot = f_38839_.get(slotIndex);
        // The hidden slot refuses m_8010_, so it never gets this far.
        if (!slot.m_6657_() || !slot.m_8010_(player)) {
            return ItemStack.f_41583_;
        }

        ItemStack stack = slot.m_7993_();
        ItemStack before = stack.m_41777_();
        if (slotIndex < PLAYER_SLOT_COUNT) {
            // Tries index 37, then 39, then the upgrades 40–43; indices 36 and 38 hold SlotOutput
            // and are never targets.
            if (!m_38903_(stack, MACHINE_SLOT_START + 1, MACHINE_SLOT_START + 2, false)
                    && !m_38903_(stack, MACHINE_SLOT_START + 3, MACHINE_SLOT_START + 4, false)
                    && !m_38903_(stack, MACHINE_SLOT_START + 4, MACHINE_SLOT_START + 8, false)) {
                return ItemStack.f_41583_;
            }
        } else if (slotIndex < MACHINE_SLOT_START + MACHINE_SLOT_COUNT) {
            // Passes true for the 36 player slots, unlike the forward moves above.
            if (!m_38903_(stack, 0, PLAYER_SLOT_COUNT, true)) {
                return ItemStack.f_41583_;
            }
        } else {
            // Index 44, the hidden pattern slot.
            return ItemStack.f_41583_;
        }

        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }

        // Nothing moved, so empty is returned to stop repeating the move.
        if (stack.m_41613_() == before.m_41613_()) {
            return ItemStack.f_41583_;
        }

        slot.m_142406_(player, stack);
        return before;
    }

    protected static ReplicatorBE readReplicator(Inventory playerInventory, FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        return (ReplicatorBE) playerInventory.f_35978_.m_9236_().m_7702_(pos);
    }

    // Data slots only carry 16 bits each, so larger values are split into 16-bit parts
    protected static int combine(int low, int high) {
        // Example: 100000 sends 34464 and 1, and 34464 | 1 << 16 gives back 100000.
        return low & 65535 | (high & 65535) << 16;
    }

    protected static long combineLong(int w0, int w1, int w2, int w3) {
        return (w0 & 65535L)
                | (w1 & 65535L) << 16
                | (w2 & 65535L) << 32
                | (w3 & 65535L) << 48;
    }

    protected static ContainerData createServerData(ReplicatorBE replicator) {
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                // Clamps to 0..Integer.MAX_VALUE and floors, so the two halves are never built
                // from a negative value.
                int energy = replicator.getEnergy() >= Integer.MAX_VALUE
                        ? Integer.MAX_VALUE
                        : Math.max(0, (int) Math.floor(replicator.getEnergy()));
                int energyCapacity = replicator.getConfiguredEnergyCapacity();
                long uuProcessed = Double.doubleToRawLongBits(replicator.getUuProcessed());
                long patternUu = Double.doubleToRawLongBits(replicator.getPatternUu());
                long patternEu = Double.doubleToRawLongBits(replicator.getPatternEu());

                // Every read recomputes all values, even though only one index is returned.
                return switch (index) {
                    case 0 -> energy & 65535;
                    case 1 -> energy >>> 16 & 65535;
                    case 2 -> energyCapacity & 65535;
                    case 3 -> energyCapacity >>> 16 & 65535;
                    case 4 -> replicator.getFluidAmount();
                    case 5 -> (int) uuProcessed & 65535;
                    case 6 -> (int) (uuProcessed >>> 16) & 65535;
                    case 7 -> (int) (uuProcessed >>> 32) & 65535;
                    case 8 -> (int) (uuProcessed >>> 48) & 65535;
                    case 9 -> (int) patternUu & 65535;
                    case 10 -> (int) (patternUu >>> 16) & 65535;
                    case 11 -> (int) (patternUu >>> 32) & 65535;
                    case 12 -> (int) (patternUu >>> 48) & 65535;
                    case 13 -> (int) patternEu & 65535;
                    case 14 -> (int) (patternEu >>> 16) & 65535;
                    case 15 -> (int) (patternEu >>> 32) & 65535;
                    case 16 -> (int) (patternEu >>> 48) & 65535;
                    case 17 -> replicator.getMode().ordinal();
                    default -> 0;
                };
            }

            // Writes are ignored; the values always come from the replicator.
            @Override
            public void m_8050_(int index, int value) {
            }

            @Override
            public int m_6499_() {
                return DATA_COUNT;
            }
        };
    }

    /**
     * Exposes the replicator to the upgrade slots' host lookup.
     */
    @Override
    public ReplicatorBE getUpgradeHost() {
        return replicator;
    }
}

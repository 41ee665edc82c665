/*
 * Builds a menu that pairs the 36 player-inventory slots with the 3 slots of the scanner's item
 * handler, and exposes scanner status through 16 ContainerData values that each carry 16 bits. On
 * the server, createServerData reads the ScannerBE live whenever a value is requested. The buffer
 * constructor instead finds the entity from a position read from the buffer and attaches a blank
 * SimpleContainerData. The getters rebuild wide values from those 16-bit pieces: each double from
 * four values via combineLong and Double.longBitsToDouble, and the capacity from two via combine.
 * Button ids 0 and 1 are forwarded to ScannerBE.applyNetworkEvent.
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

import sviluppatore.ic2.core.init.IC2Registries;

public class ScannerMu extends AbstractContainerMenu {

    private static final int PLAYER_SLOT_COUNT = 36; // 3×9 main + 9 hotbar

    private static final int MACHINE_SLOT_START = PLAYER_SLOT_COUNT; // index 36

    private static final int MACHINE_SLOT_COUNT = 3;

    private static final int MENU_SLOT_COUNT = MACHINE_SLOT_START + MACHINE_SLOT_COUNT; // 39

    /**
     * Index layout: 0 state ordinal, 1 progress, 2–5 energy, 6–7 capacity, 8–11 pattern UU, 12–15
     * pattern EU. It must match the switch in createServerData and the getters below.
     */
    private static final int DATA_COUNT = 16;

    protected ScannerBE scanner;
    protected ContainerData data;

    public ScannerMu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        this(containerId, playerInventory, readScanner(playerInventory, buffer),
                new SimpleContainerData(DATA_COUNT));
    }

    public ScannerMu(int containerId, Inventory playerInventory, ScannerBE scanner) {
        this(containerId, playerInventory, scanner, createServerData(scanner));
    }


    /**
     * Player slots are added before scanner slots, so menu indexes 0–35 are the player's and 36–38
     * the scanner's, which is the layout m_7648_ relies on.
     */
    protected ScannerMu(int containerId, Inventory playerInventory, ScannerBE scanner,
                        ContainerData data) {
        super(IC2Registries.SCANNER_MENU.get(), containerId);
        this.scanner = scanner;
        this.data = data;

        // ── Main inventory (3×9) ──
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Container indexes start at 9 because 0–8 go to the hotbar row below; for example
                // row 1, col 2 uses index 20 drawn at x 44, y 102.
                this.m_38897_(new Slot(playerInventory,
                        9 + row * 9 + col,
                        8 + col * 18,
                        84 + row * 18));
            }
        }

        // ── Hotbar (1×9) ──
        for (int col = 0; col < 9; col++) {
            this.m_38897_(new Slot(playerInventory,
                    col,
                    8 + col * 18,
                    142));
        }

        // ── Scanner slots ──
        this.m_38897_(new SlotItemHandler(scanner.getInventory(), 0, 8, 43));
        this.m_38897_(new SlotItemHandler(scanner.getInventory(), 1, 55, 35));
        this.m_38897_(new SlotItemHandler(scanner.getInventory(), 2, 152, 65));

        this.m_38884_(data);
    }

    public ScannerBE.State getState() {
        int ordinal = this.data.m_6413_(0);
        ScannerBE.State[] values = ScannerBE.State.values();
        // An ordinal outside the enum's range falls back to IDLE instead of throwing.
        return (ordinal >= 0 && ordinal < values.length) ? values[ordinal] : ScannerBE.State.IDLE;
    }

    public int getProgress() {
        // Only 16 bits arrive, so a server progress of 70000 reads as 4464.
        return this.data.m_6413_(1) & 0xFFFF;
    }

    public double getEnergy() {
        // Piece 2 supplies bits 0–15 and piece 5 bits 48–63, the reverse of the split in
        // createServerData.
        return Double.longBitsToDouble(
                combineLong(this.data.m_6413_(2), this.data.m_6413_(3), this.data.m_6413_(4), this.data.m_6413_(5)));
    }

    public int getEnergyCapacity() {
        // For example, pieces 0x1234 and 0x0001 combine to 0x11234, which is 70196.
        return combine(this.data.m_6413_(6), this.data.m_6413_(7));
    }

    public double getPatternUu() {
        return Double.longBitsToDouble(
                combineLong(this.data.m_6413_(8), this.data.m_6413_(9), this.data.m_6413_(10), this.data.m_6413_(11)));
    }

    public double getPatternEu() {
        return Double.longBitsToDouble(
                combineLong(this.data.m_6413_(12), this.data.m_6413_(13), this.data.m_6413_(14), this.data.m_6413_(15)));
    }

    public int getPercentageDone() {
        // Progress 3300 counts as complete; for example progress 1650 gives 50.
        return 100 * getProgress() / 3300;
    }

    public int getSubPercentageDoneScaled(int width) {
        // Traced with progress 40 and width 10: 4000 % 3300 is 700, and 10 × 700 / 3300 gives 2.
        return width * (100 * getProgress() % 3300) / 3300;
    }

    public boolean isDone() {
        return getProgress() >= 3300;
    }

    public int gaugeChargeScaled(int size) {
        int maxEu = this.getEnergyCapacity();
        double eu = this.getEnergy();
        // Zero or negative capacity, and NaN, infinite or non-positive energy, all draw an empty
        // gauge; a full or overfull charge is capped at size, and 500 of 1000 EU at size 14 gives
        // 7.
        if (maxEu <= 0 || !Double.isFinite(eu) || eu <= 0) {
            return 0;
        }
        return (int) Math.min(size, (double) size * eu / (double) maxEu);
    }
    @Override
    public boolean m_6366_(Player player, int id) {
        // Ids other than 0 and 1 are rejected. When f_46443_ is true the id is accepted but not
        // forwarded.
        if (id != 0 && id != 1) {
            return false;
        }
        if (!player.m_9236_().f_46443_) {
            this.scanner.applyNetworkEvent(id);
        }
        return true;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Validity needs the entity not flagged by m_58901_, the same level as the player, and
        // m_20275_ to the block centre at most 64.
        if (this.scanner.m_58901_() || this.scanner.m_58904_() != player.m_9236_()) return false;
        BlockPos pos = this.scanner.m_58899_();
        return player.m_20275_(
                pos.m_123341_() + 0.5,
                pos.m_123342_() + 0.5,
                pos.m_123343_() + 0.5) <= 8 * 8;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // An index outside the 39 menu slots yields an empty stack, which stops the move.
        if (index < 0 || index >= MENU_SLOT_COUNT) return ItemStack.f_41583_;

        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_() || !slot.m_8010_(player)) return ItemStack.f_41583_;

        ItemStack raw = slot.m_7993_();
        // The copy keeps the count before merging, both for the no-progress check and as the
        // return value.
        ItemStack snap = raw.m_41777_();

        if (index < MACHINE_SLOT_START) {
            // Player → scanner slots
            if (!this.m_38903_(raw, MACHINE_SLOT_START, MENU_SLOT_COUNT, false)) {
                return ItemStack.f_41583_;
            }
        } else {
            // Scanner slots → player inventory
            if (!this.m_38903_(raw, 0, PLAYER_SLOT_COUNT, true)) {
                return ItemStack.f_41583_;
            }
        }

        if (raw.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }

        // If nothing moved, an empty stack is returned so the caller does not repeat the move.
        if (raw.m_41613_() == snap.m_41613_()) return ItemStack.f_41583_;

        slot.m_142406_(player, raw);
        return snap;
    }

    protected static ScannerBE readScanner(Inventory playerInventory, FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        // The block entity at the position read from the buffer is cast straight to ScannerBE.
        return (ScannerBE) playerInventory.f_35978_.m_9236_().m_7702_(pos);
    }

    protected static int combine(int low, int high) {
        // Each half is masked first, so sign bits from a negative piece cannot spill into the
        // other half.
        return (low & 0xFFFF) | ((high & 0xFFFF) << 16);
    }

    protected static long combineLong(int p0, int p1, int p2, int p3) {
        // Each piece is masked and widened to long before shifting, so the 48-bit shift keeps all
        // its bits.
        return (long) (p0 & 0xFFFF)
                | ((long) (p1 & 0xFFFF) << 16)
                | ((long) (p2 & 0xFFFF) << 32)
                | ((long) (p3 & 0xFFFF) << 48);
    }

    protected static ContainerData createServerData(ScannerBE scanner) {
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                // All three doubles are converted on every read, whatever index is asked for; raw
                // bits keep NaN values intact through the round trip.
                long energyBits = Double.doubleToRawLongBits(scanner.getEnergy());
                long uubBits = Double.doubleToRawLongBits(scanner.getPatternUu());
                long eubBits = Double.doubleToRawLongBits(scanner.getPatternEu());
                return switch (index) {
                    case 0 -> scanner.getState().ordinal();
                    case 1 -> scanner.getProgress() & 0xFFFF;
                    case 2 -> (int) energyBits & 0xFFFF;
                    case 3 -> (int) (energyBits >>> 16) & 0xFFFF;
                    case 4 -> (int) (energyBits >>> 32) & 0xFFFF;
                    case 5 -> (int) (energyBits >>> 48) & 0xFFFF;
                    case 6 -> scanner.getEnergyCapacity() & 0xFFFF;
                    // An unsigned shift keeps the capacity's top bit from smearing sign bits into
                    // the high half.
                    case 7 -> (scanner.getEnergyCapacity() >>> 16) & 0xFFFF;
                    case 8 -> (int) uubBits & 0xFFFF;
                    case 9 -> (int) (uubBits >>> 16) & 0xFFFF;
                    case 10 -> (int) (uubBits >>> 32) & 0xFFFF;
                    case 11 -> (int) (uubBits >>> 48) & 0xFFFF;
                    case 12 -> (int) eubBits & 0xFFFF;
                    case 13 -> (int) (eubBits >>> 16) & 0xFFFF;
                    case 14 -> (int) (eubBits >>> 32) & 0xFFFF;
                    case 15 -> (int) (eubBits >>> 48) & 0xFFFF;
                    default -> 0;
                };
            }

            @Override
            public void m_8050_(int index, int value) {
                // read-only
            }

            @Override
            public int m_6499_() {
                return DATA_COUNT;
            }
        };
    }
}

/*
 * Builds the screen menu for PatternStoreBE: 36 player inventory slots, then the store's disk
 * slot, then a hidden slot that mirrors the selected pattern. On the side created from a block
 * entity, a ContainerData reads the store live and splits index, maxIndex and the raw bits of the
 * UU and EU doubles into twelve 16-bit values. The instance created from a network buffer holds
 * plain SimpleContainerData, and its getters rejoin those parts with combine and combineLong.
 * Button ids 0 to 3 are passed to applyNetworkEvent when the player's level has f_46443_ false,
 * after which the hidden slot is refreshed.
 */
package sviluppatore.ic2.core.block.machine;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.SlotItemHandler;

import sviluppatore.ic2.core.init.IC2Registries;

public class PatternStoreMu
extends AbstractContainerMenu {
    private static final int PLAYER_SLOT_COUNT = 36;
    private static final int MACHINE_SLOT_START = 36;
    private static final int MACHINE_SLOT_COUNT = 1;
    /**
     * Two values each for index and maxIndex plus four each for the UU and EU bit patterns: 2 + 2
     * + 4 + 4 = 12.
     */
    private static final int DATA_COUNT = 12;

    protected PatternStoreBE patternStorage;
    /**
     * Single-slot container backing the hidden slot, so the selected pattern is delivered along
     * with the other slot contents.
     */
    protected SimpleContainer selectedPattern = new SimpleContainer(1);
    protected ContainerData data;

    public PatternStoreMu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        // Looks up the block entity at the position read from the buffer and pairs it with blank
        // data that is filled in by sync.
        this(containerId, playerInventory, PatternStoreMu.readPatternStorage(playerInventory, buffer), new SimpleContainerData(DATA_COUNT));
    }

    public PatternStoreMu(int containerId, Inventory playerInventory, PatternStoreBE patternStorage) {
        this(containerId, playerInventory, patternStorage, PatternStoreMu.createServerData(patternStorage));
    }

    protected PatternStoreMu(int containerId, Inventory playerInventory, PatternStoreBE patternStorage, ContainerData data) {
        super((MenuType<?>) IC2Registries.PATTERN_STORAGE_MENU.get(), containerId);
        this.patternStorage = patternStorage;
        this.data = data;

        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                // Menu slots 0 to 26 map to player inventory indices 9 to 35; for example, row 2
                // column 8 gives 8 + 18 + 9 = 35, drawn at x 152, y 120.
                this.m_38897_(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; ++column) {
            // Menu slots 27 to 35 map to player inventory indices 0 to 8 in the hotbar row.
            this.m_38897_(new Slot(playerInventory, column, 8 + column * 18, 142));
        }
        // Menu slot 36 is the store's disk slot, so the rules of PatternInventory (CrystalMemory
        // only, limit 1) apply to it.
        this.m_38897_(new SlotItemHandler(patternStorage.getInventory(), PatternStoreBE.DISK_SLOT, 18, 20));
        // Hidden, read-only slot that syncs the selected pattern to the client
        this.m_38897_(new Slot(this.selectedPattern, 0, -1000, -1000){

            @Override
            public boolean m_5857_(ItemStack stack) {
                return false;
            }

            @Override
            public boolean m_8010_(Player player) {
                return false;
            }
        });
        // Seeds the hidden slot before the data slots are registered with the m_38884_ call.
        this.selectedPattern.m_6836_(0, patternStorage.getPattern());
        this.m_38884_(data);
    }

    public int getIndex() {
        // Parts 0 and 1 are the low and high halves of the store's index.
        return PatternStoreMu.combine(this.data.m_6413_(0), this.data.m_6413_(1));
    }

    public int getMaxIndex() {
        return PatternStoreMu.combine(this.data.m_6413_(2), this.data.m_6413_(3));
    }

    public double getPatternUu() {
        // Parts 4 to 7 rebuild the 64 bits of the UU double from lowest to highest.
        return Double.longBitsToDouble(PatternStoreMu.combineLong(this.data.m_6413_(4), this.data.m_6413_(5), this.data.m_6413_(6), this.data.m_6413_(7)));
    }

    public double getPatternEu() {
        return Double.longBitsToDouble(PatternStoreMu.combineLong(this.data.m_6413_(8), this.data.m_6413_(9), this.data.m_6413_(10), this.data.m_6413_(11)));
    }

    public ItemStack getSelectedPattern() {
        return this.selectedPattern.m_8020_(0);
    }

    public boolean m_6366_(Player player, int id) {
        // Ids outside 0 to 3 are refused before any side is checked.
        if (id < 0 || id > PatternStoreBE.EVENT_IMPORT) {
            return false;
        }
        // When f_46443_ is set the id is accepted but nothing is applied here.
        if (!player.m_9236_().f_46443_) {
            this.patternStorage.applyNetworkEvent(id);
            this.selectedPattern.m_6836_(0, this.patternStorage.getPattern());
        }
        return true;
    }

    @Override
    public void m_38946_() {
        // Refreshes the mirrored pattern before the superclass runs, so a change made outside this
        // menu still reaches it.
        if (this.patternStorage.m_58904_() != null && !this.patternStorage.m_58904_().f_46443_) {
            this.selectedPattern.m_6836_(0, this.patternStorage.getPattern());
        }
        super.m_38946_();
    }

    public boolean m_6875_(Player player) {
        // Fails when the store is removed or in another level; otherwise compares against 64.0
        // from the block's centre, offset 0.5 on each axis.
        if (this.patternStorage.m_58901_() || this.patternStorage.m_58904_() != player.m_9236_()) {
            return false;
        }
        BlockPos pos = this.patternStorage.m_58899_();
        return player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0;
    }

    public ItemStack m_7648_(Player player, int index) {
        // 36 player slots plus the disk slot and the hidden slot.
        int totalSlots = 38;
        if (index < 0 || index >= totalSlots) {
            return ItemStack.f_41583_;
        }
        Slot source = this.f_38839_.get(index);
        // Empty sources and the hidden slot, which refuses pickup, yield an empty result.
        if (!source.m_6657_() || !source.m_8010_(player)) {
            return ItemStack.f_41583_;
        }
        ItemStack sourceStack = source.m_7993_();
        ItemStack result = sourceStack.m_41777_();
        if (index < 36) {
            // Player slots move only into slot 36, the disk slot.
            if (!this.m_38903_(sourceStack, 36, 37, false)) {
                return ItemStack.f_41583_;
            }
        } else {
            // Slot 37, the hidden pattern slot, never moves.
            if (index >= 37) {
                return ItemStack.f_41583_;
            }
            // The disk slot moves into player slots 0 to 35, filled from the end because of the
            // true flag.
            if (!this.m_38903_(sourceStack, 0, 36, true)) {
                return ItemStack.f_41583_;
            }
        }
        if (sourceStack.m_41619_()) {
            source.m_5852_(ItemStack.f_41583_);
        } else {
            source.m_6654_();
        }
        // A stack whose count did not change means nothing moved, so empty is returned to end the
        // transfer.
        if (sourceStack.m_41613_() == result.m_41613_()) {
            return ItemStack.f_41583_;
        }
        source.m_142406_(player, sourceStack);
        return result;
    }

    protected static PatternStoreBE readPatternStorage(Inventory playerInventory, FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        return (PatternStoreBE) playerInventory.f_35978_.m_9236_().m_7702_(pos);
    }

    /**
     * Masks both halves to 16 bits: low 5 and high 1 give 5 | 65536 = 65541.
     */
    protected static int combine(int low, int high) {
        return low & 65535 | (high & 65535) << 16;
    }

    protected static long combineLong(int part0, int part1, int part2, int part3) {
        // Each part is masked before widening so that a negative int cannot sign-extend into the
        // higher parts.
        return (long)(part0 & 65535) | (long)(part1 & 65535) << 16 | (long)(part2 & 65535) << 32 | (long)(part3 & 65535) << 48;
    }

    // Splits index, max index and the UU/EU values into 16-bit parts for menu data sync
    protected static ContainerData createServerData(PatternStoreBE patternStorage) {
        return new ContainerData(){

            @Override
            public int m_6413_(int index) {
                // Both bit patterns are recomputed on each read, so reading all twelve values
                // calls getPatternUu twelve times.
                long uuBits = Double.doubleToRawLongBits(patternStorage.getPatternUu());
                long euBits = Double.doubleToRawLongBits(patternStorage.getPatternEu());
                return switch (index) {
                    case 0 -> patternStorage.getIndex() & 65535;
                    // An index of 70000 is sent as 4464 and 1, and combine(4464, 1) yields 70000
                    // again.
                    case 1 -> patternStorage.getIndex() >>> 16 & 65535;
                    case 2 -> patternStorage.getMaxIndex() & 65535;
                    case 3 -> patternStorage.getMaxIndex() >>> 16 & 65535;
                    case 4 -> (int)uuBits & 65535;
                    case 5 -> (int)(uuBits >>> 16) & 65535;
                    case 6 -> (int)(uuBits >>> 32) & 65535;
                    case 7 -> (int)(uuBits >>> 48) & 65535;
                    case 8 -> (int)euBits & 65535;
                    case 9 -> (int)(euBits >>> 16) & 65535;
                    case 10 -> (int)(euBits >>> 32) & 65535;
                    case 11 -> (int)(euBits >>> 48) & 65535;
                    default -> 0;
                };
            }

            // Writes are ignored because every value is computed from the store when read.
            public void m_8050_(int index, int value) {
            }

            public int m_6499_() {
                return DATA_COUNT;
            }
        };
    }
}

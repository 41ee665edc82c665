/*
 * Builds the miner's container menu. The player's 36 inventory slots come first, then the miner's
 * single-item slots, its upgrade slot and a 15-slot buffer grid, so menu indices match the
 * constants below. The server builds it around live values read from the MinerBE. The client
 * builds it from a block position in the opening buffer, with an empty SimpleContainerData that
 * the synced values fill in. Energy (a double) and progress (an int) travel in parts and are
 * rebuilt for the charge gauge.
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
import sviluppatore.ic2.core.upgrade.UpgradeMu;

public class MinerMu extends AbstractContainerMenu implements UpgradeMu {
    /**
     * Menu indices are 0–35 for the player, 36–40 for one slot each and 41–55 for the buffer.
     * MENU_SLOT_COUNT is the exclusive end: 41 + 15 = 56.
     */
    private static final int PLAYER_SLOT_COUNT = 36;
    private static final int DISCHARGE_MENU_SLOT = 36;
    private static final int SCANNER_MENU_SLOT = 37;
    private static final int PIPE_MENU_SLOT = 38;
    private static final int DRILL_MENU_SLOT = 39;
    private static final int UPGRADE_MENU_SLOT = 40;
    private static final int BUFFER_MENU_START = 41;
    private static final int MENU_SLOT_COUNT = 56;
    /**
     * Four parts hold the energy bits and two hold progress.
     */
    private static final int DATA_COUNT = 6;

    protected MinerBE miner;
    protected ContainerData data;

    public MinerMu(int id, Inventory playerInventory, FriendlyByteBuf buffer) {
        this(id, playerInventory, readMiner(playerInventory, buffer), new SimpleContainerData(DATA_COUNT));
    }

    /**
     * Server-side constructor. The data re-reads the miner on every query, so the menu always
     * syncs current values.
     */
    public MinerMu(int id, Inventory playerInventory, MinerBE miner) {
        this(id, playerInventory, miner, createServerData(miner));
    }

    protected MinerMu(int id, Inventory playerInventory, MinerBE miner, ContainerData data) {
        super(IC2Registries.MINER_MENU.get(), id);
        this.miner = miner;
        this.data = data;

        // The main rows use player slots 9–35 and become menu indices 0–26. The hotbar (player
        // slots 0–8) is added next as menu indices 27–35.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                this.m_38897_(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }

        for (int column = 0; column < 9; column++) {
            this.m_38897_(new Slot(playerInventory, column, 8 + column * 18, 142));
        }

        // Miner inventory slots 3, 2, 1 and 0 are added in that order, so menu index 36 holds
        // inventory slot 3 and index 39 holds slot 0.
        this.m_38897_(new SlotItemHandler(miner.getInventory(), 3, 152, 58));
        this.m_38897_(new SlotItemHandler(miner.getInventory(), 2, 8, 58));
        this.m_38897_(new SlotItemHandler(miner.getInventory(), 1, 8, 40));
        this.m_38897_(new SlotItemHandler(miner.getInventory(), 0, 8, 22));
        this.m_38897_(new UpgradeSlotItemHandler(miner.getUpgradeSlot(), 0, 152, 22));

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 5; column++) {
                // The buffer grid maps inventory slots 4–18. For example, row 1, column 2 gives
                // slot 4 + 2 + 5 = 11, placed at x 80, y 40.
                int slot = 4 + column + row * 5;
                this.m_38897_(new SlotItemHandler(miner.getInventory(), slot, 44 + column * 18, 22 + row * 18));
            }
        }

        // Registers the six values for syncing. Without this the client's SimpleContainerData
        // stays at zero.
        this.m_38884_(data);
    }

    /**
     * Rebuilds the raw double bits from parts 0–3. For example, 1.0 arrives as parts 0, 0, 0,
     * 0x3FF0.
     */
    public double getEnergy() {
        return Double.longBitsToDouble(combineLong(
            data.m_6413_(0), data.m_6413_(1), data.m_6413_(2), data.m_6413_(3)
        ));
    }

    public int getProgress() {
        return combine(data.m_6413_(4), data.m_6413_(5));
    }

    /**
     * Scales against a fixed 1000 units of energy. Size 14 with 500 energy gives 7, and any energy
     * at or above 1000 clamps to 14. NaN, infinity and non-positive energy give 0.
     */
    public int gaugeChargeScaled(int size) {
        double energy = getEnergy();
        if (!Double.isFinite(energy) || energy <= 0.0) {
            return 0;
        }

        return (int) Math.min(size, size * energy / 1000.0);
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu closes once the block entity is removed or the player is in another level.
        // Otherwise the player must stay within 8 blocks of the block centre, since 64 is a
        // squared distance.
        if (miner.m_58901_() || miner.m_58904_() != player.m_9236_()) {
            return false;
        }

        BlockPos pos = miner.m_58899_();
        return player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        if (index < 0 || index >= MENU_SLOT_COUNT) {
            return ItemStack.f_41583_;
        }

        Slot source = this.f_38839_.get(index);
        if (!source.m_6657_() || !source.m_8010_(player)) {
            return ItemStack.f_41583_;
        }

        // result keeps the original count, while sourceStack is shrunk in place by each move
        // attempt.
        ItemStack sourceStack = source.m_7993_();
        ItemStack result = sourceStack.m_41777_();
        if (index < PLAYER_SLOT_COUNT) {
            // Tries the single slots in a fixed order and then the buffer. Range ends are
            // exclusive, so each of the first five ranges covers exactly one slot, and || stops at
            // the first range that took any items.
            boolean moved = this.m_38903_(sourceStack, DISCHARGE_MENU_SLOT, SCANNER_MENU_SLOT, false)
                || this.m_38903_(sourceStack, SCANNER_MENU_SLOT, PIPE_MENU_SLOT, false)
                || this.m_38903_(sourceStack, DRILL_MENU_SLOT, UPGRADE_MENU_SLOT, false)
                || this.m_38903_(sourceStack, PIPE_MENU_SLOT, DRILL_MENU_SLOT, false)
                || this.m_38903_(sourceStack, UPGRADE_MENU_SLOT, BUFFER_MENU_START, false)
                || this.m_38903_(sourceStack, BUFFER_MENU_START, MENU_SLOT_COUNT, false);
            if (!moved) {
                return ItemStack.f_41583_;
            }
        } else if (!this.m_38903_(sourceStack, 0, PLAYER_SLOT_COUNT, true)) {
            return ItemStack.f_41583_;
        }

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

    /**
     * The position must point at a MinerBE in the player's level; the cast throws for any other
     * block entity.
     */
    protected static MinerBE readMiner(Inventory playerInventory, FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        return (MinerBE) playerInventory.f_35978_.m_9236_().m_7702_(pos);
    }

    // Values are synced in 16-bit parts and reassembled here.
    protected static int combine(int low, int high) {
        // Masking keeps exactly 16 bits per part, so a part that arrives sign-extended, such as
        // -1, still contributes 0xFFFF. For example, low 0x0034 and high 0x0012 give 0x00120034.
        return (low & 0xFFFF) | ((high & 0xFFFF) << 16);
    }

    protected static long combineLong(int part0, int part1, int part2, int part3) {
        return ((long) part0 & 0xFFFFL)
            | (((long) part1 & 0xFFFFL) << 16)
            | (((long) part2 & 0xFFFFL) << 32)
            | (((long) part3 & 0xFFFFL) << 48);
    }

    protected static ContainerData createServerData(MinerBE miner) {
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                // Recomputed on every query. Parts 0–3 hold bits 0–15, 16–31, 32–47 and 48–63 of
                // the double's raw bits.
                long energyBits = Double.doubleToRawLongBits(miner.getEnergy());
                return switch (index) {
                    case 0 -> (int) energyBits & 65535;
                    case 1 -> (int) (energyBits >>> 16) & 65535;
                    case 2 -> (int) (energyBits >>> 32) & 65535;
                    case 3 -> (int) (energyBits >>> 48) & 65535;
                    case 4 -> miner.getProgress() & 65535;
                    // The shift binds tighter than &, so this yields the top 16 bits of progress;
                    // combine restores the full int, sign included.
                    case 5 -> miner.getProgress() >>> 16 & 65535;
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
    public MinerBE getUpgradeHost() {
        return miner;
    }
}

/*
 * Menu for the advanced miner, built either on the server around a live AdvMinerBE or on the
 * client from a position read off the buffer. The protected constructor lays out 36 player slots,
 * then 21 machine slots: two single inventory slots, four upgrade slots and a 3 by 5 grid. Eleven
 * int data entries carry two flags, three 32-bit counters split into 16-bit halves, and a
 * milli-unit energy value split into three 16-bit parts, which the getters reassemble. Button ids
 * 0..2 are forwarded to the miner on the server, and getUpgradeHost exposes the miner through
 * UpgradeMu.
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

/**
 * CN：高级矿机容器菜单。
 */
public class AdvMinerMu extends AbstractContainerMenu implements UpgradeMu {
    private static final int PLAYER_SLOT_COUNT = 36;
    private static final int MACHINE_SLOT_START = PLAYER_SLOT_COUNT;
    /**
     * Made up of 2 inventory slots, 4 upgrade slots and 15 grid slots.
     */
    private static final int MACHINE_MENU_SLOT_COUNT = 21;
    private static final int MENU_SLOT_COUNT = MACHINE_SLOT_START + MACHINE_MENU_SLOT_COUNT;
    /**
     * Made up of 2 flags, three counters of two halves each, and three energy parts.
     */
    private static final int DATA_COUNT = 11;

    protected AdvMinerBE miner;
    protected ContainerData data;

    public AdvMinerMu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        this(containerId, playerInventory, readMiner(playerInventory, buffer), new SimpleContainerData(DATA_COUNT));
    }

    public AdvMinerMu(int containerId, Inventory playerInventory, AdvMinerBE miner) {
        this(containerId, playerInventory, miner, createServerData(miner));
    }

    protected AdvMinerMu(int containerId, Inventory playerInventory, AdvMinerBE miner, ContainerData data) {
        super(IC2Registries.ADVANCED_MINER_MENU.get(), containerId);
        this.miner = miner;
        this.data = data;

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Same player layout pattern as the other menus, shifted down to y=121, with the
                // hotbar at y=179.
                this.m_38897_(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 121 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            this.m_38897_(new Slot(playerInventory, column, 8 + column * 18, 179));
        }

        // Menu index 36 is inventory slot 0 and index 37 is inventory slot 1, both at x=8.
        this.m_38897_(new SlotItemHandler(miner.getInventory(), 0, 8, 80));
        this.m_38897_(new SlotItemHandler(miner.getInventory(), 1, 8, 26));

        for (int upgradeIndex = 0; upgradeIndex < 4; upgradeIndex++) {
            // Menu indices 38..41 are upgrade slots 0..3, stacked at x=152 from y=26 to y=80.
            this.m_38897_(new UpgradeSlotItemHandler(miner.getUpgradeSlot(), upgradeIndex, 152, 26 + upgradeIndex * 18));
        }

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 5; column++) {
                // The grid starts at inventory slot 2, so menu indices 42..56 map to inventory
                // slots 2..16. For example, row 1, column 3 gives slot 10 at x=90, y=62.
                int slot = 2 + column + row * 5;
                this.m_38897_(new SlotItemHandler(miner.getInventory(), slot, 36 + column * 18, 44 + row * 18));
            }
        }

        this.m_38884_(data);
    }

    /**
     * CN：当前是否为黑名单模式。
     * EN：Whether the miner is in blacklist mode.
     */
    public boolean isBlacklist() {
        return this.data.m_6413_(0) != 0;
    }

    public boolean isSilkTouch() {
        return this.data.m_6413_(1) != 0;
    }

    public int getXCounter() {
        return decodeInt(this.data.m_6413_(2), this.data.m_6413_(3));
    }

    public int getZCounter() {
        return decodeInt(this.data.m_6413_(4), this.data.m_6413_(5));
    }

    public int getMineLayer() {
        return decodeInt(this.data.m_6413_(6), this.data.m_6413_(7));
    }

    public double getEnergy() {
        // Works on both sides. On the server the data entries are computed from the miner, so this
        // returns its energy rounded to a thousandth and clamped to the range the three parts can
        // hold.
        return getClientEnergy();
    }

    /**
     * CN：电量进度（GUI 渲染用）。
     */
    public int gaugeChargeScaled(int size) {
        // A client-side miner uses the synced value. A server-side miner, or one with no level, is
        // read directly.
        double energy = miner.m_58904_() != null && miner.m_58904_().f_46443_
                ? getClientEnergy()
                : miner.getEnergy();
        if (!Double.isFinite(energy) || energy <= 0) return 0;
        // Scaled against 4.0E6 and capped at size. For example, size 50 with 1.0E6 energy gives 12
        // after truncation, while 8.0E6 stays at 50. NaN, infinities and non-positive energy give
        // 0.
        return (int) Math.min(size, size * energy / 4.0E6);
    }

    protected double getClientEnergy() {
        // Each part is masked to 16 bits before shifting. For example, parts 57600, 1525 and 0
        // give 100000000 milli-units, which is 100000.0.
        long milliEnergy = ((long) this.data.m_6413_(8) & 0xFFFF)
                | (((long) this.data.m_6413_(9) & 0xFFFF) << 16)
                | (((long) this.data.m_6413_(10) & 0xFFFF) << 32);
        return milliEnergy / 1000.0D;
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        // Ids 0..2 count as handled on both sides, but only the side where f_46443_ is false
        // changes the miner. Any other id is refused.
        if (id >= 0 && id <= 2) {
            if (!player.m_9236_().f_46443_) {
                miner.applyNetworkEvent(id);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu closes once the miner reports m_58901_ or is in another level. Otherwise range
        // is measured to the block centre, with a limit of 64.0 on m_20275_.
        if (this.miner.m_58901_() || this.miner.m_58904_() != player.m_9236_()) {
            return false;
        }
        BlockPos pos = this.miner.m_58899_();
        return player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= 64.0D;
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

        ItemStack sourceStack = source.m_7993_();
        ItemStack result = sourceStack.m_41777_();
        if (index < MACHINE_SLOT_START) {
            // Player stacks may go anywhere in the machine range 36..56, including upgrade slots.
            // Each target slot decides what it accepts.
            if (!this.m_38903_(sourceStack, MACHINE_SLOT_START, MENU_SLOT_COUNT, false)) {
                return ItemStack.f_41583_;
            }
        } else if (!this.m_38903_(sourceStack, 0, MACHINE_SLOT_START, true)) {
            return ItemStack.f_41583_;
        }

        if (sourceStack.m_41619_()) {
            source.m_5852_(ItemStack.f_41583_);
        } else {
            source.m_6654_();
        }

        // Equal counts mean nothing moved, so f_41583_ is returned instead of the copy.
        if (sourceStack.m_41613_() == result.m_41613_()) {
            return ItemStack.f_41583_;
        }
        source.m_142406_(player, sourceStack);
        return result;
    }

    protected static AdvMinerBE readMiner(Inventory playerInventory, FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        // The position must hold an AdvMinerBE in the player's level, or the cast fails.
        return (AdvMinerBE) playerInventory.f_35978_.m_9236_().m_7702_(pos);
    }

    protected static int decodeInt(int low, int high) {
        // Masking both halves keeps sign bits from leaking between them. A counter of -1 is sent
        // as 0xFFFF and 0xFFFF and decodes back to -1. A counter of 70000 arrives as 4464 and 1.
        return (low & 0xFFFF) | ((high & 0xFFFF) << 16);
    }

    protected static ContainerData createServerData(AdvMinerBE miner) {
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                // Computed on every read for any index: energy times 1000, rounded and clamped to
                // 0..2^48-1 so parts 8..10 always hold it. For example, 1.5 becomes 1500 and is
                // sent as 1500, 0, 0.
                long milliEnergy = Math.max(0L, Math.min(0x0000FFFFFFFFFFFFL, Math.round(miner.getEnergy() * 1000.0D)));
                return switch (index) {
                    case 0 -> miner.isBlacklist() ? 1 : 0;
                    case 1 -> miner.isSilkTouch() ? 1 : 0;
                    // The >>> shifts split negative counters into two unsigned halves that
                    // decodeInt rejoins.
                    case 2 -> miner.getXCounter() & 0xFFFF;
                    case 3 -> (miner.getXCounter() >>> 16) & 0xFFFF;
                    case 4 -> miner.getZCounter() & 0xFFFF;
                    case 5 -> (miner.getZCounter() >>> 16) & 0xFFFF;
                    case 6 -> miner.getMineLayer() & 0xFFFF;
                    case 7 -> (miner.getMineLayer() >>> 16) & 0xFFFF;
                    case 8 -> (int) milliEnergy & 0xFFFF;
                    case 9 -> (int) (milliEnergy >>> 16) & 0xFFFF;
                    case 10 -> (int) (milliEnergy >>> 32) & 0xFFFF;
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
    public AdvMinerBE getUpgradeHost() {
        // Gives code that works through UpgradeMu access to this menu's miner.
        return miner;
    }
}

/*
 * Builds the harvester's container menu from 36 player slots followed by 18 machine slots bound to
 * CropHarvesterBE's inventory and upgrade slot, plus four synced integers that carry the energy
 * value. The server constructor reads energy live through createServerData. The client constructor
 * finds the block entity from a BlockPos in the buffer and receives the four values into a
 * SimpleContainerData, which getEnergy reassembles. m_7648_ moves stacks between the two slot
 * groups, sending player stacks first to the upgrade, cropnalyzer or discharge slot when they
 * qualify.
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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.items.SlotItemHandler;

import sviluppatore.ic2.core.block.invslot.UpgradeSlotItemHandler;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.upgrade.UpgradeMu;

public class CropHarvesterMu extends AbstractContainerMenu implements UpgradeMu {

    private static final int PLAYER_SLOT_COUNT = 36;
    /**
     * 15 content, 1 upgrade, cropnalyzer and discharge: 18 slots at menu indices 36-50, 51, 52 and
     * 53, matching the constructor's add order and the machineMenuIndex helpers.
     */
    private static final int MACHINE_SLOT_COUNT = CropHarvesterBE.CONTENT_SLOT_COUNT
            + CropHarvesterBE.UPGRADE_SLOT_COUNT
            + 2;
    private static final int MACHINE_SLOT_START = PLAYER_SLOT_COUNT;
    private static final int MENU_SLOT_COUNT = PLAYER_SLOT_COUNT + MACHINE_SLOT_COUNT;
    /**
     * Four 16-bit pieces of the 64-bit energy double.
     */
    private static final int DATA_COUNT = 4;

    protected CropHarvesterBE harvester;
    protected ContainerData data;

    public CropHarvesterMu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        this(
                containerId,
                playerInventory,
                readHarvester(playerInventory, buffer),
                new SimpleContainerData(DATA_COUNT)
        );
    }

    public CropHarvesterMu(int containerId, Inventory playerInventory, CropHarvesterBE harvester) {
        this(
                containerId,
                playerInventory,
                harvester,
                createServerData(harvester)
        );
    }

    protected CropHarvesterMu(
            int containerId,
            Inventory playerInventory,
            CropHarvesterBE harvester,
            ContainerData data
    ) {
        super(IC2Registries.CROP_HAVESTER_MENU.get(), containerId);

        this.harvester = harvester;
        this.data = data;

        // Add order fixes the menu indices: 0-26 are player inventory indices 9-35, and 27-35 are
        // indices 0-8.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                m_38897_(new Slot(
                        playerInventory,
                        column + row * 9 + 9,
                        8 + column * 18,
                        109 + row * 18
                ));
            }
        }

        for (int column = 0; column < 9; column++) {
            m_38897_(new Slot(
                    playerInventory,
                    column,
                    8 + column * 18,
                    167
            ));
        }

        // Row-major grid, 5 wide; row 2 column 4 gives index 14 and inventory slot 15.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 5; column++) {
                int index = row * 5 + column;

                m_38897_(new SlotItemHandler(
                        harvester.getInventory(),
                        CropHarvesterBE.CONTENT_SLOT_START + index,
                        44 + column * 18,
                        22 + row * 18
                ));
            }
        }

        m_38897_(new UpgradeSlotItemHandler(
                harvester.getUpgradeSlot(),
                0,
                80,
                80
        ));

        m_38897_(new SlotItemHandler(
                harvester.getInventory(),
                CropHarvesterBE.CROPNALYZER_SLOT,
                15,
                40
        ));

        m_38897_(new SlotItemHandler(
                harvester.getInventory(),
                CropHarvesterBE.DISCHARGE_SLOT,
                152,
                58
        ));

        m_38884_(data);
    }

    public double getEnergy() {
        // Each piece is masked to 16 bits before shifting, and piece 0 is the lowest. For 10000.0,
        // whose bits are 0x40C3880000000000, pieces 3 to 0 are 0x40C3, 0x8800, 0 and 0.
        long bits = (long) (this.data.m_6413_(0) & 0xFFFF)
                | ((long) (this.data.m_6413_(1) & 0xFFFF) << 16)
                | ((long) (this.data.m_6413_(2) & 0xFFFF) << 32)
                | ((long) (this.data.m_6413_(3) & 0xFFFF) << 48);

        return Double.longBitsToDouble(bits);
    }

    public int gaugeChargeScaled(int size) {
        double energy = getEnergy();

        // Non-finite or non-positive energy shows an empty gauge. Otherwise energy is scaled
        // against 10000 and capped at size: with size 14, 5000 gives 7 and 25500 gives 14.
        if (!Double.isFinite(energy) || energy <= 0.0d) {
            return 0;
        }

        return (int) Math.min(
                size,
                size * energy / CropHarvesterBE.ENERGY_CAPACITY
        );
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu closes once the harvester is m_58901_ or sits in a different level than the
        // player; otherwise m_20275_ to the block centre is compared with 64.0.
        if (this.harvester.m_58901_() || this.harvester.m_58904_() != player.m_9236_()) {
            return false;
        }

        BlockPos pos = this.harvester.m_58899_();

        return player.m_20275_(
                pos.m_123341_() + 0.5d,
                pos.m_123342_() + 0.5d,
                pos.m_123343_() + 0.5d
        ) <= 64.0d;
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

        // Player stacks go into the machine; machine stacks go back to player indices 0-35, filled
        // in reverse.
        if (index < PLAYER_SLOT_COUNT) {
            if (!movePlayerStackToMachine(sourceStack)) {
                return ItemStack.f_41583_;
            }
        } else if (!m_38903_(sourceStack, 0, PLAYER_SLOT_COUNT, true)) {
            return ItemStack.f_41583_;
        }

        if (sourceStack.m_41619_()) {
            source.m_5852_(ItemStack.f_41583_);
        } else {
            source.m_6654_();
        }

        // An unchanged count returns f_41583_, so nothing moved and m_41777_'s copy is discarded.
        if (sourceStack.m_41613_() == result.m_41613_()) {
            return ItemStack.f_41583_;
        }

        source.m_142406_(player, sourceStack);

        return result;
    }

    protected boolean movePlayerStackToMachine(ItemStack stack) {
        // A stack that qualifies for the upgrade, cropnalyzer or discharge slot is tried there
        // only. If that slot is occupied, it does not fall back to the content slots.
        if (this.harvester.getUpgradeSlot().isItemValid(0, stack)) {
            int slot = machineMenuIndexUpgrade();

            return m_38903_(stack, slot, slot + 1, false);
        }

        if (stack.m_150930_(IC2Registries.CROPNALYZER.get())) {
            int slot = machineMenuIndexCropnalyzer();

            return m_38903_(stack, slot, slot + 1, false);
        }

        if (this.harvester.getInventory().isItemValid(CropHarvesterBE.DISCHARGE_SLOT, stack)) {
            int slot = machineMenuIndexDischarge();

            return m_38903_(stack, slot, slot + 1, false);
        }

        return m_38903_(
                stack,
                MACHINE_SLOT_START,
                MACHINE_SLOT_START + CropHarvesterBE.CONTENT_SLOT_COUNT,
                false
        );
    }

    protected static int machineMenuIndexUpgrade() {
        return MACHINE_SLOT_START + CropHarvesterBE.CONTENT_SLOT_COUNT;
    }

    protected static int machineMenuIndexCropnalyzer() {
        return machineMenuIndexUpgrade() + CropHarvesterBE.UPGRADE_SLOT_COUNT;
    }

    protected static int machineMenuIndexDischarge() {
        return machineMenuIndexCropnalyzer() + 1;
    }

    protected static CropHarvesterBE readHarvester(
            Inventory playerInventory,
            FriendlyByteBuf buffer
    ) {
        // The block entity is looked up at the buffer's BlockPos in the player's level.
        BlockPos pos = buffer.m_130135_();
        BlockEntity blockEntity = playerInventory
                .f_35978_
                .m_9236_()
                .m_7702_(pos);

        return (CropHarvesterBE) blockEntity;
    }

    protected static ContainerData createServerData(CropHarvesterBE harvester) {
        return new ContainerData() {

            @Override
            public int m_6413_(int index) {
                // Energy is read fresh on every call, so each index reflects the current value;
                // the split mirrors getEnergy, with index 0 holding the lowest 16 bits.
                long energyBits = Double.doubleToRawLongBits(harvester.getEnergy());

                return switch (index) {
                    case 0 -> (int) energyBits & 0xFFFF;
                    case 1 -> (int) (energyBits >>> 16) & 0xFFFF;
                    case 2 -> (int) (energyBits >>> 32) & 0xFFFF;
                    case 3 -> (int) (energyBits >>> 48) & 0xFFFF;
                    default -> 0;
                };
            }

            @Override
            public void m_8050_(int index, int value) {
                // Read-only: values are derived from the harvester's energy.
            }

            @Override
            public int m_6499_() {
                return DATA_COUNT;
            }
        };
    }

    @Override
    public CropHarvesterBE getUpgradeHost() {
        // Hands the harvester to UpgradeMu as its upgrade host.
        return this.harvester;
    }
}

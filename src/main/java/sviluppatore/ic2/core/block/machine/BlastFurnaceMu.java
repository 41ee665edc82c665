/*
 * Provides the container menu for a blast furnace block entity, which links the player's
 * inventory, the furnace's item and upgrade slots, and four synced integers that describe the
 * furnace state. The server constructor reads heat, progress and the out-of-air flag live from the
 * furnace through a read-only ContainerData. The client constructor finds the furnace by a block
 * position read from the buffer and starts with a plain four-value holder. The gauge and percent
 * helpers all decode that data, and shift-click moves depend on the fixed slot order built in the
 * constructor.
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

public class BlastFurnaceMu extends AbstractContainerMenu implements UpgradeMu {

    /**
     * Menu indices 0..35 are the player's slots and 36..42 the machine's seven, so the quick-move
     * ranges hold only while the constructor adds slots in this order.
     */
    private static final int PLAYER_SLOT_COUNT = 36;
    private static final int MACHINE_SLOT_START = PLAYER_SLOT_COUNT;
    private static final int MACHINE_SLOT_COUNT = 7;
    private static final int MENU_SLOT_COUNT = PLAYER_SLOT_COUNT + MACHINE_SLOT_COUNT;

    /**
     * Index 0 holds the low 16 bits of heat, 1 the high 16 bits, 2 the progress and 3 the
     * out-of-air flag.
     */
    private static final int DATA_COUNT = 4;

    protected BlastFurnaceBE furnace;
    protected ContainerData data;

    // Client constructor
    public BlastFurnaceMu(int windowId, Inventory playerInventory, FriendlyByteBuf buffer) {
        this(windowId, playerInventory, readFurnace(playerInventory, buffer), new SimpleContainerData(DATA_COUNT));
    }

    // Server constructor
    public BlastFurnaceMu(int windowId, Inventory playerInventory, BlastFurnaceBE furnace) {
        this(windowId, playerInventory, furnace, createServerData(furnace));
    }

    // Common constructor
    protected BlastFurnaceMu(
            int windowId, Inventory playerInventory, BlastFurnaceBE furnace, ContainerData data
    ) {
        super((MenuType) IC2Registries.BLAST_FURNACE_MENU.get(), windowId);
        this.furnace = furnace;
        this.data = data;

        // Player inventory
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 9; x++) {
                // Menu indices 0..26 map to inventory indices 9..35; for example y=1, x=2 gives
                // inventory index 20 drawn at (44, 102).
                m_38897_(new Slot(playerInventory, x + y * 9 + 9, 8 + x * 18, 84 + y * 18));
            }
        }
        for (int x = 0; x < 9; x++) {
            // The hotbar's inventory indices 0..8 become menu indices 27..35, drawn in the row at
            // y=142.
            m_38897_(new Slot(playerInventory, x, 8 + x * 18, 142));
        }

        // Machine slots in menu order 36..42 are inventory slot 0, outputs 2 and 4, inventory slot
        // 1, output 3 and then two upgrade slots.
        m_38897_(new SlotItemHandler(furnace.getInventory(), 0, 35, 33));
        m_38897_(new SlotOutput(furnace.getInventory(), 2, 134, 56));
        m_38897_(new SlotOutput(furnace.getInventory(), 4, 152, 56));
        m_38897_(new SlotItemHandler(furnace.getInventory(), 1, 26, 56));
        m_38897_(new SlotOutput(furnace.getInventory(), 3, 44, 56));

        for (int i = 0; i < 2; i++) {
            m_38897_(new UpgradeSlotItemHandler(furnace.getUpgradeSlot(), i, 152, 8 + i * 18));
        }

        m_38884_(data);
    }

    // Heat is synced as two 16-bit halves
    public int getHeat() {
        // Heat 70000 is sent as 4464 and 1, and combine rebuilds 4464 | (1 << 16) = 70000.
        return combine(
                data.m_6413_(0),
                data.m_6413_(1)
        );
    }

    public int getProgress() {
        // Masking makes the value read as 0..65535.
        return data.m_6413_(2) & 0xFFFF;
    }

    public boolean isOutOfAir() {
        return data.m_6413_(3) != 0;
    }

    public boolean isHot() {
        return getHeat() >= 50000;
    }

    public int getHeatPercent() {
        // Heat 25000 gives 50. There is no clamp, so heat above 50000 yields more than 100.
        return (int) ((float) getHeat() / 50000 * 100);
    }

    public int getProgressPercent() {
        return (int) ((float) getProgress() / 6000 * 100);
    }

    public int gaugeHeatScaled(int scale) {
        // The multiply comes before the divide, so heat 25000 with scale 24 gives 12.
        return getHeat() * scale / 50000;
    }

    public int gaugeProgress(int scale) {
        return getProgress() * scale / 6000;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Fails when m_58901_ reports true or when the furnace sits in a different level from the
        // player.
        if (furnace.m_58901_() || furnace.m_58904_() != player.m_9236_()) {
            return false;
        }
        BlockPos pos = furnace.m_58899_();
        return player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64;
    }

    @Override
    public ItemStack m_7648_(Player player, int slotIndex) {
        if (slotIndex < 0 || slotIndex >= MENU_SLOT_COUNT) {
            return ItemStack.f_41583_;
        }

        Slot slot = f_38839_.get(slotIndex);
        if (!slot.m_6657_() || !slot.m_8010_(player)) {
            return ItemStack.f_41583_;
        }

        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();

        // Stacks from player slots go into machine slots 36..42 through SlotMove.transfer. Stacks
        // from machine slots go back into 0..35 with the flag set to true, and the move returns
        // empty when nothing fits.
        if (slotIndex < PLAYER_SLOT_COUNT) {
            if (!SlotMove.transfer(f_38839_, stack, MACHINE_SLOT_START, MENU_SLOT_COUNT, false)) {
                return ItemStack.f_41583_;
            }
        } else if (!m_38903_(stack, 0, PLAYER_SLOT_COUNT, true)) {
            return ItemStack.f_41583_;
        }

        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }

        // An unchanged count means nothing moved, so the method returns empty. Otherwise it
        // returns the pre-move copy.
        if (stack.m_41613_() == original.m_41613_()) {
            return ItemStack.f_41583_;
        }

        slot.m_142406_(player, stack);
        return original;
    }

    protected static BlastFurnaceBE readFurnace(Inventory playerInventory, FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        // The cast requires the block entity at the sent position to be a BlastFurnaceBE.
        return (BlastFurnaceBE) playerInventory.f_35978_.m_9236_().m_7702_(pos);
    }

    protected static int combine(int low, int high) {
        return (low & 0xFFFF) | ((high & 0xFFFF) << 16);
    }

    protected static ContainerData createServerData(BlastFurnaceBE furnace) {
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                return switch (index) {
                    case 0 -> furnace.getHeat() & 0xFFFF;
                    // The unsigned shift then a mask keeps only bits 16..31 of heat.
                    case 1 -> furnace.getHeat() >>> 16 & 0xFFFF;
                    case 2 -> furnace.getProgress();
                    case 3 -> furnace.isOutOfAir() ? 1 : 0;
                    default -> 0;
                };
            }

            // Writes are ignored because the server always reads live values from the furnace.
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
    public BlastFurnaceBE getUpgradeHost() {
        return furnace;
    }
}

/*
 * Builds the inventory menu for an electrolyzer block entity. It holds 36 player slots, then the
 * machine's two item slots, plus one synced value for the buffered energy. The buffer constructor
 * finds the block entity from a position read from the packet, and its energy value arrives
 * through sync. The other constructor reads the block entity's energy live on every request. The
 * menu also decides how long the player may keep using it and how shift-clicked stacks move
 * between the player slots and the machine slots.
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

import sviluppatore.ic2.core.init.IC2Registries;

public class ElectrolyzerMu extends AbstractContainerMenu {

    /**
     * Player slots are added first and take menu indexes 0-35, so the machine slots take 36 and 37
     * and MENU_SLOT_COUNT is 38.
     */
    private static final int PLAYER_SLOT_COUNT = 36;

    private static final int MACHINE_SLOT_START = PLAYER_SLOT_COUNT;

    private static final int MENU_SLOT_COUNT = PLAYER_SLOT_COUNT + 2;

    private static final int DATA_COUNT = 1;

    protected ElectrolyzerBE electrolyzer;

    protected ContainerData data;

    public ElectrolyzerMu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        this(containerId, playerInventory, readElectrolyzer(playerInventory, buffer), new SimpleContainerData(DATA_COUNT));
    }

    public ElectrolyzerMu(int containerId, Inventory playerInventory, ElectrolyzerBE electrolyzer) {
        this(containerId, playerInventory, electrolyzer, createServerData(electrolyzer));
    }

    protected ElectrolyzerMu(int containerId, Inventory playerInventory, ElectrolyzerBE electrolyzer, ContainerData data) {
        super((MenuType) IC2Registries.ELECTROLYZER_MENU.get(), containerId);
        this.electrolyzer = electrolyzer;
        this.data = data;

        // Main inventory rows map to player slots 9-35 at 18-pixel spacing. For example, row 1,
        // column 2 is slot 2+9+9=20 at x 44, y 102. The hotbar (slots 0-8) follows at y 142, and
        // this order fixes the index ranges the transfer method relies on.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                m_38897_(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            m_38897_(new Slot(playerInventory, column, 8 + column * 18, 142));
        }

        // Machine slots 0 and 1 become menu indexes 36 and 37. The data set registered next has
        // DATA_COUNT entries on both constructor paths.
        m_38897_(new SlotItemHandler(electrolyzer.getInventory(), 0, 54, 35));
        m_38897_(new SlotItemHandler(electrolyzer.getInventory(), 1, 112, 35));
        m_38884_(data);
    }

    public int getBufferEnergy() {
        // Container data is synced as 16-bit values
        return data.m_6413_(0) & 0xFFFF;
    }

    /**
     * Scales energy against 20000 with integer division. For example, 5000 energy at size 14 gives
     * 70000/20000 = 3. Energy of 20000 or more returns size itself, and zero or negative energy or
     * size returns 0.
     */
    public int gaugeEnergyScaled(int size) {
        int energy = getBufferEnergy();
        if (energy <= 0 || size <= 0) {
            return 0;
        }
        return Math.min(size, energy * size / 20000);
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu stops being valid once the block entity is removed or is in a different level
        // from the player. Otherwise the player's squared distance to the block centre must be at
        // most 64, meaning within 8 blocks.
        if (electrolyzer.m_58901_() || electrolyzer.m_58904_() != player.m_9236_()) {
            return false;
        }
        BlockPos pos = electrolyzer.m_58899_();
        return player.m_20275_((double) pos.m_123341_() + 0.5D, (double) pos.m_123342_() + 0.5D, (double) pos.m_123343_() + 0.5D) <= 64.0D;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Out-of-range indexes, empty slots and slots the player may not take from all return the
        // empty stack without moving anything.
        if (index < 0 || index >= MENU_SLOT_COUNT) {
            return ItemStack.f_41583_;
        }
        Slot source = this.f_38839_.get(index);
        if (!source.m_6657_() || !source.m_8010_(player)) {
            return ItemStack.f_41583_;
        }

        ItemStack sourceStack = source.m_7993_();
        ItemStack result = sourceStack.m_41777_();
        // Player stacks merge into machine slots 36-37 in order, and machine stacks merge back
        // into player slots searching from the last index down. If the merge fails, the empty
        // stack is returned.
        if (index < PLAYER_SLOT_COUNT) {
            if (!m_38903_(sourceStack, MACHINE_SLOT_START, MENU_SLOT_COUNT, false)) {
                return ItemStack.f_41583_;
            }
        } else if (!m_38903_(sourceStack, 0, PLAYER_SLOT_COUNT, true)) {
            return ItemStack.f_41583_;
        }

        // A fully moved stack leaves the slot set to the empty stack; a partly moved one only
        // marks the slot changed.
        if (sourceStack.m_41619_()) {
            source.m_5852_(ItemStack.f_41583_);
        } else {
            source.m_6654_();
        }
        // An unchanged count means nothing moved, so the empty stack is returned instead of the
        // copy of the original.
        if (sourceStack.m_41613_() == result.m_41613_()) {
            return ItemStack.f_41583_;
        }
        source.m_142406_(player, sourceStack);
        return result;
    }

    /**
     * Reads the block position from the buffer and casts whatever block entity sits there in the
     * player's current level.
     */
    protected static ElectrolyzerBE readElectrolyzer(Inventory playerInventory, FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        return (ElectrolyzerBE) playerInventory.f_35978_.m_9236_().m_7702_(pos);
    }

    protected static ContainerData createServerData(ElectrolyzerBE electrolyzer) {
        // Index 0 reads the block entity's energy afresh on each call, any other index yields 0,
        // and writes are ignored.
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                return index == 0 ? electrolyzer.getBufferEnergy() : 0;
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

/*
 * Builds the container menu for RTHeatBE: 36 player slots followed by the generator's six
 * item-handler slots, plus two synced integers for transmitted and maximum heat. The server
 * constructor wraps the live block entity in a ContainerData that reads it on demand. The client
 * constructor reads the block position from the open packet, looks up the block entity in the
 * player's level and starts with a blank SimpleContainerData that the menu sync fills. Shift-click
 * movement depends on the fixed slot order set up in the constructor.
 */
package sviluppatore.ic2.core.block.heatgenerator;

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

public class RTHeatMu extends AbstractContainerMenu {

    /**
     * Menu indices 0–35 are the player's slots, so generator slots start at 36 and end before 42.
     */
    private static final int PLAYER_SLOT_COUNT = 36;
    private static final int MACHINE_SLOT_START = PLAYER_SLOT_COUNT;
    // RTGs: 3 slot superiori + 3 slot inferiori interni.
    private static final int MENU_SLOT_COUNT = MACHINE_SLOT_START + 6;
    /**
     * Index 0 is transmitted heat and index 1 is maximum heat per tick; createServerData and the
     * getters must agree on this order.
     */
    private static final int DATA_COUNT = 2;

    protected RTHeatBE generator;
    protected ContainerData data;

    public RTHeatMu(int pContainerId, Inventory pPlayerInventory, FriendlyByteBuf pFriendlyByteBuf) {
        this(pContainerId, pPlayerInventory, readGenerator(pPlayerInventory, pFriendlyByteBuf), new SimpleContainerData(DATA_COUNT));
    }

    public RTHeatMu(int pContainerId, Inventory pPlayerInventory, RTHeatBE generator) {
        this(pContainerId, pPlayerInventory, generator, createServerData(generator));
    }

    protected RTHeatMu(int pContainerId, Inventory pPlayerInventory, RTHeatBE generator, ContainerData pData) {
        super(IC2Registries.RT_HEAT_GENERATOR_MENU.get(), pContainerId);
        this.generator = generator;
        this.data = pData;

        // Menu indices 0–26 map to player inventory indices 9–35, three rows spaced 18 pixels
        // apart starting at (8, 84).
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 9; x++) {
                this.m_38897_(new Slot(pPlayerInventory, x + y * 9 + 9, 8 + x * 18, 84 + y * 18));
            }
        }
        // Menu indices 27–35 are player inventory indices 0–8, the hotbar row at y 142.
        for (int x = 0; x < 9; x++) {
            this.m_38897_(new Slot(pPlayerInventory, x, 8 + x * 18, 142));
        }

        // Generator slots 0–2 become menu indices 36–38 on the top row, and slots 3–5 become 39–41
        // on the row below.
        for (int i = 0; i < 3; i++) {
            this.m_38897_(new SlotItemHandler(generator.getInventory(), i, 62 + i * 18, 27));
        }
        for (int i = 3; i < 6; i++) {
            this.m_38897_(new SlotItemHandler(generator.getInventory(), i, 62 + (i - 3) * 18, 45));
        }

        // Registers the two data values so the server-side values can be copied into the
        // client-side ones.
        this.m_38884_(pData);
    }

    /**
     * On the client these return whatever the menu sync last delivered; on the server they read
     * the generator directly.
     */
    public int getTransmitHeat() {
        return this.data.m_6413_(0);
    }

    public int getMaxHeat() {
        return this.data.m_6413_(1);
    }

    /**
     * Fails once the generator is removed or sits in another level; otherwise the player's
     * distance value to the block centre must be at most 64.
     */
    public boolean m_6875_(Player pPlayer) {
        if (!generator.m_58901_() && generator.m_58904_() == pPlayer.m_9236_()) {
            BlockPos pos = generator.m_58899_();
            return pPlayer.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0;
        }
        return false;
    }

    /**
     * An index outside 0–41 gives empty. Player stacks move only if they are RTG pellets and only
     * into 36–41, while generator stacks go back to 0–35 searching from the end. Returning empty
     * when the count did not change reports that nothing moved; otherwise a copy of the original
     * stack is returned.
     */
    public ItemStack m_7648_(Player pPlayer, int pIndex) {
        if (pIndex < 0 || pIndex >= MENU_SLOT_COUNT) {
            return ItemStack.f_41583_;
        }

        Slot slot = this.f_38839_.get(pIndex);
        if (!slot.m_6657_() || !slot.m_8010_(pPlayer)) {
            return ItemStack.f_41583_;
        }

        ItemStack slotStack = slot.m_7993_();
        ItemStack copy = slotStack.m_41777_();
        if (pIndex < MACHINE_SLOT_START) {
            if (!slotStack.m_150930_(IC2Registries.RTG_PELLET.get()) || !this.m_38903_(slotStack, MACHINE_SLOT_START, MENU_SLOT_COUNT, false)) {
                return ItemStack.f_41583_;
            }
        } else if (!this.m_38903_(slotStack, 0, MACHINE_SLOT_START, true)) {
            return ItemStack.f_41583_;
        }

        if (slotStack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }

        if (slotStack.m_41613_() == copy.m_41613_()) {
            return ItemStack.f_41583_;
        }
        slot.m_142406_(pPlayer, slotStack);
        return copy;
    }

    /**
     * The position in the buffer must hold an RTHeatBE; a different block entity type there makes
     * the cast fail.
     */
    protected static RTHeatBE readGenerator(Inventory pPlayerInventory, FriendlyByteBuf pFriendlyByteBuf) {
        BlockPos pos = pFriendlyByteBuf.m_130135_();
        return (RTHeatBE) pPlayerInventory.f_35978_.m_9236_().m_7702_(pos);
    }

    protected static ContainerData createServerData(RTHeatBE generator) {
        return new ContainerData() {
            @Override
            public int m_6413_(int pIndex) {
                return switch (pIndex) {
                    case 0 -> generator.getTransmitHeat();
                    case 1 -> generator.getMaxHeatEmittedPerTick();
                    default -> 0;
                };
            }

            // Writes are ignored because every value is derived from the generator rather than
            // stored here.
            @Override
            public void m_8050_(int pIndex, int pValue) {
            }

            @Override
            public int m_6499_() {
                return DATA_COUNT;
            }
        };
    }
}

/*
 * Builds the menu for SolidHeatBE: 36 player slots, the fuel slot and the output slot, plus four
 * synced integers for transmitted heat, maximum heat and the fuel count. The server side reads
 * these from the live block entity. The client side finds the block entity from the position in
 * the open packet and receives the values through the menu's data sync. The client works out the
 * fuel gauge itself, since the full burn time of the current item is not among the synced values.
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
import sviluppatore.ic2.core.slot.SlotOutput;

public class SolidHeatMu extends AbstractContainerMenu {

    /**
     * Player slots take indices 0–35, the fuel slot takes 36 and the output slot takes 37.
     */
    private static final int PLAYER_SLOT_COUNT = 36;
    private static final int FUEL_MENU_SLOT = PLAYER_SLOT_COUNT;
    private static final int OUTPUT_MENU_SLOT = FUEL_MENU_SLOT + 1;
    private static final int MENU_SLOT_COUNT = OUTPUT_MENU_SLOT + 1;
    /**
     * The four values are heat, maximum heat, and the low and high halves of fuel.
     */
    private static final int DATA_COUNT = 4;

    protected SolidHeatBE generator;
    protected ContainerData data;
    /**
     * Client-side gauge denominator, kept apart from the block entity's own field of the same
     * name.
     */
    protected int itemFuelTime;
    /**
     * Fuel seen on the previous gauge update, used to notice when a new item starts burning.
     */
    private int lastFuel;

    public SolidHeatMu(int pContainerId, Inventory pPlayerInventory, FriendlyByteBuf pFriendlyByteBuf) {
        this(pContainerId, pPlayerInventory, readGenerator(pPlayerInventory, pFriendlyByteBuf), new SimpleContainerData(DATA_COUNT));
    }

    public SolidHeatMu(int pContainerId, Inventory pPlayerInventory, SolidHeatBE generator) {
        this(pContainerId, pPlayerInventory, generator, createServerData(generator));
    }

    protected SolidHeatMu(int pContainerId, Inventory pPlayerInventory, SolidHeatBE generator, ContainerData pData) {
        super(IC2Registries.SOLID_HEAT_GENERATOR_MENU.get(), pContainerId);
        this.generator = generator;
        this.data = pData;

        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 9; x++) {
                this.m_38897_(new Slot(pPlayerInventory, x + y * 9 + 9, 8 + x * 18, 84 + y * 18));
            }
        }
        for (int x = 0; x < 9; x++) {
            this.m_38897_(new Slot(pPlayerInventory, x, 8 + x * 18, 142));
        }

        // The fuel slot uses a plain item-handler slot, and the output slot uses SlotOutput.
        this.m_38897_(new SlotItemHandler(generator.getInventory(), SolidHeatBE.FUEL_SLOT, 80, 45));
        this.m_38897_(new SlotOutput(generator.getInventory(), SolidHeatBE.OUTPUT_SLOT, 113, 45));

        this.m_38884_(pData);
    }

    public int getTransmitHeat() {
        return this.data.m_6413_(0);
    }

    public int getMaxHeat() {
        return this.data.m_6413_(1);
    }

    // Fuel is synced as two 16-bit halves (low in slot 2, high in slot 3).
    public int getFuel() {
        // Example: fuel 70000 is sent as 4464 and 1, and 4464 | (1 << 16) restores 70000. Masking
        // each half undoes sign extension when a half above 0x7fff arrives as a negative short.
        return (this.data.m_6413_(2) & 0xffff) | ((this.data.m_6413_(3) & 0xffff) << 16);
    }

    /**
     * Example: a first reading of 400 sets itemFuelTime to 400, and a later reading of 100 with
     * pScale 13 gives 100 * 13 / 400 = 3.
     */
    public int gaugeFuelScaled(int pScale) {
        int fuel = getFuel();
        if (fuel <= 0) {
            lastFuel = 0;
            return 0;
        }
        // Taken from the first positive fuel this menu sees, and taken again whenever fuel rises,
        // which means a new item started burning. The min keeps the result at or below pScale.
        if (itemFuelTime <= 0 || fuel > lastFuel) {
            itemFuelTime = fuel;
        }
        lastFuel = fuel;
        return Math.min(fuel * pScale / itemFuelTime, pScale);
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
     * Player stacks move only if the generator's fuel slot would accept them, and only into index
     * 36, because the range ends before the output slot. Fuel and output stacks go back to 0–35,
     * searching from the end. An unchanged count returns empty to report that nothing moved.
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
        if (pIndex < PLAYER_SLOT_COUNT) {
            if (!generator.getInventory().isItemValid(SolidHeatBE.FUEL_SLOT, slotStack) || !this.m_38903_(slotStack, FUEL_MENU_SLOT, OUTPUT_MENU_SLOT, false)) {
                return ItemStack.f_41583_;
            }
        } else if (!this.m_38903_(slotStack, 0, FUEL_MENU_SLOT, true)) {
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
     * The position in the buffer must hold a SolidHeatBE; a different block entity type there
     * makes the cast fail.
     */
    protected static SolidHeatBE readGenerator(Inventory pPlayerInventory, FriendlyByteBuf pFriendlyByteBuf) {
        BlockPos pos = pFriendlyByteBuf.m_130135_();
        return (SolidHeatBE) pPlayerInventory.f_35978_.m_9236_().m_7702_(pos);
    }

    protected static ContainerData createServerData(SolidHeatBE generator) {
        return new ContainerData() {
            @Override
            public int m_6413_(int pIndex) {
                return switch (pIndex) {
                    case 0 -> generator.getTransmitHeat();
                    case 1 -> generator.getMaxHeatEmittedPerTick();
                    // Fuel is split here because synced values travel as 16-bit numbers; getFuel
                    // joins the halves back together.
                    case 2 -> generator.getFuel() & 0xffff;
                    case 3 -> (generator.getFuel() >>> 16) & 0xffff;
                    default -> 0;
                };
            }

            // Ignored, as every value is read live from the generator.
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

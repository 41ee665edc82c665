/*
 * Builds the container menu for a water generator: the 36 player inventory slots, the generator's
 * two item slots and six integer data slots that carry energy and fuel to the client. The server
 * constructor reads live values from the block entity through createServerData. The client
 * constructor finds the block entity from a position in the buffer and starts with empty data
 * slots that syncing fills in. getEnergy and getFuel rebuild the values from 16-bit pieces, and
 * m_7648_ moves stacks between player and generator slots using the slot index constants.
 */
package sviluppatore.ic2.core.block.generator;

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

public class WaterGenMu extends AbstractContainerMenu {
    /**
     * These constants depend on the slot order in the constructor: player slots take menu indices
     * 0–35, the generator's inventory slot 0 becomes 36 and its slot 1 becomes 37.
     */
    private static final int PLAYER_SLOT_COUNT = 36;
    private static final int CHARGE_MENU_SLOT = PLAYER_SLOT_COUNT;
    private static final int WATER_MENU_SLOT = PLAYER_SLOT_COUNT + 1;
    private static final int MENU_SLOT_COUNT = PLAYER_SLOT_COUNT + 2;
    /**
     * Four slots carry the double energy value and two carry the int fuel value, since every slot
     * value is masked to 16 bits.
     */
    private static final int DATA_COUNT = 6;

    protected WaterGenBE generator;
    protected ContainerData data;

    public WaterGenMu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        this(containerId, playerInventory, readGenerator(playerInventory, buffer), new SimpleContainerData(DATA_COUNT));
    }

    public WaterGenMu(int containerId, Inventory playerInventory, WaterGenBE generator) {
        this(containerId, playerInventory, generator, createServerData(generator));
    }

    protected WaterGenMu(int containerId, Inventory playerInventory, WaterGenBE generator, ContainerData data) {
        super((MenuType) IC2Registries.WATER_GENERATOR_MENU.get(), containerId);
        this.generator = generator;
        this.data = data;

        // The three rows fill player inventory indices 9–35, starting at index 9 and y 84, with 18
        // pixels between slots.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                m_38897_(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }

        // The hotbar, player indices 0–8, sits below at y 142 and must follow the three rows so it
        // keeps menu indices 27–35.
        for (int column = 0; column < 9; column++) {
            m_38897_(new Slot(playerInventory, column, 8 + column * 18, 142));
        }

        m_38897_(new SlotItemHandler(generator.getInventory(), 0, 80, 17));
        m_38897_(new SlotItemHandler(generator.getInventory(), 1, 80, 53));

        m_38884_(data);
    }

    /**
     * Joins slots 0–3 back into the raw 64-bit pattern written by createServerData, so the double
     * arrives bit for bit.
     */
    public double getEnergy() {
        return Double.longBitsToDouble(combineLong(
                data.m_6413_(0),
                data.m_6413_(1),
                data.m_6413_(2),
                data.m_6413_(3)
        ));
    }

    public int getFuel() {
        // Example: fuel 70000 is sent as 4464 and 1, and 4464 | (1 << 16) gives 70000 back;
        // negative values survive too, because both halves keep all 16 bits.
        return (data.m_6413_(4) & 0xFFFF) | ((data.m_6413_(5) & 0xFFFF) << 16);
    }

    public int gaugeFuelScaled(int size) {
        int fuel = getFuel();
        // Scales against a full value of 2000: fuel 1000 with size 14 gives 1000 * 14 / 2000 = 7.
        return fuel <= 0 ? 0 : fuel * size / 2000;
    }

    @Override
    public boolean m_6875_(Player player) {
        if (generator.m_58901_() || generator.m_58904_() != player.m_9236_()) {
            return false;
        }

        BlockPos pos = generator.m_58899_();
        // Stays open only while the value from m_20275_ at the block centre (each coordinate plus
        // 0.5) is at most 64.0.
        return player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0D;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Any index outside the player and generator slots yields an empty stack.
        if (index < 0 || index >= MENU_SLOT_COUNT) {
            return ItemStack.f_41583_;
        }

        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_() || !slot.m_8010_(player)) {
            return ItemStack.f_41583_;
        }

        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();

        // Player stacks try the charge slot first (range 36 up to 37), then the water slot (37 up
        // to 38), each only if the generator inventory accepts the item there; generator stacks go
        // to player slots 0–35, with the last argument true.
        if (index < PLAYER_SLOT_COUNT) {
            boolean moved = false;
            if (generator.getInventory().isItemValid(0, stack)) {
                moved = m_38903_(stack, CHARGE_MENU_SLOT, WATER_MENU_SLOT, false);
            }
            if (!moved && generator.getInventory().isItemValid(1, stack)) {
                moved = m_38903_(stack, WATER_MENU_SLOT, MENU_SLOT_COUNT, false);
            }
            if (!moved) {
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

        // When the count did not change, nothing moved, so an empty stack is returned instead of
        // the copy.
        if (stack.m_41613_() == copy.m_41613_()) {
            return ItemStack.f_41583_;
        }

        slot.m_142406_(player, stack);
        return copy;
    }

    protected static WaterGenBE readGenerator(Inventory playerInventory, FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        // The buffer must hold the position of a WaterGenBE in the player's level, because the
        // result is cast directly.
        return (WaterGenBE) playerInventory.f_35978_.m_9236_().m_7702_(pos);
    }

    /**
     * Each part adds its low 16 bits, with part0 lowest and part3 highest.
     */
    protected static long combineLong(int part0, int part1, int part2, int part3) {
        return (part0 & 0xFFFFL)
                | ((part1 & 0xFFFFL) << 16)
                | ((part2 & 0xFFFFL) << 32)
                | ((part3 & 0xFFFFL) << 48);
    }

    protected static ContainerData createServerData(WaterGenBE generator) {
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                // These values are recomputed on every read, so each slot shows the generator as
                // it is when queried; using the raw bits keeps NaN payloads intact.
                long energyBits = Double.doubleToRawLongBits(generator.getEnergy());
                int fuel = generator.getFuel();

                return switch (index) {
                    case 0 -> (int) energyBits & 0xFFFF;
                    case 1 -> (int) (energyBits >>> 16) & 0xFFFF;
                    case 2 -> (int) (energyBits >>> 32) & 0xFFFF;
                    case 3 -> (int) (energyBits >>> 48) & 0xFFFF;
                    case 4 -> fuel & 0xFFFF;
                    case 5 -> (fuel >>> 16) & 0xFFFF;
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
}

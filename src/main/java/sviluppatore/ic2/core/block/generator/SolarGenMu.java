/*
 * Builds the solar generator's container menu from 36 player inventory slots, one charge slot
 * backed by slot 0 of the generator's item handler, and seven integer data values. On the server,
 * the data reads the SolarGenBE live. It splits the energy double's raw bits into four 16-bit
 * pieces, the fuel int into two, and the sun flag into one. On the client, the same indices land
 * in a SimpleContainerData, and the getters reassemble them. Shift-clicking moves stacks between
 * the player slots and the charge slot.
 */
package sviluppatore.ic2.core.block.generator;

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

public class SolarGenMu extends AbstractContainerMenu {
    /**
     * Menu slot indices 0–26 are the three upper inventory rows, 27–35 the bottom row, and 36 the
     * generator slot. MENU_SLOT_COUNT is the exclusive end used in m_7648_.
     */
    private static final int PLAYER_SLOT_COUNT = 36;
    private static final int CHARGE_MENU_SLOT = 36;
    private static final int MENU_SLOT_COUNT = 37;
    /**
     * The seven data values are indices 0–3 energy, 4–5 fuel, and 6 sun visibility.
     */
    private static final int DATA_COUNT = 7;

    protected SolarGenBE generator;
    protected ContainerData data;

    public SolarGenMu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        // On the client, the generator comes from the position in buffer, and the seven values
        // start at zero until synced.
        this(containerId, playerInventory, readGenerator(playerInventory, buffer), new SimpleContainerData(DATA_COUNT));
    }

    public SolarGenMu(int containerId, Inventory playerInventory, SolarGenBE generator) {
        // On the server, the data reads generator each time an index is queried.
        this(containerId, playerInventory, generator, createServerData(generator));
    }

    protected SolarGenMu(int containerId, Inventory playerInventory, SolarGenBE generator, ContainerData data) {
        super(IC2Registries.SOLAR_GENERATOR_MENU.get(), containerId);
        this.generator = generator;
        this.data = data;

        // The upper rows use inventory indices 9–35. For example, row 1, column 2 is index 2 + 9 +
        // 9 = 20, placed at x 44, y 102.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                m_38897_(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }

        // Inventory indices 0–8 form their own row at y 142.
        for (int column = 0; column < 9; column++) {
            m_38897_(new Slot(playerInventory, column, 8 + column * 18, 142));
        }

        // Added after all 36 player slots so it becomes menu slot 36. Reordering these additions
        // would break every index constant above.
        m_38897_(new SlotItemHandler(generator.getInventory(), 0, 80, 26));
        // Registers the data values so the server's numbers reach the client copy.
        m_38884_(data);
    }

    public double getEnergy() {
        // Rebuilds the exact raw bit pattern of the energy double, so nothing is rounded in
        // transit.
        return Double.longBitsToDouble(combineLong(data.m_6413_(0), data.m_6413_(1), data.m_6413_(2), data.m_6413_(3)));
    }

    public int getFuel() {
        // Rejoins the two 16-bit halves. For example, fuel 70000 arrives as 4464 and 1 and becomes
        // 4464 | 1 << 16 = 70000.
        return (data.m_6413_(4) & 0xffff) | ((data.m_6413_(5) & 0xffff) << 16);
    }

    public boolean isSunVisible() {
        // Any non-zero value counts as visible, and the server sends only 0 or 1.
        return data.m_6413_(6) != 0;
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu is invalid when m_58901_ is true or the generator's level differs from the
        // player's.
        if (generator.m_58901_() || generator.m_58904_() != player.m_9236_()) {
            return false;
        }
        BlockPos pos = generator.m_58899_();
        // Otherwise, m_20275_ from the player to the block centre (each coordinate plus 0.5) must
        // not exceed 64.0.
        return player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= 64.0D;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Indices outside the 37 menu slots give the empty stack.
        if (index < 0 || index >= MENU_SLOT_COUNT) {
            return ItemStack.f_41583_;
        }

        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_() || !slot.m_8010_(player)) {
            return ItemStack.f_41583_;
        }

        ItemStack stack = slot.m_7993_();
        // The copy keeps the starting count, because the check below compares it with stack after
        // m_38903_ has worked on it.
        ItemStack originalStack = stack.m_41777_();

        // From a player slot, the stack may go only to slot 36, and only if the handler accepts it
        // for slot 0. Otherwise nothing moves.
        if (index < PLAYER_SLOT_COUNT) {
            if (!generator.getInventory().isItemValid(0, stack) || !m_38903_(stack, CHARGE_MENU_SLOT, MENU_SLOT_COUNT, false)) {
                return ItemStack.f_41583_;
            }
        } else if (!m_38903_(stack, 0, PLAYER_SLOT_COUNT, true)) {
            return ItemStack.f_41583_;
        }

        // An emptied source slot is set to the empty stack, and otherwise m_6654_ is called with
        // the remainder.
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }

        // An unchanged count means nothing moved, so the empty stack is returned.
        if (stack.m_41613_() == originalStack.m_41613_()) {
            return ItemStack.f_41583_;
        }

        // For example, moving 64 items into a slot that takes only 1 leaves 63 in stack and
        // returns the copy of 64.
        slot.m_142406_(player, stack);
        return originalStack;
    }

    protected static SolarGenBE readGenerator(Inventory playerInventory, FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        // The position must hold a SolarGenBE in the player's level for this cast to succeed.
        return (SolarGenBE) playerInventory.f_35978_.m_9236_().m_7702_(pos);
    }

    protected static long combineLong(int part0, int part1, int part2, int part3) {
        // Each part is masked to its low 16 bits before shifting to offsets 0, 16, 32 and 48, so a
        // negative int cannot set higher bits.
        return (part0 & 0xffffL)
                | ((part1 & 0xffffL) << 16)
                | ((part2 & 0xffffL) << 32)
                | ((part3 & 0xffffL) << 48);
    }

    protected static ContainerData createServerData(SolarGenBE generator) {
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                // Energy, fuel and the sun flag are read fresh on every call, even when only one
                // index is requested.
                long energy = Double.doubleToRawLongBits(generator.getEnergy());
                int fuel = generator.getFuel();
                return switch (index) {
                    // Here the cast comes before the mask, which still keeps the lowest 16 bits.
                    // The shifted cases use >>> so no sign bits enter.
                    case 0 -> (int) energy & 0xffff;
                    case 1 -> (int) (energy >>> 16) & 0xffff;
                    case 2 -> (int) (energy >>> 32) & 0xffff;
                    case 3 -> (int) (energy >>> 48) & 0xffff;
                    case 4 -> fuel & 0xffff;
                    case 5 -> (fuel >>> 16) & 0xffff;
                    case 6 -> generator.isSunVisible() ? 1 : 0;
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

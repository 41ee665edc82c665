/*
 * Provides the Stirling generator's container menu, which holds only the 36 player inventory slots
 * plus ten integer data values for energy, received heat and production. On the server, the values
 * are read live from StirlingGenBE, with each double split into four 16-bit pieces and the heat
 * int into two. On the client, the getters rebuild them from a SimpleContainerData filled by sync.
 * Shift-clicking never moves anything.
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

import sviluppatore.ic2.core.init.IC2Registries;

public class StirlingGenMu extends AbstractContainerMenu {
    /**
     * Data indices are 0–3 energy, 4–5 received heat, and 6–9 production.
     */
    private static final int DATA_COUNT = 10;

    protected StirlingGenBE generator;
    protected ContainerData data;

    public StirlingGenMu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        // On the client, all ten values start at zero, which the getters read as 0.0 and 0 until
        // synced.
        this(containerId, playerInventory, readGenerator(playerInventory, buffer), new SimpleContainerData(DATA_COUNT));
    }

    public StirlingGenMu(int containerId, Inventory playerInventory, StirlingGenBE generator) {
        // On the server, every query reads generator directly.
        this(containerId, playerInventory, generator, createServerData(generator));
    }

    protected StirlingGenMu(int containerId, Inventory playerInventory, StirlingGenBE generator, ContainerData data) {
        super(IC2Registries.STIRLING_GENERATOR_MENU.get(), containerId);
        this.generator = generator;
        this.data = data;

        // Uses inventory indices 9–35 in three rows from y 84 and indices 0–8 at y 142, the same
        // layout as the solar menu but with no machine slot.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                m_38897_(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }

        for (int column = 0; column < 9; column++) {
            m_38897_(new Slot(playerInventory, column, 8 + column * 18, 142));
        }

        // Registers the ten values so the client copy receives them.
        m_38884_(data);
    }

    public double getEnergy() {
        // The energy bits come from indices 0–3, lowest piece first.
        return Double.longBitsToDouble(combineLong(data.m_6413_(0), data.m_6413_(1), data.m_6413_(2), data.m_6413_(3)));
    }

    public int getReceivedHeat() {
        // For example, heat 100 arrives as 100 and 0.
        return (data.m_6413_(4) & 0xffff) | ((data.m_6413_(5) & 0xffff) << 16);
    }

    public double getProduction() {
        // Production uses the same four-piece packing at indices 6–9.
        return Double.longBitsToDouble(combineLong(data.m_6413_(6), data.m_6413_(7), data.m_6413_(8), data.m_6413_(9)));
    }

    public int gaugeStorageScaled(int size) {
        // Uses the same scaling as StirlingGenBE.gaugeStorageScaled on the synced energy. For
        // example, 7500 with size 40 gives 10.
        return (int) (getEnergy() * size / StirlingGenBE.MAX_STORAGE);
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu is invalid when m_58901_ is true or the generator's level differs from the
        // player's.
        if (generator.m_58901_() || generator.m_58904_() != player.m_9236_()) {
            return false;
        }
        BlockPos pos = generator.m_58899_();
        // Otherwise, m_20275_ to the block centre must be at most 64.0.
        return player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= 64.0D;
    }

    @Override
    public ItemStack m_7648_(Player player, int slotIndex) {
        // No slot belongs to the generator, so shift-click always returns the empty stack.
        return ItemStack.f_41583_;
    }

    protected static StirlingGenBE readGenerator(Inventory playerInventory, FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        // The position must resolve to a StirlingGenBE in the player's level for the cast to
        // succeed.
        return (StirlingGenBE) playerInventory.f_35978_.m_9236_().m_7702_(pos);
    }

    protected static long combineLong(int part0, int part1, int part2, int part3) {
        // Each part is masked to 16 bits before shifting to offsets 0, 16, 32 and 48, so a
        // negative int cannot set higher bits.
        return (part0 & 0xffffL)
                | ((part1 & 0xffffL) << 16)
                | ((part2 & 0xffffL) << 32)
                | ((part3 & 0xffffL) << 48);
    }

    protected static ContainerData createServerData(StirlingGenBE generator) {
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                // All three values are read fresh on each call, even when only one index is asked
                // for.
                long energy = Double.doubleToRawLongBits(generator.getEnergy());
                int receivedHeat = generator.getReceivedHeat();
                long production = Double.doubleToRawLongBits(generator.getProduction());
                return switch (index) {
                    // Casting before masking still keeps the low 16 bits, and >>> keeps sign bits
                    // out of the shifted cases.
                    case 0 -> (int) energy & 0xffff;
                    case 1 -> (int) (energy >>> 16) & 0xffff;
                    case 2 -> (int) (energy >>> 32) & 0xffff;
                    case 3 -> (int) (energy >>> 48) & 0xffff;
                    case 4 -> receivedHeat & 0xffff;
                    case 5 -> (receivedHeat >>> 16) & 0xffff;
                    case 6 -> (int) production & 0xffff;
                    case 7 -> (int) (production >>> 16) & 0xffff;
                    case 8 -> (int) (production >>> 32) & 0xffff;
                    case 9 -> (int) (production >>> 48) & 0xffff;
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

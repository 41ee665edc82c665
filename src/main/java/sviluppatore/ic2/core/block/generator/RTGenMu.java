/*
 * Builds the generator's container menu from 36 player slots, then the six fuel slots, plus four
 * data slots that carry stored energy to the client. The server constructor wraps the live block
 * entity. The client constructor finds the block entity from the position in the open-screen
 * buffer and starts from a blank SimpleContainerData that synced values overwrite. Energy travels
 * as the 64 raw bits of a double, split into four 16-bit pieces and rebuilt by combineLong. The
 * charge slot is not part of this menu.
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

public class RTGenMu extends AbstractContainerMenu {
    private static final int PLAYER_SLOT_COUNT = 36;
    private static final int FIRST_FUEL_MENU_SLOT = PLAYER_SLOT_COUNT;
    private static final int MENU_SLOT_COUNT = PLAYER_SLOT_COUNT + RTGenBE.FUEL_SLOT_COUNT;
    /**
     * Four 16-bit pieces together cover the 64 bits of a double.
     */
    private static final int DATA_COUNT = 4;

    protected RTGenBE generator;
    protected ContainerData data;

    public RTGenMu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        this(containerId, playerInventory, readGenerator(playerInventory, buffer), new SimpleContainerData(DATA_COUNT));
    }

    public RTGenMu(int containerId, Inventory playerInventory, RTGenBE generator) {
        this(containerId, playerInventory, generator, createServerData(generator));
    }

    protected RTGenMu(int containerId, Inventory playerInventory, RTGenBE generator, ContainerData data) {
        super(IC2Registries.RT_GENERATOR_MENU.get(), containerId);
        this.generator = generator;
        this.data = data;

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Player indices 9 to 35 become menu slots 0 to 26, and the hotbar below becomes
                // 27 to 35.
                m_38897_(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            m_38897_(new Slot(playerInventory, column, 8 + column * 18, 142));
        }

        // Lays out the fuel slots in two rows of three, at menu indices 36 to 41.
        for (int slot = 0; slot < 3; slot++) {
            m_38897_(new SlotItemHandler(generator.getInventory(), RTGenBE.FIRST_FUEL_SLOT + slot, 36 + slot * 18, 36));
        }
        for (int slot = 3; slot < RTGenBE.FUEL_SLOT_COUNT; slot++) {
            m_38897_(new SlotItemHandler(generator.getInventory(), RTGenBE.FIRST_FUEL_SLOT + slot, 36 + (slot - 3) * 18, 54));
        }

        m_38884_(data);
    }

    public double getEnergy() {
        // On the client, this reads whatever pieces have been synced so far.
        return Double.longBitsToDouble(combineLong(data.m_6413_(0), data.m_6413_(1), data.m_6413_(2), data.m_6413_(3)));
    }

    public int gaugeStorageScaled(int size) {
        return (int) (getEnergy() * size / RTGenBE.MAX_STORAGE);
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu stays open only while the block entity exists in the player's level and the
        // player is within 8 blocks (64 squared) of its centre.
        if (generator.m_58901_() || generator.m_58904_() != player.m_9236_()) {
            return false;
        }
        BlockPos pos = generator.m_58899_();
        return player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= 64.0D;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        if (index < 0 || index >= MENU_SLOT_COUNT) {
            return ItemStack.f_41583_;
        }

        Slot source = f_38839_.get(index);
        if (!source.m_6657_() || !source.m_8010_(player)) {
            return ItemStack.f_41583_;
        }

        ItemStack sourceStack = source.m_7993_();
        ItemStack result = sourceStack.m_41777_();
        // From the player side, only pellets move, and only into the fuel slots. From the fuel
        // side, stacks go into the player slots, filled from the end.
        if (index < PLAYER_SLOT_COUNT) {
            if (!sourceStack.m_150930_(IC2Registries.RTG_PELLET.get())
                    || !m_38903_(sourceStack, FIRST_FUEL_MENU_SLOT, MENU_SLOT_COUNT, false)) {
                return ItemStack.f_41583_;
            }
        } else if (!m_38903_(sourceStack, 0, PLAYER_SLOT_COUNT, true)) {
            return ItemStack.f_41583_;
        }

        // An emptied source slot is cleared explicitly. Otherwise it is marked changed.
        if (sourceStack.m_41619_()) {
            source.m_5852_(ItemStack.f_41583_);
        } else {
            source.m_6654_();
        }
        // Returns empty when nothing moved, which ends the repeated shift-click transfer.
        if (sourceStack.m_41613_() == result.m_41613_()) {
            return ItemStack.f_41583_;
        }
        source.m_142406_(player, sourceStack);
        return result;
    }

    protected static RTGenBE readGenerator(Inventory playerInventory, FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        return (RTGenBE) playerInventory.f_35978_.m_9236_().m_7702_(pos);
    }

    // Rebuilds the energy double's raw bits from four 16-bit data slots
    protected static long combineLong(int part0, int part1, int part2, int part3) {
        // Masking each part to 16 bits stops a negative int from filling the upper bits with ones.
        return (part0 & 0xFFFFL)
                | (((long) (part1 & 0xFFFF)) << 16)
                | (((long) (part2 & 0xFFFF)) << 32)
                | (((long) (part3 & 0xFFFF)) << 48);
    }

    protected static ContainerData createServerData(RTGenBE generator) {
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                long bits = Double.doubleToRawLongBits(generator.getEnergy());
                return switch (index) {
                    // For example, energy 1.0 has bits 0x3FF0000000000000, giving pieces 0, 0, 0
                    // and 0x3FF0.
                    case 0 -> (int) bits & 0xFFFF;
                    case 1 -> ((int) (bits >>> 16)) & 0xFFFF;
                    case 2 -> ((int) (bits >>> 32)) & 0xFFFF;
                    case 3 -> ((int) (bits >>> 48)) & 0xFFFF;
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

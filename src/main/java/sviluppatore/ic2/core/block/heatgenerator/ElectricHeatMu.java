/*
 * Builds the inventory screen's menu for the electric heat generator, joining the player's 36
 * slots to the generator's ten coil slots and one discharge slot, and syncing six values. The
 * server constructor reads live values from the block entity through createServerData. The client
 * constructor finds the block entity from a position in the buffer and fills a SimpleContainerData
 * with the synced values. The energy double is split into four 16-bit parts, and getEnergy
 * rebuilds it with combineLong.
 */
package sviluppatore.ic2.core.block.heatgenerator;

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

public class ElectricHeatMu extends AbstractContainerMenu {

    private static final int PLAYER_SLOT_COUNT = 36;

    /**
     * Menu indices 0-35 are player slots, 36-45 are coils, 46 is the discharge slot, and 47 is the
     * exclusive end used by quickMoveStack.
     */
    private static final int COIL_MENU_SLOT_START = 36;

    private static final int DISCHARGE_MENU_SLOT = 46;

    private static final int MENU_SLOT_COUNT = 47;

    private static final int DATA_COUNT = 6;

    protected ElectricHeatBE generator;

    protected ContainerData data;

    public ElectricHeatMu(int containerId, Inventory invPlayer, FriendlyByteBuf buf) {
        // Client side: the buffer must start with the block position the server wrote.
        this(containerId, invPlayer, readGenerator(invPlayer, buf), new SimpleContainerData(DATA_COUNT));
    }

    public ElectricHeatMu(int containerId, Inventory invPlayer, ElectricHeatBE generator) {
        // Server side: data values are read live from the generator each time they are queried.
        this(containerId, invPlayer, generator, createServerData(generator));
    }

    protected ElectricHeatMu(int containerId, Inventory invPlayer, ElectricHeatBE generator, ContainerData data) {
        super((MenuType) IC2Registries.ELECTRIC_HEAT_GENERATOR_MENU.get(), containerId);
        this.generator = generator;
        this.data = data;

        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                // Player indices 9-35 are the main grid, so menu indices 0-26 map to them; the
                // hotbar added below becomes menu 27-35.
                this.m_38897_(new Slot(invPlayer, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }

        for (int col = 0; col < 9; ++col) {
            this.m_38897_(new Slot(invPlayer, col, 8 + col * 18, 142));
        }

        int i;
        for(i = 0; i < 5; ++i) {
            // Handler slots 0-4 form the top coil row at y 27, and slots 5-9 form the second row
            // at y 45.
            this.m_38897_(new SlotItemHandler(generator.getInventory(), 0 + i, 44 + i * 18, 27));
        }

        for(i = 5; i < 10; ++i) {
            this.m_38897_(new SlotItemHandler(generator.getInventory(), 0 + i, 44 + (i - 5) * 18, 45));
        }
        // Handler slot 10 becomes menu index 46, the discharge slot.
        m_38897_(new SlotItemHandler(generator.getInventory(), 10, 8, 62));

        // Registering the data makes the six values sync to the client copy of this menu.
        this.m_38884_(data);
    }

    public int getTransmitHeat() {
        return this.data.m_6413_(4);
    }

    public int getMaxHeat() {
        return this.data.m_6413_(5);
    }

    public double getEnergy() {
        return Double.longBitsToDouble(
                combineLong(this.data.m_6413_(0), this.data.m_6413_(1), this.data.m_6413_(2), this.data.m_6413_(3))
        );
    }

    public int gaugeChargeScaled(int i) {
        double energy = getEnergy();
        if (Double.isFinite(energy) && energy > 0) {
            // The gauge is full at 10000 energy: with i = 50 and energy 5000 this returns 25, and
            // energy 20000 is capped at 50.
            return (int) Math.min(i, i * energy / 10000d);
        }
        return 0;
    }

    public boolean m_6875_(Player player) {
        // 64 is a squared distance, so the player must be within 8 blocks of the block centre.
        if (this.generator.m_58901_() || this.generator.m_58904_() != player.m_9236_()) {
            return false;
        } else {
            BlockPos pos = this.generator.m_58899_();
            return player.m_20275_((double) pos.m_123341_() + 0.5D, (double) pos.m_123342_() + 0.5D, (double) pos.m_123343_() + 0.5D) <= 64.0D;
        }
    }

    public ItemStack m_7648_(Player player, int index) {
        if (index >= 0 && index < MENU_SLOT_COUNT) {
            Slot slot = this.f_38839_.get(index);

            if (slot.m_6657_() && slot.m_8010_(player)) {
                ItemStack stack = slot.m_7993_();
                ItemStack origStack = stack.m_41777_();

                if (index < PLAYER_SLOT_COUNT) {
                    // Validity for handler slot 0 stands for every coil slot. An item valid as a
                    // coil goes to 36-45 before slot 10 is checked.
                    if (this.generator.getInventory().isItemValid(0, stack)) {
                        if (!this.m_38903_(stack, COIL_MENU_SLOT_START, DISCHARGE_MENU_SLOT, false)) {
                            return ItemStack.f_41583_;
                        }
                    } else if (this.generator.getInventory().isItemValid(10, stack)) {
                        if (!this.m_38903_(stack, DISCHARGE_MENU_SLOT, MENU_SLOT_COUNT, false)) {
                            return ItemStack.f_41583_;
                        }
                    } else {
                        // Items valid for neither slot type stay in the player inventory.
                        return ItemStack.f_41583_;
                    }
                } else if (!this.m_38903_(stack, 0, PLAYER_SLOT_COUNT, true)) {
                    return ItemStack.f_41583_;
                }

                if (stack.m_41619_()) {
                    slot.m_5852_(ItemStack.f_41583_);
                } else {
                    slot.m_6654_();
                }

                // Returning empty when nothing moved ends the repeated shift-click transfer.
                if (stack.m_41613_() == origStack.m_41613_()) {
                    return ItemStack.f_41583_;
                }

                slot.m_142406_(player, stack);
                return origStack;
            }
        }
        return ItemStack.f_41583_;
    }

    protected static ElectricHeatBE readGenerator(Inventory inventory, FriendlyByteBuf buf) {
        BlockPos pos = buf.m_130135_();
        return (ElectricHeatBE) inventory.f_35978_.m_9236_().m_7702_(pos);
    }

    // Reassembles a long from four 16-bit parts, lowest part first.
    protected static long combineLong(int part0, int part1, int part2, int part3) {
        // Masking each part keeps sign bits of the ints out of the result. For example, part0 =
        // 0xffff and part3 = 0x0001 give 0x000100000000ffff.
        return (part0 & 0xffff) | (long) (part1 & 0xffff) << 16 | (long) (part2 & 0xffff) << 32 | (long) (part3 & 0xffff) << 48;
    }

    protected static ContainerData createServerData(final ElectricHeatBE generator) {
        return new ContainerData() {
            // Indices 0-3 carry the raw bits of the energy value in 16-bit parts.
            public int m_6413_(int index) {
                // Raw bits keep the exact double, including NaN payloads, so the client rebuilds
                // the same value.
                long v = Double.doubleToRawLongBits(generator.getEnergy());

                switch (index) {
                    case 0:
                        return (int) v & 0xffff;
                    case 1:
                        return (int) (v >>> 16) & 0xffff;
                    case 2:
                        return (int) (v >>> 32) & 0xffff;
                    case 3:
                        return (int) (v >>> 48) & 0xffff;
                    case 4:
                        return generator.getTransmitHeat();
                    case 5:
                        return generator.getMaxHeatEmittedPerTick();
                    default:
                        return 0;
                }
            }

            // Values come only from the generator, so incoming sets are ignored.
            public void m_8050_(int index, int value) {
            }

            public int m_6499_() {
                return DATA_COUNT;
            }
        };
    }
}

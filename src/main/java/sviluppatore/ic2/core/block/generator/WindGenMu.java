/*
 * Server and client menu for the wind generator: it lays out the 36 player inventory slots
 * followed by one generator slot, and carries the generator's energy and subproduction to the
 * client as eight integer data values. The server builds its data from createServerData, which
 * reads the live generator values each time a slot is queried. The client builds its data from an
 * empty SimpleContainerData filled by sync, and it locates the generator through the position read
 * from the opening buffer. getEnergy and getSubproduction rebuild the doubles with combineLong,
 * and the gauge methods scale subproduction into pixel sizes.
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

/**
 * Menu for the wind generator. Energy and subproduction are synced as doubles split into
 * four 16-bit data slots each.
 */
public class WindGenMu extends AbstractContainerMenu {
    /**
     * Menu indices 0–26 hold the main player inventory and 27–35 the hotbar, so the single
     * generator slot lands at index 36 and the menu has 37 slots in all.
     */
    private static final int PLAYER_SLOT_COUNT = 36;
    private static final int CHARGE_MENU_SLOT = PLAYER_SLOT_COUNT;
    private static final int MENU_SLOT_COUNT = PLAYER_SLOT_COUNT + 1;
    private static final int DATA_COUNT = 8;

    protected WindGenBE generator;
    protected ContainerData data;

    public WindGenMu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        // Client-side constructor: the data starts empty and is only meaningful once the server's
        // eight values have been synced into it.
        this(containerId, playerInventory, readGenerator(playerInventory, buffer), new SimpleContainerData(DATA_COUNT));
    }

    public WindGenMu(int containerId, Inventory playerInventory, WindGenBE generator) {
        this(containerId, playerInventory, generator, createServerData(generator));
    }

    protected WindGenMu(int containerId, Inventory playerInventory, WindGenBE generator, ContainerData data) {
        super((MenuType<?>) IC2Registries.WIND_GENERATOR_MENU.get(), containerId);

        // Main player inventory starts at y=84, hotbar at y=142.
        this.generator = generator;
        this.data = data;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Player inventory indices 9–35 are the main grid, so row 0, column 0 maps to
                // inventory slot 9, placed at x=8, y=84.
                this.m_38897_(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }

        for (int column = 0; column < 9; column++) {
            this.m_38897_(new Slot(playerInventory, column, 8 + column * 18, 142));
        }

        // Generator inventory slot 0 becomes menu index 36 (CHARGE_MENU_SLOT), which quick-move
        // relies on.
        this.m_38897_(new SlotItemHandler(generator.getInventory(), 0, 80, 26));
        this.m_38884_(data);
    }

    public double getEnergy() {
        // Values 0–3 are the energy's 16-bit parts, low half first.
        return Double.longBitsToDouble(combineLong(this.data.m_6413_(0), this.data.m_6413_(1), this.data.m_6413_(2), this.data.m_6413_(3)));
    }

    public double getSubproduction() {
        return Double.longBitsToDouble(combineLong(this.data.m_6413_(4), this.data.m_6413_(5), this.data.m_6413_(6), this.data.m_6413_(7)));
    }

    public int gaugeFuelScaled(int size) {
        // Three units of subproduction fill the gauge. With a subproduction of 1.5 and a size of
        // 14, the gauge reads 7, while 4.0 gives 18 and is clamped to 14.
        int result = (int)(this.getSubproduction() / 3.0D * size);
        if (result < 0) {
            return 0;
        } else {
            return Math.min(result, size);
        }
    }

    /**
     * The bar stays empty up to 5 and is full from 10, rising linearly in between. For example,
     * 7.5 with a size of 20 gives 10.
     */
    public int getOverheatScaled(int size) {
        double subproduction = this.getSubproduction();
        if (subproduction <= 5.0D) {
            return 0;
        } else if (subproduction >= 10.0D) {
            return size;
        } else {
            return (int)((subproduction - 5.0D) / 5.0D * size);
        }
    }

    @Override
    public boolean m_6875_(Player player) {
        if (this.generator.m_58901_() || this.generator.m_58904_() != player.m_9236_()) {
            return false;
        }

        BlockPos pos = this.generator.m_58899_();
        // The squared distance to the block centre is compared with 64, so the menu stays open
        // only within 8 blocks of the generator.
        return player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= 64.0D;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Indices outside 0–36 yield an empty stack, so the caller stops moving.
        if (index < 0 || index >= MENU_SLOT_COUNT) {
            return ItemStack.f_41583_;
        }

        Slot source = this.f_38839_.get(index);
        if (!source.m_6657_() || !source.m_8010_(player)) {
            return ItemStack.f_41583_;
        }

        ItemStack sourceStack = source.m_7993_();
        ItemStack result = sourceStack.m_41777_();

        // A stack from the player side moves only into the generator slot, and only if that slot's
        // inventory accepts it. A stack from the generator moves back into the player slots,
        // searching from the end so the hotbar is tried first.
        if (index < PLAYER_SLOT_COUNT) {
            if (!this.generator.getInventory().isItemValid(0, sourceStack)
                || !this.m_38903_(sourceStack, CHARGE_MENU_SLOT, MENU_SLOT_COUNT, false)) {
                return ItemStack.f_41583_;
            }
        } else if (!this.m_38903_(sourceStack, 0, PLAYER_SLOT_COUNT, true)) {
            return ItemStack.f_41583_;
        }

        if (sourceStack.m_41619_()) {
            source.m_5852_(ItemStack.f_41583_);
        } else {
            source.m_6654_();
        }

        // If nothing moved, returning an empty stack ends the caller's repeated quick-move loop.
        if (sourceStack.m_41613_() == result.m_41613_()) {
            return ItemStack.f_41583_;
        }

        source.m_142406_(player, sourceStack);
        return result;
    }

    protected static WindGenBE readGenerator(Inventory playerInventory, FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        // The cast assumes the block entity at the sent position is a WindGenBE.
        return (WindGenBE)playerInventory.f_35978_.m_9236_().m_7702_(pos);
    }

    /**
     * Each part keeps only its low 16 bits before shifting into place. For example, parts 0, 0, 0
     * and 0x3FF0 rebuild the bit pattern 0x3FF0000000000000, which is 1.0.
     */
    protected static long combineLong(int part0, int part1, int part2, int part3) {
        return (long)part0 & 65535L
            | ((long)part1 & 65535L) << 16
            | ((long)part2 & 65535L) << 32
            | ((long)part3 & 65535L) << 48;
    }

    protected static ContainerData createServerData(WindGenBE generator) {
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                // Both doubles are re-read on every query, so synced values always follow the
                // generator's current state without extra storage.
                long energyBits = Double.doubleToRawLongBits(generator.getEnergy());
                long productionBits = Double.doubleToRawLongBits(generator.getSubproduction());
                switch (index) {
                    case 0:
                        return (int)energyBits & 65535;
                    case 1:
                        return (int)(energyBits >>> 16) & 65535;
                    case 2:
                        return (int)(energyBits >>> 32) & 65535;
                    case 3:
                        return (int)(energyBits >>> 48) & 65535;
                    case 4:
                        return (int)productionBits & 65535;
                    case 5:
                        return (int)(productionBits >>> 16) & 65535;
                    case 6:
                        return (int)(productionBits >>> 32) & 65535;
                    case 7:
                        return (int)(productionBits >>> 48) & 65535;
                    default:
                        return 0;
                }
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

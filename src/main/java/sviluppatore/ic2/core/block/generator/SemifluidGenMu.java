/*
 * Builds the container menu for the semifluid generator on both sides. On the server it wraps a
 * live SemifluidGenBE and a ContainerData view that encodes stored energy, tank amount and fluid
 * id as seven 16-bit values. On the client it finds the block entity from the position sent when
 * the screen opened, and receives those values into a plain SimpleContainerData. The getters
 * rebuild a double, an amount and a fluid from those values for the screen's gauges. Slot order is
 * fixed at 36 player slots followed by the generator's three slots, and the shift-click logic
 * depends on that order.
 */
package sviluppatore.ic2.core.block.generator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.items.SlotItemHandler;

import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.slot.SlotOutput;

public class SemifluidGenMu extends AbstractContainerMenu {
    private static final int PLAYER_SLOT_COUNT = 36;
    /**
     * Menu index of generator handler slot 0, which follows the 36 player slots; the fluid slot
     * follows at 37 and the third generator slot at 38.
     */
    private static final int CHARGE_MENU_SLOT = 36;
    private static final int FLUID_MENU_SLOT = 37;
    private static final int MENU_SLOT_COUNT = 39;
    private static final int DATA_COUNT = 7;
    protected SemifluidGenBE generator;
    protected ContainerData data;

    public SemifluidGenMu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        // Client-side constructor: the values start at zero and are filled in as the server syncs
        // them.
        this(containerId, playerInventory, readGenerator(playerInventory, buffer), new SimpleContainerData(DATA_COUNT));
    }

    public SemifluidGenMu(int containerId, Inventory playerInventory, SemifluidGenBE generator) {
        // Server-side constructor: the values are read live from the generator.
        this(containerId, playerInventory, generator, createServerData(generator));
    }

    protected SemifluidGenMu(int containerId, Inventory playerInventory, SemifluidGenBE generator, ContainerData data) {
        super((MenuType) IC2Registries.SEMIFLUID_GENERATOR_MENU.get(), containerId);
        this.generator = generator;
        this.data = data;

        // Main inventory rows use player inventory indexes 9 to 35, placed 18 pixels apart from
        // (8, 84); the hotbar, indexes 0 to 8, follows at y = 142, so menu indexes 0 to 26 are the
        // main inventory and 27 to 35 the hotbar.
        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                this.m_38897_(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }

        for (int column = 0; column < 9; ++column) {
            this.m_38897_(new Slot(playerInventory, column, 8 + column * 18, 142));
        }

        // Generator slots become menu indexes 36, 37 and 38: handler slot 0 at (117, 49), slot 1
        // at (27, 21), and slot 2 through SlotOutput at (27, 54).
        this.m_38897_(new SlotItemHandler(generator.getInventory(), 0, 117, 49));
        this.m_38897_(new SlotItemHandler(generator.getInventory(), 1, 27, 21));
        this.m_38897_(new SlotOutput(generator.getInventory(), 2, 27, 54));
        // Vanilla data slots are synced as shorts, which is why every value is split into 16-bit
        // pieces before it is sent.
        this.m_38884_(data);
    }

    /**
     * Rebuilds the double's raw 64 bits from four 16-bit pieces, low piece first; 32000.0 has bits
     * 0x40DF400000000000 and travels as 0x0000, 0x0000, 0x4000, 0x40DF.
     */
    public double getEnergy() {
        return Double.longBitsToDouble(
                combineLong(this.data.m_6413_(0), this.data.m_6413_(1), this.data.m_6413_(2), this.data.m_6413_(3)));
    }

    public int getTankAmount() {
        // The mask keeps the low 16 bits, so only amounts from 0 to 65535 are represented.
        return this.data.m_6413_(4) & 65535;
    }

    public Fluid getFluid() {
        // An empty tank reports the empty fluid without reading the id; otherwise the id's two
        // 16-bit halves are rejoined, and an id the registry cannot resolve also becomes the empty
        // fluid.
        if (this.getTankAmount() <= 0) {
            return Fluids.f_76191_;
        } else {
            int rawId = this.data.m_6413_(5) & '\uffff' | (this.data.m_6413_(6) & '\uffff') << 16;
            Fluid fluid = BuiltInRegistries.f_257020_.m_7942_(rawId);
            return fluid == null ? Fluids.f_76191_ : fluid;
        }
    }

    public int gaugeStorageScaled(int size) {
        // Scales against a fixed capacity of 32000: with 16000 stored and a size of 24, the bar is
        // 16000 * 24 / 32000 = 12.
        return (int) (this.getEnergy() * (double) size / 32000.0);
    }

    public int gaugeLiquidScaled(int size) {
        int amount = this.getTankAmount();
        // Scales against a fixed tank of 10000: 2500 with a size of 47 gives 117500 / 10000 = 11
        // after integer division.
        return amount <= 0 ? 0 : amount * size / 10000;
    }

    /**
     * The menu stays valid only while the block entity is not removed, sits in the player's level,
     * and the player is within 8 blocks of its centre (squared distance 64).
     */
    public boolean m_6875_(Player player) {
        if (this.generator.m_58901_()) {
            return false;
        } else if (this.generator.m_58904_() != player.m_9236_()) {
            return false;
        } else {
            BlockPos pos = this.generator.m_58899_();
            return player.m_20275_((double) pos.m_123341_() + 0.5, (double) pos.m_123342_() + 0.5,
                    (double) pos.m_123343_() + 0.5) <= 64.0;
        }
    }

    /**
     * From a player slot (0 to 35), a stack goes first to menu 36 if generator slot 0 accepts it,
     * otherwise to menu 37 if slot 1 accepts it; from any generator slot it goes back into the
     * player slots, filled from the hotbar end. An empty return tells the caller to stop repeating
     * the move.
     */
    public ItemStack m_7648_(Player player, int index) {
        if (index >= 0 && index < 39) {
            Slot source = this.f_38839_.get(index);
            if (source.m_6657_() && source.m_8010_(player)) {
                ItemStack sourceStack = source.m_7993_();
                // The copy keeps the original count so the end of the method can tell whether
                // anything moved.
                ItemStack result = sourceStack.m_41777_();
                if (index < 36) {
                    boolean moved = false;
                    if (this.generator.getInventory().isItemValid(0, sourceStack)) {
                        moved = this.m_38903_(sourceStack, 36, 37, false);
                    }

                    if (!moved && this.generator.getInventory().isItemValid(1, sourceStack)) {
                        moved = this.m_38903_(sourceStack, 37, 38, false);
                    }

                    if (!moved) {
                        return ItemStack.f_41583_;
                    }
                } else if (!this.m_38903_(sourceStack, 0, 36, true)) {
                    return ItemStack.f_41583_;
                }

                // An emptied slot is set to EMPTY explicitly; a partly moved slot only marks
                // itself changed.
                if (sourceStack.m_41619_()) {
                    source.m_5852_(ItemStack.f_41583_);
                } else {
                    source.m_6654_();
                }

                // An unchanged count means nothing moved, so EMPTY is returned; otherwise onTake
                // runs and the copy taken before the move is returned.
                if (sourceStack.m_41613_() == result.m_41613_()) {
                    return ItemStack.f_41583_;
                } else {
                    source.m_142406_(player, sourceStack);
                    return result;
                }
            } else {
                return ItemStack.f_41583_;
            }
        } else {
            return ItemStack.f_41583_;
        }
    }

    /**
     * Reads the position written when the screen opened and looks it up in the local player's
     * level; the cast expects a SemifluidGenBE there.
     */
    protected static SemifluidGenBE readGenerator(Inventory playerInventory, FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        return (SemifluidGenBE) playerInventory.f_35978_.m_9236_().m_7702_(pos);
    }

    /**
     * Each piece is masked to 16 bits and widened to long before shifting, because shifting an int
     * by 32 or 48 would wrap around instead of reaching the upper bits.
     */
    protected static long combineLong(int part0, int part1, int part2, int part3) {
        return part0 & '\uffff' | (long) (part1 & '\uffff') << 16 | (long) (part2 & '\uffff') << 32
                | (long) (part3 & '\uffff') << 48;
    }

    protected static ContainerData createServerData(SemifluidGenBE generator) {
        return new ContainerData() {
            public int m_6413_(int index) {
                // Every read recomputes the energy bits and the fluid id, whatever the index, so
                // each synced value matches the block entity at the moment of reading; a null
                // fluid is sent as id 0.
                long energyBits = Double.doubleToRawLongBits(generator.getEnergy());
                Fluid fluid = generator.getFluid();
                int fluidId = fluid == null ? 0 : BuiltInRegistries.f_257020_.m_7447_(fluid);
                switch (index) {
                    case 0:
                        // Indexes 0 to 3 carry the raw double bits 16 at a time, low piece first,
                        // in the same order combineLong reassembles them.
                        return (int) energyBits & '\uffff';
                    case 1:
                        return (int) (energyBits >>> 16) & '\uffff';
                    case 2:
                        return (int) (energyBits >>> 32) & '\uffff';
                    case 3:
                        return (int) (energyBits >>> 48) & '\uffff';
                    case 4:
                        return generator.getTankAmount();
                    case 5:
                        // Indexes 5 and 6 hold the low and high halves of the fluid's registry id,
                        // which getFluid rejoins.
                        return fluidId & '\uffff';
                    case 6:
                        return fluidId >>> 16 & '\uffff';
                    default:
                        return 0;
                }
            }

            // Writes are ignored because this side only reads from the generator.
            public void m_8050_(int index, int value) {
            }

            public int m_6499_() {
                return DATA_COUNT;
            }
        };
    }
}

/*
 * Container menu for the electric kinetic generator: 36 player slots come first, then 11 generator
 * slots, plus five synced integers. On the server the integers are a live view over the
 * ElectricKineticBE; on the client a SimpleContainerData of the same size receives them, and the
 * generator is looked up from the position ElectricKBlock passed to NetworkHooks.openScreen. The
 * energy double travels as four 16-bit chunks of its raw bits, which getEnergy puts back together,
 * and index 4 carries getMaxKU.
 */
package sviluppatore.ic2.core.block.kineticgenerator;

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

public class ElectricKMu extends AbstractContainerMenu {
    private static final int PLAYER_SLOT_COUNT = 36;
    private static final int MACHINE_SLOT_COUNT = 11;
    private static final int MACHINE_SLOT_START = 36;
    private static final int MOTOR_MENU_SLOT_START = 36;
    private static final int DISCHARGE_MENU_SLOT = 46;
    private static final int MENU_SLOT_COUNT = 47;
    /**
     * Indices 0 to 3 hold the energy chunks, lowest first, and index 4 holds the maximum kU; the
     * client and server data must both have this size.
     */
    private static final int DATA_COUNT = 5;

    protected ElectricKineticBE generator;
    protected ContainerData data;

    public ElectricKMu(int windowId, Inventory playerInv, FriendlyByteBuf extraData) {
        this(windowId, playerInv, readGenerator(playerInv, extraData), new SimpleContainerData(DATA_COUNT));
    }

    public ElectricKMu(int windowId, Inventory playerInv, ElectricKineticBE generator) {
        this(windowId, playerInv, generator, createServerData(generator));
    }

    protected ElectricKMu(int windowId, Inventory playerInv, ElectricKineticBE generator, ContainerData containerData) {
        super((MenuType)IC2Registries.ELECTRIC_KINETIC_GENERATOR_MENU.get(), windowId);
        this.generator = generator;
        this.data = containerData;

        int slotX;
        int slotY;
        int slotIndex;

        // Menu slots 0 to 26 map to player inventory slots 9 to 35 in three rows of nine; for
        // example, row 1, column 2 is inventory slot 2 + 9 + 9 = 20, drawn at (44, 102).
        for(slotX = 0; slotX < 3; ++slotX) {
            for(slotIndex = 0; slotIndex < 9; ++slotIndex) {
                this.m_38897_(new Slot(playerInv, slotIndex + slotX * 9 + 9, 8 + slotIndex * 18, 84 + slotX * 18));
            }
        }

        // Menu slots 27 to 35 are inventory slots 0 to 8 on the row at y 142.
        for(slotX = 0; slotX < 9; ++slotX) {
            this.m_38897_(new Slot(playerInv, slotX, 8 + slotX * 18, 142));
        }

        // Menu slots 36 to 40 show generator slots 0 to 4 on the upper row, and the next loop puts
        // generator slots 5 to 9 in menu slots 41 to 45, subtracting 5 so x restarts at 44.
        for(slotIndex = 0; slotIndex < 5; ++slotIndex) {
            slotX = 44 + slotIndex * 18;
            slotY = 27;
            this.m_38897_(new SlotItemHandler(generator.getInventory(), 0 + slotIndex, slotX, slotY));
        }

        for(slotIndex = 5; slotIndex < 10; ++slotIndex) {
            slotX = 44 + (slotIndex - 5) * 18;
            slotY = 45;
            this.m_38897_(new SlotItemHandler(generator.getInventory(), 0 + slotIndex, slotX, slotY));
        }

        // Generator slot 10 becomes menu slot 46; quick-move sends items here only when generator
        // slot 0 rejects them.
        this.m_38897_(new SlotItemHandler(generator.getInventory(), 10, 8, 62));
        this.m_38884_(containerData);
    }

    public int getMaxKU() {
        return this.data.m_6413_(4);
    }

    public int getMaxKUForGUI() {
        return 1000;
    }

    /**
     * The raw bits are rebuilt from indices 0 to 3 and turned back into a double, so the client
     * gets the exact server value and not an int-rounded one.
     */
    public double getEnergy() {
        long energyBits = combineLong(this.data.m_6413_(0), this.data.m_6413_(1), this.data.m_6413_(2), this.data.m_6413_(3));
        return Double.longBitsToDouble(energyBits);
    }

    /**
     * Returns 0 for NaN, infinite or non-positive energy, and otherwise scales against 10000 and
     * caps the result at size; for example, size 24 with energy 2500 gives 6, and with energy
     * 20000 gives 24.
     */
    public int gaugeChargeScaled(int size) {
        double energy = getEnergy();
        if (Double.isFinite(energy) && !(energy <= 0.0D)) {
            return (int)Math.min(size, (double)size * energy / 10000.0D);
        } else {
            return 0;
        }
    }

    /**
     * Fails once the generator's m_58901_ holds or the player is in another level; otherwise
     * m_20275_ measured to the block centre (each coordinate + 0.5) must be at most 64.0.
     */
    public boolean m_6875_(Player player) {
        if (!this.generator.m_58901_() && this.generator.m_58904_() == player.m_9236_()) {
            BlockPos pos = this.generator.m_58899_();
            return player.m_20275_((double)pos.m_123341_() + 0.5D, (double)pos.m_123342_() + 0.5D, (double)pos.m_123343_() + 0.5D) <= 64.0D;
        } else {
            return false;
        }
    }

    /**
     * A stack in a player slot goes to menu slots 36 to 45 if generator slot 0 accepts it, or else
     * to slot 46 if generator slot 10 accepts it; a stack in a generator slot goes back to slots 0
     * to 35, with the final argument true.
     */
    public ItemStack m_7648_(Player player, int index) {
        if (index >= 0 && index < 47) {
            Slot source = this.f_38839_.get(index);
            if (source.m_6657_() && source.m_8010_(player)) {
                ItemStack sourceStack = source.m_7993_();
                ItemStack result = sourceStack.m_41777_();
                if (index < 36) {
                    if (this.generator.getInventory().isItemValid(0, sourceStack)) {
                        if (!this.m_38903_(sourceStack, 36, 46, false)) {
                            return ItemStack.f_41583_;
                        }
                    } else {
                        if (!this.generator.getInventory().isItemValid(10, sourceStack)) {
                            return ItemStack.f_41583_;
                        }

                        if (!this.m_38903_(sourceStack, 46, 47, false)) {
                            return ItemStack.f_41583_;
                        }
                    }
                } else if (!this.m_38903_(sourceStack, 0, 36, true)) {
                    return ItemStack.f_41583_;
                }

                // An emptied source slot is set to the empty stack; otherwise m_6654_ is called,
                // because the stack's count was changed in place.
                if (sourceStack.m_41619_()) {
                    source.m_5852_(ItemStack.f_41583_);
                } else {
                    source.m_6654_();
                }

                // If the count is unchanged, nothing merged, so EMPTY is returned and m_142406_ is
                // skipped; otherwise the copy taken before the move is returned.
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
     * On the client, reads the position written on the server side and casts the block entity
     * found there in the player's level.
     */
    protected static ElectricKineticBE readGenerator(Inventory playerInv, FriendlyByteBuf extraData) {
        BlockPos pos = extraData.m_130135_();
        return (ElectricKineticBE)playerInv.f_35978_.m_9236_().m_7702_(pos);
    }

    /**
     * Each part is masked to 16 bits before the shift so a negative int cannot sign-extend into
     * the higher chunks; for example, 1.0 has raw bits 0x3FF0000000000000, which gives parts 0, 0,
     * 0 and 0x3FF0, rebuilt as 0x3FF0 << 48.
     */
    protected static long combineLong(int part0, int part1, int part2, int part3) {
        return (long)(part0 & '\uffff') | (long)(part1 & '\uffff') << 16 | (long)(part2 & '\uffff') << 32 | (long)(part3 & '\uffff') << 48;
    }

    /**
     * Each read takes the chunk from a fresh generator.getEnergy() call, so the values follow the
     * live generator; writes through m_8050_ are ignored, and indices above 4 read as 0.
     */
    protected static ContainerData createServerData(final ElectricKineticBE generator) {
        return new ContainerData() {
            public int m_6413_(int index) {
                long energyBits = Double.doubleToRawLongBits(generator.getEnergy());
                int ret;
                switch(index) {
                    case 0:
                        ret = (int)energyBits & '\uffff';
                        break;
                    case 1:
                        ret = (int)(energyBits >>> 16) & '\uffff';
                        break;
                    case 2:
                        ret = (int)(energyBits >>> 32) & '\uffff';
                        break;
                    case 3:
                        ret = (int)(energyBits >>> 48) & '\uffff';
                        break;
                    case 4:
                        ret = generator.getMaxKU();
                        break;
                    default:
                        ret = 0;
                }

                return ret;
            }

            public void m_8050_(int index, int value) {
            }

            public int m_6499_() {
                return DATA_COUNT;
            }
        };
    }
}

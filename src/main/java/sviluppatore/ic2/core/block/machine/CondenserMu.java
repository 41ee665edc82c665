/*
 * Connects a player's inventory to a CondenserBE's item slots and to seven integer data values. On
 * the server the values are read live from the condenser's tanks, progress and charge. The buffer
 * constructor instead looks the block entity up by position and starts from an empty data array of
 * the same size. Getters turn those integers back into fluid stacks, a progress value and a charge
 * fraction. Shift-click routing depends on the index constants, so they must match the slot order
 * built in the constructor.
 */
package sviluppatore.ic2.core.block.machine;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.items.SlotItemHandler;

import sviluppatore.ic2.core.block.invslot.UpgradeSlotItemHandler;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.slot.SlotOutput;
import sviluppatore.ic2.core.upgrade.UpgradeMu;

public class CondenserMu extends AbstractContainerMenu implements UpgradeMu {
    /**
     * Menu indices are 0-35 for the player, 36 discharge, 37 water input, 38 water output, 39
     * upgrade and 40-43 the four vents. MENU_SLOT_COUNT is the exclusive end of that range.
     */
    private static final int PLAYER_SLOT_COUNT = 36;
    private static final int MACHINE_SLOT_START = 36;
    private static final int DISCHARGE_MENU_SLOT = 36;
    private static final int WATER_INPUT_MENU_SLOT = 37;
    private static final int WATER_OUTPUT_MENU_SLOT = 38;
    private static final int UPGRADE_MENU_SLOT = 39;
    private static final int VENT_MENU_SLOT_START = 40;
    private static final int MENU_SLOT_COUNT = 44;
    /**
     * Must match the data indices 0-6 answered by createServerData and read by the getters below.
     */
    private static final int DATA_COUNT = 7;

    protected CondenserBE condenser;

    protected ContainerData data;

    public CondenserMu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        // The data array starts empty here, and its seven values are filled in from the server's
        // data.
        this(containerId, playerInventory, readCondenser(playerInventory, buffer), new SimpleContainerData(DATA_COUNT));
    }

    public CondenserMu(int containerId, Inventory playerInventory, CondenserBE condenser) {
        this(containerId, playerInventory, condenser, createServerData(condenser));
    }

    protected CondenserMu(int containerId, Inventory playerInventory, CondenserBE condenser, ContainerData data) {
        super(IC2Registries.CONDENSER_MENU.get(), containerId);

        this.condenser = condenser;
        this.data = data;

        // The first rows take inventory indices 9-35 and the hotbar 0-8 follows, so menu index 0
        // holds inventory slot 9 and the hotbar sits at menu 27-35.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                m_38897_(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 102 + row * 18));
            }
        }

        for (int column = 0; column < 9; column++) {
            m_38897_(new Slot(playerInventory, column, 8 + column * 18, 160));
        }

        // Machine slots are added in menu order 36-43, which is not inventory order: menu 39 is
        // the upgrade slot and menu 40-43 map to condenser inventory 3-6.
        m_38897_(new SlotItemHandler(condenser.getInventory(), 0, 8, 44));
        m_38897_(new SlotItemHandler(condenser.getInventory(), 1, 26, 73));
        m_38897_(new SlotOutput(condenser.getInventory(), 2, 134, 73));
        m_38897_(new UpgradeSlotItemHandler(condenser.getUpgradeSlot(), 0, 152, 73));
        m_38897_(new SlotItemHandler(condenser.getInventory(), 3, 26, 26));
        m_38897_(new SlotItemHandler(condenser.getInventory(), 4, 134, 26));
        m_38897_(new SlotItemHandler(condenser.getInventory(), 5, 26, 44));
        m_38897_(new SlotItemHandler(condenser.getInventory(), 6, 134, 44));

        m_38884_(data);
    }

    // The input amount is split across two 16-bit data slots (low, high).
    public int getInputAmount() {
        // For example, 70000 is stored as low 4464 and high 1, and 4464 | (1 << 16) gives 70000
        // again. Masking each half keeps a negative stored value from setting upper bits.
        return unsigned(data.m_6413_(0)) | (unsigned(data.m_6413_(1)) << 16);
    }

    public FluidStack getInputFluid() {
        int amount = getInputAmount();

        if (amount <= 0) {
            return FluidStack.EMPTY;
        }

        // Type codes follow fluidType: 1 is steam, 2 is superheated steam, and any other code
        // gives an empty stack even when the amount is positive.
        return switch (data.m_6413_(2)) {
            case 1 -> new FluidStack(IC2Registries.STEAM_SOURCE.get(), amount);
            case 2 -> new FluidStack(IC2Registries.SUPERHEATED_STEAM_SOURCE.get(), amount);
            default -> FluidStack.EMPTY;
        };
    }

    public int getOutputAmount() {
        // Stored in one 16-bit value, so the range read back is 0-65535.
        return unsigned(data.m_6413_(3));
    }

    public FluidStack getOutputFluid() {
        int amount = getOutputAmount();
        // Index 4 is 1 whenever the server's output tank is non-empty, and the fluid is always
        // reported as distilled water.
        return amount > 0 && data.m_6413_(4) == 1 ? new FluidStack(IC2Registries.DISTILLED_WATER_SOURCE.get(), amount) : FluidStack.EMPTY;
    }

    public int getProgress() {
        return unsigned(data.m_6413_(5));
    }

    public float getChargeLevel() {
        // The charge travels as a fraction times 10000, so 5000 reads back as 0.5, and the result
        // is capped at 1.0.
        return Math.min(1.0f, unsigned(data.m_6413_(6)) / 10000.0f);
    }

    @Override
    public boolean m_6875_(Player player) {
        // Returns false when the first condenser check is true or the condenser's level differs
        // from the player's. Otherwise the distance value, measured to the block centre (+0.5 on
        // each axis), must be at most 64.0.
        if (condenser.m_58901_() || condenser.m_58904_() != player.m_9236_()) {
            return false;
        }

        BlockPos pos = condenser.m_58899_();
        return player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // An index outside 0-43 moves nothing and returns an empty stack.
        if (index < 0 || index >= MENU_SLOT_COUNT) {
            return ItemStack.f_41583_;
        }

        Slot source = f_38839_.get(index);
        if (!source.m_6657_() || !source.m_8010_(player)) {
            return ItemStack.f_41583_;
        }

        ItemStack sourceStack = source.m_7993_();
        ItemStack copy = sourceStack.m_41777_();
        if (index < PLAYER_SLOT_COUNT) {
            // Player items go to the first machine slot whose check accepts them: discharge, then
            // water input, then upgrade, then vents 40-43. Items that none of them accept stay
            // put.
            if (condenser.getInventory().isItemValid(0, sourceStack)) {
                if (!m_38903_(sourceStack, DISCHARGE_MENU_SLOT, WATER_INPUT_MENU_SLOT, false)) {
                    return ItemStack.f_41583_;
                }
            } else if (condenser.getInventory().isItemValid(1, sourceStack)) {
                if (!m_38903_(sourceStack, WATER_INPUT_MENU_SLOT, WATER_OUTPUT_MENU_SLOT, false)) {
                    return ItemStack.f_41583_;
                }
            } else if (condenser.getUpgradeSlot().isItemValid(0, sourceStack)) {
                if (!m_38903_(sourceStack, UPGRADE_MENU_SLOT, VENT_MENU_SLOT_START, false)) {
                    return ItemStack.f_41583_;
                }
            } else if (condenser.getInventory().isItemValid(3, sourceStack)) {
                if (!m_38903_(sourceStack, VENT_MENU_SLOT_START, MENU_SLOT_COUNT, false)) {
                    return ItemStack.f_41583_;
                }
            } else {
                return ItemStack.f_41583_;
            }
        } else if (!m_38903_(sourceStack, 0, PLAYER_SLOT_COUNT, true)) {
            return ItemStack.f_41583_;
        }

        // A drained source is given an empty stack, and a partly moved one is only flagged as
        // changed.
        if (sourceStack.m_41619_()) {
            source.m_5852_(ItemStack.f_41583_);
        } else {
            source.m_6654_();
        }

        // An unchanged count means nothing moved, so an empty stack is returned instead of the
        // copy.
        if (sourceStack.m_41613_() == copy.m_41613_()) {
            return ItemStack.f_41583_;
        }

        source.m_142406_(player, sourceStack);
        return copy;
    }

    protected static CondenserBE readCondenser(Inventory playerInventory, FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        // The cast expects a CondenserBE at the position read from the buffer. Any other block
        // entity type throws ClassCastException.
        return (CondenserBE) playerInventory.f_35978_.m_9236_().m_7702_(pos);
    }

    protected static int unsigned(int value) {
        // Keeps the low 16 bits as a non-negative number, so -1 becomes 65535.
        return value & 0xFFFF;
    }

    protected static int fluidType(FluidStack stack) {
        // Codes are 0 for empty or other fluids, 1 for steam and 2 for superheated steam, which
        // getInputFluid decodes.
        if (stack.isEmpty()) {
            return 0;
        }

        if (stack.getFluid().m_6212_(IC2Registries.STEAM_SOURCE.get())) {
            return 1;
        }

        return stack.getFluid().m_6212_(IC2Registries.SUPERHEATED_STEAM_SOURCE.get()) ? 2 : 0;
    }

    protected static ContainerData createServerData(CondenserBE condenser) {
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                // Read on every call, so indices 0 and 1 each take the tank amount fresh.
                int inputAmount = condenser.getInputTank().getFluidAmount();

                return switch (index) {
                    case 0 -> inputAmount & 0xFFFF;
                    // The unsigned shift moves bits 16-31 down without sign extension.
                    case 1 -> inputAmount >>> 16 & 0xFFFF;
                    case 2 -> fluidType(condenser.getInputTank().getFluid());
                    case 3 -> condenser.getOutputTank().getFluidAmount();
                    case 4 -> condenser.getOutputTank().isEmpty() ? 0 : 1;
                    case 5 -> condenser.getProgress();
                    // For example, a charge level of 0.12345 becomes 1235 and reads back as 0.1235
                    // on the client.
                    case 6 -> Math.round(condenser.getChargeLevel() * 10000.0f);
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

    @Override
    public CondenserBE getUpgradeHost() {
        return condenser;
    }
}

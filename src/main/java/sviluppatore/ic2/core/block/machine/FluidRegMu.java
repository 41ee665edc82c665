/*
 * Builds the fluid regulator's menu on both sides: 36 player inventory slots followed by three
 * machine slots taken from the regulator's item handler, plus six synced ints of machine state. On
 * the server, createServerData reads each int live from the regulator; on the client, the position
 * sent with the open request locates the regulator in the client world, and a SimpleContainerData
 * receives the ints. Each synced int is carried in 16 bits, so the getters mask values to 16 bits,
 * and the fluid registry id is split into low and high halves. Button ids map through
 * NETWORK_EVENTS to regulator events that are applied only on the server.
 */
package sviluppatore.ic2.core.block.machine;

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
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.items.SlotItemHandler;

import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.slot.SlotOutput;

public class FluidRegMu extends AbstractContainerMenu {

    /**
     * Menu slot layout: indices 0-35 are the player inventory (27 main, then 9 hotbar), 36 is the
     * discharge slot, 37 the input slot and 38 the output slot; m_7648_ depends on this order.
     */
    private static final int PLAYER_SLOT_COUNT = 36;
    private static final int MACHINE_SLOT_COUNT = 3;
    private static final int MACHINE_SLOT_START = PLAYER_SLOT_COUNT;
    private static final int DISCHARGE_MENU_SLOT = MACHINE_SLOT_START;
    private static final int INPUT_MENU_SLOT = MACHINE_SLOT_START + 1;
    private static final int MENU_SLOT_COUNT = PLAYER_SLOT_COUNT + MACHINE_SLOT_COUNT;
    private static final int DATA_COUNT = 6;
    /**
     * Indexed by button id in m_6366_: ids 0-7 send the step values -1000 through 1000, and ids 8
     * and 9 send 1001 and 1002 to applyNetworkEvent.
     */
    private static final int[] NETWORK_EVENTS = new int[] { -1000, -100, -10, -1, 1, 10, 100, 1000, 1001, 1002 };

    protected FluidRegBE regulator;
    protected ContainerData data;

    /**
     * Client-side constructor: the buffer carries the block position, and the data array stays
     * zeroed until the server's values arrive.
     */
    public FluidRegMu(int id, Inventory playerInventory, FriendlyByteBuf buffer) {
        this(id, playerInventory, readRegulator(playerInventory, buffer), new SimpleContainerData(DATA_COUNT));
    }

    /**
     * Server-side constructor; its data reads live from the regulator.
     */
    public FluidRegMu(int id, Inventory playerInventory, FluidRegBE regulator) {
        this(id, playerInventory, regulator, createServerData(regulator));
    }

    protected FluidRegMu(int id, Inventory playerInventory, FluidRegBE regulator, ContainerData data) {
        super((MenuType) IC2Registries.FLUID_REGULATOR_MENU.get(), id);
        this.regulator = regulator;
        this.data = data;

        // Inventory indices 9-35 fill the first 27 menu slots and hotbar indices 0-8 the next 9;
        // for example, row 1, column 2 is inventory index 2 + 9 + 9 = 20, placed at x 8 + 36 = 44,
        // y 102 + 18 = 120.
        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                m_38897_(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 102 + row * 18));
            }
        }
        for (int column = 0; column < 9; ++column) {
            m_38897_(new Slot(playerInventory, column, 8 + column * 18, 160));
        }

        // Added after the player slots, so these take menu indices 36, 37 and 38; item handler
        // slot 2 is wrapped in SlotOutput.
        m_38897_(new SlotItemHandler(regulator.getInventory(), 0, 8, 57));
        m_38897_(new SlotItemHandler(regulator.getInventory(), 1, 58, 53));
        m_38897_(new SlotOutput(regulator.getInventory(), 2, 58, 71));
        m_38884_(data);
    }

    public int getFluidAmount() {
        // Read as unsigned 16 bits, so reported amounts range from 0 to 65535.
        return data.m_6413_(0) & 65535;
    }

    public FluidStack getFluid() {
        int amount = getFluidAmount();
        if (amount <= 0) {
            return FluidStack.EMPTY;
        }
        // Rebuilds the registry id from its two halves; for example, halves 5 and 1 give 5 | (1 <<
        // 16) = 65541. An id that maps to no fluid or to Fluids.f_76191_ yields EMPTY.
        int fluidId = (data.m_6413_(1) & 65535) | ((data.m_6413_(2) & 65535) << 16);
        Fluid fluid = BuiltInRegistries.f_257020_.m_7942_(fluidId);
        if (fluid == null || fluid == Fluids.f_76191_) {
            return FluidStack.EMPTY;
        }
        return new FluidStack(fluid, amount);
    }

    public int getOutputMb() {
        return data.m_6413_(3) & 65535;
    }

    public int getMode() {
        // Unlike the other fields, the mode is returned unmasked.
        return data.m_6413_(4);
    }

    public float getChargeLevel() {
        // Charge is synced scaled by 10000, so 7500 reads back as 0.75.
        return (data.m_6413_(5) & 65535) / 10000.0F;
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        // Out-of-range ids are rejected; valid ids return true on both sides, but only the server
        // applies the event.
        if (id < 0 || id >= NETWORK_EVENTS.length) {
            return false;
        }
        if (!player.m_9236_().f_46443_) {
            regulator.applyNetworkEvent(NETWORK_EVENTS[id]);
        }
        return true;
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu becomes invalid once m_58901_ is true for the regulator or when it sits in
        // another level; otherwise m_20275_ measured to the block centre must be at most 64.
        if (regulator.m_58901_() || regulator.m_58904_() != player.m_9236_()) {
            return false;
        }
        BlockPos pos = regulator.m_58899_();
        return player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0;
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
        if (index < PLAYER_SLOT_COUNT) {
            if (regulator.getInventory().isItemValid(0, sourceStack)) {
                if (!m_38903_(sourceStack, DISCHARGE_MENU_SLOT, INPUT_MENU_SLOT, false)) {
                    return ItemStack.f_41583_;
                }
            } else if (regulator.getInventory().isItemValid(1, sourceStack)) {
                if (!m_38903_(sourceStack, INPUT_MENU_SLOT, INPUT_MENU_SLOT + 1, false)) {
                    return ItemStack.f_41583_;
                }
            } else {
                return ItemStack.f_41583_;
            }
        } else {
            if (!m_38903_(sourceStack, 0, PLAYER_SLOT_COUNT, true)) {
                return ItemStack.f_41583_;
            }
        }

        // An emptied source is set to empty explicitly; otherwise the slot is only marked changed.
        // An unchanged count means nothing moved, so empty is returned and m_142406_ runs only
        // after a real move.
        if (sourceStack.m_41619_()) {
            source.m_5852_(ItemStack.f_41583_);
        } else {
            source.m_6654_();
        }
        if (sourceStack.m_41613_() == result.m_41613_()) {
            return ItemStack.f_41583_;
        }
        source.m_142406_(player, sourceStack);
        return result;
    }

    /**
     * Reads the position written when the server opened the screen; the cast expects a FluidRegBE
     * at that position in the client world, and a missing entity gives null.
     */
    protected static FluidRegBE readRegulator(Inventory playerInventory, FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        return (FluidRegBE) playerInventory.f_35978_.m_9236_().m_7702_(pos);
    }

    protected static ContainerData createServerData(FluidRegBE regulator) {
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                FluidStack stack = regulator.getFluidTank().getFluid();
                // An empty tank reports id 0; the id is split across indices 1 and 2 because each
                // synced value carries 16 bits, so 65541 becomes 5 and 1.
                int fluidId = stack.isEmpty() ? 0 : BuiltInRegistries.f_257020_.m_7447_(stack.getFluid());
                return switch (index) {
                    case 0 -> regulator.getFluidTank().getFluidAmount();
                    case 1 -> fluidId & 65535;
                    case 2 -> (fluidId >>> 16) & 65535;
                    case 3 -> regulator.getOutputMb();
                    case 4 -> regulator.getMode();
                    // Scales the charge level to an int, so 0.75 becomes 7500; rounding means the
                    // client sees at most four decimal places.
                    case 5 -> Math.round(regulator.getChargeLevel() * 10000.0F);
                    default -> 0;
                };
            }

            @Override
            public void m_8050_(int index, int value) {
                // Values are read live from the regulator; nothing to store.
            }

            @Override
            public int m_6499_() {
                return DATA_COUNT;
            }
        };
    }
}

/*
 * Builds the container menu for a FluidDistBE, with the player's 36 inventory slots followed by
 * the machine's input and output slots, and mirrors four integers of machine state. On the server
 * the data is read live from the block entity; on the client a blank SimpleContainerData is filled
 * through the registered data slots and decoded by the getters into fluid amount, mode and fluid.
 * Button id 0 toggles the machine mode, and shift-clicks move stacks between the player range and
 * the machine range.
 */
package sviluppatore.ic2.core.block.machine;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.items.SlotItemHandler;

import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.slot.SlotMove;
import sviluppatore.ic2.core.slot.SlotOutput;

public class FluidDistMu extends AbstractContainerMenu {

    /**
     * Menu slot indices: 0–26 main inventory, 27–35 hotbar, 36 machine input, 37 machine output.
     * The order of the m_38897_ calls in the constructor fixes these indices.
     */
    private static final int PLAYER_SLOT_COUNT = 36;
    private static final int MACHINE_SLOT_COUNT = 2;
    private static final int MACHINE_SLOT_START = PLAYER_SLOT_COUNT;
    private static final int MENU_SLOT_COUNT = PLAYER_SLOT_COUNT + MACHINE_SLOT_COUNT;
    /**
     * Data slots: 0 fluid amount, 1 mode flag, 2 and 3 the low and high halves of the fluid's
     * registry id.
     */
    private static final int DATA_COUNT = 4;

    protected FluidDistBE distributor;
    protected ContainerData data;

    public FluidDistMu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        // Client constructor: the block entity is found from the position in the buffer, and the
        // data stays blank until synced.
        this(containerId, playerInventory, readDistributor(playerInventory, buffer), new SimpleContainerData(DATA_COUNT));
    }

    public FluidDistMu(int containerId, Inventory playerInventory, FluidDistBE distributor) {
        // Server constructor: the data queries the block entity directly on every read.
        this(containerId, playerInventory, distributor, createServerData(distributor));
    }

    protected FluidDistMu(int containerId, Inventory playerInventory, FluidDistBE distributor, ContainerData data) {
        super(IC2Registries.FLUID_DISTRIBUTOR_MENU.get(), containerId);
        this.distributor = distributor;
        this.data = data;

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Inventory indices 9–35 fill three rows of nine at 18-pixel spacing from y 102;
                // for example, row 1 column 2 is inventory slot 20 at x 44, y 120.
                m_38897_(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 102 + row * 18));
            }
        }

        for (int column = 0; column < 9; column++) {
            m_38897_(new Slot(playerInventory, column, 8 + column * 18, 160));
        }

        // Machine inventory slots 0 and 1 become menu slots 36 and 37; slot 1 uses SlotOutput.
        m_38897_(new SlotItemHandler(distributor.getInventory(), 0, 9, 54));
        m_38897_(new SlotOutput(distributor.getInventory(), 1, 9, 72));
        m_38884_(data);
    }

    public int getFluidAmount() {
        // Only the low 16 bits are read, so the reported amount lies in 0–65535.
        return data.m_6413_(0) & 0xFFFF;
    }

    public boolean isConcentrateMode() {
        return data.m_6413_(1) != 0;
    }

    public FluidStack getFluid() {
        int amount = getFluidAmount();
        if (amount <= 0) {
            return FluidStack.EMPTY;
        }

        // Registry id is split across two 16-bit data slots
        int rawId = (data.m_6413_(2) & 0xFFFF) | ((data.m_6413_(3) & 0xFFFF) << 16);
        // For example, id 70000 arrives as 4464 in slot 2 and 1 in slot 3, and 4464 | (1 << 16)
        // restores 70000 before the registry lookup.
        Fluid fluid = BuiltInRegistries.f_257020_.m_7942_(rawId);
        // A null result or Fluids.f_76191_ is reported as no fluid, the same as a zero amount.
        if (fluid == null || fluid == Fluids.f_76191_) {
            return FluidStack.EMPTY;
        }
        return new FluidStack(fluid, amount);
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        // Only button id 0 is handled; the mode flips on the server, and the new value reaches the
        // client through data slot 1.
        if (id != 0) {
            return false;
        }
        if (!player.m_9236_().f_46443_) {
            distributor.toggleMode();
        }
        return true;
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu becomes invalid once the block entity passes m_58901_ or sits in a different
        // level from the player; otherwise the player's m_20275_ to the block centre must be at
        // most 64.
        if (distributor.m_58901_() || distributor.m_58904_() != player.m_9236_()) {
            return false;
        }
        var pos = distributor.m_58899_();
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
        // Player slots (below 36) move into machine slots 36–37 through SlotMove.transfer; machine
        // slots move back into player slots 0–35 with the true flag.
        if (index < MACHINE_SLOT_START) {
            if (!SlotMove.transfer(f_38839_, sourceStack, MACHINE_SLOT_START, MENU_SLOT_COUNT, false)) {
                return ItemStack.f_41583_;
            }
        } else if (!m_38903_(sourceStack, 0, MACHINE_SLOT_START, true)) {
            return ItemStack.f_41583_;
        }

        // An emptied source slot is cleared; otherwise it is marked changed so the partial move
        // syncs.
        if (sourceStack.m_41619_()) {
            source.m_5852_(ItemStack.f_41583_);
        } else {
            source.m_6654_();
        }
        // An unchanged count means nothing moved, and returning empty tells the caller to stop.
        if (sourceStack.m_41613_() == result.m_41613_()) {
            return ItemStack.f_41583_;
        }
        // m_142406_ runs with the remaining stack, and the copy taken before the move is returned.
        source.m_142406_(player, sourceStack);
        return result;
    }

    protected static FluidDistBE readDistributor(Inventory playerInventory, FriendlyByteBuf buffer) {
        // This is the position written by NetworkHooks.openScreen in FluidDistBlock; the block
        // entity there in the client player's level is cast to FluidDistBE.
        BlockPos pos = buffer.m_130135_();
        return (FluidDistBE) playerInventory.f_35978_.m_9236_().m_7702_(pos);
    }

    protected static ContainerData createServerData(FluidDistBE distributor) {
        // Every get reads the distributor's tank and mode at call time, so the synced values
        // follow the machine without extra bookkeeping.
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                return switch (index) {
                    case 0 -> distributor.getFluidTank().getFluidAmount();
                    case 1 -> distributor.isConcentrateMode() ? 1 : 0;
                    // Slots 2 and 3 hold the low and high 16 bits of the tank fluid's registry id,
                    // which getFluid joins back together.
                    case 2 -> BuiltInRegistries.f_257020_.m_7447_(distributor.getFluidTank().getFluid().getFluid()) & 0xFFFF;
                    case 3 -> (BuiltInRegistries.f_257020_.m_7447_(distributor.getFluidTank().getFluid().getFluid()) >>> 16) & 0xFFFF;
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

/*
 * Container menu for the liquid heat exchanger, built on both sides. The server constructor passes
 * the block entity and a data holder that reads live values from it. The client constructor reads
 * the block position from the open packet and gets a six-value holder that the synced server
 * values fill. Player slots are added first (menu 0-35) and machine slots after them (36-52), an
 * order the shift-click code relies on. The getters decode tank amounts, heat figures and fluid
 * ids from the six values, and the exchanger also serves as upgrade host.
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

import sviluppatore.ic2.core.block.invslot.UpgradeSlotItemHandler;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.slot.SlotMove;
import sviluppatore.ic2.core.slot.SlotOutput;
import sviluppatore.ic2.core.upgrade.UpgradeMu;

public class HeatExchangerMu extends AbstractContainerMenu implements UpgradeMu {
    /**
     * Menu index ranges: 0-26 main inventory rows, 27-35 hotbar, 36-52 machine slots;
     * MENU_SLOT_COUNT, 53, is the exclusive end.
     */
    private static final int PLAYER_SLOT_COUNT = 36;
    private static final int MACHINE_SLOT_START = 36;
    private static final int MACHINE_SLOT_COUNT = 17;
    private static final int MENU_SLOT_COUNT = PLAYER_SLOT_COUNT + MACHINE_SLOT_COUNT;

    protected HeatExchangerBE exchanger;
    protected ContainerData data;

    public HeatExchangerMu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        // Client side: the six values start at zero and are overwritten by synced server values,
        // so the count must match the six that createServerData reports.
        this(containerId, playerInventory, readExchanger(playerInventory, buffer), new SimpleContainerData(6));
    }

    public HeatExchangerMu(int containerId, Inventory playerInventory, HeatExchangerBE exchanger) {
        this(containerId, playerInventory, exchanger, createServerData(exchanger));
    }

    protected HeatExchangerMu(int containerId, Inventory playerInventory, HeatExchangerBE exchanger, ContainerData data) {
        super(IC2Registries.LIQUID_HEAT_EXCHANGER_MENU.get(), containerId);
        this.exchanger = exchanger;
        this.data = data;

        // Main inventory rows use player indices 9-35 and are added first, so they take menu
        // indices 0-26; e.g. row 1, column 2 is player index 20, drawn at x 44, y 140.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                m_38897_(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 122 + row * 18));
            }
        }

        // Hotbar, player indices 0-8, becomes menu 27-35.
        for (int column = 0; column < 9; column++) {
            m_38897_(new Slot(playerInventory, column, 8 + column * 18, 180));
        }

        // Machine slots start at menu 36 and do not follow inventory order: menu 36-39 hold
        // inventory 10, 13, 12 and 11, with 13 and 11 as output slots.
        m_38897_(new SlotItemHandler(exchanger.getInventory(), 10, 8, 103));
        m_38897_(new SlotOutput(exchanger.getInventory(), 13, 152, 103));
        m_38897_(new SlotItemHandler(exchanger.getInventory(), 12, 134, 103));
        m_38897_(new SlotOutput(exchanger.getInventory(), 11, 26, 103));

        // Upgrade slots 0-2 become menu 40-42.
        for (int slot = 0; slot < 3; slot++) {
            m_38897_(new UpgradeSlotItemHandler(exchanger.getUpgradeSlot(), slot, 62 + slot * 18, 103));
        }

        // Inventory 0-9 fill menu 43-52 in two rows of five, spaced 17 pixels apart.
        for (int slot = 0; slot < 5; slot++) {
            m_38897_(new SlotItemHandler(exchanger.getInventory(), slot, 46 + slot * 17, 50));
        }

        for (int slot = 5; slot < 10; slot++) {
            m_38897_(new SlotItemHandler(exchanger.getInventory(), slot, 46 + (slot - 5) * 17, 72));
        }

        // Registers the six values so they are kept in step with the client.
        m_38884_(data);
    }

    public int getInputAmount() {
        return data.m_6413_(0);
    }

    public int getOutputAmount() {
        return data.m_6413_(1);
    }

    public int getTransmitHeat() {
        return data.m_6413_(2);
    }

    public int getMaxHeatEmittedPerTick() {
        return data.m_6413_(3);
    }

    /**
     * Index 4 holds the input fluid's registry id; the amount comes from index 0.
     */
    public FluidStack getInputFluid() {
        return fluidStack(data.m_6413_(4), getInputAmount());
    }

    public FluidStack getOutputFluid() {
        return fluidStack(data.m_6413_(5), getOutputAmount());
    }

    @Override
    public boolean m_6875_(Player player) {
        // Access ends when the exchanger is removed or sits in a different level from the player;
        // otherwise the player's distance to the block centre (+0.5 on each axis) is compared with
        // 64.0.
        if (exchanger.m_58901_() || exchanger.m_58904_() != player.m_9236_()) {
            return false;
        }
        BlockPos pos = exchanger.m_58899_();
        return player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // 53 equals MENU_SLOT_COUNT, so any index outside the menu gives an empty stack.
        if (index < 0 || index >= 53) {
            return ItemStack.f_41583_;
        }

        Slot source = f_38839_.get(index);
        if (!source.m_6657_() || !source.m_8010_(player)) {
            return ItemStack.f_41583_;
        }

        ItemStack sourceStack = source.m_7993_();
        ItemStack result = sourceStack.m_41777_();
        // Player stacks go to machine slots 36-52 through SlotMove; machine stacks go to player
        // slots 0-35, and the true flag fills from the end of that range, so the hotbar is tried
        // first.
        if (index < PLAYER_SLOT_COUNT) {
            if (!SlotMove.transfer(f_38839_, sourceStack, MACHINE_SLOT_START, MENU_SLOT_COUNT, false)) {
                return ItemStack.f_41583_;
            }
        } else if (!m_38903_(sourceStack, 0, PLAYER_SLOT_COUNT, true)) {
            return ItemStack.f_41583_;
        }

        // A fully moved stack leaves the slot empty; a partly moved one keeps the remainder and
        // marks the slot changed.
        if (sourceStack.m_41619_()) {
            source.m_5852_(ItemStack.f_41583_);
        } else {
            source.m_6654_();
        }

        // An unchanged count means nothing moved, and the empty return reports that to the caller.
        if (sourceStack.m_41613_() == result.m_41613_()) {
            return ItemStack.f_41583_;
        }

        source.m_142406_(player, sourceStack);
        return result;
    }

    protected static HeatExchangerBE readExchanger(Inventory playerInventory, FriendlyByteBuf buffer) {
        // Reads the position the block sent when opening the screen and looks up the block entity
        // in the player's level; a block entity of another type there fails the cast.
        BlockPos pos = buffer.m_130135_();
        return (HeatExchangerBE) playerInventory.f_35978_.m_9236_().m_7702_(pos);
    }

    protected static FluidStack fluidStack(int rawId, int amount) {
        // Amount is checked first, so a tank holding 0 gives EMPTY whatever id was synced; an id
        // that resolves to null or to the empty fluid also gives EMPTY.
        if (amount <= 0) {
            return FluidStack.EMPTY;
        }

        Fluid fluid = BuiltInRegistries.f_257020_.m_7942_(rawId);
        if (fluid == null || fluid == Fluids.f_76191_) {
            return FluidStack.EMPTY;
        }
        return new FluidStack(fluid, amount);
    }

    protected static ContainerData createServerData(HeatExchangerBE exchanger) {
        return new ContainerData() {
            // Every read recomputes from the exchanger, so server values are current at each sync.
            public int m_6413_(int index) {
                return switch (index) {
                    case 0 -> exchanger.getInputTank().getFluidAmount();
                    case 1 -> exchanger.getOutputTank().getFluidAmount();
                    case 2 -> exchanger.getTransmitHeat();
                    case 3 -> exchanger.getMaxHeatEmittedPerTick();
                    case 4 -> BuiltInRegistries.f_257020_.m_7447_(exchanger.getInputTank().getFluid().getFluid());
                    case 5 -> BuiltInRegistries.f_257020_.m_7447_(exchanger.getOutputTank().getFluid().getFluid());
                    default -> 0;
                };
            }

            // Writes are ignored; the values come only from the exchanger.
            public void m_8050_(int index, int value) {
            }

            public int m_6499_() {
                return 6;
            }
        };
    }

    @Override
    public HeatExchangerBE getUpgradeHost() {
        return exchanger;
    }
}

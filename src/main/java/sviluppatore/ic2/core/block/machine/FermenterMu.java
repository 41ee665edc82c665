/*
 * Builds the fermenter's container menu from 36 player slots, then 7 machine slots, plus 8 synced
 * integers for tank amounts, heat, progress and the two fluid ids. The server constructor wraps
 * the block entity in a ContainerData that reads live values on every query. The buffer
 * constructor finds the block entity at the position read from the packet and starts from a blank
 * SimpleContainerData. The getters rebuild values from the 16-bit words, and the slot-moving
 * method depends on the slot order fixed in the constructor.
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

public class FermenterMu extends AbstractContainerMenu implements UpgradeMu {

    /**
     * Menu indices 0–35 are the player's inventory and 36–42 the machine's, so the constructor
     * must add player slots first for these ranges to match.
     */
    private static final int PLAYER_SLOT_COUNT = 36;
    private static final int MACHINE_SLOT_START = 36;
    /**
     * Five machine inventory slots plus two upgrade slots.
     */
    private static final int MACHINE_SLOT_COUNT = 7;
    private static final int MENU_SLOT_COUNT = MACHINE_SLOT_START + MACHINE_SLOT_COUNT;
    /**
     * Must equal the number of switch cases in createServerData (0–7) so both sides agree on the
     * layout.
     */
    private static final int DATA_COUNT = 8;

    protected FermenterBE fermenter;
    protected ContainerData data;

    public FermenterMu(int windowId, Inventory playerInv, FriendlyByteBuf buf) {
        // The SimpleContainerData starts at zero, so every getter reports 0 or an empty fluid
        // until values arrive.
        this(windowId, playerInv, readFermenter(playerInv, buf), new SimpleContainerData(DATA_COUNT));
    }

    public FermenterMu(int windowId, Inventory playerInv, FermenterBE fermenter) {
        this(windowId, playerInv, fermenter, createServerData(fermenter));
    }

    protected FermenterMu(int windowId, Inventory playerInv, FermenterBE fermenter, ContainerData data) {
        super(IC2Registries.FERMENTER_MENU.get(), windowId);

        this.fermenter = fermenter;
        this.data = data;

        // Main inventory rows use player inventory indices 9–35; for example, row 2, column 8
        // gives 8 + 18 + 9 = 35, drawn 18 pixels apart from y = 102.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                this.m_38897_(new Slot(playerInv, col + row * 9 + 9, 8 + col * 18, 102 + row * 18));
            }
        }

        // Hotbar indices 0–8 come after the main rows, which places them at menu indices 27–35.
        for (int col = 0; col < 9; col++) {
            this.m_38897_(new Slot(playerInv, col, 8 + col * 18, 160));
        }

        // Inventory indices 0 and 2 are plain item-handler slots, while 1, 3 and 4 use SlotOutput;
        // with the two upgrade slots they fill menu indices 36–42.
        this.m_38897_(new SlotItemHandler(fermenter.getInventory(), 0, 14, 46));
        this.m_38897_(new SlotOutput(fermenter.getInventory(), 1, 14, 64));

        this.m_38897_(new SlotItemHandler(fermenter.getInventory(), 2, 148, 43));
        this.m_38897_(new SlotOutput(fermenter.getInventory(), 3, 148, 61));

        this.m_38897_(new SlotOutput(fermenter.getInventory(), 4, 86, 83));

        // Upgrades.
        for (int i = 0; i < 2; i++) {
            this.m_38897_(new UpgradeSlotItemHandler(fermenter.getUpgradeSlot(), i, 125 + i * 18, 83));
        }

        this.m_38884_(data);
    }

    public int getInputAmount() {
        // Only the low 16 bits survive the sync, so an amount of 70000 reads back as 4464.
        return data.m_6413_(0) & 0xFFFF;
    }

    public int getOutputAmount() {
        return data.m_6413_(1) & 0xFFFF;
    }

    public int getHeatBuffer() {
        return data.m_6413_(2) & 0xFFFF;
    }

    public int getProgress() {
        return data.m_6413_(3) & 0xFFFF;
    }

    public float getHeatPercentage() {
        // 8000 is full scale, so 4000 gives 50.0; the result is rounded to a whole number before
        // it becomes a float.
        return Math.round((getHeatBuffer() / 8000.0F) * 100);
    }

    public int getHeatScaled(int scale) {
        int heat = getHeatBuffer();
        // Integer division truncates; heat 2000 at scale 14 gives 2000 * 14 / 8000 = 3, and values
        // above 8000 are capped at scale.
        return heat <= 0 ? 0 : Math.min(scale, heat * scale / 8000);
    }

    public int getProgressScaled(int scale) {
        int progress = getProgress();
        // Progress counts toward 500, so 250 at scale 24 gives 12.
        return progress <= 0 ? 0 : Math.min(scale, progress * scale / 500);
    }

    public FluidStack getInputFluid() {
        // The id comes from words 4 and 5 and the amount from word 0; fluidStack turns a zero
        // amount or an unknown id into FluidStack.EMPTY.
        return fluidStack(combine(data.m_6413_(4),
            data.m_6413_(5)), getInputAmount());
    }

    public FluidStack getOutputFluid() {
        return fluidStack(combine(data.m_6413_(6),
            data.m_6413_(7)), getOutputAmount());
    }

    @Override
    public boolean m_6875_(Player player) {
        // Closes the menu once the block entity is gone or sits in a different level from the
        // player.
        if (fermenter.m_58901_() || fermenter.m_58904_() != player.m_9236_()) {
            return false;
        }

        BlockPos pos = fermenter.m_58899_();
        return player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D,
            pos.m_123343_() + 0.5D) <= 64.0D;
    }

    @Override
    public ItemStack m_7648_(Player player, int slotIndex) {
        if (slotIndex < 0 || slotIndex >= MENU_SLOT_COUNT) {
            return ItemStack.f_41583_;
        }

        Slot slot = this.f_38839_.get(slotIndex);
        if (!slot.m_6657_() || !slot.m_8010_(player)) {
            return ItemStack.f_41583_;
        }

        ItemStack source = slot.m_7993_();
        // The copy keeps the original count, which shows later whether anything moved and is
        // returned to the caller.
        ItemStack copy = source.m_41777_();

        // Stacks from the player section go to menu slots 36–42 through SlotMove.transfer; stacks
        // from the machine go back into 0–35.
        if (slotIndex < PLAYER_SLOT_COUNT) {
            if (!SlotMove.transfer(this.f_38839_, source, MACHINE_SLOT_START,
                MACHINE_SLOT_START + MACHINE_SLOT_COUNT, false)) {
                return ItemStack.f_41583_;
            }
        } else if (!this.m_38903_(source, 0, PLAYER_SLOT_COUNT, true)) {
            return ItemStack.f_41583_;
        }

        if (source.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }

        // An unchanged count means nothing moved, and returning the empty stack reports that.
        if (source.m_41613_() == copy.m_41613_()) {
            return ItemStack.f_41583_;
        }

        slot.m_142406_(player, source);
        return copy;
    }

    @Override
    public FermenterBE getUpgradeHost() {
        return fermenter;
    }

    protected static FermenterBE readFermenter(Inventory playerInv, FriendlyByteBuf buf) {
        BlockPos pos = buf.m_130135_();
        // Requires the block entity at the sent position, in the client player's level, to be a
        // FermenterBE; any other type fails the cast.
        return (FermenterBE) playerInv.f_35978_.m_9236_().m_7702_(pos);
    }

    protected static FluidStack fluidStack(int fluidId, int amount) {
        // A non-positive amount short-circuits before any registry lookup.
        if (amount <= 0) {
            return FluidStack.EMPTY;
        }

        Fluid fluid = BuiltInRegistries.f_257020_.m_7942_(fluidId);
        return fluid == null || fluid == Fluids.f_76191_ ? FluidStack.EMPTY : new FluidStack(fluid, amount);
    }

    // Container data is synced in 16-bit parts, so wider values are split into low and high halves.
    protected static int combine(int low, int high) {
        // For example, low 0x0005 and high 0x0001 give 0x10005 = 65541.
        return (low & 0xFFFF) | ((high & 0xFFFF) << 16);
    }

    /**
     * Every read recomputes both fluid ids from the tanks, and the setter does nothing, so values
     * flow only from the block entity outward.
     */
    protected static ContainerData createServerData(FermenterBE fermenter) {
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                Fluid input = fermenter.getInputTank().getFluid().getFluid();
                Fluid output = fermenter.getOutputTank().getFluid().getFluid();
                // The empty fluid is encoded as id 0 without a registry lookup.
                int inputId = input == Fluids.f_76191_ ? 0 : BuiltInRegistries.f_257020_.m_7447_(input);
                int outputId = output == Fluids.f_76191_ ? 0 : BuiltInRegistries.f_257020_.m_7447_(output);

                return switch (index) {
                    case 0 -> fermenter.getInputTank().getFluidAmount() & 0xFFFF;
                    case 1 -> fermenter.getOutputTank().getFluidAmount() & 0xFFFF;
                    case 2 -> fermenter.getHeatBuffer() & 0xFFFF;
                    case 3 -> fermenter.getProgress() & 0xFFFF;
                    case 4 -> inputId & 0xFFFF;
                    // The id's upper 16 bits go in their own word; id 70000 becomes low 4464 and
                    // high 1.
                    case 5 -> (inputId >>> 16) & 0xFFFF;
                    case 6 -> outputId & 0xFFFF;
                    case 7 -> (outputId >>> 16) & 0xFFFF;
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

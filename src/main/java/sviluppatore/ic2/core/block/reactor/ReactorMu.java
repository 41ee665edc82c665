/*
 * Builds the nuclear reactor menu and carries the reactor's status to the client. The server
 * constructor wraps the live ReactorBE in a ContainerData of 15 values; the client constructor
 * reads the reactor position from the buffer and starts with an empty SimpleContainerData of the
 * same size. Each int is split into 16-bit halves over two indices and rebuilt by combine in the
 * getters. Slots run reactor grid, player inventory, then four fluid slots, and m_7648_ routes
 * shift-clicks by those ranges.
 */
package sviluppatore.ic2.core.block.reactor;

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

public class ReactorMu
extends AbstractContainerMenu {
    private static final int PLAYER_SLOT_COUNT = 36;
    private static final int FLUID_SLOT_COUNT = 4;
    private static final int DATA_COUNT = 15;
    protected ReactorBE reactor;
    protected ContainerData data;
    protected int reactorSize;
    protected int reactorSlotCount;
    protected int fluidSlotStart;
    protected int playerSlotStart;

    public ReactorMu(int containerId, Inventory playerInv, FriendlyByteBuf buffer) {
        this(containerId, playerInv, ReactorMu.readReactor(playerInv, buffer), new SimpleContainerData(DATA_COUNT));
    }

    public ReactorMu(int containerId, Inventory playerInv, ReactorBE reactor) {
        this(containerId, playerInv, reactor, ReactorMu.createServerData(reactor));
    }

    protected ReactorMu(int containerId, Inventory playerInv, ReactorBE reactor, ContainerData data) {
        super((MenuType<?>)IC2Registries.NUCLEAR_REACTOR_MENU.get(), containerId);
        int column;
        int inventoryRow;
        int row;
        this.reactor = reactor;
        this.data = data;
        this.reactorSize = reactor.getReactorSize();
        this.reactorSlotCount = this.reactorSize * 6;
        // Ranges follow slot order: reactor slots from 0, the next 36 for the player, then the
        // fluid slots; with size 3 that gives 0-17, 18-53 and 54-57.
        this.playerSlotStart = this.reactorSlotCount;
        this.fluidSlotStart = this.playerSlotStart + 36;
        int startX = 26;
        int startY = 25;
        for (row = 0; row < 6; ++row) {
            for (column = 0; column < this.reactorSize; ++column) {
                // The backing inventory is always 9 wide, so a narrower grid skips raw indices:
                // with size 3, row 2 column 1 uses raw slot 19 but menu slot 7, drawn at 44, 61.
                int rawSlot = row * 9 + column;
                int x = startX + column * 18;
                int y = startY + row * 18;
                this.m_38897_(new SlotItemHandler(reactor.getInventory(), rawSlot, x, y));
            }
        }
        for (inventoryRow = 0; inventoryRow < 3; ++inventoryRow) {
            for (column = 0; column < 9; ++column) {
                this.m_38897_(new Slot(playerInv, column + inventoryRow * 9 + 9, 26 + column * 18, 161 + inventoryRow * 18));
            }
        }
        for (column = 0; column < 9; ++column) {
            this.m_38897_(new Slot(playerInv, column, 26 + column * 18, 219));
        }
        this.m_38897_(this.createFluidSlot(0, 8, 25));
        this.m_38897_(this.createFluidSlot(1, 188, 25));
        this.m_38897_(this.createFluidSlot(2, 8, 115));
        this.m_38897_(this.createFluidSlot(3, 188, 115));
        // Registering the data here is what links the server's live values to the client's
        // SimpleContainerData; without it the client getters would read only zeros.
        this.m_38884_(data);
    }

    protected SlotItemHandler createFluidSlot(int index, int x, int y) {
        return new SlotItemHandler(this.reactor.getFluidInventory(), index, x, y){

            // m_6659_ returns the synced fluid-cooled flag, so this slot's answer changes as data
            // index 6 changes.
            public boolean m_6659_() {
                return ReactorMu.this.isFluidCooled();
            }
        };
    }

    public int getReactorSize() {
        return this.reactorSize;
    }

    public int getHeat() {
        // Heat travels as two halves: for 70000 the server sends 4464 at index 0 and 1 at index 1,
        // and combine rebuilds 70000.
        return ReactorMu.combine(this.data.m_6413_(0), this.data.m_6413_(1));
    }

    public int getMaxHeat() {
        return ReactorMu.combine(this.data.m_6413_(2), this.data.m_6413_(3));
    }

    public float getOutput() {
        // The energy output is sent as its raw float bit pattern over indices 4 and 5 and turned
        // back into a float here.
        int bits = ReactorMu.combine(this.data.m_6413_(4), this.data.m_6413_(5));
        return Float.intBitsToFloat(bits);
    }

    public boolean isFluidCooled() {
        return this.data.m_6413_(6) != 0;
    }

    public int getEmittedHeat() {
        return ReactorMu.combine(this.data.m_6413_(7), this.data.m_6413_(8));
    }

    public int getInputAmount() {
        // Only the low 16 bits of a tank amount are sent, so the value stays within 0 to 65535; an
        // amount of 70000 reads as 4464.
        return this.data.m_6413_(9) & 0xFFFF;
    }

    public int getOutputAmount() {
        return this.data.m_6413_(10) & 0xFFFF;
    }

    public Fluid getInputFluid() {
        // An empty tank is sent as -1, whose halves 0xFFFF and 0xFFFF combine back to -1, so
        // fluidById returns Fluids.f_76191_.
        int id = ReactorMu.combine(this.data.m_6413_(11), this.data.m_6413_(12));
        return ReactorMu.fluidById(id);
    }

    public Fluid getOutputFluid() {
        int id = ReactorMu.combine(this.data.m_6413_(13), this.data.m_6413_(14));
        return ReactorMu.fluidById(id);
    }

    public int getOutputPerTick() {
        // Scales the output by 5 and rounds: 2.5 gives 12.5, which Math.round turns into 13.
        return Math.round(this.getOutput() * 5.0f);
    }

    public int getHeatPercent() {
        int maximum = this.getMaxHeat();
        // A non-positive maximum gives 0 rather than dividing by zero; heat 5000 of 10000 gives
        // 50.
        return maximum <= 0 ? 0 : this.getHeat() * 100 / maximum;
    }

    public int getGaugeHeatScaled(int size) {
        // The divisor is 85 percent of the maximum with the division by 100 done first: maximum
        // 10000 gives 8500, so size 50 at heat 5000 returns 29; any maximum below 100 gives a
        // divisor of 0 and a result of 0.
        int denominator = this.getMaxHeat() / 100 * 85;
        return denominator <= 0 ? 0 : size * this.getHeat() / denominator;
    }

    public boolean m_6875_(Player player) {
        // Invalid once the reactor reports m_58901_ or sits in another level; otherwise the
        // m_20275_ value to the block centre must not exceed 64.
        if (this.reactor.m_58901_() || this.reactor.m_58904_() != player.m_9236_()) {
            return false;
        }
        BlockPos pos = this.reactor.m_58899_();
        return player.m_20275_((double)pos.m_123341_() + 0.5, (double)pos.m_123342_() + 0.5, (double)pos.m_123343_() + 0.5) <= 64.0;
    }

    public ItemStack m_7648_(Player player, int index) {
        if (index < 0 || index >= this.f_38839_.size()) {
            return ItemStack.f_41583_;
        }
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_() || !slot.m_8010_(player)) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        // Reactor slots empty into the player range, tried with the last flag true.
        if (index < this.reactorSlotCount) {
            if (!this.m_38903_(stack, this.playerSlotStart, this.playerSlotStart + 36, true)) {
                return ItemStack.f_41583_;
            }
        } else if (index < this.fluidSlotStart) {
            // From the player inventory, stacks passing isUsefulItem go into the grid; anything
            // else goes only to the first two fluid slots and only while fluid cooled, otherwise
            // nothing moves.
            if (this.reactor.isUsefulItem(stack, true)) {
                if (!this.m_38903_(stack, 0, this.reactorSlotCount, false)) {
                    return ItemStack.f_41583_;
                }
            } else if (!this.isFluidCooled() || !this.m_38903_(stack, this.fluidSlotStart, this.fluidSlotStart + 2, false)) {
                return ItemStack.f_41583_;
            }
        } else if (!this.m_38903_(stack, this.playerSlotStart, this.fluidSlotStart, true)) {
            return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        // An unchanged count means nothing moved, so f_41583_ is returned rather than the copy.
        if (stack.m_41613_() == original.m_41613_()) {
            return ItemStack.f_41583_;
        }
        slot.m_142406_(player, stack);
        return original;
    }

    protected static Fluid fluidById(int id) {
        // Negative ids, including the -1 sent for empty tanks, map to Fluids.f_76191_, as does any
        // id for which the registry lookup gives null.
        if (id < 0) {
            return Fluids.f_76191_;
        }
        Fluid fluid = BuiltInRegistries.f_257020_.m_7942_(id);
        return fluid == null ? Fluids.f_76191_ : fluid;
    }

    protected static int combine(int low, int high) {
        // Masking each half first means a half that arrives as -1 still adds only its own 16 bits,
        // not a run of sign bits.
        return low & 0xFFFF | (high & 0xFFFF) << 16;
    }

    protected static ReactorBE readReactor(Inventory playerInv, FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        // The position written when the screen was opened picks the block entity in the player's
        // level, which is cast to ReactorBE.
        return (ReactorBE)playerInv.f_35978_.m_9236_().m_7702_(pos);
    }

    protected static ContainerData createServerData(ReactorBE reactor) {
        return new ContainerData(){

            @Override
            public int m_6413_(int index) {
                // The output bits and both fluid ids are worked out on every call, whatever the
                // index, straight from the reactor, so each read sees current values.
                int outputBits = Float.floatToRawIntBits(reactor.getReactorEnergyOutput());
                int inputFluidId = ReactorMu.fluidId(reactor.getInputTank().getFluid());
                int outputFluidId = ReactorMu.fluidId(reactor.getOutputTank().getFluid());
                switch (index) {
                    case 0: {
                        return reactor.getHeat() & 0xFFFF;
                    }
                    case 1: {
                        return reactor.getHeat() >>> 16 & 0xFFFF;
                    }
                    case 2: {
                        return reactor.getMaxHeat() & 0xFFFF;
                    }
                    case 3: {
                        return reactor.getMaxHeat() >>> 16 & 0xFFFF;
                    }
                    case 4: {
                        return outputBits & 0xFFFF;
                    }
                    case 5: {
                        return outputBits >>> 16 & 0xFFFF;
                    }
                    case 6: {
                        return reactor.isFluidCooled() ? 1 : 0;
                    }
                    case 7: {
                        return reactor.getEmittedHeat() & 0xFFFF;
                    }
                    case 8: {
                        return reactor.getEmittedHeat() >>> 16 & 0xFFFF;
                    }
                    case 9: {
                        return reactor.getInputTank().getFluidAmount() & 0xFFFF;
                    }
                    case 10: {
                        return reactor.getOutputTank().getFluidAmount() & 0xFFFF;
                    }
                    case 11: {
                        return inputFluidId & 0xFFFF;
                    }
                    case 12: {
                        return inputFluidId >>> 16 & 0xFFFF;
                    }
                    case 13: {
                        return outputFluidId & 0xFFFF;
                    }
                    case 14: {
                        return outputFluidId >>> 16 & 0xFFFF;
                    }
                }
                return 0;
            }

            // Writes are ignored; the server values always come from the reactor.
            public void m_8050_(int index, int value) {
            }

            public int m_6499_() {
                return DATA_COUNT;
            }
        };
    }

    protected static int fluidId(FluidStack stack) {
        // Empty stacks are sent as -1; otherwise the fluid's registry id from m_7447_ is used.
        return stack.isEmpty() ? -1 : BuiltInRegistries.f_257020_.m_7447_(stack.getFluid());
    }
}

/*
 * Builds the menu for the fluid-fuelled heat generator: 36 player inventory slots, then a fuel
 * input slot and an output slot, plus five synced integers. On the server each integer is read
 * live from the generator whenever it is queried. On the client a plain five-entry store receives
 * the values, and the getters decode tank amount, fluid id, transmitted heat and maximum heat from
 * it. Shift-click moves items only between the player area and the fuel slot, and the index
 * constants must match the slot order set in the constructor.
 */
package sviluppatore.ic2.core.block.heatgenerator;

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

public class FluidHeatMu extends AbstractContainerMenu {
    /**
     * Player slots take menu indices 0-35, so the fuel slot is 36 and the output slot 37, giving
     * MENU_SLOT_COUNT 38.
     */
    private static final int PLAYER_SLOT_COUNT = 36;
    private static final int FLUID_MENU_SLOT = PLAYER_SLOT_COUNT;
    private static final int MENU_SLOT_COUNT = FLUID_MENU_SLOT + 2;
    /**
     * The synced values are, in order: tank amount, low half of the fluid id, high half of the
     * fluid id, transmitted heat and maximum heat per tick.
     */
    private static final int DATA_COUNT = 5;
    protected FluidHeatBE generator;
    protected ContainerData data;

    public FluidHeatMu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        // Looks up the generator from the block position carried in the buffer; the values stay at
        // zero until the first sync arrives.
        this(containerId, playerInventory, readGenerator(playerInventory, buffer), new SimpleContainerData(DATA_COUNT));
    }

    public FluidHeatMu(int containerId, Inventory playerInventory, FluidHeatBE generator) {
        // The data object reads the generator directly, so nothing has to be copied into it each
        // tick.
        this(containerId, playerInventory, generator, createServerData(generator));
    }

    protected FluidHeatMu(int containerId, Inventory playerInventory, FluidHeatBE generator, ContainerData data) {
        super((MenuType) IC2Registries.FLUID_HEAT_GENERATOR_MENU.get(), containerId);
        this.generator = generator;
        this.data = data;

        // Main inventory rows come first, with player indices 9-35 at menu indices 0-26; for
        // example row 1, column 2 is player index 2+9+9=20, placed at x=44, y=102.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                this.m_38897_(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }

        // The hotbar's player indices 0-8 become menu indices 27-35 and sit on one row at y=142.
        for (int column = 0; column < 9; column++) {
            this.m_38897_(new Slot(playerInventory, column, 8 + column * 18, 142));
        }

        // Generator slot 0 becomes menu index 36 and slot 1 becomes index 37, matching
        // FLUID_MENU_SLOT and the range MENU_SLOT_COUNT guards.
        this.m_38897_(new SlotItemHandler(generator.getInventory(), 0, 27, 21));
        this.m_38897_(new SlotOutput(generator.getInventory(), 1, 27, 54));
        // Registering the data is what makes its five values sync to the client.
        this.m_38884_(data);
    }

    public int getTankAmount() {
        // Only the low 16 bits are kept, so the amount reads as 0-65535.
        return this.data.m_6413_(0) & '\uffff';
    }

    public Fluid getFluid() {
        // An empty tank reports the empty fluid whatever the id values hold.
        if (this.getTankAmount() <= 0) {
            return Fluids.f_76191_;
        } else {
            // The fluid id is synced as two 16-bit halves.
            int rawId = this.data.m_6413_(1) & '\uffff' | (this.data.m_6413_(2) & '\uffff') << 16;
            // Joins the two halves back together; for example low 5 and high 1 give 65541. A null
            // lookup falls back to the empty fluid.
            Fluid fluid = BuiltInRegistries.f_257020_.m_7942_(rawId);
            return fluid == null ? Fluids.f_76191_ : fluid;
        }
    }

    public int getTransmitHeat() {
        return this.data.m_6413_(3);
    }

    public int getMaxHeat() {
        return this.data.m_6413_(4);
    }

    public int gaugeLiquidScaled(int size) {
        int amount = this.getTankAmount();
        // Scales against a fixed 10000; for example an amount of 2500 with size 48 gives 12. The
        // result is not clamped, so amounts above 10000 give more than size.
        return amount <= 0 ? 0 : amount * size / 10000;
    }

    /**
     * Stays open only while the generator is not removed, sits in the player's level, and the
     * player's squared distance to the block centre is at most 64, which is 8 blocks.
     */
    public boolean m_6875_(Player player) {
        if (this.generator.m_58901_()) {
            return false;
        } else if (this.generator.m_58904_() != player.m_9236_()) {
            return false;
        } else {
            BlockPos pos = this.generator.m_58899_();
            return player.m_20275_((double)pos.m_123341_() + 0.5, (double)pos.m_123342_() + 0.5, (double)pos.m_123343_() + 0.5) <= 64.0;
        }
    }

    public ItemStack m_7648_(Player player, int index) {
        // Any index outside the 38 slots yields an empty stack and moves nothing.
        if (index >= 0 && index < MENU_SLOT_COUNT) {
            Slot source = this.f_38839_.get(index);
            if (source.m_6657_() && source.m_8010_(player)) {
                ItemStack sourceStack = source.m_7993_();
                ItemStack result = sourceStack.m_41777_();
                // A stack from the player area goes only into the fuel slot, and only when the
                // generator inventory accepts it in slot 0. A stack from either generator slot
                // goes back into the player area, filled from the last index backwards.
                if (index < PLAYER_SLOT_COUNT) {
                    if (!this.generator.getInventory().isItemValid(0, sourceStack) || !this.m_38903_(sourceStack, FLUID_MENU_SLOT, FLUID_MENU_SLOT + 1, false)) {
                        return ItemStack.f_41583_;
                    }
                } else if (!this.m_38903_(sourceStack, 0, PLAYER_SLOT_COUNT, true)) {
                    return ItemStack.f_41583_;
                }

                // An emptied source slot is set to empty; otherwise the slot is marked changed so
                // the smaller stack is kept and synced.
                if (sourceStack.m_41619_()) {
                    source.m_5852_(ItemStack.f_41583_);
                } else {
                    source.m_6654_();
                }

                // Returns empty when the count did not change; otherwise it reports the take and
                // returns the copy made before the move.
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
     * Reads the block position from the buffer, looks up the block entity in the player's level
     * and casts it to FluidHeatBE.
     */
    protected static FluidHeatBE readGenerator(Inventory playerInventory, FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        return (FluidHeatBE)playerInventory.f_35978_.m_9236_().m_7702_(pos);
    }

    protected static ContainerData createServerData(FluidHeatBE generator) {
        // Each read is computed from the generator's current state. Writes are ignored, and a null
        // fluid counts as id 0.
        return new ContainerData() {
            public int m_6413_(int index) {
                Fluid fluid = generator.getFluidFromTank();
                int fluidId = fluid == null ? 0 : BuiltInRegistries.f_257020_.m_7447_(fluid);
                switch (index) {
                    case 0:
                        return generator.getTankAmount();
                    case 1:
                        return fluidId & '\uffff';
                    case 2:
                        // The unsigned shift keeps the sign bit out of the high half; for example
                        // id 65541 gives low 5 and high 1.
                        return fluidId >>> 16 & '\uffff';
                    case 3:
                        return generator.getTransmitHeat();
                    case 4:
                        return generator.getMaxHeatEmittedPerTick();
                    default:
                        return 0;
                }
            }

            public void m_8050_(int index, int value) {
            }

            public int m_6499_() {
                return FluidHeatMu.DATA_COUNT;
            }
        };
    }
}

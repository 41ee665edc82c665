/*
 * Turns fuel fluid into heat for a block fed from neighbours, pipes or fuel containers. Each tick
 * serverTick first empties one container from the fuel slot into the tank, then refills the heat
 * buffer through fillHeatBuffer, and finally sets the active state from whether fuel burned. The
 * fuel kind comes from whatever fluid the tank holds, so strength and usage always follow the
 * current fuel. Neighbours reach the tank through a fill-only wrapper and the slots through a
 * restricted item handler, while the menu gets the raw inventory.
 */
package sviluppatore.ic2.core.block.heatgenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fluids.FluidActionResult;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.templates.FluidTank;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.recipe.IFluidHeat;
import sviluppatore.ic2.core.recipe.Recipes;

/**
 * Heat source that burns the fuels of Recipes.fluidHeatGenerator: while its heat is drawn, each
 * burning tick makes the fuel's strength in HU, and every BURN_TICKS burning ticks use the fuel's
 * amount in mB.
 */
public class FluidHeatBE extends HeatSourceBE implements MenuProvider {
    /**
     * 10000 mB, ten buckets at Forge's 1000 mB per bucket; the fill-only wrapper reports this same
     * capacity.
     */
    public static final int TANK_CAPACITY = 10000;
    public static final int BURN_TICKS = 20;
    public static final int FUEL_SLOT = 0;
    public static final int OUTPUT_SLOT = 1;
    public static final int INVENTORY_SIZE = 2;

    private static final String INVENTORY_TAG = "inventory";
    private static final String FLUID_TANK_TAG = "fluidTank";

    /**
     * ItemStackHandler.insertItem consults isItemValid, so by insertion only fuel containers reach
     * the fuel slot and the output slot takes nothing, while setStackInSlot skips the check, which
     * lets processFuelContainer and addToOutput place empties there.
     */
    protected ItemStackHandler inventory = new ItemStackHandler(INVENTORY_SIZE) {
        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return slot == FUEL_SLOT && holdsFuel(stack);
        }

        @Override
        protected void onContentsChanged(int slot) {
            FluidHeatBE.this.m_6596_();
        }
    };
    /**
     * Neighbours get this restricted view; the raw inventory is handed out only through
     * getInventory.
     */
    protected IItemHandler automationInventory = new AutomationHandler();
    protected LazyOptional<IItemHandler> itemCapability = LazyOptional.of(() -> this.automationInventory);

    /**
     * Fills are limited to fuels, also when made on the tank directly.
     */
    protected FluidTank fluidTank = new FluidTank(TANK_CAPACITY, stack -> Recipes.fluidHeatGenerator.acceptsFluid(stack.getFluid())) {
        @Override
        protected void onContentsChanged() {
            FluidHeatBE.this.m_6596_();
        }
    };
    /**
     * What neighbours see: fill only, drains give nothing.
     */
    protected IFluidHandler fluidHandler = new IFluidHandler() {
        @Override
        public int getTanks() {
            return 1;
        }

        @Override
        public @NotNull FluidStack getFluidInTank(int tank) {
            // A copy, so a caller changing the returned stack cannot change the tank.
            return tank == 0 ? fluidTank.getFluid().copy() : FluidStack.EMPTY;
        }

        @Override
        public int getTankCapacity(int tank) {
            return tank == 0 ? TANK_CAPACITY : 0;
        }

        @Override
        public boolean isFluidValid(int tank, @NotNull FluidStack stack) {
            return tank == 0 && fluidTank.isFluidValid(stack);
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            // Goes through the tank, so both its fuel check and its capacity apply; the return is
            // the mB accepted.
            return fluidTank.fill(resource, action);
        }

        @Override
        public @NotNull FluidStack drain(FluidStack resource, FluidAction action) {
            return FluidStack.EMPTY;
        }

        @Override
        public @NotNull FluidStack drain(int maxDrain, FluidAction action) {
            return FluidStack.EMPTY;
        }
    };
    protected LazyOptional<IFluidHandler> fluidCapability = LazyOptional.of(() -> this.fluidHandler);

    /**
     * Heat already made but not yet handed out, in HU.
     */
    protected int generatedHeatBuffer;
    /**
     * Burning ticks since the last drain, from 0 up to BURN_TICKS - 1.
     */
    protected int burnTicks;
    protected boolean burning;

    public FluidHeatBE(BlockPos pos, BlockState state) {
        super(IC2Registries.FLUID_HEAT_GENERATOR_BLOCK_ENTITY.get(), pos, state);
    }

    /**
     * A container is emptied first, so its fuel can burn on the same tick.
     */
    public void serverTick() {
        processFuelContainer();
        // Cleared first, so it is true afterwards only when fillHeatBuffer burned during this
        // tick.
        this.burning = false;
        refillHeatBuffer();
        setActive(this.burning);
    }

    public ItemStackHandler getInventory() {
        return this.inventory;
    }

    /**
     * Null when the tank is empty.
     */
    @Nullable
    public Fluid getFluidFromTank() {
        return this.fluidTank.getFluid().isEmpty() ? null : this.fluidTank.getFluid().getFluid();
    }

    public int getTankAmount() {
        return this.fluidTank.getFluidAmount();
    }

    @Nullable
    protected IFluidHeat.BurnProperty getBurnProperty() {
        Fluid fluid = getFluidFromTank();
        return fluid == null ? null : Recipes.fluidHeatGenerator.getBurnProperty(fluid);
    }

    /**
     * The strength of the fuel in the tank, 0 when there is none.
     */
    @Override
    public int getMaxHeatEmittedPerTick() {
        IFluidHeat.BurnProperty property = getBurnProperty();
        return property == null ? 0 : property.strength;
    }

    /**
     * Burns one tick (strength HU) when the heat made earlier cannot cover maxAmount; the rest is
     * kept for later ticks.
     */
    @Override
    protected int fillHeatBuffer(int maxAmount) {
        IFluidHeat.BurnProperty property = getBurnProperty();
        // At most one burn per call. For example, with strength 20: a first demand of 30 burns
        // (buffer 20) and gives 20; a demand of 10 then burns (buffer 20) and gives 10, keeping
        // 10; a further demand of 10 finds 10 not below 10, so nothing burns and the stored 10 are
        // given.
        if (this.generatedHeatBuffer < maxAmount && property != null) {
            this.generatedHeatBuffer += property.strength;
            this.burning = true;
            // Fuel is paid in batches: with amount 10 the tank loses 10 mB after every 20 burning
            // ticks. FluidTank.drain takes at most what the tank holds.
            if (++this.burnTicks >= BURN_TICKS) {
                this.fluidTank.drain(property.amount, IFluidHandler.FluidAction.EXECUTE);
                this.burnTicks = 0;
            }
        }
        // Never more than asked for; any surplus stays in generatedHeatBuffer.
        int given = Math.min(maxAmount, this.generatedHeatBuffer);
        this.generatedHeatBuffer -= given;
        return given;
    }

    /**
     * Empties one fuel container into the tank; a container left empty goes to the output slot,
     * one still holding fluid (a single item only) stays in the fuel slot.
     */
    protected boolean processFuelContainer() {
        ItemStack input = this.inventory.getStackInSlot(FUEL_SLOT);
        // A full tank takes nothing, so the container is left alone.
        if (input.m_41619_() || this.fluidTank.getSpace() <= 0) {
            return false;
        }
        // Only one container is emptied per tick, even from a stack.
        ItemStack single = input.m_41777_();
        single.m_41764_(1);
        // The simulation runs on a further copy, so single is untouched for the real run below,
        // which drains the same space.
        FluidActionResult simulated = FluidUtil.tryEmptyContainer(single.m_41777_(), this.fluidTank, this.fluidTank.getSpace(), null, false);
        if (!simulated.isSuccess()) {
            return false;
        }
        ItemStack result = simulated.getResult();
        // True when the container still holds fluid because the tank had less space than it
        // carried.
        boolean partial = FluidUtil.getFluidContained(result).isPresent();
        // A part-filled container has to replace the input in the fuel slot, which only works for
        // a single item; an emptied one needs room in the output slot.
        if (partial ? input.m_41613_() > 1 : !fitsOutput(result)) {
            return false;
        }
        // The stack handed back by this call is unused; the simulated result stands for it.
        FluidUtil.tryEmptyContainer(single, this.fluidTank, this.fluidTank.getSpace(), null, true);
        if (partial) {
            this.inventory.setStackInSlot(FUEL_SLOT, result);
        } else {
            // The input minus the one emptied container.
            ItemStack remaining = input.m_41777_();
            remaining.m_41774_(1);
            this.inventory.setStackInSlot(FUEL_SLOT, remaining.m_41619_() ? ItemStack.f_41583_ : remaining);
            addToOutput(result);
        }
        return true;
    }

    protected boolean fitsOutput(ItemStack stack) {
        ItemStack existing = this.inventory.getStackInSlot(OUTPUT_SLOT);
        // An empty result always fits. Otherwise it joins only the same item with the same tags,
        // within the stack limit: for example 15 buckets plus 1 fits at a limit of 16, while 16
        // plus 1 does not.
        return stack.m_41619_() || existing.m_41619_()
                || ItemStack.m_150942_(existing, stack) && existing.m_41613_() + stack.m_41613_() <= existing.m_41741_();
    }

    protected void addToOutput(ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }
        // A copy is grown and written back, so the change passes through setStackInSlot and marks
        // the block as changed.
        ItemStack existing = this.inventory.getStackInSlot(OUTPUT_SLOT).m_41777_();
        if (existing.m_41619_()) {
            this.inventory.setStackInSlot(OUTPUT_SLOT, stack.m_41777_());
        } else {
            existing.m_41769_(stack.m_41613_());
            this.inventory.setStackInSlot(OUTPUT_SLOT, existing);
        }
    }

    /**
     * Containers whose fluid is a fuel.
     */
    protected static boolean holdsFuel(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        // Judges one item, so a stack of containers counts the same as a single one.
        ItemStack single = stack.m_41777_();
        single.m_41764_(1);
        return FluidUtil.getFluidContained(single)
                .map(fluid -> !fluid.isEmpty() && Recipes.fluidHeatGenerator.acceptsFluid(fluid.getFluid()))
                .orElse(false);
    }

    @Override
    public void dropInventory(Level level) {
        // Each slot is emptied after its items are spawned, so calling again drops nothing twice.
        for (int slot = 0; slot < INVENTORY_SIZE; slot++) {
            ItemStack stack = this.inventory.getStackInSlot(slot);
            if (!stack.m_41619_()) {
                Containers.m_18992_(level, this.f_58858_.m_123341_(), this.f_58858_.m_123342_(), this.f_58858_.m_123343_(), stack);
                this.inventory.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }
    }

    @Override
    protected Item getWrenchDropItem() {
        return IC2Registries.FLUID_HEAT_GENERATOR_ITEM.get();
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("ic2.FluidHeatGenerator.gui.name");
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new FluidHeatMu(containerId, playerInventory, this);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A tag lacking either entry keeps the current tank or inventory.
        if (tag.m_128425_(FLUID_TANK_TAG, Tag.TAG_COMPOUND)) {
            this.fluidTank.readFromNBT(tag.m_128469_(FLUID_TANK_TAG));
        }
        if (tag.m_128425_(INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            this.inventory.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_(FLUID_TANK_TAG, this.fluidTank.writeToNBT(new CompoundTag()));
        tag.m_128365_(INVENTORY_TAG, this.inventory.serializeNBT());
    }

    @Override
    public @NotNull <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        // The side is not checked; every side gets the same item and fluid handlers.
        if (capability == ForgeCapabilities.ITEM_HANDLER) {
            return this.itemCapability.cast();
        }
        if (capability == ForgeCapabilities.FLUID_HANDLER) {
            return this.fluidCapability.cast();
        }
        return super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        this.itemCapability.invalidate();
        this.fluidCapability.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // Fresh holders are built here because the ones invalidated in invalidateCaps cannot be
        // reused.
        this.itemCapability = LazyOptional.of(() -> this.automationInventory);
        this.fluidCapability = LazyOptional.of(() -> this.fluidHandler);
    }

    /**
     * Automation inserts fuel containers and takes from the output slot only.
     */
    protected class AutomationHandler implements IItemHandler {
        @Override
        public int getSlots() {
            return INVENTORY_SIZE;
        }

        @Override
        public @NotNull ItemStack getStackInSlot(int slot) {
            return inventory.getStackInSlot(slot);
        }

        @Override
        public @NotNull ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            // Other slots hand the stack back whole, meaning nothing was inserted.
            return slot == FUEL_SLOT ? inventory.insertItem(slot, stack, simulate) : stack;
        }

        @Override
        public @NotNull ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Fuel in the fuel slot, including part-filled containers, cannot be pulled out.
            return slot == OUTPUT_SLOT ? inventory.extractItem(slot, amount, simulate) : ItemStack.f_41583_;
        }

        @Override
        public int getSlotLimit(int slot) {
            return inventory.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return inventory.isItemValid(slot, stack);
        }
    }
}

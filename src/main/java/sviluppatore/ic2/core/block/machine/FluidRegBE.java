/*
 * A fluid regulator block entity that takes fluid into a single 10000 mB tank from containers
 * placed in its input slot and from fluid handlers on any side except the one it faces. It then
 * pushes up to outputMb of that fluid into the block entity in front, at 10 energy per transfer.
 * serverTick drives each tick in a fixed order: it charges from the discharge slot, empties one
 * container from the input slot, runs a transfer when the mode's schedule allows, and then trims
 * the energy buffer's capacity. The GUI sends integer events through applyNetworkEvent to change
 * the rate and mode. The tank, inventory, rate and mode persist through the NBT load and save
 * pair, and automation and fluid capabilities are exposed as per-side wrappers around the shared
 * tank and inventory.
 */
package sviluppatore.ic2.core.block.machine;

import java.util.EnumMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandler.FluidAction;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;
import net.minecraftforge.fluids.capability.templates.FluidTank;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.IC2;
import sviluppatore.ic2.core.block.EnergyBE;
import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.energy.EnergyAccess;
import sviluppatore.ic2.core.energy.EnergyBuffer;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.Powered;

/**
 * Energy only flows in (access INPUT); fluid only leaves through work(), because every exposed
 * fluid handler refuses to drain.
 */
public class FluidRegBE extends EnergyBE implements MenuProvider, IWrenchable {

    public static final int ENERGY_CAPACITY = 10000;
    /**
     * Highest item energy tier that dischargeItem will pull from through the Forge energy
     * capability; items that do not report a tier are treated as this tier.
     */
    public static final int SINK_TIER = 4;
    public static final int TANK_CAPACITY = 10000;
    public static final int ENERGY_PER_OPERATION = 10;
    /**
     * In MODE_SECONDS one transfer is attempted every TICK_RATE server ticks, so outputMb is
     * effectively per 20 ticks; in MODE_TICKS it is attempted every tick.
     */
    public static final int TICK_RATE = 20;
    /**
     * Upper clamp for outputMb in applyNetworkEvent; the lower clamp is 0, which disables work().
     */
    public static final int MAX_OUTPUT_MB = 1000;
    public static final int MODE_SECONDS = 0;
    public static final int MODE_TICKS = 1;
    /**
     * Internal slot layout of RegulatorInventory; automation sees only the input and output slots,
     * remapped by AutomationItemHandler.
     */
    public static final int DISCHARGE_SLOT = 0;
    public static final int FLUID_INPUT_SLOT = 1;
    public static final int CONTAINER_OUTPUT_SLOT = 2;
    public static final int INVENTORY_SIZE = 3;

    private static final String FLUID_TANK_TAG = "fluidTank";
    private static final String INVENTORY_TAG = "inventory";
    private static final String OUTPUT_MB_TAG = "outputmb";
    private static final String MODE_TAG = "mode";

    protected RegulatorInventory inventory = new RegulatorInventory();
    protected IItemHandler automationInventory = new AutomationItemHandler();
    /**
     * The tank forwards its change callback to the block entity's m_6596_, so fills and drains
     * made by pipes through SidedFluidHandler are treated like any other state change.
     */
    protected FluidTank fluidTank = new FluidTank(TANK_CAPACITY) {
        @Override
        protected void onContentsChanged() {
            FluidRegBE.this.m_6596_();
        }
    };

    /**
     * Filled with one lazily built SidedFluidHandler per direction by rebuildFluidCapabilities; it
     * is emptied on invalidateCaps, so a lookup between invalidate and revive finds no entry and
     * returns empty.
     */
    protected EnumMap<Direction, LazyOptional<IFluidHandler>> fluidCapabilities = new EnumMap<>(Direction.class);
    /**
     * A null side passes canFillFrom, so this handler accepts fluid regardless of facing.
     */
    protected IFluidHandler unsidedFluidHandler = new SidedFluidHandler(null);
    protected LazyOptional<IItemHandler> itemCapability = LazyOptional.of(() -> automationInventory);
    protected LazyOptional<IFluidHandler> unsidedFluidCapability = LazyOptional.of(() -> unsidedFluidHandler);
    protected int mode;
    /**
     * A random start in 0..19 spreads the once-per-second transfers of many regulators over
     * different ticks instead of running them all on the same tick.
     */
    protected int updateTicker = IC2.random.nextInt(TICK_RATE);
    protected int outputMb;

    public FluidRegBE(BlockPos pos, BlockState state) {
        // Energy capacity 10000 and sink tier 4 are passed to EnergyBE; the buffer's capacity can
        // later grow past 10000 in dischargeItem and is pulled back by shrinkPhysicalCapacity.
        super(IC2Registries.FLUID_REGULATOR_BLOCK_ENTITY.get(), pos, state, ENERGY_CAPACITY, SINK_TIER, 0);
        this.getEnergyComponent().setAccess(EnergyAccess.INPUT);
        this.rebuildFluidCapabilities();
    }

    /**
     * Collects whether anything changed this tick and calls m_6596_ once at the end rather than
     * after each step.
     */
    public void serverTick() {
        boolean changed = this.dischargeItem();
        if (this.processInputSlot()) {
            changed = true;
        }

        // updateTicker++ is evaluated before the mode test, so the counter advances every tick in
        // both modes. In MODE_SECONDS, starting at 7, work runs on the ticks where the counter
        // reads 20, 40 and so on.
        if (this.updateTicker++ % TICK_RATE == 0 || this.mode != MODE_SECONDS) {
            boolean newActive = this.work();
            if (this.updateActiveState(newActive)) {
                changed = true;
            }
        }

        // Runs after discharging and working, so capacity raised by a consumable shrinks back once
        // the energy it added has been spent below 10000.
        this.shrinkPhysicalCapacity();

        if (changed) {
            this.m_6596_();
        }
    }

    public ItemStackHandler getInventory() {
        return this.inventory;
    }

    public FluidTank getFluidTank() {
        return this.fluidTank;
    }

    public int getOutputMb() {
        return this.outputMb;
    }

    public int getMode() {
        return this.mode;
    }

    /**
     * The ratio is capped at 1 because a consumable can push energy above ENERGY_CAPACITY (see
     * dischargeItem); for example, 9500 energy plus 16000 gives 25500, which would otherwise read
     * as 2.55.
     */
    public float getChargeLevel() {
        return (float)Math.min(1.0, this.getEnergyComponent().getBuffer().getEnergy() / ENERGY_CAPACITY);
    }

    // 1001 and 1002 switch the output mode; any other value adjusts the output amount by that delta.
    public void applyNetworkEvent(int event) {
        if (event == 1001 || event == 1002) {
            if (event == 1001 && this.mode == MODE_SECONDS) {
                this.mode = MODE_TICKS;
                this.m_6596_();
            }

            if (event == 1002 && this.mode == MODE_TICKS) {
                this.mode = MODE_SECONDS;
                this.m_6596_();
            }

            return;
        }

        // Any event that is neither 1001 nor 1002 is a signed delta and is clamped to 0..1000. For
        // example, 990 plus 50 gives 1040, which becomes 1000, and 10 minus 30 gives -20, which
        // becomes 0.
        this.outputMb += event;
        if (this.outputMb > MAX_OUTPUT_MB) {
            this.outputMb = MAX_OUTPUT_MB;
        }

        if (this.outputMb < 0) {
            this.outputMb = 0;
        }

        this.m_6596_();
    }

    /**
     * Returns true only when fluid actually moved, and serverTick feeds that result into the
     * block's ACTIVE state. Each early return means an idle tick that costs no energy: a rate of
     * zero, under 10 energy, no level, an empty tank, no block entity in front, or no fluid
     * handler on the neighbour's side that faces back (direction.m_122424_()).
     */
    protected boolean work() {
        if (this.outputMb == 0) {
            return false;
        } else {
            EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
            if (buffer.getEnergy() < ENERGY_PER_OPERATION) {
                return false;
            } else {
                Level level = this.m_58904_();
                if (level == null) {
                    return false;
                } else if (this.fluidTank.getFluidAmount() <= 0) {
                    return false;
                } else {
                    Direction direction = this.getFacingDirection();
                    BlockEntity targetEntity = level.m_7702_(f_58858_.m_121945_(direction));
                    if (targetEntity == null) {
                        return false;
                    } else {
                        IFluidHandler target = targetEntity.getCapability(ForgeCapabilities.FLUID_HANDLER, direction.m_122424_()).resolve().orElse(null);
                        if (target == null) {
                            return false;
                        } else {
                            // The transfer is sized in two simulated steps before anything moves.
                            // With outputMb 250, 100 mB in the tank and a target with room for 60,
                            // the simulated drain gives 100, the simulated fill gives 60, and then
                            // 60 is drained and filled for real.
                            FluidStack requested = this.fluidTank.drain(this.outputMb, FluidAction.SIMULATE);
                            if (requested.isEmpty()) {
                                return false;
                            } else {
                                int transferAmount = target.fill(requested, FluidAction.SIMULATE);
                                if (transferAmount <= 0) {
                                    return false;
                                } else {
                                    FluidStack drained = this.fluidTank.drain(transferAmount, FluidAction.EXECUTE);
                                    if (drained.isEmpty()) {
                                        return false;
                                    } else {
                                        target.fill(drained, FluidAction.EXECUTE);
                                        // Energy is charged once per successful transfer,
                                        // regardless of how many mB moved.
                                        buffer.removeEnergy(ENERGY_PER_OPERATION);
                                        this.m_6596_();
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The output slot must have room for the emptied container before anything is committed,
     * because executeDrainOperation has already filled the tank by the time addToOutput runs.
     */
    protected boolean processInputSlot() {
        DrainOperation operation = this.createDrainOperation();
        if (operation != null && this.canAddToOutput(operation.output)) {
            if (!this.executeDrainOperation(operation)) {
                return false;
            } else {
                this.addToOutput(operation.output);
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Plans how to empty one item from the input slot, touching only copies so that the inventory
     * and the tank are unchanged; returns null whenever the move cannot be done exactly. The
     * amount offered is capped by the tank's free space and by the fluid already stored, since a
     * different fluid is refused.
     */
    @Nullable
    protected DrainOperation createDrainOperation() {
        ItemStack input = this.inventory.getStackInSlot(FLUID_INPUT_SLOT);
        if (input.m_41619_()) {
            return null;
        } else if (this.fluidTank.getSpace() <= 0) {
            return null;
        } else {
            ItemStack single = input.m_41777_();
            single.m_41764_(1);
            IFluidHandlerItem simulatedHandler = FluidUtil.getFluidHandler(single).resolve().orElse(null);
            if (simulatedHandler == null) {
                return null;
            } else {
                FluidStack drained = simulatedHandler.drain(this.fluidTank.getSpace(), FluidAction.SIMULATE);
                if (drained.isEmpty() || drained.getAmount() <= 0) {
                    return null;
                } else if (!this.fluidTank.isEmpty() && !this.fluidTank.getFluid().isFluidEqual(drained)) {
                    return null;
                } else {
                    // The tank's simulated acceptance sets the exact amount; the real drain on a
                    // fresh copy must then yield exactly that amount of the same fluid, so a
                    // container that can only give a different amount is rejected rather than
                    // being drained partly.
                    int accepted = this.fluidTank.fill(drained, FluidAction.SIMULATE);
                    if (accepted <= 0) {
                        return null;
                    } else {
                        ItemStack operated = single.m_41777_();
                        IFluidHandlerItem handler = FluidUtil.getFluidHandler(operated).resolve().orElse(null);
                        if (handler == null) {
                            return null;
                        } else {
                            FluidStack actual = handler.drain(accepted, FluidAction.EXECUTE);
                            if (actual.isEmpty() || actual.getAmount() != accepted || !actual.isFluidEqual(drained)) {
                                return null;
                            } else {
                                ItemStack result = handler.getContainer().m_41777_();
                                // If the drained copy still holds fluid, it goes back into the
                                // input slot in place of the original, rather than into the output
                                // slot. That is only allowed for a stack of one, because replacing
                                // the slot would otherwise discard the remaining items. For
                                // example, a single container holding 1000 mB with 400 mB free in
                                // the tank gives 400 mB and stays in the input slot with 600 mB.
                                boolean partial = containsFluid(handler);
                                if (partial && input.m_41613_() > 1) {
                                    return null;
                                } else {
                                    // The DrainOperation arguments are the fluid, the output stack
                                    // and the in-place stack; exactly one of the last two is the
                                    // drained container, and the other is the empty stack.
                                    FluidStack transferred = actual.copy();
                                    transferred.setAmount(accepted);
                                    return new DrainOperation(transferred, partial ? ItemStack.f_41583_ : result, partial ? result : ItemStack.f_41583_);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Commits a plan made by createDrainOperation during the same tick, so the plan's amount is
     * expected to match the tank's free space exactly.
     */
    protected boolean executeDrainOperation(DrainOperation operation) {
        ItemStack input = this.inventory.getStackInSlot(FLUID_INPUT_SLOT);
        if (input.m_41619_()) {
            return false;
        } else {
            int filled = this.fluidTank.fill(operation.fluid, FluidAction.EXECUTE);
            if (filled != operation.fluid.getAmount()) {
                return false;
            } else {
                // A partly drained container replaces the input stack (which was checked to hold
                // one item); a fully drained container consumes one item from the stack and
                // travels to the output slot through addToOutput.
                if (!operation.inPlace.m_41619_()) {
                    this.inventory.setStackInSlot(FLUID_INPUT_SLOT, operation.inPlace.m_41777_());
                } else {
                    this.inventory.extractItem(FLUID_INPUT_SLOT, 1, false);
                }

                return true;
            }
        }
    }

    /**
     * An empty stack always fits, since a partial drain produces no output. Otherwise the stack
     * fits if the slot is empty, or if ItemStack.m_150942_ matches it to the existing stack and
     * the combined count stays within both the item's limit and the slot's limit.
     */
    protected boolean canAddToOutput(ItemStack stack) {
        if (stack.m_41619_()) {
            return true;
        } else {
            ItemStack existing = this.inventory.getStackInSlot(CONTAINER_OUTPUT_SLOT);
            if (existing.m_41619_()) {
                return stack.m_41613_() <= Math.min(stack.m_41741_(), this.inventory.getSlotLimit(CONTAINER_OUTPUT_SLOT));
            } else if (!ItemStack.m_150942_(existing, stack)) {
                return false;
            } else {
                int limit = Math.min(existing.m_41741_(), this.inventory.getSlotLimit(CONTAINER_OUTPUT_SLOT));
                return existing.m_41613_() + stack.m_41613_() <= limit;
            }
        }
    }

    /**
     * Assumes canAddToOutput has just returned true; it merges into the existing stack and writes
     * it back through setStackInSlot so the change callback fires.
     */
    protected void addToOutput(ItemStack stack) {
        if (!stack.m_41619_()) {
            ItemStack existing = this.inventory.getStackInSlot(CONTAINER_OUTPUT_SLOT);
            if (existing.m_41619_()) {
                this.inventory.setStackInSlot(CONTAINER_OUTPUT_SLOT, stack.m_41777_());
            } else {
                existing.m_41769_(stack.m_41613_());
                this.inventory.setStackInSlot(CONTAINER_OUTPUT_SLOT, existing);
            }
        }
    }

    /**
     * Fills the buffer towards ENERGY_CAPACITY from the discharge slot. It first tries Forge
     * energy extraction from items at or below SINK_TIER, and falls back to consuming one item
     * with a fixed energy value only if that extraction yielded nothing.
     */
    protected boolean dischargeItem() {
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        // Nothing is taken once less than 1 energy is missing; for example, at 9999.5 energy the
        // slot is left untouched.
        double demanded = ENERGY_CAPACITY - buffer.getEnergy();
        if (demanded < 1.0) {
            return false;
        } else {
            ItemStack stack = this.inventory.getStackInSlot(DISCHARGE_SLOT);
            if (stack.m_41619_()) {
                return false;
            } else {
                if (getEnergyTier(stack, SINK_TIER) <= SINK_TIER) {
                    IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
                    if (storage != null && storage.canExtract()) {
                        // The request is clamped so that the cast to int cannot overflow.
                        int request = demanded >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)demanded;
                        int extracted = storage.extractEnergy(request, false);
                        if (extracted > 0) {
                            buffer.addEnergy(extracted);
                            // The same stack is written back so that the inventory's change
                            // callback sees the charge that was drained from the item.
                            this.inventory.setStackInSlot(DISCHARGE_SLOT, stack);
                            return true;
                        }
                    }
                }

                int consumableEnergy = getConsumableEnergyValue(stack);
                if (consumableEnergy <= 0) {
                    return false;
                } else {
                    // A consumable always adds its full value. If that exceeds capacity, the
                    // capacity is raised first so none is lost; for example, 9500 plus a
                    // 1200-energy single-use battery sets the capacity to 10700.
                    double targetEnergy = buffer.getEnergy() + consumableEnergy;
                    if (targetEnergy > buffer.getCapacity()) {
                        buffer.setCapacity(targetEnergy);
                    }

                    stack.m_41774_(1);
                    this.inventory.setStackInSlot(DISCHARGE_SLOT, stack.m_41619_() ? ItemStack.f_41583_ : stack);
                    buffer.addEnergy(consumableEnergy);
                    return true;
                }
            }
        }
    }

    /**
     * Resets capacity to the larger of 10000 and the current energy, so capacity never drops below
     * stored energy and returns to 10000 once the energy is spent.
     */
    protected void shrinkPhysicalCapacity() {
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        double targetCapacity = Math.max(ENERGY_CAPACITY, buffer.getEnergy());
        if (Double.compare(buffer.getCapacity(), targetCapacity) != 0) {
            buffer.setCapacity(targetCapacity);
        }
    }

    /**
     * Fixed energy values for items that are consumed whole: 1200 for a single-use battery, 800
     * for the vanilla Items entry, and 16000 for energium dust. Any other item gives 0, meaning it
     * is not a consumable.
     */
    protected static int getConsumableEnergyValue(ItemStack stack) {
        if (stack.m_150930_(IC2Registries.SINGLE_USE_BATTERY.get())) {
            return 1200;
        } else if (stack.m_150930_(Items.f_42451_)) {
            return 800;
        } else {
            return stack.m_150930_(IC2Registries.ENERGIUM_DUST.get()) ? 16000 : 0;
        }
    }

    /**
     * Items that are not Powered report the fallback tier, which callers pass as SINK_TIER so that
     * such items pass the tier check.
     */
    protected static int getEnergyTier(ItemStack stack, int fallbackTier) {
        return stack.m_41720_() instanceof Powered item ? item.getEnergyTier(stack) : fallbackTier;
    }

    /**
     * Slot-validity check for the discharge slot. It mirrors dischargeItem's two paths, with the
     * consumable test first, and for energy items it uses a simulated 1-unit extraction, so an
     * empty battery is refused.
     */
    protected boolean canDischarge(ItemStack stack) {
        if (getConsumableEnergyValue(stack) > 0) {
            return true;
        } else if (getEnergyTier(stack, SINK_TIER) > SINK_TIER) {
            return false;
        } else {
            IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
            return storage != null && storage.canExtract() && storage.extractEnergy(1, true) > 0;
        }
    }

    /**
     * Slot-validity check for the fluid input slot. It only asks whether a one-item copy holds
     * fluid compatible with the tank; free space and exact amounts are left to
     * createDrainOperation at processing time.
     */
    protected boolean acceptsDrainContainer(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        } else {
            ItemStack single = stack.m_41777_();
            single.m_41764_(1);
            IFluidHandlerItem handler = FluidUtil.getFluidHandler(single).resolve().orElse(null);
            if (handler == null) {
                return false;
            } else {
                FluidStack fluid = handler.drain(Integer.MAX_VALUE, FluidAction.SIMULATE);
                if (fluid.isEmpty() || fluid.getAmount() <= 0) {
                    return false;
                } else {
                    return this.fluidTank.isEmpty() || this.fluidTank.getFluid().isFluidEqual(fluid);
                }
            }
        }
    }

    /**
     * A container counts as partly full if any of its tanks is non-empty; it returns false for a
     * handler with zero tanks.
     */
    protected static boolean containsFluid(IFluidHandlerItem handler) {
        for (int tank = 0; tank < handler.getTanks(); tank++) {
            if (!handler.getFluidInTank(tank).isEmpty()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Fluid may enter from any side except the facing (output) side, and also when no side is
     * given.
     */
    protected boolean canFillFrom(@Nullable Direction side, Fluid fluid) {
        return side == null || side != this.getFacingDirection();
    }

    /**
     * Returns true only when the block state was actually changed, so serverTick knows to record a
     * change. It does nothing on blocks whose state lacks ACTIVE.
     */
    protected boolean updateActiveState(boolean active) {
        Level level = this.m_58904_();
        if (level == null) {
            return false;
        } else {
            BlockState state = this.m_58900_();
            if (state.m_61138_(FluidRegBlock.ACTIVE) && state.m_61143_(FluidRegBlock.ACTIVE) != active) {
                level.m_7731_(f_58858_, state.m_61124_(FluidRegBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Falls back to NORTH when the state has no FACING property, and work() and canFillFrom use
     * that same fallback.
     */
    protected Direction getFacingDirection() {
        BlockState state = this.m_58900_();
        return state.m_61138_(FluidRegBlock.FACING) ? state.m_61143_(FluidRegBlock.FACING) : Direction.NORTH;
    }

    /**
     * Each non-empty slot is spawned into the world at the block position and then cleared, so a
     * second call drops nothing more.
     */
    public void dropInventory(Level level) {
        for (int slot = 0; slot < this.inventory.getSlots(); slot++) {
            ItemStack stack = this.inventory.getStackInSlot(slot);
            if (!stack.m_41619_()) {
                Containers.m_18992_(level, f_58858_.m_123341_(), f_58858_.m_123342_(), f_58858_.m_123343_(), stack);
                this.inventory.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }
    }

    public Component m_5446_() {
        return Component.m_237115_("ic2.FluidRegulator.gui.name");
    }

    @Nullable
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new FluidRegMu(containerId, playerInventory, this);
    }

    /**
     * Each container tag is read only if present, so the current tank and inventory are kept when
     * a tag is missing. The tag names must match those written in m_183515_.
     */
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        if (tag.m_128441_("fluidTank")) {
            this.fluidTank.readFromNBT(tag.m_128469_("fluidTank"));
        }

        if (tag.m_128441_("inventory")) {
            this.inventory.deserializeNBT(tag.m_128469_("inventory"));
        }

        this.outputMb = tag.m_128451_("outputmb");
        this.mode = tag.m_128451_("mode");
    }

    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("fluidTank", this.fluidTank.writeToNBT(new CompoundTag()));
        tag.m_128365_("inventory", this.inventory.serializeNBT());
        tag.m_128405_("outputmb", this.outputMb);
        tag.m_128405_("mode", this.mode);
    }

    /**
     * The item handler is the automation view on every side. For fluids, a null side gets the
     * unsided handler, which accepts fluid from anywhere, and a real side gets its own entry from
     * the per-direction map.
     */
    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        if (capability == ForgeCapabilities.ITEM_HANDLER) {
            return this.itemCapability.cast();
        } else {
            if (capability == ForgeCapabilities.FLUID_HANDLER) {
                if (side == null) {
                    return this.unsidedFluidCapability.cast();
                }

                LazyOptional<IFluidHandler> handler = this.fluidCapabilities.get(side);
                return handler == null ? LazyOptional.empty() : handler.cast();
            }

            return super.getCapability(capability, side);
        }
    }

    /**
     * The per-side handlers are invalidated and the map is cleared; reviveCaps must rebuild them,
     * because an invalidated LazyOptional stays invalid.
     */
    public void invalidateCaps() {
        super.invalidateCaps();
        this.itemCapability.invalidate();
        this.unsidedFluidCapability.invalidate();

        for (LazyOptional<IFluidHandler> capability : this.fluidCapabilities.values()) {
            capability.invalidate();
        }

        this.fluidCapabilities.clear();
    }

    /**
     * New LazyOptional instances are created around the same automation inventory and unsided
     * handler, so the contents are unchanged and only the capability wrappers are replaced.
     */
    public void reviveCaps() {
        super.reviveCaps();
        this.itemCapability = LazyOptional.of(() -> this.automationInventory);
        this.unsidedFluidCapability = LazyOptional.of(() -> this.unsidedFluidHandler);
        this.rebuildFluidCapabilities();
    }

    /**
     * Each entry's SidedFluidHandler is created on first resolution and captures its direction for
     * the canFillFrom check.
     */
    protected void rebuildFluidCapabilities() {
        this.fluidCapabilities.clear();

        for (Direction direction : Direction.values()) {
            this.fluidCapabilities.put(direction, LazyOptional.of(() -> new SidedFluidHandler(direction)));
        }
    }

    /**
     * A wrench may only turn the block to a side it is not already facing.
     */
    public boolean wrenchCanSetFacing(Player player, int side) {
        return Direction.m_122376_(side) != this.getFacingDirection();
    }

    public short getFacing() {
        return (short)this.getFacingDirection().m_122411_();
    }

    /**
     * Returns early without a level, on a state lacking FACING, or when the direction is already
     * set; otherwise it writes the new state with Block.UPDATE_ALL.
     */
    public void setFacing(short side) {
        Direction direction = Direction.m_122376_(side);
        Level level = this.m_58904_();
        if (level == null) {
            return;
        }

        BlockState state = this.m_58900_();
        if (!state.m_61138_(FluidRegBlock.FACING) || state.m_61143_(FluidRegBlock.FACING) == direction) {
            return;
        }

        level.m_7731_(f_58858_, state.m_61124_(FluidRegBlock.FACING, direction), Block.UPDATE_ALL);
        this.m_6596_();
    }

    public boolean wrenchCanRemove(Player player) {
        return true;
    }

    public float getWrenchDropRate() {
        return 1.0F;
    }

    public ItemStack getWrenchDrop(Player player) {
        return new ItemStack(IC2Registries.FLUID_REGULATOR_ITEM.get());
    }

    /**
     * A planned drain produced by createDrainOperation. fluid is the exact amount to add to the
     * tank, output goes to the output slot, and inPlace replaces the input stack; exactly one of
     * output and inPlace is non-empty.
     */
    protected static class DrainOperation {
        protected FluidStack fluid;
        protected ItemStack output;
        protected ItemStack inPlace;

        protected DrainOperation(FluidStack fluid, ItemStack output, ItemStack inPlace) {
            this.fluid = fluid;
            this.output = output;
            this.inPlace = inPlace;
        }
    }

    /**
     * The two-slot automation view. External slot 0 is insert-only into the fluid input slot,
     * external slot 1 is extract-only from the output slot, and the discharge slot is not
     * reachable from outside.
     */
    protected class AutomationItemHandler implements IItemHandler {
        private static final int EXTERNAL_INPUT_SLOT = 0;
        private static final int EXTERNAL_OUTPUT_SLOT = 1;

        @Override
        public int getSlots() {
            return 2;
        }

        @NotNull
        public ItemStack getStackInSlot(int slot) {
            return FluidRegBE.this.inventory.getStackInSlot(this.toInternalSlot(slot));
        }

        @NotNull
        public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            return slot == EXTERNAL_INPUT_SLOT ? FluidRegBE.this.inventory.insertItem(FLUID_INPUT_SLOT, stack, simulate) : stack;
        }

        @NotNull
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return slot == EXTERNAL_OUTPUT_SLOT ? FluidRegBE.this.inventory.extractItem(CONTAINER_OUTPUT_SLOT, amount, simulate) : ItemStack.f_41583_;
        }

        public int getSlotLimit(int slot) {
            return FluidRegBE.this.inventory.getSlotLimit(this.toInternalSlot(slot));
        }

        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return slot == EXTERNAL_INPUT_SLOT && FluidRegBE.this.inventory.isItemValid(FLUID_INPUT_SLOT, stack);
        }

        protected int toInternalSlot(int slot) {
            return switch (slot) {
                case EXTERNAL_INPUT_SLOT -> FLUID_INPUT_SLOT;
                case EXTERNAL_OUTPUT_SLOT -> CONTAINER_OUTPUT_SLOT;
                // Out-of-range slots fall back to the fluid input slot, so reads stay within the
                // inventory instead of failing.
                default -> FLUID_INPUT_SLOT;
            };
        }
    }

    /**
     * isItemValid decides what insertItem accepts. Internal code writes through setStackInSlot,
     * which ItemStackHandler does not check against isItemValid, so the output slot can be filled
     * even though it rejects insertion.
     */
    protected class RegulatorInventory extends ItemStackHandler {
        protected RegulatorInventory() {
            super(INVENTORY_SIZE);
        }

        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            if (slot == DISCHARGE_SLOT) {
                return FluidRegBE.this.canDischarge(stack);
            } else {
                // The output slot and any other slot index reject every item for insertion.
                return slot == FLUID_INPUT_SLOT ? FluidRegBE.this.acceptsDrainContainer(stack) : false;
            }
        }

        protected void onContentsChanged(int slot) {
            FluidRegBE.this.m_6596_();
        }
    }

    /**
     * A fill-only view of the shared tank for one side, or for no side. Both drain methods always
     * return empty, so fluid leaves only through work().
     */
    protected class SidedFluidHandler implements IFluidHandler {
        @Nullable
        protected Direction side;

        protected SidedFluidHandler(@Nullable Direction side) {
            this.side = side;
        }

        public int getTanks() {
            return 1;
        }

        @NotNull
        public FluidStack getFluidInTank(int tank) {
            // A copy is returned so that callers cannot change the tank's contents through the
            // returned stack.
            return tank == 0 ? FluidRegBE.this.fluidTank.getFluid().copy() : FluidStack.EMPTY;
        }

        public int getTankCapacity(int tank) {
            return tank == 0 ? TANK_CAPACITY : 0;
        }

        public boolean isFluidValid(int tank, @NotNull FluidStack stack) {
            return tank == 0 && !stack.isEmpty() && FluidRegBE.this.canFillFrom(this.side, stack.getFluid());
        }

        /**
         * The facing side is refused for any fluid; other sides fill the tank directly, and the
         * tank's own callback records the change.
         */
        public int fill(FluidStack resource, FluidAction action) {
            return !resource.isEmpty() && FluidRegBE.this.canFillFrom(this.side, resource.getFluid()) ? FluidRegBE.this.fluidTank.fill(resource, action) : 0;
        }

        @NotNull
        public FluidStack drain(FluidStack resource, FluidAction action) {
            return FluidStack.EMPTY;
        }

        @NotNull
        public FluidStack drain(int maxDrain, FluidAction action) {
            return FluidStack.EMPTY;
        }
    }
}

/*
 * Moves fluid between item containers and an 8000 mB internal tank, running on an energy buffer.
 * Each server tick, serverTick first pulls energy from the discharge slot. It then asks
 * processInput, in simulate mode, for a pending transfer: draining the container in slot 0 into
 * the tank is tried before filling the container in slot 1 from the tank. While a transfer exists
 * and energy suffices, progress climbs and energy is spent; at operationLength, operate performs
 * up to operationsPerTick real transfers. setOverclockRates derives timing, energy use, tier and
 * buffer capacity from the upgrade slots. Automation reaches a three-slot item view per side and
 * the tank through LazyOptional capabilities.
 */
package sviluppatore.ic2.core.block.machine;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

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
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;
import net.minecraftforge.fluids.capability.templates.FluidTank;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.block.EnergyBE;
import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.block.invslot.InvSlotUpgrade;
import sviluppatore.ic2.core.energy.EnergyAccess;
import sviluppatore.ic2.core.energy.EnergyBuffer;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.Powered;
import sviluppatore.ic2.core.upgrade.IUpgradableBlock;
import sviluppatore.ic2.core.upgrade.MachineUpgrade;
import sviluppatore.ic2.core.upgrade.UpgradableProperty;

public class FluidBottlerBE extends EnergyBE implements MenuProvider, IWrenchable, IUpgradableBlock {
    /**
     * Internal slot indices. isItemValid refuses every stack for OUTPUT_SLOT, so that slot is only
     * filled through setStackInSlot in addOutputs.
     */
    public static final int DRAIN_INPUT_SLOT = 0;
    public static final int FILL_INPUT_SLOT = 1;
    public static final int DISCHARGE_SLOT = 2;
    public static final int OUTPUT_SLOT = 3;
    public static final int INVENTORY_SIZE = 4;
    public static final int UPGRADE_SLOT_COUNT = 4;
    /**
     * Capacity in millibuckets, eight times FluidType.BUCKET_VOLUME (1000).
     */
    public static final int TANK_CAPACITY = 8000;
    public static final int DEFAULT_ENERGY_CONSUME = 2;
    public static final int DEFAULT_OPERATION_LENGTH = 100;
    public static final int DEFAULT_TIER = 1;
    /**
     * Integer division gives 200. This is both the starting capacity passed to the superclass and
     * the base that setOverclockRates builds the configured capacity on.
     */
    public static final int DEFAULT_ENERGY_STORAGE = 1200 / 6;

    private static final String INVENTORY_TAG = "inventory";
    private static final String UPGRADE_INVENTORY_TAG = "upgrade";
    private static final String FLUID_TANK_TAG = "fluidTank";
    private static final String PROGRESS_TAG = "progress";

    /**
     * The four-slot internal inventory; its isItemValid decides what players and automation may
     * insert.
     */
    protected BottlerInventory inventory = new BottlerInventory();
    protected InvSlotUpgrade upgradeSlot = new InvSlotUpgrade(this, UPGRADE_SLOT_COUNT, this::onUpgradeChanged);
    /**
     * Any change to the tank contents calls m_6596_ on the block entity.
     */
    protected FluidTank fluidTank = new FluidTank(TANK_CAPACITY) {
        @Override
        protected void onContentsChanged() {
            m_6596_();
        }
    };

    /**
     * One fluid handler serves every side, while item access gets a separate handler for up, for
     * down, and for all other sides including a null side.
     */
    protected IFluidHandler fluidHandler = new MachineFluidHandler();
    protected IItemHandler topAutomationInventory = new MachineItemHandler(Direction.UP);
    protected IItemHandler bottomAutomationInventory = new MachineItemHandler(Direction.DOWN);
    protected IItemHandler sideAutomationInventory = new MachineItemHandler(null);

    /**
     * Wrapped once here and handed out by getCapability; invalidateCaps ends them and reviveCaps
     * builds fresh ones.
     */
    protected LazyOptional<IFluidHandler> fluidCapability = LazyOptional.of(() -> this.fluidHandler);
    protected LazyOptional<IItemHandler> topItemCapability = LazyOptional.of(() -> this.topAutomationInventory);
    protected LazyOptional<IItemHandler> bottomItemCapability = LazyOptional.of(() -> this.bottomAutomationInventory);
    protected LazyOptional<IItemHandler> sideItemCapability = LazyOptional.of(() -> this.sideAutomationInventory);

    /**
     * Stored as a short but always read through & 0xFFFF, so it acts as an unsigned count from 0
     * to 65535. For example, a raw value of -1 reads as 65535.
     */
    protected short progress;
    protected int energyConsume = DEFAULT_ENERGY_CONSUME;
    protected int operationLength = DEFAULT_OPERATION_LENGTH;
    /**
     * How many transfers one completed cycle performs, set by setOverclockRates; above 1 only when
     * upgrades make a single transfer take under one tick.
     */
    protected int operationsPerTick = 1;
    /**
     * The capacity the buffer returns to after dischargeItem has grown it to fit a consumable
     * item.
     */
    protected int configuredEnergyCapacity = DEFAULT_ENERGY_STORAGE;

    public FluidBottlerBE(BlockPos pos, BlockState state) {
        super(IC2Registries.FLUID_BOTTLER_BLOCK_ENTITY.get(), pos, state, DEFAULT_ENERGY_STORAGE, DEFAULT_TIER, 0);
        // The machine only takes energy in. Field initializers have already run once super
        // returns, so upgradeSlot exists when setOverclockRates reads it below.
        this.getEnergyComponent().setAccess(EnergyAccess.INPUT);
        this.setOverclockRates();
    }

    /**
     * Reapplies the rates when the block entity is loaded into the level, so the sink tier and
     * capacity follow whatever upgrades are present.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        this.setOverclockRates();
    }

    /**
     * Called once per server tick. Discharging runs first so energy gained from an item is usable
     * in the same tick, and shrinkPhysicalCapacity runs near the end so any buffer growth from a
     * consumable item is undone.
     */
    public void serverTick() {
        boolean changed = this.dischargeItem();
        TransferOperation output = this.getOutput();
        boolean active = false;
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();

        // Energy is spent one tick at a time. If a transfer is possible but the buffer holds less
        // than energyConsume, neither branch runs and the progress made so far is kept.
        if (output != null && buffer.getEnergy() >= this.energyConsume) {
            active = true;
            this.progress++;
            this.useEnergy(this.energyConsume);
            changed = true;
            // With operationLength 100, the hundredth powered tick runs operate and resets
            // progress. If upgrades shorten operationLength below the current progress, the very
            // next powered tick completes the cycle.
            if ((this.progress & 0xFFFF) >= this.operationLength) {
                this.operate(output);
                this.progress = 0;
            }
        } else if (output == null && this.progress != 0) {
            this.progress = 0;
            changed = true;
        }

        // Each MachineUpgrade gets a tick hook; a true return forces m_6596_ even if nothing else
        // changed.
        for (int slot = 0; slot < this.upgradeSlot.getSlots(); slot++) {
            ItemStack stack = this.upgradeSlot.getStackInSlot(slot);
            if (!stack.m_41619_() && stack.m_41720_() instanceof MachineUpgrade upgrade && upgrade.onTick(stack, this)) {
                changed = true;
            }
        }

        this.shrinkPhysicalCapacity();
        this.updateActiveState(active);
        if (changed) {
            this.m_6596_();
        }
    }

    public ItemStackHandler getInventory() {
        return this.inventory;
    }

    public InvSlotUpgrade getUpgradeSlot() {
        return this.upgradeSlot;
    }

    public FluidTank getFluidTank() {
        return this.fluidTank;
    }

    public int getTankAmount() {
        return this.fluidTank.getFluidAmount();
    }

    public Fluid getFluid() {
        return this.fluidTank.isEmpty() ? Fluids.f_76191_ : this.fluidTank.getFluid().getFluid();
    }

    public int getProgress() {
        return this.progress & 0xFFFF;
    }

    public int getOperationLength() {
        return this.operationLength;
    }

    public int getConfiguredEnergyCapacity() {
        return this.configuredEnergyCapacity;
    }

    /**
     * Only previews the next transfer; processInput(true) leaves the tank and inventory untouched.
     */
    @Nullable
    protected TransferOperation getOutput() {
        return this.processInput(true);
    }

    /**
     * Runs up to operationsPerTick transfers. After the first one, each further transfer is
     * re-queried with getOutput, and the loop stops early once nothing more can be done. For each
     * transfer, upgrades may edit the result list in onProcessEnd, processInput(false) then
     * performs the transfer for real, and only after it succeeds are the results put into the
     * output slot.
     */
    protected void operate(TransferOperation output) {
        int operation = 0;
        for (TransferOperation current = output; operation < this.operationsPerTick && current != null; current = this.getOutput(), operation++) {
            List<ItemStack> processResult = new ArrayList<>(1);
            if (!current.output.m_41619_()) {
                processResult.add(current.output.m_41777_());
            }
            for (int slot = 0; slot < this.upgradeSlot.getSlots(); slot++) {
                ItemStack stack = this.upgradeSlot.getStackInSlot(slot);
                if (!stack.m_41619_() && stack.m_41720_() instanceof MachineUpgrade upgrade) {
                    upgrade.onProcessEnd(stack, this, processResult);
                }
            }
            if (this.processInput(false) == null) {
                break;
            }
            this.addOutputs(processResult);
        }
    }

    /**
     * Shared by preview and execution. A drain is tried first; if slot 0 offers no transfer, or
     * its result would not fit the output slot, slot 1 is tried next. Only the output stack is
     * checked against the output slot, because an inPlace result goes back into its own input
     * slot. In execute mode, a failed executeOperation returns null so operate stops.
     */
    @Nullable
    protected TransferOperation processInput(boolean simulate) {
        if (!this.inventory.getStackInSlot(DRAIN_INPUT_SLOT).m_41619_()) {
            TransferOperation output = this.createDrainOperation();
            if (output != null && this.canAddOutput(output.output)) {
                if (!simulate && !this.executeOperation(output)) {
                    return null;
                }
                return output;
            }
        }

        if (!this.inventory.getStackInSlot(FILL_INPUT_SLOT).m_41619_()) {
            TransferOperation output = this.createFillOperation();
            if (output != null && this.canAddOutput(output.output)) {
                if (!simulate && !this.executeOperation(output)) {
                    return null;
                }
                return output;
            }
        }

        return null;
    }

    /**
     * Builds a drain transfer without touching the real input. A one-item copy is drained in
     * simulation up to the tank's free space, and the amount the tank would accept is computed. A
     * second copy is then drained for real to find out which item is left. If that item still
     * holds fluid, it goes back into slot 0 instead of the output slot, which only works when slot
     * 0 holds a single item.
     */
    @Nullable
    protected TransferOperation createDrainOperation() {
        ItemStack input = this.inventory.getStackInSlot(DRAIN_INPUT_SLOT);
        if (input.m_41619_() || this.fluidTank.getSpace() <= 0) {
            return null;
        }

        ItemStack single = input.m_41777_();
        single.m_41764_(1);
        IFluidHandlerItem simulatedHandler = FluidUtil.getFluidHandler(single).resolve().orElse(null);
        if (simulatedHandler == null) {
            return null;
        }

        FluidStack drained = simulatedHandler.drain(this.fluidTank.getSpace(), IFluidHandler.FluidAction.SIMULATE);
        // Refuses a fluid that differs from what the tank already holds, since the tank holds only
        // one fluid.
        if (drained.isEmpty() || drained.getAmount() <= 0 || !this.fluidTank.isEmpty() && !this.fluidTank.getFluid().isFluidEqual(drained)) {
            return null;
        }

        int accepted = this.fluidTank.fill(drained, IFluidHandler.FluidAction.SIMULATE);
        if (accepted <= 0) {
            return null;
        }

        ItemStack operated = single.m_41777_();
        IFluidHandlerItem handler = FluidUtil.getFluidHandler(operated).resolve().orElse(null);
        if (handler == null) {
            return null;
        }

        // Draining exactly the accepted amount must give that amount of the same fluid; containers
        // that can only give a different amount, such as all-or-nothing ones, yield no transfer.
        FluidStack actual = handler.drain(accepted, IFluidHandler.FluidAction.EXECUTE);
        if (actual.isEmpty() || actual.getAmount() != accepted || !actual.isFluidEqual(drained)) {
            return null;
        }

        ItemStack result = handler.getContainer().m_41777_();
        boolean partial = containsFluid(handler);
        // Example: a container holding 3000 mB facing 2000 mB of free space keeps 1000 mB. It must
        // replace the input in place, so a stack of two or more such containers is refused.
        if (partial && input.m_41613_() > 1) {
            return null;
        }

        FluidStack transferred = actual.copy();
        transferred.setAmount(accepted);
        return new TransferOperation(
                TransferMode.DRAIN_TO_TANK,
                transferred,
                partial ? ItemStack.f_41583_ : result,
                partial ? result : ItemStack.f_41583_
        );
    }

    /**
     * Builds a fill transfer. An empty cell needs at least one bucket of a fluid that
     * getFilledCell knows, and turns into a single filled cell in the output slot. Any other
     * container is filled on a one-item copy with up to the whole tank, limited by what the tank
     * holds. The copy is then probed with Integer.MAX_VALUE to see whether it could still take
     * more.
     */
    @Nullable
    protected TransferOperation createFillOperation() {
        ItemStack input = this.inventory.getStackInSlot(FILL_INPUT_SLOT);
        if (input.m_41619_() || this.fluidTank.isEmpty()) {
            return null;
        }

        FluidStack stored = this.fluidTank.getFluid();
        if (input.m_150930_(IC2Registries.EMPTY_CELL.get())) {
            Item filledCell = getFilledCell(stored.getFluid());
            // With 800 mB in the tank, an empty cell waits; at 1000 mB or more, exactly one
            // bucket's worth leaves the tank per cell.
            if (filledCell == null || stored.getAmount() < FluidType.BUCKET_VOLUME) {
                return null;
            }
            return new TransferOperation(
                    TransferMode.FILL_FROM_TANK,
                    new FluidStack(stored.getFluid(), FluidType.BUCKET_VOLUME),
                    new ItemStack(filledCell),
                    ItemStack.f_41583_
            );
        }

        ItemStack single = input.m_41777_();
        single.m_41764_(1);
        IFluidHandlerItem simulatedHandler = FluidUtil.getFluidHandler(single).resolve().orElse(null);
        if (simulatedHandler == null) {
            return null;
        }

        FluidStack available = stored.copy();
        int accepted = simulatedHandler.fill(available, IFluidHandler.FluidAction.SIMULATE);
        if (accepted <= 0) {
            return null;
        }
        // The container may report more than the tank holds, so the amount is capped at the stored
        // amount.
        accepted = Math.min(accepted, stored.getAmount());

        ItemStack operated = single.m_41777_();
        IFluidHandlerItem handler = FluidUtil.getFluidHandler(operated).resolve().orElse(null);
        if (handler == null) {
            return null;
        }

        FluidStack transferred = stored.copy();
        transferred.setAmount(accepted);
        int filled = handler.fill(transferred, IFluidHandler.FluidAction.EXECUTE);
        if (filled != accepted) {
            return null;
        }

        ItemStack result = handler.getContainer().m_41777_();
        FluidStack remainingCapacityProbe = stored.copy();
        remainingCapacityProbe.setAmount(Integer.MAX_VALUE);
        // A container still able to take more counts as partly filled. Example: 800 mB poured into
        // an empty 1000 mB container leaves room for 200, so the container stays in slot 1 for the
        // next cycle.
        boolean partial = handler.fill(remainingCapacityProbe, IFluidHandler.FluidAction.SIMULATE) > 0;
        if (partial && input.m_41613_() > 1) {
            return null;
        }

        return new TransferOperation(
                TransferMode.FILL_FROM_TANK,
                transferred,
                partial ? ItemStack.f_41583_ : result,
                partial ? result : ItemStack.f_41583_
        );
    }

    /**
     * Performs a prepared transfer on the real tank and inventory. The tank step must move exactly
     * the planned amount or nothing further happens. Then the input slot either receives a copy of
     * inPlace, or loses one item when inPlace is f_41583_.
     */
    protected boolean executeOperation(TransferOperation operation) {
        int inputSlot = operation.mode == TransferMode.DRAIN_TO_TANK ? DRAIN_INPUT_SLOT : FILL_INPUT_SLOT;
        ItemStack input = this.inventory.getStackInSlot(inputSlot);
        if (input.m_41619_()) {
            return false;
        }

        if (operation.mode == TransferMode.DRAIN_TO_TANK) {
            int filled = this.fluidTank.fill(operation.fluid, IFluidHandler.FluidAction.EXECUTE);
            if (filled != operation.fluid.getAmount()) {
                return false;
            }
        } else {
            // Draining by FluidStack only removes fluid matching the planned one, so a changed
            // tank fluid makes this step fail.
            FluidStack drained = this.fluidTank.drain(operation.fluid, IFluidHandler.FluidAction.EXECUTE);
            if (drained.isEmpty() || drained.getAmount() != operation.fluid.getAmount()) {
                return false;
            }
        }

        if (!operation.inPlace.m_41619_()) {
            this.inventory.setStackInSlot(inputSlot, operation.inPlace.m_41777_());
        } else {
            this.inventory.extractItem(inputSlot, 1, false);
        }
        return true;
    }

    /**
     * Checks whether a stack fits in the output slot. A stack for which m_41619_ is true always
     * fits, which covers transfers that leave their result in place. An empty slot takes the stack
     * if its count is within both the slot limit and the item's own limit. Otherwise
     * ItemStack.m_150942_ must accept the pair and the counts must add up within the limit; for
     * example, 63 plus 1 fits a limit of 64, while 64 plus 1 does not.
     */
    protected boolean canAddOutput(ItemStack stack) {
        if (stack.m_41619_()) {
            return true;
        }
        ItemStack existing = this.inventory.getStackInSlot(OUTPUT_SLOT);
        if (existing.m_41619_()) {
            return stack.m_41613_() <= Math.min(this.inventory.getSlotLimit(OUTPUT_SLOT), stack.m_41741_());
        }
        if (!ItemStack.m_150942_(existing, stack)) {
            return false;
        }
        int limit = Math.min(this.inventory.getSlotLimit(OUTPUT_SLOT), existing.m_41741_());
        return existing.m_41613_() + stack.m_41613_() <= limit;
    }

    /**
     * Puts a copy of each result stack into the output slot, or adds to a matching stack there,
     * and writes the slot back so its change hook fires. A stack that neither meets an empty slot
     * nor matches the present one is not placed.
     */
    protected void addOutputs(List<ItemStack> outputs) {
        for (ItemStack output : outputs) {
            if (output.m_41619_()) {
                continue;
            }
            ItemStack existing = this.inventory.getStackInSlot(OUTPUT_SLOT);
            if (existing.m_41619_()) {
                this.inventory.setStackInSlot(OUTPUT_SLOT, output.m_41777_());
            } else if (ItemStack.m_150942_(existing, output)) {
                existing.m_41769_(output.m_41613_());
                this.inventory.setStackInSlot(OUTPUT_SLOT, existing);
            }
        }
    }

    /**
     * Insertion check for slot 0: a one-item copy must be able to give up some fluid, in
     * simulation, that matches the tank or meets an empty tank. Free tank space is not considered
     * here; createDrainOperation checks it later.
     */
    protected boolean acceptsDrainContainer(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }

        ItemStack single = stack.m_41777_();
        single.m_41764_(1);
        IFluidHandlerItem handler = FluidUtil.getFluidHandler(single).resolve().orElse(null);
        if (handler == null) {
            return false;
        }

        FluidStack fluid = handler.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE);
        return !fluid.isEmpty() && fluid.getAmount() > 0 && (this.fluidTank.isEmpty() || this.fluidTank.getFluid().isFluidEqual(fluid));
    }

    /**
     * Insertion check for slot 1. Empty cells are accepted while the tank is empty, so they can be
     * loaded ahead, or while the tank's fluid has a cell in getFilledCell. Other containers need
     * free room in some internal tank when the machine's tank is empty; otherwise they must accept
     * some of the stored fluid in simulation.
     */
    protected boolean acceptsFillContainer(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        if (stack.m_150930_(IC2Registries.EMPTY_CELL.get())) {
            return this.fluidTank.isEmpty() || getFilledCell(this.fluidTank.getFluid().getFluid()) != null;
        }

        ItemStack single = stack.m_41777_();
        single.m_41764_(1);
        IFluidHandlerItem handler = FluidUtil.getFluidHandler(single).resolve().orElse(null);
        if (handler == null) {
            return false;
        }
        if (this.fluidTank.isEmpty()) {
            for (int tank = 0; tank < handler.getTanks(); tank++) {
                FluidStack contained = handler.getFluidInTank(tank);
                if (handler.getTankCapacity(tank) > contained.getAmount()) {
                    return true;
                }
            }
            return false;
        }

        FluidStack fluid = this.fluidTank.getFluid().copy();
        fluid.setAmount(Integer.MAX_VALUE);
        return handler.fill(fluid, IFluidHandler.FluidAction.SIMULATE) > 0;
    }

    /**
     * True when any internal tank of the container still holds fluid; used to tell a partly
     * drained container from an empty one.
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
     * Maps a source fluid to the cell item that holds it. Any fluid not listed returns null, which
     * keeps empty cells from being filled with it.
     */
    @Nullable
    protected static Item getFilledCell(Fluid fluid) {
        if (fluid.m_6212_(Fluids.f_76193_)) {
            return IC2Registries.WATER_CELL.get();
        }
        if (fluid.m_6212_(Fluids.f_76195_)) {
            return IC2Registries.LAVA_CELL.get();
        }
        if (fluid.m_6212_(IC2Registries.UU_MATTER_SOURCE.get())) {
            return IC2Registries.UU_MATTER_CELL.get();
        }
        if (fluid.m_6212_(IC2Registries.CONSTRUCTION_FOAM_SOURCE.get())) {
            return IC2Registries.CONSTRUCTION_FOAM_CELL.get();
        }
        if (fluid.m_6212_(IC2Registries.BIOMASS_SOURCE.get())) {
            return IC2Registries.BIOMASS_CELL.get();
        }
        if (fluid.m_6212_(IC2Registries.BIOGAS_SOURCE.get())) {
            return IC2Registries.BIOGAS_CELL.get();
        }
        if (fluid.m_6212_(IC2Registries.COOLANT_SOURCE.get())) {
            return IC2Registries.COOLANT_CELL.get();
        }
        if (fluid.m_6212_(IC2Registries.HOT_COOLANT_SOURCE.get())) {
            return IC2Registries.HOT_COOLANT_CELL.get();
        }
        if (fluid.m_6212_(IC2Registries.PAHOEHOE_LAVA_SOURCE.get())) {
            return IC2Registries.PAHOEHOE_LAVA_CELL.get();
        }
        if (fluid.m_6212_(IC2Registries.DISTILLED_WATER_SOURCE.get())) {
            return IC2Registries.DISTILLED_WATER_CELL.get();
        }
        if (fluid.m_6212_(IC2Registries.SUPERHEATED_STEAM_SOURCE.get())) {
            return IC2Registries.SUPERHEATED_STEAM_CELL.get();
        }
        if (fluid.m_6212_(IC2Registries.STEAM_SOURCE.get())) {
            return IC2Registries.STEAM_CELL.get();
        }
        return null;
    }

    /**
     * Callback given to InvSlotUpgrade; recomputes the rates whenever the upgrade contents change.
     */
    protected void onUpgradeChanged() {
        this.setOverclockRates();
        this.m_6596_();
    }

    /**
     * Recomputes every rate from the upgrades while keeping progress at the same fraction of a
     * cycle. With extraProcessTime 0 and processTimeMultiplier 1, the stack length is 100 * 64 =
     * 6400, ceil(64 / 6400) = 1 operation, and the length is round(6400 / 64) = 100 ticks. With a
     * multiplier of 0.005, the stack length is 32, giving 2 operations and a length of round(32 *
     * 2 / 64) = 1 tick.
     */
    protected void setOverclockRates() {
        double previousProgress = this.operationLength > 0 ? (this.progress & 0xFFFF) / (double) this.operationLength : 0;
        double stackOperationLength = ((double) DEFAULT_OPERATION_LENGTH + this.upgradeSlot.extraProcessTime) * 64.0D * this.upgradeSlot.processTimeMultiplier;
        // A stack length of zero gives an infinite quotient, which Math.min caps at
        // Integer.MAX_VALUE. The length then rounds to 0, and the check below raises it to 1.
        this.operationsPerTick = (int) Math.min(Math.ceil(64.0D / stackOperationLength), Integer.MAX_VALUE);
        this.operationLength = (int) Math.round(stackOperationLength * this.operationsPerTick / 64.0D);
        if (this.operationLength < 1) {
            this.operationLength = 1;
        }

        // Energy per tick and sink tier come from applyModifier. The capacity also adds one full
        // cycle's energy, operationLength * energyConsume (100 * 2 = 200 at the defaults), so a
        // full buffer always covers a whole cycle.
        this.energyConsume = applyModifier(DEFAULT_ENERGY_CONSUME, this.upgradeSlot.extraEnergyDemand, this.upgradeSlot.energyDemandMultiplier);
        int tier = applyModifier(DEFAULT_TIER, this.upgradeSlot.extraTier, 1D);
        int capacity = applyModifier(
                DEFAULT_ENERGY_STORAGE,
                InvSlotUpgrade.saturatedAdd(
                        this.upgradeSlot.extraEnergyStorage,
                        InvSlotUpgrade.saturatedMultiply(this.operationLength, this.energyConsume)
                ),
                this.upgradeSlot.energyStorageMultiplier
        );

        // Rescales progress to the new length. For example, 50 of 100 becomes floor(0.5 * 70 +
        // 0.1) = 35 of 70. The +0.1 stops a product such as 34.9999 from flooring one step short.
        // Negative capacities are raised to 0.
        this.progress = (short) Math.floor(previousProgress * this.operationLength + 0.1);
        this.configuredEnergyCapacity = Math.max(0, capacity);

        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        if (Double.compare(buffer.getCapacity(), this.configuredEnergyCapacity) != 0) {
            buffer.setCapacityPreservingEnergy(this.configuredEnergyCapacity);
        }
        // The energy net is refreshed only when the sink tier actually changes.
        if (this.getEnergyComponent().getSinkTier() != tier) {
            this.getEnergyComponent().setSinkTier(tier);
            this.refreshEnergyNet();
        }
    }

    /**
     * Returns the buffer to the configured capacity once it differs; called after every tick and
     * after each successful energy use.
     */
    protected void shrinkPhysicalCapacity() {
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        if (Double.compare(buffer.getCapacity(), this.configuredEnergyCapacity) != 0) {
            buffer.setCapacityPreservingEnergy(this.configuredEnergyCapacity);
        }
    }

    /**
     * Tops up the buffer from the discharge slot when at least 1 unit is missing. An item whose
     * tier is at most the machine's sink tier is first asked, through the Forge energy capability,
     * for up to the missing amount, with the request capped at Integer.MAX_VALUE. Only if that
     * gives nothing does the consumable path run. It adds the item's full value even when that
     * exceeds what is missing.
     */
    protected boolean dischargeItem() {
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        double demanded = this.configuredEnergyCapacity - buffer.getEnergy();
        if (demanded < 1D) {
            return false;
        }

        ItemStack stack = this.inventory.getStackInSlot(DISCHARGE_SLOT);
        if (stack.m_41619_()) {
            return false;
        }

        int machineTier = this.getEnergyComponent().getSinkTier();
        // Items that are not Powered report the machine's own tier here, so they always pass this
        // check.
        if (getEnergyTier(stack, machineTier) <= machineTier) {
            IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
            if (storage != null && storage.canExtract()) {
                int request = demanded >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) demanded;
                int extracted = storage.extractEnergy(request, false);
                if (extracted > 0) {
                    buffer.addEnergy(extracted);
                    return true;
                }
            }
        }

        int consumableEnergy = getConsumableEnergyValue(stack);
        if (consumableEnergy <= 0) {
            return false;
        }

        // Temporarily grow the buffer so the whole item value fits; it is shrunk back later.
        double targetEnergy = buffer.getEnergy() + consumableEnergy;
        // Example: capacity 400 with 350 stored and a 1200-unit item gives a target of 1550, so
        // capacity becomes 1550 until shrinkPhysicalCapacity runs.
        if (targetEnergy > buffer.getCapacity()) {
            buffer.setCapacity(targetEnergy);
        }
        // The slot's own stack is changed and then written back through setStackInSlot, so
        // onContentsChanged fires.
        stack.m_41774_(1);
        if (stack.m_41619_()) {
            this.inventory.setStackInSlot(DISCHARGE_SLOT, ItemStack.f_41583_);
        } else {
            this.inventory.setStackInSlot(DISCHARGE_SLOT, stack);
        }
        buffer.addEnergy(consumableEnergy);
        return true;
    }

    /**
     * Fixed energy values for items that are used up on discharge; zero for any other item, which
     * leaves it to the capability check in isItemValid.
     */
    protected static int getConsumableEnergyValue(ItemStack stack) {
        if (stack.m_150930_(IC2Registries.SINGLE_USE_BATTERY.get())) {
            return 1200;
        }
        if (stack.m_150930_(Items.f_42451_)) {
            return 800;
        }
        if (stack.m_150930_(IC2Registries.ENERGIUM_DUST.get())) {
            return 16000;
        }
        return 0;
    }

    /**
     * Returns the tier of a Powered item, or the given fallback for any other item.
     */
    protected static int getEnergyTier(ItemStack stack, int fallbackTier) {
        if (stack.m_41720_() instanceof Powered item) {
            return item.getEnergyTier(stack);
        }
        return fallbackTier;
    }

    /**
     * Changes the ACTIVE block property only when the block has it and its value differs, so an
     * unchanged state causes no block update. The update is sent with Block.UPDATE_CLIENTS.
     */
    protected void updateActiveState(boolean active) {
        Level level = this.m_58904_();
        if (level == null) {
            return;
        }

        BlockState state = this.m_58900_();
        if (state.m_61138_(FluidBottlerBlock.ACTIVE) && state.m_61143_(FluidBottlerBlock.ACTIVE) != active) {
            level.m_7731_(this.m_58899_(), state.m_61124_(FluidBottlerBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * NORTH is the fallback when the block state has no FACING property.
     */
    protected Direction getFacingDirection() {
        BlockState state = this.m_58900_();
        return state.m_61138_(FluidBottlerBlock.FACING) ? state.m_61143_(FluidBottlerBlock.FACING) : Direction.NORTH;
    }

    /**
     * Spawns every non-empty internal and upgrade stack at the block's position and clears each
     * slot afterwards, so those stacks cannot be spawned a second time.
     */
    public void dropInventory(Level level) {
        for (int slot = 0; slot < this.inventory.getSlots(); slot++) {
            ItemStack stack = this.inventory.getStackInSlot(slot);
            if (!stack.m_41619_()) {
                Containers.m_18992_(level, this.m_58899_().m_123341_(), this.m_58899_().m_123342_(), this.m_58899_().m_123343_(), stack);
                this.inventory.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }
        for (int slot = 0; slot < this.upgradeSlot.getSlots(); slot++) {
            ItemStack stack = this.upgradeSlot.getStackInSlot(slot);
            if (!stack.m_41619_()) {
                Containers.m_18992_(level, this.m_58899_().m_123341_(), this.m_58899_().m_123342_(), this.m_58899_().m_123343_(), stack);
                this.upgradeSlot.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("block.ic2.fluidbottler");
    }

    /**
     * Builds a FluidBottlerMu bound to this block entity for the opening player.
     */
    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new FluidBottlerMu(containerId, playerInventory, this);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        // Lift the capacity limit so the saved energy loads in full before the rates are reapplied.
        this.getEnergyComponent().getBuffer().setCapacity(Integer.MAX_VALUE);
        super.m_142466_(tag);
        // Each section is read only when present as a compound tag; a missing section leaves the
        // current contents in place.
        if (tag.m_128425_(INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            this.inventory.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
        }
        if (tag.m_128425_(UPGRADE_INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            this.upgradeSlot.deserializeNBT(tag.m_128469_(UPGRADE_INVENTORY_TAG));
        }
        if (tag.m_128425_(FLUID_TANK_TAG, Tag.TAG_COMPOUND)) {
            this.fluidTank.readFromNBT(tag.m_128469_(FLUID_TANK_TAG));
        }
        // Rates are reapplied after the upgrades are loaded, then the saved progress (already in
        // their units). This also restores the configured capacity lifted above.
        this.setOverclockRates();
        this.progress = tag.m_128448_(PROGRESS_TAG);
    }

    /**
     * Writes the keys that m_142466_ reads back, with progress stored as its raw short.
     */
    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128376_(PROGRESS_TAG, this.progress);
        tag.m_128365_(INVENTORY_TAG, this.inventory.serializeNBT());
        tag.m_128365_(UPGRADE_INVENTORY_TAG, this.upgradeSlot.serializeNBT());
        tag.m_128365_(FLUID_TANK_TAG, this.fluidTank.writeToNBT(new CompoundTag()));
    }

    /**
     * The fluid handler is returned for any side. Item access depends on the side: up and down get
     * their own handlers, and every other side, including null, gets the side handler.
     */
    @NotNull
    @Override
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        if (capability == ForgeCapabilities.FLUID_HANDLER) {
            return this.fluidCapability.cast();
        }
        if (capability == ForgeCapabilities.ITEM_HANDLER) {
            if (side == Direction.UP) {
                return this.topItemCapability.cast();
            }
            if (side == Direction.DOWN) {
                return this.bottomItemCapability.cast();
            }
            return this.sideItemCapability.cast();
        }
        return super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        this.fluidCapability.invalidate();
        this.topItemCapability.invalidate();
        this.bottomItemCapability.invalidate();
        this.sideItemCapability.invalidate();
    }

    /**
     * Invalidated LazyOptionals cannot be reused, so fresh ones are built around the same
     * handlers.
     */
    @Override
    public void reviveCaps() {
        super.reviveCaps();
        this.fluidCapability = LazyOptional.of(() -> this.fluidHandler);
        this.topItemCapability = LazyOptional.of(() -> this.topAutomationInventory);
        this.bottomItemCapability = LazyOptional.of(() -> this.bottomAutomationInventory);
        this.sideItemCapability = LazyOptional.of(() -> this.sideAutomationInventory);
    }

    @Override
    public double getEnergy() {
        return this.getEnergyComponent().getBuffer().getEnergy();
    }

    /**
     * After a successful draw the stored energy is lower, so a buffer grown by dischargeItem may
     * shrink back to the configured capacity right away.
     */
    @Override
    public boolean useEnergy(double amount) {
        boolean result = this.getEnergyComponent().getBuffer().useEnergy(amount);
        if (result) {
            this.shrinkPhysicalCapacity();
        }
        return result;
    }

    @Override
    public Set<UpgradableProperty> getUpgradableProperties() {
        return EnumSet.of(
                UpgradableProperty.Processing,
                UpgradableProperty.Transformer,
                UpgradableProperty.EnergyStorage,
                UpgradableProperty.ItemConsuming,
                UpgradableProperty.ItemProducing,
                UpgradableProperty.FluidConsuming,
                UpgradableProperty.FluidProducing
        );
    }

    /**
     * Wrenches cannot set the facing, although setFacing below still changes it when called
     * directly.
     */
    @Override
    public boolean wrenchCanSetFacing(Player player, int side) {
        return false;
    }

    @Override
    public short getFacing() {
        return (short) this.getFacingDirection().m_122411_();
    }

    /**
     * Writes a new FACING value only when the block state has the property and the direction
     * differs, and sends the update with Block.UPDATE_ALL.
     */
    @Override
    public void setFacing(short side) {
        Direction direction = Direction.m_122376_(side);
        Level level = this.m_58904_();
        if (level == null) {
            return;
        }

        BlockState state = this.m_58900_();
        if (state.m_61138_(FluidBottlerBlock.FACING) && state.m_61143_(FluidBottlerBlock.FACING) != direction) {
            level.m_7731_(this.m_58899_(), state.m_61124_(FluidBottlerBlock.FACING, direction), Block.UPDATE_ALL);
            this.m_6596_();
        }
    }

    @Override
    public boolean wrenchCanRemove(Player player) {
        return true;
    }

    @Override
    public float getWrenchDropRate() {
        return 0.85F;
    }

    @Override
    public ItemStack getWrenchDrop(Player player) {
        return new ItemStack(IC2Registries.FLUID_BOTTLER_ITEM.get());
    }

    /**
     * Computes (base + extra) * multiplier, rounded and capped at Integer.MAX_VALUE. For example,
     * base 2, extra 0 and multiplier 1.6 give round(3.2) = 3. Results are not clamped from below;
     * the capacity is clamped by its caller.
     */
    protected static int applyModifier(int base, int extra, double multiplier) {
        double result = Math.round(((double) base + extra) * multiplier);
        return result > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) result;
    }

    protected class BottlerInventory extends ItemStackHandler {
        protected BottlerInventory() {
            super(INVENTORY_SIZE);
        }

        /**
         * Slot rules for insertion. Discharge accepts any consumable item. Otherwise an item needs
         * a tier no higher than the machine's and an energy capability that would give energy in
         * simulation. The output slot and any other index refuse everything.
         */
        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            if (slot == DRAIN_INPUT_SLOT) {
                return acceptsDrainContainer(stack);
            }
            if (slot == FILL_INPUT_SLOT) {
                return acceptsFillContainer(stack);
            }
            if (slot == DISCHARGE_SLOT) {
                if (getConsumableEnergyValue(stack) > 0) {
                    return true;
                }
                int tier = getEnergyComponent().getSinkTier();
                if (getEnergyTier(stack, tier) > tier) {
                    return false;
                }
                IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
                return storage != null && storage.extractEnergy(Integer.MAX_VALUE, true) > 0;
            }
            return false;
        }

        /**
         * Every slot change calls m_6596_ on the outer block entity.
         */
        @Override
        protected void onContentsChanged(int slot) {
            FluidBottlerBE.this.m_6596_();
        }
    }

    protected enum TransferMode {
        DRAIN_TO_TANK,
        FILL_FROM_TANK
    }

    /**
     * One planned transfer. fluid is the exact amount to move. output goes to the output slot,
     * while inPlace, when set, replaces the input item. Container transfers set one of the two to
     * f_41583_, depending on whether the container is only partly done.
     */
    protected static class TransferOperation {
        protected TransferMode mode;
        protected FluidStack fluid;
        protected ItemStack output;
        protected ItemStack inPlace;

        protected TransferOperation(TransferMode mode, FluidStack fluid, ItemStack output, ItemStack inPlace) {
            this.mode = mode;
            this.fluid = fluid;
            this.output = output;
            this.inPlace = inPlace;
        }
    }

    /**
     * Exposes the tank as a single tank of TANK_CAPACITY. Empty requests are answered with 0 or
     * FluidStack.EMPTY before reaching the tank, and getFluidInTank hands out a copy of the tank's
     * fluid.
     */
    protected class MachineFluidHandler implements IFluidHandler {
        @Override
        public int getTanks() {
            return 1;
        }

        @NotNull
        @Override
        public FluidStack getFluidInTank(int tank) {
            return tank == 0 ? FluidBottlerBE.this.fluidTank.getFluid().copy() : FluidStack.EMPTY;
        }

        @Override
        public int getTankCapacity(int tank) {
            return tank == 0 ? TANK_CAPACITY : 0;
        }

        @Override
        public boolean isFluidValid(int tank, @NotNull FluidStack stack) {
            // Any non-empty fluid is reported valid, but fill still leaves it to the tank, which
            // refuses a fluid differing from the one it holds.
            return tank == 0 && !stack.isEmpty();
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            return resource.isEmpty() ? 0 : FluidBottlerBE.this.fluidTank.fill(resource, action);
        }

        @NotNull
        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            return resource.isEmpty() ? FluidStack.EMPTY : FluidBottlerBE.this.fluidTank.drain(resource, action);
        }

        @NotNull
        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            return maxDrain <= 0 ? FluidStack.EMPTY : FluidBottlerBE.this.fluidTank.drain(maxDrain, action);
        }
    }

    /**
     * Automation view with three slots: 0 and 1 map to the two input slots and 2 maps to the
     * output slot, so the discharge slot is unreachable. Items go only into the inputs and come
     * out only from the output.
     */
    protected class MachineItemHandler implements IItemHandler {
        private static final int EXTERNAL_DRAIN_INPUT_SLOT = 0;
        private static final int EXTERNAL_FILL_INPUT_SLOT = 1;
        private static final int EXTERNAL_OUTPUT_SLOT = 2;
        private static final int EXTERNAL_SLOT_COUNT = 3;

        /**
         * The side this view serves: up, down, or null for every other side.
         */
        @Nullable
        protected Direction side;

        protected MachineItemHandler(@Nullable Direction side) {
            this.side = side;
        }

        @Override
        public int getSlots() {
            return EXTERNAL_SLOT_COUNT;
        }

        @NotNull
        @Override
        public ItemStack getStackInSlot(int slot) {
            return FluidBottlerBE.this.inventory.getStackInSlot(this.toInternalSlot(slot));
        }

        /**
         * An item valid for both inputs, such as a container partly holding the tank's fluid, is
         * sent to the drain slot from above and to the fill slot from below. From the sides it may
         * enter either slot. An item refused by a slot is returned whole.
         */
        @NotNull
        @Override
        public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            boolean drainValid = FluidBottlerBE.this.inventory.isItemValid(DRAIN_INPUT_SLOT, stack);
            boolean fillValid = FluidBottlerBE.this.inventory.isItemValid(FILL_INPUT_SLOT, stack);

            if (slot == EXTERNAL_DRAIN_INPUT_SLOT) {
                if (drainValid && (this.side != Direction.DOWN || !fillValid)) {
                    return FluidBottlerBE.this.inventory.insertItem(DRAIN_INPUT_SLOT, stack, simulate);
                }
                return stack;
            }
            if (slot == EXTERNAL_FILL_INPUT_SLOT) {
                if (fillValid && (this.side != Direction.UP || !drainValid)) {
                    return FluidBottlerBE.this.inventory.insertItem(FILL_INPUT_SLOT, stack, simulate);
                }
                return stack;
            }
            return stack;
        }

        @NotNull
        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            if (slot == EXTERNAL_OUTPUT_SLOT) {
                return FluidBottlerBE.this.inventory.extractItem(OUTPUT_SLOT, amount, simulate);
            }
            return ItemStack.f_41583_;
        }

        /**
         * The limit of the mapped internal slot.
         */
        @Override
        public int getSlotLimit(int slot) {
            return FluidBottlerBE.this.inventory.getSlotLimit(this.toInternalSlot(slot));
        }

        /**
         * Applies the same side rules as insertItem, so simulation and insertion agree.
         */
        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            boolean drainValid = FluidBottlerBE.this.inventory.isItemValid(DRAIN_INPUT_SLOT, stack);
            boolean fillValid = FluidBottlerBE.this.inventory.isItemValid(FILL_INPUT_SLOT, stack);
            if (slot == EXTERNAL_DRAIN_INPUT_SLOT) {
                return drainValid && (this.side != Direction.DOWN || !fillValid);
            }
            if (slot == EXTERNAL_FILL_INPUT_SLOT) {
                return fillValid && (this.side != Direction.UP || !drainValid);
            }
            return false;
        }

        /**
         * Out-of-range indices fall back to the drain input slot.
         */
        protected int toInternalSlot(int slot) {
            return switch (slot) {
                case EXTERNAL_DRAIN_INPUT_SLOT -> DRAIN_INPUT_SLOT;
                case EXTERNAL_FILL_INPUT_SLOT -> FILL_INPUT_SLOT;
                case EXTERNAL_OUTPUT_SLOT -> OUTPUT_SLOT;
                default -> DRAIN_INPUT_SLOT;
            };
        }
    }
}

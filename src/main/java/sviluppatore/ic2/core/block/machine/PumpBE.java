/*
 * Runs a pump machine that fills an 8,000-unit fluid tank one operation at a time, paying for each
 * operation with energy from an input-only buffer. The fluid comes from the liquid position
 * reported by an adjacent MinerBE, or else from a fluid-handler block entity or a fluid source
 * found through PumpFlow in front of the pump. Each serverTick first discharges an item into the
 * buffer, then advances progress or pumps, moves tank fluid into a container toward the output
 * slot, ticks upgrades, restores the buffer capacity and syncs the ACTIVE block state.
 * setOverclockRates derives operation length, energy per tick, sink tier and buffer capacity from
 * the upgrade slot, and is rerun on construction, load, NBT read and every upgrade change.
 * Automation reaches the items through side-dependent MachineItemHandler views and reaches the
 * tank through a drain-only MachineFluidHandler.
 */
package sviluppatore.ic2.core.block.machine;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.BiConsumer;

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
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.fluids.IFluidBlock;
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
import sviluppatore.ic2.core.network.IC2Network;
import sviluppatore.ic2.core.upgrade.IUpgradableBlock;
import sviluppatore.ic2.core.upgrade.MachineUpgrade;
import sviluppatore.ic2.core.upgrade.UpgradableProperty;
import sviluppatore.ic2.core.util.PumpFlow;

/**
 * Block entity that ties together the internal inventory, the upgrade slot, the fluid tank and the
 * inherited energy component, and exposes them to menus, wrenches and Forge capabilities.
 */
public class PumpBE extends EnergyBE implements MenuProvider, IWrenchable, IUpgradableBlock {
    /**
     * Event ids sent by updateActiveState and read back in m_7531_, where EVENT_START becomes true
     * and EVENT_STOP becomes false for clientEventHandler.
     */
    public static final int EVENT_START = 0;
    public static final int EVENT_STOP = 1;

    @Nullable
    protected static BiConsumer<PumpBE, Boolean> clientEventHandler;

    public static void setClientEventHandler(@Nullable BiConsumer<PumpBE, Boolean> handler) {
        clientEventHandler = handler;
    }

    /**
     * Internal slot indices. OUTPUT_SLOT is filled only through setStackInSlot in addOutput,
     * because PumpInventory.isItemValid rejects every insertion into it.
     */
    public static final int DISCHARGE_SLOT = 0;
    public static final int CHARGE_SLOT = 1;
    public static final int CONTAINER_SLOT = 2;
    public static final int OUTPUT_SLOT = 3;
    public static final int INVENTORY_SIZE = 4;
    public static final int UPGRADE_SLOT_COUNT = 4;

    /**
     * Eight buckets at FluidType.BUCKET_VOLUME of 1,000, so world pumping, which needs a full
     * bucket of free space, stops once more than 7,000 is stored.
     */
    public static final int TANK_CAPACITY = 8_000;

    /**
     * Base values that setOverclockRates combines with the upgrade slot's extras and multipliers
     * to produce the live fields below.
     */
    public static final int DEFAULT_ENERGY_CONSUME = 1;
    public static final int DEFAULT_OPERATION_LENGTH = 20;
    public static final int DEFAULT_TIER = 2;
    public static final int DEFAULT_ENERGY_STORAGE = 20;

    private static final String INVENTORY_TAG = "inventory";
    private static final String UPGRADE_INVENTORY_TAG = "upgrade";
    private static final String FLUID_TANK_TAG = "fluidTank";

    private static final String PROGRESS_TAG = "progress";

    /**
     * Candidate neighbours for an attached MinerBE, checked in this order; the first match wins
     * and UP is never checked.
     */
    private static final Direction[] MINER_SEARCH_DIRECTIONS = {Direction.WEST, Direction.EAST, Direction.DOWN, Direction.NORTH, Direction.SOUTH};

    protected PumpInventory inventory = new PumpInventory();
    protected InvSlotUpgrade upgradeSlot = new InvSlotUpgrade(this, UPGRADE_SLOT_COUNT, this::onUpgradeChanged);
    /**
     * Every tank change calls m_6596_ on the pump, so fills in operate and drains through the
     * fluid handler need no extra call.
     */
    protected FluidTank fluidTank = new FluidTank(TANK_CAPACITY) {
        @Override
        protected void onContentsChanged() {
            PumpBE.this.m_6596_();
        }
    };

    /**
     * Drain-only view of fluidTank handed out for every side.
     */
    protected IFluidHandler fluidHandler = new MachineFluidHandler();
    /**
     * Four views that differ only in their side. getCapability sends every horizontal side to the
     * NORTH instance, and the null-side view ignores the side preferences in canInsert and
     * canExtract.
     */
    protected IItemHandler topAutomationInventory = new MachineItemHandler(Direction.UP);
    protected IItemHandler bottomAutomationInventory = new MachineItemHandler(Direction.DOWN);
    protected IItemHandler sideAutomationInventory = new MachineItemHandler(Direction.NORTH);
    protected IItemHandler combinedAutomationInventory = new MachineItemHandler(null);

    /**
     * Capability wrappers are invalidated in invalidateCaps and rebuilt around the same handlers
     * in reviveCaps.
     */
    protected LazyOptional<IItemHandler> topItemCapability = LazyOptional.of(() -> topAutomationInventory);
    protected LazyOptional<IItemHandler> bottomItemCapability = LazyOptional.of(() -> bottomAutomationInventory);
    protected LazyOptional<IItemHandler> sideItemCapability = LazyOptional.of(() -> sideAutomationInventory);
    protected LazyOptional<IItemHandler> combinedItemCapability = LazyOptional.of(() -> combinedAutomationInventory);
    protected LazyOptional<IFluidHandler> fluidCapability = LazyOptional.of(() -> fluidHandler);

    @Nullable
    protected MinerBE miner;

    // Stored as a short; read back as unsigned via & 0xFFFF.
    protected short progress;

    /**
     * Derived by setOverclockRates. configuredEnergyCapacity is the capacity the buffer returns to
     * after dischargeItem has temporarily enlarged it.
     */
    protected int energyConsume = DEFAULT_ENERGY_CONSUME;
    protected int operationLength = DEFAULT_OPERATION_LENGTH;
    protected int operationsPerTick = 1;
    protected int configuredEnergyCapacity = DEFAULT_ENERGY_STORAGE;

    /**
     * The superclass builds the energy component with a capacity of 20 and tier 2.
     * setOverclockRates then immediately resizes it to the value derived from the still-empty
     * upgrade slot.
     */
    public PumpBE(BlockPos pos, BlockState state) {
        super(IC2Registries.PUMP_BLOCK_ENTITY.get(), pos, state, DEFAULT_ENERGY_STORAGE, DEFAULT_TIER, 0);
        getEnergyComponent().setAccess(EnergyAccess.INPUT);
        setOverclockRates();
    }

    /**
     * On the client, replays the current ACTIVE state to clientEventHandler so effects match a
     * chunk that loads while the pump is already running. It also drops any cached miner and
     * recomputes rates.
     */
    @Override
    public void onLoad() {
        super.onLoad();

        Level level = this.m_58904_();
        if (level != null && level.f_46443_ && clientEventHandler != null && this.m_58900_().m_61138_(PumpBlock.ACTIVE)) {
            clientEventHandler.accept(this, this.m_58900_().m_61143_(PumpBlock.ACTIVE));
        }

        miner = null;
        setOverclockRates();
    }

    /**
     * Moves one tick of work forward. m_6596_ is called at most once, at the end, and only if some
     * step reported a change.
     */
    public void serverTick() {
        // Discharging runs first, so energy gained from the item this tick already counts toward
        // the threshold below.
        boolean changed = dischargeItem();
        boolean active = false;

        EnergyBuffer buffer = getEnergyComponent().getBuffer();
        // Needs the energy of a whole operation, not of one tick; with defaults that is 1 × 20 =
        // 20. canOperate also simulates the pump each tick, so if no fluid is reachable or the
        // tank cannot accept it, progress pauses but is not reset.
        if (canOperate() && buffer.getEnergy() >= energyConsume * operationLength) {
            active = true;

            // Defaults trace: progress counts up over 20 ticks using 1 energy each, and on the
            // 21st tick it resets to 0 and operate(false) pumps without using energy. One cycle
            // therefore takes operationLength + 1 ticks.
            if ((progress & 0xFFFF) < operationLength) {
                progress++;
                useEnergy(energyConsume);
                changed = true;
            } else {
                progress = 0;
                operate(false);
                changed = true;
            }
        }

        // Container filling runs whether or not the pump is active, so a full tank can still be
        // emptied into cells without power.
        if (transferContainerFromTank()) {
            changed = true;
        }

        // An upgrade whose onTick returns true counts as a change for the m_6596_ call below.
        for (int slot = 0; slot < upgradeSlot.getSlots(); slot++) {
            ItemStack stack = upgradeSlot.getStackInSlot(slot);
            if (!stack.m_41619_() && stack.m_41720_() instanceof MachineUpgrade upgrade && upgrade.onTick(stack, this)) {
                changed = true;
            }
        }

        // Returns the buffer to its configured capacity after dischargeItem may have raised it for
        // a consumable.
        shrinkPhysicalCapacity();
        updateActiveState(active);

        if (changed) {
            m_6596_();
        }
    }

    public ItemStackHandler getInventory() {
        return inventory;
    }

    public InvSlotUpgrade getUpgradeSlot() {
        return upgradeSlot;
    }

    public FluidTank getFluidTank() {
        return fluidTank;
    }

    /**
     * Unsigned view of the short counter, so values from 32,768 up to 65,535 do not read as
     * negative.
     */
    public int getProgress() {
        return progress & 0xFFFF;
    }

    public int getOperationLength() {
        return operationLength;
    }

    public int getEnergyConsume() {
        return energyConsume;
    }

    public int getConfiguredEnergyCapacity() {
        return configuredEnergyCapacity;
    }

    /**
     * A dry run of operate. As a side effect it still refreshes the miner cache.
     */
    public boolean canOperate() {
        return operate(true);
    }

    /**
     * Returns true only if some fluid was obtained and the tank accepts at least part of it. With
     * simulate true, neither the world nor the tank is changed.
     */
    public boolean operate(boolean simulate) {
        Level level = this.m_58904_();
        if (level == null) {
            return false;
        }

        if (miner == null || miner.m_58901_()) {
            miner = null;
            for (Direction direction : MINER_SEARCH_DIRECTIONS) {
                BlockEntity blockEntity = level.m_7702_(this.m_58899_().m_121945_(direction));
                if (blockEntity instanceof MinerBE foundMiner) {
                    miner = foundMiner;
                    break;
                }
            }
        }

        FluidStack liquid = FluidStack.EMPTY;
        // While a miner is attached, the facing block is never tried, even when the miner cannot
        // provide liquid.
        if (miner != null) {
            if (miner.canProvideLiquid()) {
                BlockPos liquidPos = miner.getLiquidPos();
                liquid = pump(liquidPos.m_123341_(), liquidPos.m_123342_(), liquidPos.m_123343_(), simulate, miner);
            }
        } else {
            BlockPos target = this.m_58899_().m_121945_(getFacingDirection());
            liquid = pump(target.m_123341_(), target.m_123342_(), target.m_123343_(), simulate, null);
        }

        // A simulated fill of 0 also covers a tank that holds a different fluid, so a tank holding
        // water rejects lava and the operation fails.
        if (liquid.isEmpty() || fluidTank.fill(liquid, IFluidHandler.FluidAction.SIMULATE) <= 0) {
            return false;
        }

        if (!simulate) {
            fluidTank.fill(liquid, IFluidHandler.FluidAction.EXECUTE);
        }
        return true;
    }

    /**
     * Draws at most one bucket, either from a neighbouring fluid handler or from a world fluid
     * source found through PumpFlow, and returns what was drawn or EMPTY.
     */
    public FluidStack pump(int x, int y, int z, boolean simulate, @Nullable MinerBE miner) {
        Level level = this.m_58904_();
        if (level == null) {
            return FluidStack.EMPTY;
        }

        int freeSpace = fluidTank.getCapacity() - fluidTank.getFluidAmount();
        BlockPos target = new BlockPos(x, y, z);

        // The handler route is used only without a miner. The side passed in is the opposite of
        // the pump's facing, which is the target's face that touches the pump.
        if (miner == null && freeSpace > 0) {
            BlockEntity blockEntity = level.m_7702_(target);
            if (blockEntity != null) {
                IFluidHandler handler = blockEntity.getCapability(ForgeCapabilities.FLUID_HANDLER, getFacingDirection().m_122424_()).resolve().orElse(null);
                if (handler != null) {
                    // Takes no more than the free space, so it always fits; for example, with
                    // 7,500 stored it requests 500.
                    int requested = Math.min(freeSpace, FluidType.BUCKET_VOLUME);
                    FluidStack preview = handler.drain(requested, IFluidHandler.FluidAction.SIMULATE);
                    // An empty preview does not return here, so control falls through to the
                    // world-source search at the same target.
                    if (!preview.isEmpty()) {
                        if (simulate) {
                            return preview;
                        }
                        return handler.drain(requested, IFluidHandler.FluidAction.EXECUTE);
                    }
                }
            }
        }

        // The world route takes whole buckets only; with 7,500 stored, the free space of 500 stops
        // it here.
        if (freeSpace < FluidType.BUCKET_VOLUME) {
            return FluidStack.EMPTY;
        }

        BlockPos source = PumpFlow.searchFluidSource(level, target);
        if (source == null) {
            return FluidStack.EMPTY;
        }

        BlockState state = level.m_8055_(source);
        // Forge fluid blocks decide their own drained amount through canDrain and drain.
        if (state.m_60734_() instanceof IFluidBlock fluidBlock) {
            if (!fluidBlock.canDrain(level, source)) {
                return FluidStack.EMPTY;
            }
            return fluidBlock.drain(level, source, simulate ? IFluidHandler.FluidAction.SIMULATE : IFluidHandler.FluidAction.EXECUTE);
        }

        // Vanilla liquids are taken only when the state has f_54688_ equal to 0. The fluid state
        // is also rejected when m_76178_ is true or m_76170_ is false.
        if (state.m_60734_() instanceof LiquidBlock && state.m_61138_(LiquidBlock.f_54688_) && state.m_61143_(LiquidBlock.f_54688_) == 0) {
            FluidState fluidState = state.m_60819_();
            if (fluidState.m_76178_() || !fluidState.m_76170_()) {
                return FluidStack.EMPTY;
            }

            FluidStack result = new FluidStack(fluidState.m_76152_(), FluidType.BUCKET_VOLUME);
            if (!simulate) {
                // removeBlock would put the fluid's own block back: a source block is set to air.
                level.m_7731_(source, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), Block.UPDATE_ALL);
            }
            return result;
        }

        return FluidStack.EMPTY;
    }

    /**
     * Simulates first so nothing is drained or consumed when the output slot cannot take the
     * result, then executes.
     */
    protected boolean transferContainerFromTank() {
        ContainerOperation simulated = fillContainerFromTank(true);
        if (simulated == null || !canAddOutput(simulated.output)) {
            return false;
        }

        ContainerOperation result = fillContainerFromTank(false);
        if (result == null) {
            return false;
        }

        // An empty output means a partly filled container stayed in the container slot, and that
        // still counts as a change.
        if (!result.output.m_41619_()) {
            addOutput(result.output);
        }
        return true;
    }

    @Nullable
    protected ContainerOperation fillContainerFromTank(boolean simulate) {
        ItemStack source = inventory.getStackInSlot(CONTAINER_SLOT);
        if (source.m_41619_() || fluidTank.isEmpty()) {
            return null;
        }

        FluidStack available = fluidTank.getFluid();
        // Empty cells need at least a full bucket of a fluid that getFilledCell maps, and they
        // take exactly one bucket per call.
        if (source.m_150930_(IC2Registries.EMPTY_CELL.get())) {
            Item filledCell = getFilledCell(available.getFluid());
            if (filledCell == null || available.getAmount() < FluidType.BUCKET_VOLUME) {
                return null;
            }

            if (!simulate) {
                FluidStack drained = fluidTank.drain(FluidType.BUCKET_VOLUME, IFluidHandler.FluidAction.EXECUTE);
                // If the tank gives back less than a bucket, the cell is not consumed.
                if (drained.getAmount() != FluidType.BUCKET_VOLUME) {
                    return null;
                }

                inventory.extractItem(CONTAINER_SLOT, 1, false);
            }

            return new ContainerOperation(new ItemStack(filledCell));
        }

        // Fill a single-item copy so the real stack is only touched when executing.
        ItemStack single = source.m_41777_();
        single.m_41764_(1);
        IFluidHandlerItem handler = single.getCapability(ForgeCapabilities.FLUID_HANDLER_ITEM).resolve().orElse(null);
        if (handler == null || handler.getTanks() <= 0) {
            return null;
        }

        // This fills only the one-item copy, not the tank, and yields the amount the container can
        // take.
        int accepted = handler.fill(available.copy(), IFluidHandler.FluidAction.EXECUTE);
        if (accepted <= 0) {
            return null;
        }

        ItemStack resultContainer = handler.getContainer().m_41777_();
        boolean full = isContainerFull(handler);
        // A partly filled result replaces the whole container slot, so this is allowed only when
        // the slot holds a single item. For example, two containers that each accept 500 of 1,000
        // give null here.
        if (!full && source.m_41613_() > 1) {
            return null;
        }

        if (!simulate) {
            FluidStack drained = fluidTank.drain(accepted, IFluidHandler.FluidAction.EXECUTE);
            if (drained.getAmount() != accepted) {
                return null;
            }

            // A full container leaves the slot and goes to the output slot. A partial one replaces
            // the slot contents, so it can keep filling on later ticks.
            if (full) {
                inventory.extractItem(CONTAINER_SLOT, 1, false);
            } else {
                inventory.setStackInSlot(CONTAINER_SLOT, resultContainer);
                resultContainer = ItemStack.f_41583_;
            }
        } else if (!full) {
            resultContainer = ItemStack.f_41583_;
        }

        return new ContainerOperation(resultContainer);
    }

    /**
     * Tanks with zero capacity are skipped, so a handler whose tanks all report zero capacity
     * counts as full.
     */
    protected static boolean isContainerFull(IFluidHandlerItem handler) {
        for (int tank = 0; tank < handler.getTanks(); tank++) {
            int capacity = handler.getTankCapacity(tank);
            if (capacity > 0 && handler.getFluidInTank(tank).getAmount() < capacity) {
                return false;
            }
        }
        return true;
    }

    @Nullable
    protected Item getFilledCell(Fluid fluid) {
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
        if (fluid.m_6212_(IC2Registries.PAHOEHOE_LAVA_SOURCE.get())) {
            return IC2Registries.PAHOEHOE_LAVA_CELL.get();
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
     * Used by the container slot's isItemValid. Empty cells are accepted whatever the tank holds;
     * other items need a fluid-handler capability with at least one tank that has room.
     */
    protected boolean canFillContainer(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }

        if (stack.m_150930_(IC2Registries.EMPTY_CELL.get())) {
            return true;
        }

        ItemStack single = stack.m_41777_();
        single.m_41764_(1);
        IFluidHandlerItem handler = single.getCapability(ForgeCapabilities.FLUID_HANDLER_ITEM).resolve().orElse(null);
        if (handler == null || handler.getTanks() <= 0) {
            return false;
        }

        for (int tank = 0; tank < handler.getTanks(); tank++) {
            if (handler.getTankCapacity(tank) > handler.getFluidInTank(tank).getAmount()) {
                return true;
            }
        }
        return false;
    }

    /**
     * For example, with a limit of 64 and 63 items already in the slot, adding 1 passes and adding
     * 2 fails. A non-empty existing stack must also pass ItemStack.m_150942_ with the new stack.
     */
    protected boolean canAddOutput(ItemStack stack) {
        if (stack.m_41619_()) {
            return true;
        }

        ItemStack existing = inventory.getStackInSlot(OUTPUT_SLOT);
        int limit = Math.min(inventory.getSlotLimit(OUTPUT_SLOT), stack.m_41741_());
        if (existing.m_41619_()) {
            return stack.m_41613_() <= limit;
        }
        return ItemStack.m_150942_(existing, stack)
                && existing.m_41613_() + stack.m_41613_() <= Math.min(limit, existing.m_41741_());
    }

    /**
     * Follows the same limits as canAddOutput. Callers check that first; here any surplus is
     * trimmed to the space that is left.
     */
    protected void addOutput(ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }

        ItemStack existing = inventory.getStackInSlot(OUTPUT_SLOT);
        int limit = Math.min(inventory.getSlotLimit(OUTPUT_SLOT), stack.m_41741_());
        if (existing.m_41619_()) {
            // Inserts a copy, so the caller's stack is not shared with the slot.
            ItemStack inserted = stack.m_41777_();
            inserted.m_41764_(Math.min(stack.m_41613_(), limit));
            inventory.setStackInSlot(OUTPUT_SLOT, inserted);
            return;
        }

        if (!ItemStack.m_150942_(existing, stack)) {
            return;
        }

        int space = Math.min(limit, existing.m_41741_()) - existing.m_41613_();
        if (space <= 0) {
            return;
        }

        // Grows the existing stack in place, then sets it again so the slot's change callback
        // runs.
        existing.m_41769_(Math.min(space, stack.m_41613_()));
        inventory.setStackInSlot(OUTPUT_SLOT, existing);
    }

    /**
     * Called by InvSlotUpgrade whenever its contents change.
     */
    protected void onUpgradeChanged() {
        setOverclockRates();
        m_6596_();
    }

    /**
     * Recomputes operation length, energy per tick, sink tier and buffer capacity from the upgrade
     * slot's current effects.
     */
    protected void setOverclockRates() {
        // The completed fraction is captured before operationLength changes, so it can be rescaled
        // below.
        double previousProgress = operationLength > 0 ? (double) (progress & 0xFFFF) / operationLength : 0.0;

        // With no upgrade effect: 20 × 64 × 1 = 1,280, so operationsPerTick = ceil(64/1,280) = 1
        // and operationLength = round(1,280/64) = 20. With a multiplier of 0.01 the value is 12.8,
        // which gives ceil(5) = 5 and round(12.8 × 5 / 64) = 1.
        double stackOperationLength = (DEFAULT_OPERATION_LENGTH + upgradeSlot.extraProcessTime) * 64.0 * upgradeSlot.processTimeMultiplier;
        operationsPerTick = (int) Math.min(Math.ceil(64.0 / stackOperationLength), Integer.MAX_VALUE);
        operationLength = (int) Math.round(stackOperationLength * operationsPerTick / 64.0);
        if (operationLength < 1) {
            operationLength = 1;
        }

        energyConsume = applyModifier(DEFAULT_ENERGY_CONSUME, upgradeSlot.extraEnergyDemand, upgradeSlot.energyDemandMultiplier);
        int tier = applyModifier(DEFAULT_TIER, upgradeSlot.extraTier, 1.0);
        // Capacity is (20 + extra storage + operationLength × energyConsume) × multiplier. With no
        // upgrade effect that is 20 + 0 + 20 = 40, enough for one full operation on top of the
        // base.
        int capacity = applyModifier(DEFAULT_ENERGY_STORAGE, InvSlotUpgrade.saturatedAdd(upgradeSlot.extraEnergyStorage, InvSlotUpgrade.saturatedMultiply(operationLength, energyConsume)), upgradeSlot.energyStorageMultiplier);

        // Keep the same relative progress after the operation length changes.
        progress = (short) Math.floor(previousProgress * operationLength + 0.1);
        // A negative product, for example from a negative multiplier, is clamped to 0.
        configuredEnergyCapacity = Math.max(0, capacity);

        EnergyBuffer buffer = getEnergyComponent().getBuffer();
        if (Double.compare(buffer.getCapacity(), configuredEnergyCapacity) != 0) {
            buffer.setCapacityPreservingEnergy(configuredEnergyCapacity);
        }

        // The energy net is refreshed only when the tier actually changes.
        if (getEnergyComponent().getSinkTier() != tier) {
            getEnergyComponent().setSinkTier(tier);
            refreshEnergyNet();
        }
    }

    /**
     * Brings the buffer back to configuredEnergyCapacity whenever it differs, for example after a
     * consumable raised it.
     */
    protected void shrinkPhysicalCapacity() {
        EnergyBuffer buffer = getEnergyComponent().getBuffer();
        if (Double.compare(buffer.getCapacity(), configuredEnergyCapacity) != 0) {
            buffer.setCapacityPreservingEnergy(configuredEnergyCapacity);
        }
    }

    /**
     * Pulls energy from the item in the discharge slot, up to what the configured capacity still
     * lacks. Returns true only if energy was added.
     */
    protected boolean dischargeItem() {
        EnergyBuffer buffer = getEnergyComponent().getBuffer();

        double demanded = configuredEnergyCapacity - buffer.getEnergy();
        // With less than 1 unit of room, the item is left alone.
        if (demanded < 1.0) {
            return false;
        }

        ItemStack stack = inventory.getStackInSlot(DISCHARGE_SLOT);
        if (stack.m_41619_()) {
            return false;
        }

        int machineTier = getEnergyComponent().getSinkTier();
        // Items that are not Powered use the machine tier as their fallback, so they always pass
        // this check. A Powered item above the sink tier is skipped and tried only as a
        // consumable.
        if (getEnergyTier(stack, machineTier) <= machineTier) {
            IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
            if (storage != null && storage.canExtract()) {
                // The double demand is clamped to int for the Forge energy API.
                int request = demanded >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) demanded;
                int extracted = storage.extractEnergy(request, false);
                if (extracted > 0) {
                    buffer.addEnergy(extracted);
                    return true;
                }
            }
        }

        // Consumables are used whole, even when that overshoots the demand. For example, with 30
        // of 40 stored, one item worth 800 raises the capacity to 830.
        int consumableEnergy = getConsumableEnergyValue(stack);
        if (consumableEnergy <= 0) {
            return false;
        }

        // Temporarily raise the capacity so the whole item value fits; it shrinks back later.
        double targetEnergy = buffer.getEnergy() + consumableEnergy;
        if (targetEnergy > buffer.getCapacity()) {
            buffer.setCapacity(targetEnergy);
        }

        // Exactly one item is used per call.
        stack.m_41774_(1);
        inventory.setStackInSlot(DISCHARGE_SLOT, stack.m_41619_() ? ItemStack.f_41583_ : stack);
        buffer.addEnergy(consumableEnergy);
        return true;
    }

    /**
     * Fixed energy values for the three single-use items; anything else gives 0 and is not a
     * consumable.
     */
    protected static int getConsumableEnergyValue(ItemStack stack) {
        if (stack.m_150930_(IC2Registries.SINGLE_USE_BATTERY.get())) {
            return 1_200;
        }
        if (stack.m_150930_(Items.f_42451_)) {
            return 800;
        }
        if (stack.m_150930_(IC2Registries.ENERGIUM_DUST.get())) {
            return 16_000;
        }
        return 0;
    }

    protected static int getEnergyTier(ItemStack stack, int fallbackTier) {
        if (stack.m_41720_() instanceof Powered item) {
            return item.getEnergyTier(stack);
        }
        return fallbackTier;
    }

    /**
     * Checks against DEFAULT_TIER, not the upgraded sink tier. Only a simulated receive is
     * performed, so the item is not changed.
     */
    protected boolean canChargeHiddenSlot(ItemStack stack) {
        if (stack.m_41619_() || getEnergyTier(stack, DEFAULT_TIER) > DEFAULT_TIER) {
            return false;
        }

        IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
        return storage != null && storage.canReceive() && storage.receiveEnergy(Integer.MAX_VALUE, true) > 0;
    }

    /**
     * Writes the block state only when it has ACTIVE and the value differs, so an unchanged state
     * costs nothing each tick. Events are sent only when the level's f_46443_ is false.
     */
    protected void updateActiveState(boolean active) {
        Level level = this.m_58904_();
        if (level == null) {
            return;
        }

        BlockState state = this.m_58900_();
        if (!state.m_61138_(PumpBlock.ACTIVE) || state.m_61143_(PumpBlock.ACTIVE) == active) {
            return;
        }

        level.m_7731_(this.m_58899_(), state.m_61124_(PumpBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
        if (!level.f_46443_) {
            IC2Network.sendBlockEntityEvent(level, this.m_58899_(), active ? EVENT_START : EVENT_STOP, 0);
        }
    }

    /**
     * Consumes start/stop events only on the client and only with a handler set. Every other case
     * goes to the superclass.
     */
    @Override
    public boolean m_7531_(int id, int type) {
        Level level = this.m_58904_();
        if (level != null && level.f_46443_ && clientEventHandler != null && (id == EVENT_START || id == EVENT_STOP)) {
            clientEventHandler.accept(this, id == EVENT_START);
            return true;
        }
        return super.m_7531_(id, type);
    }

    /**
     * Falls back to NORTH when the state has no FACING property.
     */
    protected Direction getFacingDirection() {
        BlockState state = this.m_58900_();
        return state.m_61138_(PumpBlock.FACING) ? state.m_61143_(PumpBlock.FACING) : Direction.NORTH;
    }

    /**
     * Each slot is emptied after its stack is spawned, so a second call spawns nothing more.
     */
    public void dropInventory(Level level) {
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            ItemStack stack = inventory.getStackInSlot(slot);
            if (!stack.m_41619_()) {
                Containers.m_18992_(level, this.m_58899_().m_123341_(), this.m_58899_().m_123342_(), this.m_58899_().m_123343_(), stack);
                inventory.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }

        for (int slot = 0; slot < upgradeSlot.getSlots(); slot++) {
            ItemStack stack = upgradeSlot.getStackInSlot(slot);
            if (!stack.m_41619_()) {
                Containers.m_18992_(level, this.m_58899_().m_123341_(), this.m_58899_().m_123342_(), this.m_58899_().m_123343_(), stack);
                upgradeSlot.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("ic2.Pump.gui.name");
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new PumpMu(containerId, playerInventory, this);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        // Open the buffer up so the saved energy isn't clamped while loading.
        getEnergyComponent().getBuffer().setCapacity(Integer.MAX_VALUE);

        super.m_142466_(tag);
        progress = tag.m_128448_(PROGRESS_TAG);
        // 10 is the compound tag type
        if (tag.m_128425_(INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            inventory.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
        }
        if (tag.m_128425_(UPGRADE_INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            upgradeSlot.deserializeNBT(tag.m_128469_(UPGRADE_INVENTORY_TAG));
        }
        if (tag.m_128425_(FLUID_TANK_TAG, Tag.TAG_COMPOUND)) {
            fluidTank.readFromNBT(tag.m_128469_(FLUID_TANK_TAG));
        }
        setOverclockRates();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128376_(PROGRESS_TAG, progress);
        tag.m_128365_(INVENTORY_TAG, inventory.serializeNBT());
        tag.m_128365_(UPGRADE_INVENTORY_TAG, upgradeSlot.serializeNBT());
        tag.m_128365_(FLUID_TANK_TAG, fluidTank.writeToNBT(new CompoundTag()));
    }

    @Override
    public @NotNull <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        if (capability == ForgeCapabilities.ITEM_HANDLER) {
            if (side == null) {
                return combinedItemCapability.cast();
            }
            if (side == Direction.UP) {
                return topItemCapability.cast();
            }
            if (side == Direction.DOWN) {
                return bottomItemCapability.cast();
            }
            return sideItemCapability.cast();
        }
        if (capability == ForgeCapabilities.FLUID_HANDLER) {
            return fluidCapability.cast();
        }
        return super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        topItemCapability.invalidate();
        bottomItemCapability.invalidate();
        sideItemCapability.invalidate();
        combinedItemCapability.invalidate();
        fluidCapability.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        topItemCapability = LazyOptional.of(() -> topAutomationInventory);
        bottomItemCapability = LazyOptional.of(() -> bottomAutomationInventory);
        sideItemCapability = LazyOptional.of(() -> sideAutomationInventory);
        combinedItemCapability = LazyOptional.of(() -> combinedAutomationInventory);
        fluidCapability = LazyOptional.of(() -> fluidHandler);
    }

    @Override
    public double getEnergy() {
        return getEnergyComponent().getBuffer().getEnergy();
    }

    @Override
    public boolean useEnergy(double amount) {
        boolean result = getEnergyComponent().getBuffer().useEnergy(amount);
        if (result) {
            shrinkPhysicalCapacity();
        }
        return result;
    }

    @Override
    public Set<UpgradableProperty> getUpgradableProperties() {
        return EnumSet.of(UpgradableProperty.Processing, UpgradableProperty.Transformer, UpgradableProperty.EnergyStorage,
                UpgradableProperty.ItemConsuming, UpgradableProperty.ItemProducing, UpgradableProperty.FluidProducing);
    }

    @Override
    public boolean wrenchCanSetFacing(Player player, int side) {
        return getFacing() != side;
    }

    @Override
    public short getFacing() {
        return (short) this.getFacingDirection().m_122411_();
    }

    @Override
    public void setFacing(short side) {
        Direction direction = Direction.m_122376_(side);
        Level level = this.m_58904_();
        if (level == null) {
            return;
        }

        BlockState state = this.m_58900_();
        if (state.m_61138_(PumpBlock.FACING) && state.m_61143_(PumpBlock.FACING) != direction) {
            level.m_7731_(this.m_58899_(), state.m_61124_(PumpBlock.FACING, direction), Block.UPDATE_ALL);
            m_6596_();
        }
    }

    @Override
    public boolean wrenchCanRemove(Player player) {
        return true;
    }

    @Override
    public float getWrenchDropRate() {
        return 1.0F;
    }

    @Override
    public ItemStack getWrenchDrop(Player player) {
        return new ItemStack(IC2Registries.PUMP_ITEM.get());
    }

    /**
     * The sum is taken in double, so base + extra cannot overflow int. For example, (1 + 2) × 1.5
     * = 4.5 rounds to 5, and results above Integer.MAX_VALUE saturate.
     */
    protected static int applyModifier(int base, int extra, double multiplier) {
        double result = Math.round(((double) base + extra) * multiplier);
        return result > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) result;
    }

    /**
     * The internal four-slot inventory. Its isItemValid also gates the item handler views, and any
     * content change calls m_6596_ on the pump.
     */
    protected class PumpInventory extends ItemStackHandler {
        protected PumpInventory() {
            super(INVENTORY_SIZE);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            if (slot == DISCHARGE_SLOT) {
                // Consumables are accepted regardless of tier; energy items must not exceed the
                // sink tier and must yield energy in a simulated extract, so an empty battery is
                // rejected.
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
            if (slot == CHARGE_SLOT) {
                return canChargeHiddenSlot(stack);
            }
            if (slot == CONTAINER_SLOT) {
                return canFillContainer(stack);
            }
            return false;
        }

        @Override
        protected void onContentsChanged(int slot) {
            PumpBE.this.m_6596_();
        }
    }

    /**
     * Exposes three slots mapped to the internal charge, container and output slots. The discharge
     * slot cannot be reached through automation.
     */
    protected class MachineItemHandler implements IItemHandler {
        private static final int EXTERNAL_CHARGE_SLOT = 0;
        private static final int EXTERNAL_CONTAINER_SLOT = 1;
        private static final int EXTERNAL_OUTPUT_SLOT = 2;

        @Nullable
        protected Direction side;

        protected MachineItemHandler(@Nullable Direction side) {
            this.side = side;
        }

        @Override
        public int getSlots() {
            return 3;
        }

        @Override
        public @NotNull ItemStack getStackInSlot(int slot) {
            return inventory.getStackInSlot(toInternalSlot(slot));
        }

        @Override
        public @NotNull ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            int internal = toInternalSlot(slot);
            if (!canInsert(internal, stack)) {
                return stack;
            }
            return inventory.insertItem(internal, stack, simulate);
        }

        @Override
        public @NotNull ItemStack extractItem(int slot, int amount, boolean simulate) {
            int internal = toInternalSlot(slot);
            if (!canExtract(internal)) {
                return ItemStack.f_41583_;
            }
            return inventory.extractItem(internal, amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            return inventory.getSlotLimit(toInternalSlot(slot));
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return canInsert(toInternalSlot(slot), stack);
        }

        /**
         * Only the charge and container slots accept items. Both prefer UP, so the fallback also
         * returns true from every other side, and valid items enter from any side.
         */
        protected boolean canInsert(int internalSlot, ItemStack stack) {
            if (internalSlot != CHARGE_SLOT && internalSlot != CONTAINER_SLOT) {
                return false;
            }
            if (!inventory.isItemValid(internalSlot, stack)) {
                return false;
            }
            if (side == null || preferredSide(internalSlot) == side) {
                return true;
            }

            // Off the preferred side, only accept if the other slot wouldn't take it from here.
            int otherSlot = internalSlot == CHARGE_SLOT ? CONTAINER_SLOT : CHARGE_SLOT;
            return preferredSide(otherSlot) != side || !inventory.isItemValid(otherSlot, stack);
        }

        /**
         * From UP only the charge slot can be extracted, from DOWN only the output slot;
         * horizontal sides and the null view allow both.
         */
        protected boolean canExtract(int internalSlot) {
            if (internalSlot != CHARGE_SLOT && internalSlot != OUTPUT_SLOT) {
                return false;
            }

            if (side == null || preferredSide(internalSlot) == side) {
                return true;
            }

            int otherSlot = internalSlot == CHARGE_SLOT ? OUTPUT_SLOT : CHARGE_SLOT;
            return preferredSide(otherSlot) != side;
        }

        @Nullable
        protected Direction preferredSide(int internalSlot) {
            return switch (internalSlot) {
                case CHARGE_SLOT, CONTAINER_SLOT -> Direction.UP;
                case OUTPUT_SLOT -> Direction.DOWN;
                default -> null;
            };
        }

        /**
         * Any out-of-range external index maps to the charge slot.
         */
        protected int toInternalSlot(int slot) {
            return switch (slot) {
                case EXTERNAL_CHARGE_SLOT -> CHARGE_SLOT;
                case EXTERNAL_CONTAINER_SLOT -> CONTAINER_SLOT;
                case EXTERNAL_OUTPUT_SLOT -> OUTPUT_SLOT;
                default -> CHARGE_SLOT;
            };
        }
    }

    /**
     * Fluid view that never accepts fluid, since fill always returns 0 and isFluidValid is false,
     * and only drains the tank.
     */
    protected class MachineFluidHandler implements IFluidHandler {
        @Override
        public int getTanks() {
            return 1;
        }

        @Override
        public @NotNull FluidStack getFluidInTank(int tank) {
            return tank == 0 ? fluidTank.getFluid().copy() : FluidStack.EMPTY;
        }

        @Override
        public int getTankCapacity(int tank) {
            return tank == 0 ? TANK_CAPACITY : 0;
        }

        @Override
        public boolean isFluidValid(int tank, @NotNull FluidStack stack) {
            return false;
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            return 0;
        }

        @Override
        public @NotNull FluidStack drain(FluidStack resource, FluidAction action) {
            // A drain by resource succeeds only for the fluid that is already in the tank.
            if (resource.isEmpty() || fluidTank.isEmpty() || !resource.isFluidEqual(fluidTank.getFluid())) {
                return FluidStack.EMPTY;
            }
            return fluidTank.drain(resource, action);
        }

        @Override
        public @NotNull FluidStack drain(int maxDrain, FluidAction action) {
            return fluidTank.drain(maxDrain, action);
        }
    }

    /**
     * The result of one container-fill step: the stack for the output slot, or EMPTY when nothing
     * goes to the output.
     */
    protected record ContainerOperation(ItemStack output) {
    }
}

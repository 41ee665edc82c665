/*
 * A block entity for a sun-driven still. Each server tick it empties fluid containers from one
 * input slot into inputTank, and every tickRate ticks, while isSunVisible holds and outputTank has
 * room, it moves one unit from inputTank into outputTank as IC2Registries.DISTILLED_WATER_SOURCE
 * fluid. It then fills containers from the second input slot out of outputTank, puts the results
 * in the matching output slots, and lets upgrade items run their onTick. Automation reaches the
 * machine through MachineItemHandler and MachineFluidHandler, which let matter only into the
 * inputs and only out of the outputs. Tanks and both inventories persist under four NBT keys.
 */
package sviluppatore.ic2.core.block.machine;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.Tags;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fluids.FluidActionResult;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;
import net.minecraftforge.fluids.capability.templates.FluidTank;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.block.invslot.InvSlotUpgrade;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.upgrade.IUpgradableBlock;
import sviluppatore.ic2.core.upgrade.MachineUpgrade;
import sviluppatore.ic2.core.upgrade.UpgradableProperty;

/**
 * As an IUpgradableBlock it reports a constant energy value and accepts every energy use. As an
 * IWrenchable it never changes facing by wrench and always allows removal.
 */
public class SolarDistillerBE extends BlockEntity implements IWrenchable, MenuProvider, IUpgradableBlock {
    /**
     * Capacity of each tank. The distilled tank gives up 1_000 of it per empty cell filled in
     * processDistilledOutputSlot.
     */
    public static final int TANK_CAPACITY = 10_000;
    /**
     * Indices into DistillerInventory. Slots 0 and 1 are the inputs automation may insert into,
     * and slots 2 and 3 are the matching outputs it may extract from.
     */
    public static final int WATER_INPUT_SLOT = 0;
    public static final int DISTILLED_INPUT_SLOT = 1;
    public static final int WATER_OUTPUT_SLOT = 2;
    public static final int DISTILLED_OUTPUT_SLOT = 3;
    public static final int INVENTORY_SIZE = 4;
    /**
     * Size of upgradeSlot. dropInventory and the upgrade loop in serverTick both walk
     * upgradeSlot.getSlots().
     */
    public static final int UPGRADE_SLOT_COUNT = 3;
    public static final int VISIBLE_UPGRADE_SLOT_COUNT = 2;
    /**
     * Ticks between distillation steps, picked by biome in getTickRate. Each step moves one unit,
     * so at NORMAL_TICK_RATE a full 10_000 tank takes 720_000 ticks, half that in hot biomes and
     * twice that in cold ones.
     */
    public static final int HOT_TICK_RATE = 36;
    public static final int NORMAL_TICK_RATE = 72;
    public static final int COLD_TICK_RATE = 144;
    /**
     * Keys shared by m_142466_ and m_183515_. On load, any key the tag lacks is skipped, and that
     * part keeps its current contents.
     */
    private static final String INPUT_TANK_TAG = "inputTank";
    private static final String OUTPUT_TANK_TAG = "outputTank";
    private static final String INVENTORY_TAG = "inventory";
    private static final String UPGRADE_INVENTORY_TAG = "upgrade";

    protected DistillerInventory inventory = new DistillerInventory();
    /**
     * The upgrade slots get this block entity and its m_6596_ as a callback, the same method the
     * tanks and inventory call when they change.
     */
    protected InvSlotUpgrade upgradeSlot = new InvSlotUpgrade(this, UPGRADE_SLOT_COUNT, this::m_6596_);
    protected IItemHandler automationInventory = new MachineItemHandler();
    /**
     * Accepts only fluids for which m_6212_(Fluids.f_76193_) holds, so item emptying and
     * MachineFluidHandler.fill cannot load anything else.
     */
    protected FluidTank inputTank = new FluidTank(TANK_CAPACITY, stack -> stack.getFluid().m_6212_(Fluids.f_76193_)) {
        @Override
        protected void onContentsChanged() {
            SolarDistillerBE.this.m_6596_();
        }
    };
    /**
     * Has no filter, but serverTick only ever fills it with DISTILLED_WATER_SOURCE, one unit at a
     * time.
     */
    protected FluidTank outputTank = new FluidTank(TANK_CAPACITY) {
        @Override
        protected void onContentsChanged() {
            SolarDistillerBE.this.m_6596_();
        }
    };
    protected IFluidHandler fluidHandler = new MachineFluidHandler();
    /**
     * Both optionals wrap the restricted automation views, not the raw inventory or tanks.
     * reviveCaps rebuilds them after invalidateCaps.
     */
    protected LazyOptional<IItemHandler> itemCapability = LazyOptional.of(() -> automationInventory);
    protected LazyOptional<IFluidHandler> fluidCapability = LazyOptional.of(() -> fluidHandler);
    /**
     * Assigned only in onLoad, so a biome change takes effect on the next load. updateTicker
     * counts ticks since the last step.
     */
    protected int tickRate = NORMAL_TICK_RATE;
    protected int updateTicker;
    /**
     * Recomputed every server tick. isWorkingForGui reads it as well.
     */
    protected boolean sunIsVisible;

    public SolarDistillerBE(BlockPos pos, BlockState state) {
        this(IC2Registries.SOLAR_DISTILLER_BLOCK_ENTITY.get(), pos, state);
    }

    protected SolarDistillerBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Skipped when there is no level. In that case tickRate stays NORMAL_TICK_RATE and
     * updateTicker starts at 0.
     */
    public void onLoad() {
        super.onLoad();
        Level level = this.m_58904_();
        if (level != null) {
            this.tickRate = this.getTickRate();
            // Starts the counter at a value drawn below tickRate, so it can be anywhere in the
            // cycle when loaded.
            this.updateTicker = level.f_46441_.m_188503_(this.tickRate);
        }
    }

    /**
     * Order matters here. Emptying the input slot first makes newly poured fluid available to this
     * tick's step, and filling the output slot after the step lets it use the unit just produced.
     */
    public void serverTick() {
        this.processWaterInputSlot();
        this.updateSunVisibility();
        // Post-increment check. With tickRate 72 and updateTicker 0, the step fires on the 72nd
        // call, when the old value is 71. The counter resets whether or not any fluid moved.
        if (this.updateTicker++ >= this.tickRate - 1) {
            if (this.sunIsVisible && this.inputTank.getFluidAmount() > 0 && this.outputTank.getFluidAmount() < TANK_CAPACITY) {
                this.inputTank.drain(1, IFluidHandler.FluidAction.EXECUTE);
                this.outputTank.fill(new FluidStack(IC2Registries.DISTILLED_WATER_SOURCE.get(), 1), IFluidHandler.FluidAction.EXECUTE);
            }
            this.updateTicker = 0;
        }

        this.processDistilledOutputSlot();
        boolean upgradeChanged = false;
        // Every upgrade item gets its onTick each tick. m_6596_ is called once at most, if any
        // upgrade reports a change.
        for (int slot = 0; slot < this.upgradeSlot.getSlots(); ++slot) {
            ItemStack stack = this.upgradeSlot.getStackInSlot(slot);
            if (!stack.m_41619_() && stack.m_41720_() instanceof MachineUpgrade upgrade && upgrade.onTick(stack, this)) {
                upgradeChanged = true;
            }
        }

        if (upgradeChanged) {
            this.m_6596_();
        }
    }

    public FluidTank getInputTank() {
        return this.inputTank;
    }

    public FluidTank getOutputTank() {
        return this.outputTank;
    }

    public ItemStackHandler getInventory() {
        return this.inventory;
    }

    public InvSlotUpgrade getUpgradeSlot() {
        return this.upgradeSlot;
    }

    public boolean isSunVisible() {
        return this.sunIsVisible;
    }

    /**
     * Same three conditions as the step in serverTick, but without the tick counter, so it stays
     * true between steps.
     */
    public boolean isWorkingForGui() {
        return this.inputTank.getFluidAmount() > 0 && this.outputTank.getFluidAmount() < TANK_CAPACITY && this.sunIsVisible;
    }

    public int getTickRate() {
        Level level = this.m_58904_();
        if (level == null) {
            return NORMAL_TICK_RATE;
        }
        // The hot tag is tested first, so a biome tagged both hot and cold gets HOT_TICK_RATE.
        if (level.m_204166_(this.m_58899_()).m_203656_(Tags.Biomes.IS_HOT)) {
            return HOT_TICK_RATE;
        } else {
            return level.m_204166_(this.m_58899_()).m_203656_(Tags.Biomes.IS_COLD) ? COLD_TICK_RATE : NORMAL_TICK_RATE;
        }
    }

    protected void updateSunVisibility() {
        Level level = this.m_58904_();
        if (level == null) {
            this.sunIsVisible = false;
        } else {
            // Tests the neighbouring position given by m_7494_ rather than the block's own
            // position.
            this.sunIsVisible = isSunVisible(level, this.m_58899_().m_7494_());
        }
    }

    /**
     * Three gates, in order: a flag on the level's dimension type, a sky-brightness sample that
     * must exceed 4, then m_45527_ at pos. A biome tagged as desert skips the two level flags that
     * are otherwise both required to be false.
     */
    public static boolean isSunVisible(Level level, BlockPos pos) {
        if (!level.m_6042_().f_223549_()) {
            return false;
        }
        // Sky brightness is sampled at the top of the world above the given position
        BlockPos top = new BlockPos(pos.m_123341_(), level.m_151558_() - 1, pos.m_123343_());
        if (level.m_45524_(top, level.m_7445_()) <= 4) {
            return false;
        }
        return level.m_45527_(pos) && (level.m_204166_(pos).m_203656_(Tags.Biomes.IS_DESERT) || !level.m_46471_() && !level.m_46470_());
    }

    /**
     * Simulates before executing, so nothing is poured when the result would have nowhere to go.
     * Only one item from the slot is handled per tick.
     */
    protected void processWaterInputSlot() {
        ItemStack input = this.inventory.getStackInSlot(WATER_INPUT_SLOT);
        if (input.m_41619_()) {
            return;
        }
        // A one-item copy keeps the simulation off the slot's real stack.
        ItemStack single = input.m_41777_();
        single.m_41764_(1);
        FluidActionResult simulated = FluidUtil.tryEmptyContainer(single, this.inputTank, TANK_CAPACITY, null, false);
        if (!simulated.isSuccess()) {
            return;
        }
        ItemStack simulatedResult = simulated.getResult();
        // A container that still holds fluid after emptying stays in the input slot
        boolean partial = FluidUtil.getFluidContained(simulatedResult).filter(stack -> !stack.isEmpty()).isPresent();
        if (partial) {
            // A partly emptied container cannot share the slot with the rest of its stack, so a
            // multi-item stack waits until the tank or the container changes.
            if (input.m_41613_() > 1) {
                return;
            }
            FluidActionResult result = FluidUtil.tryEmptyContainer(single, this.inputTank, TANK_CAPACITY, null, true);
            if (result.isSuccess()) {
                this.inventory.setStackInSlot(WATER_INPUT_SLOT, result.getResult());
            }
            return;
        }
        // A result stack for which m_41619_ holds always passes here, and addToOutput then places
        // nothing.
        if (!this.canAddToOutput(WATER_OUTPUT_SLOT, simulatedResult)) {
            return;
        }
        FluidActionResult result = FluidUtil.tryEmptyContainer(single, this.inputTank, TANK_CAPACITY, null, true);
        if (!result.isSuccess()) {
            return;
        }
        // One input item is removed only after the execution succeeded, so a failed pour loses no
        // item.
        this.inventory.extractItem(WATER_INPUT_SLOT, 1, false);
        this.addToOutput(WATER_OUTPUT_SLOT, result.getResult());
    }

    /**
     * Cells take a fixed path. Any other container is filled through its fluid handler, following
     * the same simulate-then-execute pattern as processWaterInputSlot.
     */
    protected void processDistilledOutputSlot() {
        ItemStack input = this.inventory.getStackInSlot(DISTILLED_INPUT_SLOT);
        if (input.m_41619_() || this.outputTank.getFluidAmount() <= 0) {
            return;
        }
        if (input.m_150930_(IC2Registries.EMPTY_CELL.get())) {
            // With 2_500 in the tank and three cells, two ticks make two filled cells and leave
            // 500. The third cell then waits until the tank reaches 1_000 again.
            if (this.outputTank.getFluidAmount() < 1_000) {
                return;
            }
            ItemStack result = new ItemStack(IC2Registries.DISTILLED_WATER_CELL.get());
            if (!this.canAddToOutput(DISTILLED_OUTPUT_SLOT, result)) {
                return;
            }
            this.outputTank.drain(1_000, IFluidHandler.FluidAction.EXECUTE);
            this.inventory.extractItem(DISTILLED_INPUT_SLOT, 1, false);
            this.addToOutput(DISTILLED_OUTPUT_SLOT, result);
            return;
        }
        ItemStack single = input.m_41777_();
        single.m_41764_(1);
        FluidActionResult simulated = FluidUtil.tryFillContainer(single, this.outputTank, TANK_CAPACITY, null, false);
        if (!simulated.isSuccess()) {
            return;
        }
        ItemStack simulatedResult = simulated.getResult();
        // A container that can still take more fluid stays in the input slot
        boolean partial = canAcceptMore(simulatedResult, this.outputTank.getFluid().getFluid());
        if (partial) {
            if (input.m_41613_() > 1) {
                return;
            }
            FluidActionResult result = FluidUtil.tryFillContainer(single, this.outputTank, TANK_CAPACITY, null, true);
            if (result.isSuccess()) {
                this.inventory.setStackInSlot(DISTILLED_INPUT_SLOT, result.getResult());
            }
            return;
        }
        if (!this.canAddToOutput(DISTILLED_OUTPUT_SLOT, simulatedResult)) {
            return;
        }
        FluidActionResult result = FluidUtil.tryFillContainer(single, this.outputTank, TANK_CAPACITY, null, true);
        if (!result.isSuccess()) {
            return;
        }
        this.inventory.extractItem(DISTILLED_INPUT_SLOT, 1, false);
        this.addToOutput(DISTILLED_OUTPUT_SLOT, result.getResult());
    }

    /**
     * Probes with a simulated fill of one unit. It returns false when the stack has no fluid
     * handler.
     */
    protected static boolean canAcceptMore(ItemStack stack, Fluid fluid) {
        if (stack.m_41619_()) {
            return false;
        }
        IFluidHandlerItem handler = FluidUtil.getFluidHandler(stack).resolve().orElse(null);
        return handler != null && handler.fill(new FluidStack(fluid, 1), IFluidHandler.FluidAction.SIMULATE) > 0;
    }

    /**
     * Stacking requires m_150942_ to match and the combined count to stay within
     * existing.m_41741_(). For example, with a limit of 64, adding 1 to 63 passes and adding 1 to
     * 64 fails.
     */
    protected boolean canAddToOutput(int slot, ItemStack stack) {
        if (stack.m_41619_()) {
            return true;
        }
        ItemStack existing = this.inventory.getStackInSlot(slot);
        if (existing.m_41619_()) {
            return true;
        }
        return ItemStack.m_150942_(existing, stack) && existing.m_41613_() + stack.m_41613_() <= existing.m_41741_();
    }

    /**
     * Performs no limit check of its own, so callers run canAddToOutput first. The stack is
     * written back through setStackInSlot so onContentsChanged fires.
     */
    protected void addToOutput(int slot, ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }
        ItemStack existing = this.inventory.getStackInSlot(slot);
        if (existing.m_41619_()) {
            this.inventory.setStackInSlot(slot, stack.m_41777_());
        } else {
            existing.m_41769_(stack.m_41613_());
            this.inventory.setStackInSlot(slot, existing);
        }
    }

    /**
     * Empties both inventories at the block position and clears each slot, so the same stacks are
     * not dropped twice.
     */
    public void dropInventory(Level level) {
        for (int slot = 0; slot < this.inventory.getSlots(); ++slot) {
            ItemStack stack = this.inventory.getStackInSlot(slot);
            if (!stack.m_41619_()) {
                Containers.m_18992_(level, this.m_58899_().m_123341_(), this.m_58899_().m_123342_(), this.m_58899_().m_123343_(), stack);
                this.inventory.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }

        for (int slot = 0; slot < this.upgradeSlot.getSlots(); ++slot) {
            ItemStack stack = this.upgradeSlot.getStackInSlot(slot);
            if (!stack.m_41619_()) {
                Containers.m_18992_(level, this.m_58899_().m_123341_(), this.m_58899_().m_123342_(), this.m_58899_().m_123343_(), stack);
                this.upgradeSlot.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }

    }

    public Component m_5446_() {
        return Component.m_237115_("block.ic2.solardestiller");
    }

    /**
     * Builds a DistillerMu over this block entity for the given container id and player inventory.
     */
    @Nullable
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new DistillerMu(containerId, playerInventory, this);
    }

    /**
     * Each part is read only when its key exists.
     */
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        if (tag.m_128441_(INPUT_TANK_TAG)) {
            this.inputTank.readFromNBT(tag.m_128469_(INPUT_TANK_TAG));
        }
        if (tag.m_128441_(OUTPUT_TANK_TAG)) {
            this.outputTank.readFromNBT(tag.m_128469_(OUTPUT_TANK_TAG));
        }
        if (tag.m_128441_(INVENTORY_TAG)) {
            this.inventory.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
        }
        if (tag.m_128441_(UPGRADE_INVENTORY_TAG)) {
            this.upgradeSlot.deserializeNBT(tag.m_128469_(UPGRADE_INVENTORY_TAG));
        }
    }

    /**
     * All four keys are written every time.
     */
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_(INPUT_TANK_TAG, this.inputTank.writeToNBT(new CompoundTag()));
        tag.m_128365_(OUTPUT_TANK_TAG, this.outputTank.writeToNBT(new CompoundTag()));
        tag.m_128365_(INVENTORY_TAG, this.inventory.serializeNBT());
        tag.m_128365_(UPGRADE_INVENTORY_TAG, this.upgradeSlot.serializeNBT());
    }

    /**
     * The side argument is ignored, so every face exposes the same item and fluid handlers.
     */
    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        if (capability == ForgeCapabilities.ITEM_HANDLER) {
            return this.itemCapability.cast();
        }
        if (capability == ForgeCapabilities.FLUID_HANDLER) {
            return this.fluidCapability.cast();
        }
        return super.getCapability(capability, side);
    }

    public void invalidateCaps() {
        super.invalidateCaps();
        this.itemCapability.invalidate();
        this.fluidCapability.invalidate();
    }

    /**
     * Recreates the optionals over the same handler objects that invalidateCaps disabled.
     */
    public void reviveCaps() {
        super.reviveCaps();
        this.itemCapability = LazyOptional.of(() -> this.automationInventory);
        this.fluidCapability = LazyOptional.of(() -> this.fluidHandler);
    }

    /**
     * A constant 40.0D, paired with useEnergy returning true, means energy never limits the
     * upgrades.
     */
    public double getEnergy() {
        return 40.0D;
    }

    public boolean useEnergy(double amount) {
        return true;
    }

    public Set<UpgradableProperty> getUpgradableProperties() {
        return EnumSet.of(UpgradableProperty.ItemConsuming, UpgradableProperty.ItemProducing, UpgradableProperty.FluidProducing);
    }

    public boolean wrenchCanSetFacing(Player player, int side) {
        return false;
    }

    /**
     * Falls back to NORTH when the state has no FACING property, and returns that direction's
     * m_122411_ value as a short.
     */
    public short getFacing() {
        BlockState state = this.m_58900_();
        Direction direction = state.m_61138_(DistillerBlock.FACING) ? state.m_61143_(DistillerBlock.FACING) : Direction.NORTH;
        return (short) direction.m_122411_();
    }

    /**
     * Does nothing without a level, without a FACING property, or when the direction already
     * matches.
     */
    public void setFacing(short side) {
        Direction direction = Direction.m_122376_(side);
        Level level = this.m_58904_();
        if (level == null) {
            return;
        }
        BlockState state = this.m_58900_();
        if (state.m_61138_(DistillerBlock.FACING) && state.m_61143_(DistillerBlock.FACING) != direction) {
            level.m_7731_(this.m_58899_(), state.m_61124_(DistillerBlock.FACING, direction), Block.UPDATE_ALL);
            this.m_6596_();
        }
    }

    public boolean wrenchCanRemove(Player player) {
        return true;
    }

    public float getWrenchDropRate() {
        return 1.0F;
    }

    /**
     * Always a fresh stack, carrying none of the tank or inventory contents.
     */
    public ItemStack getWrenchDrop(Player player) {
        return new ItemStack(IC2Registries.SOLAR_DISTILLER_ITEM.get());
    }

    /**
     * Validity rules apply to insertItem. Internal code uses setStackInSlot, which bypasses them,
     * which is how results land in the output slots.
     */
    protected class DistillerInventory extends ItemStackHandler {
        protected DistillerInventory() {
            super(INVENTORY_SIZE);
        }

        /**
         * Output slots are never valid, so no insertItem call can put anything into them.
         */
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            if (slot == WATER_INPUT_SLOT) {
                ItemStack copy = stack.m_41777_();
                copy.m_41764_(1);
                // The water slot accepts only items whose single-item copy holds a non-empty fluid
                // that passes the same m_6212_ check as inputTank.
                return FluidUtil.getFluidContained(copy)
                        .map(fluid -> !fluid.isEmpty() && fluid.getFluid().m_6212_(Fluids.f_76193_))
                        .orElse(false);
            }
            if (slot == DISTILLED_INPUT_SLOT) {
                if (stack.m_150930_(IC2Registries.EMPTY_CELL.get())) {
                    return true;
                }
                ItemStack copy = stack.m_41777_();
                copy.m_41764_(1);
                IFluidHandlerItem handler = FluidUtil.getFluidHandler(copy).resolve().orElse(null);
                if (handler == null) {
                    return false;
                }
                // When the tank is empty, the fluid it will hold next is probed instead. A fill of
                // Integer.MAX_VALUE only tests whether the container accepts any of that fluid.
                Fluid fluid = outputTank.isEmpty() ? IC2Registries.DISTILLED_WATER_SOURCE.get() : outputTank.getFluid().getFluid();
                return handler.fill(new FluidStack(fluid, Integer.MAX_VALUE), IFluidHandler.FluidAction.SIMULATE) > 0;
            }
            return false;
        }

        protected void onContentsChanged(int slot) {
            SolarDistillerBE.this.m_6596_();
        }
    }

    /**
     * Wraps the inventory for automation, allowing insertion only into the two input slots and
     * extraction only from the two output slots.
     */
    protected class MachineItemHandler implements IItemHandler {
        public int getSlots() {
            return INVENTORY_SIZE;
        }

        @NotNull
        public ItemStack getStackInSlot(int slot) {
            return SolarDistillerBE.this.inventory.getStackInSlot(slot);
        }

        @NotNull
        public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            // A refused insert hands the whole stack back.
            return slot != WATER_INPUT_SLOT && slot != DISTILLED_INPUT_SLOT ? stack : SolarDistillerBE.this.inventory.insertItem(slot, stack, simulate);
        }

        @NotNull
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return slot != WATER_OUTPUT_SLOT && slot != DISTILLED_OUTPUT_SLOT ? ItemStack.f_41583_ : SolarDistillerBE.this.inventory.extractItem(slot, amount, simulate);
        }

        public int getSlotLimit(int slot) {
            return SolarDistillerBE.this.inventory.getSlotLimit(slot);
        }

        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return (slot == WATER_INPUT_SLOT || slot == DISTILLED_INPUT_SLOT) && SolarDistillerBE.this.inventory.isItemValid(slot, stack);
        }
    }

    /**
     * Tank 0 is inputTank and tank 1 is outputTank. Filling reaches only the first and draining
     * only the second.
     */
    protected class MachineFluidHandler implements IFluidHandler {
        public int getTanks() {
            return 2;
        }

        @NotNull
        public FluidStack getFluidInTank(int tank) {
            // Returns copies, so callers cannot change tank contents through this method.
            return tank == 0 ? SolarDistillerBE.this.inputTank.getFluid().copy() : tank == 1 ? SolarDistillerBE.this.outputTank.getFluid().copy() : FluidStack.EMPTY;
        }

        public int getTankCapacity(int tank) {
            return tank != 0 && tank != 1 ? 0 : TANK_CAPACITY;
        }

        public boolean isFluidValid(int tank, @NotNull FluidStack stack) {
            return tank == 0 && stack.getFluid().m_6212_(Fluids.f_76193_);
        }

        public int fill(FluidStack resource, IFluidHandler.FluidAction action) {
            return !resource.isEmpty() && resource.getFluid().m_6212_(Fluids.f_76193_) ? SolarDistillerBE.this.inputTank.fill(resource, action) : 0;
        }

        @NotNull
        public FluidStack drain(FluidStack resource, IFluidHandler.FluidAction action) {
            // A draw for a specific fluid succeeds only when it matches the fluid currently in the
            // output tank.
            return !resource.isEmpty() && !SolarDistillerBE.this.outputTank.isEmpty() && resource.isFluidEqual(SolarDistillerBE.this.outputTank.getFluid())
                    ? SolarDistillerBE.this.outputTank.drain(resource, action)
                    : FluidStack.EMPTY;
        }

        @NotNull
        public FluidStack drain(int maxDrain, IFluidHandler.FluidAction action) {
            return SolarDistillerBE.this.outputTank.drain(maxDrain, action);
        }
    }

}

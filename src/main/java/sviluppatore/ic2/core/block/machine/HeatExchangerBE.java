/*
 * Runs a block entity that turns hot fluid into heat. Each server tick it moves fluid from an
 * input tank to an output tank, turns each millibucket into heat units by the per-fluid property
 * from Recipes.liquidCooldownManager, and stores them in heatBuffer, capped by the number of heat
 * conductors installed. Neighbours pull that heat through requestHeat, and only from the block's
 * facing side. Items in four working slots fill the input tank from containers and empty the
 * output tank into containers or cells. The tanks and inventory call the shared m_6596_ hook on
 * change, all five parts are saved under fixed tag keys, and automation reaches them through
 * narrowed item and fluid handlers.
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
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

import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.block.invslot.InvSlotUpgrade;
import sviluppatore.ic2.core.energy.IHeatSource;
import sviluppatore.ic2.core.heat.HeatRecipes;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.recipe.IHeatExchange;
import sviluppatore.ic2.core.recipe.Recipes;
import sviluppatore.ic2.core.upgrade.IUpgradableBlock;
import sviluppatore.ic2.core.upgrade.MachineUpgrade;
import sviluppatore.ic2.core.upgrade.UpgradableProperty;

public class HeatExchangerBE extends BlockEntity
        implements IHeatSource, IWrenchable, MenuProvider, IUpgradableBlock {
    public static final int TANK_CAPACITY = 2_000;
    public static final int HEAT_CONDUCTOR_SLOTS = 10;
    /**
     * With every conductor slot filled the heat cap is 10 × 10 = 100 heat units per tick.
     */
    public static final int HU_PER_CONDUCTOR = 10;
    /**
     * Slots 0 to 9 hold conductors, so the working slots follow at 10 (hot input), 11 (hot
     * output), 12 (cool input) and 13 (cool output), giving INVENTORY_SIZE 14.
     */
    public static final int HOT_INPUT_SLOT = HEAT_CONDUCTOR_SLOTS;
    public static final int HOT_OUTPUT_SLOT = HOT_INPUT_SLOT + 1;
    public static final int COOL_INPUT_SLOT = HOT_OUTPUT_SLOT + 1;
    public static final int COOL_OUTPUT_SLOT = COOL_INPUT_SLOT + 1;
    public static final int INVENTORY_SIZE = COOL_OUTPUT_SLOT + 1;
    public static final int UPGRADE_SLOT_COUNT = 3;

    /**
     * These keys are written by m_183515_ and read back by m_142466_; renaming one leaves saved
     * blocks loading without that part.
     */
    private static final String INPUT_TANK_TAG = "inputTank";
    private static final String OUTPUT_TANK_TAG = "outputTank";
    private static final String INVENTORY_TAG = "inventory";
    private static final String UPGRADE_INVENTORY_TAG = "upgrade";
    private static final String HEAT_BUFFER_TAG = "HeatBuffer";

    protected ExchangerInventory inventory;
    protected InvSlotUpgrade upgradeSlot;
    protected IItemHandler automationInventory;
    protected FluidTank inputTank;
    protected FluidTank outputTank;
    /**
     * The capabilities wrap this one handler lazily, and reviveCaps wraps it again after
     * invalidateCaps.
     */
    protected IFluidHandler fluidHandler = new MachineFluidHandler();
    protected LazyOptional<IFluidHandler> fluidCapability = LazyOptional.of(() -> this.fluidHandler);
    protected LazyOptional<IItemHandler> itemCapability;
    /**
     * Heat made but not yet handed out: serverTick tops it up to getMaxHeatEmittedPerTick,
     * requestHeat takes from it, and it is saved with the block.
     */
    protected int heatBuffer;
    /**
     * Amount handed out by the last requestHeat call that passed its side and amount check; it is
     * not saved.
     */
    protected int transmitHeat;

    public HeatExchangerBE(BlockPos pos, BlockState state) {
        this(IC2Registries.LIQUID_HEAT_EXCHANGER_BLOCK_ENTITY.get(), pos, state);
    }

    protected HeatExchangerBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        // Runs on every construction, before the input tank whose filter queries
        // Recipes.liquidCooldownManager is built.
        HeatRecipes.bootstrap();
        this.inventory = new ExchangerInventory();
        this.upgradeSlot = new InvSlotUpgrade(this, UPGRADE_SLOT_COUNT, this::m_6596_);
        this.automationInventory = new MachineItemHandler();
        this.itemCapability = LazyOptional.of(() -> this.automationInventory);
        // Only fluids the cooldown manager accepts can enter, whether they come from pipes through
        // MachineFluidHandler or from containers in the hot input slot.
        this.inputTank = new FluidTank(TANK_CAPACITY,
                stack -> Recipes.liquidCooldownManager.acceptsFluid(stack.getFluid())) {
            @Override
            protected void onContentsChanged() {
                HeatExchangerBE.this.m_6596_();
            }
        };
        this.outputTank = new FluidTank(TANK_CAPACITY) {
            @Override
            protected void onContentsChanged() {
                HeatExchangerBE.this.m_6596_();
            }
        };
    }

    /**
     * Heat is made before the item slots run, so fluid poured in this tick is converted on the
     * next tick; updateActiveState then sees the refilled buffer.
     */
    public void serverTick() {
        // Space goes negative when conductors are removed while the buffer is full; nothing is
        // added until requests bring it under the new cap. Example: 5 conductors give a cap of 50,
        // and a buffer of 20 leaves space 30.
        int space = this.getMaxHeatEmittedPerTick() - this.heatBuffer;
        if (space > 0) {
            this.heatBuffer += this.fillHeatBuffer(space);
        }

        this.processHotInputSlot();
        this.processCoolOutputSlot();
        this.updateActiveState();

        boolean upgradeChanged = false;
        // Every upgrade gets its onTick call; m_6596_ runs at most once even if several report a
        // change.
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

    public int getHeatBuffer() {
        return this.heatBuffer;
    }

    public int getTransmitHeat() {
        return this.transmitHeat;
    }

    /**
     * Each conductor slot holds at most one item, so counting non-empty slots counts conductors.
     */
    public int getMaxHeatEmittedPerTick() {
        int count = 0;
        for (int slot = 0; slot < HEAT_CONDUCTOR_SLOTS; ++slot) {
            if (!this.inventory.getStackInSlot(slot).m_41619_()) {
                ++count;
            }
        }
        return count * HU_PER_CONDUCTOR;
    }

    @Override
    public int maxrequestHeatTick(Direction directionFrom) {
        // Every side but the facing one reports zero, matching requestHeat.
        return directionFrom == this.getFacingDirection() ? this.getMaxHeatEmittedPerTick() : 0;
    }

    @Override
    public int requestHeat(Direction directionFrom, int requestHeat) {
        if (directionFrom != this.getFacingDirection() || requestHeat <= 0) {
            return 0;
        }
        // Example: buffer 35 and a request of 50 supply 35 and leave the buffer at 0.
        int supplied = Math.min(this.heatBuffer, requestHeat);
        this.heatBuffer -= supplied;
        this.transmitHeat = supplied;
        if (supplied > 0) {
            this.m_6596_();
        }
        return supplied;
    }

    /**
     * Converts input fluid to its output fluid and returns the heat made, which is 0 whenever the
     * tanks, the recipe property or the space cannot support at least one whole millibucket.
     */
    protected int fillHeatBuffer(int bufferSpace) {
        if (bufferSpace <= 0 || this.inputTank.isEmpty() || this.outputTank.getSpace() <= 0) {
            return 0;
        }
        Fluid inputFluid = this.inputTank.getFluid().getFluid();
        IHeatExchange.HeatExchangeProperty property = Recipes.liquidCooldownManager.getHeatExchangeProperty(inputFluid);
        if (property == null) {
            return 0;
        }
        Fluid outputFluid = property.outputFluid;
        // The output tank must be empty or already hold this recipe's output fluid, so two fluids
        // never mix in it.
        if (!this.outputTank.isEmpty() && !this.outputTank.getFluid().getFluid().m_6212_(outputFluid)) {
            return 0;
        }
        int huPerMB = property.huPerMB;
        // Integer division drops part units. Example: space 100 at 20 HU/mB allows 5 mB, while
        // space 25 at 30 HU/mB allows none and returns 0.
        int maxByHeat = bufferSpace / huPerMB;
        if (maxByHeat <= 0) {
            return 0;
        }
        // The amount is also bound by what the input holds and what the output can take, so it
        // never exceeds either tank.
        int amount = Math.min(maxByHeat, Math.min(this.inputTank.getFluidAmount(), this.outputTank.getSpace()));
        if (amount <= 0) {
            return 0;
        }
        FluidStack drained = this.inputTank.drain(amount, IFluidHandler.FluidAction.EXECUTE);
        if (drained.getAmount() != amount) {
            return 0;
        }
        int filled = this.outputTank.fill(new FluidStack(outputFluid, amount), IFluidHandler.FluidAction.EXECUTE);
        if (filled != amount) {
            // Put back the input fluid that the output tank could not take.
            this.inputTank.fill(new FluidStack(inputFluid, amount - filled), IFluidHandler.FluidAction.EXECUTE);
            // Heat is then counted only for fluid that actually reached the output tank.
            amount = filled;
        }
        if (amount > 0) {
            this.m_6596_();
        }
        // Example: 5 mB moved at 20 HU/mB returns 100 heat units.
        return amount * huPerMB;
    }

    /**
     * Empties one fluid container per tick from the hot input slot into the input tank and stores
     * the emptied container in the hot output slot.
     */
    protected void processHotInputSlot() {
        ItemStack input = this.inventory.getStackInSlot(HOT_INPUT_SLOT);
        if (input.m_41619_()) {
            return;
        }
        // A one-item copy is handed to FluidUtil, so the slot's stack is only changed by the
        // extractItem call below.
        ItemStack single = input.m_41777_();
        single.m_41764_(1);
        // The simulated pass lets the method give up with nothing changed when the emptied
        // container would not fit the hot output slot.
        FluidActionResult simulated = FluidUtil.tryEmptyContainer(single, this.inputTank, TANK_CAPACITY, null, false);
        if (!simulated.isSuccess() || !this.canAddToOutput(HOT_OUTPUT_SLOT, simulated.getResult())) {
            return;
        }
        FluidActionResult result = FluidUtil.tryEmptyContainer(single, this.inputTank, TANK_CAPACITY, null, true);
        if (!result.isSuccess()) {
            return;
        }
        // The executed pass worked on the copy, so the real input is consumed here and its result
        // stored.
        this.inventory.extractItem(HOT_INPUT_SLOT, 1, false);
        this.addToOutput(HOT_OUTPUT_SLOT, result.getResult());
    }

    /**
     * Moves output fluid into one item per tick from the cool input slot, storing the filled item
     * in the cool output slot.
     */
    protected void processCoolOutputSlot() {
        ItemStack input = this.inventory.getStackInSlot(COOL_INPUT_SLOT);
        if (input.m_41619_() || this.outputTank.getFluidAmount() <= 0) {
            return;
        }
        // Empty cells are handled by hand: they take exactly 1000 mB, and only of the two fluids
        // mapped by getFilledCellForOutput; with less fluid or another fluid they stay put.
        if (input.m_150930_(IC2Registries.EMPTY_CELL.get())) {
            Item filledCell = this.getFilledCellForOutput(this.outputTank.getFluid().getFluid());
            if (filledCell == null || this.outputTank.getFluidAmount() < 1000) {
                return;
            }
            ItemStack result = new ItemStack(filledCell);
            if (!this.canAddToOutput(COOL_OUTPUT_SLOT, result)) {
                return;
            }
            // The output slot is checked before draining, so fluid is only taken when the filled
            // cell can be stored.
            this.outputTank.drain(1000, IFluidHandler.FluidAction.EXECUTE);
            this.inventory.extractItem(COOL_INPUT_SLOT, 1, false);
            this.addToOutput(COOL_OUTPUT_SLOT, result);
            return;
        }
        ItemStack single = input.m_41777_();
        single.m_41764_(1);
        // Any other item with a fluid handler follows the same simulate, check, execute order as
        // the hot input slot.
        FluidActionResult simulated = FluidUtil.tryFillContainer(single, this.outputTank, TANK_CAPACITY, null, false);
        if (!simulated.isSuccess() || !this.canAddToOutput(COOL_OUTPUT_SLOT, simulated.getResult())) {
            return;
        }
        FluidActionResult result = FluidUtil.tryFillContainer(single, this.outputTank, TANK_CAPACITY, null, true);
        if (!result.isSuccess()) {
            return;
        }
        this.inventory.extractItem(COOL_INPUT_SLOT, 1, false);
        this.addToOutput(COOL_OUTPUT_SLOT, result.getResult());
    }

    /**
     * Maps the output fluid to its filled cell item, or null when no cell exists for it.
     */
    protected Item getFilledCellForOutput(Fluid fluid) {
        if (fluid.m_6212_(IC2Registries.PAHOEHOE_LAVA_SOURCE.get())) {
            return IC2Registries.PAHOEHOE_LAVA_CELL.get();
        }
        if (fluid.m_6212_(IC2Registries.COOLANT_SOURCE.get())) {
            return IC2Registries.COOLANT_CELL.get();
        }
        return null;
    }

    /**
     * An empty result always fits. Otherwise the stacks must match by m_150942_ and the sum must
     * stay within the existing stack's limit: 63 + 1 with a limit of 64 fits, 64 + 1 does not.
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
     * Callers check canAddToOutput first; this grows the existing stack and sets it back, so
     * onContentsChanged and m_6596_ run.
     */
    protected void addToOutput(int slot, ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }
        ItemStack existing = this.inventory.getStackInSlot(slot);
        if (existing.m_41619_()) {
            this.inventory.setStackInSlot(slot, stack.m_41777_());
        } else {
            // setStackInSlot skips isItemValid, which is how results reach output slots that
            // reject every insert.
            existing.m_41769_(stack.m_41613_());
            this.inventory.setStackInSlot(slot, existing);
        }
    }

    /**
     * Marks the block active exactly while heatBuffer holds heat, even when no neighbour is
     * pulling it.
     */
    protected void updateActiveState() {
        Level level = this.m_58904_();
        if (level == null) {
            return;
        }
        BlockState state = this.m_58900_();
        if (!state.m_61138_(HeatXBlock.ACTIVE)) {
            return;
        }
        boolean active = this.heatBuffer > 0;
        // The block state is only written when the flag really changes, which avoids a client
        // update every tick.
        if (state.m_61143_(HeatXBlock.ACTIVE) != active) {
            level.m_7731_(this.m_58899_(), state.m_61124_(HeatXBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
        }
    }

    protected Direction getFacingDirection() {
        BlockState state = this.m_58900_();
        // Falls back to NORTH when the state has no FACING property, and heat then flows only
        // through that side.
        return state.m_61138_(HeatXBlock.FACING) ? state.m_61143_(HeatXBlock.FACING) : Direction.NORTH;
    }

    /**
     * Each slot is cleared after its stack is dropped, so a second call drops nothing more.
     */
    public void dropInventory(Level level) {
        for (int slot = 0; slot < this.inventory.getSlots(); ++slot) {
            ItemStack stack = this.inventory.getStackInSlot(slot);
            if (!stack.m_41619_()) {
                Containers.m_18992_(level, this.m_58899_().m_123341_(), this.m_58899_().m_123342_(),
                        this.m_58899_().m_123343_(), stack);
                this.inventory.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }
        for (int slot = 0; slot < this.upgradeSlot.getSlots(); ++slot) {
            ItemStack stack = this.upgradeSlot.getStackInSlot(slot);
            if (!stack.m_41619_()) {
                Containers.m_18992_(level, this.m_58899_().m_123341_(), this.m_58899_().m_123342_(),
                        this.m_58899_().m_123343_(), stack);
                this.upgradeSlot.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("block.ic2.liquidheatexchanger");
    }

    @Override
    public @Nullable AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new HeatExchangerMu(containerId, playerInventory, this);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A missing key reads as 0, and negative values are raised to 0.
        this.heatBuffer = Math.max(0, tag.m_128451_(HEAT_BUFFER_TAG));
        // Each part is read only when its key exists; a missing key leaves that part as it was
        // built.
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

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_(HEAT_BUFFER_TAG, this.heatBuffer);
        tag.m_128365_(INPUT_TANK_TAG, this.inputTank.writeToNBT(new CompoundTag()));
        tag.m_128365_(OUTPUT_TANK_TAG, this.outputTank.writeToNBT(new CompoundTag()));
        tag.m_128365_(INVENTORY_TAG, this.inventory.serializeNBT());
        tag.m_128365_(UPGRADE_INVENTORY_TAG, this.upgradeSlot.serializeNBT());
    }

    @Override
    public @NotNull <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        // The side is ignored, so every face exposes the same handlers.
        if (capability == ForgeCapabilities.FLUID_HANDLER) {
            return this.fluidCapability.cast();
        }
        if (capability == ForgeCapabilities.ITEM_HANDLER) {
            return this.itemCapability.cast();
        }
        return super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        this.fluidCapability.invalidate();
        this.itemCapability.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // New wrappers are needed because an invalidated LazyOptional stays invalid.
        this.fluidCapability = LazyOptional.of(() -> this.fluidHandler);
        this.itemCapability = LazyOptional.of(() -> this.automationInventory);
    }

    @Override
    public double getEnergy() {
        // Reports a fixed value of 40 whatever the machine is doing.
        return 40.0D;
    }

    @Override
    public boolean useEnergy(double amount) {
        // Accepts every request and subtracts nothing.
        return true;
    }

    @Override
    public Set<UpgradableProperty> getUpgradableProperties() {
        return EnumSet.of(UpgradableProperty.ItemConsuming, UpgradableProperty.ItemProducing,
                UpgradableProperty.FluidConsuming, UpgradableProperty.FluidProducing);
    }

    @Override
    public boolean wrenchCanSetFacing(Player player, int side) {
        // The wrench may turn the block to any side except the one it already faces.
        Direction direction = Direction.m_122376_(side);
        return direction != this.getFacingDirection();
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
        if (!state.m_61138_(HeatXBlock.FACING) || state.m_61143_(HeatXBlock.FACING) == direction) {
            return;
        }
        // UPDATE_ALL lets neighbours notice that the heat output side has moved.
        level.m_7731_(this.m_58899_(), state.m_61124_(HeatXBlock.FACING, direction), Block.UPDATE_ALL);
        this.m_6596_();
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
        return new ItemStack(IC2Registries.LIQUID_HEAT_EXCHANGER_ITEM.get());
    }

    /**
     * Holds the 14 machine slots and decides what each accepts; every change calls m_6596_.
     */
    protected class ExchangerInventory extends ItemStackHandler {
        protected ExchangerInventory() {
            super(INVENTORY_SIZE);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            // Conductor slots accept only heat conductor items.
            if (slot >= 0 && slot < HEAT_CONDUCTOR_SLOTS) {
                return stack.m_150930_(IC2Registries.HEAT_CONDUCTOR.get());
            }
            if (slot == HOT_INPUT_SLOT) {
                ItemStack copy = stack.m_41777_();
                copy.m_41764_(1);
                // The hot input accepts a container only when the fluid it holds is one the
                // cooldown manager accepts, checked on a single-item copy.
                return FluidUtil.getFluidContained(copy)
                        .map(fluid -> Recipes.liquidCooldownManager.acceptsFluid(fluid.getFluid()))
                        .orElse(false);
            }
            if (slot == COOL_INPUT_SLOT) {
                // The cool input accepts empty cells or any item that exposes a fluid handler.
                if (stack.m_150930_(IC2Registries.EMPTY_CELL.get())) {
                    return true;
                }
                ItemStack copy = stack.m_41777_();
                copy.m_41764_(1);
                return FluidUtil.getFluidHandler(copy).isPresent();
            }
            // Output slots reject all inserts, so only addToOutput can fill them.
            return false;
        }

        @Override
        public int getSlotLimit(int slot) {
            // A limit of 1 keeps each conductor slot to one conductor, which
            // getMaxHeatEmittedPerTick relies on.
            return slot >= 0 && slot < HEAT_CONDUCTOR_SLOTS ? 1 : 64;
        }

        @Override
        protected void onContentsChanged(int slot) {
            HeatExchangerBE.this.m_6596_();
        }
    }

    protected class MachineItemHandler implements IItemHandler {
        @Override
        public int getSlots() {
            return INVENTORY_SIZE;
        }

        @Override
        public @NotNull ItemStack getStackInSlot(int slot) {
            return HeatExchangerBE.this.inventory.getStackInSlot(slot);
        }

        @Override
        public @NotNull ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            // Inserts pass straight through, so isItemValid still keeps automation out of the
            // output slots.
            return HeatExchangerBE.this.inventory.insertItem(slot, stack, simulate);
        }

        @Override
        public @NotNull ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Automation may only take items from the output slots.
            if (slot != HOT_OUTPUT_SLOT && slot != COOL_OUTPUT_SLOT) {
                return ItemStack.f_41583_;
            }
            return HeatExchangerBE.this.inventory.extractItem(slot, amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            return HeatExchangerBE.this.inventory.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return HeatExchangerBE.this.inventory.isItemValid(slot, stack);
        }
    }

    protected class MachineFluidHandler implements IFluidHandler {
        @Override
        public int getTanks() {
            // Tank 0 is the input tank and tank 1 the output tank.
            return 2;
        }

        @Override
        public @NotNull FluidStack getFluidInTank(int tank) {
            if (tank == 0) {
                // Copies are returned, so callers cannot change the tanks through them.
                return HeatExchangerBE.this.inputTank.getFluid().copy();
            }
            if (tank == 1) {
                return HeatExchangerBE.this.outputTank.getFluid().copy();
            }
            return FluidStack.EMPTY;
        }

        @Override
        public int getTankCapacity(int tank) {
            return tank == 0 || tank == 1 ? TANK_CAPACITY : 0;
        }

        @Override
        public boolean isFluidValid(int tank, @NotNull FluidStack stack) {
            // Only the input tank reports fluids as valid, since fill never reaches the output
            // tank.
            return tank == 0 && HeatExchangerBE.this.inputTank.isFluidValid(stack);
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            // All fills go to the input tank under its cooldown filter.
            return HeatExchangerBE.this.inputTank.fill(resource, action);
        }

        @Override
        public @NotNull FluidStack drain(FluidStack resource, FluidAction action) {
            // Both drain forms take only from the output tank, so the hot input fluid cannot be
            // pulled back out.
            return HeatExchangerBE.this.outputTank.drain(resource, action);
        }

        @Override
        public @NotNull FluidStack drain(int maxDrain, FluidAction action) {
            return HeatExchangerBE.this.outputTank.drain(maxDrain, action);
        }
    }
}

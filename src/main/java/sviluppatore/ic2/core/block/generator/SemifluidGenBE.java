/*
 * Turns fluid fuel from a tank into energy, fills that tank from containers placed in an item
 * slot, and charges one item from the energy buffer. Each serverTick runs gainFuel, which reads
 * production and burnAmount for the tank's fluid and then pours from one container, followed by
 * gainEnergy, chargeItem, pushDirectForgeEnergy and setActive. setActive writes the ACTIVE block
 * state and sends a start or stop event, which m_7531_ passes to the static clientEventHandler on
 * the client. One shared inventory sits behind a wrapper for each side, each with its own
 * extraction rule. The fluid capability accepts fuel but never gives any back.
 */
package sviluppatore.ic2.core.block.generator;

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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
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
import sviluppatore.ic2.core.energy.EnergyAccess;
import sviluppatore.ic2.core.energy.EnergyBuffer;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.Powered;
import sviluppatore.ic2.core.network.IC2Network;
import sviluppatore.ic2.core.recipe.ISemifluidFuel;
import sviluppatore.ic2.core.recipe.Recipes;

public class SemifluidGenBE extends EnergyBE implements IWrenchable, MenuProvider {
    /**
     * Event ids sent by setActive through IC2Network and matched in m_7531_; the client handler
     * gets true for EVENT_START and false for EVENT_STOP.
     */
    public static final int EVENT_START = 0;
    public static final int EVENT_STOP = 1;
    /**
     * Static, so one hook serves every instance; it runs only when the level's f_46443_ flag is
     * set and the hook is non-null, so leaving it null just turns off client reactions.
     */
    @Nullable
    protected static BiConsumer<SemifluidGenBE, Boolean> clientEventHandler;

    /**
     * Replaces the hook for all generators at once; passing null disables it.
     */
    public static void setClientEventHandler(@Nullable BiConsumer<SemifluidGenBE, Boolean> handler) {
        clientEventHandler = handler;
    }

    /**
     * TIER goes to the energy component and also caps the tier of items canCharge accepts.
     */
    public static final int TIER = 1;
    /**
     * MAX_STORAGE is the buffer capacity given to the superclass; isConverting stops conversion at
     * this limit and gaugeStorageScaled divides by it.
     */
    public static final int MAX_STORAGE = 32000;
    public static final int TANK_CAPACITY = 10000;
    /**
     * Indices into the three-slot inventory; emptied containers land in OUTPUT_SLOT, which
     * isItemValid refuses for direct insertion.
     */
    public static final int CHARGE_SLOT = 0;
    public static final int FLUID_SLOT = 1;
    public static final int OUTPUT_SLOT = 2;
    public static final int INVENTORY_SIZE = 3;

    /**
     * Keys written in m_183515_ and checked for compound type before reading in m_142466_.
     */
    private static final String INVENTORY_TAG = "inventory";
    private static final String FLUID_TANK_TAG = "fluidTank";

    /**
     * The one backing store; all item handlers delegate to it, so every side sees the same stacks.
     */
    protected SemifluidInventory inventory = new SemifluidInventory();
    /**
     * One wrapper per Direction, indexed by ordinal, filled in the constructor and reused by
     * reviveCaps.
     */
    protected IItemHandler[] sidedInventory = new IItemHandler[Direction.values().length];
    protected IItemHandler generalInventory = new SemifluidItemHandler(null);
    protected LazyOptional<IItemHandler>[] sidedInventoryCapabilities;
    protected LazyOptional<IItemHandler> generalInventoryCapability;

    /**
     * The validator takes only fluids the semifluid recipe set accepts, so other fluids are
     * refused even if fill is called on the tank directly.
     */
    protected FluidTank fluidTank = new FluidTank(TANK_CAPACITY, stack -> Recipes.semiFluidGenerator.acceptsFluid(stack.getFluid())) {
        @Override
        protected void onContentsChanged() {
            // Every content change calls m_6596_ on the owning block entity, as the inventory does
            // for slot changes.
            SemifluidGenBE.this.m_6596_();
        }
    };
    /**
     * External fluid view with one tank: fill works, both drain overloads return empty, so pipes
     * can insert fuel but never take it out.
     */
    protected IFluidHandler fluidHandler = new IFluidHandler() {
        @Override
        public int getTanks() {
            return 1;
        }

        @Override
        public @NotNull FluidStack getFluidInTank(int tank) {
            // Hands out a copy so callers cannot change the tank's stack through it.
            return tank == 0 ? fluidTank.getFluid().copy() : FluidStack.EMPTY;
        }

        @Override
        public int getTankCapacity(int tank) {
            return tank == 0 ? TANK_CAPACITY : 0;
        }

        @Override
        public boolean isFluidValid(int tank, @NotNull FluidStack stack) {
            return tank == 0 && !stack.isEmpty() && Recipes.semiFluidGenerator.acceptsFluid(stack.getFluid());
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            // Rejects empty or non-fuel stacks with 0 before delegating, so the caller keeps all
            // of its fluid.
            if (resource.isEmpty() || !Recipes.semiFluidGenerator.acceptsFluid(resource.getFluid())) {
                return 0;
            }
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
    /**
     * Created once here, invalidated in invalidateCaps and rebuilt in reviveCaps.
     */
    protected LazyOptional<IFluidHandler> fluidCapability = LazyOptional.of(() -> this.fluidHandler);

    /**
     * ticker counts from 0 to 19 between fuel drains; burnAmount is the fluid taken on each 20th
     * tick and production the energy added on every converting tick, both set by
     * calculateFuelProperties.
     */
    protected int ticker;
    protected int burnAmount;
    protected double production;

    public SemifluidGenBE(BlockPos pos, BlockState state) {
        // Energy access is set to OUTPUT right after construction and again in onLoad and after
        // m_142466_, so it is OUTPUT on every path that creates or restores the entity.
        super(IC2Registries.SEMIFLUID_GENERATOR_BLOCK_ENTITY.get(), pos, state, MAX_STORAGE, 0, TIER);
        // Java cannot create a generic array, so a raw LazyOptional array is made and filled in
        // the loop below before any capability lookup can happen.
        this.sidedInventoryCapabilities = new LazyOptional[Direction.values().length];

        for (Direction direction : Direction.values()) {
            // Each face gets its own handler so canExtract can differ per side; the lambda
            // captures this local handler, not the array slot.
            SemifluidItemHandler handler = new SemifluidItemHandler(direction);
            this.sidedInventory[direction.ordinal()] = handler;
            this.sidedInventoryCapabilities[direction.ordinal()] = LazyOptional.of(() -> handler);
        }

        this.generalInventoryCapability = LazyOptional.of(() -> this.generalInventory);
        this.getEnergyComponent().setAccess(EnergyAccess.OUTPUT);
    }

    @Override
    public void onLoad() {
        this.getEnergyComponent().setAccess(EnergyAccess.OUTPUT);
        super.onLoad();

        // On the client, passes the current ACTIVE value to the hook when the entity loads,
        // because setActive sends events only on a change and an already running generator would
        // otherwise never report.
        Level level = this.m_58904_();
        if (level != null && level.f_46443_ && clientEventHandler != null && this.m_58900_().m_61138_(SemifluidGenBlock.ACTIVE)) {
            clientEventHandler.accept(this, this.m_58900_().m_61143_(SemifluidGenBlock.ACTIVE));
        }
    }

    /**
     * Order matters: gainFuel first so production and burnAmount match the tank before gainEnergy
     * uses them, chargeItem before pushDirectForgeEnergy so the charge slot is served first, and
     * setActive last with gainEnergy's result.
     */
    public void serverTick() {
        this.gainFuel();

        boolean active = this.gainEnergy();
        this.chargeItem();
        this.pushDirectForgeEnergy();
        this.setActive(active);
    }

    public ItemStackHandler getInventory() {
        return this.inventory;
    }

    public FluidTank getFluidTank() {
        return this.fluidTank;
    }

    public FluidStack getFluidStack() {
        return this.fluidTank.getFluid();
    }

    /**
     * Returns null, not an empty fluid, when the tank is empty.
     */
    public Fluid getFluid() {
        return this.fluidTank.getFluid().isEmpty() ? null : this.fluidTank.getFluid().getFluid();
    }

    public int getTankAmount() {
        return this.fluidTank.getFluidAmount();
    }

    public double getEnergy() {
        return this.getEnergyComponent().getBuffer().getEnergy();
    }

    public double getProduction() {
        return this.production;
    }

    public int getBurnAmount() {
        return this.burnAmount;
    }

    /**
     * Linear and truncated: 16000 stored at size 14 gives 16000 * 14 / 32000 = 7.
     */
    public int gaugeStorageScaled(int size) {
        return (int) (this.getEnergy() * (double) size / (double) MAX_STORAGE);
    }

    /**
     * Integer math truncates: 2500 units at size 58 gives 145000 / 10000 = 14.
     */
    public int gaugeLiquidScaled(int size) {
        int amount = this.fluidTank.getFluidAmount();
        return amount <= 0 ? 0 : amount * size / TANK_CAPACITY;
    }

    /**
     * Returns whether it converted, and serverTick uses that as the ACTIVE value; when conversion
     * stops, ticker keeps its count and resumes from there.
     */
    public boolean gainEnergy() {
        if (!this.isConverting()) {
            return false;
        }

        this.getEnergyComponent().getBuffer().addEnergy(this.production);
        // Fuel is drained once every 20 ticks.
        if (this.ticker >= 19) {
            // If the tank holds less than burnAmount, FluidTank drains what is there, and the next
            // isConverting sees an empty tank.
            this.fluidTank.drain(this.burnAmount, IFluidHandler.FluidAction.EXECUTE);
            this.ticker = 0;
        } else {
            this.ticker++;
        }

        return true;
    }

    public boolean isConverting() {
        // With 31990 stored and production 20, 31990 + 20 = 32010 exceeds 32000, so that tick
        // makes no energy and burns no fuel.
        return this.fluidTank.getFluidAmount() > 0 && this.getEnergy() + this.production <= MAX_STORAGE;
    }

    /**
     * Passes each non-empty stack with the block's coordinates to Containers.m_18992_, then
     * empties the slot so the inventory no longer holds it.
     */
    public void dropInventory(Level level) {
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            ItemStack stack = this.inventory.getStackInSlot(i);
            if (!stack.m_41619_()) {
                Containers.m_18992_(level, this.f_58858_.m_123341_(), this.f_58858_.m_123342_(), this.f_58858_.m_123343_(), stack);
                this.inventory.setStackInSlot(i, ItemStack.f_41583_);
            }
        }
    }

    /**
     * Refreshes fuel values only while fluid is present; an empty tank keeps the old values, which
     * do nothing because isConverting checks the amount first. serverTick ignores the returned
     * flag.
     */
    protected boolean gainFuel() {
        if (!this.fluidTank.getFluid().isEmpty()) {
            this.calculateFuelProperties();
        }
        return this.processFluidContainer();
    }

    protected void calculateFuelProperties() {
        // A fluid with no burn property gets zero production and zero burnAmount, so gainEnergy
        // adds and drains nothing.
        ISemifluidFuel.BurnProperty property = Recipes.semiFluidGenerator.getBurnProperty(this.fluidTank.getFluid().getFluid());
        if (property == null) {
            this.production = 0.0D;
            this.burnAmount = 0;
            return;
        }

        this.production = property.power;
        this.burnAmount = property.amount;
    }

    /**
     * Moves fluid from one item of FLUID_SLOT per call. All drains run on a one-item copy, and the
     * tank and slots change only after every check has passed, so any early return leaves the real
     * stack, the tank and the output slot as they were.
     */
    protected boolean processFluidContainer() {
        ItemStack input = this.inventory.getStackInSlot(FLUID_SLOT);
        // Room left in the tank, e.g. 9000 stored gives 1000 free.
        int free = TANK_CAPACITY - this.fluidTank.getFluidAmount();
        if (input.m_41619_() || free <= 0) {
            return false;
        }

        // Working on a copy means draining never touches the slot's stack; a failed check simply
        // discards the copy.
        ItemStack operated = input.m_41777_();
        operated.m_41764_(1);
        IFluidHandlerItem handler = FluidUtil.getFluidHandler(operated).resolve().orElse(null);
        if (handler == null) {
            return false;
        }

        // Takes the first of the container's tanks that holds an accepted fluid.
        FluidStack available = findAcceptedFluid(handler);
        if (available.isEmpty()) {
            return false;
        }

        FluidStack current = this.fluidTank.getFluid();
        // The tank holds only one fluid type at a time, so a different fluid is refused.
        if (!current.isEmpty() && !current.isFluidEqual(available)) {
            return false;
        }

        // Asks for no more than the free room: 1000 free and a container holding 4000 requests
        // 1000 and leaves the container partly full.
        int maxDrain = Math.min(free, available.getAmount());
        FluidStack request = new FluidStack(available.getFluid(), maxDrain);
        FluidStack simulated = handler.drain(request, IFluidHandler.FluidAction.SIMULATE);
        if (simulated.isEmpty() || simulated.getAmount() <= 0 || !Recipes.semiFluidGenerator.acceptsFluid(simulated.getFluid())) {
            return false;
        }

        if (!current.isEmpty() && !current.isFluidEqual(simulated)) {
            return false;
        }

        // The tank must take the whole simulated amount, otherwise drained fluid would have
        // nowhere to go.
        if (this.fluidTank.fill(simulated, IFluidHandler.FluidAction.SIMULATE) != simulated.getAmount()) {
            return false;
        }

        // Executes only the amount the simulation promised, then checks that fluid and amount
        // match it exactly.
        FluidStack drained = handler.drain(new FluidStack(simulated.getFluid(), simulated.getAmount()), IFluidHandler.FluidAction.EXECUTE);
        if (drained.isEmpty() || drained.getAmount() != simulated.getAmount() || !drained.isFluidEqual(simulated)) {
            return false;
        }

        // A container that still holds any fluid replaces the input in the fluid slot; that only
        // works for a single item, so a larger stack with leftover fluid is refused.
        boolean partial = hasFluid(handler);
        if (partial && input.m_41613_() > 1) {
            return false;
        }

        // The drained container goes to the output slot when it is empty, so room there is checked
        // before anything is committed.
        ItemStack result = handler.getContainer().m_41777_();
        if (!partial && !result.m_41619_() && !this.canAddToOutput(result)) {
            return false;
        }

        // Fills with the amount actually drained; the slot is then either replaced by the partial
        // container or shrunk by one while the emptied one goes to output.
        this.fluidTank.fill(drained, IFluidHandler.FluidAction.EXECUTE);
        if (partial) {
            this.inventory.setStackInSlot(FLUID_SLOT, result);
        } else {
            ItemStack remaining = input.m_41777_();
            remaining.m_41774_(1);
            this.inventory.setStackInSlot(FLUID_SLOT, remaining.m_41619_() ? ItemStack.f_41583_ : remaining);
            this.addToOutput(result);
        }

        return true;
    }

    /**
     * Returns a copy so the caller cannot change the container's contents; an empty result means
     * no accepted fuel was found.
     */
    protected static FluidStack findAcceptedFluid(IFluidHandlerItem handler) {
        for (int tank = 0; tank < handler.getTanks(); tank++) {
            FluidStack stack = handler.getFluidInTank(tank);
            if (!stack.isEmpty() && stack.getAmount() > 0 && Recipes.semiFluidGenerator.acceptsFluid(stack.getFluid())) {
                return stack.copy();
            }
        }
        return FluidStack.EMPTY;
    }

    /**
     * Any fluid counts here, accepted or not, so leftover foreign fluid still marks the container
     * as partial.
     */
    protected static boolean hasFluid(IFluidHandlerItem handler) {
        for (int tank = 0; tank < handler.getTanks(); tank++) {
            if (!handler.getFluidInTank(tank).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty stack always fits; into an empty slot the count must be within both its max stack
     * size and the slot limit; otherwise ItemStack.m_150942_ must pass and the sum must fit the
     * lower limit, e.g. 15 + 1 fits a limit of 16, 16 + 1 does not.
     */
    protected boolean canAddToOutput(ItemStack stack) {
        if (stack.m_41619_()) {
            return true;
        }

        ItemStack existing = this.inventory.getStackInSlot(OUTPUT_SLOT);
        if (existing.m_41619_()) {
            return stack.m_41613_() <= Math.min(stack.m_41741_(), this.inventory.getSlotLimit(OUTPUT_SLOT));
        }
        if (!ItemStack.m_150942_(existing, stack)) {
            return false;
        }

        int limit = Math.min(existing.m_41741_(), this.inventory.getSlotLimit(OUTPUT_SLOT));
        return existing.m_41613_() + stack.m_41613_() <= limit;
    }

    /**
     * Expects canAddToOutput to have passed; stores a copy in an empty slot, or grows a copy of
     * the existing stack by the new count and sets it back.
     */
    protected void addToOutput(ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }

        ItemStack existing = this.inventory.getStackInSlot(OUTPUT_SLOT);
        if (existing.m_41619_()) {
            this.inventory.setStackInSlot(OUTPUT_SLOT, stack.m_41777_());
        } else {
            ItemStack combined = existing.m_41777_();
            combined.m_41769_(stack.m_41613_());
            this.inventory.setStackInSlot(OUTPUT_SLOT, combined);
        }
    }

    /**
     * Offers the whole buffer, capped at Integer.MAX_VALUE, and removes exactly what the item
     * took: 500 stored and an item taking 120 leaves 380. Below 1 energy it returns early, since
     * the int cast would offer 0.
     */
    protected boolean chargeItem() {
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        if (buffer.getEnergy() < 1.0D) {
            return false;
        }

        ItemStack stack = this.inventory.getStackInSlot(CHARGE_SLOT);
        if (!canCharge(stack)) {
            return false;
        }

        IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
        if (storage == null || !storage.canReceive()) {
            return false;
        }

        int amount = buffer.getEnergy() >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) buffer.getEnergy();
        int received = storage.receiveEnergy(amount, false);
        if (received <= 0) {
            return false;
        }

        buffer.removeEnergy(received);
        // Setting the same stack back runs the slot's change hook after the item's energy has
        // changed.
        this.inventory.setStackInSlot(CHARGE_SLOT, stack);
        return true;
    }

    /**
     * Accepts a single item whose tier is at most TIER, with items that are not Powered counted as
     * TIER, and whose energy capability would take some energy in a simulated receive; used for
     * slot validation and again on every charge attempt.
     */
    protected static boolean canCharge(ItemStack stack) {
        if (stack.m_41619_() || stack.m_41613_() > 1 || getEnergyTier(stack, TIER) > TIER) {
            return false;
        }

        IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
        return storage != null && storage.canReceive() && storage.receiveEnergy(Integer.MAX_VALUE, true) > 0;
    }

    protected static int getEnergyTier(ItemStack stack, int fallbackTier) {
        if (stack.m_41720_() instanceof Powered item) {
            return item.getEnergyTier(stack);
        }
        return fallbackTier;
    }

    /**
     * Looks up the capability on a one-item copy and accepts only containers that currently hold
     * an accepted fluid, so empty containers cannot be inserted.
     */
    protected static boolean canAcceptFuelContainer(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }

        ItemStack single = stack.m_41777_();
        single.m_41764_(1);
        IFluidHandlerItem handler = FluidUtil.getFluidHandler(single).resolve().orElse(null);
        return handler != null && !findAcceptedFluid(handler).isEmpty();
    }

    /**
     * Returns when ACTIVE already equals the new value, so the block update and network event go
     * out only on a change; only the server sends the event.
     */
    protected void setActive(boolean active) {
        Level level = this.m_58904_();
        if (level == null) {
            return;
        }

        BlockState state = this.m_58900_();
        if (!state.m_61138_(SemifluidGenBlock.ACTIVE) || state.m_61143_(SemifluidGenBlock.ACTIVE) == active) {
            return;
        }

        level.m_7731_(this.f_58858_, state.m_61124_(SemifluidGenBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
        if (!level.f_46443_) {
            IC2Network.sendBlockEntityEvent(level, this.f_58858_, active ? EVENT_START : EVENT_STOP, 0);
        }
        this.m_6596_();
    }

    @Override
    public boolean m_7531_(int id, int type) {
        Level level = this.m_58904_();
        // Handles only the two event ids, only on the client and only with a hook set; everything
        // else goes to the superclass.
        if (level != null && level.f_46443_ && clientEventHandler != null && (id == EVENT_START || id == EVENT_STOP)) {
            clientEventHandler.accept(this, id == EVENT_START);
            return true;
        }

        return super.m_7531_(id, type);
    }

    protected Direction getFacingDirection() {
        BlockState state = this.m_58900_();
        // Falls back to NORTH when the state has no FACING property.
        return state.m_61138_(SemifluidGenBlock.FACING) ? state.m_61143_(SemifluidGenBlock.FACING) : Direction.NORTH;
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("ic2.SemifluidGenerator.gui.name");
    }

    @Override
    public @Nullable AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new SemifluidGenMu(containerId, playerInventory, this);
    }

    @Override
    public boolean wrenchCanSetFacing(Player player, int side) {
        // The wrench may not turn the block, though setFacing still works for other callers.
        return false;
    }

    @Override
    public short getFacing() {
        return (short) this.getFacingDirection().m_122411_();
    }

    @Override
    public void setFacing(short side) {
        // Writes the state only when FACING exists and differs, so an unchanged facing causes no
        // block update.
        Direction direction = Direction.m_122376_(side);
        Level level = this.m_58904_();
        if (level == null) {
            return;
        }

        BlockState state = this.m_58900_();
        if (state.m_61138_(SemifluidGenBlock.FACING) && state.m_61143_(SemifluidGenBlock.FACING) != direction) {
            level.m_7731_(this.f_58858_, state.m_61124_(SemifluidGenBlock.FACING, direction), Block.UPDATE_ALL);
            this.m_6596_();
        }
    }

    @Override
    public boolean wrenchCanRemove(Player player) {
        return true;
    }

    @Override
    public float getWrenchDropRate() {
        return 0.9F;
    }

    @Override
    public ItemStack getWrenchDrop(Player player) {
        // The drop is a plain generator item; the tank, buffer and inventory are not stored on it.
        return new ItemStack((ItemLike) IC2Registries.SEMIFLUID_GENERATOR_ITEM.get());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Each section is read only if present as a compound, so a tag without it leaves the
        // current tank or inventory unchanged.
        if (tag.m_128425_(FLUID_TANK_TAG, Tag.TAG_COMPOUND)) {
            this.fluidTank.readFromNBT(tag.m_128469_(FLUID_TANK_TAG));
        }
        if (tag.m_128425_(INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            this.inventory.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
        }
        this.getEnergyComponent().setAccess(EnergyAccess.OUTPUT);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Uses the same keys m_142466_ reads back.
        tag.m_128365_(FLUID_TANK_TAG, this.fluidTank.writeToNBT(new CompoundTag()));
        tag.m_128365_(INVENTORY_TAG, this.inventory.serializeNBT());
    }

    @Override
    public @NotNull <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        if (capability == ForgeCapabilities.ITEM_HANDLER) {
            // A null side gets the unsided handler; a face gets its own handler with that face's
            // extraction rule.
            return side == null ? this.generalInventoryCapability.cast() : this.sidedInventoryCapabilities[side.ordinal()].cast();
        }
        if (capability == ForgeCapabilities.FLUID_HANDLER) {
            // The same fill-only handler is returned for every side and for null.
            return this.fluidCapability.cast();
        }
        return super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        this.generalInventoryCapability.invalidate();
        for (LazyOptional<IItemHandler> capability : this.sidedInventoryCapabilities) {
            capability.invalidate();
        }
        this.fluidCapability.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        this.generalInventoryCapability = LazyOptional.of(() -> this.generalInventory);
        for (Direction direction : Direction.values()) {
            IItemHandler handler = this.sidedInventory[direction.ordinal()];
            this.sidedInventoryCapabilities[direction.ordinal()] = LazyOptional.of(() -> handler);
        }
        this.fluidCapability = LazyOptional.of(() -> this.fluidHandler);
    }

    /**
     * isItemValid is checked when items are inserted through the handler, but setStackInSlot skips
     * it, which is how this class puts containers into OUTPUT_SLOT.
     */
    protected class SemifluidInventory extends ItemStackHandler {
        protected SemifluidInventory() {
            super(INVENTORY_SIZE);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return switch (slot) {
                case CHARGE_SLOT -> canCharge(stack);
                case FLUID_SLOT -> canAcceptFuelContainer(stack);
                // OUTPUT_SLOT and any other index refuse insertion.
                default -> false;
            };
        }

        @Override
        protected void onContentsChanged(int slot) {
            SemifluidGenBE.this.m_6596_();
        }
    }

    /**
     * Per-side view over the shared inventory: insertion is checked for range and validity first,
     * and extraction is limited by canExtract.
     */
    protected class SemifluidItemHandler implements IItemHandler {
        @Nullable
        protected Direction side;

        protected SemifluidItemHandler(@Nullable Direction side) {
            this.side = side;
        }

        @Override
        public int getSlots() {
            return INVENTORY_SIZE;
        }

        @Override
        public @NotNull ItemStack getStackInSlot(int slot) {
            // Slots outside the range give an empty stack instead of throwing.
            return slot >= 0 && slot < INVENTORY_SIZE ? SemifluidGenBE.this.inventory.getStackInSlot(slot) : ItemStack.f_41583_;
        }

        @Override
        public @NotNull ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            // A refused insert returns the whole stack unchanged, so the caller keeps it.
            if (slot < 0 || slot >= INVENTORY_SIZE || !SemifluidGenBE.this.inventory.isItemValid(slot, stack)) {
                return stack;
            }

            return SemifluidGenBE.this.inventory.insertItem(slot, stack, simulate);
        }

        @Override
        public @NotNull ItemStack extractItem(int slot, int amount, boolean simulate) {
            // FLUID_SLOT and out-of-range slots always yield an empty stack, so a container
            // waiting in the fluid slot cannot be pulled out through any handler.
            if (!this.canExtract(slot)) {
                return ItemStack.f_41583_;
            }

            return SemifluidGenBE.this.inventory.extractItem(slot, amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            // Out-of-range slots report a limit of 0, so nothing can be inserted there.
            return slot >= 0 && slot < INVENTORY_SIZE ? SemifluidGenBE.this.inventory.getSlotLimit(slot) : 0;
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return slot >= 0 && slot < INVENTORY_SIZE && SemifluidGenBE.this.inventory.isItemValid(slot, stack);
        }

        // Horizontal sides and the unsided handler may take from both the charge and output slots;
        // the top only from the charge slot, the bottom only from the output slot.
        protected boolean canExtract(int slot) {
            if (slot != CHARGE_SLOT && slot != OUTPUT_SLOT) {
                return false;
            }

            if (this.side == null || this.side.m_122434_().m_122479_()) {
                return true;
            }

            return this.side == Direction.UP ? slot == CHARGE_SLOT : slot == OUTPUT_SLOT;
        }
    }
}

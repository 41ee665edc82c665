/*
 * Runs a fluid-fuelled generator block entity with one 8000-unit tank and a three-slot inventory.
 * Each server tick it empties at most one container from the fluid slot into the tank, turns tank
 * fluid into 20 buffered energy per tick while draining 2 units, charges an item in the charge
 * slot, calls pushDirectForgeEnergy, and sets the block's ACTIVE state. External access goes
 * through per-side wrapper item handlers that filter inserts and extracts, and through a fluid
 * view that only accepts the Fluids.f_76195_ fluid and never drains. Changes in running state go
 * out as block-entity events to an optional client-side handler. The tank and inventory are saved
 * under their own NBT keys next to the parent's data.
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
import net.minecraft.world.level.material.Fluids;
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

public class GeothermalGenBE extends EnergyBE implements IWrenchable, MenuProvider {
	public static final int EVENT_START = 0;
	public static final int EVENT_STOP = 1;

	/**
	 * Static and shared by every instance. While it is null, start and stop events fall through to
	 * the parent's event handling.
	 */
	@Nullable
	protected static BiConsumer<GeothermalGenBE, Boolean> clientEventHandler;
	public static void setClientEventHandler(@Nullable BiConsumer<GeothermalGenBE, Boolean> handler) {
		clientEventHandler = handler;
	}

	/**
	 * PRODUCTION is the energy added per converting tick. Each of those ticks drains 2 tank units,
	 * so a full 8000-unit tank lasts 4000 ticks and yields 80000 energy.
	 */
	public static final int PRODUCTION = 20;
	public static final int TIER = 1;
	public static final int MAX_STORAGE = 24000;
	public static final int TANK_CAPACITY = 8000;
	public static final int CHARGE_SLOT = 0;
	public static final int FLUID_SLOT = 1;
	public static final int OUTPUT_SLOT = 2;
	public static final int INVENTORY_SIZE = 3;
	private static final String INVENTORY_TAG = "inventory";
	private static final String FLUID_TANK_TAG = "fluidTank";

	protected GeothermalInventory inventory = new GeothermalInventory();
	/**
	 * Indexed by Direction ordinal. Each entry wraps the same inventory and knows its side, which
	 * decides what it may extract.
	 */
	protected IItemHandler[] sidedInventory = new IItemHandler[Direction.values().length];
	/**
	 * Side-less wrapper used for null-side capability queries. With a null side, canExtract allows
	 * both the charge and output slots.
	 */
	protected IItemHandler generalInventory = new GeothermalItemHandler(null);
	protected LazyOptional<IItemHandler>[] sidedInventoryCapabilities;
	protected LazyOptional<IItemHandler> generalInventoryCapability;
	/**
	 * The tank validator accepts only stacks matching Fluids.f_76195_. Every content change calls
	 * m_6596_ on the owning block entity so the new amount gets saved.
	 */
	protected FluidTank fluidTank = new FluidTank(TANK_CAPACITY, stack -> stack.getFluid().m_6212_(Fluids.f_76195_)) {
		@Override
		protected void onContentsChanged() {
			GeothermalGenBE.this.m_6596_();
		}
	};
	/**
	 * Fluid view exposed to neighbours. It can only be filled; both drain methods return an empty
	 * stack, so connected pipes cannot pull fluid back out.
	 */
	protected IFluidHandler fluidHandler = new IFluidHandler() {
		@Override
		public int getTanks() {
			return 1;
		}

		@Override
		@NotNull
		public FluidStack getFluidInTank(int tank) {
			// Hands out a copy so a caller that changes the returned stack cannot alter the tank.
			return tank == 0 ? GeothermalGenBE.this.fluidTank.getFluid().copy() : FluidStack.EMPTY;
		}

		@Override
		public int getTankCapacity(int tank) {
			return tank == 0 ? TANK_CAPACITY : 0;
		}

		@Override
		public boolean isFluidValid(int tank, @NotNull FluidStack stack) {
			return tank == 0 && !stack.isEmpty() && stack.getFluid().m_6212_(Fluids.f_76195_);
		}

		@Override
		public int fill(FluidStack resource, FluidAction action) {
			// Rejects empty or wrong-fluid resources before the tank sees them, returning 0 so the
			// caller keeps its whole stack.
			if (resource.isEmpty() || !resource.getFluid().m_6212_(Fluids.f_76195_)) {
				return 0;
			}
			return GeothermalGenBE.this.fluidTank.fill(resource, action);
		}

		@Override
		@NotNull
		public FluidStack drain(FluidStack resource, FluidAction action) {
			return FluidStack.EMPTY;
		}

		@Override
		@NotNull
		public FluidStack drain(int maxDrain, FluidAction action) {
			return FluidStack.EMPTY;
		}
	};
	protected LazyOptional<IFluidHandler> fluidCapability = LazyOptional.of(() -> fluidHandler);

	public GeothermalGenBE(BlockPos pos, BlockState blockState) {
		super((BlockEntityType<? extends EnergyBE>) IC2Registries.GEOTHERMAL_GENERATOR_BLOCK_ENTITY.get(), pos, blockState, MAX_STORAGE, 0, TIER);
		// The array is allocated before the loop fills one LazyOptional per Direction ordinal.
		// getCapability indexes it directly, so every slot must be set.
		this.sidedInventoryCapabilities = new LazyOptional[Direction.values().length];
		for (Direction direction : Direction.values()) {
			GeothermalItemHandler handler = new GeothermalItemHandler(direction);
			this.sidedInventory[direction.ordinal()] = handler;
			// Each lambda captures its own handler local, so every side's capability resolves to
			// the wrapper built for that side.
			this.sidedInventoryCapabilities[direction.ordinal()] = LazyOptional.of(() -> handler);
		}
		this.generalInventoryCapability = LazyOptional.of(() -> this.generalInventory);
		this.getEnergyComponent().setAccess(EnergyAccess.OUTPUT);
	}

	@Override
	public void onLoad() {
		// Output-only access is set here, in the constructor and after NBT load, so the
		// constructor, onLoad and load all leave the energy component output-only.
		this.getEnergyComponent().setAccess(EnergyAccess.OUTPUT);
		super.onLoad();
		Level level = this.m_58904_();
		// Only on the client, and only when the state has the ACTIVE property. It replays the
		// current ACTIVE value to the handler so a generator that loads already running starts its
		// client-side reaction without waiting for an event.
		if (level != null && level.f_46443_ && clientEventHandler != null && this.m_58900_().m_61138_(GeothermalBlock.ACTIVE)) {
			clientEventHandler.accept(this, this.m_58900_().m_61143_(GeothermalBlock.ACTIVE));
		}
	}

	/**
	 * The order matters. Filling the tank first lets fluid that arrives this tick be converted at
	 * once, and gaining energy before charging makes the new energy available to the charge slot
	 * in the same tick. setActive runs last using gainEnergy's result.
	 */
	public void serverTick() {
		this.processFluidContainer();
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

	public int getTankAmount() {
		return this.fluidTank.getFluidAmount();
	}

	public double getEnergy() {
		return this.getEnergyComponent().getBuffer().getEnergy();
	}

	/**
	 * Integer scaling for a GUI gauge. For example, 12000 energy with size 14 gives 12000*14/24000
	 * = 7.
	 */
	public int gaugeStorageScaled(int size) {
		return (int) (this.getEnergy() * size / MAX_STORAGE);
	}

	public int gaugeLiquidScaled(int size) {
		int amount = this.fluidTank.getFluidAmount();
		// For example, 2000 units with size 47 gives 94000/8000 = 11, truncated.
		return amount <= 0 ? 0 : amount * size / TANK_CAPACITY;
	}

	public boolean gainEnergy() {
		if (!this.isConverting()) {
			return false;
		}
		this.getEnergyComponent().getBuffer().addEnergy(PRODUCTION);
		// Drains 2 units even if fewer remain; with 1 unit left the tank gives up only that unit,
		// and the tick still adds the full PRODUCTION.
		this.fluidTank.drain(2, IFluidHandler.FluidAction.EXECUTE);
		return true;
	}

	public boolean isConverting() {
		// Stops converting when the next 20 would overflow the buffer. For example, at 23990
		// energy, 23990+20 = 24010 exceeds 24000, so the buffer tops out up to 20 below
		// MAX_STORAGE until something drains it.
		return this.fluidTank.getFluidAmount() > 0
				&& this.getEnergy() + PRODUCTION <= MAX_STORAGE;
	}

	public void dropInventory(Level level) {
		for (int slot = 0; slot < INVENTORY_SIZE; slot++) {
			ItemStack stack = this.inventory.getStackInSlot(slot);
			if (!stack.m_41619_()) {
				Containers.m_18992_(level, this.f_58858_.m_123341_(), this.f_58858_.m_123342_(), this.f_58858_.m_123343_(), stack);
				// The slot is cleared right after its stack is spawned, so a second call cannot
				// drop the same items again.
				this.inventory.setStackInSlot(slot, ItemStack.f_41583_);
			}
		}
	}

	/**
	 * Works on a one-item copy, so draining the container touches nothing real until the tank fill
	 * is confirmed. Every early return discards the copy and leaves the slot and tank unchanged.
	 */
	protected boolean processFluidContainer() {
		ItemStack input = this.inventory.getStackInSlot(FLUID_SLOT);
		int free = TANK_CAPACITY - this.fluidTank.getFluidAmount();
		if (input.m_41619_() || free <= 0) {
			return false;
		}

		ItemStack operated = input.m_41777_();
		operated.m_41764_(1);
		IFluidHandlerItem handler = FluidUtil.getFluidHandler(operated).resolve().orElse(null);
		if (handler == null) {
			return false;
		}

		// Asks for Fluids.f_76195_ up to the tank's free space. A container holding more than that
		// is drained only partly.
		FluidStack drained = handler.drain(new FluidStack(Fluids.f_76195_, free), IFluidHandler.FluidAction.EXECUTE);
		if (drained.isEmpty() || !drained.getFluid().m_6212_(Fluids.f_76195_) || drained.getAmount() <= 0) {
			return false;
		}

		boolean partial = hasFluid(handler);
		// A container that still holds fluid replaces the slot contents directly. That is only
		// correct when the slot holds exactly one item, so a larger stack waits.
		if (partial && input.m_41613_() > 1) {
			return false;
		}

		ItemStack result = handler.getContainer().m_41777_();
		// A fully emptied container goes to the output slot, so it needs room there. A partial
		// container stays in the fluid slot and needs no output room.
		if (!partial && !result.m_41619_() && !this.canAddToOutput(result)) {
			return false;
		}

		// Simulates the fill first and commits only if the tank takes every drained unit, so fluid
		// taken from the container is never lost.
		if (this.fluidTank.fill(drained, IFluidHandler.FluidAction.SIMULATE) != drained.getAmount()) {
			return false;
		}
		this.fluidTank.fill(drained, IFluidHandler.FluidAction.EXECUTE);

		if (partial) {
			// For example, a single container holding 3000 units with 1000 free drains 1000 and
			// stays in the slot still holding 2000.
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
	 * True if any tank of the container still has fluid after the drain. This decides between the
	 * partial and emptied paths.
	 */
	protected static boolean hasFluid(IFluidHandlerItem handler) {
		for (int tank = 0; tank < handler.getTanks(); tank++) {
			if (!handler.getFluidInTank(tank).isEmpty()) {
				return true;
			}
		}
		return false;
	}

	protected boolean canAddToOutput(ItemStack stack) {
		if (stack.m_41619_()) {
			return true;
		}
		ItemStack existing = this.inventory.getStackInSlot(OUTPUT_SLOT);
		if (existing.m_41619_()) {
			// For an empty output slot, the stack must fit under both its own limit from m_41741_
			// and the slot limit.
			return stack.m_41613_() <= Math.min(stack.m_41741_(), this.inventory.getSlotLimit(OUTPUT_SLOT));
		}
		// A non-empty output slot accepts the stack only if ItemStack.m_150942_ accepts the pair
		// and the combined count stays within the smaller of the two limits.
		if (!ItemStack.m_150942_(existing, stack)) {
			return false;
		}
		int limit = Math.min(existing.m_41741_(), this.inventory.getSlotLimit(OUTPUT_SLOT));
		return existing.m_41613_() + stack.m_41613_() <= limit;
	}

	/**
	 * Assumes canAddToOutput already passed. It writes via setStackInSlot, which bypasses
	 * isItemValid's refusal of the output slot.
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

	protected boolean chargeItem() {
		EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
		// A buffer under 1 would truncate to 0 below, so charging is skipped.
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

		// Clamps the double buffer to int range before offering it. For example, 5000.7 offers
		// 5000.
		int amount = buffer.getEnergy() >= Integer.MAX_VALUE
				? Integer.MAX_VALUE
				: (int) buffer.getEnergy();
		int received = storage.receiveEnergy(amount, false);
		if (received <= 0) {
			return false;
		}
		// Removes only what the item accepted, so energy the item refused stays in the buffer.
		buffer.removeEnergy(received);
		// Writes the same stack back so the inventory's onContentsChanged runs and the charge
		// change gets saved.
		this.inventory.setStackInSlot(CHARGE_SLOT, stack);
		return true;
	}

	protected static boolean canCharge(ItemStack stack) {
		// Stacks of more than one are refused. Items that are not Powered fall back to TIER, so
		// they pass the tier test and only need an energy capability that can receive.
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
	 * Used as the fluid slot's insertion test. It simulates a drain on a one-item copy, so the
	 * offered stack is never changed.
	 */
	protected static boolean canAcceptLavaContainer(ItemStack stack) {
		if (stack.m_41619_()) {
			return false;
		}
		ItemStack single = stack.m_41777_();
		single.m_41764_(1);
		IFluidHandlerItem handler = FluidUtil.getFluidHandler(single).resolve().orElse(null);
		if (handler == null) {
			return false;
		}
		FluidStack drained = handler.drain(new FluidStack(Fluids.f_76195_, Integer.MAX_VALUE), IFluidHandler.FluidAction.SIMULATE);
		return !drained.isEmpty() && drained.getFluid().m_6212_(Fluids.f_76195_) && drained.getAmount() > 0;
	}

	protected void setActive(boolean active) {
		Level level = this.m_58904_();
		if (level == null) {
			return;
		}
		BlockState state = this.m_58900_();
		// Returns early when the state lacks ACTIVE or already matches, so block updates and
		// network events go out only on a real change.
		if (!state.m_61138_(GeothermalBlock.ACTIVE) || state.m_61143_(GeothermalBlock.ACTIVE) == active) {
			return;
		}
		// UPDATE_CLIENTS sends the new state to clients. Only the server side sends the start or
		// stop event, which the client receives in m_7531_.
		level.m_7731_(this.f_58858_, state.m_61124_(GeothermalBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
		if (!level.f_46443_) {
			IC2Network.sendBlockEntityEvent(level, this.f_58858_, active ? EVENT_START : EVENT_STOP, 0);
		}
		this.m_6596_();
	}

	@Override
	public boolean m_7531_(int id, int payload) {
		Level level = this.m_58904_();
		// Handles only EVENT_START and EVENT_STOP, and only on the client with a registered
		// handler. All other events go to the parent, whose result is returned.
		if (level != null && level.f_46443_ && clientEventHandler != null
				&& (id == EVENT_START || id == EVENT_STOP)) {
			clientEventHandler.accept(this, id == EVENT_START);
			return true;
		}
		return super.m_7531_(id, payload);
	}

	protected Direction getFacingDirection() {
		BlockState state = this.m_58900_();
		// Falls back to NORTH when the state has no FACING property, so getFacing always returns a
		// valid index.
		return state.m_61138_(GeothermalBlock.FACING) ? state.m_61143_(GeothermalBlock.FACING) : Direction.NORTH;
	}

	@Override
	public Component m_5446_() {
		return Component.m_237115_("ic2.GeoGenerator.gui.name");
	}

	@Override
	@Nullable
	public AbstractContainerMenu m_7208_(int containerId, Inventory inventory, Player player) {
		return new GeothermalGenMu(containerId, inventory, this);
	}

	@Override
	public boolean wrenchCanSetFacing(Player player, int side) {
		return false;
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
		// Skips the update when FACING is absent or already matches the requested direction.
		if (!state.m_61138_(GeothermalBlock.FACING) || state.m_61143_(GeothermalBlock.FACING) == direction) {
			return;
		}
		// UPDATE_ALL is used here, unlike setActive, so a facing change also notifies neighbouring
		// blocks.
		level.m_7731_(this.f_58858_, state.m_61124_(GeothermalBlock.FACING, direction), Block.UPDATE_ALL);
		this.m_6596_();
	}

	@Override
	public boolean wrenchCanRemove(Player player) {
		return true;
	}

	@Override
	public float getWrenchDropRate() {
		// Drop rate returned to the wrench logic; getWrenchDrop always yields a fresh generator
		// item.
		return 0.9F;
	}

	@Override
	public ItemStack getWrenchDrop(Player player) {
		return new ItemStack((ItemLike) IC2Registries.GEOTHERMAL_GENERATOR_ITEM.get());
	}

	@Override
	public void m_142466_(CompoundTag tag) {
		super.m_142466_(tag);
		// 10 is the compound tag type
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
		// Tank and inventory use separate keys so load can restore each one on its own.
		tag.m_128365_(FLUID_TANK_TAG, this.fluidTank.writeToNBT(new CompoundTag()));
		tag.m_128365_(INVENTORY_TAG, this.inventory.serializeNBT());
	}

	@Override
	@NotNull
	public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
		// A null side gets the general wrapper; any other side gets that side's filtering wrapper.
		if (capability == ForgeCapabilities.ITEM_HANDLER) {
			return (side == null
					? this.generalInventoryCapability
					: this.sidedInventoryCapabilities[side.ordinal()]).cast();
		}
		if (capability == ForgeCapabilities.FLUID_HANDLER) {
			return this.fluidCapability.cast();
		}
		return super.getCapability(capability, side);
	}

	@Override
	public void invalidateCaps() {
		super.invalidateCaps();
		// Every LazyOptional handed out is invalidated, so cached references held by neighbours
		// stop resolving.
		this.generalInventoryCapability.invalidate();
		for (LazyOptional<IItemHandler> capability : this.sidedInventoryCapabilities) {
			capability.invalidate();
		}
		this.fluidCapability.invalidate();
	}

	/**
	 * Invalidated optionals cannot be reused, so fresh ones are built around the same handlers
	 * that the constructor created.
	 */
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

	protected class GeothermalInventory extends ItemStackHandler {
		protected GeothermalInventory() {
			super(INVENTORY_SIZE);
		}

		@Override
		public boolean isItemValid(int slot, @NotNull ItemStack stack) {
			// Only the charge and fluid slots accept insertion, so external inserts into the
			// output slot always fail.
			return switch (slot) {
				case CHARGE_SLOT -> canCharge(stack);
				case FLUID_SLOT -> canAcceptLavaContainer(stack);
				default -> false;
			};
		}

		@Override
		protected void onContentsChanged(int slot) {
			GeothermalGenBE.this.m_6596_();
		}
	}

	protected class GeothermalItemHandler implements IItemHandler {
		@Nullable
		protected Direction side;

		protected GeothermalItemHandler(@Nullable Direction side) {
			this.side = side;
		}

		@Override
		public int getSlots() {
			return INVENTORY_SIZE;
		}

		@Override
		@NotNull
		public ItemStack getStackInSlot(int slot) {
			return slot >= 0 && slot < INVENTORY_SIZE ? GeothermalGenBE.this.inventory.getStackInSlot(slot) : ItemStack.f_41583_;
		}

		@Override
		@NotNull
		public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
			// Checks validity before delegating, so a rejected item returns the full stack
			// unchanged.
			if (slot < 0 || slot >= INVENTORY_SIZE || !GeothermalGenBE.this.inventory.isItemValid(slot, stack)) {
				return stack;
			}
			return GeothermalGenBE.this.inventory.insertItem(slot, stack, simulate);
		}

		@Override
		@NotNull
		public ItemStack extractItem(int slot, int amount, boolean simulate) {
			if (!this.canExtract(slot)) {
				return ItemStack.f_41583_;
			}
			return GeothermalGenBE.this.inventory.extractItem(slot, amount, simulate);
		}

		@Override
		public int getSlotLimit(int slot) {
			return slot >= 0 && slot < INVENTORY_SIZE ? GeothermalGenBE.this.inventory.getSlotLimit(slot) : 0;
		}

		@Override
		public boolean isItemValid(int slot, @NotNull ItemStack stack) {
			return slot >= 0 && slot < INVENTORY_SIZE && GeothermalGenBE.this.inventory.isItemValid(slot, stack);
		}

		// Vertical sides only extract one slot: top the charge slot, bottom the output slot
		protected boolean canExtract(int slot) {
			// The fluid slot is never extractable from outside, so a partly drained container
			// stays until it is empty.
			if (slot != CHARGE_SLOT && slot != OUTPUT_SLOT) {
				return false;
			}
			// For a side where m_122479_ is false on its axis, UP may take only the charge slot
			// and any other such side only the output slot. Other sides and the null side may take
			// both.
			if (this.side != null && !this.side.m_122434_().m_122479_()) {
				return this.side == Direction.UP ? slot == CHARGE_SLOT : slot == OUTPUT_SLOT;
			}
			return true;
		}
	}
}

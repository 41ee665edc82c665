/*
 * Runs a condenser that drains steam from an input tank and turns it into distilled water in a
 * 1,000 mB output tank. Each server tick runs serverTick in a fixed order. It first refills the
 * energy buffer from the discharge slot, then moves stored water into a container, then runs
 * work() to turn steam into progress and then into water, and finally ticks the upgrades and trims
 * the buffer capacity. The seven-slot inventory is shared by the tick code and two exposed
 * handlers. AutomationItemHandler limits which slots automation may use, and CondenserFluidHandler
 * lets steam only into the input tank and drains only from the output tank.
 */
package sviluppatore.ic2.core.block.machine;

import java.util.EnumSet;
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
import sviluppatore.ic2.core.block.invslot.InvSlotUpgrade;
import sviluppatore.ic2.core.energy.EnergyAccess;
import sviluppatore.ic2.core.energy.EnergyBuffer;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.Powered;
import sviluppatore.ic2.core.upgrade.IUpgradableBlock;
import sviluppatore.ic2.core.upgrade.MachineUpgrade;
import sviluppatore.ic2.core.upgrade.UpgradableProperty;

public class CondenserBE extends EnergyBE implements MenuProvider, IWrenchable, IUpgradableBlock {
	/**
	 * Normal buffer capacity. dischargeItem may raise it temporarily and shrinkPhysicalCapacity
	 * brings it back, so the stored energy can sit above this value for a while.
	 */
	public static final int ENERGY_CAPACITY = 100_000;
	public static final int SINK_TIER = 3;
	public static final int INPUT_TANK_CAPACITY = 100_000;
	public static final int OUTPUT_TANK_CAPACITY = 1_000;
	/**
	 * Progress counts drained steam in mB, so 10,000 mB of steam becomes one batch of
	 * ACTIVE_COOLING_PER_VENT (100) mB of water.
	 */
	public static final int MAX_PROGRESS = 10_000;
	public static final int PASSIVE_COOLING = 100;
	public static final int ACTIVE_COOLING_PER_VENT = 100;
	public static final int FE_PER_VENT = 2;
	/**
	 * Internal slot layout: 0 discharge, 1 water container in, 2 water container out, 3 to 6
	 * vents, seven slots in all.
	 */
	public static final int DISCHARGE_SLOT = 0;
	public static final int WATER_INPUT_SLOT = 1;
	public static final int WATER_OUTPUT_SLOT = 2;
	public static final int VENT_SLOT_START = 3;
	public static final int VENT_SLOT_COUNT = 4;
	public static final int INVENTORY_SIZE = 7;
	public static final int UPGRADE_SLOT_COUNT = 1;

	private static final String INPUT_TANK_TAG = "inputTank";
	private static final String OUTPUT_TANK_TAG = "outputTank";
	private static final String PROGRESS_TAG = "progress";
	private static final String INVENTORY_TAG = "inventory";
	private static final String UPGRADE_TAG = "upgrade";

	protected CondenserInventory inventory = new CondenserInventory();
	/**
	 * The callback calls m_6596_ whenever the upgrade slot changes, in the same way as the tanks
	 * and the inventory.
	 */
	protected InvSlotUpgrade upgradeSlot = new InvSlotUpgrade(this, UPGRADE_SLOT_COUNT, this::m_6596_);
	/**
	 * Exposed to neighbours instead of the raw inventory, so automation sees only the slots and
	 * directions that mapSlot allows.
	 */
	protected IItemHandler automationInventory = new AutomationItemHandler();
	/**
	 * Only steam or superheated steam passes this filter, whether the fill comes from the exposed
	 * handler or from code.
	 */
	protected FluidTank inputTank = new FluidTank(INPUT_TANK_CAPACITY, stack -> isSteamFluid(stack.getFluid())) {
		@Override
		protected void onContentsChanged() {
			CondenserBE.this.m_6596_();
		}
	};
	/**
	 * Holds only distilled water. Its 1,000 mB capacity fits ten finished batches.
	 */
	protected FluidTank outputTank = new FluidTank(OUTPUT_TANK_CAPACITY,
			stack -> stack.getFluid().m_6212_(IC2Registries.DISTILLED_WATER_SOURCE.get())) {
		@Override
		protected void onContentsChanged() {
			CondenserBE.this.m_6596_();
		}
	};
	protected IFluidHandler fluidHandler = new CondenserFluidHandler();
	/**
	 * Both optionals are rebuilt in reviveCaps, because an invalidated LazyOptional stays invalid.
	 */
	protected LazyOptional<IItemHandler> itemCapability = LazyOptional.of(() -> this.automationInventory);
	protected LazyOptional<IFluidHandler> fluidCapability = LazyOptional.of(() -> this.fluidHandler);

	/**
	 * Steam in mB drained since the last batch. It is saved to NBT and reset to 0 after each
	 * batch.
	 */
	protected int progress;

	public CondenserBE(BlockPos pos, BlockState state) {
		super(IC2Registries.CONDENSER_BLOCK_ENTITY.get(), pos, state, ENERGY_CAPACITY, SINK_TIER, 0);
		// Energy can only flow in. The buffer is spent inside work() and is never handed out.
		this.getEnergyComponent().setAccess(EnergyAccess.INPUT);
	}

	/**
	 * The order matters. Discharging first lets this tick's work() use the new energy, and the
	 * capacity trim runs last so that any overflow added by discharging is kept until it is spent.
	 */
	public void serverTick() {
		this.dischargeItem();
		this.processWaterOutputSlot();
		// The active flag reflects steam present before work() runs. So the tick that drains the
		// last steam still shows active, and the next tick turns it off.
		boolean newActive = this.inputTank.getFluidAmount() > 0;
		this.work();
		this.setActive(newActive);
		for (int slot = 0; slot < this.upgradeSlot.getSlots(); ++slot) {
			ItemStack stack = this.upgradeSlot.getStackInSlot(slot);
			if (!stack.m_41619_() && stack.m_41720_() instanceof MachineUpgrade upgrade && upgrade.onTick(stack, this)) {
				this.m_6596_();
			}
		}
		this.shrinkPhysicalCapacity();
	}

	public ItemStackHandler getInventory() {
		return this.inventory;
	}

	public InvSlotUpgrade getUpgradeSlot() {
		return this.upgradeSlot;
	}

	public FluidTank getInputTank() {
		return this.inputTank;
	}

	public FluidTank getOutputTank() {
		return this.outputTank;
	}

	public int getProgress() {
		return this.progress;
	}

	/**
	 * Counts occupied vent slots. Each slot holds at most one item, so the result is 0 to 4.
	 */
	public int getVents() {
		int vents = 0;
		for (int slot = 0; slot < VENT_SLOT_COUNT; ++slot) {
			if (!this.inventory.getStackInSlot(VENT_SLOT_START + slot).m_41619_()) {
				++vents;
			}
		}
		return vents;
	}

	/**
	 * Clamped to 1 because the stored energy can exceed ENERGY_CAPACITY after a consumable is
	 * burned.
	 */
	public float getChargeLevel() {
		return (float)Math.min(1.0D, this.getEnergyComponent().getBuffer().getEnergy() / ENERGY_CAPACITY);
	}

	protected void work() {
		// Requires 100 mB of free output space before anything else. A finished batch therefore
		// always fits, and no steam is drained while the output is blocked. Steam is needed too,
		// unless a finished batch waits to be turned into water.
		if (this.inputTank.getFluidAmount() <= 0 && this.progress < MAX_PROGRESS || this.outputTank.getCapacity() - this.outputTank.getFluidAmount() < ACTIVE_COOLING_PER_VENT) {
			return;
		}
		// A finished batch is paid out on its own tick, with no steam drained. Overshoot is
		// dropped: 9,900 + 200 gives 10,100, and the next tick adds 100 mB of water and sets
		// progress back to 0.
		if (this.progress >= MAX_PROGRESS) {
			this.outputTank.fill(new FluidStack(IC2Registries.DISTILLED_WATER_SOURCE.get(), ACTIVE_COOLING_PER_VENT), IFluidHandler.FluidAction.EXECUTE);
			this.progress = 0;
			this.m_6596_();
			return;
		}
		// With no vents, 100 mB of steam is drained per tick for free. Each vent adds 100 mB and
		// costs 2 energy, so two vents drain 200 mB for 4 energy and finish a batch in 50 ticks.
		int vents = this.getVents();
		int drain;
		double energyUse;
		if (vents == 0) {
			drain = PASSIVE_COOLING;
			energyUse = 0.0D;
		} else {
			drain = vents * ACTIVE_COOLING_PER_VENT;
			energyUse = vents * FE_PER_VENT;
		}
		EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
		// If the buffer can't pay, nothing is drained, so vents without power stall the machine
		// instead of falling back to passive cooling.
		if (buffer.getEnergy() < energyUse) {
			return;
		}
		if (energyUse > 0.0D) {
			buffer.removeEnergy(energyUse);
		}
		FluidStack drained = this.inputTank.drain(drain, IFluidHandler.FluidAction.EXECUTE);
		// The drained amount can be less than asked when the tank runs low. Progress grows only by
		// what was actually removed.
		this.progress += drained.getAmount();
		if (!drained.isEmpty()) {
			this.m_6596_();
		}
	}

	/**
	 * Moves output water into the item in the water input slot. A filled item goes to the output
	 * slot, and a partly filled item goes back into the input slot.
	 */
	protected void processWaterOutputSlot() {
		ItemStack input = this.inventory.getStackInSlot(WATER_INPUT_SLOT);
		if (input.m_41619_() || this.outputTank.isEmpty()) {
			return;
		}
		Fluid fluid = this.outputTank.getFluid().getFluid();
		// An empty cell takes exactly 1,000 mB, which is the whole output tank, so it only fills
		// when the tank is full.
		if (input.m_150930_(IC2Registries.EMPTY_CELL.get()) && fluid.m_6212_(IC2Registries.DISTILLED_WATER_SOURCE.get())) {
			if (this.outputTank.getFluidAmount() < 1_000) {
				return;
			}
			ItemStack result = new ItemStack(IC2Registries.DISTILLED_WATER_CELL.get());
			if (!this.canAddToOutput(result)) {
				return;
			}
			FluidStack drained = this.outputTank.drain(1_000, IFluidHandler.FluidAction.EXECUTE);
			// If the drain returns less than asked, it is poured back and the cell is left
			// unchanged, so no water is lost.
			if (drained.getAmount() != 1_000) {
				if (!drained.isEmpty()) {
					this.outputTank.fill(drained, IFluidHandler.FluidAction.EXECUTE);
				}
				return;
			}
			this.inventory.extractItem(WATER_INPUT_SLOT, 1, false);
			this.addToOutput(result);
			return;
		}
		// One copied item is probed by simulation to learn how much it would take, without
		// touching the real slot.
		ItemStack single = input.m_41777_();
		single.m_41764_(1);
		IFluidHandlerItem simulatedHandler = FluidUtil.getFluidHandler(single).resolve().orElse(null);
		if (simulatedHandler == null) {
			return;
		}
		FluidStack available = this.outputTank.getFluid().copy();
		int accepted = simulatedHandler.fill(available, IFluidHandler.FluidAction.SIMULATE);
		if (accepted <= 0) {
			return;
		}
		// A second single copy is filled for real. Its container afterwards becomes the result
		// stack.
		ItemStack operated = input.m_41777_();
		operated.m_41764_(1);
		IFluidHandlerItem handler = FluidUtil.getFluidHandler(operated).resolve().orElse(null);
		if (handler == null) {
			return;
		}
		int filled = handler.fill(new FluidStack(fluid, Math.min(accepted, available.getAmount())), IFluidHandler.FluidAction.EXECUTE);
		if (filled <= 0) {
			return;
		}
		ItemStack result = handler.getContainer().m_41777_();
		// The container counts as full when it would refuse even 1 more mB.
		boolean full = handler.fill(new FluidStack(fluid, 1), IFluidHandler.FluidAction.SIMULATE) <= 0;
		// A partly filled container can only replace the input stack when that stack is a single
		// item. Otherwise the rest of the stack would be lost, so nothing happens.
		if (!full && input.m_41613_() > 1) {
			return;
		}
		if (full && !this.canAddToOutput(result)) {
			return;
		}
		// Draining happens only after every check has passed. A short drain is refilled and the
		// fill is dropped, so the tank never loses water to an item that was not kept.
		FluidStack drained = this.outputTank.drain(filled, IFluidHandler.FluidAction.EXECUTE);
		if (drained.getAmount() != filled) {
			if (!drained.isEmpty()) {
				this.outputTank.fill(drained, IFluidHandler.FluidAction.EXECUTE);
			}
			return;
		}
		if (full) {
			this.inventory.extractItem(WATER_INPUT_SLOT, 1, false);
			this.addToOutput(result);
			return;
		}
		// setStackInSlot is used here and in addToOutput, and it does not check isItemValid. That
		// is why the output slot, which rejects all inserts, can still be written.
		this.inventory.setStackInSlot(WATER_INPUT_SLOT, result);
	}

	/**
	 * Checks whether the stack fits in the output slot. An empty slot takes up to the smaller of
	 * the item's own limit and the slot limit. A used slot also requires ItemStack.m_150942_ to
	 * hold for the two stacks and the sum to stay within that limit.
	 */
	protected boolean canAddToOutput(ItemStack stack) {
		if (stack.m_41619_()) {
			return true;
		}
		ItemStack existing = this.inventory.getStackInSlot(WATER_OUTPUT_SLOT);
		if (existing.m_41619_()) {
			return stack.m_41613_() <= Math.min(stack.m_41741_(), this.inventory.getSlotLimit(WATER_OUTPUT_SLOT));
		}
		if (!ItemStack.m_150942_(existing, stack)) {
			return false;
		}
		int limit = Math.min(existing.m_41741_(), this.inventory.getSlotLimit(WATER_OUTPUT_SLOT));
		return existing.m_41613_() + stack.m_41613_() <= limit;
	}

	protected void addToOutput(ItemStack stack) {
		if (stack.m_41619_()) {
			return;
		}
		ItemStack existing = this.inventory.getStackInSlot(WATER_OUTPUT_SLOT);
		if (existing.m_41619_()) {
			this.inventory.setStackInSlot(WATER_OUTPUT_SLOT, stack.m_41777_());
		} else {
			existing.m_41769_(stack.m_41613_());
			// The grown stack is written back through setStackInSlot, so the inventory's change
			// callback fires.
			this.inventory.setStackInSlot(WATER_OUTPUT_SLOT, existing);
		}
	}

	/**
	 * Returns true when energy was moved in. At most one source is used per tick.
	 */
	protected boolean dischargeItem() {
		EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
		double demanded = ENERGY_CAPACITY - buffer.getEnergy();
		if (demanded < 1.0D) {
			return false;
		}
		ItemStack stack = this.inventory.getStackInSlot(DISCHARGE_SLOT);
		if (stack.m_41619_()) {
			return false;
		}
		// Items that are not Powered fall back to SINK_TIER and pass this tier check.
		if (getEnergyTier(stack, SINK_TIER) <= SINK_TIER) {
			IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
			if (storage != null && storage.canExtract()) {
				// The missing amount can be a double of any size, so it is clamped to the int
				// range that extractEnergy accepts.
				int request = demanded >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)demanded;
				int extracted = storage.extractEnergy(request, false);
				if (extracted > 0) {
					buffer.addEnergy(extracted);
					this.inventory.setStackInSlot(DISCHARGE_SLOT, stack);
					return true;
				}
			}
		}
		// Consumables are reached only when no energy could be pulled from a storage item.
		int consumableEnergy = getConsumableEnergyValue(stack);
		if (consumableEnergy <= 0) {
			return false;
		}
		double targetEnergy = buffer.getEnergy() + consumableEnergy;
		// A consumable is always burned whole. With 95,000 stored and a 16,000 item, the capacity
		// is raised to 111,000 so that all of it fits.
		if (targetEnergy > buffer.getCapacity()) {
			buffer.setCapacity(targetEnergy);
		}
		stack.m_41774_(1);
		this.inventory.setStackInSlot(DISCHARGE_SLOT, stack.m_41619_() ? ItemStack.f_41583_ : stack);
		buffer.addEnergy(consumableEnergy);
		return true;
	}

	/**
	 * Sets the capacity to the larger of ENERGY_CAPACITY and the current energy. A 111,000 buffer
	 * therefore shrinks only as far as its stored energy as that energy is used up.
	 */
	protected void shrinkPhysicalCapacity() {
		EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
		double targetCapacity = Math.max((double)ENERGY_CAPACITY, buffer.getEnergy());
		if (Double.compare(buffer.getCapacity(), targetCapacity) != 0) {
			buffer.setCapacity(targetCapacity);
		}
	}

	/**
	 * Energy gained by using up one item. A return of 0 means the item is not a consumable.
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
	 * Same rules as dischargeItem, used to decide whether an item may be placed in the discharge
	 * slot. Storage items must yield at least 1 energy in a simulated extraction.
	 */
	protected boolean canDischarge(ItemStack stack) {
		if (getConsumableEnergyValue(stack) > 0) {
			return true;
		}
		if (getEnergyTier(stack, SINK_TIER) > SINK_TIER) {
			return false;
		}
		IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
		return storage != null && storage.canExtract() && storage.extractEnergy(1, true) > 0;
	}

	/**
	 * Decides whether an item may go into the water input slot.
	 */
	protected boolean canFillWaterContainer(ItemStack stack) {
		if (stack.m_150930_(IC2Registries.EMPTY_CELL.get())) {
			return true;
		}
		ItemStack single = stack.m_41777_();
		single.m_41764_(1);
		IFluidHandlerItem handler = FluidUtil.getFluidHandler(single).resolve().orElse(null);
		if (handler == null) {
			return false;
		}
		// When the output tank is empty, the next fluid is unknown, so any container with room in
		// some internal tank is accepted.
		if (this.outputTank.isEmpty()) {
			for (int tank = 0; tank < handler.getTanks(); ++tank) {
				FluidStack current = handler.getFluidInTank(tank);
				if (current.getAmount() < handler.getTankCapacity(tank)) {
					return true;
				}
			}
			return false;
		}
		// Offers the largest possible amount so the simulation only tests whether the fluid is
		// compatible, not whether the amount fits.
		FluidStack offered = this.outputTank.getFluid().copy();
		offered.setAmount(Integer.MAX_VALUE);
		return handler.fill(offered, IFluidHandler.FluidAction.SIMULATE) > 0;
	}

	protected static boolean isSteamFluid(Fluid fluid) {
		return fluid.m_6212_(IC2Registries.STEAM_SOURCE.get()) || fluid.m_6212_(IC2Registries.SUPERHEATED_STEAM_SOURCE.get());
	}

	/**
	 * The block state is written only when it has an ACTIVE property and the value changes. This
	 * avoids a world update on every tick.
	 */
	protected void setActive(boolean active) {
		Level level = this.m_58904_();
		if (level == null) {
			return;
		}
		BlockState state = this.m_58900_();
		if (state.m_61138_(CondenserBlock.ACTIVE) && state.m_61143_(CondenserBlock.ACTIVE) != active) {
			level.m_7731_(this.f_58858_, state.m_61124_(CondenserBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
			this.m_6596_();
		}
	}

	/**
	 * Falls back to NORTH when the block state has no FACING property.
	 */
	protected Direction getFacingDirection() {
		BlockState state = this.m_58900_();
		return state.m_61138_(CondenserBlock.FACING) ? state.m_61143_(CondenserBlock.FACING) : Direction.NORTH;
	}

	/**
	 * Drops every non-empty inventory and upgrade stack at the block position and empties each
	 * slot it drops from.
	 */
	public void dropInventory(Level level) {
		for (int slot = 0; slot < this.inventory.getSlots(); ++slot) {
			ItemStack stack = this.inventory.getStackInSlot(slot);
			if (!stack.m_41619_()) {
				Containers.m_18992_(level, this.f_58858_.m_123341_(), this.f_58858_.m_123342_(), this.f_58858_.m_123343_(), stack);
				this.inventory.setStackInSlot(slot, ItemStack.f_41583_);
			}
		}
		for (int slot = 0; slot < this.upgradeSlot.getSlots(); ++slot) {
			ItemStack stack = this.upgradeSlot.getStackInSlot(slot);
			if (!stack.m_41619_()) {
				Containers.m_18992_(level, this.f_58858_.m_123341_(), this.f_58858_.m_123342_(), this.f_58858_.m_123343_(), stack);
				this.upgradeSlot.setStackInSlot(slot, ItemStack.f_41583_);
			}
		}
	}

	@Override
	public Component m_5446_() {
		return Component.m_237115_("ic2.Condenser.gui.name");
	}

	@Override
	@Nullable
	public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
		return new CondenserMu(containerId, playerInventory, this);
	}

	/**
	 * Turning to the current facing is refused. Any other side index is allowed.
	 */
	@Override
	public boolean wrenchCanSetFacing(Player player, int side) {
		return Direction.m_122376_(side) != this.getFacingDirection();
	}

	@Override
	public short getFacing() {
		return (short)this.getFacingDirection().m_122411_();
	}

	/**
	 * Uses Block.UPDATE_ALL for facing changes, unlike setActive, which only uses
	 * Block.UPDATE_CLIENTS.
	 */
	@Override
	public void setFacing(short side) {
		Direction direction = Direction.m_122376_(side);
		Level level = this.m_58904_();
		if (level == null) {
			return;
		}
		BlockState state = this.m_58900_();
		if (state.m_61138_(CondenserBlock.FACING) && state.m_61143_(CondenserBlock.FACING) != direction) {
			level.m_7731_(this.f_58858_, state.m_61124_(CondenserBlock.FACING, direction), Block.UPDATE_ALL);
			this.m_6596_();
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
		return new ItemStack(IC2Registries.CONDENSER_ITEM.get());
	}

	/**
	 * Upgrades get no energy through this interface. getEnergy reports 0, and useEnergy refuses
	 * every request.
	 */
	@Override
	public double getEnergy() {
		return 0.0D;
	}

	@Override
	public boolean useEnergy(double amount) {
		return false;
	}

	/**
	 * Declares item and fluid input and output, which decides which upgrade kinds the upgrade code
	 * applies to this block.
	 */
	@Override
	public Set<UpgradableProperty> getUpgradableProperties() {
		return EnumSet.of(UpgradableProperty.ItemConsuming, UpgradableProperty.ItemProducing, UpgradableProperty.FluidConsuming, UpgradableProperty.FluidProducing);
	}

	@Override
	public void m_142466_(CompoundTag tag) {
		// Capacity is raised before the parent load runs and trimmed afterwards by
		// shrinkPhysicalCapacity to the larger of ENERGY_CAPACITY and the loaded energy. This
		// matches the over-capacity state that dischargeItem can leave behind.
		this.getEnergyComponent().getBuffer().setCapacity(Integer.MAX_VALUE);
		super.m_142466_(tag);
		if (tag.m_128425_(INPUT_TANK_TAG, Tag.TAG_COMPOUND)) {
			this.inputTank.readFromNBT(tag.m_128469_(INPUT_TANK_TAG));
		}
		if (tag.m_128425_(OUTPUT_TANK_TAG, Tag.TAG_COMPOUND)) {
			this.outputTank.readFromNBT(tag.m_128469_(OUTPUT_TANK_TAG));
		}
		this.progress = tag.m_128451_(PROGRESS_TAG);
		if (tag.m_128425_(INVENTORY_TAG, Tag.TAG_COMPOUND)) {
			this.inventory.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
		}
		if (tag.m_128425_(UPGRADE_TAG, Tag.TAG_COMPOUND)) {
			this.upgradeSlot.deserializeNBT(tag.m_128469_(UPGRADE_TAG));
		}
		this.shrinkPhysicalCapacity();
	}

	/**
	 * Writes the same five tags that m_142466_ reads, after the parent's data.
	 */
	@Override
	protected void m_183515_(CompoundTag tag) {
		super.m_183515_(tag);
		tag.m_128365_(INPUT_TANK_TAG, this.inputTank.writeToNBT(new CompoundTag()));
		tag.m_128365_(OUTPUT_TANK_TAG, this.outputTank.writeToNBT(new CompoundTag()));
		tag.m_128405_(PROGRESS_TAG, this.progress);
		tag.m_128365_(INVENTORY_TAG, this.inventory.serializeNBT());
		tag.m_128365_(UPGRADE_TAG, this.upgradeSlot.serializeNBT());
	}

	/**
	 * The side is ignored. Every face exposes the same item and fluid handlers.
	 */
	@Override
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

	@Override
	public void invalidateCaps() {
		super.invalidateCaps();
		this.itemCapability.invalidate();
		this.fluidCapability.invalidate();
	}

	@Override
	public void reviveCaps() {
		super.reviveCaps();
		this.itemCapability = LazyOptional.of(() -> this.automationInventory);
		this.fluidCapability = LazyOptional.of(() -> this.fluidHandler);
	}

	/**
	 * Internal inventory used by the tick code and the menu. Slot rules apply to insertItem, but
	 * not to setStackInSlot.
	 */
	protected class CondenserInventory extends ItemStackHandler {
		protected CondenserInventory() {
			super(INVENTORY_SIZE);
		}

		@Override
		public int getSlotLimit(int slot) {
			// Vent slots hold one item each, so getVents can count slots instead of items.
			return slot >= VENT_SLOT_START && slot < INVENTORY_SIZE ? 1 : super.getSlotLimit(slot);
		}

		@Override
		public boolean isItemValid(int slot, @NotNull ItemStack stack) {
			if (slot == DISCHARGE_SLOT) {
				return CondenserBE.this.canDischarge(stack);
			}
			if (slot == WATER_INPUT_SLOT) {
				return CondenserBE.this.canFillWaterContainer(stack);
			}
			// Nothing may be inserted into the output slot. Only addToOutput fills it.
			if (slot == WATER_OUTPUT_SLOT) {
				return false;
			}
			return slot >= VENT_SLOT_START && slot < INVENTORY_SIZE && stack.m_150930_(IC2Registries.REACTOR_VENT.get());
		}

		@Override
		protected void onContentsChanged(int slot) {
			CondenserBE.this.m_6596_();
		}
	}

	protected class AutomationItemHandler implements IItemHandler {
		/**
		 * Two water slots plus four vents. The discharge slot is not exposed.
		 */
		private static final int AUTOMATION_SLOT_COUNT = 2 + VENT_SLOT_COUNT;

		@Override
		public int getSlots() {
			return AUTOMATION_SLOT_COUNT;
		}

		@Override
		@NotNull
		public ItemStack getStackInSlot(int slot) {
			int internal = this.mapSlot(slot);
			return internal >= 0 ? CondenserBE.this.inventory.getStackInSlot(internal) : ItemStack.f_41583_;
		}

		@Override
		@NotNull
		public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
			int internal = this.mapSlot(slot);
			// Inserts into the output slot are refused, which mirrors extractItem.
			if (internal < 0 || internal == WATER_OUTPUT_SLOT) {
				return stack;
			}
			return CondenserBE.this.inventory.insertItem(internal, stack, simulate);
		}

		@Override
		@NotNull
		public ItemStack extractItem(int slot, int amount, boolean simulate) {
			int internal = this.mapSlot(slot);
			if (internal == WATER_OUTPUT_SLOT) {
				return CondenserBE.this.inventory.extractItem(internal, amount, simulate);
			}
			return ItemStack.f_41583_;
		}

		@Override
		public int getSlotLimit(int slot) {
			int internal = this.mapSlot(slot);
			return internal >= 0 ? CondenserBE.this.inventory.getSlotLimit(internal) : 0;
		}

		@Override
		public boolean isItemValid(int slot, @NotNull ItemStack stack) {
			int internal = this.mapSlot(slot);
			return internal >= 0 && internal != WATER_OUTPUT_SLOT && CondenserBE.this.inventory.isItemValid(internal, stack);
		}

		/**
		 * Maps exposed slots to internal ones: 0 to 1, 1 to 2, and 2 through 5 to 3 through 6. Any
		 * other index gives -1.
		 */
		protected int mapSlot(int slot) {
			if (slot == 0) {
				return WATER_INPUT_SLOT;
			}
			if (slot == 1) {
				return WATER_OUTPUT_SLOT;
			}
			if (slot >= 2 && slot < AUTOMATION_SLOT_COUNT) {
				return VENT_SLOT_START + slot - 2;
			}
			return -1;
		}
	}

	protected class CondenserFluidHandler implements IFluidHandler {
		@Override
		public int getTanks() {
			return 2;
		}

		@NotNull
		@Override
		public FluidStack getFluidInTank(int tank) {
			// Tank 0 is steam input and tank 1 is water output. Copies are returned, so callers
			// can't change the tanks through them.
			return switch (tank) {
				case 0 -> CondenserBE.this.inputTank.getFluid().copy();
				case 1 -> CondenserBE.this.outputTank.getFluid().copy();
				default -> FluidStack.EMPTY;
			};
		}

		@Override
		public int getTankCapacity(int tank) {
			return switch (tank) {
				case 0 -> CondenserBE.this.inputTank.getCapacity();
				case 1 -> CondenserBE.this.outputTank.getCapacity();
				default -> 0;
			};
		}

		@Override
		public boolean isFluidValid(int tank, @NotNull FluidStack stack) {
			return tank == 0 && isSteamFluid(stack.getFluid());
		}

		/**
		 * Steam is only ever filled into the input tank. Any other fluid is refused with 0.
		 */
		@Override
		public int fill(FluidStack resource, FluidAction action) {
			if (resource.isEmpty() || !isSteamFluid(resource.getFluid())) {
				return 0;
			}
			return CondenserBE.this.inputTank.fill(resource, action);
		}

		@NotNull
		@Override
		public FluidStack drain(FluidStack resource, FluidAction action) {
			if (resource.isEmpty() || CondenserBE.this.outputTank.isEmpty() || !resource.isFluidEqual(CondenserBE.this.outputTank.getFluid())) {
				return FluidStack.EMPTY;
			}
			return CondenserBE.this.outputTank.drain(resource.getAmount(), action);
		}

		@Override
		@NotNull
		public FluidStack drain(int maxDrain, FluidAction action) {
			return CondenserBE.this.outputTank.drain(maxDrain, action);
		}
	}
}

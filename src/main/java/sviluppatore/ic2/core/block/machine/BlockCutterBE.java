/*
 * Runs a block-cutting machine that, on each server tick, draws energy from an item in the
 * discharge slot and looks up a cutting recipe for the input using the blade in the cutter slot.
 * While energy lasts it advances progress, and when progress reaches operationLength it completes
 * up to operationsPerTick operations into the output slot. Items in upgradeSlot feed
 * setOverclockRates, which derives the operation length, energy per tick, sink tier and buffer
 * capacity; it is rerun on construction, load and every upgrade change. The four-slot inventory
 * serves the menu directly, while automation sees a three-slot wrapper that accepts input and
 * blades and only gives up output. dischargeItem may raise the buffer capacity to fit a consumable
 * item, and shrinkPhysicalCapacity restores configuredEnergyCapacity after each successful energy
 * use and at the end of each tick.
 */
package sviluppatore.ic2.core.block.machine;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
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
import sviluppatore.ic2.core.item.ICuttingBlade;
import sviluppatore.ic2.core.item.Powered;
import sviluppatore.ic2.core.recipe.BlockCutterRecipe;
import sviluppatore.ic2.core.upgrade.IUpgradableBlock;
import sviluppatore.ic2.core.upgrade.MachineUpgrade;
import sviluppatore.ic2.core.upgrade.UpgradableProperty;

public class BlockCutterBE extends EnergyBE implements MenuProvider, IWrenchable, IUpgradableBlock {
	/**
	 * Internal slot indices into CutterInventory; MachineItemHandler maps its own external indices
	 * 0 to 2 onto the first three of these, so DISCHARGE_SLOT is reachable only through the menu.
	 */
	public static final int INPUT_SLOT = 0;
	public static final int CUTTER_SLOT = 1;
	public static final int OUTPUT_SLOT = 2;
	public static final int DISCHARGE_SLOT = 3;
	public static final int INVENTORY_SIZE = 4;

	public static final int UPGRADE_SLOT_COUNT = 4;

	/**
	 * Base values before upgrades; setOverclockRates passes each one through applyModifier, and
	 * DEFAULT_ENERGY_STORAGE is also handed to the superclass constructor.
	 */
	public static final int DEFAULT_ENERGY_CONSUME = 48;
	public static final int DEFAULT_OPERATION_LENGTH = 900;
	public static final int DEFAULT_TIER = 2;
	public static final int DEFAULT_ENERGY_STORAGE = 43_200;

	private static final String INVENTORY_TAG = "inventory";
	private static final String UPGRADE_INVENTORY_TAG = "upgrade";
	private static final String PROGRESS_TAG = "progress";

	protected CutterInventory inventory = new CutterInventory();
	/**
	 * The callback makes every change to the upgrade items recompute the derived rates at once.
	 */
	protected InvSlotUpgrade upgradeSlot = new InvSlotUpgrade(this, UPGRADE_SLOT_COUNT, this::onUpgradeChanged);
	protected IItemHandler automationInventory = new MachineItemHandler();
	/**
	 * Recreated in reviveCaps because invalidateCaps leaves the old LazyOptional unusable.
	 */
	protected LazyOptional<IItemHandler> itemCapability = LazyOptional.of(() -> this.automationInventory);
	/**
	 * Written only through setBladeTooWeak from getOutput; it is also true when the cutter slot
	 * holds no blade at all.
	 */
	protected boolean bladeTooWeak;
	/**
	 * Ticks spent on the current operation, counted toward operationLength; setOverclockRates
	 * rescales it whenever the length changes.
	 */
	protected int progress;
	protected int energyConsume = DEFAULT_ENERGY_CONSUME;
	protected int operationLength = DEFAULT_OPERATION_LENGTH;
	/**
	 * Number of recipe operations completed each time progress reaches operationLength; it exceeds
	 * 1 only when upgrades make an operation shorter than a tick.
	 */
	protected int operationsPerTick = 1;
	/**
	 * Target buffer capacity derived from upgrades; the buffer's real capacity can be above it for
	 * a while after dischargeItem.
	 */
	protected int configuredEnergyCapacity = DEFAULT_ENERGY_STORAGE;

	public BlockCutterBE(BlockPos pos, BlockState state) {
		super(IC2Registries.BLOCK_CUTTER_BLOCK_ENTITY.get(), pos, state, DEFAULT_ENERGY_STORAGE, DEFAULT_TIER, 0);
		this.getEnergyComponent().setAccess(EnergyAccess.INPUT);
		// For example, with extraProcessTime 0 and processTimeMultiplier 1 this yields
		// operationLength 900 and operationsPerTick 1.
		this.setOverclockRates();
	}

	@Override
	public void onLoad() {
		super.onLoad();
		this.setOverclockRates();
	}

	public void serverTick() {
		// Discharging first lets energy taken from the item pay for this same tick.
		this.dischargeItem();

		BlockCutterRecipe.Entry output = this.getOutput();
		boolean active = false;
		EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
		// A full energyConsume must already be in the buffer; when energy is short, progress is
		// kept rather than reset, so the operation resumes once power returns.
		if (output != null && buffer.getEnergy() >= this.energyConsume) {
			active = true;
			this.progress++;
			this.useEnergy(this.energyConsume);
			if (this.progress >= this.operationLength) {
				this.operate(output);
				this.progress = 0;
			}
		} else if (output == null) {
			// Progress is dropped only when there is nothing to process, for example after the
			// input is removed or the output slot fills.
			this.progress = 0;
		}

		// Upgrade tick hooks run every tick, whether or not the machine is working.
		for (int slot = 0; slot < this.upgradeSlot.getSlots(); slot++) {
			ItemStack stack = this.upgradeSlot.getStackInSlot(slot);
			if (!stack.m_41619_() && stack.m_41720_() instanceof MachineUpgrade upgrade) {
				upgrade.onTick(stack, this);
			}
		}

		// Undoes any capacity raise that dischargeItem made this tick.
		this.shrinkPhysicalCapacity();
		this.updateActiveState(active);
	}

	public ItemStackHandler getInventory() {
		return this.inventory;
	}

	public InvSlotUpgrade getUpgradeSlot() {
		return this.upgradeSlot;
	}

	public boolean isBladeTooWeak() {
		return this.bladeTooWeak;
	}

	public int getProgress() {
		return this.progress;
	}

	public int getOperationLength() {
		return this.operationLength;
	}

	public int getEnergyConsume() {
		return this.energyConsume;
	}

	public int getConfiguredEnergyCapacity() {
		return this.configuredEnergyCapacity;
	}

	protected void operate(BlockCutterRecipe.Entry output) {
		// getOutput is called again after each operation, so later operations in the same batch
		// stop as soon as the input runs out, the blade is unfit or the output cannot take another
		// result.
		for (int operation = 0; operation < this.operationsPerTick && output != null; output = this.getOutput(), operation++) {
			List<ItemStack> processResult = new ArrayList<>();
			// The list lets each upgrade's onProcessEnd change or add results before anything is
			// placed.
			processResult.add(output.getResult());
			for (int slot = 0; slot < this.upgradeSlot.getSlots(); slot++) {
				ItemStack stack = this.upgradeSlot.getStackInSlot(slot);
				if (!stack.m_41619_() && stack.m_41720_() instanceof MachineUpgrade upgrade) {
					upgrade.onProcessEnd(stack, this, processResult);
				}
			}
			// The recipe entry decides how many input items one operation takes.
			this.inventory.extractItem(INPUT_SLOT, output.getInputCount(), false);
			for (ItemStack resultStack : processResult) {
				this.addOutput(resultStack);
			}
		}
	}

	/**
	 * Returns the recipe entry that can run now, or null; as a side effect it keeps bladeTooWeak
	 * current, so it is called every tick.
	 */
	@Nullable
	protected BlockCutterRecipe.Entry getOutput() {
		ItemStack blade = this.inventory.getStackInSlot(CUTTER_SLOT);
		if (blade.m_41619_() || !(blade.m_41720_() instanceof ICuttingBlade cuttingBlade)) {
			// A missing or non-blade item counts as too weak, so the flag reports any unusable
			// cutter slot.
			this.setBladeTooWeak(true);
			return null;
		}
		// Cleared before the level and input checks, so an idle machine with a valid blade does
		// not show the warning.
		this.setBladeTooWeak(false);

		Level level = this.m_58904_();
		if (level == null) {
			return null;
		}

		ItemStack input = this.inventory.getStackInSlot(INPUT_SLOT);
		if (input.m_41619_()) {
			return null;
		}

		// Takes the first recipe of BLOCK_CUTTER_RECIPE_TYPE from the Optional that m_44015_
		// returns for the input wrapped in a SimpleContainer; findEntry then picks the matching
		// entry inside that recipe.
		BlockCutterRecipe recipe = level.m_7465_().m_44015_(IC2Registries.BLOCK_CUTTER_RECIPE_TYPE.get(), new SimpleContainer(input), level).orElse(null);
		if (recipe == null) {
			return null;
		}
		BlockCutterRecipe.Entry entry = recipe.findEntry(input);
		// The room check comes before the hardness check, so a full output slot returns null
		// without flagging the blade.
		if (entry == null || !this.canAddOutput(entry.getResult())) {
			return null;
		}
		// Compares the entry's hardness with the blade's; for example, an entry of hardness 3
		// needs a blade reporting at least 3.
		if (entry.getHardness() > cuttingBlade.gethardness()) {
			this.setBladeTooWeak(true);
			return null;
		}

		this.setBladeTooWeak(false);
		return entry;
	}

	/**
	 * Accepts a stack if any entry of any cutting recipe tests true for it; without a level it
	 * refuses everything, which is how CutterInventory validates the input slot.
	 */
	protected boolean matchesRecipeIngredient(ItemStack stack) {
		Level level = this.m_58904_();
		if (level == null || stack.m_41619_()) {
			return false;
		}
		for (BlockCutterRecipe recipe : level.m_7465_().m_44013_(IC2Registries.BLOCK_CUTTER_RECIPE_TYPE.get())) {
			for (int index = 0; index < recipe.getEntryCount(); index++) {
				if (recipe.getEntry(index).getInput().test(stack)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks only the given stack against the output slot; the limit is the smaller of the slot
	 * limit and m_41741_ of the incoming stack.
	 */
	protected boolean canAddOutput(ItemStack stack) {
		if (stack.m_41619_()) {
			return true;
		}
		ItemStack existing = this.inventory.getStackInSlot(OUTPUT_SLOT);
		int limit = Math.min(this.inventory.getSlotLimit(OUTPUT_SLOT), stack.m_41741_());
		if (existing.m_41619_()) {
			return stack.m_41613_() <= limit;
		}
		// An occupied slot also needs the ItemStack.m_150942_ match, and the summed counts must
		// fit; for example, 60 existing plus 8 incoming against a limit of 64 gives 68 and fails.
		return ItemStack.m_150942_(existing, stack) && existing.m_41613_() + stack.m_41613_() <= Math.min(limit, existing.m_41741_());
	}

	/**
	 * Places as much of the stack as fits and stops there; a stack that fails the m_150942_ match
	 * with the current output adds nothing.
	 */
	protected void addOutput(ItemStack stack) {
		if (stack.m_41619_()) {
			return;
		}
		ItemStack existing = this.inventory.getStackInSlot(OUTPUT_SLOT);
		int limit = Math.min(this.inventory.getSlotLimit(OUTPUT_SLOT), stack.m_41741_());
		if (existing.m_41619_()) {
			// A copy is stored, so the caller's stack is not shared with the slot.
			ItemStack inserted = stack.m_41777_();
			inserted.m_41764_(Math.min(stack.m_41613_(), limit));
			this.inventory.setStackInSlot(OUTPUT_SLOT, inserted);
			return;
		}
		if (!ItemStack.m_150942_(existing, stack)) {
			return;
		}
		// For example, with a limit of 64, existing 60 and incoming 8, the space is 4 and only 4
		// are added.
		int space = Math.min(limit, existing.m_41741_()) - existing.m_41613_();
		if (space <= 0) {
			return;
		}
		existing.m_41769_(Math.min(space, stack.m_41613_()));
		// Writing the same stack back through setStackInSlot makes
		// CutterInventory.onContentsChanged run.
		this.inventory.setStackInSlot(OUTPUT_SLOT, existing);
	}

	protected void onUpgradeChanged() {
		this.setOverclockRates();
		this.m_6596_();
	}

	protected void setOverclockRates() {
		// Saves progress as a fraction of the old length, so a running operation keeps its
		// relative place when upgrades change the length.
		double previousProgress = this.operationLength > 0 ? (double) this.progress / this.operationLength : 0.0D;
		// The time for 64 operations; for example, with extraProcessTime 0 and multiplier 0.001 it
		// is 900 * 64 * 0.001 = 57.6 ticks.
		double stackOperationLength = ((double) DEFAULT_OPERATION_LENGTH + this.upgradeSlot.extraProcessTime) * 64.0D * this.upgradeSlot.processTimeMultiplier;
		// With 57.6 this gives ceil(64 / 57.6) = 2 operations per completion; the cap keeps the
		// cast in int range when the product is tiny.
		this.operationsPerTick = (int) Math.min(Math.ceil(64.0D / stackOperationLength), (long) Integer.MAX_VALUE);
		// Then operationLength = round(57.6 * 2 / 64) = round(1.8) = 2 ticks, which keeps the
		// overall rate close to the unrounded one.
		this.operationLength = (int) Math.round(stackOperationLength * this.operationsPerTick / 64.0D);
		// A length of at least 1 means each completion needs at least one tick of progress.
		if (this.operationLength < 1) {
			this.operationLength = 1;
		}

		this.energyConsume = applyModifier(DEFAULT_ENERGY_CONSUME, this.upgradeSlot.extraEnergyDemand, this.upgradeSlot.energyDemandMultiplier);
		int tier = applyModifier(DEFAULT_TIER, this.upgradeSlot.extraTier, 1.0D);
		// Capacity is raised by enough energy for one full operation; with defaults this is 43200
		// + 900 * 48 = 86400.
		int capacity = applyModifier(
			DEFAULT_ENERGY_STORAGE,
			InvSlotUpgrade.saturatedAdd(this.upgradeSlot.extraEnergyStorage, InvSlotUpgrade.saturatedMultiply(this.operationLength, this.energyConsume)),
			this.upgradeSlot.energyStorageMultiplier
		);
		// The +0.1 keeps floating-point error from rounding a whole number down; for example, 450
		// of 900 rescaled to a length of 2 gives floor(1.0 + 0.1) = 1.
		this.progress = (int) Math.floor(previousProgress * this.operationLength + 0.1D);
		this.configuredEnergyCapacity = Math.max(0, capacity);
		EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
		if (Double.compare(buffer.getCapacity(), this.configuredEnergyCapacity) != 0) {
			buffer.setCapacityPreservingEnergy(this.configuredEnergyCapacity);
		}
		// A tier change is pushed to the energy net only when the tier actually changes, so
		// recomputing with unchanged upgrades does not trigger a refresh.
		if (this.getEnergyComponent().getSinkTier() != tier) {
			this.getEnergyComponent().setSinkTier(tier);
			this.refreshEnergyNet();
		}
	}

	protected void shrinkPhysicalCapacity() {
		EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
		if (Double.compare(buffer.getCapacity(), this.configuredEnergyCapacity) != 0) {
			buffer.setCapacityPreservingEnergy(this.configuredEnergyCapacity);
		}
	}

	/**
	 * Tops up the buffer from the discharge slot only while it is at least 1 below
	 * configuredEnergyCapacity; it returns whether any energy was gained.
	 */
	protected boolean dischargeItem() {
		EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
		double demanded = this.configuredEnergyCapacity - buffer.getEnergy();
		if (demanded < 1.0D) {
			return false;
		}

		ItemStack stack = this.inventory.getStackInSlot(DISCHARGE_SLOT);
		if (stack.m_41619_()) {
			return false;
		}

		int machineTier = this.getEnergyComponent().getSinkTier();
		// Items that are not Powered take the machine's tier as their own, so they always pass
		// this check.
		if (getEnergyTier(stack, machineTier) <= machineTier) {
			IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
			if (storage != null && storage.canExtract()) {
				int request = demanded >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) demanded;
				int extracted = storage.extractEnergy(request, false);
				// When nothing can be extracted, the code goes on to the consumable-item path
				// below.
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

		// The whole item value is always added, so the capacity is raised to hold it; for example,
		// 80000 stored plus 16000 needs 96000, and shrinkPhysicalCapacity later restores the
		// configured value.
		double targetEnergy = buffer.getEnergy() + consumableEnergy;
		if (targetEnergy > buffer.getCapacity()) {
			buffer.setCapacity(targetEnergy);
		}
		// m_41774_(1) is applied and the stack is written back, or replaced by ItemStack.f_41583_,
		// through setStackInSlot so onContentsChanged fires.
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
	 * Fixed energy values for three single-use item kinds; 0 means the stack cannot be burned for
	 * energy, and isItemValid relies on that.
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

	protected static int getEnergyTier(ItemStack stack, int fallbackTier) {
		if (stack.m_41720_() instanceof Powered item) {
			return item.getEnergyTier(stack);
		}
		return fallbackTier;
	}

	/**
	 * Marks the entity changed only on a real flip, since getOutput calls this on every tick.
	 */
	protected void setBladeTooWeak(boolean value) {
		if (this.bladeTooWeak != value) {
			this.bladeTooWeak = value;
			this.m_6596_();
		}
	}

	protected void updateActiveState(boolean active) {
		Level level = this.m_58904_();
		if (level == null) {
			return;
		}
		BlockState state = this.m_58900_();
		// The block state is rewritten only when it has ACTIVE and the value differs, so an
		// unchanged state is never sent to clients.
		if (state.m_61138_(BlockCutterBlock.ACTIVE) && state.m_61143_(BlockCutterBlock.ACTIVE).booleanValue() != active) {
			level.m_7731_(this.m_58899_(), state.m_61124_(BlockCutterBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
		}
	}

	protected Direction getFacingDirection() {
		BlockState state = this.m_58900_();
		// Falls back to NORTH when the state has no FACING property.
		return state.m_61138_(BlockCutterBlock.FACING) ? state.m_61143_(BlockCutterBlock.FACING) : Direction.NORTH;
	}

	public void dropInventory(Level level) {
		for (int slot = 0; slot < this.inventory.getSlots(); slot++) {
			ItemStack stack = this.inventory.getStackInSlot(slot);
			if (!stack.m_41619_()) {
				Containers.m_18992_(level, this.m_58899_().m_123341_(), this.m_58899_().m_123342_(), this.m_58899_().m_123343_(), stack);
				// Each slot is emptied after spawning its stack, so a second call drops nothing
				// more.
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
		return Component.m_237115_("ic2.BlockCutter.gui.name");
	}

	@Nullable
	@Override
	public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
		return new BlockCutterMu(containerId, playerInventory, this);
	}

	@Override
	public void m_142466_(CompoundTag tag) {
		// Capacity is lifted before the superclass reads the tag, and setOverclockRates below
		// brings it back to the upgrade-derived value once the upgrades are loaded.
		this.getEnergyComponent().getBuffer().setCapacity(Integer.MAX_VALUE);
		super.m_142466_(tag);
		if (tag.m_128441_(INVENTORY_TAG)) {
			this.inventory.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
		}
		if (tag.m_128441_(UPGRADE_INVENTORY_TAG)) {
			this.upgradeSlot.deserializeNBT(tag.m_128469_(UPGRADE_INVENTORY_TAG));
		}
		this.setOverclockRates();
		// Read after setOverclockRates, because that method rescales progress; reading it earlier
		// would alter the saved value.
		this.progress = tag.m_128451_(PROGRESS_TAG);
	}

	@Override
	protected void m_183515_(CompoundTag tag) {
		super.m_183515_(tag);
		// Keys match those read in m_142466_.
		tag.m_128405_(PROGRESS_TAG, this.progress);
		tag.m_128365_(INVENTORY_TAG, this.inventory.serializeNBT());
		tag.m_128365_(UPGRADE_INVENTORY_TAG, this.upgradeSlot.serializeNBT());
	}

	@Override
	public @NotNull <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
		// Automation on every side gets the restricted wrapper, never the raw four-slot inventory.
		if (capability == ForgeCapabilities.ITEM_HANDLER) {
			return this.itemCapability.cast();
		}
		return super.getCapability(capability, side);
	}

	@Override
	public void invalidateCaps() {
		super.invalidateCaps();
		this.itemCapability.invalidate();
	}

	@Override
	public void reviveCaps() {
		super.reviveCaps();
		this.itemCapability = LazyOptional.of(() -> this.automationInventory);
	}

	@Override
	public double getEnergy() {
		return this.getEnergyComponent().getBuffer().getEnergy();
	}

	@Override
	public boolean useEnergy(double amount) {
		boolean result = this.getEnergyComponent().getBuffer().useEnergy(amount);
		if (result) {
			// A successful draw also restores the configured capacity after any temporary raise.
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
			UpgradableProperty.ItemProducing
		);
	}

	@Override
	public boolean wrenchCanSetFacing(Player player, int side) {
		// Facing cannot be set with the wrench; setFacing below still changes FACING when called
		// directly.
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
		// The world is updated only when FACING exists and differs from the requested direction.
		if (state.m_61138_(BlockCutterBlock.FACING) && state.m_61143_(BlockCutterBlock.FACING) != direction) {
			level.m_7731_(this.m_58899_(), state.m_61124_(BlockCutterBlock.FACING, direction), Block.UPDATE_ALL);
			this.m_6596_();
		}
	}

	@Override
	public boolean wrenchCanRemove(Player player) {
		return true;
	}

	@Override
	public float getWrenchDropRate() {
		return 0.80F;
	}

	@Override
	public ItemStack getWrenchDrop(Player player) {
		return new ItemStack(IC2Registries.BLOCK_CUTTER_ITEM.get());
	}

	/**
	 * Rounds (base + extra) * multiplier and caps it at Integer.MAX_VALUE; for example, (48 + 0) *
	 * 1.5 gives 72.
	 */
	protected static int applyModifier(int base, int extra, double multiplier) {
		double result = Math.round(((double) base + extra) * multiplier);
		return result > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) result;
	}

	protected class CutterInventory extends ItemStackHandler {
		protected CutterInventory() {
			super(INVENTORY_SIZE);
		}

		@Override
		public boolean isItemValid(int slot, @NotNull ItemStack stack) {
			if (slot == INPUT_SLOT) {
				return BlockCutterBE.this.matchesRecipeIngredient(stack);
			}
			if (slot == CUTTER_SLOT) {
				return stack.m_41720_() instanceof ICuttingBlade;
			}
			if (slot == DISCHARGE_SLOT) {
				// Consumables are accepted without any tier or energy check.
				if (getConsumableEnergyValue(stack) > 0) {
					return true;
				}
				int tier = BlockCutterBE.this.getEnergyComponent().getSinkTier();
				if (getEnergyTier(stack, tier) > tier) {
					return false;
				}
				IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
				// A simulated extraction must return energy, so a powered item whose storage
				// returns 0 here is refused.
				return storage != null && storage.extractEnergy(Integer.MAX_VALUE, true) > 0;
			}
			return false;
		}

		@Override
		protected void onContentsChanged(int slot) {
			BlockCutterBE.this.m_6596_();
		}
	}

	protected class MachineItemHandler implements IItemHandler {
		private static final int EXTERNAL_INPUT_SLOT = 0;
		private static final int EXTERNAL_CUTTER_SLOT = 1;
		private static final int EXTERNAL_OUTPUT_SLOT = 2;

		@Override
		public int getSlots() {
			// The discharge slot is not exposed to automation.
			return 3;
		}

		@Override
		public @NotNull ItemStack getStackInSlot(int slot) {
			return BlockCutterBE.this.inventory.getStackInSlot(this.toInternalSlot(slot));
		}

		@Override
		public @NotNull ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
			// Only input and blade slots accept inserts; anything else hands the whole stack back
			// untouched.
			if (slot != EXTERNAL_INPUT_SLOT && slot != EXTERNAL_CUTTER_SLOT) {
				return stack;
			}
			return BlockCutterBE.this.inventory.insertItem(this.toInternalSlot(slot), stack, simulate);
		}

		@Override
		public @NotNull ItemStack extractItem(int slot, int amount, boolean simulate) {
			// Only the output slot can be emptied from outside, so automation cannot pull input or
			// blades.
			if (slot == EXTERNAL_OUTPUT_SLOT) {
				return BlockCutterBE.this.inventory.extractItem(this.toInternalSlot(slot), amount, simulate);
			}
			return ItemStack.f_41583_;
		}

		@Override
		public int getSlotLimit(int slot) {
			return BlockCutterBE.this.inventory.getSlotLimit(this.toInternalSlot(slot));
		}

		@Override
		public boolean isItemValid(int slot, @NotNull ItemStack stack) {
			if (slot != EXTERNAL_INPUT_SLOT && slot != EXTERNAL_CUTTER_SLOT) {
				return false;
			}
			return BlockCutterBE.this.inventory.isItemValid(this.toInternalSlot(slot), stack);
		}

		/**
		 * Indices outside 0 to 2 fall back to INPUT_SLOT; for example, getStackInSlot(5) returns
		 * the input stack.
		 */
		protected int toInternalSlot(int slot) {
			return switch (slot) {
				case EXTERNAL_INPUT_SLOT -> INPUT_SLOT;
				case EXTERNAL_CUTTER_SLOT -> CUTTER_SLOT;
				case EXTERNAL_OUTPUT_SLOT -> OUTPUT_SLOT;
				default -> INPUT_SLOT;
			};
		}
	}
}

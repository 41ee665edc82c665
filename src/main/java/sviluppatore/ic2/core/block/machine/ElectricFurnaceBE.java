/*
 * Runs an electric smelting machine that turns items in its input slot into output using stored
 * energy, and adjusts its speed, energy use, tier and capacity from installed upgrades. Each
 * server tick first draws energy from the discharge slot, then looks up a recipe for the input,
 * advances progress while energy lasts, and finishes one or more operations once progress reaches
 * the operation length. The upgrade slots feed setOverclockRates, which recomputes the rates
 * whenever upgrades change, on load and on construction. Block-state flags for activity and
 * facing, start and stop events, NBT persistence and a two-slot automation handler are kept in
 * step with that tick loop.
 */
package sviluppatore.ic2.core.block.machine;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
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
import sviluppatore.ic2.core.item.Powered;
import sviluppatore.ic2.core.network.IC2Network;
import sviluppatore.ic2.core.recipe.MachineRecipes;
import sviluppatore.ic2.core.upgrade.IUpgradableBlock;
import sviluppatore.ic2.core.upgrade.MachineUpgrade;
import sviluppatore.ic2.core.upgrade.UpgradableProperty;

public class ElectricFurnaceBE extends EnergyBE implements MenuProvider, IWrenchable, IUpgradableBlock {
    public static final int INPUT_SLOT = 0;
    public static final int DISCHARGE_SLOT = 1;
    public static final int OUTPUT_SLOT = 2;
    public static final int INVENTORY_SIZE = 3;
    public static final int UPGRADE_SLOT_COUNT = 4;
    /**
     * Base rates before upgrades: 3 energy per progress step, 100 steps per operation, sink tier 1
     * and a base storage of 300 that setOverclockRates adds to.
     */
    public static final int DEFAULT_ENERGY_CONSUME = 3;
    public static final int DEFAULT_OPERATION_LENGTH = 100;
    public static final int DEFAULT_TIER = 1;
    public static final int DEFAULT_ENERGY_STORAGE = 300;

    /**
     * Event ids sent to clients: START when the machine turns active, INTERRUPT when it stops with
     * a recipe still pending, and STOP when it stops because there is no recipe.
     */
    public static final int EVENT_START = 0;
    public static final int EVENT_INTERRUPT = 1;
    public static final int EVENT_STOP = 2;

    private static final String INVENTORY_TAG = "inventory";
    private static final String UPGRADE_INVENTORY_TAG = "upgrade";
    private static final String PROGRESS_TAG = "progress";
    private static final ResourceLocation FURNACE_RECIPE_ID = new ResourceLocation("ic2", "furnace/recipes");

    /**
     * Static hook installed through setClientEventHandler; m_7531_ passes it the block entity and
     * the received event id.
     */
    @Nullable
    protected static BiConsumer<ElectricFurnaceBE, Integer> clientEventHandler;

    protected FurnaceInventory inventory = new FurnaceInventory();
    protected InvSlotUpgrade upgradeSlot = new InvSlotUpgrade(this, UPGRADE_SLOT_COUNT, this::onUpgradeChanged);
    protected IItemHandler automationInventory = new MachineItemHandler();
    protected LazyOptional<IItemHandler> itemCapability = LazyOptional.of(() -> automationInventory);
    /**
     * Stored as a short but always read through & 0xFFFF, so it is treated as unsigned from 0 to
     * 65535.
     */
    protected short progress;
    protected int energyConsume = DEFAULT_ENERGY_CONSUME;
    protected int operationLength = DEFAULT_OPERATION_LENGTH;
    protected int operationsPerTick = 1;
    /**
     * Target buffer capacity from the last setOverclockRates; the buffer may be larger for a while
     * after a consumable is burned and is shrunk back to this value.
     */
    protected int configuredEnergyCapacity = DEFAULT_ENERGY_STORAGE;

    public ElectricFurnaceBE(BlockPos pos, BlockState blockState) {
        super(IC2Registries.ELECTRIC_FURNACE_BLOCK_ENTITY.get(), pos, blockState, DEFAULT_ENERGY_STORAGE, DEFAULT_TIER, 0);
        // Runs while the upgrade slots are still unfilled, so this gives the rates for no
        // upgrades; onLoad and m_142466_ recompute them once upgrades are known.
        this.getEnergyComponent().setAccess(EnergyAccess.INPUT);
        this.setOverclockRates();
    }

    public static void setClientEventHandler(@Nullable BiConsumer<ElectricFurnaceBE, Integer> handler) {
        clientEventHandler = handler;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        this.setOverclockRates();
    }

    /**
     * Charging comes first so energy taken from the discharge slot can already pay for this tick's
     * progress step.
     */
    public void serverTick() {
        this.dischargeItem();
        ProcessOperation output = this.getOutput();
        boolean wasActive = this.isActiveState();
        boolean active = false;
        boolean changed = false;

        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        // Progress advances only when a recipe with room for its output exists and the buffer
        // holds a full step's energy; with too little energy, progress is kept but not advanced.
        if (output != null && buffer.getEnergy() >= this.energyConsume) {
            active = true;
            ++this.progress;
            this.useEnergy(this.energyConsume);
            changed = true;

            // With operationLength 100, the 100th paid step completes the operation and resets
            // progress to 0.
            if ((this.progress & 0xFFFF) >= this.operationLength) {
                this.operate(output);
                this.progress = 0;
            }
        } else if (output == null && this.progress != 0) {
            this.progress = 0;
            changed = true;
        }

        // Each upgrade may act every tick; a true return from onTick also counts as a change.
        for (int i = 0; i < this.upgradeSlot.getSlots(); ++i) {
            ItemStack stack = this.upgradeSlot.getStackInSlot(i);
            if (!stack.m_41619_() && stack.m_41720_() instanceof MachineUpgrade upgrade && upgrade.onTick(stack, this)) {
                changed = true;
            }
        }

        // Brings back to the configured size a buffer that dischargeItem grew for a consumable.
        this.shrinkPhysicalCapacity();
        // Compares the block's previous activity flag with this tick's result so events fire only
        // on transitions.
        if (!wasActive && active) {
            this.sendMachineEvent(EVENT_START);
        } else if (wasActive && !active) {
            this.sendMachineEvent(output == null ? EVENT_STOP : EVENT_INTERRUPT);
        }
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

    public int getProgress() {
        return this.progress & 0xFFFF;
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

    /**
     * Runs up to operationsPerTick operations, calling getOutput again after each so the loop
     * stops as soon as the input runs out or the output can no longer take the result.
     */
    protected void operate(ProcessOperation output) {
        ProcessOperation current = output;
        for (int i = 0; i < this.operationsPerTick && current != null; ++i, current = this.getOutput()) {
            List<ItemStack> processResult = new ArrayList<>();
            // The result is copied into a fresh list so upgrades can change or add entries without
            // touching the recipe's own stack.
            processResult.add(current.result.m_41777_());

            for (int slot = 0; slot < this.upgradeSlot.getSlots(); ++slot) {
                ItemStack stack = this.upgradeSlot.getStackInSlot(slot);
                if (!stack.m_41619_() && stack.m_41720_() instanceof MachineUpgrade upgrade) {
                    upgrade.onProcessEnd(stack, this, processResult);
                }
            }

            // Input is taken only after the upgrades have seen the result list, and by the
            // recipe's input count, which is 1 for plain smelting recipes.
            this.inventory.extractItem(INPUT_SLOT, current.inputCount, false);
            for (ItemStack result : processResult) {
                this.addOutput(result);
            }
        }
    }

    @Nullable
    protected ProcessOperation getOutput() {
        Level level = this.m_58904_();
        if (level == null) {
            return null;
        }

        ItemStack input = this.inventory.getStackInSlot(INPUT_SLOT);
        if (input.m_41619_()) {
            return null;
        }

        MachineRecipes.Entry recipeEntry = this.findRecipeEntry(input);
        if (recipeEntry != null) {
            ItemStack result = recipeEntry.getResult();
            // If a machine recipe matches but its result does not fit, null is returned at once
            // without trying the smelting recipe.
            return this.canAddOutput(result) ? new ProcessOperation(result, recipeEntry.getInputCount()) : null;
        }

        SmeltingRecipe recipe = level.m_7465_().m_44015_(RecipeType.f_44108_, new SimpleContainer(input), level).orElse(null);
        if (recipe == null) {
            return null;
        }

        ItemStack result = recipe.m_5874_(new SimpleContainer(input), level.m_9598_());
        return this.canAddOutput(result) ? new ProcessOperation(result, 1) : null;
    }

    @Nullable
    protected MachineRecipes.Entry findRecipeEntry(ItemStack stack) {
        Level level = this.m_58904_();
        if (level == null || stack.m_41619_()) {
            return null;
        }

        for (MachineRecipes recipe : level.m_7465_().m_44013_(IC2Registries.MACHINE_RECIPE_SET_TYPE.get())) {
            if (FURNACE_RECIPE_ID.equals(recipe.m_6423_())) {
                return recipe.findEntry(stack);
            }
        }
        return null;
    }

    /**
     * Used to check the input slot: a stack is accepted if the furnace recipe set accepts it or
     * any smelting recipe matches it.
     */
    protected boolean matchesSmelting(ItemStack stack) {
        Level level = this.m_58904_();
        if (level == null || stack.m_41619_()) {
            return false;
        }

        for (MachineRecipes recipe : level.m_7465_().m_44013_(IC2Registries.MACHINE_RECIPE_SET_TYPE.get())) {
            if (FURNACE_RECIPE_ID.equals(recipe.m_6423_()) && recipe.accepts(stack)) {
                return true;
            }
        }
        return level.m_7465_().m_44015_(RecipeType.f_44108_, new SimpleContainer(stack), level).isPresent();
    }

    /**
     * The cap is the smaller of the slot limit and the result's own maximum; when the output slot
     * is occupied the two stacks must match and their sum must fit, e.g. 60 held plus 8 produced
     * is 68, which exceeds 64 and fails.
     */
    protected boolean canAddOutput(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }

        ItemStack existing = this.inventory.getStackInSlot(OUTPUT_SLOT);
        int limit = Math.min(this.inventory.getSlotLimit(OUTPUT_SLOT), stack.m_41741_());
        if (existing.m_41619_()) {
            return stack.m_41613_() <= limit;
        }
        return ItemStack.m_150942_(existing, stack) && existing.m_41613_() + stack.m_41613_() <= Math.min(limit, existing.m_41741_());
    }

    /**
     * Writes through setStackInSlot, which skips FurnaceInventory.isItemValid, since that check
     * rejects every stack for the output slot.
     */
    protected void addOutput(ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }

        ItemStack existing = this.inventory.getStackInSlot(OUTPUT_SLOT);
        int limit = Math.min(this.inventory.getSlotLimit(OUTPUT_SLOT), stack.m_41741_());
        if (existing.m_41619_()) {
            ItemStack inserted = stack.m_41777_();
            inserted.m_41764_(Math.min(stack.m_41613_(), limit));
            this.inventory.setStackInSlot(OUTPUT_SLOT, inserted);
            return;
        }
        if (!ItemStack.m_150942_(existing, stack)) {
            return;
        }

        // Free space is the smaller cap minus what is held; only up to that many items are added
        // to the existing stack.
        int space = Math.min(limit, existing.m_41741_()) - existing.m_41613_();
        if (space <= 0) {
            return;
        }
        existing.m_41769_(Math.min(space, stack.m_41613_()));
        this.inventory.setStackInSlot(OUTPUT_SLOT, existing);
    }

    protected void onUpgradeChanged() {
        this.setOverclockRates();
        this.m_6596_();
    }

    // Recomputes speed, energy demand, tier and capacity from the installed upgrades, keeping the relative progress.
    protected void setOverclockRates() {
        // Saves progress as a fraction of the old length, e.g. 50 of 100 gives 0.5, so a new
        // length keeps the same relative point.
        double previousProgress = this.operationLength > 0 ? (this.progress & 0xFFFF) / (double) this.operationLength : 0.0;
        // Works out the time for 64 operations so fast upgrades can turn into several operations
        // per tick: with no extra time and multiplier 1.0 this is 100 * 64 = 6400, giving ceil(64
        // / 6400) = 1 operation and a length of round(6400 / 64) = 100.
        double stackOperationLength = (DEFAULT_OPERATION_LENGTH + this.upgradeSlot.extraProcessTime)
                * 64.0 * this.upgradeSlot.processTimeMultiplier;
        this.operationsPerTick = (int) Math.min(Math.ceil(64.0 / stackOperationLength), Integer.MAX_VALUE);
        // With multiplier 0.005 the 64-operation time is 32, so operationsPerTick is ceil(2.0) = 2
        // and operationLength is round(32 * 2 / 64) = 1.
        this.operationLength = (int) Math.round(stackOperationLength * this.operationsPerTick / 64.0);
        if (this.operationLength < 1) {
            this.operationLength = 1;
        }

        // Energy per step and sink tier go through applyModifier; the tier takes extra tiers with
        // no multiplier.
        this.energyConsume = applyModifier(DEFAULT_ENERGY_CONSUME, this.upgradeSlot.extraEnergyDemand, this.upgradeSlot.energyDemandMultiplier);
        int tier = applyModifier(DEFAULT_TIER, this.upgradeSlot.extraTier, 1.0);
        // Capacity is the 300 base plus the extra storage and enough for one whole operation, e.g.
        // 100 steps at 3 energy adds 300, all scaled by the storage multiplier.
        int capacity = applyModifier(
                DEFAULT_ENERGY_STORAGE,
                InvSlotUpgrade.saturatedAdd(
                        this.upgradeSlot.extraEnergyStorage,
                        InvSlotUpgrade.saturatedMultiply(this.operationLength, this.energyConsume)
                ),
                this.upgradeSlot.energyStorageMultiplier
        );

        // The + 0.1 guards against floating-point error just below a whole number: 0.5 of a new
        // length 200 gives floor(100.1) = 100, and 0.5 of length 1 gives floor(0.6) = 0.
        this.progress = (short) Math.floor(previousProgress * this.operationLength + 0.1);
        // Negative results from a negative multiplier or extra are clamped to 0.
        this.configuredEnergyCapacity = Math.max(0, capacity);
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        if (Double.compare(buffer.getCapacity(), this.configuredEnergyCapacity) != 0) {
            buffer.setCapacityPreservingEnergy(this.configuredEnergyCapacity);
        }
        // A tier change is pushed to the energy component and then the energy net is refreshed so
        // it sees the new tier.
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

    protected boolean dischargeItem() {
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        // Asks only for the gap between the configured capacity and current energy; under 1 unit
        // nothing is done and the slot is left alone.
        double demanded = this.configuredEnergyCapacity - buffer.getEnergy();
        if (demanded < 1.0) {
            return false;
        }

        ItemStack stack = this.inventory.getStackInSlot(DISCHARGE_SLOT);
        if (stack.m_41619_()) {
            return false;
        }

        int machineTier = this.getEnergyComponent().getSinkTier();
        // Items without a Powered tier use the machine's tier and pass; rechargeable items above
        // the machine tier skip straight to the consumable check.
        if (getEnergyTier(stack, machineTier) <= machineTier) {
            IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
            if (storage != null && storage.canExtract()) {
                // Caps the request to int so a huge gap cannot overflow the cast.
                int request = demanded >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) demanded;
                int extracted = storage.extractEnergy(request, false);
                if (extracted > 0) {
                    buffer.addEnergy(extracted);
                    return true;
                }
            }
        }

        // This branch is reached only when the slot item gave no energy through the energy
        // capability.
        int consumableEnergy = getConsumableEnergyValue(stack);
        if (consumableEnergy <= 0) {
            return false;
        }

        // Temporarily grow the buffer so the whole consumable value fits; it is shrunk back later.
        double targetEnergy = buffer.getEnergy() + consumableEnergy;
        if (targetEnergy > buffer.getCapacity()) {
            buffer.setCapacity(targetEnergy);
        }
        // One item is used up per call, whatever the current gap in the buffer.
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
     * Fixed energy values for the items burned in the discharge slot; any other item gives 0 and
     * is not burned.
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
     * Writes the block state only if it has the ACTIVE property and the value actually changes, so
     * ticks that keep the same state cause no block updates.
     */
    protected void updateActiveState(boolean active) {
        Level level = this.m_58904_();
        if (level == null) {
            return;
        }
        BlockState blockState = this.m_58900_();
        if (!blockState.m_61138_(ElecFurnaceBlock.ACTIVE)) {
            return;
        }
        if (blockState.m_61143_(ElecFurnaceBlock.ACTIVE) != active) {
            level.m_7731_(this.m_58899_(), blockState.m_61124_(ElecFurnaceBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
        }
    }

    protected boolean isActiveState() {
        BlockState blockState = this.m_58900_();
        return blockState.m_61138_(ElecFurnaceBlock.ACTIVE) && blockState.m_61143_(ElecFurnaceBlock.ACTIVE);
    }

    /**
     * Sends nothing when the level flag f_46443_ is set; m_7531_ handles the received event only
     * on a level with that flag.
     */
    protected void sendMachineEvent(int event) {
        Level level = this.m_58904_();
        if (level == null || level.f_46443_) {
            return;
        }
        IC2Network.sendBlockEntityEvent(level, this.m_58899_(), event, 0);
    }

    protected Direction getFacingDirection() {
        BlockState blockState = this.m_58900_();
        return blockState.m_61138_(ElecFurnaceBlock.FACING) ? blockState.m_61143_(ElecFurnaceBlock.FACING) : Direction.NORTH;
    }

    /**
     * Spawns every filled stack from the main and upgrade slots at the block position and clears
     * each slot, so the items cannot be dropped twice.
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
        return Component.m_237115_("ic2.ElecFurnace.gui.name");
    }

    @Nullable
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new EFurnaceMu(containerId, playerInventory, this);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        // Widen the buffer first so the saved energy is not clamped while loading.
        this.getEnergyComponent().getBuffer().setCapacity(Integer.MAX_VALUE);
        super.m_142466_(tag);
        if (tag.m_128425_(INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            this.inventory.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
        }
        if (tag.m_128425_(UPGRADE_INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            this.upgradeSlot.deserializeNBT(tag.m_128469_(UPGRADE_INVENTORY_TAG));
        }
        // Rates are computed after the upgrades are read so capacity and tier match them; this
        // call also shrinks the buffer back to the configured capacity.
        this.setOverclockRates();
        // Saved progress replaces the value rescaled by setOverclockRates, as it was written for
        // these same upgrades.
        this.progress = tag.m_128448_(PROGRESS_TAG);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128376_(PROGRESS_TAG, this.progress);
        tag.m_128365_(INVENTORY_TAG, this.inventory.serializeNBT());
        tag.m_128365_(UPGRADE_INVENTORY_TAG, this.upgradeSlot.serializeNBT());
    }

    @Override
    public boolean m_7531_(int id, int type) {
        Level level = this.m_58904_();
        if (level != null && level.f_46443_ && clientEventHandler != null) {
            clientEventHandler.accept(this, id);
            return true;
        }
        return super.m_7531_(id, type);
    }

    @Override
    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
        // The automation handler is handed out for every side, including null.
        if (cap == ForgeCapabilities.ITEM_HANDLER) {
            return this.itemCapability.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        this.itemCapability.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // A fresh optional is needed because the one invalidated in invalidateCaps cannot be
        // reused.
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
        BlockState blockState = this.m_58900_();
        // Only blocks that have FACING and face a different way are updated, using the UPDATE_ALL
        // flag.
        if (blockState.m_61138_(ElecFurnaceBlock.FACING) && blockState.m_61143_(ElecFurnaceBlock.FACING) != direction) {
            level.m_7731_(this.m_58899_(), blockState.m_61124_(ElecFurnaceBlock.FACING, direction), Block.UPDATE_ALL);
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
        return new ItemStack(IC2Registries.ELECTRIC_FURNACE_ITEM.get());
    }

    /**
     * Adds extra to base and scales: (3 + 0) * 1.5 = 4.5 rounds to 5; results above
     * Integer.MAX_VALUE are clamped, while negatives pass through.
     */
    protected static int applyModifier(int base, int extra, double multiplier) {
        double result = Math.round(((double) base + extra) * multiplier);
        return result > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) result;
    }

    /**
     * One pending operation: the stack a recipe produces and how many input items it uses up.
     */
    protected static class ProcessOperation {
        protected ItemStack result;
        protected int inputCount;

        protected ProcessOperation(ItemStack result, int inputCount) {
            this.result = result;
            this.inputCount = inputCount;
        }
    }

    protected class FurnaceInventory extends ItemStackHandler {
        protected FurnaceInventory() {
            super(INVENTORY_SIZE);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            if (slot == INPUT_SLOT) {
                return ElectricFurnaceBE.this.matchesSmelting(stack);
            }
            if (slot == DISCHARGE_SLOT) {
                // Consumables such as the single-use battery are accepted before any tier or
                // energy check.
                if (ElectricFurnaceBE.getConsumableEnergyValue(stack) > 0) {
                    return true;
                }

                int tier = ElectricFurnaceBE.this.getEnergyComponent().getSinkTier();
                if (ElectricFurnaceBE.getEnergyTier(stack, tier) > tier) {
                    return false;
                }

                IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
                // Accepted only if a simulated extraction would yield some energy, so an empty
                // battery is refused.
                return storage != null && storage.extractEnergy(Integer.MAX_VALUE, true) > 0;
            }
            return false;
        }

        @Override
        protected void onContentsChanged(int slot) {
            ElectricFurnaceBE.this.m_6596_();
        }
    }

    /**
     * Shows automation two slots: slot 0 receives items into the furnace input, slot 1 gives items
     * from the output; insertion into slot 1 and extraction from slot 0 are refused.
     */
    protected class MachineItemHandler implements IItemHandler {
        private static final int EXTERNAL_INPUT_SLOT = 0;
        private static final int EXTERNAL_OUTPUT_SLOT = 1;

        @Override
        public int getSlots() {
            return 2;
        }

        @Override
        @NotNull
        public ItemStack getStackInSlot(int slot) {
            return ElectricFurnaceBE.this.inventory.getStackInSlot(this.toInternalSlot(slot));
        }

        @Override
        @NotNull
        public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            if (slot != EXTERNAL_INPUT_SLOT) {
                return stack;
            }
            return ElectricFurnaceBE.this.inventory.insertItem(INPUT_SLOT, stack, simulate);
        }

        @Override
        @NotNull
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            if (slot == EXTERNAL_OUTPUT_SLOT) {
                return ElectricFurnaceBE.this.inventory.extractItem(this.toInternalSlot(slot), amount, simulate);
            }
            return ItemStack.f_41583_;
        }

        @Override
        public int getSlotLimit(int slot) {
            return ElectricFurnaceBE.this.inventory.getSlotLimit(this.toInternalSlot(slot));
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return slot == EXTERNAL_INPUT_SLOT && ElectricFurnaceBE.this.inventory.isItemValid(INPUT_SLOT, stack);
        }

        /**
         * Slot numbers outside 0 and 1 map to the input slot.
         */
        protected int toInternalSlot(int slot) {
            return switch (slot) {
                case EXTERNAL_INPUT_SLOT -> INPUT_SLOT;
                case EXTERNAL_OUTPUT_SLOT -> OUTPUT_SLOT;
                default -> INPUT_SLOT;
            };
        }
    }
}

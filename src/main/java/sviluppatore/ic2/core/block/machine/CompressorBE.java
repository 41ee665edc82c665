/*
 * Runs a compressor as a block entity. Each server tick it draws energy from the item in the
 * discharge slot, looks up a recipe for the input slot in the "ic2:compressor/recipes" set, and,
 * while the buffer covers the per-tick cost, advances progress until operationLength is reached
 * and one or more operations run. setOverclockRates derives operationLength, operationsPerTick,
 * energy cost, sink tier and buffer capacity from the upgrade slot's values; it runs on
 * construction, on load, after NBT is read and whenever an upgrade changes. Automation sees a
 * two-slot view of the inventory, and activity is mirrored into the block state and sent out as
 * start, stop and interrupt events.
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
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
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

/**
 * Keeps three pieces of state: the three-slot machine inventory, the upgrade slots and the buffer
 * of the inherited energy component, which is set to accept input.
 */
public class CompressorBE extends EnergyBE implements MenuProvider, IWrenchable, IUpgradableBlock {

    /**
     * Indices into CompressorInventory; INVENTORY_SIZE must stay one past the highest of them.
     */
    public static final int INPUT_SLOT = 0;
    public static final int DISCHARGE_SLOT = 1;
    public static final int OUTPUT_SLOT = 2;
    public static final int INVENTORY_SIZE = 3;
    public static final int UPGRADE_SLOT_COUNT = 4;

    /**
     * Base values that setOverclockRates feeds through the upgrade modifiers; the matching
     * instance fields hold the results.
     */
    public static final int DEFAULT_ENERGY_CONSUME = 2;
    public static final int DEFAULT_OPERATION_LENGTH = 300;
    public static final int DEFAULT_TIER = 1;
    public static final int DEFAULT_ENERGY_STORAGE = 600;

    /**
     * Event ids sent by sendMachineEvent and handed to clientEventHandler. STOP means no operation
     * is possible; INTERRUPT means an operation was possible but the energy ran short.
     */
    public static final int EVENT_START = 0;
    public static final int EVENT_INTERRUPT = 1;
    public static final int EVENT_STOP = 2;

    private static final String INVENTORY_TAG = "inventory";
    private static final String UPGRADE_INVENTORY_TAG = "upgrade";
    private static final String PROGRESS_TAG = "progress";

    private static final ResourceLocation RECIPE_ID = new ResourceLocation("ic2", "compressor/recipes");

    /**
     * Static, so one handler is shared by every compressor. m_7531_ calls it with the block entity
     * and the event id.
     */
    @Nullable
    protected static BiConsumer<CompressorBE, Integer> clientEventHandler;

    protected CompressorInventory inventory;
    protected InvSlotUpgrade upgradeSlot;

    protected IItemHandler automationInventory;
    protected LazyOptional<IItemHandler> itemCapability;

    /**
     * Stored as a short but read through & 0xFFFF so it counts as unsigned; for example, a stored
     * -1 reads as 65535.
     */
    protected short progress;

    protected int energyConsume = DEFAULT_ENERGY_CONSUME;
    protected int operationLength = DEFAULT_OPERATION_LENGTH;
    protected int operationsPerTick = 1;
    protected int configuredEnergyCapacity = DEFAULT_ENERGY_STORAGE;

    public CompressorBE(BlockPos pos, BlockState blockState) {
        // The capacity passed here is replaced by setOverclockRates a few lines later. With no
        // upgrades it becomes 1200.
        super(IC2Registries.COMPRESSOR_BLOCK_ENTITY.get(), pos, blockState, DEFAULT_ENERGY_STORAGE, DEFAULT_TIER, 0);

        this.inventory = new CompressorInventory();
        this.upgradeSlot = new InvSlotUpgrade(this, UPGRADE_SLOT_COUNT, this::onUpgradeChanged);
        this.automationInventory = new MachineItemHandler();
        // The optional is re-created in reviveCaps, because invalidateCaps leaves this instance
        // unusable.
        this.itemCapability = LazyOptional.of(() -> this.automationInventory);

        this.getEnergyComponent().setAccess(EnergyAccess.INPUT);
        // Must run after upgradeSlot is assigned, since the rates are read from it.
        this.setOverclockRates();
    }

    public static void setClientEventHandler(@Nullable BiConsumer<CompressorBE, Integer> handler) {
        clientEventHandler = handler;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Re-applies the derived rates once loaded, so tier and capacity match whatever the
        // upgrade slots now hold.
        this.setOverclockRates();
    }

    public void serverTick() {
        // Discharging first lets energy taken from an item this tick pay for this tick's step.
        this.dischargeItem();
        ProcessOperation operation = this.getOutput();

        boolean wasActive = this.isActiveState();
        boolean activeState = false;
        boolean changed = false;
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();

        // Progress advances only when an operation is possible and the buffer holds the whole
        // per-tick cost. For example, with energyConsume 2 and 1 energy stored, the machine stalls
        // but keeps its progress.
        if (operation != null && buffer.getEnergy() >= this.energyConsume) {
            activeState = true;
            ++this.progress;
            this.useEnergy(this.energyConsume);
            changed = true;

            // With the defaults, one operation takes 300 ticks at 2 energy each, so it costs 600
            // energy in all.
            if ((this.progress & 0xFFFF) >= this.operationLength) {
                this.operate(operation);
                this.progress = 0;
            }
        } else if (operation == null && this.progress != 0) {
            this.progress = 0;
            changed = true;
        }

        // Every upgrade's onTick runs each tick, whether or not the machine is active. A true
        // return marks the block entity as changed.
        for (int i = 0; i < this.upgradeSlot.getSlots(); ++i) {
            ItemStack stack = this.upgradeSlot.getStackInSlot(i);
            if (!stack.m_41619_() && stack.m_41720_() instanceof MachineUpgrade upgrade && upgrade.onTick(stack, this)) {
                changed = true;
            }
        }

        // Restores the configured capacity in case dischargeItem widened the buffer to take in a
        // consumable item.
        this.shrinkPhysicalCapacity();

        // Events are sent only on transitions, so a machine that stays active or idle sends
        // nothing.
        if (!wasActive && activeState) {
            this.sendMachineEvent(EVENT_START);
        } else if (wasActive && !activeState) {
            this.sendMachineEvent(operation == null ? EVENT_STOP : EVENT_INTERRUPT);
        }

        this.updateActiveState(activeState);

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

    /**
     * Unsigned view of progress, matching the comparison in serverTick.
     */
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
     * Runs up to operationsPerTick operations. getOutput is called again after each one, so the
     * loop ends early once the input runs out or the output no longer fits. In each pass, the
     * upgrades get the result list, the input count is taken out and every entry of the list goes
     * through addOutput.
     */
    protected void operate(ProcessOperation operation) {
        ProcessOperation current = operation;

        for (int i = 0; i < this.operationsPerTick && current != null; ++i, current = this.getOutput()) {
            // A fresh list for each operation holds the recipe result as produced by m_41777_;
            // upgrades may change the list in onProcessEnd.
            List<ItemStack> processResult = new ArrayList<>();
            processResult.add(current.result.m_41777_());

            for (int j = 0; j < this.upgradeSlot.getSlots(); ++j) {
                ItemStack stack = this.upgradeSlot.getStackInSlot(j);
                if (!stack.m_41619_() && stack.m_41720_() instanceof MachineUpgrade upgrade) {
                    upgrade.onProcessEnd(stack, this, processResult);
                }
            }

            this.inventory.extractItem(INPUT_SLOT, current.inputCount, false);
            for (ItemStack result : processResult) {
                this.addOutput(result);
            }
        }
    }

    /**
     * Returns null without a level, with an empty input, with no matching recipe, or when the
     * whole result cannot fit in the output slot. Otherwise it pairs the result with the input
     * count the recipe needs.
     */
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

        MachineRecipes.Entry entry = this.findRecipeEntry(input);
        if (entry == null) {
            return null;
        }

        ItemStack result = entry.getResult();
        return this.canAddOutput(result) ? new ProcessOperation(result, entry.getInputCount()) : null;
    }

    /**
     * Scans every recipe of the machine-recipe type and uses the first one whose id equals
     * RECIPE_ID. Its findEntry answer is returned even when it is null, and later recipes are not
     * tried.
     */
    @Nullable
    protected MachineRecipes.Entry findRecipeEntry(ItemStack stack) {
        Level level = this.m_58904_();
        if (level == null || stack.m_41619_()) {
            return null;
        }

        for (MachineRecipes recipe : level.m_7465_().m_44013_(IC2Registries.MACHINE_RECIPE_SET_TYPE.get())) {
            if (RECIPE_ID.equals(recipe.m_6423_())) {
                return recipe.findEntry(stack);
            }
        }

        return null;
    }

    /**
     * Unlike findRecipeEntry, keeps scanning past a rejecting recipe with the same id. It backs
     * the input-slot check in CompressorInventory.
     */
    protected boolean matchesRecipe(ItemStack stack) {
        Level level = this.m_58904_();
        if (level == null || stack.m_41619_()) {
            return false;
        }

        for (MachineRecipes recipe : level.m_7465_().m_44013_(IC2Registries.MACHINE_RECIPE_SET_TYPE.get())) {
            if (RECIPE_ID.equals(recipe.m_6423_()) && recipe.accepts(stack)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The whole result must fit. For example, with a limit of 64 and 60 items already in the slot,
     * a result of 4 fits and a result of 5 does not. A non-empty slot must also pass
     * ItemStack.m_150942_ against the result.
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

        return ItemStack.m_150942_(existing, stack)
                && existing.m_41613_() + stack.m_41613_() <= Math.min(limit, existing.m_41741_());
    }

    /**
     * Places as much as fits and drops the rest. For example, with 62 items present, a limit of 64
     * and a stack of 4, space is 2, so 2 are added. A stack that does not match, or a full slot,
     * adds nothing.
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

        int space = Math.min(limit, existing.m_41741_()) - existing.m_41613_();
        if (space <= 0) {
            return;
        }

        existing.m_41769_(Math.min(space, stack.m_41613_()));
        // Writes the stack back after changing it in place, so that setStackInSlot fires
        // onContentsChanged.
        this.inventory.setStackInSlot(OUTPUT_SLOT, existing);
    }

    /**
     * Callback given to InvSlotUpgrade, so every upgrade change re-derives the rates.
     */
    protected void onUpgradeChanged() {
        this.setOverclockRates();
        this.m_6596_();
    }

    /**
     * stackOperationLength is the time for 64 operations. operationsPerTick is how many operations
     * one cycle must complete, so that an operation can take less than a tick. With no upgrades:
     * 300 × 64 × 1 = 19200, ceil(64/19200) = 1 and operationLength = 300. With a multiplier of
     * 0.001: 19.2, ceil(3.33) = 4 and round(19.2 × 4 / 64) = 1.
     */
    protected void setOverclockRates() {
        // Keeps progress as a fraction, so a rate change does not lose work. For example, 150/300
        // = 0.5, and with a new length of 200 progress becomes 100. The 0.1 guards against the
        // product landing just under a whole number.
        double previousProgress = this.operationLength > 0 ? (double) (this.progress & 0xFFFF) / (double) this.operationLength : 0.0;
        double stackOperationLength = ((double) DEFAULT_OPERATION_LENGTH + this.upgradeSlot.extraProcessTime)
                * 64.0 * this.upgradeSlot.processTimeMultiplier;

        this.operationsPerTick = (int) Math.min(Math.ceil(64.0 / stackOperationLength), Integer.MAX_VALUE);
        this.operationLength = (int) Math.round(stackOperationLength * this.operationsPerTick / 64.0);

        // A length of zero would finish an operation on every tick regardless of progress, so 1 is
        // the floor.
        if (this.operationLength < 1) {
            this.operationLength = 1;
        }

        // round((2 + extra) × multiplier), capped at Integer.MAX_VALUE.
        this.energyConsume = applyModifier(
                DEFAULT_ENERGY_CONSUME,
                this.upgradeSlot.extraEnergyDemand,
                this.upgradeSlot.energyDemandMultiplier
        );

        int tier = applyModifier(DEFAULT_TIER, this.upgradeSlot.extraTier, 1.0);
        // Capacity adds one full operation's energy to the base storage: with zero extras and a
        // multiplier of 1, 600 + 300 × 2 = 1200.
        int capacity = applyModifier(
                DEFAULT_ENERGY_STORAGE,
                InvSlotUpgrade.saturatedAdd(
                        this.upgradeSlot.extraEnergyStorage,
                        InvSlotUpgrade.saturatedMultiply(this.operationLength, this.energyConsume)
                ),
                this.upgradeSlot.energyStorageMultiplier
        );

        // Done after operationLength is final. m_142466_ overwrites it afterwards with the saved
        // value.
        this.progress = (short) Math.floor(previousProgress * this.operationLength + 0.1);
        // A negative modifier result is clamped to an empty capacity.
        this.configuredEnergyCapacity = Math.max(0, capacity);

        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        if (Double.compare(buffer.getCapacity(), this.configuredEnergyCapacity) != 0) {
            buffer.setCapacityPreservingEnergy(this.configuredEnergyCapacity);
        }

        // refreshEnergyNet is called only when the tier actually changes.
        if (this.getEnergyComponent().getSinkTier() != tier) {
            this.getEnergyComponent().setSinkTier(tier);
            this.refreshEnergyNet();
        }
    }

    /**
     * Resizes only when the capacity differs. It is called each tick and after every successful
     * useEnergy, so a widened buffer returns to the configured size.
     */
    protected void shrinkPhysicalCapacity() {
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        if (Double.compare(buffer.getCapacity(), this.configuredEnergyCapacity) != 0) {
            buffer.setCapacityPreservingEnergy(this.configuredEnergyCapacity);
        }
    }

    /**
     * Demand is the configured capacity minus the stored energy; under 1 nothing happens. An
     * energy-capability item is tried first, and only if its tier does not exceed the machine's.
     * Otherwise a consumable item is used up whole, even when its value far exceeds the demand.
     */
    protected boolean dischargeItem() {
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        double demanded = this.configuredEnergyCapacity - buffer.getEnergy();
        if (demanded < 1.0) {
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
                // Clamps the demand to the int range that extractEnergy takes.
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

        // The buffer may be widened past its configured capacity so the whole item value fits. For
        // example, 1100 stored with a capacity of 1200 plus 16000 gives a target of 17100, which
        // becomes the new capacity until shrinkPhysicalCapacity runs.
        double targetEnergy = buffer.getEnergy() + consumableEnergy;
        if (targetEnergy > buffer.getCapacity()) {
            buffer.setCapacity(targetEnergy);
        }

        // Writing the slot back lets the handler's change callback fire. A stack reduced to
        // nothing is replaced by ItemStack.f_41583_.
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
     * Fixed energy per consumed item; 0 means the item is not a consumable. CompressorInventory
     * also uses these values to decide what the discharge slot accepts.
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
     * Non-Powered items get the fallback, which callers pass as the machine tier.
     */
    protected static int getEnergyTier(ItemStack stack, int fallbackTier) {
        if (stack.m_41720_() instanceof Powered item) {
            return item.getEnergyTier(stack);
        }

        return fallbackTier;
    }

    /**
     * Writes the block state only when the ACTIVE property exists and differs. It uses
     * UPDATE_CLIENTS, so no neighbour update is sent.
     */
    protected void updateActiveState(boolean active) {
        Level level = this.m_58904_();
        if (level == null) {
            return;
        }

        BlockState state = this.m_58900_();
        if (state.m_61138_(CompressorBlock.ACTIVE)
                && state.m_61143_(CompressorBlock.ACTIVE) != active) {
            level.m_7731_(this.m_58899_(), state.m_61124_(CompressorBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Reports false when the block state lacks the ACTIVE property.
     */
    protected boolean isActiveState() {
        BlockState state = this.m_58900_();
        return state.m_61138_(CompressorBlock.ACTIVE) && state.m_61143_(CompressorBlock.ACTIVE);
    }

    /**
     * Sends only when a level is present and its f_46443_ flag is clear.
     */
    protected void sendMachineEvent(int event) {
        Level level = this.m_58904_();
        if (level != null && !level.f_46443_) {
            IC2Network.sendBlockEntityEvent(level, this.m_58899_(), event, 0);
        }
    }

    /**
     * Falls back to NORTH when the state has no FACING property.
     */
    protected Direction getFacingDirection() {
        BlockState state = this.m_58900_();
        return state.m_61138_(CompressorBlock.FACING)
                ? state.m_61143_(CompressorBlock.FACING)
                : Direction.NORTH;
    }

    /**
     * Each slot is cleared right after its stack is spawned, so a second call drops nothing.
     * Upgrade slots are emptied the same way.
     */
    public void dropInventory(Level level) {
        for (int i = 0; i < this.inventory.getSlots(); ++i) {
            ItemStack stack = this.inventory.getStackInSlot(i);
            if (!stack.m_41619_()) {
                Containers.m_18992_(
                        level,
                        this.m_58899_().m_123341_(),
                        this.m_58899_().m_123342_(),
                        this.m_58899_().m_123343_(),
                        stack
                );
                this.inventory.setStackInSlot(i, ItemStack.f_41583_);
            }
        }

        for (int i = 0; i < this.upgradeSlot.getSlots(); ++i) {
            ItemStack stack = this.upgradeSlot.getStackInSlot(i);
            if (!stack.m_41619_()) {
                Containers.m_18992_(
                        level,
                        this.m_58899_().m_123341_(),
                        this.m_58899_().m_123342_(),
                        this.m_58899_().m_123343_(),
                        stack
                );
                this.upgradeSlot.setStackInSlot(i, ItemStack.f_41583_);
            }
        }
    }

    @Override
    public Component m_5446_() {
        // Translation key, not a literal name.
        return Component.m_237115_("ic2.Compressor.gui.name");
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new CompressorMu(containerId, playerInventory, this);
    }

    /**
     * Order matters. Energy is read into the widened buffer, then both inventories, then
     * setOverclockRates restores the upgrade-derived capacity. Progress comes last, because
     * setOverclockRates rescales whatever progress held before.
     */
    @Override
    public void m_142466_(CompoundTag tag) {
        // Widen the buffer first so the stored energy is not clamped while reading
        this.getEnergyComponent().getBuffer().setCapacity(Integer.MAX_VALUE);
        super.m_142466_(tag);

        if (tag.m_128425_(INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            this.inventory.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
        }

        if (tag.m_128425_(UPGRADE_INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            this.upgradeSlot.deserializeNBT(tag.m_128469_(UPGRADE_INVENTORY_TAG));
        }

        this.setOverclockRates();
        this.progress = tag.m_128448_(PROGRESS_TAG);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);

        // The raw short is saved; the unsigned reading happens on access.
        tag.m_128376_(PROGRESS_TAG, this.progress);
        tag.m_128365_(INVENTORY_TAG, this.inventory.serializeNBT());
        tag.m_128365_(UPGRADE_INVENTORY_TAG, this.upgradeSlot.serializeNBT());
    }

    /**
     * Returns true after handing the event to clientEventHandler; without a handler, or when the
     * flag is clear, the superclass decides.
     */
    @Override
    public boolean m_7531_(int id, int type) {
        Level level = this.m_58904_();
        if (level != null && level.f_46443_ && clientEventHandler != null) {
            clientEventHandler.accept(this, id);
            return true;
        }

        return super.m_7531_(id, type);
    }

    @NotNull
    @Override
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        // Automation on every side gets the restricted two-slot view, never the raw inventory.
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

    /**
     * On success the buffer is brought back to the configured capacity, trimming any widening done
     * by dischargeItem.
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

    /**
     * Writes with UPDATE_ALL and marks the block entity changed, but only when the state has
     * FACING and the direction differs.
     */
    @Override
    public void setFacing(short side) {
        Direction direction = Direction.m_122376_(side);
        Level level = this.m_58904_();
        if (level == null) {
            return;
        }

        BlockState state = this.m_58900_();
        if (state.m_61138_(CompressorBlock.FACING)
                && state.m_61143_(CompressorBlock.FACING) != direction) {
            level.m_7731_(this.m_58899_(), state.m_61124_(CompressorBlock.FACING, direction), Block.UPDATE_ALL);
            this.m_6596_();
        }
    }

    @Override
    public boolean wrenchCanRemove(Player player) {
        return true;
    }

    @Override
    public float getWrenchDropRate() {
        // The share used as the wrench drop rate.
        return 0.85F;
    }

    @Override
    public ItemStack getWrenchDrop(Player player) {
        return new ItemStack(IC2Registries.COMPRESSOR_ITEM.get());
    }

    /**
     * round((base + extra) × multiplier), capped above but not below. For example, base 2, extra 0
     * and multiplier 1.5 give 3.
     */
    protected static int applyModifier(int base, int extra, double multiplier) {
        double result = Math.round(((double) base + extra) * multiplier);
        return result > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) result;
    }

    /**
     * Pairs the recipe result with the number of input items one operation consumes.
     */
    protected static class ProcessOperation {
        protected ItemStack result;
        protected int inputCount;

        protected ProcessOperation(ItemStack result, int inputCount) {
            this.result = result;
            this.inputCount = inputCount;
        }
    }

    /**
     * setStackInSlot does not check isItemValid, so addOutput can fill the output slot even though
     * inserts there are refused.
     */
    protected class CompressorInventory extends ItemStackHandler {
        protected CompressorInventory() {
            super(INVENTORY_SIZE);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            if (slot == INPUT_SLOT) {
                return CompressorBE.this.matchesRecipe(stack);
            }

            if (slot == DISCHARGE_SLOT) {
                // Consumable items are accepted regardless of tier. Other items must be within the
                // machine tier, and a simulated extraction must yield energy.
                if (getConsumableEnergyValue(stack) > 0) {
                    return true;
                }

                int tier = CompressorBE.this.getEnergyComponent().getSinkTier();
                if (getEnergyTier(stack, tier) > tier) {
                    return false;
                }

                IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
                return storage != null && storage.extractEnergy(Integer.MAX_VALUE, true) > 0;
            }

            return false;
        }

        @Override
        protected void onContentsChanged(int slot) {
            CompressorBE.this.m_6596_();
        }
    }

    /**
     * External slot 0 maps to input and accepts inserts only; slot 1 maps to output and allows
     * extraction only. The discharge slot is hidden from automation.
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
            return CompressorBE.this.inventory.getStackInSlot(toInternalSlot(slot));
        }

        @Override
        @NotNull
        public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            if (slot != EXTERNAL_INPUT_SLOT) {
                return stack;
            }

            return CompressorBE.this.inventory.insertItem(INPUT_SLOT, stack, simulate);
        }

        @Override
        @NotNull
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            if (slot == EXTERNAL_OUTPUT_SLOT) {
                return CompressorBE.this.inventory.extractItem(toInternalSlot(slot), amount, simulate);
            }

            return ItemStack.f_41583_;
        }

        @Override
        public int getSlotLimit(int slot) {
            return CompressorBE.this.inventory.getSlotLimit(toInternalSlot(slot));
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return slot == EXTERNAL_INPUT_SLOT && CompressorBE.this.inventory.isItemValid(INPUT_SLOT, stack);
        }

        protected int toInternalSlot(int slot) {
            return switch (slot) {
                case EXTERNAL_OUTPUT_SLOT -> OUTPUT_SLOT;
                case EXTERNAL_INPUT_SLOT -> INPUT_SLOT;
                // Any other index reads the input slot, so getStackInSlot and getSlotLimit never
                // go out of range.
                default -> INPUT_SLOT;
            };
        }
    }
}

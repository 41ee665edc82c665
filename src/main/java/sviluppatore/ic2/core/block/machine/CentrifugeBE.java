/*
 * A block entity machine that turns one input stack into up to three output stacks using recipe
 * entries from one recipe set, spending buffered energy each tick and requiring the stored heat to
 * reach the entry's heat level. Each server tick, serverTick refills the buffer from the discharge
 * slot, asks getOutput whether a recipe fits both the heat and the free output space, advances
 * progress, and calls operate once progress reaches operationLength. updateHeat moves heat one
 * step per tick toward the current target. Upgrade items feed setOverclockRates, which derives
 * operation length, operations per cycle, energy use, sink tier and buffer capacity. Automation
 * reaches the inventory only through a four-slot handler that allows insertion into the input and
 * extraction from the outputs.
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
import sviluppatore.ic2.core.recipe.CentrifugeRecipes;
import sviluppatore.ic2.core.upgrade.IUpgradableBlock;
import sviluppatore.ic2.core.upgrade.MachineUpgrade;
import sviluppatore.ic2.core.upgrade.UpgradableProperty;

public class CentrifugeBE extends EnergyBE implements MenuProvider, IWrenchable, IUpgradableBlock {
    /**
     * Internal slot indices into CentrifugeInventory; MachineItemHandler maps its own external
     * indices onto these.
     */
    public static final int INPUT_SLOT = 0;
    public static final int DISCHARGE_SLOT = 1;
    public static final int OUTPUT_A_SLOT = 2;
    public static final int OUTPUT_B_SLOT = 3;
    public static final int OUTPUT_C_SLOT = 4;
    public static final int INVENTORY_SIZE = 5;
    public static final int UPGRADE_SLOT_COUNT = 4;
    public static final int DEFAULT_ENERGY_CONSUME = 48;
    public static final int DEFAULT_OPERATION_LENGTH = 500;
    public static final int DEFAULT_TIER = 2;
    public static final int DEFAULT_ENERGY_STORAGE = 24_000;
    /**
     * Upper bound for heat; updateHeat clamps recipe targets to it and uses it as the target while
     * a redstone signal is present.
     */
    public static final int MAX_HEAT = 5_000;

    private static final String INVENTORY_TAG = "inventory";
    private static final String UPGRADE_INVENTORY_TAG = "upgrade";
    private static final String PROGRESS_TAG = "progress";
    private static final String HEAT_TAG = "heat";
    private static final ResourceLocation RECIPE_ID = new ResourceLocation("ic2", "thermal_centrifuge/recipes");
    /**
     * Output slots in the order both simulateAdd and addOutput try them, so earlier slots fill
     * first.
     */
    private static final int[] OUTPUT_SLOTS = {OUTPUT_A_SLOT, OUTPUT_B_SLOT, OUTPUT_C_SLOT};

    protected CentrifugeInventory inventory = new CentrifugeInventory();
    protected InvSlotUpgrade upgradeSlot = new InvSlotUpgrade(this, UPGRADE_SLOT_COUNT, this::onUpgradeChanged);
    protected IItemHandler automationInventory = new MachineItemHandler();
    protected LazyOptional<IItemHandler> itemCapability = LazyOptional.of(() -> automationInventory);
    /**
     * progress, heat and workHeat are shorts read through a 65535 mask, so they act as unsigned
     * values from 0 to 65535.
     */
    protected short progress = 0;
    protected short heat = 0;
    /**
     * The most recent heat target chosen by updateHeat, exposed through getWorkHeat.
     */
    protected short workHeat = MAX_HEAT;
    protected int energyConsume = DEFAULT_ENERGY_CONSUME;
    protected int operationLength = DEFAULT_OPERATION_LENGTH;
    /**
     * How many recipe operations a single completed cycle runs; set by setOverclockRates.
     */
    protected int operationsPerTick = 1;
    /**
     * The capacity the buffer is meant to have; dischargeItem may raise the real capacity above
     * it, and shrinkPhysicalCapacity brings it back.
     */
    protected int configuredEnergyCapacity = DEFAULT_ENERGY_STORAGE;

    public CentrifugeBE(BlockPos pos, BlockState state) {
        super(IC2Registries.THERMAL_CENTRIFUGE_BLOCK_ENTITY.get(), pos, state, DEFAULT_ENERGY_STORAGE,
                DEFAULT_TIER, 0);
        // The energy component accepts input only, and the rates are computed right away so the
        // buffer capacity and tier reflect upgrades from the start.
        this.getEnergyComponent().setAccess(EnergyAccess.INPUT);
        this.setOverclockRates();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Recomputes the rates once the block entity is loaded, so they match whatever the upgrade
        // slots hold at that point.
        this.setOverclockRates();
    }

    public void serverTick() {
        // Discharging comes first so that energy taken from an item this tick can already pay for
        // progress.
        boolean changed = this.dischargeItem();
        ProcessOperation output = this.getOutput();
        boolean active = false;
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        // Progress advances only when a recipe is ready at the current heat and the buffer covers
        // a whole tick's cost; if only the energy is short, progress is kept, not reset.
        if (output != null && buffer.getEnergy() >= this.energyConsume) {
            active = true;
            this.progress++;
            this.useEnergy(this.energyConsume);
            changed = true;

            // Example with default rates: operationLength is 500, so the 500th paid tick runs
            // operate and progress returns to 0.
            if ((this.progress & 65535) >= this.operationLength) {
                this.operate(output);
                this.progress = 0;
            }
        } else if (output == null && this.progress != 0) {
            this.progress = 0;
            changed = true;
        }

        for (int slot = 0; slot < this.upgradeSlot.getSlots(); slot++) {
            ItemStack stack = this.upgradeSlot.getStackInSlot(slot);
            // Each upgrade item may act on every tick; a true return marks the block entity as
            // changed.
            if (!stack.m_41619_() && stack.m_41720_() instanceof MachineUpgrade upgrade && upgrade.onTick(stack, this)) {
                changed = true;
            }
        }

        if (this.updateHeat()) {
            changed = true;
        }

        // Restores the configured capacity in case dischargeItem raised it earlier in this tick.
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

    public int getProgress() {
        return this.progress & 65535;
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

    public int getHeat() {
        return this.heat & 65535;
    }

    public int getWorkHeat() {
        return this.workHeat & 65535;
    }

    /**
     * Moves heat by one unit per tick. If a recipe matches regardless of heat, its heat
     * requirement (at most MAX_HEAT) becomes the target and any excess heat is cut down to it.
     * With no recipe, a redstone signal sets MAX_HEAT as the target while heat is below it.
     * Otherwise the target stays Integer.MIN_VALUE, so heat falls by one each tick and stops at 0.
     * Returns whether heat or workHeat changed.
     */
    protected boolean updateHeat() {
        int oldHeat = this.heat & 65535;
        int oldWorkHeat = this.workHeat & 65535;
        boolean heating = false;
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        // Heating is possible only when at least one energy unit is stored, since each heating
        // step costs exactly one unit.
        if (buffer.getEnergy() >= 1.0D) {
            int heatRequested = Integer.MIN_VALUE;
            ProcessOperation output = this.getOutputIgnoringHeat();
            if (output != null) {
                heatRequested = Math.min(MAX_HEAT, output.heatRequired);
                this.workHeat = (short) heatRequested;
                if ((this.heat & 65535) > heatRequested) {
                    this.heat = (short) heatRequested;
                }
            } else if ((this.heat & 65535) < MAX_HEAT && this.hasRedstoneInput()) {
                heatRequested = MAX_HEAT;
                this.workHeat = (short) heatRequested;
            }

            // Example: target 3000 and heat 3000 gives 2999 < 3000, so it heats to 3001; on the
            // next tick heat is clamped back to 3000 and rises again, so while a recipe is
            // waiting, heat stays at the target plus one at the end of each tick.
            if ((this.heat & 65535) - 1 < heatRequested) {
                this.useEnergy(1.0D);
                heating = true;
            }
        }

        if (heating) {
            this.heat = (short) ((this.heat & 65535) + 1);
        } else {
            int currentHeat = this.heat & 65535;
            this.heat = (short) (currentHeat - Math.min(currentHeat, 1));
        }

        return oldHeat != (this.heat & 65535) || oldWorkHeat != (this.workHeat & 65535);
    }

    /**
     * Runs up to operationsPerTick operations. The first uses the operation already checked by
     * serverTick, and each later one calls getOutput again, so the loop stops early once the input
     * runs out, the outputs are full, or heat is no longer enough.
     */
    protected void operate(ProcessOperation output) {
        int operation = 0;
        for (ProcessOperation current = output; operation < this.operationsPerTick && current != null; current = this.getOutput(), operation++) {
            // The results are copied so that upgrade onProcessEnd hooks can change this batch
            // without touching the recipe's own stacks.
            List<ItemStack> processResult = copyStacks(current.results);
            for (int slot = 0; slot < this.upgradeSlot.getSlots(); slot++) {
                ItemStack stack = this.upgradeSlot.getStackInSlot(slot);
                if (!stack.m_41619_() && stack.m_41720_() instanceof MachineUpgrade upgrade) {
                    upgrade.onProcessEnd(stack, this, processResult);
                }
            }
            this.inventory.extractItem(INPUT_SLOT, current.inputCount, false);
            this.addOutputs(processResult);
        }
    }

    @Nullable
    protected ProcessOperation getOutput() {
        ProcessOperation output = this.getOutputIgnoringHeat();
        if (output != null && output.heatRequired <= (this.heat & 65535)) {
            return output;
        }
        return null;
    }

    @Nullable
    protected ProcessOperation getOutputIgnoringHeat() {
        ItemStack input = this.inventory.getStackInSlot(INPUT_SLOT);
        if (input.m_41619_()) {
            return null;
        }

        CentrifugeRecipes.Entry entry = this.findRecipeEntry(input);
        if (entry == null) {
            return null;
        }

        List<ItemStack> results = copyStacks(entry.getResults());
        if (!this.canAddOutputs(results)) {
            return null;
        }
        return new ProcessOperation(results, entry.getInputCount(), entry.getHeatRequired());
    }

    @Nullable
    protected CentrifugeRecipes.Entry findRecipeEntry(ItemStack stack) {
        Level level = this.m_58904_();
        if (level == null || stack.m_41619_()) {
            return null;
        }

        for (CentrifugeRecipes recipe : level.m_7465_().m_44013_(IC2Registries.THERMAL_CENTRIFUGE_RECIPE_SET_TYPE.get())) {
            if (!RECIPE_ID.equals(recipe.m_6423_())) {
                continue;
            }
            return recipe.findEntry(stack);
        }
        return null;
    }

    protected boolean acceptsRecipeInput(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }

        // Tests a copy whose count is set to Integer.MAX_VALUE, so the lookup sees the largest
        // possible count rather than the offered stack's own count, and the caller's stack is left
        // unchanged.
        ItemStack testStack = stack.m_41777_();
        testStack.m_41764_(Integer.MAX_VALUE);
        return this.findRecipeEntry(testStack) != null;
    }

    protected boolean canAddOutputs(List<ItemStack> results) {
        // Works on copies of the three output stacks, and the same array is shared by all results,
        // so each result sees the room already taken by the ones before it.
        ItemStack[] simulated = new ItemStack[OUTPUT_SLOTS.length];
        for (int i = 0; i < OUTPUT_SLOTS.length; i++) {
            simulated[i] = this.inventory.getStackInSlot(OUTPUT_SLOTS[i]).m_41777_();
        }

        for (ItemStack result : results) {
            if (!this.simulateAdd(simulated, result)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Changes the slots array in place, in two passes: first it tops up stacks that match the
     * source, then it places the rest into slots for which m_41619_ holds. Example: source count
     * 10 and slot A holding 60 of a matching item with a limit of 64 moves 4 into A; the remaining
     * 6 go to the first slot that passes the second test. Returns true only when nothing is left
     * over.
     */
    protected boolean simulateAdd(ItemStack[] slots, ItemStack source) {
        if (source.m_41619_()) {
            return true;
        }

        int remaining = source.m_41613_();
        for (int i = 0; i < slots.length && remaining > 0; i++) {
            ItemStack existing = slots[i];
            if (existing.m_41619_() || !ItemStack.m_150942_(existing, source)) {
                continue;
            }

            int limit = Math.min(this.inventory.getSlotLimit(OUTPUT_SLOTS[i]), existing.m_41741_());
            // The Math.max guard keeps a slot already above its limit from producing a negative
            // move.
            int moved = Math.min(remaining, Math.max(0, limit - existing.m_41613_()));
            if (moved > 0) {
                existing.m_41769_(moved);
                remaining -= moved;
            }
        }

        for (int i = 0; i < slots.length && remaining > 0; i++) {
            if (!slots[i].m_41619_()) {
                continue;
            }

            int limit = Math.min(this.inventory.getSlotLimit(OUTPUT_SLOTS[i]), source.m_41741_());
            int moved = Math.min(remaining, limit);
            ItemStack inserted = source.m_41777_();
            inserted.m_41764_(moved);
            slots[i] = inserted;
            remaining -= moved;
        }

        return remaining == 0;
    }

    protected void addOutputs(List<ItemStack> results) {
        for (ItemStack result : results) {
            this.addOutput(result);
        }
    }

    /**
     * Does the same two-pass placement as simulateAdd, but on the real inventory. Any amount left
     * over after the third slot is dropped without notice, so callers should check space with
     * canAddOutputs first. It writes with setStackInSlot instead of insertItem, because
     * CentrifugeInventory.isItemValid rejects the output slots.
     */
    protected void addOutput(ItemStack source) {
        if (source.m_41619_()) {
            return;
        }

        int remaining = source.m_41613_();
        for (int slot : OUTPUT_SLOTS) {
            if (remaining <= 0) {
                return;
            }

            ItemStack existing = this.inventory.getStackInSlot(slot);
            if (existing.m_41619_() || !ItemStack.m_150942_(existing, source)) {
                continue;
            }

            int limit = Math.min(this.inventory.getSlotLimit(slot), existing.m_41741_());
            int moved = Math.min(remaining, Math.max(0, limit - existing.m_41613_()));
            if (moved > 0) {
                // The existing stack is copied, grown and written back through setStackInSlot, so
                // the handler's change notification fires.
                ItemStack updated = existing.m_41777_();
                updated.m_41769_(moved);
                this.inventory.setStackInSlot(slot, updated);
                remaining -= moved;
            }
        }

        for (int slot : OUTPUT_SLOTS) {
            if (remaining <= 0) {
                return;
            }
            if (!this.inventory.getStackInSlot(slot).m_41619_()) {
                continue;
            }

            int limit = Math.min(this.inventory.getSlotLimit(slot), source.m_41741_());
            int moved = Math.min(remaining, limit);
            ItemStack inserted = source.m_41777_();
            inserted.m_41764_(moved);
            this.inventory.setStackInSlot(slot, inserted);
            remaining -= moved;
        }
    }

    protected static List<ItemStack> copyStacks(List<ItemStack> source) {
        List<ItemStack> copy = new ArrayList<>(source.size());
        for (ItemStack stack : source) {
            copy.add(stack.m_41777_());
        }
        return copy;
    }

    protected boolean hasRedstoneInput() {
        Level level = this.m_58904_();
        // True when the upgrade slot's interpretation of the level's value at this position is
        // positive; with no level it is false.
        return level != null && this.upgradeSlot.getRedstoneInput(level.m_277086_(this.m_58899_())) > 0;
    }

    /**
     * Upgrade contents changed: recompute every derived rate and mark the block entity as changed.
     */
    protected void onUpgradeChanged() {
        this.setOverclockRates();
        this.m_6596_();
    }

    protected void setOverclockRates() {
        // Keeps the fraction of the current cycle that is done, so that changing the upgrades
        // rescales progress instead of resetting it. Example: 250 of 500 is 0.5, so with a new
        // length of 1000, progress becomes floor(500 + 0.1) = 500.
        double previousProgress = this.operationLength > 0 ? (double) (this.progress & 65535) / (double) this.operationLength : 0.0D;
        // Time to process 64 operations. With no extra time and a multiplier of 1.0 this is 500 *
        // 64 = 32000, so operationsPerTick = ceil(64 / 32000) = 1 and operationLength =
        // round(32000 * 1 / 64) = 500. With a multiplier of 0.001 it is 32, so operationsPerTick =
        // 2 and operationLength = round(32 * 2 / 64) = 1.
        double stackOperationLength = ((double) DEFAULT_OPERATION_LENGTH + this.upgradeSlot.extraProcessTime)
                * 64.0D
                * this.upgradeSlot.processTimeMultiplier;
        this.operationsPerTick = (int) Math.min(Math.ceil(64.0D / stackOperationLength), Integer.MAX_VALUE);
        this.operationLength = (int) Math.round(stackOperationLength * this.operationsPerTick / 64.0D);
        if (this.operationLength < 1) {
            this.operationLength = 1;
        }

        this.energyConsume = applyModifier(DEFAULT_ENERGY_CONSUME, this.upgradeSlot.extraEnergyDemand,
                this.upgradeSlot.energyDemandMultiplier);
        int tier = applyModifier(DEFAULT_TIER, this.upgradeSlot.extraTier, 1.0D);
        // The capacity adds room for one full cycle's energy, operationLength * energyConsume,
        // with saturating arithmetic. Example with no extra storage and a multiplier of 1.0: 24000
        // + 500 * 48 = 48000.
        int capacity = applyModifier(
                DEFAULT_ENERGY_STORAGE,
                InvSlotUpgrade.saturatedAdd(this.upgradeSlot.extraEnergyStorage,
                        InvSlotUpgrade.saturatedMultiply(this.operationLength, this.energyConsume)),
                this.upgradeSlot.energyStorageMultiplier
        );
        this.progress = (short) (int) Math.floor(previousProgress * this.operationLength + 0.1D);

        this.configuredEnergyCapacity = Math.max(0, capacity);
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        // The buffer is resized, and the energy net refreshed, only when the value actually
        // differs.
        if (Double.compare(buffer.getCapacity(), this.configuredEnergyCapacity) != 0) {
            buffer.setCapacityPreservingEnergy(this.configuredEnergyCapacity);
        }
        if (this.getEnergyComponent().getSinkTier() != tier) {
            this.getEnergyComponent().setSinkTier(tier);
            this.refreshEnergyNet();
        }
    }

    /**
     * Brings the buffer's physical capacity back to configuredEnergyCapacity after dischargeItem
     * has temporarily raised it.
     */
    protected void shrinkPhysicalCapacity() {
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        if (Double.compare(buffer.getCapacity(), this.configuredEnergyCapacity) != 0) {
            buffer.setCapacityPreservingEnergy(this.configuredEnergyCapacity);
        }
    }

    protected boolean dischargeItem() {
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        // Draws from the item only when at least one unit of room is free below the configured
        // capacity.
        double demanded = this.configuredEnergyCapacity - buffer.getEnergy();
        if (demanded < 1.0D) {
            return false;
        }

        ItemStack stack = this.inventory.getStackInSlot(DISCHARGE_SLOT);
        if (stack.m_41619_()) {
            return false;
        }

        int machineTier = this.getEnergyComponent().getSinkTier();
        // Items without a Powered tier fall back to the machine's own tier, so they pass this
        // check. Items with a higher tier skip extraction but can still be used up as consumables
        // further down.
        if (getEnergyTier(stack, machineTier) <= machineTier) {
            IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
            if (storage != null && storage.canExtract()) {
                // Requests the whole missing amount, capped at Integer.MAX_VALUE, and adds
                // whatever the item actually gives.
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

        // A consumed item always gives its full value. Example: configured 48000 with 47000 stored
        // and energium dust worth 16000 raises the capacity to 63000 so that nothing is lost.
        // Later useEnergy calls and shrinkPhysicalCapacity restore the configured capacity.
        double targetEnergy = buffer.getEnergy() + consumableEnergy;
        if (targetEnergy > buffer.getCapacity()) {
            buffer.setCapacity(targetEnergy);
        }

        // Takes one item away and writes the slot back so the inventory registers the change.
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
     * Fixed energy values for single-use items; 0 means the item cannot be used up, and both
     * dischargeItem and the discharge slot's isItemValid rely on that.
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
     * Writes the block state only if it has the ACTIVE property and its value differs, sending the
     * update to clients only.
     */
    protected void updateActiveState(boolean active) {
        Level level = this.m_58904_();
        if (level == null) {
            return;
        }
        BlockState state = this.m_58900_();
        if (state.m_61138_(CentrifugeBlock.ACTIVE) && state.m_61143_(CentrifugeBlock.ACTIVE) != active) {
            level.m_7731_(this.m_58899_(), state.m_61124_(CentrifugeBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
        }
    }

    protected Direction getFacingDirection() {
        BlockState state = this.m_58900_();
        // Falls back to NORTH when the state has no FACING property.
        return state.m_61138_(CentrifugeBlock.FACING) ? state.m_61143_(CentrifugeBlock.FACING) : Direction.NORTH;
    }

    /**
     * Drops the stacks from both inventories at the block position and clears each slot so nothing
     * can be dropped twice.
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

    public Component m_5446_() {
        return Component.m_237115_("ic2.Centrifuge.gui.name");
    }

    @Nullable
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new CentrifugeMu(containerId, playerInventory, this);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        // The capacity is lifted to Integer.MAX_VALUE before super reads the tag, so whatever
        // super puts back into the buffer is not limited by a capacity that does not yet reflect
        // the loaded upgrades.
        this.getEnergyComponent().getBuffer().setCapacity(Integer.MAX_VALUE);
        super.m_142466_(tag);
        this.heat = tag.m_128448_(HEAT_TAG);
        if (tag.m_128425_(INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            this.inventory.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
        }
        if (tag.m_128425_(UPGRADE_INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            this.upgradeSlot.deserializeNBT(tag.m_128469_(UPGRADE_INVENTORY_TAG));
        }
        // setOverclockRates runs after the upgrades are loaded, which restores the configured
        // capacity. progress is read afterwards, so the saved value replaces the rescaled one.
        this.setOverclockRates();
        this.progress = tag.m_128448_(PROGRESS_TAG);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128376_(PROGRESS_TAG, this.progress);
        tag.m_128376_(HEAT_TAG, this.heat);
        tag.m_128365_(INVENTORY_TAG, this.inventory.serializeNBT());
        tag.m_128365_(UPGRADE_INVENTORY_TAG, this.upgradeSlot.serializeNBT());
    }

    @Override
    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        // The automation handler is offered for every side, including a null side.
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
        // A new LazyOptional is needed because invalidateCaps invalidated the previous one.
        this.itemCapability = LazyOptional.of(() -> this.automationInventory);
    }

    @Override
    public double getEnergy() {
        return this.getEnergyComponent().getBuffer().getEnergy();
    }

    @Override
    public boolean useEnergy(double amount) {
        // After each successful draw, the buffer is brought back to the configured capacity.
        boolean result = this.getEnergyComponent().getBuffer().useEnergy(amount);
        if (result) {
            this.shrinkPhysicalCapacity();
        }
        return result;
    }

    @Override
    public Set<UpgradableProperty> getUpgradableProperties() {
        return EnumSet.of(UpgradableProperty.Processing, UpgradableProperty.RedstoneSensitive,
                UpgradableProperty.Transformer, UpgradableProperty.EnergyStorage,
                UpgradableProperty.ItemConsuming, UpgradableProperty.ItemProducing);
    }

    @Override
    public boolean wrenchCanSetFacing(Player player, int side) {
        // The wrench cannot change the facing; setFacing still changes it when called directly.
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
        // The write happens only when FACING exists and changes, with a full block update and the
        // entity marked as changed.
        if (state.m_61138_(CentrifugeBlock.FACING) && state.m_61143_(CentrifugeBlock.FACING) != direction) {
            level.m_7731_(this.m_58899_(), state.m_61124_(CentrifugeBlock.FACING, direction), Block.UPDATE_ALL);
            this.m_6596_();
        }
    }

    @Override
    public boolean wrenchCanRemove(Player player) {
        return true;
    }

    @Override
    public float getWrenchDropRate() {
        return 0.8F;
    }

    @Override
    public ItemStack getWrenchDrop(Player player) {
        return new ItemStack(IC2Registries.THERMAL_CENTRIFUGE_ITEM.get());
    }

    /**
     * Computes (base + extra) * multiplier, rounded and capped at Integer.MAX_VALUE. Example: 48
     * with extra 0 and multiplier 1.5 gives 72.
     */
    protected static int applyModifier(int base, int extra, double multiplier) {
        double result = Math.round(((double) base + extra) * multiplier);
        if (result > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) result;
    }

    /**
     * One ready recipe run: its own copies of the result stacks, how many input items it uses, and
     * the heat it needs.
     */
    protected static class ProcessOperation {
        protected List<ItemStack> results;
        protected int inputCount;
        protected int heatRequired;

        protected ProcessOperation(List<ItemStack> results, int inputCount, int heatRequired) {
            this.results = results;
            this.inputCount = inputCount;
            this.heatRequired = heatRequired;
        }
    }

    protected class CentrifugeInventory extends ItemStackHandler {
        protected CentrifugeInventory() {
            super(INVENTORY_SIZE);
        }

        /**
         * Only the input and discharge slots accept insertion, so outputs can be filled only
         * through setStackInSlot.
         */
        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            if (slot == INPUT_SLOT) {
                return acceptsRecipeInput(stack);
            }
            if (slot == DISCHARGE_SLOT) {
                // Consumable items are accepted whatever their tier. Other items must be at or
                // below the machine's tier and able to give some energy right now, checked by a
                // simulated extraction.
                if (getConsumableEnergyValue(stack) > 0) {
                    return true;
                }

                int tier = CentrifugeBE.this.getEnergyComponent().getSinkTier();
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
            CentrifugeBE.this.m_6596_();
        }
    }

    /**
     * Exposes four slots: 0 is the input, which only accepts insertion; 1 to 3 are the outputs,
     * which only allow extraction. The discharge slot is never exposed.
     */
    protected class MachineItemHandler implements IItemHandler {
        private static final int EXTERNAL_INPUT_SLOT = 0;
        private static final int EXTERNAL_OUTPUT_A_SLOT = 1;
        private static final int EXTERNAL_OUTPUT_B_SLOT = 2;
        private static final int EXTERNAL_OUTPUT_C_SLOT = 3;

        @Override
        public int getSlots() {
            return 4;
        }

        @Override
        @NotNull
        public ItemStack getStackInSlot(int slot) {
            return CentrifugeBE.this.inventory.getStackInSlot(this.toInternalSlot(slot));
        }

        @Override
        @NotNull
        public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            if (slot != EXTERNAL_INPUT_SLOT) {
                return stack;
            }
            return CentrifugeBE.this.inventory.insertItem(INPUT_SLOT, stack, simulate);
        }

        @Override
        @NotNull
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            if (slot < EXTERNAL_OUTPUT_A_SLOT || slot > EXTERNAL_OUTPUT_C_SLOT) {
                return ItemStack.f_41583_;
            }
            return CentrifugeBE.this.inventory.extractItem(this.toInternalSlot(slot), amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            return CentrifugeBE.this.inventory.getSlotLimit(this.toInternalSlot(slot));
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return slot == EXTERNAL_INPUT_SLOT && CentrifugeBE.this.inventory.isItemValid(INPUT_SLOT, stack);
        }

        protected int toInternalSlot(int slot) {
            return switch (slot) {
                case EXTERNAL_INPUT_SLOT -> INPUT_SLOT;
                case EXTERNAL_OUTPUT_A_SLOT -> OUTPUT_A_SLOT;
                case EXTERNAL_OUTPUT_B_SLOT -> OUTPUT_B_SLOT;
                case EXTERNAL_OUTPUT_C_SLOT -> OUTPUT_C_SLOT;
                // Indices outside 0 to 3 map to the input slot, so reads and slot limits for them
                // report the input stack.
                default -> INPUT_SLOT;
            };
        }
    }
}

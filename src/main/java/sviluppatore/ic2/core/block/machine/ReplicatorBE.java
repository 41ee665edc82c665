/*
 * Runs a UU-matter replicator as a block entity driven by serverTick. Each tick it draws energy
 * from the discharge slot, empties UU containers into a fill-only tank and lets upgrades tick. It
 * then works on the pattern chosen from neighbouring pattern stores and sets the block's ACTIVE
 * property to match. Menu events reach applyNetworkEvent, which steps through patterns or changes
 * the mode. Upgrade changes feed back into tier and buffer capacity through applyUpgradeState,
 * while automation sees a restricted view of the same inventory and tank.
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
import net.minecraftforge.fluids.FluidActionResult;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fluids.capability.IFluidHandler;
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
import sviluppatore.ic2.core.recipe.IPatternStore;
import sviluppatore.ic2.core.upgrade.IUpgradableBlock;
import sviluppatore.ic2.core.upgrade.MachineUpgrade;
import sviluppatore.ic2.core.upgrade.UpgradableProperty;
import sviluppatore.ic2.core.util.Stacks;
import sviluppatore.ic2.core.uu.UU;

/**
 * Makes copies of a stored pattern from UU-matter. The patterns come from the pattern stores
 * next to the replicator; one is selected with the previous/next buttons. While running, each
 * tick turns UU_PER_TICK mB of UU-matter from the tank into progress for ENERGY_PER_MB EU; once
 * the processed UU reaches the pattern's UU value, one copy goes to the output. SINGLE stops
 * after one copy, CONTINUOUS goes on.
 */
public class ReplicatorBE extends EnergyBE implements MenuProvider, IWrenchable, IUpgradableBlock {
    /**
     * These slot indices are shared by ReplicatorInventory, AutomationInventory and the drop code;
     * INVENTORY_SIZE must stay one past the highest.
     */
    public static final int DISCHARGE_SLOT = 0;
    public static final int CONTAINER_INPUT_SLOT = 1;
    public static final int CONTAINER_OUTPUT_SLOT = 2;
    public static final int OUTPUT_SLOT = 3;
    public static final int INVENTORY_SIZE = 4;
    public static final int UPGRADE_SLOT_COUNT = 4;
    /**
     * Tank size in mB; drainContainer also passes it as the most a container may pour at once.
     */
    public static final int TANK_CAPACITY = 16_000;
    /**
     * At 1 mB and 100 EU per tick, a pattern worth 0.1 buckets takes 100 ticks and 10,000 EU, the
     * same figure getPatternEu gives.
     */
    public static final int UU_PER_TICK = 1;
    public static final int ENERGY_PER_MB = 100;
    public static final int DEFAULT_TIER = 2;
    public static final int DEFAULT_ENERGY_STORAGE = 20_000;
    /**
     * Event codes handled by applyNetworkEvent; any other code is ignored without marking the
     * entity changed.
     */
    public static final int EVENT_PREVIOUS = 0;
    public static final int EVENT_NEXT = 1;
    public static final int EVENT_STOP = 3;
    public static final int EVENT_SINGLE = 4;
    public static final int EVENT_CONTINUOUS = 5;

    private static final String INVENTORY_TAG = "inventory";
    private static final String UPGRADE_INVENTORY_TAG = "upgrade";
    private static final String TANK_TAG = "fluidTank";
    private static final String MODE_TAG = "mode";
    private static final String UU_PROCESSED_TAG = "uuProcessed";
    private static final String PATTERN_TAG = "pattern";

    /**
     * The order of the constants is what the menu sends as the mode ordinal.
     */
    public enum Mode {
        STOPPED,
        SINGLE,
        CONTINUOUS
    }

    protected ReplicatorInventory inventory = new ReplicatorInventory();
    protected InvSlotUpgrade upgradeSlot = new InvSlotUpgrade(this, UPGRADE_SLOT_COUNT, this::onUpgradeChanged);
    /**
     * The tank accepts only fluid matching UU_MATTER_SOURCE and marks the entity changed on every
     * change, so its contents are saved.
     */
    protected FluidTank fluidTank = new FluidTank(TANK_CAPACITY, stack -> stack.getFluid().m_6212_(IC2Registries.UU_MATTER_SOURCE.get())) {
        @Override
        protected void onContentsChanged() {
            ReplicatorBE.this.m_6596_();
        }
    };
    /**
     * Capabilities hand out these restricted views rather than the raw inventory and tank;
     * reviveCaps rebuilds the LazyOptional wrappers around the same objects.
     */
    protected IItemHandler automationInventory = new AutomationInventory();
    protected IFluidHandler fluidHandler = new FillOnlyFluidHandler();
    protected LazyOptional<IItemHandler> itemCapability = LazyOptional.of(() -> this.automationInventory);
    protected LazyOptional<IFluidHandler> fluidCapability = LazyOptional.of(() -> this.fluidHandler);
    protected Mode mode = Mode.STOPPED;
    /**
     * Holds copies of the neighbours' patterns, rebuilt by refreshInfo; index points into this
     * list whenever it is not empty.
     */
    protected List<ItemStack> patterns = new ArrayList<>();
    protected int index;
    /**
     * The selected pattern is saved with the entity, so it survives a load before the neighbours
     * are read again.
     */
    protected ItemStack pattern = ItemStack.f_41583_;
    /**
     * The UU value of the selected pattern is in buckets, and patternEu is derived from it by
     * getPatternEu; both are zero with no pattern selected.
     */
    protected double patternUu;
    protected double patternEu;
    /** UU (buckets) already put into the current copy. */
    protected double uuProcessed;
    /**
     * False after construction or load, so the first serverTick reads the neighbours.
     */
    protected boolean patternsLoaded;
    /**
     * The capacity the upgrades give. dischargeItem fills up to it, and after a consumable the
     * stored energy may stay above it.
     */
    protected int configuredEnergyCapacity = DEFAULT_ENERGY_STORAGE;

    public ReplicatorBE(BlockPos pos, BlockState state) {
        super(IC2Registries.REPLICATOR_BLOCK_ENTITY.get(), pos, state, DEFAULT_ENERGY_STORAGE, DEFAULT_TIER, 0);
        this.getEnergyComponent().setAccess(EnergyAccess.INPUT);
        // The upgrade slots are still empty here, so this sets the default tier and capacity;
        // onLoad and the tag reader apply it again.
        this.applyUpgradeState();
    }

    /**
     * The EU a copy of a pattern worth uuBuckets needs: ENERGY_PER_MB for each mB.
     */
    public static double getPatternEu(double uuBuckets) {
        // Example: 0.5 buckets is 500 mB, so 500 × 100 = 50,000 EU.
        return uuBuckets * 1000.0D * ENERGY_PER_MB;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        this.applyUpgradeState();
    }

    public void serverTick() {
        // The neighbours are read on the first tick, once they are loaded too.
        if (!this.patternsLoaded) {
            this.patternsLoaded = true;
            this.refreshInfo();
        }

        // Energy and UU are topped up before work, so this tick's supplies can be used at once.
        boolean changed = this.dischargeItem();
        changed |= this.drainContainer();

        // Each upgrade's onTick runs every tick, and an upgrade reporting a change makes the
        // entity count as changed.
        for (int slot = 0; slot < this.upgradeSlot.getSlots(); slot++) {
            ItemStack stack = this.upgradeSlot.getStackInSlot(slot);

            if (!stack.m_41619_() && stack.m_41720_() instanceof MachineUpgrade upgrade && upgrade.onTick(stack, this)) {
                changed = true;
            }
        }

        boolean active = this.work();
        changed |= active;
        // This runs every tick, but the block state is rewritten only when ACTIVE actually flips.
        this.updateActiveState(active);

        // A single mark per tick covers every step that changed something.
        if (changed) {
            this.m_6596_();
        }
    }

    /**
     * One tick of replication. Returns whether UU was processed.
     */
    protected boolean work() {
        // A stopped machine, an empty selection, or a pattern whose UU value is zero, negative,
        // infinite or NaN never runs.
        if (this.mode == Mode.STOPPED || this.pattern.m_41619_() || !Double.isFinite(this.patternUu) || this.patternUu <= 0.0D) {
            return false;
        }

        // Each copy is a single item of the pattern, tag included.
        ItemStack copy = this.pattern.m_41777_();
        copy.m_41764_(1);

        // This is checked before anything is drained, so a full output slot keeps the machine idle
        // without spending UU or energy.
        if (!this.canAddOutput(copy)) {
            return false;
        }

        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        int energy = UU_PER_TICK * ENERGY_PER_MB;

        // The tank and the buffer must both cover a whole tick; otherwise nothing is spent and the
        // tick counts as idle.
        if (this.fluidTank.getFluidAmount() < UU_PER_TICK || buffer.getEnergy() < energy) {
            return false;
        }

        this.fluidTank.drain(UU_PER_TICK, IFluidHandler.FluidAction.EXECUTE);
        buffer.useEnergy(energy);
        // Progress is kept in buckets: each tick adds 0.001, so a 0.1-bucket pattern completes
        // after 100 ticks.
        this.uuProcessed += UU_PER_TICK / 1000.0D;

        // The small epsilon keeps a value such as 0.1 from missing by a rounding error.
        if (this.uuProcessed >= this.patternUu - 1.0E-9D) {
            // Upgrades may change or add to the results list in onProcessEnd before anything
            // reaches the output.
            List<ItemStack> results = new ArrayList<>();
            results.add(copy);

            for (int slot = 0; slot < this.upgradeSlot.getSlots(); slot++) {
                ItemStack stack = this.upgradeSlot.getStackInSlot(slot);

                if (!stack.m_41619_() && stack.m_41720_() instanceof MachineUpgrade upgrade) {
                    upgrade.onProcessEnd(stack, this, results);
                }
            }

            for (ItemStack result : results) {
                this.addOutput(result);
            }

            // Progress resets after each copy; in CONTINUOUS mode the next copy starts on the
            // following tick.
            this.uuProcessed = 0.0D;

            if (this.mode == Mode.SINGLE) {
                this.mode = Mode.STOPPED;
            }
        }

        // True whenever UU was drained this tick, whether or not a copy was finished; serverTick
        // uses it for ACTIVE.
        return true;
    }

    public void applyNetworkEvent(int event) {
        switch (event) {
            case EVENT_PREVIOUS, EVENT_NEXT -> {
                // Reading the neighbours first resets index to the current pattern's position, so
                // the step starts from there.
                this.refreshInfo();

                if (!this.patterns.isEmpty()) {
                    int size = this.patterns.size();
                    // Adding size - 1 steps back without a negative remainder: with 3 patterns,
                    // previous from 0 gives (0 + 2) % 3 = 2, and next from 2 gives 0.
                    this.index = (this.index + (event == EVENT_NEXT ? 1 : size - 1)) % size;
                    this.selectPattern();
                }
            }
            // Mode changes keep uuProcessed, so stopping and restarting goes on with the same
            // copy.
            case EVENT_STOP -> this.mode = Mode.STOPPED;
            case EVENT_SINGLE -> this.mode = Mode.SINGLE;
            case EVENT_CONTINUOUS -> this.mode = Mode.CONTINUOUS;
            default -> {
                return;
            }
        }

        this.m_6596_();
    }

    /**
     * Reads the patterns again from the adjacent pattern stores, keeping the selected pattern if it
     * is still there.
     */
    public void refreshInfo() {
        Level level = this.m_58904_();
        ItemStack selected = this.pattern;
        this.patterns = new ArrayList<>();

        if (level != null) {
            // Neighbours are scanned in Direction.values() order, and each store's patterns are
            // copied in its own order; the same pattern may appear more than once.
            for (Direction direction : Direction.values()) {
                if (level.m_7702_(this.m_58899_().m_121945_(direction)) instanceof IPatternStore store) {
                    for (ItemStack stored : store.getPatterns()) {
                        this.patterns.add(stored.m_41777_());
                    }
                }
            }
        }

        // If the old pattern is not found, the selection falls back to the first entry; among
        // several equal entries the last one wins.
        this.index = 0;

        for (int i = 0; i < this.patterns.size(); i++) {
            if (Stacks.isStackEqual(this.patterns.get(i), selected)) {
                this.index = i;
            }
        }

        // With no level or no neighbouring stores, the list is empty and the selection becomes the
        // empty stack.
        this.selectPattern();
    }

    /**
     * Makes the pattern at index the current one; progress on another pattern is dropped.
     */
    protected void selectPattern() {
        ItemStack next = this.patterns.isEmpty() ? ItemStack.f_41583_ : this.patterns.get(this.index);

        // Progress survives a refresh that finds the same pattern again, but switching to another
        // pattern, or to none, restarts it.
        if (!Stacks.isStackEqual(next, this.pattern)) {
            this.uuProcessed = 0.0D;
        }

        this.pattern = next;
        // UU.instance.getInBuckets supplies the value; work() refuses values that are not finite
        // or not above zero.
        this.patternUu = next.m_41619_() ? 0.0D : UU.instance.getInBuckets(next);
        this.patternEu = getPatternEu(this.patternUu);
    }

    public ItemStack getPattern() {
        // Callers get a copy, so they cannot alter the selected pattern.
        return this.pattern.m_41777_();
    }

    public Mode getMode() {
        return this.mode;
    }

    public ItemStackHandler getInventory() {
        return this.inventory;
    }

    public InvSlotUpgrade getUpgradeSlot() {
        return this.upgradeSlot;
    }

    public int getConfiguredEnergyCapacity() {
        return this.configuredEnergyCapacity;
    }

    public int getFluidAmount() {
        return this.fluidTank.getFluidAmount();
    }

    public double getUuProcessed() {
        return this.uuProcessed;
    }

    public double getPatternUu() {
        return this.patternUu;
    }

    public double getPatternEu() {
        return this.patternEu;
    }

    /**
     * Empties the container in slot 1 into the tank; the empty container goes to slot 2, a
     * container that still holds fluid stays.
     */
    protected boolean drainContainer() {
        ItemStack input = this.inventory.getStackInSlot(CONTAINER_INPUT_SLOT);

        if (input.m_41619_()) {
            return false;
        }

        // One container is handled per call, so both the simulation and the real transfer use a
        // single-item copy.
        ItemStack single = input.m_41777_();
        single.m_41764_(1);
        // The transfer is simulated first, so nothing is poured when the resulting container could
        // not be stored.
        FluidActionResult simulated = FluidUtil.tryEmptyContainer(single, this.fluidTank, TANK_CAPACITY, null, false);

        if (!simulated.isSuccess()) {
            return false;
        }

        // A result that still holds fluid means the container was only partly emptied, for example
        // into a nearly full tank.
        boolean partial = FluidUtil.getFluidContained(simulated.getResult()).filter(stack -> !stack.isEmpty()).isPresent();

        // A partly emptied container replaces the input stack, which works only when that stack is
        // one item. A fully emptied one must fit in slot 2 beside what is already there.
        if (partial ? input.m_41613_() > 1 : !this.fits(CONTAINER_OUTPUT_SLOT, simulated.getResult())) {
            return false;
        }

        // The real transfer repeats the simulated one; if it fails, nothing has moved.
        FluidActionResult result = FluidUtil.tryEmptyContainer(single, this.fluidTank, TANK_CAPACITY, null, true);

        if (!result.isSuccess()) {
            return false;
        }

        if (partial) {
            this.inventory.setStackInSlot(CONTAINER_INPUT_SLOT, result.getResult());
        } else {
            this.inventory.extractItem(CONTAINER_INPUT_SLOT, 1, false);
            this.merge(CONTAINER_OUTPUT_SLOT, result.getResult());
        }

        return true;
    }

    protected boolean canAddOutput(ItemStack stack) {
        return this.fits(OUTPUT_SLOT, stack);
    }

    protected void addOutput(ItemStack stack) {
        if (this.fits(OUTPUT_SLOT, stack)) {
            this.merge(OUTPUT_SLOT, stack);
        }
    }

    protected boolean fits(int slot, ItemStack stack) {
        ItemStack existing = this.inventory.getStackInSlot(slot);

        // An empty stack always fits, and so does anything going into an empty slot.
        if (stack.m_41619_() || existing.m_41619_()) {
            return true;
        }

        // Otherwise items and tags must match and the sum must stay within the existing stack's
        // maximum: 60 + 4 fits a 64-stack, but 61 + 4 does not.
        return ItemStack.m_150942_(existing, stack) && existing.m_41613_() + stack.m_41613_() <= existing.m_41741_();
    }

    protected void merge(int slot, ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }

        ItemStack existing = this.inventory.getStackInSlot(slot);
        // Both branches work on copies, so the caller's stack is never shared with the slot.
        ItemStack merged = existing.m_41619_() ? stack.m_41777_() : existing.m_41777_();

        if (!existing.m_41619_()) {
            merged.m_41769_(stack.m_41613_());
        }

        // setStackInSlot, because the output slots refuse insertItem.
        this.inventory.setStackInSlot(slot, merged);
    }

    protected boolean dischargeItem() {
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        // This is the energy missing up to the configured capacity; below 1 EU nothing happens and
        // the slot keeps its item.
        double demanded = this.configuredEnergyCapacity - buffer.getEnergy();
        ItemStack stack = this.inventory.getStackInSlot(DISCHARGE_SLOT);

        if (demanded < 1.0D || stack.m_41619_()) {
            return false;
        }

        int machineTier = this.getEnergyComponent().getSinkTier();

        // Items that are not Powered count as the machine's own tier.
        if (getEnergyTier(stack, machineTier) <= machineTier) {
            IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);

            if (storage != null && storage.canExtract()) {
                // The item gives at most what is missing, capped at Integer.MAX_VALUE for the int
                // argument of extractEnergy.
                int extracted = storage.extractEnergy(demanded >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) demanded, false);

                if (extracted > 0) {
                    buffer.addEnergy(extracted);
                    return true;
                }
            }
        }

        // This is also reached when a capability item gave nothing; only the three consumables
        // below have a value.
        int consumableEnergy = getConsumableEnergyValue(stack);

        if (consumableEnergy <= 0) {
            return false;
        }

        // The whole value of the item is stored: the buffer may hold more than its capacity
        // until that is used up.
        this.inventory.extractItem(DISCHARGE_SLOT, 1, false);
        // Example: with capacity 20,000, 19,500 stored and an item worth 16,000, the capacity is
        // first raised to 35,500 so the whole 16,000 is added, then set back to 20,000.
        buffer.setCapacity(Math.max(buffer.getCapacity(), buffer.getEnergy() + consumableEnergy));
        buffer.addEnergy(consumableEnergy);
        buffer.setCapacityPreservingEnergy(this.configuredEnergyCapacity);
        return true;
    }

    /**
     * Returns the energy a consumed item adds; 0 marks a non-consumable, and both isItemValid and
     * dischargeItem rely on that.
     */
    protected static int getConsumableEnergyValue(ItemStack stack) {
        if (stack.m_150930_(IC2Registries.SINGLE_USE_BATTERY.get())) {
            return 1_200;
        }

        if (stack.m_150930_(Items.f_42451_)) {
            return 800;
        }

        return stack.m_150930_(IC2Registries.ENERGIUM_DUST.get()) ? 16_000 : 0;
    }

    protected static int getEnergyTier(ItemStack stack, int fallbackTier) {
        // Items that are not Powered take the fallback tier, so they pass any tier check made
        // against that same tier.
        return stack.m_41720_() instanceof Powered item ? item.getEnergyTier(stack) : fallbackTier;
    }

    /**
     * The upgrade slot calls this when its contents change, so new upgrades take effect at once
     * and are saved.
     */
    protected void onUpgradeChanged() {
        this.applyUpgradeState();
        this.m_6596_();
    }

    /**
     * Transformer upgrades raise the tier, energy storage upgrades the capacity.
     */
    protected void applyUpgradeState() {
        int tier = InvSlotUpgrade.saturatedAdd(DEFAULT_TIER, this.upgradeSlot.extraTier);
        // Example: 10,000 extra storage and a multiplier of 1.5 give round(30,000 × 1.5) = 45,000
        // EU; the result is clamped to 0 … Integer.MAX_VALUE before the int cast.
        double capacity = Math.round((DEFAULT_ENERGY_STORAGE + (double) this.upgradeSlot.extraEnergyStorage) * this.upgradeSlot.energyStorageMultiplier);
        this.configuredEnergyCapacity = (int) Math.max(0.0D, Math.min(Integer.MAX_VALUE, capacity));
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();

        // Each setting is applied only when it differs, and the energy net is refreshed only when
        // the tier actually changed.
        if (buffer.getCapacity() != this.configuredEnergyCapacity) {
            buffer.setCapacityPreservingEnergy(this.configuredEnergyCapacity);
        }

        if (this.getEnergyComponent().getSinkTier() != tier) {
            this.getEnergyComponent().setSinkTier(tier);
            this.refreshEnergyNet();
        }
    }

    protected void updateActiveState(boolean active) {
        Level level = this.m_58904_();
        BlockState state = this.m_58900_();

        // Without the ACTIVE property nothing is written; otherwise only an actual change is
        // written, with only clients notified.
        if (level != null && state.m_61138_(ReplicatorBlock.ACTIVE) && state.m_61143_(ReplicatorBlock.ACTIVE) != active) {
            level.m_7731_(this.m_58899_(), state.m_61124_(ReplicatorBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
        }
    }

    public void dropInventory(Level level) {
        // The machine slots and then the upgrade slots drop at the block position.
        for (ItemStackHandler handler : List.of(this.inventory, this.upgradeSlot)) {
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack stack = handler.getStackInSlot(slot);

                if (!stack.m_41619_()) {
                    Containers.m_18992_(level, this.m_58899_().m_123341_(), this.m_58899_().m_123342_(), this.m_58899_().m_123343_(), stack);
                    // Cleared so that a second call drops nothing.
                    handler.setStackInSlot(slot, ItemStack.f_41583_);
                }
            }
        }
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("ic2.Replicator.gui.name");
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new ReplicatorMu(containerId, playerInventory, this);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        // Opened up so the saved energy is not clipped before the upgrades are back.
        this.getEnergyComponent().getBuffer().setCapacity(Integer.MAX_VALUE);
        super.m_142466_(tag);
        int mode = tag.m_128451_(MODE_TAG);
        // An ordinal outside the enum, as from a damaged tag, falls back to STOPPED.
        this.mode = mode >= 0 && mode < Mode.values().length ? Mode.values()[mode] : Mode.STOPPED;
        this.uuProcessed = tag.m_128459_(UU_PROCESSED_TAG);
        // The selected pattern is kept so refreshInfo finds it again among the neighbours' ones.
        this.pattern = tag.m_128425_(PATTERN_TAG, Tag.TAG_COMPOUND) ? ItemStack.m_41712_(tag.m_128469_(PATTERN_TAG)) : ItemStack.f_41583_;
        this.fluidTank.readFromNBT(tag.m_128469_(TANK_TAG));

        if (tag.m_128425_(INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            this.inventory.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
        }

        if (tag.m_128425_(UPGRADE_INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            this.upgradeSlot.deserializeNBT(tag.m_128469_(UPGRADE_INVENTORY_TAG));
        }

        // Applied after the upgrade slots are read, which also brings the opened-up capacity back
        // to the configured one.
        this.applyUpgradeState();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // The mode is saved by ordinal, so the enum's order is part of the saved format too.
        tag.m_128405_(MODE_TAG, this.mode.ordinal());
        tag.m_128347_(UU_PROCESSED_TAG, this.uuProcessed);
        tag.m_128365_(PATTERN_TAG, this.pattern.m_41739_(new CompoundTag()));
        tag.m_128365_(TANK_TAG, this.fluidTank.writeToNBT(new CompoundTag()));
        tag.m_128365_(INVENTORY_TAG, this.inventory.serializeNBT());
        tag.m_128365_(UPGRADE_INVENTORY_TAG, this.upgradeSlot.serializeNBT());
    }

    @NotNull
    @Override
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        // The same two handlers are returned for every side, including a null side; other
        // capabilities go to the base class.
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
        // An invalidated LazyOptional stays invalid, so new ones are built around the same
        // handlers.
        this.itemCapability = LazyOptional.of(() -> this.automationInventory);
        this.fluidCapability = LazyOptional.of(() -> this.fluidHandler);
    }

    @Override
    public double getEnergy() {
        return this.getEnergyComponent().getBuffer().getEnergy();
    }

    @Override
    public boolean useEnergy(double amount) {
        return this.getEnergyComponent().getBuffer().useEnergy(amount);
    }

    @Override
    public Set<UpgradableProperty> getUpgradableProperties() {
        return EnumSet.of(UpgradableProperty.Transformer, UpgradableProperty.EnergyStorage, UpgradableProperty.ItemProducing, UpgradableProperty.FluidConsuming);
    }

    @Override
    public boolean wrenchCanSetFacing(Player player, int side) {
        // The wrench may remove the machine but never turn it; setFacing itself still accepts
        // calls.
        return false;
    }

    @Override
    public short getFacing() {
        BlockState state = this.m_58900_();
        // States without FACING report NORTH.
        return (short) (state.m_61138_(ReplicatorBlock.FACING) ? state.m_61143_(ReplicatorBlock.FACING) : Direction.NORTH).m_122411_();
    }

    @Override
    public void setFacing(short side) {
        Direction direction = Direction.m_122376_(side);
        Level level = this.m_58904_();
        BlockState state = this.m_58900_();

        // A write happens only with a level, a direction that passes the axis test, a FACING
        // property and an actual change.
        if (level != null && direction.m_122434_().m_122479_() && state.m_61138_(ReplicatorBlock.FACING) && state.m_61143_(ReplicatorBlock.FACING) != direction) {
            level.m_7731_(this.m_58899_(), state.m_61124_(ReplicatorBlock.FACING, direction), Block.UPDATE_ALL);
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
        // The drop is a plain replicator item carrying no tag.
        return new ItemStack(IC2Registries.REPLICATOR.get());
    }

    /**
     * Slot 0 takes energy items and consumables, slot 1 containers holding UU-matter; the output
     * slots take nothing through insertItem.
     */
    protected class ReplicatorInventory extends ItemStackHandler {
        protected ReplicatorInventory() {
            super(INVENTORY_SIZE);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return switch (slot) {
                // Slot 0 takes a consumable, or an item within the machine's tier whose energy
                // capability yields something in a simulated full extraction.
                case DISCHARGE_SLOT -> getConsumableEnergyValue(stack) > 0
                        || getEnergyTier(stack, ReplicatorBE.this.getEnergyComponent().getSinkTier()) <= ReplicatorBE.this.getEnergyComponent().getSinkTier()
                        && stack.getCapability(ForgeCapabilities.ENERGY).resolve().map(storage -> storage.extractEnergy(Integer.MAX_VALUE, true) > 0).orElse(false);
                case CONTAINER_INPUT_SLOT -> FluidUtil.getFluidContained(stack).filter(fluid -> fluid.getFluid().m_6212_(IC2Registries.UU_MATTER_SOURCE.get())).isPresent();
                default -> false;
            };
        }

        @Override
        protected void onContentsChanged(int slot) {
            // Every slot change marks the entity changed, so the inventory is saved.
            ReplicatorBE.this.m_6596_();
        }
    }

    /**
     * Automation on every side: UU containers go in, emptied containers and copies come out.
     */
    protected class AutomationInventory implements IItemHandler {
        @Override
        public int getSlots() {
            return INVENTORY_SIZE;
        }

        @Override
        @NotNull
        public ItemStack getStackInSlot(int slot) {
            return ReplicatorBE.this.inventory.getStackInSlot(slot);
        }

        @Override
        @NotNull
        public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            // Anything offered to another slot comes back unchanged, so automation cannot fill the
            // discharge or output slots.
            return slot == CONTAINER_INPUT_SLOT ? ReplicatorBE.this.inventory.insertItem(slot, stack, simulate) : stack;
        }

        @Override
        @NotNull
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Extraction works only from the two output slots; the discharge and input slots give
            // nothing.
            return slot == CONTAINER_OUTPUT_SLOT || slot == OUTPUT_SLOT ? ReplicatorBE.this.inventory.extractItem(slot, amount, simulate) : ItemStack.f_41583_;
        }

        @Override
        public int getSlotLimit(int slot) {
            return ReplicatorBE.this.inventory.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            // Validity is reported only for slot 1, matching what insertItem accepts.
            return slot == CONTAINER_INPUT_SLOT && ReplicatorBE.this.inventory.isItemValid(slot, stack);
        }
    }

    /**
     * The tank as seen from outside: UU-matter can be filled in, nothing drained.
     */
    protected class FillOnlyFluidHandler implements IFluidHandler {
        @Override
        public int getTanks() {
            return 1;
        }

        @Override
        @NotNull
        public FluidStack getFluidInTank(int tank) {
            // Callers get a copy of the stored fluid, so they cannot change the tank through it.
            return ReplicatorBE.this.fluidTank.getFluid().copy();
        }

        @Override
        public int getTankCapacity(int tank) {
            return TANK_CAPACITY;
        }

        @Override
        public boolean isFluidValid(int tank, @NotNull FluidStack stack) {
            return ReplicatorBE.this.fluidTank.isFluidValid(stack);
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            // Filling goes through the tank's own filter, so only UU-matter is accepted.
            return ReplicatorBE.this.fluidTank.fill(resource, action);
        }

        @Override
        @NotNull
        public FluidStack drain(FluidStack resource, FluidAction action) {
            // Both drain forms return empty, so nothing can be drawn out of the tank from outside.
            return FluidStack.EMPTY;
        }

        @Override
        @NotNull
        public FluidStack drain(int maxDrain, FluidAction action) {
            return FluidStack.EMPTY;
        }
    }
}

/*
 * Runs a scanner block entity that turns one item into a stored pattern. Each server tick does
 * three things in order. First, dischargeItem pulls energy from slot 0. Then work advances the
 * scan and updates the shared state, progress and pattern fields. Last, updateActiveState mirrors
 * the result into the block's ACTIVE property. When progress reaches SCAN_LENGTH the scan freezes
 * until applyNetworkEvent stores or discards it, and both paths end in reset. Saving keeps
 * progress, the state ordinal, the pattern and the inventory; loading works the UU and EU values
 * out again from the pattern.
 */
package sviluppatore.ic2.core.block.machine;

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
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.block.EnergyBE;
import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.energy.EnergyAccess;
import sviluppatore.ic2.core.energy.EnergyBuffer;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.CrystalMemory;
import sviluppatore.ic2.core.item.Powered;
import sviluppatore.ic2.core.recipe.IPatternStore;
import sviluppatore.ic2.core.util.Stacks;
import sviluppatore.ic2.core.uu.UU;

/**
 * Scans the item in its scan slot into a pattern. A scan takes SCAN_LENGTH ticks at
 * ENERGY_CONSUME EU each and needs somewhere to put the pattern: an adjacent pattern store or a
 * crystal memory in the memory slot. A finished scan waits for the player: button 1 stores it
 * (into every adjacent pattern store and the crystal memory), button 0 discards it. Items without
 * a UU value cannot be scanned.
 */
public class ScannerBE extends EnergyBE implements MenuProvider, IWrenchable {
    /**
     * Slot indices shared by work, dischargeItem and ScannerInventory; INVENTORY_SIZE must stay
     * one above the highest index.
     */
    public static final int DISCHARGE_SLOT = 0;
    public static final int SCAN_SLOT = 1;
    public static final int MEMORY_SLOT = 2;
    public static final int INVENTORY_SIZE = 3;
    /**
     * A full scan costs 3,300 × 64 = 211,200 EU, far more than the 10,000 capacity, so the buffer
     * has to be refilled while the scan runs.
     */
    public static final int SCAN_LENGTH = 3_300;
    public static final int ENERGY_CONSUME = 64;
    public static final int DEFAULT_TIER = 2;
    public static final int ENERGY_CAPACITY = 10_000;
    /**
     * Event ids for applyNetworkEvent; any other value is ignored there and changes nothing.
     */
    public static final int EVENT_DISCARD = 0;
    public static final int EVENT_STORE = 1;

    /**
     * m_142466_ reads exactly the keys that m_183515_ writes, so a key must change in both places
     * together.
     */
    private static final String INVENTORY_TAG = "inventory";
    private static final String PROGRESS_TAG = "progress";
    private static final String STATE_TAG = "state";
    private static final String PATTERN_TAG = "pattern";

    /**
     * What the scanner is doing; the menu sends the ordinal.
     */
    public enum State {
        /**
         * The ordinal is also saved under STATE_TAG, so reordering or inserting constants changes
         * how saved states read back.
         */
        IDLE,
        SCANNING,
        NO_ENERGY,
        NO_STORAGE,
        FAILED,
        ALREADY_RECORDED,
        COMPLETED,
        TRANSFER_ERROR
    }

    protected ScannerInventory inventory = new ScannerInventory();
    protected State state = State.IDLE;
    /**
     * Counts powered ticks from 0 to SCAN_LENGTH; a value at or above SCAN_LENGTH marks a finished
     * scan in work, applyNetworkEvent and m_142466_.
     */
    protected int progress;
    /** The item being scanned, one of it; after the scan the pattern waiting to be stored. */
    protected ItemStack pattern = ItemStack.f_41583_;
    /**
     * Zero until a scan completes or a finished scan is loaded; reset zeroes them again.
     */
    protected double patternUu;
    protected double patternEu;

    public ScannerBE(BlockPos pos, BlockState state) {
        super(IC2Registries.SCANNER_BLOCK_ENTITY.get(), pos, state, ENERGY_CAPACITY, DEFAULT_TIER, 0);
        // Energy can only flow into this machine, never be drawn out of it.
        this.getEnergyComponent().setAccess(EnergyAccess.INPUT);
    }

    public void serverTick() {
        // Discharging first lets energy taken from the slot pay for this same tick's scan step.
        boolean changed = this.dischargeItem();
        State oldState = this.state;
        int oldProgress = this.progress;
        boolean active = this.work();
        // Compares snapshots, so a tick that only uses energy without moving state or progress
        // does not count as changed here.
        changed |= oldState != this.state || oldProgress != this.progress;
        this.updateActiveState(active);

        if (changed) {
            this.m_6596_();
        }
    }

    /**
     * One tick of scanning. Returns whether the scan went on this tick.
     */
    protected boolean work() {
        // The checks run in a fixed order. A swapped item resets first. FAILED and
        // ALREADY_RECORDED clear progress. NO_STORAGE and NO_ENERGY keep progress, so the scan
        // resumes where it paused.
        ItemStack input = this.inventory.getStackInSlot(SCAN_SLOT);

        // Another item (or none) in the scan slot drops the scan or its waiting result.
        if (!this.pattern.m_41619_() && !Stacks.isStackEqual(input, this.pattern)) {
            this.reset();
        }

        if (input.m_41619_()) {
            this.state = State.IDLE;
            return false;
        }

        // A finished scan keeps its state until a button is used.
        if (this.progress >= SCAN_LENGTH) {
            return false;
        }

        // A non-finite result means the item has no UU value, so the scan fails and restarts from
        // zero.
        double uu = UU.instance.getInBuckets(input);

        if (!Double.isFinite(uu)) {
            this.state = State.FAILED;
            this.progress = 0;
            return false;
        }

        // A crystal memory alone is enough storage and skips the already-recorded check, so an
        // item held by every adjacent store can still be scanned onto a memory.
        boolean memory = this.inventory.getStackInSlot(MEMORY_SLOT).m_41720_() instanceof CrystalMemory;

        if (!memory && !this.hasPatternStore()) {
            this.state = State.NO_STORAGE;
            return false;
        }

        // Only reached with at least one adjacent store. Example: with two stores and only one
        // holding the item, isRecorded returns false and the scan goes on.
        if (!memory && this.isRecorded(input)) {
            this.state = State.ALREADY_RECORDED;
            this.progress = 0;
            return false;
        }

        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();

        // Energy is taken before progress moves, so a tick short of 64 EU leaves progress where it
        // was.
        if (!buffer.useEnergy(ENERGY_CONSUME)) {
            this.state = State.NO_ENERGY;
            return false;
        }

        if (this.pattern.m_41619_()) {
            // The pattern is captured on the first powered tick as a single item; the comparison
            // at the top of work then notices a swapped input.
            this.pattern = input.m_41777_();
            this.pattern.m_41764_(1);
        }

        this.state = State.SCANNING;

        // Progress reaches 3,300 on the 3,300th powered tick. The UU value read on that tick fixes
        // patternUu and patternEu.
        if (++this.progress >= SCAN_LENGTH) {
            this.patternUu = uu;
            this.patternEu = ReplicatorBE.getPatternEu(uu);
            this.state = State.COMPLETED;
        }

        return true;
    }

    public void applyNetworkEvent(int event) {
        // Discard resets even in the middle of a scan. Store only acts on a finished scan. A
        // failed store keeps the pattern and progress so the player can try again, and work leaves
        // TRANSFER_ERROR in place while the same item stays in the slot.
        if (event == EVENT_DISCARD) {
            this.reset();
        } else if (event == EVENT_STORE && this.progress >= SCAN_LENGTH) {
            if (this.storePattern()) {
                this.reset();
            } else {
                this.state = State.TRANSFER_ERROR;
            }
        } else {
            return;
        }

        this.m_6596_();
    }

    /**
     * Hands the pattern to every adjacent pattern store and writes it to the crystal memory.
     * True if any of them took it.
     */
    protected boolean storePattern() {
        // Every neighbour is offered the pattern, with no early exit, and the crystal memory is
        // written as well. With no level, only the memory can take it.
        boolean stored = false;
        Level level = this.m_58904_();

        if (level != null) {
            for (Direction direction : Direction.values()) {
                if (level.m_7702_(this.m_58899_().m_121945_(direction)) instanceof IPatternStore store && store.addPattern(this.pattern)) {
                    stored = true;
                }
            }
        }

        ItemStack memory = this.inventory.getStackInSlot(MEMORY_SLOT);

        if (memory.m_41720_() instanceof CrystalMemory crystalMemory) {
            crystalMemory.writeContentsTag(memory, this.pattern, this.patternUu);
            // Putting the stack back through setStackInSlot triggers onContentsChanged for the
            // memory slot.
            this.inventory.setStackInSlot(MEMORY_SLOT, memory);
            stored = true;
        }

        return stored;
    }

    protected void reset() {
        // Clears only the scan fields; the items in the slots stay where they are.
        this.progress = 0;
        this.pattern = ItemStack.f_41583_;
        this.patternUu = 0.0D;
        this.patternEu = 0.0D;
        this.state = State.IDLE;
    }

    protected boolean hasPatternStore() {
        Level level = this.m_58904_();

        for (Direction direction : Direction.values()) {
            // True as soon as any of the six neighbours is an IPatternStore.
            if (level != null && level.m_7702_(this.m_58899_().m_121945_(direction)) instanceof IPatternStore) {
                return true;
            }
        }

        return false;
    }

    /**
     * Whether every adjacent pattern store already holds the stack.
     */
    protected boolean isRecorded(ItemStack stack) {
        // With no adjacent store at all this returns true, which is why work calls it only after
        // hasPatternStore has found one.
        Level level = this.m_58904_();

        for (Direction direction : Direction.values()) {
            if (level != null && level.m_7702_(this.m_58899_().m_121945_(direction)) instanceof IPatternStore store
                    && store.getPatterns().stream().noneMatch(stored -> Stacks.isStackEqual(stored, stack))) {
                return false;
            }
        }

        return true;
    }

    public ItemStackHandler getInventory() {
        return this.inventory;
    }

    public State getState() {
        return this.state;
    }

    public int getProgress() {
        return this.progress;
    }

    public double getEnergy() {
        return this.getEnergyComponent().getBuffer().getEnergy();
    }

    public int getEnergyCapacity() {
        return ENERGY_CAPACITY;
    }

    public double getPatternUu() {
        return this.patternUu;
    }

    public double getPatternEu() {
        return this.patternEu;
    }

    protected boolean dischargeItem() {
        // Energy comes from either a Forge energy item at or below the sink tier, or a consumable
        // item worth a fixed EU value. Nothing happens when the buffer is less than 1 EU from
        // full.
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        double demanded = ENERGY_CAPACITY - buffer.getEnergy();
        ItemStack stack = this.inventory.getStackInSlot(DISCHARGE_SLOT);

        if (demanded < 1.0D || stack.m_41619_()) {
            return false;
        }

        int machineTier = this.getEnergyComponent().getSinkTier();

        // Items that are not Powered count as the machine's own tier.
        if (getEnergyTier(stack, machineTier) <= machineTier) {
            IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);

            if (storage != null && storage.canExtract()) {
                // The cast drops the fraction. For example, a buffer at 3,500.5 demands 6,499.5
                // and asks the item for 6,499.
                int extracted = storage.extractEnergy((int) demanded, false);

                if (extracted > 0) {
                    buffer.addEnergy(extracted);
                    return true;
                }
            }
        }

        // Also reached when an energy item is above the tier or gives nothing.
        int consumableEnergy = getConsumableEnergyValue(stack);

        if (consumableEnergy <= 0) {
            return false;
        }

        // The whole value of the item is stored: the buffer may hold more than its capacity
        // until that is used up.
        this.inventory.extractItem(DISCHARGE_SLOT, 1, false);
        // Example: a buffer at 9,500 and energium dust worth 16,000. The capacity is raised to
        // 25,500 so that all 16,000 fit, then it is set back to 10,000 while the energy stays at
        // 25,500.
        buffer.setCapacity(Math.max(buffer.getCapacity(), buffer.getEnergy() + consumableEnergy));
        buffer.addEnergy(consumableEnergy);
        buffer.setCapacityPreservingEnergy(ENERGY_CAPACITY);
        return true;
    }

    /**
     * The values are fixed per item. A result of 0 means the item is not consumable, which both
     * dischargeItem and isItemValid depend on.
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
        // The fallback lets callers pass the machine tier, so items that are not Powered always
        // pass the tier check.
        return stack.m_41720_() instanceof Powered item ? item.getEnergyTier(stack) : fallbackTier;
    }

    protected void updateActiveState(boolean active) {
        Level level = this.m_58904_();
        BlockState state = this.m_58900_();

        // Writes the block state only when the property exists and differs, so an unchanged tick
        // causes no block update.
        if (level != null && state.m_61138_(ScannerBlock.ACTIVE) && state.m_61143_(ScannerBlock.ACTIVE) != active) {
            level.m_7731_(this.m_58899_(), state.m_61124_(ScannerBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
        }
    }

    public void dropInventory(Level level) {
        // Each stack is spawned at the block's position.
        for (int slot = 0; slot < this.inventory.getSlots(); slot++) {
            ItemStack stack = this.inventory.getStackInSlot(slot);

            if (!stack.m_41619_()) {
                Containers.m_18992_(level, this.m_58899_().m_123341_(), this.m_58899_().m_123342_(), this.m_58899_().m_123343_(), stack);
                // Cleared so that a second call drops nothing.
                this.inventory.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("ic2.Scanner.gui.name");
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new ScannerMu(containerId, playerInventory, this);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.progress = tag.m_128451_(PROGRESS_TAG);
        int state = tag.m_128451_(STATE_TAG);
        // An out-of-range ordinal, as from an edited tag, falls back to IDLE.
        this.state = state >= 0 && state < State.values().length ? State.values()[state] : State.IDLE;
        // If no pattern compound is present, the pattern is left empty.
        this.pattern = tag.m_128425_(PATTERN_TAG, Tag.TAG_COMPOUND) ? ItemStack.m_41712_(tag.m_128469_(PATTERN_TAG)) : ItemStack.f_41583_;

        if (tag.m_128425_(INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            this.inventory.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
        }

        // The values of a finished scan are worked out again from the pattern.
        if (this.progress >= SCAN_LENGTH && !this.pattern.m_41619_()) {
            this.patternUu = UU.instance.getInBuckets(this.pattern);
            this.patternEu = ReplicatorBE.getPatternEu(this.patternUu);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_(PROGRESS_TAG, this.progress);
        tag.m_128405_(STATE_TAG, this.state.ordinal());
        // The pattern is written even when empty, so the tag always carries the key.
        tag.m_128365_(PATTERN_TAG, this.pattern.m_41739_(new CompoundTag()));
        tag.m_128365_(INVENTORY_TAG, this.inventory.serializeNBT());
    }

    @Override
    public boolean wrenchCanSetFacing(Player player, int side) {
        return false;
    }

    @Override
    public short getFacing() {
        BlockState state = this.m_58900_();
        // Falls back to NORTH when the block state has no FACING property; the result is that
        // direction's index as a short.
        return (short) (state.m_61138_(ScannerBlock.FACING) ? state.m_61143_(ScannerBlock.FACING) : Direction.NORTH).m_122411_();
    }

    @Override
    public void setFacing(short side) {
        Direction direction = Direction.m_122376_(side);
        Level level = this.m_58904_();
        BlockState state = this.m_58900_();

        // The block is changed only when the level exists, the direction passes the axis check,
        // the state has FACING and that facing differs.
        if (level != null && direction.m_122434_().m_122479_() && state.m_61138_(ScannerBlock.FACING) && state.m_61143_(ScannerBlock.FACING) != direction) {
            level.m_7731_(this.m_58899_(), state.m_61124_(ScannerBlock.FACING, direction), Block.UPDATE_ALL);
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
        // The dropped item is a new scanner block with no contents; dropInventory handles the slot
        // contents separately.
        return new ItemStack(IC2Registries.SCANNER_BLOCK.get());
    }

    /**
     * Slot 0 takes energy items and consumables, 1 anything to scan, 2 one crystal memory.
     */
    protected class ScannerInventory extends ItemStackHandler {
        protected ScannerInventory() {
            super(INVENTORY_SIZE);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return switch (slot) {
                // Since && binds tighter than ||, a consumable is always accepted. Otherwise the
                // item needs a tier at or below the sink tier and must give energy in a simulated
                // extract.
                case DISCHARGE_SLOT -> getConsumableEnergyValue(stack) > 0
                        || getEnergyTier(stack, ScannerBE.this.getEnergyComponent().getSinkTier()) <= ScannerBE.this.getEnergyComponent().getSinkTier()
                        && stack.getCapability(ForgeCapabilities.ENERGY).resolve().map(storage -> storage.extractEnergy(Integer.MAX_VALUE, true) > 0).orElse(false);
                case SCAN_SLOT -> true;
                case MEMORY_SLOT -> stack.m_41720_() instanceof CrystalMemory;
                default -> false;
            };
        }

        @Override
        public int getSlotLimit(int slot) {
            // The memory slot holds a single crystal memory; the other slots keep the handler's
            // default limit.
            return slot == MEMORY_SLOT ? 1 : super.getSlotLimit(slot);
        }

        @Override
        protected void onContentsChanged(int slot) {
            ScannerBE.this.m_6596_();
        }
    }
}

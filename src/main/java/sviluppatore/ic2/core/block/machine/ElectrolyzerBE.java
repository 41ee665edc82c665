/*
 * Balances an adjacent energy storage by cycling cells. At 70% fill or more it draws energy into a
 * 20,000-unit buffer and turns one water cell into an electrolyzed cell each time the buffer
 * fills. At 30% fill or less it turns an electrolyzed cell back into a water cell and pays the
 * refilled buffer out to the storage. serverTick drives both directions, rescans neighbours every
 * 16 ticks, and toggles the block's ACTIVE property and client start/stop events. The menu, NBT
 * saving and per-face item handler views all share the two-slot inventory.
 */
package sviluppatore.ic2.core.block.machine;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.block.EnergyNetBE;
import sviluppatore.ic2.core.block.IEnergyStorage;
import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.energy.EnergyNodeType;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.network.IC2Network;

public class ElectrolyzerBE extends BlockEntity implements MenuProvider, IWrenchable {
    public static final int WATER_SLOT = 0;
    public static final int ELECTROLYZED_WATER_SLOT = 1;
    public static final int INVENTORY_SIZE = 2;

    /**
     * Size of the internal buffer. drain converts one cell per BUFFER_CAPACITY units drawn, and
     * both the gauge and the comparator output scale against it.
     */
    public static final int BUFFER_CAPACITY = 20_000;
    /**
     * Event ids passed through sendMachineEvent and handed to clientEventHandler in m_7531_: 0
     * when work starts, 2 when it stops.
     */
    public static final int EVENT_START = 0;
    public static final int EVENT_STOP = 2;

    /**
     * NBT keys shared by m_142466_ and m_183515_. Both methods must use the same strings, or saved
     * data won't be read back.
     */
    private static final String INVENTORY_TAG = "inventory";
    private static final String ENERGY_TAG = "energy";

    protected ElectrolyzerInventory inventory = new ElectrolyzerInventory();
    /**
     * One view per Direction, indexed by ordinal. The constructor fills the array, and reviveCaps
     * reuses the same instances when it rebuilds the capabilities.
     */
    protected SidedInventoryView[] sidedInventories = new SidedInventoryView[Direction.values().length];
    protected LazyOptional<IItemHandler>[] sidedInventoryCapabilities;
    protected LazyOptional<IItemHandler> inventoryCapability = LazyOptional.of(() -> inventory);

    /**
     * Internal buffer, held as a short. drain only checks it after adding one tick's rate, so it
     * peaks at 19,999 + 128 = 20,127 before the 20,000 is taken off, which still fits a short.
     */
    protected short energy;
    /**
     * Tick counter; its value modulo 16 schedules the neighbour rescan in serverTick.
     */
    protected int ticker;
    /**
     * Storage found by the last findEnergyStorage scan, or null. energyStorageTier holds that
     * storage's SOURCE tier and selects processRate and the refill amount in power.
     */
    protected IEnergyStorage energyStorage;
    protected int energyStorageTier;

    /**
     * Installed through setClientEventHandler and may stay null. m_7531_ forwards event ids to it
     * only where level.f_46443_ is true.
     */
    @Nullable
    protected static BiConsumer<ElectrolyzerBE, Integer> clientEventHandler;

    public static void setClientEventHandler(@Nullable BiConsumer<ElectrolyzerBE, Integer> handler) {
        clientEventHandler = handler;
    }

    @SuppressWarnings("unchecked")
    public ElectrolyzerBE(BlockPos pos, BlockState state) {
        super(IC2Registries.ELECTROLYZER_BLOCK_ENTITY.get(), pos, state);

        // Each LazyOptional captures its own view, a fresh effectively final local per iteration
        // as the lambda requires. A null side is served by inventoryCapability instead.
        this.sidedInventoryCapabilities = new LazyOptional[Direction.values().length];
        for (Direction side : Direction.values()) {
            SidedInventoryView view = new SidedInventoryView(side);
            this.sidedInventories[side.ordinal()] = view;
            this.sidedInventoryCapabilities[side.ordinal()] = LazyOptional.of(() -> view);
        }

        // Random offset so neighbouring machines don't all rescan on the same tick
        this.ticker = RandomSource.m_216327_().m_188503_(16);
    }

    /**
     * Runs once per server tick through the ticker from ElectrolyzerBlock. Between 30% and 70%
     * storage fill neither branch runs, so turnActive stays false and the machine goes inactive.
     */
    public void serverTick() {
        boolean needsInventoryUpdate = false;
        boolean wasActive = isActiveState();
        boolean turnActive = false;

        // Combined with the random start from the constructor, this spreads the scans across
        // ticks. Between scans the storage from the last scan is used, even if the neighbour has
        // since changed.
        if (ticker++ % 16 == 0) {
            findEnergyStorage();
        }

        // Without a storage nothing is processed. A machine that was active is switched off, and
        // clients get EVENT_STOP.
        if (energyStorage == null) {
            if (wasActive) {
                updateActiveState(false);
                sendMachineEvent(EVENT_STOP);
                m_6596_();
            }
            return;
        }

        // drain runs first and already moves energy out of the storage, so shouldPower below sees
        // the reduced stored amount.
        if (shouldDrain() && canDrain()) {
            needsInventoryUpdate = drain();
            turnActive = true;
        }

        // A buffer left over from a converted cell keeps paying out even when no electrolyzed cell
        // remains to convert.
        if (shouldPower() && (canPower() || energy > 0)) {
            needsInventoryUpdate = power();
            turnActive = true;
        }

        // The block state and the event change only on transitions, not on every tick.
        if (wasActive != turnActive) {
            updateActiveState(turnActive);
            sendMachineEvent(turnActive ? EVENT_START : EVENT_STOP);
            needsInventoryUpdate = true;
        }

        if (needsInventoryUpdate) {
            m_6596_();
        }
    }

    public ItemStackHandler getInventory() {
        return inventory;
    }

    public int getBufferEnergy() {
        return energy;
    }

    /**
     * Scales the buffer to a bar of size units, capped at size. For example, energy 5,000 and size
     * 24 give 5,000 × 24 / 20,000 = 6, and the int division truncates.
     */
    public int gaugeEnergyScaled(int size) {
        if (energy <= 0 || size <= 0) {
            return 0;
        }
        int value = energy * size / BUFFER_CAPACITY;
        return Math.min(size, value);
    }

    /**
     * Maps the buffer onto 0 to 15 by flooring. For example, 10,000 gives 7.5, floored to 7, and a
     * full 20,000 gives 15.
     */
    public int getComparatorOutput() {
        return (int) Math.floor(energy / (double) BUFFER_CAPACITY * 15.0D);
    }

    /**
     * True at 70% fill or more. A null storage or a non-positive capacity gives false, which also
     * keeps the division from seeing a zero capacity.
     */
    public boolean shouldDrain() {
        if (energyStorage == null || energyStorage.getCapacity() <= 0) {
            return false;
        }
        return (double) energyStorage.getStored() / (double) energyStorage.getCapacity() >= 0.7D;
    }

    /**
     * True at 30% fill or less, with the same guard. The band between the two thresholds is where
     * the machine idles.
     */
    public boolean shouldPower() {
        if (energyStorage == null || energyStorage.getCapacity() <= 0) {
            return false;
        }
        return (double) energyStorage.getStored() / (double) energyStorage.getCapacity() <= 0.3D;
    }

    /**
     * Needs a water cell in WATER_SLOT and room for one more electrolyzed cell, so drain can
     * convert without overfilling the output.
     */
    public boolean canDrain() {
        ItemStack input = this.inventory.getStackInSlot(WATER_SLOT);
        if (input.m_41619_() || !input.m_150930_(IC2Registries.WATER_CELL.get())) {
            return false;
        }

        return canAddOne(ELECTROLYZED_WATER_SLOT, IC2Registries.ELECTROLYZED_WATER_CELL.get());
    }

    /**
     * Mirror of canDrain: it needs an electrolyzed cell to consume and room for one more water
     * cell.
     */
    public boolean canPower() {
        ItemStack input = this.inventory.getStackInSlot(ELECTROLYZED_WATER_SLOT);
        if (input.m_41619_() || !input.m_150930_(IC2Registries.ELECTROLYZED_WATER_CELL.get())) {
            return false;
        }

        return canAddOne(WATER_SLOT, IC2Registries.WATER_CELL.get());
    }

    /**
     * Per-tick transfer amount by the storage's SOURCE tier. Tier 2 gives 8, 3 gives 32 and 4
     * gives 128; any other tier, including the 0 left by a failed scan, gives 2.
     */
    public int processRate() {
        return switch (this.energyStorageTier) {
            case 2 -> 8;
            case 3 -> 32;
            case 4 -> 128;
            default -> 2;
        };
    }

    /**
     * Spawns each non-empty slot at the block position and empties that slot, so a second call
     * drops nothing.
     */
    public void dropInventory(Level level) {
        for (int slot = 0; slot < this.inventory.getSlots(); slot++) {
            ItemStack stack = this.inventory.getStackInSlot(slot);
            if (!stack.m_41619_()) {
                Containers.m_18992_(level, m_58899_().m_123341_(), m_58899_().m_123342_(),
                    m_58899_().m_123343_(), stack);
                this.inventory.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("ic2.Electrolyzer.gui.name");
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new ElectrolyzerMu(containerId, playerInventory, this);
    }

    /**
     * Loads the buffer, and loads the slots only if the tag has an inventory entry. Without that
     * entry the current inventory is kept.
     */
    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.energy = tag.m_128448_(ENERGY_TAG);
        if (tag.m_128441_(INVENTORY_TAG)) {
            this.inventory.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128376_(ENERGY_TAG, this.energy);
        tag.m_128365_(INVENTORY_TAG, this.inventory.serializeNBT());
    }

    /**
     * Where level.f_46443_ is true and a handler is installed, the event id is passed to the
     * handler and true is returned; the type argument is ignored. In every other case super
     * decides.
     */
    @Override
    public boolean m_7531_(int id, int type) {
        Level level = m_58904_();
        if (level != null && level.f_46443_ && clientEventHandler != null) {
            clientEventHandler.accept(this, id);
            return true;
        }
        return super.m_7531_(id, type);
    }

    @NotNull
    @Override
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        // A null side gets the whole inventory, while a real side gets its SidedInventoryView,
        // which limits the slots each face can reach.
        if (capability == ForgeCapabilities.ITEM_HANDLER) {
            LazyOptional<IItemHandler> lazy = side == null ? this.inventoryCapability : this.sidedInventoryCapabilities[side.ordinal()];
            return lazy.cast();
        }

        return super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        this.inventoryCapability.invalidate();
        for (LazyOptional<IItemHandler> capability : this.sidedInventoryCapabilities) {
            capability.invalidate();
        }
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        this.inventoryCapability = LazyOptional.of(() -> this.inventory);
        for (Direction side : Direction.values()) {
            SidedInventoryView view = this.sidedInventories[side.ordinal()];
            this.sidedInventoryCapabilities[side.ordinal()] = LazyOptional.of(() -> view);
        }
    }

    @Override
    public boolean wrenchCanSetFacing(Player player, int side) {
        return false;
    }

    /**
     * Reports m_122411_ of the current facing, falling back to NORTH when the state has no FACING
     * property.
     */
    @Override
    public short getFacing() {
        return (short) this.getFacingDirection().m_122411_();
    }

    /**
     * Returns without change for a vertical direction, a missing level, a state without FACING, or
     * an unchanged facing. Otherwise it writes the new state with Block.UPDATE_ALL.
     */
    @Override
    public void setFacing(short side) {
        Direction direction = Direction.m_122376_(side);
        // Only horizontal facings are supported
        if (direction.m_122434_().m_122478_()) {
            return;
        }

        Level level = m_58904_();
        if (level == null) {
            return;
        }

        BlockState state = m_58900_();
        if (!state.m_61138_(ElectrolyzerBlock.FACING) || state.m_61143_(ElectrolyzerBlock.FACING) == direction) {
            return;
        }

        level.m_7731_(m_58899_(), state.m_61124_(ElectrolyzerBlock.FACING, direction), Block.UPDATE_ALL);
        m_6596_();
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
        return new ItemStack(IC2Registries.ELECTROLYZER_ITEM.get());
    }

    /**
     * Sends only where level.f_46443_ is false; the receiving side handles the event in m_7531_.
     */
    protected void sendMachineEvent(int event) {
        Level level = m_58904_();
        if (level != null && !level.f_46443_) {
            IC2Network.sendBlockEntityEvent(level, m_58899_(), event, 0);
        }
    }

    /**
     * Moves processRate() units from the storage into the buffer on each call. When the buffer
     * reaches 20,000, the overshoot is kept, one water cell is consumed and one electrolyzed cell
     * is added; only that conversion returns true. For example, at rate 128, 157 calls reach
     * 20,096, leaving 96 toward the next cell. Callers must have checked canDrain first.
     */
    protected boolean drain() {
        int rate = processRate();
        this.energyStorage.addEnergy(-rate);
        this.energy += rate;
        notifyBufferChanged();

        if (this.energy >= BUFFER_CAPACITY) {
            this.energy = (short) (this.energy - BUFFER_CAPACITY);
            this.inventory.extractItem(WATER_SLOT, 1, false);
            addOne(ELECTROLYZED_WATER_SLOT, IC2Registries.ELECTROLYZED_WATER_CELL.get());
            notifyBufferChanged();
            return true;
        }

        return false;
    }

    /**
     * While the buffer holds energy, each call pays out min(buffer, rate) to the storage and
     * returns false. Once the buffer is empty, which requires canPower to have been checked, one
     * electrolyzed cell becomes a water cell and returns true. The buffer is then refilled with
     * 12,000 + 2,000 × tier, for example 18,000 at tier 3, which takes 563 calls to pay out at 32
     * per tick.
     */
    protected boolean power() {
        if (this.energy > 0) {
            int out = Math.min(this.energy, processRate());
            this.energy = (short) (this.energy - out);
            this.energyStorage.addEnergy(out);
            notifyBufferChanged();
            return false;
        }

        this.energy = (short) (this.energy + 12_000 + 2_000 * this.energyStorageTier);
        this.inventory.extractItem(ELECTROLYZED_WATER_SLOT, 1, false);
        addOne(WATER_SLOT, IC2Registries.WATER_CELL.get());
        notifyBufferChanged();
        return true;
    }

    /**
     * Clears the cached storage and tier first, so a failed scan leaves null and serverTick stops
     * working. Neighbours are tried in Direction.values() order. A neighbour qualifies only as
     * both IEnergyStorage and EnergyNetBE, with SOURCE and SINK both present in its node mask.
     */
    protected void findEnergyStorage() {
        this.energyStorage = null;
        this.energyStorageTier = 0;

        Level level = m_58904_();
        if (level == null) {
            return;
        }

        // Use the first adjacent storage that acts as both energy source and sink
        for (Direction direction : Direction.values()) {
            BlockEntity blockEntity = level.m_7702_(m_58899_().m_121945_(direction));
            if (!(blockEntity instanceof IEnergyStorage storage) || !(blockEntity instanceof EnergyNetBE energyNet)) {
                continue;
            }

            int mask = energyNet.getEnergyNodeMask();
            if (!EnergyNodeType.SOURCE.isPresent(mask) || !EnergyNodeType.SINK.isPresent(mask)) {
                continue;
            }

            this.energyStorage = storage;
            this.energyStorageTier = energyNet.getEnergyNodeTier(EnergyNodeType.SOURCE);
            return;
        }
    }

    /**
     * An empty slot always has room. Otherwise the item must match, and the count must be below
     * both the slot limit and the stack's m_41741_ value.
     */
    protected boolean canAddOne(int slot, Item item) {
        ItemStack stack = this.inventory.getStackInSlot(slot);
        if (stack.m_41619_()) {
            return true;
        }
        if (!stack.m_150930_(item)) {
            return false;
        }

        return stack.m_41613_() < Math.min(this.inventory.getSlotLimit(slot), stack.m_41741_());
    }

    /**
     * Does not check the item, so callers must have confirmed canAddOne first. The grown copy is
     * written back through setStackInSlot, which in ItemStackHandler triggers onContentsChanged.
     */
    protected void addOne(int slot, Item item) {
        ItemStack stack = this.inventory.getStackInSlot(slot);
        if (stack.m_41619_()) {
            this.inventory.setStackInSlot(slot, new ItemStack(item));
            return;
        }

        ItemStack grown = stack.m_41777_();
        grown.m_41769_(1);
        this.inventory.setStackInSlot(slot, grown);
    }

    /**
     * Runs after every change to energy, since getComparatorOutput depends on it. The call to
     * m_46717_ is made only where level.f_46443_ is false.
     */
    protected void notifyBufferChanged() {
        m_6596_();
        Level level = m_58904_();
        if (level != null && !level.f_46443_) {
            level.m_46717_(m_58899_(), m_58900_().m_60734_());
        }
    }

    /**
     * A state without the ACTIVE property counts as inactive.
     */
    protected boolean isActiveState() {
        BlockState state = m_58900_();
        return state.m_61138_(ElectrolyzerBlock.ACTIVE) && state.m_61143_(ElectrolyzerBlock.ACTIVE);
    }

    /**
     * Does nothing without a level, without ACTIVE in the state, or when the value already
     * matches. The new state is written with Block.UPDATE_CLIENTS.
     */
    protected void updateActiveState(boolean active) {
        Level level = m_58904_();
        if (level == null) {
            return;
        }

        BlockState state = m_58900_();
        if (!state.m_61138_(ElectrolyzerBlock.ACTIVE) || state.m_61143_(ElectrolyzerBlock.ACTIVE) == active) {
            return;
        }

        level.m_7731_(m_58899_(), state.m_61124_(ElectrolyzerBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
    }

    protected Direction getFacingDirection() {
        BlockState state = m_58900_();
        return state.m_61138_(ElectrolyzerBlock.FACING) ? state.m_61143_(ElectrolyzerBlock.FACING) : Direction.NORTH;
    }

    /**
     * Each slot's own face: UP for WATER_SLOT and DOWN for the other slot.
     */
    protected static Direction preferredSide(int slot) {
        return slot == WATER_SLOT ? Direction.UP : Direction.DOWN;
    }

    /**
     * Slot 0 accepts only water cells and slot 1 only electrolyzed cells, a rule that
     * canInsertFromSide also builds on. Every content change reaches the block entity through
     * m_6596_.
     */
    protected class ElectrolyzerInventory extends ItemStackHandler {
        protected ElectrolyzerInventory() {
            super(INVENTORY_SIZE);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return slot == WATER_SLOT && stack.m_150930_(IC2Registries.WATER_CELL.get())
                || slot == ELECTROLYZED_WATER_SLOT && stack.m_150930_(IC2Registries.ELECTROLYZED_WATER_CELL.get());
        }

        @Override
        protected void onContentsChanged(int slot) {
            ElectrolyzerBE.this.m_6596_();
        }
    }

    /**
     * Per-face view onto the shared inventory. Reads and slot limits pass straight through, while
     * inserts and extracts are filtered by face.
     */
    protected class SidedInventoryView implements IItemHandler {
        protected Direction side;

        protected SidedInventoryView(Direction side) {
            this.side = side;
        }

        @Override
        public int getSlots() {
            return INVENTORY_SIZE;
        }

        @NotNull
        @Override
        public ItemStack getStackInSlot(int slot) {
            requireSlot(slot);
            return ElectrolyzerBE.this.inventory.getStackInSlot(slot);
        }

        @NotNull
        @Override
        public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            requireSlot(slot);
            if (!canInsertFromSide(slot, stack)) {
                return stack;
            }

            return ElectrolyzerBE.this.inventory.insertItem(slot, stack, simulate);
        }

        @NotNull
        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            requireSlot(slot);
            if (!canExtractFromSide(slot)) {
                return ItemStack.f_41583_;
            }

            return ElectrolyzerBE.this.inventory.extractItem(slot, amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            requireSlot(slot);
            return ElectrolyzerBE.this.inventory.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            requireSlot(slot);
            return canInsertFromSide(slot, stack);
        }

        // A side that is preferred by another slot accepting the item is reserved for that slot
        protected boolean canInsertFromSide(int slot, ItemStack stack) {
            // For example, a water cell inserted into slot 0 from DOWN: DOWN is not slot 0's face,
            // and slot 1 owns DOWN but rejects water cells, so the insert is allowed. Valid cells
            // can therefore enter from any face.
            if (!ElectrolyzerBE.this.inventory.isItemValid(slot, stack)) {
                return false;
            }
            if (preferredSide(slot) == this.side) {
                return true;
            }

            for (int other = 0; other < INVENTORY_SIZE; other++) {
                if (other != slot && preferredSide(other) == this.side && ElectrolyzerBE.this.inventory.isItemValid(other, stack)) {
                    return false;
                }
            }

            return true;
        }

        /**
         * A face owned by one slot extracts only from that slot: UP reaches only slot 0, DOWN only
         * slot 1, and horizontal faces reach both.
         */
        protected boolean canExtractFromSide(int slot) {
            if (preferredSide(slot) == this.side) {
                return true;
            }

            for (int other = 0; other < INVENTORY_SIZE; other++) {
                if (other != slot && preferredSide(other) == this.side) {
                    return false;
                }
            }

            return true;
        }

        protected void requireSlot(int slot) {
            // Slots outside 0 to getSlots() - 1 are refused the way ItemStackHandler refuses them.
            if (slot < 0 || slot >= this.getSlots()) {
                throw new RuntimeException("Slot " + slot + " not in valid range - [0," + this.getSlots() + ")");
            }
        }
    }
}

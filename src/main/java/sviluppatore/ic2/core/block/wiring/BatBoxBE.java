/*
 * Stores energy in a double and moves it through several paths: the internal energy net, through
 * the EnergyNetBE hooks and the node definitions; Forge energy capabilities, one storage object
 * per side plus a side-less one; and two item slots, one for charging items and one for
 * discharging them. The block's facing side is the only output and every other side is an input.
 * serverTick runs the item slots first, then samples redstone, then pushes up to OUTPUT out of the
 * facing side, then updates redstone emission. The per-side capability objects are built once in
 * the constructor and are invalidated and re-wrapped as a group.
 */
package sviluppatore.ic2.core.block.wiring;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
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
import sviluppatore.ic2.core.config.IC2Config;
import sviluppatore.ic2.core.energy.EnergyEndpoint;
import sviluppatore.ic2.core.energy.EnergyNodeType;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.Powered;

public class BatBoxBE extends EnergyNetBE implements MenuProvider, IWrenchable, IEnergyStorage {

    public static final int TIER = 1;
    public static final int OUTPUT = 32;
    public static final int MAX_STORAGE = 40000;
    public static final String ITEM_ENERGY_TAG = "energy";

    /**
     * Inner loss reported for the SOURCE and SINK node types only. CONDUCTOR reports 0.0.
     */
    private static final double TERMINAL_INNER_LOSS = 0.4;
    /**
     * This is the ceiling applied when loading: 40000 + 32 + 16000 = 56032. Stored energy can sit
     * above capacity because receiveEnergyFromEnergyNet adds the whole amount whenever the store
     * is below capacity, and dischargeItem adds a whole consumable (at most 16000).
     */
    private static final double LOAD_OVERFLOW_LIMIT = MAX_STORAGE + OUTPUT + 16_000;

    private static final String INVENTORY_TAG = "inventory";
    private static final String REDSTONE_MODE_TAG = "redstoneMode";
    private static final String EMITTING_REDSTONE_TAG = "emittingRedstone";

    /**
     * Redstone modes run from 0 to 6. Loading, cycling and the translation-key lookup all fold
     * other values back to 0.
     */
    private static final int REDSTONE_MODE_COUNT = 7;
    /**
     * Slot indices into BatBoxInventory, which has two slots. SidedInventoryView maps slot 0 to UP
     * and slot 1 to DOWN.
     */
    private static final int CHARGE_SLOT = 0;
    private static final int DISCHARGE_SLOT = 1;

    protected BatBoxInventory inventory = new BatBoxInventory();
    /**
     * Indexed by Direction.ordinal(). Each array holds one view or storage per direction, filled
     * in the constructor, and reviveCaps reuses the same objects.
     */
    protected SidedInventoryView[] sidedInventories = new SidedInventoryView[Direction.values().length];
    protected LazyOptional<IItemHandler>[] sidedInventoryCapabilities;
    protected LazyOptional<IItemHandler> inventoryCapability = LazyOptional.of(() -> this.inventory);

    protected BatBoxEnergyStorage[] sidedEnergy = new BatBoxEnergyStorage[Direction.values().length];
    /**
     * The side-less storage. Its side is null, so it can neither receive nor extract; it only
     * reports stored and maximum energy.
     */
    protected BatBoxEnergyStorage generalEnergy = new BatBoxEnergyStorage(null);
    protected LazyOptional<net.minecraftforge.energy.IEnergyStorage>[] sidedEnergyCapabilities;
    protected LazyOptional<net.minecraftforge.energy.IEnergyStorage> generalEnergyCapability
            = LazyOptional.of(() -> this.generalEnergy);

    /**
     * Can sit above MAX_STORAGE (see LOAD_OVERFLOW_LIMIT), so every reader that needs an int or a
     * capacity clamps it itself.
     */
    protected double energy;
    protected byte redstoneMode;
    protected boolean hasRedstone;
    protected boolean emittingRedstone;
    /**
     * Countdown that delays a change in redstone output; see shouldEmitRedstone.
     */
    protected int redstoneUpdateInhibit = 5;

    public BatBoxBE(BlockPos pos, BlockState state) {
        this(IC2Registries.BATBOX_BLOCK_ENTITY.get(), pos, state);
    }

    protected BatBoxBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);

        this.sidedEnergyCapabilities = new LazyOptional[Direction.values().length];
        this.sidedInventoryCapabilities = new LazyOptional[Direction.values().length];

        // Each loop pass captures its own local storage and view, so each LazyOptional hands out
        // the object for its own direction.
        for (Direction direction : Direction.values()) {
            BatBoxEnergyStorage storage = new BatBoxEnergyStorage(direction);

            this.sidedEnergy[direction.ordinal()] = storage;
            this.sidedEnergyCapabilities[direction.ordinal()] = LazyOptional.of(() -> storage);

            SidedInventoryView inventoryView = new SidedInventoryView(direction);

            this.sidedInventories[direction.ordinal()] = inventoryView;
            this.sidedInventoryCapabilities[direction.ordinal()] = LazyOptional.of(() -> inventoryView);
        }
    }

    public void serverTick() {
        boolean inventoryChanged = this.chargeItem();

        inventoryChanged |= this.dischargeItem();

        Level level = this.m_58904_();

        if (level == null) {
            return;
        }

        // hasRedstone is refreshed only in modes 5 and 6. In other modes it keeps an old value,
        // which does no harm because only those two modes read it.
        if (this.redstoneMode == 5 || this.redstoneMode == 6) {
            this.hasRedstone = level.m_276867_(this.m_58899_());
        }

        // Pushes only at OUTPUT or above. For example, energy 45.7 floors to 45, and min(32, 45)
        // offers 32; only the amount actually transferred is subtracted.
        if (this.energy >= OUTPUT && !this.isEnergyOutputBlocked()) {
            int transferred = this.pushForgeEnergy(
                    this.getFacingDirection(),
                    (int) Math.min(OUTPUT, Math.floor(this.energy))
            );

            if (transferred > 0) {
                this.energy -= transferred;
                this.onEnergyChanged();
            }
        }

        // Compared with the stored flag so the level call below runs only when the emitted state
        // really flips.
        boolean nextEmitting = this.shouldEmitRedstone();

        if (nextEmitting != this.emittingRedstone) {
            this.emittingRedstone = nextEmitting;
            this.m_6596_();
            level.m_46672_(this.m_58899_(), this.m_58900_().m_60734_());
        }

        if (inventoryChanged) {
            this.m_6596_();
        }
    }

    public ItemStackHandler getInventory() {
        return this.inventory;
    }

    public int getStoredEnergy() {
        if (this.energy <= 0) {
            return 0;
        }

        // Clamp to the int range instead of letting the cast wrap.
        return this.energy >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) this.energy;
    }

    @Override
    public int getStored() {
        // Truncates with a plain cast, unlike getStoredEnergy, which clamps to the int range.
        return (int) this.energy;
    }

    @Override
    public void setStored(int energy) {
        this.energy = energy;
        this.onEnergyChanged();
    }

    /**
     * Adds the amount with no capacity check and reports the whole amount as accepted.
     */
    @Override
    public int addEnergy(int amount) {
        this.energy += amount;
        this.onEnergyChanged();

        return amount;
    }

    @Override
    public int getCapacity() {
        return MAX_STORAGE;
    }

    @Override
    public int getOutput() {
        return OUTPUT;
    }

    @Override
    public double getOutputEnergyUnitsPerTick() {
        return OUTPUT;
    }

    @Override
    public boolean isTeleporterCompatible(Direction side) {
        return true;
    }

    public int getComparatorOutput() {
        // Scales to 0 to 15. For example, 20000 / 40000 * 15 = 7.5 rounds to 8, and an
        // over-capacity 56032 gives 21, which min caps at 15.
        return (int) Math.min(15, Math.round(this.energy / (double) MAX_STORAGE * 15));
    }

    public byte getRedstoneMode() {
        return this.redstoneMode;
    }

    public boolean isEmittingRedstone() {
        return this.emittingRedstone;
    }

    public void cycleRedstoneMode(Player player) {
        // Wraps after the last mode: mode 6 goes to 0.
        this.redstoneMode = (byte) ((this.redstoneMode + 1) % REDSTONE_MODE_COUNT);
        this.m_6596_();

        player.m_213846_(Component.m_237115_(redstoneModeTranslationKey(this.redstoneMode)));
    }

    public static String redstoneModeTranslationKey(int mode) {
        // Out-of-range modes such as -1 or 9 map to key suffix 0.
        int normalized = mode >= 0 && mode < REDSTONE_MODE_COUNT ? mode : 0;

        return "ic2.EUStorage.gui.mod.redstone" + normalized;
    }

    /**
     * Reads the tag written by getWrenchDrop. It replaces the stored energy rather than adding to
     * it; a missing tag, a non-finite value or a non-positive value leaves the energy unchanged.
     */
    public void loadEnergyFromItem(ItemStack stack) {
        if (!stack.m_41782_()) {
            return;
        }

        if (!stack.m_41783_().m_128441_(ITEM_ENERGY_TAG)) {
            return;
        }

        double stored = stack.m_41783_().m_128459_(ITEM_ENERGY_TAG);

        if (Double.isFinite(stored) && stored > 0) {
            this.energy = stored;
            this.onEnergyChanged();
        }
    }

    public void dropInventory(Level level) {
        for (int slot = 0; slot < this.inventory.getSlots(); slot++) {
            ItemStack stack = this.inventory.getStackInSlot(slot);

            if (!stack.m_41619_()) {
                Containers.m_18992_(
                        level,
                        this.m_58899_().m_123341_(),
                        this.m_58899_().m_123342_(),
                        this.m_58899_().m_123343_(),
                        stack
                );
                // Clears each slot after dropping it, so a second call does not drop the items
                // again.
                this.inventory.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("block.ic2.electric");
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new BatBoxMu(containerId, playerInventory, this);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);

        // A missing key reads as 0. NaN, infinities and negatives also load as 0, and anything
        // above LOAD_OVERFLOW_LIMIT is clamped to it.
        double stored = tag.m_128459_(ITEM_ENERGY_TAG);
        this.energy = Double.isFinite(stored) && stored > 0 ? Math.min(stored, LOAD_OVERFLOW_LIMIT) : 0.0D;

        if (tag.m_128441_(INVENTORY_TAG)) {
            this.inventory.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
        }

        // An out-of-range byte from the tag is reset to mode 0 below, matching
        // redstoneModeTranslationKey.
        this.redstoneMode = tag.m_128445_(REDSTONE_MODE_TAG);

        if (this.redstoneMode < 0 || this.redstoneMode >= REDSTONE_MODE_COUNT) {
            this.redstoneMode = 0;
        }

        this.emittingRedstone = tag.m_128471_(EMITTING_REDSTONE_TAG);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);

        // Uses the same "energy" key that the wrench drop writes onto the item stack.
        tag.m_128347_(ITEM_ENERGY_TAG, this.energy);
        tag.m_128365_(INVENTORY_TAG, this.inventory.serializeNBT());
        tag.m_128344_(REDSTONE_MODE_TAG, this.redstoneMode);
        tag.m_128379_(EMITTING_REDSTONE_TAG, this.emittingRedstone);
    }

    @Override
    public boolean acceptsEnergyFrom(EnergyNetBE emitter, Direction side) {
        // The facing side only emits and every other side only accepts, so no side does both.
        if (emitter == null) {
            return false;
        }

        return side != this.getFacingDirection();
    }

    @Override
    public boolean emitsEnergyTo(EnergyNetBE receiver, Direction side) {
        if (receiver == null) {
            return false;
        }

        return side == this.getFacingDirection();
    }

    @Override
    protected boolean acceptsEnergyFromExternal(EnergyEndpoint emitter, Direction side) {
        return emitter != null && side != null && side != this.getFacingDirection();
    }

    @Override
    protected boolean emitsEnergyToExternal(EnergyEndpoint receiver, Direction side) {
        return receiver != null && side != null && side == this.getFacingDirection();
    }

    @Override
    protected boolean isEnergyNetOvervoltageSensitive() {
        return true;
    }

    @Override
    protected int defineEnergyNodeMask() {
        // Registers the block as both a source and a sink, and never as a conductor.
        return EnergyNodeType.SOURCE.getMask()
                | EnergyNodeType.SINK.getMask();
    }

    @Override
    protected int defineEnergyNodeTier(EnergyNodeType type) {
        return switch (type) {
            case SOURCE, SINK -> TIER;
            case CONDUCTOR -> 0;
        };
    }

    @Override
    protected double defineEnergyNodeInnerLoss(EnergyNodeType type) {
        return switch (type) {
            case SOURCE, SINK -> TERMINAL_INNER_LOSS;
            case CONDUCTOR -> 0.0;
        };
    }

    @Override
    protected double defineEnergyNodeAmount(EnergyNodeType type) {
        return switch (type) {
            case SOURCE -> this.getOfferedEnergy();
            // Sink demand is the free space, never negative. At 39000 stored the demand is 1000;
            // at 40500 it is 0.
            case SINK -> Math.max(0.0, MAX_STORAGE - this.energy);
            case CONDUCTOR -> 0.0;
        };
    }

    @Override
    protected double receiveEnergyFromEnergyNet(double amount, double voltage) {
        // Returning the whole amount reports none of it accepted once the store is full. Below
        // full, all of it is taken, even past capacity: at 39990, receiving 32 gives 40022 and
        // returns 0.
        if (this.energy >= MAX_STORAGE) {
            return amount;
        }

        this.energy += amount;
        this.onEnergyChanged();

        return 0.0;
    }

    @Override
    protected void changeEnergyFromEnergyNet(double amount) {
        // Non-finite results are ignored. Any other result is clamped to the range 0 to
        // LOAD_OVERFLOW_LIMIT, so an over-capacity store keeps its surplus.
        double next = this.energy - amount;

        if (!Double.isFinite(next)) {
            return;
        }

        this.energy = Math.max(0.0D, Math.min(LOAD_OVERFLOW_LIMIT, next));
        this.onEnergyChanged();
    }

    @Override
    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        if (capability == ForgeCapabilities.ENERGY) {
            // A null side returns the side-less storage or the whole inventory. Any direction
            // returns the per-side wrapper, whose rules depend on facing.
            return (side == null ? this.generalEnergyCapability : this.sidedEnergyCapabilities[side.ordinal()]).cast();
        }

        if (capability == ForgeCapabilities.ITEM_HANDLER) {
            return (side == null ? this.inventoryCapability : this.sidedInventoryCapabilities[side.ordinal()]).cast();
        }

        return super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();

        this.generalEnergyCapability.invalidate();

        for (LazyOptional<net.minecraftforge.energy.IEnergyStorage> capability : this.sidedEnergyCapabilities) {
            capability.invalidate();
        }

        this.inventoryCapability.invalidate();

        for (LazyOptional<IItemHandler> capability : this.sidedInventoryCapabilities) {
            capability.invalidate();
        }
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();

        // Builds fresh LazyOptionals around the same storage and view objects, because the old
        // ones were invalidated in invalidateCaps.
        this.generalEnergyCapability = LazyOptional.of(() -> this.generalEnergy);

        for (Direction direction : Direction.values()) {
            BatBoxEnergyStorage storage = this.sidedEnergy[direction.ordinal()];

            this.sidedEnergyCapabilities[direction.ordinal()] = LazyOptional.of(() -> storage);
        }

        this.inventoryCapability = LazyOptional.of(() -> this.inventory);

        for (Direction direction : Direction.values()) {
            SidedInventoryView inventoryView = this.sidedInventories[direction.ordinal()];

            this.sidedInventoryCapabilities[direction.ordinal()] = LazyOptional.of(() -> inventoryView);
        }
    }

    @Override
    public boolean wrenchCanSetFacing(Player player, int side) {
        // Accepts only direction indices 0 to 5 that differ from the current facing.
        return side >= 0
                && side < Direction.values().length
                && this.getFacing() != side;
    }

    @Override
    public short getFacing() {
        return (short) this.getFacingDirection().m_122411_();
    }

    @Override
    public void setFacing(short side) {
        // Updates the block state only when it has FACING and the value differs. The energy net is
        // refreshed after the state change so that getFacingDirection, which reads the state,
        // already returns the new side.
        Direction facing = Direction.m_122376_(side);
        BlockState state = this.m_58900_();

        if (state.m_61138_(BatBoxBlock.FACING) && state.m_61143_(BatBoxBlock.FACING) != facing) {
            BlockState newState = state.m_61124_(BatBoxBlock.FACING, facing);
            Level level = this.m_58904_();

            if (level != null) {
                level.m_7731_(this.m_58899_(), newState, Block.UPDATE_ALL);
            }

            this.refreshEnergyNet();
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
        ItemStack stack = new ItemStack(IC2Registries.BLOCK_ELECTRIC_ITEM.get());
        // Keeps a configured share of the stored energy. For example, 30000 with a factor of 0.8
        // writes 24000; a result of zero or less writes no tag.
        double retained = this.energy * IC2Config.STORAGE_BLOCK_DROPS.get();

        if (retained > 0) {
            stack.m_41784_().m_128347_(ITEM_ENERGY_TAG, retained);
        }

        return stack;
    }

    protected boolean chargeItem() {
        // Needs at least one whole unit, since the transfer amounts below are ints.
        if (this.energy < 1) {
            return false;
        }

        ItemStack stack = this.inventory.getStackInSlot(CHARGE_SLOT);

        // Items with no Powered type count as tier 1 (see getEnergyTier), so they pass this check.
        if (stack.m_41619_() || getEnergyTier(stack) > TIER) {
            return false;
        }

        net.minecraftforge.energy.IEnergyStorage storage = stack
                .getCapability(ForgeCapabilities.ENERGY)
                .resolve()
                .orElse(null);

        if (storage == null || !storage.canReceive()) {
            return false;
        }

        // Clamps the double to the int range before asking the item's storage.
        int amount = this.energy >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) this.energy;
        int simulated = storage.receiveEnergy(amount, true);

        if (simulated <= 0) {
            return false;
        }

        // Transfer only what both the live storage and a copy of the charged item report as accepted.
        int storedBefore = storage.getEnergyStored();
        ItemStack original = stack.m_41777_();
        int reported = storage.receiveEnergy(Math.min(amount, simulated), false);
        ItemStack updated = stack.m_41777_();
        net.minecraftforge.energy.IEnergyStorage persistentStorage = updated
                .getCapability(ForgeCapabilities.ENERGY)
                .resolve()
                .orElse(null);
        int transferred = persistentStorage == null
                ? 0
                : Math.min(
                reported,
                Math.min(storage.getEnergyStored() - storedBefore, persistentStorage.getEnergyStored() - storedBefore)
        );

        if (transferred <= 0) {
            this.inventory.setStackInSlot(CHARGE_SLOT, original);
            return false;
        }

        this.inventory.setStackInSlot(CHARGE_SLOT, updated);
        this.energy -= transferred;
        this.onEnergyChanged();

        return true;
    }

    protected boolean dischargeItem() {
        // Free space, not a fixed rate. At 39000 stored, up to 1000 is requested from the item.
        double demanded = MAX_STORAGE - this.energy;

        if (demanded <= 0) {
            return false;
        }

        ItemStack stack = this.inventory.getStackInSlot(DISCHARGE_SLOT);

        if (stack.m_41619_()) {
            return false;
        }

        // Forge-energy extraction is tried first. If the item has no capability, cannot extract,
        // is above tier 1, or gives nothing, the code falls through to the consumable table.
        if (getEnergyTier(stack) <= TIER) {
            net.minecraftforge.energy.IEnergyStorage storage = stack
                    .getCapability(ForgeCapabilities.ENERGY)
                    .resolve()
                    .orElse(null);

            if (storage != null && storage.canExtract()) {
                int request = demanded >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) demanded;
                int extracted = storage.extractEnergy(request, false);

                if (extracted > 0) {
                    this.energy += extracted;
                    this.onEnergyChanged();

                    return true;
                }
            }
        }

        // A consumable is used even if its value overshoots capacity. At 39990, adding 16000 gives
        // 55990, which is still within LOAD_OVERFLOW_LIMIT.
        int consumableEnergy = getConsumableEnergyValue(stack);

        if (consumableEnergy <= 0) {
            return false;
        }

        // Shrinks the stack in place, then writes it back through setStackInSlot so the handler's
        // change hook runs; a stack left empty is replaced with the empty constant.
        stack.m_41774_(1);

        if (stack.m_41619_()) {
            this.inventory.setStackInSlot(DISCHARGE_SLOT, ItemStack.f_41583_);
        } else {
            this.inventory.setStackInSlot(DISCHARGE_SLOT, stack);
        }

        this.energy += consumableEnergy;
        this.onEnergyChanged();

        return true;
    }

    protected double getOfferedEnergy() {
        // Offers nothing below one full packet: 31.9 gives 0.0 and 100 gives 32.
        if (this.energy < OUTPUT || this.isEnergyOutputBlocked()) {
            return 0.0;
        }

        return Math.min(this.energy, OUTPUT);
    }

    protected boolean shouldEmitRedstone() {
        boolean desired = switch (this.redstoneMode) {
            case 0 -> false;
            // Mode 1 threshold: 40000 - 32 * 20 = 39360.
            case 1 -> this.energy >= MAX_STORAGE - OUTPUT * 20;
            case 2 -> this.energy > OUTPUT && this.energy < MAX_STORAGE;
            // Emits while partly filled or low, and stays off at exactly OUTPUT, at full, and
            // above full.
            case 3 -> (this.energy > OUTPUT && this.energy < MAX_STORAGE) || this.energy < OUTPUT;
            case 4 -> this.energy < OUTPUT;
            case 5 -> false;
            case 6 -> false;
            default -> false;
        };

        // A new desired state must persist: with the counter at 5, the first five differing calls
        // count it down and return the old state, and the sixth switches. Any call that matches,
        // or that switches, resets the counter to 5.
        if (this.emittingRedstone != desired && this.redstoneUpdateInhibit != 0) {
            this.redstoneUpdateInhibit--;

            return this.emittingRedstone;
        }

        this.redstoneUpdateInhibit = 5;

        return desired;
    }

    protected boolean isEnergyOutputBlocked() {
        // Mode 5 blocks output whenever powered. Mode 6 blocks it while powered and below
        // capacity, so output resumes once the store is full.
        return (this.redstoneMode == 5 && this.hasRedstone)
                || (this.redstoneMode == 6 && this.hasRedstone && this.energy < MAX_STORAGE);
    }

    protected Direction getFacingDirection() {
        BlockState state = this.m_58900_();

        // Falls back to SOUTH when the state has no FACING property.
        return state.m_61138_(BatBoxBlock.FACING)
                ? state.m_61143_(BatBoxBlock.FACING)
                : Direction.SOUTH;
    }

    protected void onEnergyChanged() {
        this.m_6596_();

        Level level = this.m_58904_();

        // The level call runs only when a level is present and its f_46443_ flag is false.
        if (level != null && !level.f_46443_) {
            level.m_46717_(this.m_58899_(), this.m_58900_().m_60734_());
        }
    }

    /**
     * Fixed yields for single-use items. One item is consumed per successful discharge call; other
     * items yield 0.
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

    protected static int getEnergyTier(ItemStack stack) {
        // Only Powered items report their own tier. Everything else counts as tier 1, the same as
        // TIER.
        if (stack.m_41720_() instanceof Powered item) {
            return item.getEnergyTier(stack);
        }

        return 1;
    }

    protected class BatBoxInventory extends ItemStackHandler {

        protected BatBoxInventory() {
            super(2);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            // The charge slot takes only tier-1-or-lower items whose simulated receive is
            // positive, so an already full item is rejected.
            if (slot == CHARGE_SLOT) {
                if (getEnergyTier(stack) > TIER) {
                    return false;
                }

                net.minecraftforge.energy.IEnergyStorage storage = stack
                        .getCapability(ForgeCapabilities.ENERGY)
                        .resolve()
                        .orElse(null);

                return storage != null && storage.receiveEnergy(Integer.MAX_VALUE, true) > 0;
            }

            if (slot == DISCHARGE_SLOT) {
                // Consumables are accepted before the tier check, so tier never keeps them out of
                // the discharge slot.
                if (getConsumableEnergyValue(stack) > 0) {
                    return true;
                }

                if (getEnergyTier(stack) > TIER) {
                    return false;
                }

                net.minecraftforge.energy.IEnergyStorage storage = stack
                        .getCapability(ForgeCapabilities.ENERGY)
                        .resolve()
                        .orElse(null);

                return storage != null && storage.extractEnergy(Integer.MAX_VALUE, true) > 0;
            }

            return false;
        }

        @Override
        protected void onContentsChanged(int slot) {
            BatBoxBE.this.m_6596_();
        }
    }

    /**
     * Forwards every call to the shared inventory, adding side rules for insertion and extraction.
     * UP favours the charge slot, DOWN favours the discharge slot, and horizontal sides reach
     * both.
     */
    protected class SidedInventoryView implements IItemHandler {

        protected Direction side;

        protected SidedInventoryView(Direction side) {
            this.side = side;
        }

        @Override
        public int getSlots() {
            return BatBoxBE.this.inventory.getSlots();
        }

        @NotNull
        @Override
        public ItemStack getStackInSlot(int slot) {
            return BatBoxBE.this.inventory.getStackInSlot(slot);
        }

        @NotNull
        @Override
        public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            if (!this.canInsertFromSide(slot, stack)) {
                return stack;
            }

            return BatBoxBE.this.inventory.insertItem(slot, stack, simulate);
        }

        @NotNull
        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            if (!this.canExtractFromSide(slot)) {
                return ItemStack.f_41583_;
            }

            return BatBoxBE.this.inventory.extractItem(slot, amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            return BatBoxBE.this.inventory.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return this.canInsertFromSide(slot, stack);
        }

        /**
         * A side only reaches a slot that is not its own when its own slot would refuse the stack.
         * For example, from UP, a chargeable item can go only into slot 0, while a consumable,
         * which slot 0 rejects, may go into slot 1. From NORTH, no slot is preferred, so any valid
         * slot is allowed.
         */
        protected boolean canInsertFromSide(int slot, ItemStack stack) {
            if (!BatBoxBE.this.inventory.isItemValid(slot, stack)) {
                return false;
            }

            Direction preferred = preferredSide(slot);

            if (preferred == this.side) {
                return true;
            }

            for (int other = 0; other < BatBoxBE.this.inventory.getSlots(); other++) {
                if (other == slot || preferredSide(other) != this.side) {
                    continue;
                }

                if (BatBoxBE.this.inventory.isItemValid(other, stack)) {
                    return false;
                }
            }

            return true;
        }

        /**
         * From UP only slot 0 can be extracted and from DOWN only slot 1; horizontal sides can
         * extract either slot. Out-of-range slots are refused.
         */
        protected boolean canExtractFromSide(int slot) {
            if (slot < 0 || slot >= BatBoxBE.this.inventory.getSlots()) {
                return false;
            }

            if (preferredSide(slot) == this.side) {
                return true;
            }

            for (int other = 0; other < BatBoxBE.this.inventory.getSlots(); other++) {
                if (other != slot && preferredSide(other) == this.side) {
                    return false;
                }
            }

            return true;
        }

        protected Direction preferredSide(int slot) {
            return slot == CHARGE_SLOT
                    ? Direction.UP
                    : Direction.DOWN;
        }
    }

    protected class BatBoxEnergyStorage implements net.minecraftforge.energy.IEnergyStorage {

        protected Direction side;

        protected BatBoxEnergyStorage(@Nullable Direction side) {
            this.side = side;
        }

        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            if (maxReceive <= 0 || !this.canReceive() || BatBoxBE.this.energy >= MAX_STORAGE) {
                return 0;
            }

            // Free space is floored to an int and each call is capped at OUTPUT. At 39980.5
            // stored, free is 19, so a 100 request gets 19.
            int free = (int) Math.min(
                    Integer.MAX_VALUE,
                    Math.floor(MAX_STORAGE - BatBoxBE.this.energy)
            );
            int accepted = Math.min(Math.min(maxReceive, OUTPUT), free);

            if (!simulate && accepted > 0) {
                BatBoxBE.this.energy += accepted;
                BatBoxBE.this.onEnergyChanged();
            }

            return accepted;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            // Refuses while output is blocked by redstone, or below one full packet of 32.
            if (maxExtract <= 0
                    || !this.canExtract()
                    || BatBoxBE.this.isEnergyOutputBlocked()
                    || BatBoxBE.this.energy < OUTPUT) {
                return 0;
            }

            int available = BatBoxBE.this.energy >= Integer.MAX_VALUE
                    ? Integer.MAX_VALUE
                    : (int) BatBoxBE.this.energy;
            int requested = Math.min(Math.min(maxExtract, OUTPUT), available);

            // The request is passed through the output budget, and the floor of what it allows is
            // taken. That budget is charged only when simulate is false.
            double allowed = BatBoxBE.this.consumeEnergyOutputBudget(
                    requested,
                    simulate
            );
            int extracted = allowed >= Integer.MAX_VALUE
                    ? Integer.MAX_VALUE
                    : Math.max(0, (int) Math.floor(allowed));

            if (!simulate && extracted > 0) {
                BatBoxBE.this.energy -= extracted;
                BatBoxBE.this.onEnergyChanged();
            }

            return extracted;
        }

        @Override
        public int getEnergyStored() {
            // Never reports more than MAX_STORAGE, even while the store holds a surplus.
            return Math.min(BatBoxBE.this.getStoredEnergy(), MAX_STORAGE);
        }

        @Override
        public int getMaxEnergyStored() {
            return MAX_STORAGE;
        }

        @Override
        public boolean canExtract() {
            // The side-less storage has a null side, so both canExtract and canReceive return
            // false for it.
            return this.side != null && this.side == BatBoxBE.this.getFacingDirection();
        }

        @Override
        public boolean canReceive() {
            return this.side != null && this.side != BatBoxBE.this.getFacingDirection();
        }
    }
}

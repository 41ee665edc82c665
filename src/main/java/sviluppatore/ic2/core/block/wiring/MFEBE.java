/*
 * Stores energy in a tier 3 block entity that holds up to 4,000,000. It takes input on every face
 * except its facing and sends up to 512 per tick out of the facing, both through its own energy
 * net hooks and through Forge energy capabilities. Each server tick charges the item in slot 0,
 * drains a battery or burns a consumable from slot 1, pushes energy out of the facing unless the
 * redstone mode blocks it, and updates a debounced redstone signal. One double `energy` field is
 * shared by the tick, the net callbacks, the per-face Forge storages and the item slots, and most
 * paths that change it call onEnergyChanged.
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

public class MFEBE extends EnergyNetBE implements MenuProvider, IWrenchable, IEnergyStorage {
    public static final int TIER = 3;
    public static final int OUTPUT = 512;
    public static final int MAX_STORAGE = 4_000_000;
    public static final String ITEM_ENERGY_TAG = "energy";
    private static final double TERMINAL_INNER_LOSS = 0.4;
    /**
     * Upper bound used both by the NBT load and by changeEnergyFromEnergyNet, while MAX_STORAGE
     * only gates intake.
     */
    private static final double LOAD_OVERFLOW_LIMIT = MAX_STORAGE + OUTPUT + 16_000;
    private static final String INVENTORY_TAG = "inventory";
    private static final String REDSTONE_MODE_TAG = "redstoneMode";
    private static final String EMITTING_REDSTONE_TAG = "emittingRedstone";
    /**
     * Modes 1 to 4 choose when shouldEmitRedstone emits, modes 5 and 6 gate output in
     * isEnergyOutputBlocked, and mode 0 does neither; cycleRedstoneMode wraps 6 back to 0.
     */
    private static final int REDSTONE_MODE_COUNT = 7;
    private static final int CHARGE_SLOT = 0;
    private static final int DISCHARGE_SLOT = 1;

    protected MFEInventory inventory;
    /**
     * Indexed by Direction.ordinal(), one view per face; getCapability hands these out for a
     * non-null side.
     */
    protected SidedInventoryView[] sidedInventories;
    protected LazyOptional<IItemHandler>[] sidedInventoryCapabilities;
    protected LazyOptional<IItemHandler> inventoryCapability;
    /**
     * One storage per face, plus generalEnergy with a null side; a null side makes canReceive and
     * canExtract false, so the general capability reports stored energy but never moves any.
     */
    protected MFEEnergyStorage[] sidedEnergy;
    protected MFEEnergyStorage generalEnergy;
    protected LazyOptional<net.minecraftforge.energy.IEnergyStorage>[] sidedEnergyCapabilities;
    protected LazyOptional<net.minecraftforge.energy.IEnergyStorage> generalEnergyCapability;

    /**
     * Kept as a double so fractional net amounts add up; it can sit above MAX_STORAGE after
     * consumables or net deliveries, which is why several reads clamp it.
     */
    protected double energy;
    protected byte redstoneMode;
    /**
     * Last sampled redstone input; it is refreshed only in modes 5 and 6, the only modes that read
     * it.
     */
    protected boolean hasRedstone;
    protected boolean emittingRedstone;
    /**
     * Countdown for shouldEmitRedstone; it is reset to 5 whenever the wanted and current signals
     * agree or a change goes through.
     */
    protected int redstoneUpdateInhibit = 5;

    public MFEBE(BlockPos pos, BlockState blockState) {
        this(IC2Registries.MFE_BLOCK_ENTITY.get(), pos, blockState);
    }

    @SuppressWarnings("unchecked")
    protected MFEBE(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        super(type, pos, blockState);
        inventory = new MFEInventory();
        sidedInventories = new SidedInventoryView[Direction.values().length];
        inventoryCapability = LazyOptional.of(() -> inventory);
        sidedEnergy = new MFEEnergyStorage[Direction.values().length];
        generalEnergy = new MFEEnergyStorage(null);
        sidedEnergyCapabilities = new LazyOptional[Direction.values().length];
        generalEnergyCapability = LazyOptional.of(() -> generalEnergy);
        sidedInventoryCapabilities = new LazyOptional[Direction.values().length];

        // A fresh local per iteration lets each lambda capture its own storage and view, and the
        // arrays keep them so reviveCaps can wrap the same objects again.
        for (Direction direction : Direction.values()) {
            MFEEnergyStorage storage = new MFEEnergyStorage(direction);
            sidedEnergy[direction.ordinal()] = storage;
            sidedEnergyCapabilities[direction.ordinal()] = LazyOptional.of(() -> storage);

            SidedInventoryView inventoryView = new SidedInventoryView(direction);
            sidedInventories[direction.ordinal()] = inventoryView;
            sidedInventoryCapabilities[direction.ordinal()] = LazyOptional.of(() -> inventoryView);
        }
    }

    /**
     * Item work runs even without a level; after it come the input sample, the push out of the
     * facing, and last the emitted signal, which therefore reflects energy after the push.
     */
    public void serverTick() {
        boolean inventoryChanged = this.chargeItem();
        inventoryChanged |= this.dischargeItem();

        Level level = this.m_58904_();
        if (level == null) {
            return;
        }

        if (this.redstoneMode == 5 || this.redstoneMode == 6) {
            this.hasRedstone = level.m_276867_(this.m_58899_());
        }

        // Only full packets go out: with 700 stored, min(512, floor(700)) = 512 is offered, and
        // with 511 nothing is pushed; only what the neighbour accepted is subtracted.
        if (this.energy >= OUTPUT && !this.isEnergyOutputBlocked()) {
            int transferred = this.pushForgeEnergy(this.getFacingDirection(), (int)Math.min(OUTPUT, Math.floor(this.energy)));
            if (transferred > 0) {
                this.energy -= transferred;
                this.onEnergyChanged();
            }
        }

        // A change in signal triggers a block update so neighbours read the new output.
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

    /**
     * Clamps into int range, and a negative value reports 0, unlike getStored, which casts
     * directly.
     */
    public int getStoredEnergy() {
        if (this.energy <= 0.0D) {
            return 0;
        }
        if (this.energy >= Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int)this.energy;
    }

    @Override
    public int getStored() {
        return (int)this.energy;
    }

    @Override
    public void setStored(int energy) {
        this.energy = energy;
        this.onEnergyChanged();
    }

    @Override
    public int addEnergy(int amount) {
        // Adds without a capacity check and reports the whole amount as taken.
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
        // Scales stored energy onto 0 to 15: 2,000,000 / 4,000,000 × 15 = 7.5, which rounds to 8.
        return (int)Math.round(this.energy / MAX_STORAGE * 15.0D);
    }

    public byte getRedstoneMode() {
        return this.redstoneMode;
    }

    public void setRedstoneMode(byte redstoneMode) {
        this.redstoneMode = redstoneMode;
        this.m_6596_();
    }

    public boolean isEmittingRedstone() {
        return this.emittingRedstone;
    }

    public void cycleRedstoneMode(Player player) {
        // Steps 0 to 6 and back to 0, then shows the player the translated name of the new mode.
        this.redstoneMode = (byte)((this.redstoneMode + 1) % REDSTONE_MODE_COUNT);
        this.m_6596_();
        player.m_213846_(Component.m_237115_(redstoneModeTranslationKey(this.redstoneMode)));
    }

    public static String redstoneModeTranslationKey(int mode) {
        // Out-of-range modes fall back to suffix 0, so mode 9 gives the same key as mode 0.
        int normalized = mode >= 0 && mode < REDSTONE_MODE_COUNT ? mode : 0;
        return "ic2.EUStorage.gui.mod.redstone" + normalized;
    }

    /**
     * Restores energy written by getWrenchDrop; a missing, non-finite or non-positive value leaves
     * current energy alone, and the value is not capped.
     */
    public void loadEnergyFromItem(ItemStack stack) {
        if (stack.m_41782_() && stack.m_41783_().m_128441_(ITEM_ENERGY_TAG)) {
            double stored = stack.m_41783_().m_128459_(ITEM_ENERGY_TAG);
            if (Double.isFinite(stored) && stored > 0.0D) {
                this.energy = stored;
                this.onEnergyChanged();
            }
        }
    }

    public void dropInventory(Level level) {
        // Each non-empty slot is spawned at this position and then cleared, so a later save or
        // drop does not include it.
        for (int slot = 0; slot < this.inventory.getSlots(); slot++) {
            ItemStack stack = this.inventory.getStackInSlot(slot);
            if (!stack.m_41619_()) {
                Containers.m_18992_(level, this.m_58899_().m_123341_(), this.m_58899_().m_123342_(), this.m_58899_().m_123343_(), stack);
                this.inventory.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }
    }

    public Component m_5446_() {
        return Component.m_237115_("block.ic2.mfe");
    }

    @Nullable
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new MFEMu(containerId, playerInventory, this);
    }

    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        double stored = tag.m_128459_("energy");
        // NaN, infinite or non-positive values load as 0. The cap lets a save hold up to one
        // packet and one energium dust over capacity (4,016,512).
        this.energy = Double.isFinite(stored) && stored > 0.0D ? Math.min(stored, LOAD_OVERFLOW_LIMIT) : 0.0D;
        // The inventory is read only when the tag is present; otherwise the constructor's empty
        // slots stay.
        if (tag.m_128441_(INVENTORY_TAG)) {
            this.inventory.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
        }
        // Read as a byte, and values outside 0 to 6 reset to 0.
        this.redstoneMode = tag.m_128445_(REDSTONE_MODE_TAG);
        if (this.redstoneMode < 0 || this.redstoneMode >= REDSTONE_MODE_COUNT) {
            this.redstoneMode = 0;
        }
        // Restores the last emitted signal, so the debounce in shouldEmitRedstone compares against
        // what was emitted before the save.
        this.emittingRedstone = tag.m_128471_(EMITTING_REDSTONE_TAG);
    }

    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128347_("energy", this.energy);
        tag.m_128365_(INVENTORY_TAG, this.inventory.serializeNBT());
        tag.m_128344_(REDSTONE_MODE_TAG, this.redstoneMode);
        tag.m_128379_(EMITTING_REDSTONE_TAG, this.emittingRedstone);
    }

    /**
     * Net input is allowed on the five faces other than the facing, output only on the facing; a
     * null peer is refused.
     */
    public boolean acceptsEnergyFrom(EnergyNetBE emitter, Direction side) {
        if (emitter == null) {
            return false;
        }
        return side != this.getFacingDirection();
    }

    public boolean emitsEnergyTo(EnergyNetBE receiver, Direction side) {
        if (receiver == null) {
            return false;
        }
        return side == this.getFacingDirection();
    }

    protected boolean acceptsEnergyFromExternal(EnergyEndpoint emitter, Direction side) {
        return emitter != null && side != null && side != this.getFacingDirection();
    }

    protected boolean emitsEnergyToExternal(EnergyEndpoint receiver, Direction side) {
        return receiver != null && side != null && side == this.getFacingDirection();
    }

    protected boolean isEnergyNetOvervoltageSensitive() {
        return true;
    }

    /**
     * The node is both source and sink, and tier 3 and inner loss 0.4 apply to both roles, while
     * the conductor role gets 0.
     */
    protected int defineEnergyNodeMask() {
        return EnergyNodeType.SOURCE.getMask() | EnergyNodeType.SINK.getMask();
    }

    protected int defineEnergyNodeTier(EnergyNodeType type) {
        return switch (type) {
            case SOURCE, SINK -> TIER;
            case CONDUCTOR -> 0;
        };
    }

    protected double defineEnergyNodeInnerLoss(EnergyNodeType type) {
        return switch (type) {
            case SOURCE, SINK -> TERMINAL_INNER_LOSS;
            case CONDUCTOR -> 0.0D;
        };
    }

    /**
     * The source amount is what getOfferedEnergy allows this tick, and the sink amount is free
     * space, e.g. 3,999,700 stored asks for 300.
     */
    protected double defineEnergyNodeAmount(EnergyNodeType type) {
        return switch (type) {
            case SOURCE -> this.getOfferedEnergy();
            case SINK -> Math.max(0.0D, MAX_STORAGE - this.energy);
            case CONDUCTOR -> 0.0D;
        };
    }

    /**
     * Returns the leftover: the whole amount when already at or above MAX_STORAGE, otherwise 0
     * after taking all of it, so one delivery can lift energy past capacity.
     */
    protected double receiveEnergyFromEnergyNet(double amount, double voltage) {
        if (this.energy >= MAX_STORAGE) {
            return amount;
        }
        this.energy += amount;
        this.onEnergyChanged();
        return 0.0D;
    }

    /**
     * A negative amount adds energy. The result is clamped to [0, LOAD_OVERFLOW_LIMIT], and a
     * non-finite result leaves the energy unchanged.
     */
    protected void changeEnergyFromEnergyNet(double amount) {
        double next = this.energy - amount;
        if (!Double.isFinite(next)) {
            return;
        }
        // E.g. energy 1,000 with amount 512 gives 488, and amount 2,000 gives 0 rather than a
        // negative value.
        this.energy = Math.max(0.0D, Math.min(LOAD_OVERFLOW_LIMIT, next));
        this.onEnergyChanged();
    }

    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        // A null side gets the general objects and a face gets its own object by ordinal, so the
        // energy and item rules depend on which face asks.
        if (capability == ForgeCapabilities.ENERGY) {
            return (side == null ? this.generalEnergyCapability : this.sidedEnergyCapabilities[side.ordinal()]).cast();
        }
        if (capability == ForgeCapabilities.ITEM_HANDLER) {
            return (side == null ? this.inventoryCapability : this.sidedInventoryCapabilities[side.ordinal()]).cast();
        }
        return super.getCapability(capability, side);
    }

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

    /**
     * Builds new LazyOptionals around the same storage and view objects, since an invalidated
     * LazyOptional stays invalid; stored energy and items are untouched.
     */
    public void reviveCaps() {
        super.reviveCaps();
        this.generalEnergyCapability = LazyOptional.of(() -> this.generalEnergy);
        for (Direction direction : Direction.values()) {
            MFEEnergyStorage storage = this.sidedEnergy[direction.ordinal()];
            this.sidedEnergyCapabilities[direction.ordinal()] = LazyOptional.of(() -> storage);
        }

        this.inventoryCapability = LazyOptional.of(() -> this.inventory);
        for (Direction direction : Direction.values()) {
            SidedInventoryView inventoryView = this.sidedInventories[direction.ordinal()];
            this.sidedInventoryCapabilities[direction.ordinal()] = LazyOptional.of(() -> inventoryView);
        }
    }

    public boolean wrenchCanSetFacing(Player player, int side) {
        // Accepts only a valid face index that differs from the current facing.
        return side >= 0 && side < Direction.values().length && this.getFacing() != side;
    }

    public short getFacing() {
        return (short)this.getFacingDirection().m_122411_();
    }

    /**
     * Does nothing if the state lacks FACING or already faces that way; otherwise it writes the
     * new state with full updates when a level exists, then refreshes the energy net, because
     * which faces accept and emit follows the facing.
     */
    public void setFacing(short side) {
        Direction facing = Direction.m_122376_(side);
        BlockState state = this.m_58900_();
        if (!state.m_61138_(MFEBlock.FACING) || state.m_61143_(MFEBlock.FACING) == facing) {
            return;
        }

        BlockState newState = state.m_61124_(MFEBlock.FACING, facing);
        Level level = this.m_58904_();
        if (level != null) {
            level.m_7731_(this.m_58899_(), newState, Block.UPDATE_ALL);
        }
        this.refreshEnergyNet();
        this.m_6596_();
    }

    public boolean wrenchCanRemove(Player player) {
        return true;
    }

    public float getWrenchDropRate() {
        return 1.0F;
    }

    public ItemStack getWrenchDrop(Player player) {
        ItemStack stack = new ItemStack(IC2Registries.MFE_ITEM.get());
        // The dropped item keeps stored energy times the configured fraction, e.g. 1,000,000 × 0.8
        // = 800,000; nothing is written when the result is 0 or less.
        double retained = this.energy * IC2Config.STORAGE_BLOCK_DROPS.get().doubleValue();
        if (retained > 0.0D) {
            stack.m_41784_().m_128347_(ITEM_ENERGY_TAG, retained);
        }
        return stack;
    }

    protected boolean chargeItem() {
        // Below 1 unit the int offer would be 0, so nothing is tried; the item must be tier 3 or
        // lower and able to receive.
        if (this.energy < 1.0D) {
            return false;
        }

        ItemStack stack = this.inventory.getStackInSlot(CHARGE_SLOT);
        if (stack.m_41619_() || getEnergyTier(stack) > TIER) {
            return false;
        }

        net.minecraftforge.energy.IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
        if (storage == null || !storage.canReceive()) {
            return false;
        }

        // The offer is capped at int range and a simulated receive sets the real amount: 1,000.7
        // stored offers 1,000, and a simulation of 300 leads to a real receive of 300.
        int amount = this.energy >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)this.energy;
        int simulated = storage.receiveEnergy(amount, true);
        if (simulated <= 0) {
            return false;
        }

        int storedBefore = storage.getEnergyStored();
        // The moved amount is the least of the reported value, the rise in the live storage and
        // the rise seen through a fresh copy's capability, so energy counts only if it shows up in
        // the copied stack; if none does, the pre-charge copy is put back.
        ItemStack original = stack.m_41777_();
        int reported = storage.receiveEnergy(Math.min(amount, simulated), false);
        ItemStack updated = stack.m_41777_();
        net.minecraftforge.energy.IEnergyStorage persistentStorage
            = updated.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
        int transferred = persistentStorage == null
            ? 0
            : Math.min(reported, Math.min(
                storage.getEnergyStored() - storedBefore,
                persistentStorage.getEnergyStored() - storedBefore
            ));
        if (transferred <= 0) {
            this.inventory.setStackInSlot(CHARGE_SLOT, original);
            return false;
        }

        // The slot receives the copy, so the handler sees the change and the inventory is flagged.
        this.inventory.setStackInSlot(CHARGE_SLOT, updated);
        this.energy -= transferred;
        this.onEnergyChanged();
        return true;
    }

    protected boolean dischargeItem() {
        double demanded = MAX_STORAGE - this.energy;
        if (demanded <= 0.0D) {
            return false;
        }

        ItemStack stack = this.inventory.getStackInSlot(DISCHARGE_SLOT);
        if (stack.m_41619_()) {
            return false;
        }

        // A battery is tried first and asked for all free space, not limited to 512; only when it
        // gives nothing is the item checked as a consumable.
        if (getEnergyTier(stack) <= TIER) {
            net.minecraftforge.energy.IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
            if (storage != null && storage.canExtract()) {
                int request = demanded >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)demanded;
                int extracted = storage.extractEnergy(request, false);
                if (extracted > 0) {
                    this.energy += extracted;
                    this.onEnergyChanged();
                    return true;
                }
            }
        }

        // A consumable is used whole even near capacity, e.g. 3,999,000 stored plus 16,000 from
        // dust gives 4,015,000.
        int consumableEnergy = getConsumableEnergyValue(stack);
        if (consumableEnergy <= 0) {
            return false;
        }

        // The shrunk stack is written back so onContentsChanged runs, and an emptied stack becomes
        // the empty stack.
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

    /**
     * Offers only whole packets: 0 below 512 or when blocked, otherwise 512, since min with energy
     * of at least 512 is always 512.
     */
    protected double getOfferedEnergy() {
        if (this.energy < OUTPUT || this.isEnergyOutputBlocked()) {
            return 0.0D;
        }
        return Math.min(this.energy, OUTPUT);
    }

    protected boolean shouldEmitRedstone() {
        // Mode 1 emits at 3,989,760 or more, mode 2 strictly between 512 and capacity, mode 3
        // everywhere except at exactly 512 or at or above capacity, and mode 4 below 512; all
        // other modes emit nothing.
        boolean desired = switch (this.redstoneMode) {
            case 1 -> this.energy >= 3_989_760.0D;
            case 2 -> this.energy > OUTPUT && this.energy < MAX_STORAGE;
            case 3 -> this.energy > OUTPUT && this.energy < MAX_STORAGE || this.energy < OUTPUT;
            case 4 -> this.energy < OUTPUT;
            default -> false;
        };
        // A change must persist: the post-decrement keeps the old signal while the counter reads
        // 5, 4, 3, 2, 1, so the sixth consecutive call that wants a change returns it, and any
        // call where wanted and current agree resets the counter.
        if (this.emittingRedstone != desired && this.redstoneUpdateInhibit-- != 0) {
            return this.emittingRedstone;
        }
        this.redstoneUpdateInhibit = 5;
        return desired;
    }

    /**
     * Mode 5 blocks output whenever powered, and mode 6 blocks it while powered and below
     * capacity, so a full store still emits.
     */
    protected boolean isEnergyOutputBlocked() {
        return this.redstoneMode == 5 && this.hasRedstone
            || this.redstoneMode == 6 && this.hasRedstone && this.energy < MAX_STORAGE;
    }

    protected Direction getFacingDirection() {
        BlockState state = this.m_58900_();
        // Defaults to SOUTH when the state has no FACING property.
        return state.m_61138_(MFEBlock.FACING) ? state.m_61143_(MFEBlock.FACING) : Direction.SOUTH;
    }

    /**
     * Runs after energy changes: it flags the block entity, then, when a level exists and its
     * f_46443_ flag is false, sends the level an update for this position and block.
     */
    protected void onEnergyChanged() {
        this.m_6596_();
        Level level = this.m_58904_();
        if (level != null && !level.f_46443_) {
            level.m_46717_(this.m_58899_(), this.m_58900_().m_60734_());
        }
    }

    /**
     * Fixed yields for one-shot items in the discharge slot; 0 means the item is not consumable.
     */
    protected static int getConsumableEnergyValue(ItemStack stack) {
        if (stack.m_150930_(IC2Registries.SINGLE_USE_BATTERY.get())) {
            return 1200;
        }
        if (stack.m_150930_(Items.f_42451_)) {
            return 800;
        }
        if (stack.m_150930_(IC2Registries.ENERGIUM_DUST.get())) {
            return 16_000;
        }
        return 0;
    }

    /**
     * Items that are not Powered count as tier 3, so they pass every tier check here.
     */
    protected static int getEnergyTier(ItemStack stack) {
        if (stack.m_41720_() instanceof Powered item) {
            return item.getEnergyTier(stack);
        }
        return TIER;
    }

    /**
     * Views the shared inventory from one face: contents are the same as through the null-side
     * handler, and only insert and extract are filtered.
     */
    protected class SidedInventoryView implements IItemHandler {
        protected Direction side;

        protected SidedInventoryView(Direction side) {
            this.side = side;
        }

        public int getSlots() {
            return MFEBE.this.inventory.getSlots();
        }

        @NotNull
        public ItemStack getStackInSlot(int slot) {
            return MFEBE.this.inventory.getStackInSlot(slot);
        }

        @NotNull
        public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            if (!this.canInsertFromSide(slot, stack)) {
                return stack;
            }
            return MFEBE.this.inventory.insertItem(slot, stack, simulate);
        }

        @NotNull
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            if (!this.canExtractFromSide(slot)) {
                return ItemStack.f_41583_;
            }
            return MFEBE.this.inventory.extractItem(slot, amount, simulate);
        }

        public int getSlotLimit(int slot) {
            return MFEBE.this.inventory.getSlotLimit(slot);
        }

        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return this.canInsertFromSide(slot, stack);
        }

        /**
         * A battery that fits slot 0 and is inserted from UP into slot 1 is refused, because UP
         * prefers slot 0 and the item is valid there; from NORTH, which no slot prefers, it may go
         * into either slot it is valid for.
         */
        protected boolean canInsertFromSide(int slot, ItemStack stack) {
            if (!MFEBE.this.inventory.isItemValid(slot, stack)) {
                return false;
            }

            Direction preferred = this.preferredSide(slot);
            if (preferred == this.side) {
                return true;
            }

            for (int other = 0; other < MFEBE.this.inventory.getSlots(); other++) {
                if (other != slot && this.preferredSide(other) == this.side) {
                    if (MFEBE.this.inventory.isItemValid(other, stack)) {
                        return false;
                    }
                }
            }

            return true;
        }

        /**
         * From UP only slot 0 can be pulled and from DOWN only slot 1, while the four horizontal
         * faces can pull either; out-of-range slots are refused.
         */
        protected boolean canExtractFromSide(int slot) {
            if (slot < 0 || slot >= MFEBE.this.inventory.getSlots()) {
                return false;
            }

            if (this.preferredSide(slot) == this.side) {
                return true;
            }

            for (int other = 0; other < MFEBE.this.inventory.getSlots(); other++) {
                if (other != slot && this.preferredSide(other) == this.side) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Slot 0 belongs to UP, and every other index maps to DOWN.
         */
        protected Direction preferredSide(int slot) {
            return slot == CHARGE_SLOT ? Direction.UP : Direction.DOWN;
        }
    }

    protected class MFEEnergyStorage implements net.minecraftforge.energy.IEnergyStorage {
        protected Direction side;

        protected MFEEnergyStorage(@Nullable Direction side) {
            this.side = side;
        }

        /**
         * Takes at most 512 per call and only free space: 3,999,900 stored with 1,000 offered
         * accepts min(1,000, 512, 100) = 100; it returns 0 at or over capacity or on the facing.
         */
        public int receiveEnergy(int maxReceive, boolean simulate) {
            if (maxReceive <= 0 || !this.canReceive() || MFEBE.this.energy >= MAX_STORAGE) {
                return 0;
            }

            int free = (int)Math.min(Integer.MAX_VALUE, Math.floor(MAX_STORAGE - MFEBE.this.energy));
            int accepted = Math.min(Math.min(maxReceive, OUTPUT), free);
            if (!simulate && accepted > 0) {
                MFEBE.this.energy += accepted;
                MFEBE.this.onEnergyChanged();
            }
            return accepted;
        }

        /**
         * Works only on the facing face, when output is not redstone-blocked and at least 512 is
         * stored; the request is capped at 512 and at stored energy, then trimmed by
         * consumeEnergyOutputBudget, whose result is floored to an int.
         */
        public int extractEnergy(int maxExtract, boolean simulate) {
            if (maxExtract <= 0 || !this.canExtract() || MFEBE.this.isEnergyOutputBlocked()
                || MFEBE.this.energy < OUTPUT) {
                return 0;
            }

            int available = MFEBE.this.energy >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)MFEBE.this.energy;
            int requested = Math.min(Math.min(maxExtract, OUTPUT), available);
            double allowed = MFEBE.this.consumeEnergyOutputBudget(requested, simulate);
            int extracted = allowed >= Integer.MAX_VALUE
                ? Integer.MAX_VALUE
                : Math.max(0, (int) Math.floor(allowed));
            if (!simulate && extracted > 0) {
                MFEBE.this.energy -= extracted;
                MFEBE.this.onEnergyChanged();
            }
            return extracted;
        }

        public int getEnergyStored() {
            // Reports no more than 4,000,000 even when energy sits above it.
            return Math.min(MFEBE.this.getStoredEnergy(), MAX_STORAGE);
        }

        public int getMaxEnergyStored() {
            return MAX_STORAGE;
        }

        public boolean canExtract() {
            return this.side != null && this.side == MFEBE.this.getFacingDirection();
        }

        public boolean canReceive() {
            return this.side != null && this.side != MFEBE.this.getFacingDirection();
        }
    }

    protected class MFEInventory extends ItemStackHandler {
        protected MFEInventory() {
            super(2);
        }

        /**
         * Slot 0 takes only tier 3 or lower items that would accept energy in a simulated receive,
         * so a full battery is rejected; slot 1 takes consumables, or tier 3 or lower items with
         * energy to extract, so an empty battery is rejected; any other index takes nothing.
         */
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            if (slot == CHARGE_SLOT) {
                if (getEnergyTier(stack) > TIER) {
                    return false;
                }
                net.minecraftforge.energy.IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
                return storage != null && storage.receiveEnergy(Integer.MAX_VALUE, true) > 0;
            }
            if (slot == DISCHARGE_SLOT) {
                if (getConsumableEnergyValue(stack) > 0) {
                    return true;
                }
                if (getEnergyTier(stack) > TIER) {
                    return false;
                }
                net.minecraftforge.energy.IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
                return storage != null && storage.extractEnergy(Integer.MAX_VALUE, true) > 0;
            }
            return false;
        }

        /**
         * Any slot change flags the block entity so the inventory is saved.
         */
        protected void onContentsChanged(int slot) {
            MFEBE.this.m_6596_();
        }
    }
}

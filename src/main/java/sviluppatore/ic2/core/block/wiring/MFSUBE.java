/*
 * Holds a large energy buffer in a block entity that takes energy on every face except its facing
 * side and sends energy out only through the facing side, both through the mod's energy net and
 * through Forge energy capabilities. serverTick drives each tick: it charges the item in slot 0
 * from the buffer, drains the item in slot 1 into the buffer, pushes up to OUTPUT out of the
 * facing side, then updates the redstone output after a delay. Every energy path reads and writes
 * the single energy field and reports changes through onEnergyChanged. Per-side wrappers decide
 * which slots and which energy directions each face exposes, and reviveCaps must rebuild their
 * LazyOptionals after invalidateCaps.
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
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

public class MFSUBE extends EnergyNetBE implements MenuProvider, IWrenchable, IEnergyStorage {
    public static final int TIER = 4;
    public static final int OUTPUT = 2048;
    /**
     * Capacity is 40,000,000, but energy can sit above it: the net and consumable items may add
     * past it, and loading caps it at LOAD_OVERFLOW_LIMIT instead.
     */
    public static final int MAX_STORAGE = 40000000;
    public static final String ITEM_ENERGY_TAG = "energy";
    /**
     * Inner loss reported to the energy net for both the source and the sink node.
     */
    private static final double TERMINAL_INNER_LOSS = 0.4D;
    private static final double LOAD_OVERFLOW_LIMIT = MAX_STORAGE + OUTPUT + 16_000;
    private static final String INVENTORY_TAG = "inventory";
    private static final String REDSTONE_MODE_TAG = "redstoneMode";
    private static final String EMITTING_REDSTONE_TAG = "emittingRedstone";
    /**
     * Modes 0 to 6; modes 1 to 4 choose when to emit redstone, and modes 5 and 6 let an incoming
     * signal block output.
     */
    private static final int REDSTONE_MODE_COUNT = 7;
    private static final int CHARGE_SLOT = 0;
    private static final int DISCHARGE_SLOT = 1;

    protected MFSUInventory inventory = new MFSUInventory();
    /**
     * Each array below is indexed by Direction.ordinal(), so it holds exactly one entry per face.
     */
    protected SidedInventoryView[] sidedInventories = new SidedInventoryView[Direction.values().length];
    protected LazyOptional<IItemHandler>[] sidedInventoryCapabilities;
    protected LazyOptional<IItemHandler> inventoryCapability = LazyOptional.of(() -> inventory);
    protected MFSUEnergyStorage[] sidedEnergy = new MFSUEnergyStorage[Direction.values().length];
    /**
     * Built with a null side, so canReceive and canExtract both return false: the sideless
     * capability reports stored energy but refuses every transfer.
     */
    protected MFSUEnergyStorage generalEnergy = new MFSUEnergyStorage(null);
    protected LazyOptional<net.minecraftforge.energy.IEnergyStorage>[] sidedEnergyCapabilities;
    protected LazyOptional<net.minecraftforge.energy.IEnergyStorage> generalEnergyCapability = LazyOptional.of(() -> generalEnergy);

    /**
     * Kept as a double so fractional amounts from the energy net are not lost; int views are
     * derived from it where needed.
     */
    protected double energy;
    protected byte redstoneMode;
    /**
     * Refreshed only in redstone modes 5 and 6, and read only by isEnergyOutputBlocked in those
     * modes, so a stale value in other modes has no effect.
     */
    protected boolean hasRedstone;
    protected boolean emittingRedstone;
    /**
     * Countdown used by shouldEmitRedstone to delay changes of the redstone output.
     */
    protected int redstoneUpdateInhibit = 5;

    public MFSUBE(BlockPos pos, BlockState blockState) {
        this(IC2Registries.MFSU_BLOCK_ENTITY.get(), pos, blockState);
    }

    @SuppressWarnings("unchecked")
    protected MFSUBE(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        super(type, pos, blockState);
        sidedEnergyCapabilities = new LazyOptional[Direction.values().length];
        sidedInventoryCapabilities = new LazyOptional[Direction.values().length];

        // Each face gets its own storage and view, captured through a fresh local, so every
        // LazyOptional supplies the object for that face only.
        for (Direction direction : Direction.values()) {
            MFSUEnergyStorage storage = new MFSUEnergyStorage(direction);
            sidedEnergy[direction.ordinal()] = storage;
            sidedEnergyCapabilities[direction.ordinal()] = LazyOptional.of(() -> storage);

            SidedInventoryView inventoryView = new SidedInventoryView(direction);
            sidedInventories[direction.ordinal()] = inventoryView;
            sidedInventoryCapabilities[direction.ordinal()] = LazyOptional.of(() -> inventoryView);
        }
    }

    public void serverTick() {
        // Item charging and discharging run before the level null check, so they still happen when
        // no level is set.
        boolean inventoryChanged = chargeItem();
        inventoryChanged |= dischargeItem();

        Level level = m_58904_();
        if (level == null) {
            return;
        }

        if (redstoneMode == 5 || redstoneMode == 6) {
            hasRedstone = level.m_276867_(m_58899_());
        }

        // Only full OUTPUT packets are pushed: with energy at 2048 or more, the amount is
        // min(2048, floor(energy)), which is always 2048.
        if (energy >= OUTPUT && !isEnergyOutputBlocked()) {
            int transferred = pushForgeEnergy(getFacingDirection(), (int) Math.min(OUTPUT, Math.floor(energy)));
            if (transferred > 0) {
                energy -= transferred;
                onEnergyChanged();
            }
        }

        // shouldEmitRedstone may return the old state while its delay counts down, so the
        // neighbour update runs only when the emitted state really flips.
        boolean nextEmitting = shouldEmitRedstone();
        if (nextEmitting != emittingRedstone) {
            emittingRedstone = nextEmitting;
            m_6596_();
            level.m_46672_(m_58899_(), m_58900_().m_60734_());
        }

        if (inventoryChanged) {
            m_6596_();
        }
    }

    public ItemStackHandler getInventory() {
        return inventory;
    }

    /**
     * Clamps the double into int range, giving 0 for zero or negative energy.
     */
    public int getStoredEnergy() {
        if (energy <= 0.0D) {
            return 0;
        }
        return energy >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) energy;
    }

    @Override
    public int getStored() {
        return (int) energy;
    }

    @Override
    public void setStored(int energy) {
        this.energy = energy;
        onEnergyChanged();
    }

    @Override
    public int addEnergy(int amount) {
        // Adds without any capacity check and reports the whole amount as accepted.
        energy += amount;
        onEnergyChanged();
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
        // Scales energy to 0..15, e.g. 20,000,000 / 40,000,000 * 15 = 7.5, which rounds to 8.
        return (int) Math.round(energy / MAX_STORAGE * 15.0D);
    }

    public byte getRedstoneMode() {
        return redstoneMode;
    }

    public void setRedstoneMode(byte redstoneMode) {
        this.redstoneMode = redstoneMode;
        m_6596_();
    }

    public boolean isEmittingRedstone() {
        return emittingRedstone;
    }

    public void cycleRedstoneMode(Player player) {
        // Wraps from mode 6 back to mode 0.
        redstoneMode = (byte) ((redstoneMode + 1) % REDSTONE_MODE_COUNT);
        m_6596_();
        player.m_213846_(Component.m_237115_(redstoneModeTranslationKey(redstoneMode)));
    }

    public static String redstoneModeTranslationKey(int mode) {
        // Out-of-range modes fall back to key 0, e.g. mode 9 gives the key ending in redstone0.
        int normalized = mode >= 0 && mode < REDSTONE_MODE_COUNT ? mode : 0;
        return "ic2.EUStorage.gui.mod.redstone" + normalized;
    }

    public void loadEnergyFromItem(ItemStack stack) {
        // Reads the same tag that getWrenchDrop writes; a stack without that tag leaves energy
        // untouched.
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_(ITEM_ENERGY_TAG)) {
            return;
        }
        double stored = stack.m_41783_().m_128459_(ITEM_ENERGY_TAG);
        if (Double.isFinite(stored) && stored > 0.0D) {
            // Replaces the current energy rather than adding to it, and does not cap it at
            // capacity.
            energy = stored;
            onEnergyChanged();
        }
    }

    public void dropInventory(Level level) {
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            ItemStack stack = inventory.getStackInSlot(slot);
            if (!stack.m_41619_()) {
                Containers.m_18992_(level, m_58899_().m_123341_(), m_58899_().m_123342_(), m_58899_().m_123343_(), stack);
                // Each slot is emptied after its stack is spawned, so a second call drops nothing.
                inventory.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("block.ic2.mfsu");
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new MFSUMu(containerId, playerInventory, this);
    }

    @Override
    public void m_142466_(CompoundTag nbt) {
        super.m_142466_(nbt);
        double stored = nbt.m_128459_(ITEM_ENERGY_TAG);
        // Non-finite or non-positive values load as 0. Larger values are capped at 40,018,048
        // (MAX_STORAGE + OUTPUT + one energium dust), so a saved level above capacity survives.
        energy = Double.isFinite(stored) && stored > 0.0D ? Math.min(stored, LOAD_OVERFLOW_LIMIT) : 0.0D;
        // Without an inventory tag, the current inventory contents are kept.
        if (nbt.m_128441_(INVENTORY_TAG)) {
            inventory.deserializeNBT(nbt.m_128469_(INVENTORY_TAG));
        }
        redstoneMode = nbt.m_128445_(REDSTONE_MODE_TAG);
        // Saved modes outside 0..6 load as mode 0.
        if (redstoneMode < 0 || redstoneMode >= REDSTONE_MODE_COUNT) {
            redstoneMode = 0;
        }
        emittingRedstone = nbt.m_128471_(EMITTING_REDSTONE_TAG);
    }

    @Override
    protected void m_183515_(CompoundTag nbt) {
        super.m_183515_(nbt);
        // Writes the raw double, including any amount above capacity, for m_142466_ to read back.
        nbt.m_128347_(ITEM_ENERGY_TAG, energy);
        nbt.m_128365_(INVENTORY_TAG, inventory.serializeNBT());
        nbt.m_128344_(REDSTONE_MODE_TAG, redstoneMode);
        nbt.m_128379_(EMITTING_REDSTONE_TAG, emittingRedstone);
    }

    @Override
    public boolean acceptsEnergyFrom(EnergyNetBE emitter, Direction side) {
        // Accepts from every face except the facing side; the facing side is the only output.
        if (emitter == null) {
            return false;
        }
        return side != getFacingDirection();
    }

    @Override
    public boolean emitsEnergyTo(EnergyNetBE receiver, Direction side) {
        if (receiver == null) {
            return false;
        }
        return side == getFacingDirection();
    }

    @Override
    protected boolean acceptsEnergyFromExternal(EnergyEndpoint emitter, Direction side) {
        return emitter != null && side != null && side != getFacingDirection();
    }

    @Override
    protected boolean emitsEnergyToExternal(EnergyEndpoint receiver, Direction side) {
        return receiver != null && side != null && side == getFacingDirection();
    }

    @Override
    protected boolean isEnergyNetOvervoltageSensitive() {
        return true;
    }

    @Override
    protected int defineEnergyNodeMask() {
        // Registers as both a source and a sink node, so the net can draw from this block and feed
        // it.
        return EnergyNodeType.SOURCE.getMask() | EnergyNodeType.SINK.getMask();
    }

    @Override
    protected int defineEnergyNodeTier(EnergyNodeType type) {
        return switch (type) {
            case CONDUCTOR -> 0;
            case SOURCE, SINK -> TIER;
        };
    }

    @Override
    protected double defineEnergyNodeInnerLoss(EnergyNodeType type) {
        return switch (type) {
            case CONDUCTOR -> 0.0D;
            case SOURCE, SINK -> TERMINAL_INNER_LOSS;
        };
    }

    @Override
    protected double defineEnergyNodeAmount(EnergyNodeType type) {
        return switch (type) {
            case CONDUCTOR -> 0.0D;
            case SOURCE -> getOfferedEnergy();
            // Sink demand is the room left below capacity, and 0 once energy is at or above
            // MAX_STORAGE.
            case SINK -> Math.max(0.0D, MAX_STORAGE - energy);
        };
    }

    @Override
    protected double receiveEnergyFromEnergyNet(double amount, double voltage) {
        // Returns the part left unaccepted: all of it when full, otherwise none, since any amount
        // is taken whole even when it lifts energy past MAX_STORAGE.
        if (energy >= MAX_STORAGE) {
            return amount;
        }
        energy += amount;
        onEnergyChanged();
        return 0.0D;
    }

    @Override
    protected void changeEnergyFromEnergyNet(double amount) {
        // A positive amount drains energy. The result is clamped to 0..LOAD_OVERFLOW_LIMIT, and a
        // non-finite result leaves energy unchanged.
        double next = energy - amount;
        // Clamping example: energy 1000 and amount 3000 give next = -2000, which is stored as 0.
        if (!Double.isFinite(next)) {
            return;
        }
        energy = Math.max(0.0D, Math.min(LOAD_OVERFLOW_LIMIT, next));
        onEnergyChanged();
    }

    @Override
    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        if (capability == ForgeCapabilities.ENERGY) {
            // A null side gets the general storage, which cannot receive or extract; a face gets
            // that face's storage.
            return (side == null ? generalEnergyCapability : sidedEnergyCapabilities[side.ordinal()]).cast();
        }
        if (capability == ForgeCapabilities.ITEM_HANDLER) {
            return (side == null ? inventoryCapability : sidedInventoryCapabilities[side.ordinal()]).cast();
        }
        return super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        // Every LazyOptional handed out is invalidated so holders drop their references;
        // reviveCaps must run before any of them is offered again.
        super.invalidateCaps();
        generalEnergyCapability.invalidate();
        for (LazyOptional<net.minecraftforge.energy.IEnergyStorage> capability : sidedEnergyCapabilities) {
            capability.invalidate();
        }
        inventoryCapability.invalidate();
        for (LazyOptional<IItemHandler> capability : sidedInventoryCapabilities) {
            capability.invalidate();
        }
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // New LazyOptionals are needed because invalidated ones stay invalid; they wrap the same
        // storage and view objects, so no state is lost.
        generalEnergyCapability = LazyOptional.of(() -> generalEnergy);
        for (Direction direction : Direction.values()) {
            MFSUEnergyStorage storage = sidedEnergy[direction.ordinal()];
            sidedEnergyCapabilities[direction.ordinal()] = LazyOptional.of(() -> storage);
        }
        inventoryCapability = LazyOptional.of(() -> inventory);
        for (Direction direction : Direction.values()) {
            SidedInventoryView inventoryView = sidedInventories[direction.ordinal()];
            sidedInventoryCapabilities[direction.ordinal()] = LazyOptional.of(() -> inventoryView);
        }
    }

    @Override
    public boolean wrenchCanSetFacing(Player player, int side) {
        // Rejects indices outside the six directions and the facing already set.
        return side >= 0 && side < Direction.values().length && getFacing() != side;
    }

    @Override
    public short getFacing() {
        return (short) getFacingDirection().m_122411_();
    }

    @Override
    public void setFacing(short side) {
        Direction facing = Direction.m_122376_(side);
        BlockState state = m_58900_();
        // Returns early if the state has no FACING property or already faces that way.
        if (!state.m_61138_(MFSUBlock.FACING) || state.m_61143_(MFSUBlock.FACING) == facing) {
            return;
        }
        BlockState newState = state.m_61124_(MFSUBlock.FACING, facing);
        Level level = m_58904_();
        if (level != null) {
            level.m_7731_(m_58899_(), newState, Block.UPDATE_ALL);
        }
        // Energy net links depend on the facing through acceptsEnergyFrom and emitsEnergyTo, so
        // the net must be refreshed after the side changes.
        refreshEnergyNet();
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
        ItemStack stack = new ItemStack(IC2Registries.MFSU_ITEM.get());
        // Keeps a configured fraction, e.g. energy 1,000,000 with factor 0.8 stores 800,000; when
        // nothing is retained no tag is written, so loadEnergyFromItem later leaves the block's
        // energy as it is.
        double retained = energy * IC2Config.STORAGE_BLOCK_DROPS.get();
        if (retained > 0.0D) {
            stack.m_41784_().m_128347_(ITEM_ENERGY_TAG, retained);
        }
        return stack;
    }

    protected boolean chargeItem() {
        if (energy < 1.0D) {
            return false;
        }

        ItemStack stack = inventory.getStackInSlot(CHARGE_SLOT);
        if (stack.m_41619_() || getEnergyTier(stack) > TIER) {
            return false;
        }

        net.minecraftforge.energy.IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
        if (storage == null || !storage.canReceive()) {
            return false;
        }

        // The offer is not capped at OUTPUT, so the item's own acceptance limits how fast it
        // charges.
        int amount = energy >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) energy;
        // A simulated receive first filters out items that would take nothing, before anything is
        // copied.
        int simulated = storage.receiveEnergy(amount, true);
        if (simulated <= 0) {
            return false;
        }

        int storedBefore = storage.getEnergyStored();
        // The untouched copy lets a failed transfer put the slot back exactly as it was.
        ItemStack original = stack.m_41777_();
        int reported = storage.receiveEnergy(Math.min(amount, simulated), false);
        ItemStack updated = stack.m_41777_();
        // Only count energy that is actually persisted on a copy of the charged stack
        net.minecraftforge.energy.IEnergyStorage persistentStorage = updated.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
        // Counts the smallest of three amounts: what the item reported, the change seen on the
        // live storage, and the change seen on a fresh copy. Energy that shows up only on the live
        // storage and not in the copied stack is therefore not subtracted. Example: reported 2048,
        // live gain 2048, copy gain 0 gives 0, and the original stack is put back.
        int transferred = persistentStorage == null
                ? 0
                : Math.min(reported, Math.min(
                storage.getEnergyStored() - storedBefore,
                persistentStorage.getEnergyStored() - storedBefore));

        if (transferred <= 0) {
            inventory.setStackInSlot(CHARGE_SLOT, original);
            return false;
        }

        // The updated copy replaces the slot stack, so the slot holds the stack whose gain was
        // counted.
        inventory.setStackInSlot(CHARGE_SLOT, updated);
        energy -= transferred;
        onEnergyChanged();
        return true;
    }

    protected boolean dischargeItem() {
        double demanded = MAX_STORAGE - energy;
        if (demanded <= 0.0D) {
            return false;
        }

        ItemStack stack = inventory.getStackInSlot(DISCHARGE_SLOT);
        if (stack.m_41619_()) {
            return false;
        }

        // Chargeable items are tried first; only when they give nothing is the stack checked as a
        // consumable.
        if (getEnergyTier(stack) <= TIER) {
            net.minecraftforge.energy.IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
            if (storage != null && storage.canExtract()) {
                // Requests the whole free space; unlike receiving, this is not capped at OUTPUT.
                int request = demanded >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) demanded;
                int extracted = storage.extractEnergy(request, false);
                if (extracted > 0) {
                    energy += extracted;
                    onEnergyChanged();
                    return true;
                }
            }
        }

        int consumableEnergy = getConsumableEnergyValue(stack);
        if (consumableEnergy <= 0) {
            return false;
        }

        // One consumable is used per tick, and its full value is added even when less space is
        // free, so energy can go above MAX_STORAGE by less than that value.
        stack.m_41774_(1);
        if (stack.m_41619_()) {
            inventory.setStackInSlot(DISCHARGE_SLOT, ItemStack.f_41583_);
        } else {
            inventory.setStackInSlot(DISCHARGE_SLOT, stack);
        }
        energy += consumableEnergy;
        onEnergyChanged();
        return true;
    }

    protected double getOfferedEnergy() {
        // Offers nothing below one full OUTPUT packet or while redstone blocks output, otherwise
        // exactly OUTPUT.
        if (energy < OUTPUT || isEnergyOutputBlocked()) {
            return 0.0D;
        }
        return Math.min(energy, OUTPUT);
    }

    protected boolean shouldEmitRedstone() {
        boolean desired = switch (redstoneMode) {
            // Mode 1 emits at or above 40,000,000 - 20 * 2048 = 39,959,040.
            case 1 -> energy >= MAX_STORAGE - 20 * OUTPUT;
            case 2 -> energy > OUTPUT && energy < MAX_STORAGE;
            // Mode 3 is true everywhere except at exactly OUTPUT and at or above capacity.
            case 3 -> (energy > OUTPUT && energy < MAX_STORAGE) || energy < OUTPUT;
            case 4 -> energy < OUTPUT;
            default -> false;
        };

        // A change of state waits for the counter: starting from 5 it counts down on five
        // mismatched calls, and the sixth consecutive mismatch returns the new state. Any call
        // that matches resets the counter to 5.
        if (emittingRedstone != desired && redstoneUpdateInhibit != 0) {
            redstoneUpdateInhibit--;
            return emittingRedstone;
        }

        redstoneUpdateInhibit = 5;
        return desired;
    }

    protected boolean isEnergyOutputBlocked() {
        // Mode 5 blocks output whenever a signal is present; mode 6 blocks it only while the
        // buffer is also below capacity.
        return redstoneMode == 5 && hasRedstone
                || redstoneMode == 6 && hasRedstone && energy < MAX_STORAGE;
    }

    protected Direction getFacingDirection() {
        BlockState state = m_58900_();
        // Falls back to SOUTH when the state has no FACING property, so all the side checks still
        // have a direction.
        return state.m_61138_(MFSUBlock.FACING) ? state.m_61143_(MFSUBlock.FACING) : Direction.SOUTH;
    }

    protected void onEnergyChanged() {
        m_6596_();
        Level level = m_58904_();
        // Neighbour notification is skipped when the level's f_46443_ flag is set; m_6596_ is
        // still called.
        if (level != null && !level.f_46443_) {
            level.m_46717_(m_58899_(), m_58900_().m_60734_());
        }
    }

    /**
     * Fixed values for single-use items: 1200, 800 and 16000; any other item returns 0 and is not
     * consumed.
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
        // Items that are not Powered count as TIER, so the tier checks let them through.
        if (stack.m_41720_() instanceof Powered item) {
            return item.getEnergyTier(stack);
        }
        return TIER;
    }

    protected class MFSUInventory extends ItemStackHandler {
        protected MFSUInventory() {
            super(2);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            // The charge slot accepts only items of tier 4 or lower that would take energy right
            // now, so a fully charged item is refused.
            if (slot == CHARGE_SLOT) {
                if (getEnergyTier(stack) > TIER) {
                    return false;
                }
                net.minecraftforge.energy.IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
                return storage != null && storage.receiveEnergy(Integer.MAX_VALUE, true) > 0;
            }
            if (slot == DISCHARGE_SLOT) {
                // Consumables are accepted in the discharge slot without any tier check; other
                // items must be able to give up energy right now, so an empty battery is refused.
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

        @Override
        protected void onContentsChanged(int slot) {
            MFSUBE.this.m_6596_();
        }
    }

    /**
     * Per-face view over the shared inventory that limits inserting and extracting by face, while
     * reads pass straight through.
     */
    protected class SidedInventoryView implements IItemHandler {
        protected Direction side;

        protected SidedInventoryView(Direction side) {
            this.side = side;
        }

        @Override
        public int getSlots() {
            return inventory.getSlots();
        }

        @Override
        @NotNull
        public ItemStack getStackInSlot(int slot) {
            return inventory.getStackInSlot(slot);
        }

        @Override
        @NotNull
        public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            if (!canInsertFromSide(slot, stack)) {
                // A refused insert returns the stack unchanged, so the caller keeps all of it.
                return stack;
            }
            return inventory.insertItem(slot, stack, simulate);
        }

        @Override
        @NotNull
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            if (!canExtractFromSide(slot)) {
                return ItemStack.f_41583_;
            }
            return inventory.extractItem(slot, amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            return inventory.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return canInsertFromSide(slot, stack);
        }

        protected boolean canInsertFromSide(int slot, ItemStack stack) {
            if (!inventory.isItemValid(slot, stack)) {
                return false;
            }
            Direction preferred = preferredSide(slot);
            // From a slot's own face, any valid stack goes in. From another face, it is refused if
            // a slot that prefers this face would also accept it. Example: a stack valid in both
            // slots offered to the discharge slot from UP is refused, but it is allowed from
            // NORTH, which no slot prefers.
            if (preferred == side) {
                return true;
            }
            for (int other = 0; other < inventory.getSlots(); other++) {
                if (other != slot && preferredSide(other) == side && inventory.isItemValid(other, stack)) {
                    return false;
                }
            }
            return true;
        }

        protected boolean canExtractFromSide(int slot) {
            if (slot < 0 || slot >= inventory.getSlots()) {
                return false;
            }
            // From UP, only slot 0 can be taken out and from DOWN, only slot 1; the four side
            // faces can take out of both.
            if (preferredSide(slot) == side) {
                return true;
            }
            for (int other = 0; other < inventory.getSlots(); other++) {
                if (other != slot && preferredSide(other) == side) {
                    return false;
                }
            }
            return true;
        }

        protected Direction preferredSide(int slot) {
            // The charge slot prefers UP, and every other slot prefers DOWN.
            return slot == CHARGE_SLOT ? Direction.UP : Direction.DOWN;
        }
    }

    protected class MFSUEnergyStorage implements net.minecraftforge.energy.IEnergyStorage {
        protected Direction side;

        protected MFSUEnergyStorage(@Nullable Direction side) {
            this.side = side;
        }

        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            if (maxReceive <= 0 || !canReceive() || energy >= MAX_STORAGE) {
                return 0;
            }
            // Example: energy 39,999,000 and maxReceive 5000 give free 1000, and accepted =
            // min(min(5000, 2048), 1000) = 1000.
            int free = (int) Math.min(Integer.MAX_VALUE, Math.floor(MAX_STORAGE - energy));
            int accepted = Math.min(Math.min(maxReceive, OUTPUT), free);
            if (!simulate && accepted > 0) {
                energy += accepted;
                onEnergyChanged();
            }
            return accepted;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            // Gives nothing while energy is below one full packet, even when some energy is
            // stored.
            if (maxExtract <= 0 || !canExtract() || isEnergyOutputBlocked() || energy < OUTPUT) {
                return 0;
            }
            int available = energy >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) energy;
            int requested = Math.min(Math.min(maxExtract, OUTPUT), available);
            // The amount is further limited by consumeEnergyOutputBudget, and the allowance it
            // returns is floored to whole units.
            double allowed = consumeEnergyOutputBudget(requested, simulate);
            int extracted = allowed >= Integer.MAX_VALUE ? Integer.MAX_VALUE : Math.max(0, (int) Math.floor(allowed));
            if (!simulate && extracted > 0) {
                energy -= extracted;
                onEnergyChanged();
            }
            return extracted;
        }

        @Override
        public int getEnergyStored() {
            // Hides any energy above capacity, so callers never see more than MAX_STORAGE.
            return Math.min(getStoredEnergy(), MAX_STORAGE);
        }

        @Override
        public int getMaxEnergyStored() {
            return MAX_STORAGE;
        }

        @Override
        public boolean canExtract() {
            // A null side, as in the general storage, can neither extract nor receive.
            return side != null && side == getFacingDirection();
        }

        @Override
        public boolean canReceive() {
            return side != null && side != getFacingDirection();
        }
    }
}

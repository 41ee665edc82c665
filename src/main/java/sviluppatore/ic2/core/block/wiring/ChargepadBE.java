/*
 * Implements a chargepad block entity that keeps a double energy buffer. It fills the buffer from
 * the energy net, from Forge energy, from a discharge slot and from consumable items. It spends
 * the buffer on a charge slot, on the inventory of a player standing on it, and on output through
 * its facing side. serverTick drives all of this. Slot transfers and the facing-side push run
 * every tick. Every TICK_RATE ticks, the player stored by playerStandsAt is charged, the ACTIVE
 * block state is set and the redstone output is recomputed. Per-side energy and item views enforce
 * the side rules: the top never accepts energy, and the facing side only gives it.
 */
package sviluppatore.ic2.core.block.wiring;

import java.util.concurrent.ThreadLocalRandom;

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
import sviluppatore.ic2.core.energy.ItemEnergy;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.ItemPower;
import sviluppatore.ic2.core.item.Powered;

/**
 * Abstract base whose subclasses fix tier, output and maxStorage through the constructor. All
 * energy paths read and write the one shared energy field.
 */
public abstract class ChargepadBE extends EnergyNetBE implements MenuProvider, IWrenchable, IEnergyStorage
{
    public static final String ITEM_ENERGY_TAG = "energy";
    private static final String INVENTORY_TAG = "inventory";
    private static final String REDSTONE_MODE_TAG = "redstoneMode";
    /**
     * Inner loss reported for the SOURCE and SINK node types; CONDUCTOR reports 0.
     */
    private static final double TERMINAL_INNER_LOSS = 0.4D;
    /**
     * Mode 0 emits redstone while active and mode 1 while inactive. The count is used both for
     * cycling and for clamping loaded or requested modes.
     */
    private static final int REDSTONE_MODE_COUNT = 2;
    /** Player charging and redstone updates run once every TICK_RATE ticks. */
    private static final int TICK_RATE = 2;
    /**
     * Slot 0 is preferred from the UP side by SidedInventoryView, and slot 1 from DOWN.
     */
    private static final int CHARGE_SLOT = 0;
    private static final int DISCHARGE_SLOT = 1;

    /** The chargepad tier. */
    protected int tier;

    /** Maximum energy transfer per tick (in energy units / tick). */
    protected int output;

    /** Maximum energy storage capacity of the chargepad. */
    protected int maxStorage;

    /** Inventory. */
    protected ChargepadInventory inventory = new ChargepadInventory();
    /**
     * Indexed by Direction.ordinal() and filled in the constructor; reviveCaps reuses these views
     * and only rebuilds their wrappers.
     */
    protected SidedInventoryView[] sidedInventories = new SidedInventoryView[Direction.values().length];
    protected LazyOptional<IItemHandler>[] sidedInventoryCapabilities;
    /**
     * Returned for item-handler requests with a null side; it exposes the raw inventory with no
     * side filtering.
     */
    protected LazyOptional<IItemHandler> inventoryCapability = LazyOptional.of(() -> inventory);

    /** Chargepad energy storage for different directions (due to facing forwarding). */
    protected ChargepadEnergyStorage[] sidedEnergy = new ChargepadEnergyStorage[Direction.values().length];
    /**
     * With a null side this view passes both canReceive and canExtract.
     */
    protected ChargepadEnergyStorage generalEnergy = new ChargepadEnergyStorage(null);
    protected LazyOptional<net.minecraftforge.energy.IEnergyStorage>[] sidedEnergyCapabilities;
    protected LazyOptional<net.minecraftforge.energy.IEnergyStorage> generalEnergyCapability = LazyOptional.of(() -> generalEnergy);

    /** Current energy storage. */
    protected double energy;

    /** Current redstone mode. */
    protected byte redstoneMode;

    /** True if the chargepad is emitting a redstone signal. */
    protected boolean emittingRedstone;

    /** Tick counter; player charging runs only when it is a multiple of TICK_RATE. */
    protected int updateTicker;

    /** Stored player for chargepad. */
    protected Player standingPlayer;

    protected ChargepadBE(BlockEntityType<?> type, BlockPos pos, BlockState state, int tier, int output, int maxStorage)
    {
        super(type, pos, state);
        this.tier = tier;
        this.output = output;
        this.maxStorage = maxStorage;
        // Starting the counter at a random value in [0, TICK_RATE) spreads the slow step of
        // different chargepads over different ticks.
        updateTicker = ThreadLocalRandom.current().nextInt(TICK_RATE);

        sidedEnergyCapabilities = new LazyOptional[Direction.values().length];
        sidedInventoryCapabilities = new LazyOptional[Direction.values().length];
        // Each LazyOptional lambda captures its own loop-local object, so every side's capability
        // resolves to the storage or view built for that same side.
        for (Direction direction : Direction.values()) {
            ChargepadEnergyStorage energyStorage = new ChargepadEnergyStorage(direction);
            sidedEnergy[direction.ordinal()] = energyStorage;
            sidedEnergyCapabilities[direction.ordinal()] = LazyOptional.of(() -> energyStorage);
            SidedInventoryView sidedInventory = new SidedInventoryView(direction);
            sidedInventories[direction.ordinal()] = sidedInventory;
            sidedInventoryCapabilities[direction.ordinal()] = LazyOptional.of(() -> sidedInventory);
        }
    }

    /**
     * Server tick callback used to implement chargepad logic.
     */
    public void serverTick()
    {
        // The compound assignment always evaluates dischargeItem, so both slots are serviced on
        // every tick even when charging already changed something.
        boolean shouldUpdate = chargeItem();
        shouldUpdate |= dischargeItem();

        // Instant energy output before tick rate filter
        if (energy >= output) {
            // Energy is at least output here, so the amount pushed is output, floored only when
            // output exceeds the stored value. For example, output 32 and energy 40.5 offers 32,
            // and only the amount the neighbour actually took is subtracted.
            int pushed = pushForgeEnergy(getFacingDirection(), (int) Math.min(output, Math.floor(energy)));
            if (pushed > 0) {
                energy -= pushed;
                onEnergyChanged();
                shouldUpdate = true;
            }
        }

        // The post-increment tests the old counter value. With TICK_RATE 2 the player and redstone
        // step runs on every other tick; the other ticks still record slot and push changes before
        // returning.
        if (updateTicker++ % TICK_RATE != 0) {
            if (shouldUpdate) {
                this.m_6596_();
            }
            return;
        }

        Player player;
        // A player is charged only while at least 1 energy remains. The stored player is cleared
        // after charging, so playerStandsAt must be called again before the next slow step. When
        // energy is below 1 the player is kept and the pad is set inactive.
        if ((player = standingPlayer) != null && energy >= 1.0D) {
            setActive(true);
            boolean playerInventoryChanged = chargePlayer(player);
            standingPlayer = null;
            if (playerInventoryChanged) {
                // Only runs when at least one stack was changed. The second call is skipped when
                // f_36095_ and f_36096_ are the same object, so it does not run twice on one
                // object.
                player.f_36096_.m_38946_();
                if (player.f_36095_ != player.f_36096_) {
                    player.f_36095_.m_38946_();
                }
            }
            shouldUpdate = true;
        } else {
            setActive(false);
        }

        // redstone mode inversion
        boolean active = isActive();
        // Derived from the block state just written by setActive, so mode 0 mirrors charging and
        // mode 1 inverts it.
        emittingRedstone = redstoneMode == 0 ? active : !active;

        // notify neighbours of the redstone output
        Level world = m_58904_();
        if (null != world) {
            // Runs on every slow step, so neighbours re-read the redstone output even when it did
            // not change.
            world.m_46672_(m_58899_(), m_58900_().m_60734_());
        }

        if (shouldUpdate) {
            this.m_6596_();
        }
    }

    /**
     * Callback for when a player is standing at the chargepad.
     *
     * @param player standing player
     */
    public void playerStandsAt(Player player)
    {
        // At most one player is held. A later call replaces it only when the two players' m_20148_
        // values are not the same reference.
        if (null == player) {
            return;
        }
        if (standingPlayer == null || standingPlayer.m_20148_() != player.m_20148_()) {
            standingPlayer = player;
        }
    }

    /**
     * @return inventory
     */
    public ItemStackHandler getInventory()
    {
        return inventory;
    }

    /**
     * Get the chargepad tier.
     *
     * @return chargepad tier
     */
    public int getTier()
    {
        return tier;
    }

    /**
     * Get the current energy storage.
     *
     * @return Amount of energy stored
     */
    public int getStoredEnergy()
    {
        // Clamps to the int range, unlike getStored. For example, -3.2 gives 0, 50.9 gives 50, and
        // a value above Integer.MAX_VALUE gives Integer.MAX_VALUE.
        if (energy <= 0) {
            return 0;
        }
        if (energy >= Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) energy;
    }

    @Override
    public int getStored()
    {
        // A plain narrowing cast, so it truncates toward zero (-1.7 gives -1) and saturates at the
        // int limits.
        return (int) energy;
    }

    @Override
    public void setStored(int energy)
    {
        // No clamping to capacity or to zero.
        this.energy = energy;
        onEnergyChanged();
    }

    @Override
    public int addEnergy(int amount)
    {
        // No capacity check; the full amount is always added and reported as accepted.
        energy += amount;
        onEnergyChanged();
        return amount;
    }

    @Override
    public int getCapacity()
    {
        return maxStorage;
    }

    @Override
    public int getOutput()
    {
        return output;
    }

    @Override
    public double getOutputEnergyUnitsPerTick()
    {
        return output;
    }

    @Override
    public boolean isTeleporterCompatible(Direction side)
    {
        return true;
    }

    /**
     * Get the current redstone mode.
     *
     * @return redstone mode of the chargepad
     */
    public byte getRedstoneMode()
    {
        return redstoneMode;
    }

    /**
     * @return true if the chargepad is emitting a redstone signal
     */
    public boolean isEmittingRedstone()
    {
        return emittingRedstone;
    }

    /**
     * @return true if the block state is marked active, false otherwise
     */
    public boolean isActive()
    {
        BlockState state = m_58900_();
        return state.m_61138_(ChargepadBlock.ACTIVE) && state.m_61143_(ChargepadBlock.ACTIVE);
    }

    /**
     * Cycle the redstone mode to the next mode.
     *
     * @param player the player notified about the new mode.
     */
    public void cycleRedstoneMode(Player player)
    {
        // With two modes this alternates 0, 1, 0 and so on.
        redstoneMode = (byte) ((redstoneMode + 1) % REDSTONE_MODE_COUNT);
        this.m_6596_();
        player.m_213846_(Component.m_237115_(redstoneModeTranslationKey(redstoneMode)));
    }

    public static String redstoneModeTranslationKey(int mode)
    {
        // Out-of-range modes fall back to the key for mode 0; for example, mode 5 yields the key
        // ending in redstone0.
        int safeMode = mode >= 0 && mode < REDSTONE_MODE_COUNT ? mode : 0;
        return "ic2.blockChargepad.gui.mod.redstone" + safeMode;
    }

    /**
     * Load the energy value of an item dropping from a block with this BlockEntity.
     *
     * @param stack item of the chargepad (should be the only one in the stack)
     */
    public void loadEnergyFromItem(ItemStack stack)
    {
        // Items without a tag, or without the energy key, leave the current energy unchanged.
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_(ITEM_ENERGY_TAG)) {
            return;
        }
        double stored = stack.m_41783_().m_128459_(ITEM_ENERGY_TAG);
        if (Double.isFinite(stored) && stored > 0) {
            // The cap is maxStorage + output. For example, maxStorage 10000, output 32 and a
            // stored value of 12000 load as 10032. Non-finite or non-positive values are ignored.
            energy = Math.min(stored, maxStorage + output);
            onEnergyChanged();
        }
    }

    /**
     * Each non-empty slot is dropped at the block position and then emptied, so the same stack
     * cannot be dropped again.
     */
    public void dropInventory(Level level)
    {
        for (int i = 0; i < inventory.getSlots(); i++) {
            ItemStack stack = inventory.getStackInSlot(i);
            if (!stack.m_41619_()) {
                Containers.m_18992_(level, m_58899_().m_123341_(), m_58899_().m_123342_(), m_58899_().m_123343_(), stack);
                inventory.setStackInSlot(i, ItemStack.f_41583_);
            }
        }
    }

    @Override
    public Component m_5446_()
    {
        return Component.m_237115_(this.m_58900_().m_60734_().m_7705_());
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player)
    {
        return new ChargepadMu(containerId, playerInventory, this);
    }

    @Override
    public void m_142466_(CompoundTag tag)
    {
        super.m_142466_(tag);

        // A missing key reads as 0 and therefore loads as empty. For example, maxStorage 10000 and
        // output 32 give a cap of 26032.
        double stored = tag.m_128459_(ITEM_ENERGY_TAG);
        // Non-finite or non-positive values load as 0, and the result is capped at maxStorage +
        // output + 16000, so the surplus of a consumable survives.
        energy = Double.isFinite(stored) && stored > 0 ? Math.min(stored, maxStorage + output + 16000) : 0;

        // Without an inventory tag the current slot contents are kept.
        if (tag.m_128441_(INVENTORY_TAG)) {
            this.inventory.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
        }

        // A stored byte outside [0, REDSTONE_MODE_COUNT) is reset to mode 0.
        redstoneMode = tag.m_128445_(REDSTONE_MODE_TAG);
        if (redstoneMode < 0 || redstoneMode >= REDSTONE_MODE_COUNT) {
            redstoneMode = 0;
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag)
    {
        super.m_183515_(tag);
        // Uses the same "energy" key that loadEnergyFromItem and getWrenchDrop use for items.
        tag.m_128347_(ITEM_ENERGY_TAG, energy);
        tag.m_128365_(INVENTORY_TAG, inventory.serializeNBT());
        tag.m_128344_(REDSTONE_MODE_TAG, redstoneMode);
    }

    @Override
    public boolean acceptsEnergyFrom(EnergyNetBE emitter, Direction side)
    {
        if (emitter == null) {
            return false;
        }
        // Input is refused on the top and the facing side; the facing side is the output side used
        // by emitsEnergyTo and by the Forge energy push.
        return side != Direction.UP && side != getFacingDirection();
    }

    @Override
    public boolean emitsEnergyTo(EnergyNetBE receiver, Direction side)
    {
        if (receiver == null) {
            return false;
        }
        return side == getFacingDirection();
    }

    @Override
    protected boolean acceptsEnergyFromExternal(EnergyEndpoint emitter, Direction side)
    {
        // Same side rules as acceptsEnergyFrom, and a null side is also refused.
        return emitter != null && side != null && side != Direction.UP && side != getFacingDirection();
    }

    @Override
    protected boolean emitsEnergyToExternal(EnergyEndpoint receiver, Direction side)
    {
        return receiver != null && side != null && side == getFacingDirection();
    }

    @Override
    protected boolean isEnergyNetOvervoltageSensitive()
    {
        return true;
    }

    @Override
    protected int defineEnergyNodeMask()
    {
        // The node is registered as both a source and a sink, so it can take and give energy on
        // the net.
        return EnergyNodeType.SOURCE.getMask()
                | EnergyNodeType.SINK.getMask();
    }

    @Override
    protected int defineEnergyNodeTier(EnergyNodeType type)
    {
        switch (type) {
        case SOURCE:
        case SINK:
            return tier;
        case CONDUCTOR:
            return 0;
        }
        // Reached only for a type value that none of the cases above handle.
        throw new IncompatibleClassChangeError();
    }

    @Override
    protected double defineEnergyNodeInnerLoss(EnergyNodeType type)
    {
        switch (type) {
        case SOURCE:
        case SINK:
            return TERMINAL_INNER_LOSS;
        case CONDUCTOR:
            return 0;
        }

        throw new IncompatibleClassChangeError();
    }

    @Override
    protected double defineEnergyNodeAmount(EnergyNodeType type)
    {
        // SOURCE offers all-or-nothing output from getOfferedEnergy. SINK asks for the free space,
        // floored at 0 because consumables can push energy above maxStorage.
        switch (type) {
        case SOURCE:
            return getOfferedEnergy();
        case SINK:
            return Math.max(0, maxStorage - energy);
        case CONDUCTOR:
            return 0;
        }

        throw new IncompatibleClassChangeError();
    }

    @Override
    protected double receiveEnergyFromEnergyNet(double amount, double voltage)
    {
        // Once full, the whole amount is returned as rejected. Below full, the whole amount is
        // kept even past maxStorage; for example, maxStorage 1000, energy 990 and amount 32 leave
        // 1022 and return 0.
        if (energy >= maxStorage) {
            return amount;
        }
        energy += amount;
        onEnergyChanged();
        return 0;
    }

    @Override
    protected void changeEnergyFromEnergyNet(double amount)
    {
        // A negative amount adds energy. A non-finite result leaves energy untouched. Any other
        // result is clamped to [0, maxStorage + output + 16000], which keeps the surplus of a
        // consumable.
        double newEnergy = energy - amount;
        if (!Double.isFinite(newEnergy)) {
            return;
        }
        // For example, with maxStorage 1000 and output 32 the upper bound is 17032. With energy
        // 100 and amount 150 the result of -50 is clamped to 0.
        energy = Math.max(0, Math.min(maxStorage + output + 16000, newEnergy));
        onEnergyChanged();
    }

    @Override
    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side)
    {
        // Forge energy is only offered for a concrete side; a null side gets an empty optional.
        if (cap == ForgeCapabilities.ENERGY) {
            if (null == side) {
                return LazyOptional.empty();
            }
            return sidedEnergyCapabilities[side.ordinal()].cast();
        }
        if (cap == ForgeCapabilities.ITEM_HANDLER) {
            // A null side gets the unfiltered inventory, and a concrete side gets its
            // SidedInventoryView.
            return (null == side ? inventoryCapability : sidedInventoryCapabilities[side.ordinal()]).cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps()
    {
        // Every wrapper this class handed out is invalidated, so holders are told to drop their
        // references.
        super.invalidateCaps();
        generalEnergyCapability.invalidate();
        for (LazyOptional<?> cap : sidedEnergyCapabilities) {
            cap.invalidate();
        }
        inventoryCapability.invalidate();
        for (LazyOptional<?> cap : sidedInventoryCapabilities) {
            cap.invalidate();
        }
    }

    @Override
    public void reviveCaps()
    {
        // The storage and view objects are reused; only the LazyOptional wrappers are recreated,
        // because invalidated ones cannot be revived.
        super.reviveCaps();
        generalEnergyCapability = LazyOptional.of(() -> generalEnergy);
        for (Direction direction : Direction.values()) {
            ChargepadEnergyStorage storage = sidedEnergy[direction.ordinal()];
            sidedEnergyCapabilities[direction.ordinal()] = LazyOptional.of(() -> storage);
        }
        inventoryCapability = LazyOptional.of(() -> inventory);
        for (Direction direction : Direction.values()) {
            SidedInventoryView view = sidedInventories[direction.ordinal()];
            sidedInventoryCapabilities[direction.ordinal()] = LazyOptional.of(() -> view);
        }
    }

    @Override
    public boolean wrenchCanSetFacing(Player player, int side)
    {
        // Accepts only a valid Direction index that is not UP and differs from the current facing;
        // DOWN is allowed.
        return side >= 0 && side < Direction.values().length && side != Direction.UP.m_122411_() && getFacing() != side;
    }

    @Override
    public short getFacing()
    {
        return (short) getFacingDirection().m_122411_();
    }

    @Override
    public void setFacing(short facing)
    {
        Direction direction = Direction.m_122376_(facing);
        BlockState state = m_58900_();
        // Does nothing when the block has no FACING property or already faces this way.
        if (!state.m_61138_(ChargepadBlock.FACING) || state.m_61143_(ChargepadBlock.FACING) == direction) {
            return;
        }
        BlockState newState = state.m_61124_(ChargepadBlock.FACING, direction);
        Level world = m_58904_();
        if (null != world) {
            world.m_7731_(m_58899_(), newState, Block.UPDATE_ALL);
        }
        // Refreshing after the state change lets the net see the new input and output sides.
        refreshEnergyNet();
        this.m_6596_();
    }

    @Override
    public boolean wrenchCanRemove(Player player)
    {
        return true;
    }

    @Override
    public float getWrenchDropRate()
    {
        return 1;
    }

    @Override
    public ItemStack getWrenchDrop(Player player)
    {
        ItemStack drop = new ItemStack(m_58900_().m_60734_().m_5456_());
        // The stored energy is scaled by the configured drop factor. For example, energy 2000 with
        // factor 0.8 writes 1600, and a result of 0 or less gives an untagged item.
        // loadEnergyFromItem reads this value back when the block is placed.
        double retained = energy * IC2Config.STORAGE_BLOCK_DROPS.get();
        if (retained > 0D) {
            drop.m_41784_().m_128347_(ITEM_ENERGY_TAG, retained);
        }
        return drop;
    }

    protected boolean chargePlayer(Player player)
    {
        boolean changed = false;
        // First the stacks returned by m_6168_, then the inventory slots 0 to 35; any other slots
        // are not charged.
        for (ItemStack stack : player.m_6168_()) {
            changed |= chargePlayerItem(stack);
        }
        Inventory inventory = player.m_150109_();
        for (int i = 0; i < 36; i++) {
            changed |= chargePlayerItem(inventory.m_8020_(i));
        }
        return changed;
    }

    protected boolean chargePlayerItem(ItemStack stack)
    {
        // getEnergyTier falls back to the pad tier for items that are not Powered, so those always
        // pass the tier check.
        if (stack.m_41619_() || energy < 1.0D || getEnergyTier(stack, tier) > tier) {
            return false;
        }

        net.minecraftforge.energy.IEnergyStorage forgeEnergy = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
        if (forgeEnergy == null || !forgeEnergy.canReceive()) {
            return false;
        }
        int storedEnergy = energy >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) energy;
        // Each item gets at most twice output per slow step. For example, output 32 allows 64 per
        // item every second tick.
        int energyToFill = Math.min(storedEnergy, output * 2);
        if (energyToFill <= 0) {
            return false;
        }
        int before = forgeEnergy.getEnergyStored();
        int filled;
        // ItemEnergy and ItemPower are filled through their unlimited-receive methods, and other
        // items through receiveEnergy. Each path first simulates an unbounded receive to learn the
        // free space, then commits the smaller of that space and energyToFill.
        if (forgeEnergy instanceof ItemEnergy itemEnergy) {
            int free = (int) Math.min(Integer.MAX_VALUE,
                    itemEnergy.receiveEnergyIgnoringTransferLimit(Double.POSITIVE_INFINITY, true));
            if (free <= 0) {
                return false;
            }
            filled = (int) itemEnergy.receiveEnergyIgnoringTransferLimit(Math.min(energyToFill, free), false);
        } else if (forgeEnergy instanceof ItemPower itemPower) {
            int free = itemPower.receiveUnlimited(Integer.MAX_VALUE, true);
            if (free <= 0) {
                return false;
            }
            filled = itemPower.receiveUnlimited(Math.min(energyToFill, free), false);
        } else {
            int free = forgeEnergy.receiveEnergy(Integer.MAX_VALUE, true);
            if (free <= 0) {
                return false;
            }
            filled = forgeEnergy.receiveEnergy(Math.min(energyToFill, free), false);
        }
        if (filled <= 0) {
            return false;
        }

        // The change is checked on a copy of the stack. Energy is deducted only by the minimum of
        // filled, the live delta and the copy's delta. For example, filled 64 with a copy delta of
        // 0 deducts nothing and returns false.
        ItemStack persisted = stack.m_41777_();
        net.minecraftforge.energy.IEnergyStorage persistedForgeEnergy = persisted.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
        int mutation = persistedForgeEnergy == null ? 0 : Math.min(filled,
                Math.min(forgeEnergy.getEnergyStored() - before, persistedForgeEnergy.getEnergyStored() - before));
        if (mutation <= 0) {
            return false;
        }

        energy -= mutation;
        onEnergyChanged();
        return true;
    }

    /**
     * Unlike chargePlayerItem, there is no twice-output cap here; the amount offered is the whole
     * stored energy, limited only by the item's own receiveEnergy.
     */
    protected boolean chargeItem()
    {
        if (energy < 1.0D) {
            return false;
        }
        ItemStack stack = inventory.getStackInSlot(CHARGE_SLOT);
        if (stack.m_41619_() || getEnergyTier(stack, tier) > tier) {
            return false;
        }

        net.minecraftforge.energy.IEnergyStorage forgeEnergy = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
        if (forgeEnergy != null && forgeEnergy.canReceive()) {
            int energyToFill = energy >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) energy;
            int canTransfer = forgeEnergy.receiveEnergy(energyToFill, true);
            if (canTransfer <= 0) {
                return false;
            }
            int before = forgeEnergy.getEnergyStored();
            // Copied before the fill so the slot can be restored if the change does not carry
            // over.
            ItemStack original = stack.m_41777_();
            int filled = forgeEnergy.receiveEnergy(Math.min(energyToFill, canTransfer), false);
            // Copied after the fill and written back through setStackInSlot on success, which also
            // triggers onContentsChanged.
            ItemStack updated = stack.m_41777_();
            net.minecraftforge.energy.IEnergyStorage updatedForgeEnergy = updated.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
            int mutation = updatedForgeEnergy == null ? 0 : Math.min(filled,
                    Math.min(forgeEnergy.getEnergyStored() - before, updatedForgeEnergy.getEnergyStored() - before));
            if (mutation > 0) {
                inventory.setStackInSlot(CHARGE_SLOT, updated);
                energy -= mutation;
                onEnergyChanged();
                return true;
            }
            // nothing was really transferred: put back the untouched stack
            inventory.setStackInSlot(CHARGE_SLOT, original);
            return false;
        }

        return false;
    }

    /**
     * Draining an item has priority; consumables are only used when draining gave nothing. The
     * drain is bounded by the free space below maxStorage, but a consumable adds its full value.
     * For example, maxStorage 1000, energy 990 and one energium dust leave 16990, which is why the
     * load and net caps allow output + 16000 above maxStorage.
     */
    protected boolean dischargeItem()
    {
        double freeEnergy = maxStorage - energy;
        if (freeEnergy <= 0) {
            return false;
        }

        ItemStack stack = inventory.getStackInSlot(DISCHARGE_SLOT);
        if (stack.m_41619_()) {
            return false;
        }

        // Items above the pad tier are never drained but can still count as consumables below.
        if (getEnergyTier(stack, tier) <= tier) {
            net.minecraftforge.energy.IEnergyStorage forgeEnergy = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
            if (forgeEnergy != null && forgeEnergy.canExtract()) {
                int drained = forgeEnergy.extractEnergy(freeEnergy >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) freeEnergy, false);
                if (drained > 0) {
                    energy += drained;
                    onEnergyChanged();
                    return true;
                }
            }
        }

        int consumableEnergy = getConsumableEnergyValue(stack);
        if (consumableEnergy <= 0) {
            return false;
        }

        // After m_41774_(1), an emptied stack is replaced by ItemStack.f_41583_ and any rest is
        // written back, so the change goes through setStackInSlot.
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

    protected double getOfferedEnergy()
    {
        // All or nothing: with output 32, an energy of 31.9 offers 0, while 40 offers 32.
        if (energy < output) {
            return 0;
        }
        return Math.min(energy, output);
    }

    protected void setActive(boolean active)
    {
        BlockState state = m_58900_();
        // Does nothing when the block has no ACTIVE property or the value is already the requested
        // one. Otherwise it writes with the UPDATE_CLIENTS flag only.
        if (!state.m_61138_(ChargepadBlock.ACTIVE) || state.m_61143_(ChargepadBlock.ACTIVE).booleanValue() == active) {
            return;
        }
        Level world = m_58904_();
        if (null != world) {
            world.m_7731_(m_58899_(), state.m_61124_(ChargepadBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
        }
        this.m_6596_();
    }

    /**
     * Get the facing direction of the chargepad.
     *
     * @return facing direction
     */
    protected Direction getFacingDirection()
    {
        BlockState state = m_58900_();
        // Falls back to SOUTH when the state has no FACING property, which makes SOUTH the output
        // side in that case.
        return state.m_61138_(ChargepadBlock.FACING) ? state.m_61143_(ChargepadBlock.FACING) : Direction.SOUTH;
    }

    protected void onEnergyChanged()
    {
        this.m_6596_();
    }

    /**
     * Consumables are valued at 1200 for the single-use battery, 800 for Items.f_42451_ and 16000
     * for energium dust; any other item is worth 0.
     */
    protected static int getConsumableEnergyValue(ItemStack stack)
    {
        if (stack.m_150930_(IC2Registries.SINGLE_USE_BATTERY.get())) {
            return (int) (200 * 6 * 1.0);
        }
        if (stack.m_150930_(Items.f_42451_)) {
            return (int) (800 * 1.0);
        }
        if (stack.m_150930_(IC2Registries.ENERGIUM_DUST.get())) {
            return 16000;
        }
        return 0;
    }

    protected static int getEnergyTier(ItemStack stack, int fallbackTier)
    {
        // Items that are not Powered report the fallback, so callers that pass the pad tier never
        // reject them on tier.
        if (stack.m_41720_() instanceof Powered item) {
            return item.getEnergyTier(stack);
        }
        return fallbackTier;
    }

    /**
     * Custom item stack handler for two slots:
     * - slot 0 - charge slot
     *   accepts items within the chargepad tier that can receive energy
     * - slot 1 - discharge slot
     *   accepts consumable energy items or items within the chargepad tier that can give energy;
     *   energy transfer is limited to the free energy storage space of the chargepad
     */
    protected class ChargepadInventory extends ItemStackHandler
    {
        protected ChargepadInventory()
        {
            super(2);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack)
        {
            // Both the tier and a simulated unbounded receive must pass, so a full or
            // receive-only-by-other-means item is refused here.
            if (slot == CHARGE_SLOT) {
                if (getEnergyTier(stack, tier) > tier) {
                    return false;
                }

                net.minecraftforge.energy.IEnergyStorage forgeEnergy = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
                return forgeEnergy != null && forgeEnergy.receiveEnergy(Integer.MAX_VALUE, true) > 0;
            }

            if (slot == DISCHARGE_SLOT) {
                // Consumables are accepted regardless of tier; other items need a simulated
                // extract greater than 0, so an empty battery is refused.
                if (getConsumableEnergyValue(stack) > 0) {
                    return true;
                }
                if (getEnergyTier(stack, tier) > tier) {
                    return false;
                }
                net.minecraftforge.energy.IEnergyStorage forgeEnergy = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
                return forgeEnergy != null && forgeEnergy.extractEnergy(Integer.MAX_VALUE, true) > 0;
            }

            return false;
        }

        @Override
        protected void onContentsChanged(int slot)
        {
            ChargepadBE.this.m_6596_();
        }
    }

    /**
     * Reads and slot limits pass straight through; only insertion and extraction are filtered by
     * the view's side.
     */
    protected class SidedInventoryView implements IItemHandler
    {
        protected Direction side;

        protected SidedInventoryView(Direction side)
        {
            this.side = side;
        }

        @Override
        public int getSlots()
        {
            return inventory.getSlots();
        }

        @Override
        @NotNull
        public ItemStack getStackInSlot(int slot)
        {
            return inventory.getStackInSlot(slot);
        }

        @Override
        @NotNull
        public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate)
        {
            if (!canInsertFromSide(slot, stack)) {
                return stack;
            }
            return inventory.insertItem(slot, stack, simulate);
        }

        @Override
        @NotNull
        public ItemStack extractItem(int slot, int amount, boolean simulate)
        {
            if (!canExtractFromSide(slot)) {
                return ItemStack.f_41583_;
            }
            return inventory.extractItem(slot, amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot)
        {
            return inventory.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack)
        {
            return canInsertFromSide(slot, stack);
        }

        protected boolean canInsertFromSide(int slot, ItemStack stack)
        {
            if (!inventory.isItemValid(slot, stack)) {
                return false;
            }
            Direction preferred = preferredSide(slot);
            if (preferred == side) {
                return true;
            }
            for (int i = 0; i < inventory.getSlots(); i++) {
                if (i != slot && preferredSide(i) == side && inventory.isItemValid(i, stack)) {
                    return false;
                }
            }
            return true;
        }

        protected boolean canExtractFromSide(int slot)
        {
            if (slot < 0 || slot >= inventory.getSlots()) {
                return false;
            }
            if (preferredSide(slot) == side) {
                return true;
            }
            for (int i = 0; i < inventory.getSlots(); i++) {
                if (i != slot && preferredSide(i) == side) {
                    return false;
                }
            }
            return true;
        }

        protected Direction preferredSide(int slot)
        {
            return slot == CHARGE_SLOT ? Direction.UP : Direction.DOWN;
        }
    }

    /**
     * Forge energy view of the chargepad for one side, or for general access when the side is null.
     */
    protected class ChargepadEnergyStorage implements net.minecraftforge.energy.IEnergyStorage
    {
        /**
         * Associated direction. Null for the general, side-independent energy storage.
         */
        protected Direction side;

        protected ChargepadEnergyStorage(@Nullable Direction side)
        {
            this.side = side;
        }

        @Override
        public int receiveEnergy(int maxReceive, boolean simulate)
        {
            // Bounded by output per call and by the floored free space. For example, maxStorage
            // 1000, energy 995.5, output 32 and maxReceive 100 accept 4.
            if (maxReceive <= 0 || !canReceive() || energy >= maxStorage) {
                return 0;
            }
            int space = (int) Math.min(Integer.MAX_VALUE, Math.floor(maxStorage - energy));
            int accepted = Math.min(Math.min(maxReceive, output), space);
            if (!simulate && accepted > 0) {
                energy += accepted;
                onEnergyChanged();
            }
            return accepted;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate)
        {
            // Requires at least output stored, as getOfferedEnergy does. The request is limited to
            // output, then cut further by the inherited consumeEnergyOutputBudget, which is passed
            // the simulate flag.
            if (maxExtract <= 0 || !canExtract() || energy < output) {
                return 0;
            }
            int available = energy >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) energy;
            int requested = Math.min(Math.min(maxExtract, output), available);
            double allowed = consumeEnergyOutputBudget(requested, simulate);
            // The allowed budget is floored and clamped at 0 before it becomes the int result.
            int extracted = allowed >= Integer.MAX_VALUE ? Integer.MAX_VALUE : Math.max(0, (int) Math.floor(allowed));
            if (!simulate && extracted > 0) {
                energy -= extracted;
                onEnergyChanged();
            }
            return extracted;
        }

        @Override
        public int getEnergyStored()
        {
            // Capped at maxStorage, so surplus energy from consumables is not reported.
            return Math.min(ChargepadBE.this.getStoredEnergy(), maxStorage);
        }

        @Override
        public int getMaxEnergyStored()
        {
            return maxStorage;
        }

        @Override
        public boolean canExtract()
        {
            // Only the facing side, or the side-independent view, can extract.
            return side == null || side == getFacingDirection();
        }

        @Override
        public boolean canReceive()
        {
            // Every side except the top and the facing side can receive, as can the
            // side-independent view.
            return side == null || (side != Direction.UP && side != getFacingDirection());
        }
    }
}

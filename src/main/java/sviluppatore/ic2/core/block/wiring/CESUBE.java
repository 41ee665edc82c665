/*
 * Block entity for a tier-2 energy store that holds up to 300,000 units as a double in the energy
 * field, shared by every path below. Energy comes in from the energy net as a sink, through Forge
 * energy on any side but the facing one, and from the discharge slot. It goes out through the
 * energy net as a source, through pushForgeEnergy and Forge extraction on the facing side only,
 * and into the charge slot. Each server tick charges and discharges items, samples redstone input,
 * pushes up to 128 units, then updates the debounced redstone output. Seven redstone modes decide
 * both emission and whether output is blocked, and NBT load clamps the values it reads.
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

public class CESUBE extends EnergyNetBE implements MenuProvider, IWrenchable, IEnergyStorage {
    public static final int TIER = 2;
    public static final int OUTPUT = 128;
    public static final int MAX_STORAGE = 300_000;
    public static final String ITEM_ENERGY_TAG = "energy";
    /**
     * Inner loss reported for both the SOURCE and SINK node types; CONDUCTOR reports zero.
     */
    private static final double TERMINAL_INNER_LOSS = 0.4D;
    /**
     * Load keeps at most one OUTPUT packet plus one energium dust (16,000) above capacity, because
     * receiveEnergyFromEnergyNet can overshoot MAX_STORAGE by a packet and dischargeItem by one
     * consumable item.
     */
    private static final double LOAD_OVERFLOW_LIMIT = MAX_STORAGE + OUTPUT + 16_000;
    private static final String INVENTORY_TAG = "inventory";
    private static final String REDSTONE_MODE_TAG = "redstoneMode";
    private static final String EMITTING_REDSTONE_TAG = "emittingRedstone";
    /**
     * Redstone modes run 0..6. Modes 1 to 4 pick when a signal is emitted, modes 5 and 6 block
     * output while powered, and any other value emits nothing.
     */
    private static final int REDSTONE_MODE_COUNT = 7;
    private static final int CHARGE_SLOT = 0;
    private static final int DISCHARGE_SLOT = 1;

    /**
     * Two slots: slot 0 charges an item from this store, slot 1 drains an item into it.
     */
    protected CESUInventory inventory = new CESUInventory();
    /**
     * Indexed by Direction ordinal; each view filters access to the one shared inventory for its
     * face.
     */
    protected SidedInventoryView[] sidedInventories = new SidedInventoryView[Direction.values().length];
    /**
     * Filled in the constructor and rebuilt in reviveCaps, one wrapper per face over the matching
     * sidedInventories view.
     */
    protected LazyOptional<IItemHandler>[] sidedInventoryCapabilities;
    protected LazyOptional<IItemHandler> inventoryCapability = LazyOptional.of(() -> this.inventory);
    /**
     * Per-face Forge energy views indexed by Direction ordinal; a view's face decides whether it
     * may receive or extract.
     */
    protected CESUEnergyStorage[] sidedEnergy = new CESUBE.CESUEnergyStorage[Direction.values().length];
    /**
     * Returned for a null side. With no face, both canReceive and canExtract are false, so it only
     * reports stored and maximum energy.
     */
    protected CESUEnergyStorage generalEnergy = new CESUEnergyStorage(null);
    protected LazyOptional<net.minecraftforge.energy.IEnergyStorage>[] sidedEnergyCapabilities;
    protected LazyOptional<net.minecraftforge.energy.IEnergyStorage> generalEnergyCapability = LazyOptional.of(() -> this.generalEnergy);
    /**
     * Kept as a double so fractional energy-net amounts are not lost; the int getters truncate or
     * clamp it.
     */
    protected double energy;
    protected byte redstoneMode;
    /**
     * Refreshed only while in mode 5 or 6, the only modes whose checks read it.
     */
    protected boolean hasRedstone;
    protected boolean emittingRedstone;
    /**
     * Debounce countdown for redstone output: a changed decision must persist before the emitted
     * signal flips (see shouldEmitRedstone).
     */
    protected int redstoneUpdateInhibit = 5;

    public CESUBE(BlockPos pos, BlockState state) {
        this(IC2Registries.CESU_BLOCK_ENTITY.get(), pos, state);
    }

    /**
     * Builds one Forge energy view and one inventory view per Direction, each with its own
     * capability wrapper, so getCapability can return them by ordinal.
     */
    protected CESUBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        this.sidedEnergyCapabilities = new LazyOptional[Direction.values().length];
        this.sidedInventoryCapabilities = new LazyOptional[Direction.values().length];

        for(Direction direction : Direction.values()) {
            CESUBE.CESUEnergyStorage energyStorage = new CESUBE.CESUEnergyStorage(direction);
            this.sidedEnergy[direction.ordinal()] = energyStorage;
            // The lambda captures this face's storage object; reviveCaps reuses the same objects,
            // so state held in them survives invalidation.
            this.sidedEnergyCapabilities[direction.ordinal()] = LazyOptional.of(() -> energyStorage);

            SidedInventoryView inventoryView = new SidedInventoryView(direction);
            this.sidedInventories[direction.ordinal()] = inventoryView;
            this.sidedInventoryCapabilities[direction.ordinal()] = LazyOptional.of(() -> inventoryView);
        }
    }

    /**
     * Item transfers run before the level check, so they still happen while no level is attached;
     * everything after needs one.
     */
    public void serverTick() {
        boolean inventoryChanged = this.chargeItem();
        inventoryChanged |= this.dischargeItem();
        Level level = this.m_58904_();
        if (level == null) {
            return;
        }

        // Input is sampled only in the blocking modes; other modes never read hasRedstone.
        if (this.redstoneMode == 5 || this.redstoneMode == 6) {
            this.hasRedstone = level.m_276867_(this.m_58899_());
        }

        // A push happens only while at least one full packet is stored and output isn't blocked.
        // Example: energy 200.7 offers min(128, floor 200.7) = 128; energy 127.9 offers nothing
        // this tick.
        if (this.energy >= OUTPUT && !this.isEnergyOutputBlocked()) {
            int transferred = this.pushForgeEnergy(this.getFacingDirection(), (int)Math.min((double)OUTPUT, Math.floor(this.energy)));
            if (transferred > 0) {
                // Only the amount pushForgeEnergy reports as moved is subtracted, so a partial or
                // refused push keeps the rest.
                this.energy -= (double)transferred;
                this.onEnergyChanged();
            }
        }

        // Called once per tick, so the countdown in shouldEmitRedstone counts ticks. When the
        // debounced result differs from the stored flag, the flag is updated and the level is
        // called with this position and block.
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
     * Clamps to 0..Integer.MAX_VALUE, unlike getStored, which casts directly. Example: energy -3.0
     * gives 0, and 1234.9 gives 1234.
     */
    public int getStoredEnergy() {
        if (this.energy <= 0.0D) {
            return 0;
        } else {
            return this.energy >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)this.energy;
        }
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
        // Adds the full amount without checking capacity and reports all of it as accepted.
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

    /**
     * Maps the fill fraction onto 0..15 with rounding. Example: 150,000 / 300,000 × 15 = 7.5,
     * which rounds to 8; any overflow above capacity is capped at 15.
     */
    public int getComparatorOutput() {
        return (int)Math.min(15L, Math.round(this.energy / (double)MAX_STORAGE * 15.0D));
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

    /**
     * Steps through the modes and wraps 6 back to 0, then sends the player the translated name of
     * the new mode.
     */
    public void cycleRedstoneMode(Player player) {
        this.redstoneMode = (byte)((this.redstoneMode + 1) % REDSTONE_MODE_COUNT);
        this.m_6596_();
        player.m_213846_(Component.m_237115_(redstoneModeTranslationKey(this.redstoneMode)));
    }

    /**
     * Out-of-range modes fall back to key 0, so mode 9 yields the same key as mode 0.
     */
    public static String redstoneModeTranslationKey(int mode) {
        if (mode < 0 || mode >= REDSTONE_MODE_COUNT) {
            mode = 0;
        }
        return "ic2.EUStorage.gui.mod.redstone" + mode;
    }

    /**
     * Reads the "energy" value written by getWrenchDrop and replaces the stored amount with it.
     * Missing, non-finite or non-positive values leave energy unchanged.
     */
    public void loadEnergyFromItem(ItemStack stack) {
        if (stack.m_41782_() && stack.m_41783_().m_128441_("energy")) {
            double stored = stack.m_41783_().m_128459_("energy");
            if (Double.isFinite(stored) && stored > 0.0) {
                this.energy = stored;
                this.onEnergyChanged();
            }

        }
    }

    /**
     * Each non-empty slot is spawned at this block's coordinates and then set to the empty stack,
     * so a second call drops nothing.
     */
    public void dropInventory(Level level) {
        for(int slot = 0; slot < this.inventory.getSlots(); ++slot) {
            ItemStack stack = this.inventory.getStackInSlot(slot);
            if (!stack.m_41619_()) {
                Containers.m_18992_(level, this.m_58899_().m_123341_(), this.m_58899_().m_123342_(), this.m_58899_().m_123343_(), stack);
                this.inventory.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }

    }

    public Component m_5446_() {
        return Component.m_237115_("block.ic2.cesu");
    }

    @Nullable
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new CESUMu(containerId, playerInventory, this);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        double storedEnergy = tag.m_128459_("energy");
        // Non-finite or non-positive saved energy loads as 0. Larger values are capped at
        // LOAD_OVERFLOW_LIMIT, which is 300,000 + 128 + 16,000 = 316,128.
        this.energy = Double.isFinite(storedEnergy) && storedEnergy > 0.0 ? Math.min(storedEnergy, LOAD_OVERFLOW_LIMIT) : 0.0;
        // The inventory is read only when its tag exists, so an older tag without it keeps the
        // empty two-slot handler.
        if (tag.m_128441_("inventory")) {
            this.inventory.deserializeNBT(tag.m_128469_("inventory"));
        }

        this.redstoneMode = tag.m_128445_("redstoneMode");
        // A corrupt mode byte is reset to 0 so the switch statements and translation keys stay
        // within the seven known modes.
        if (this.redstoneMode < 0 || this.redstoneMode >= REDSTONE_MODE_COUNT) {
            this.redstoneMode = 0;
        }

        this.emittingRedstone = tag.m_128471_("emittingRedstone");
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Energy is written as a double, keeping the fraction and any overshoot that m_142466_
        // clamps on reading.
        tag.m_128347_("energy", this.energy);
        tag.m_128365_("inventory", this.inventory.serializeNBT());
        tag.m_128344_("redstoneMode", this.redstoneMode);
        tag.m_128379_("emittingRedstone", this.emittingRedstone);
    }

    @Override
    public boolean acceptsEnergyFrom(EnergyNetBE emitter, Direction side) {
        if (emitter == null) {
            return false;
        } else {
            return side != this.getFacingDirection();
        }
    }

    @Override
    public boolean emitsEnergyTo(EnergyNetBE receiver, Direction side) {
        if (receiver == null) {
            return false;
        } else {
            return side == this.getFacingDirection();
        }
    }

    @Override
    protected boolean acceptsEnergyFromExternal(EnergyEndpoint emitter, Direction side) {
        // Same face rule as the energy-net checks, applied to external endpoints; a null side is
        // refused.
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
        // The block registers as both SOURCE and SINK, so the net asks it for both offered energy
        // and demand.
        return EnergyNodeType.SOURCE.getMask() | EnergyNodeType.SINK.getMask();
    }

    @Override
    protected int defineEnergyNodeTier(EnergyNodeType type) {
        return switch(type) {
            case SOURCE, SINK -> TIER;
            case CONDUCTOR -> 0;
        };
    }

    @Override
    protected double defineEnergyNodeInnerLoss(EnergyNodeType type) {
        return switch(type) {
            case SOURCE, SINK -> TERMINAL_INNER_LOSS;
            case CONDUCTOR -> 0.0D;
        };
    }

    @Override
    protected double defineEnergyNodeAmount(EnergyNodeType type) {
        // SOURCE offers at most one packet. SINK asks for the remaining space, floored at 0 once
        // overshoot pushes energy past capacity. Example: energy 299,950 asks for 50.
        return switch(type) {
            case SOURCE -> this.getOfferedEnergy();
            case SINK -> Math.max(0.0D, (double)MAX_STORAGE - this.energy);
            case CONDUCTOR -> 0.0D;
        };
    }

    @Override
    protected double receiveEnergyFromEnergyNet(double amount, double voltage) {
        // Whatever the net delivers is refused while energy is at or above capacity, returned as
        // leftover. Otherwise all of it is accepted and 0 is returned.
        if (this.energy >= MAX_STORAGE) {
            return amount;
        } else {
            this.energy += amount;
            this.onEnergyChanged();
            return 0.0;
        }
    }

    /**
     * Non-finite results are ignored. The others are clamped to 0..LOAD_OVERFLOW_LIMIT, so an
     * overshoot above capacity is kept.
     */
    @Override
    protected void changeEnergyFromEnergyNet(double amount) {
        // The amount is subtracted, so a positive amount drains and a negative one fills. Example:
        // energy 100 minus 150 gives -50, which is clamped to 0.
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
        // A null side gets the general storage, which can neither receive nor extract. A real side
        // gets that face's view, whose direction rules decide transfers.
        if (capability == ForgeCapabilities.ENERGY) {
            return (side == null ? this.generalEnergyCapability : this.sidedEnergyCapabilities[side.ordinal()]).cast();
        } else {
            // Item access follows the same pattern: a null side sees the raw inventory, while a
            // face gets the view that limits slots by direction.
            return capability == ForgeCapabilities.ITEM_HANDLER ? (side == null ? this.inventoryCapability : this.sidedInventoryCapabilities[side.ordinal()]).cast() : super.getCapability(capability, side);
        }
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        this.generalEnergyCapability.invalidate();

        for(LazyOptional<net.minecraftforge.energy.IEnergyStorage> capability : this.sidedEnergyCapabilities) {
            capability.invalidate();
        }

        this.inventoryCapability.invalidate();

        for(LazyOptional<IItemHandler> capability : this.sidedInventoryCapabilities) {
            capability.invalidate();
        }

    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // New wrappers are made around the existing storage and view objects, not new ones, so
        // their side fields and shared energy carry over.
        this.generalEnergyCapability = LazyOptional.of(() -> this.generalEnergy);

        for(Direction direction : Direction.values()) {
            CESUBE.CESUEnergyStorage energyStorage = this.sidedEnergy[direction.ordinal()];
            this.sidedEnergyCapabilities[direction.ordinal()] = LazyOptional.of(() -> energyStorage);
        }

        this.inventoryCapability = LazyOptional.of(() -> this.inventory);

        for(Direction direction : Direction.values()) {
            SidedInventoryView inventoryView = this.sidedInventories[direction.ordinal()];
            this.sidedInventoryCapabilities[direction.ordinal()] = LazyOptional.of(() -> inventoryView);
        }

    }

    @Override
    public boolean wrenchCanSetFacing(Player player, int side) {
        // Accepts only indices 0..5 that differ from the current facing, so a wrench never resets
        // the same face.
        return side >= 0 && side < Direction.values().length && this.getFacing() != side;
    }

    @Override
    public short getFacing() {
        return (short)this.getFacingDirection().m_122411_();
    }

    @Override
    public void setFacing(short side) {
        // Changes only blocks whose state has the FACING property, and only when the facing
        // actually changes.
        Direction facing = Direction.m_122376_(side);
        BlockState state = this.m_58900_();
        if (state.m_61138_(CESUBlock.FACING) && state.m_61143_(CESUBlock.FACING) != facing) {
            BlockState newState = state.m_61124_(CESUBlock.FACING, facing);
            Level level = this.m_58904_();
            if (level != null) {
                level.m_7731_(this.m_58899_(), newState, Block.UPDATE_ALL);
            }

            // Sides for input and output depend on facing, so the energy net is refreshed after
            // the state changes, even when no level is attached.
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
        ItemStack stack = new ItemStack(IC2Registries.CESU_ITEM.get());
        // The drop keeps energy × the configured fraction. Example: 100,000 stored at 0.8 leaves
        // 80,000 on the item; with zero retained, no tag is written and loadEnergyFromItem leaves
        // energy unchanged.
        double retained = this.energy * IC2Config.STORAGE_BLOCK_DROPS.get().doubleValue();
        if (retained > 0.0D) {
            stack.m_41784_().m_128347_("energy", retained);
        }

        return stack;
    }

    protected boolean chargeItem() {
        // Nothing is moved below 1 unit, since the int offer would be 0.
        if (this.energy < 1.0D) {
            return false;
        } else {
            ItemStack stack = this.inventory.getStackInSlot(0);
            // Items whose tier is above 2 are skipped; items that aren't Powered count as tier 2
            // and pass.
            if (!stack.m_41619_() && getEnergyTier(stack) <= TIER) {
                net.minecraftforge.energy.IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
                if (storage != null && storage.canReceive()) {
                    int amount = this.energy >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)this.energy;
                    // A simulated receive first finds how much the item accepts; the real receive
                    // asks for no more than that.
                    int simulated = storage.receiveEnergy(amount, true);
                    if (simulated <= 0) {
                        return false;
                    } else {
                        // original is taken before the real receive and updated after it, so the
                        // slot can be restored to the former stack if the transfer doesn't hold.
                        int storedBefore = storage.getEnergyStored();
                        ItemStack original = stack.m_41777_();
                        int reported = storage.receiveEnergy(Math.min(amount, simulated), false);
                        ItemStack updated = stack.m_41777_();
                        net.minecraftforge.energy.IEnergyStorage persistentStorage = updated.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
                        // The transfer counts only as far as it is reported, seen on the live
                        // storage and seen on the updated stack's own capability, all measured
                        // from storedBefore. Example: before 1,000, reported 500, both now 1,500,
                        // gives 500; if updated still reads 1,000, the result is 0 and the
                        // original is put back.
                        int transferred = persistentStorage == null ? 0 : Math.min(reported, Math.min(storage.getEnergyStored() - storedBefore, persistentStorage.getEnergyStored() - storedBefore));
                        if (transferred <= 0) {
                            this.inventory.setStackInSlot(0, original);
                            return false;
                        } else {
                            this.inventory.setStackInSlot(0, updated);
                            // Energy drops only by the verified amount, never by what the item
                            // merely reported.
                            this.energy -= transferred;
                            this.onEnergyChanged();
                            return true;
                        }
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    protected boolean dischargeItem() {
        // Demand is the space left below capacity; nothing is drawn once full or overshot.
        double demanded = (double)MAX_STORAGE - this.energy;
        if (demanded <= 0.0D) {
            return false;
        } else {
            ItemStack stack = this.inventory.getStackInSlot(1);
            if (stack.m_41619_()) {
                return false;
            } else {
                if (getEnergyTier(stack) <= TIER) {
                    net.minecraftforge.energy.IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
                    if (storage != null && storage.canExtract()) {
                        // Caps the request at the int range. Example: energy 299,990 requests 10.
                        int request = demanded >= 2.147483647E9 ? Integer.MAX_VALUE : (int)demanded;
                        // A real extract runs with no simulated pass first; only a positive result
                        // counts and ends the method.
                        int extracted = storage.extractEnergy(request, false);
                        if (extracted > 0) {
                            this.energy += (double)extracted;
                            this.onEnergyChanged();
                            return true;
                        }
                    }
                }

                // Reached when the item has no usable energy capability, its tier is too high, or
                // it yielded nothing. A known consumable is then used instead, adding its full
                // value even if that passes capacity.
                int consumableEnergy = getConsumableEnergyValue(stack);
                if (consumableEnergy <= 0) {
                    return false;
                } else {
                    // The stack is shrunk by one and written back, or the slot is set to the empty
                    // stack when nothing is left, so the handler sees the change.
                    stack.m_41774_(1);
                    if (stack.m_41619_()) {
                        this.inventory.setStackInSlot(1, ItemStack.f_41583_);
                    } else {
                        this.inventory.setStackInSlot(1, stack);
                    }

                    this.energy += (double)consumableEnergy;
                    this.onEnergyChanged();
                    return true;
                }
            }
        }
    }

    protected double getOfferedEnergy() {
        // Nothing is offered below one full packet or while output is blocked. Otherwise the offer
        // is min(energy, 128), which is always 128 here.
        if (this.energy < (double)OUTPUT || this.isEnergyOutputBlocked()) {
            return 0.0D;
        }
        return Math.min(this.energy, (double)OUTPUT);
    }

    protected boolean shouldEmitRedstone() {
        // Mode 1 emits at or above 297,440. Mode 2 emits strictly between 128 and capacity. Mode 3
        // adds anything below 128, so it is false only at exactly 128 or at capacity and above.
        // Mode 4 emits below 128. Modes 0, 5 and 6 emit nothing.
        boolean desired = switch(this.redstoneMode) {
            case 1 -> this.energy >= 297440.0D;
            case 2 -> this.energy > (double)OUTPUT && this.energy < (double)MAX_STORAGE;
            case 3 -> this.energy > (double)OUTPUT && this.energy < (double)MAX_STORAGE || this.energy < (double)OUTPUT;
            case 4 -> this.energy < (double)OUTPUT;
            default -> false;
        };
        // Debounce: while the decision differs from the current signal and the countdown is above
        // 0, the countdown drops and the old signal stays. With the countdown at 5, the sixth
        // straight differing tick flips the signal and resets it, and any tick that agrees resets
        // it too.
        if (this.emittingRedstone != desired && this.redstoneUpdateInhibit != 0) {
            --this.redstoneUpdateInhibit;
            return this.emittingRedstone;
        } else {
            this.redstoneUpdateInhibit = 5;
            return desired;
        }
    }

    protected boolean isEnergyOutputBlocked() {
        // Mode 5 blocks output whenever powered. Mode 6 blocks only while powered and below
        // capacity, so a full store still outputs.
        return this.redstoneMode == 5 && this.hasRedstone || this.redstoneMode == 6 && this.hasRedstone && this.energy < (double)MAX_STORAGE;
    }

    protected Direction getFacingDirection() {
        BlockState state = this.m_58900_();
        // Falls back to SOUTH when the state has no FACING property, so side checks still have a
        // face.
        return state.m_61138_(CESUBlock.FACING) ? state.m_61143_(CESUBlock.FACING) : Direction.SOUTH;
    }

    protected void onEnergyChanged() {
        this.m_6596_();
        Level level = this.m_58904_();
        // The level call runs only when a level is attached and its f_46443_ flag is false.
        if (level != null && !level.f_46443_) {
            level.m_46717_(this.m_58899_(), this.m_58900_().m_60734_());
        }

    }

    /**
     * Fixed energy values for items used up whole from the discharge slot; 0 marks an item that
     * isn't consumable.
     */
    protected static int getConsumableEnergyValue(ItemStack stack) {
        if (stack.m_150930_(IC2Registries.SINGLE_USE_BATTERY.get())) {
            return 1_200;
        } else if (stack.m_150930_(Items.f_42451_)) {
            return 800;
        } else {
            return stack.m_150930_(IC2Registries.ENERGIUM_DUST.get()) ? 16_000 : 0;
        }
    }

    protected static int getEnergyTier(ItemStack stack) {
        // Items that don't implement Powered report tier 2, so they always pass the tier checks.
        return stack.m_41720_() instanceof Powered item ? item.getEnergyTier(stack) : TIER;
    }

    protected class CESUInventory extends ItemStackHandler {
        protected CESUInventory() {
            super(2);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            // The charge slot accepts only items of tier 2 or lower whose energy capability would
            // take some energy in a simulated receive.
            if (slot == CESUBE.CHARGE_SLOT) {
                if (CESUBE.getEnergyTier(stack) > CESUBE.TIER) {
                    return false;
                } else {
                    net.minecraftforge.energy.IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
                    return storage != null && storage.receiveEnergy(Integer.MAX_VALUE, true) > 0;
                }
            } else if (slot == CESUBE.DISCHARGE_SLOT) {
                // Consumables are accepted before any tier check. Other items need tier 2 or lower
                // and an energy capability that would give some energy in a simulated extract.
                if (CESUBE.getConsumableEnergyValue(stack) > 0) {
                    return true;
                } else if (CESUBE.getEnergyTier(stack) > CESUBE.TIER) {
                    return false;
                } else {
                    net.minecraftforge.energy.IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
                    return storage != null && storage.extractEnergy(Integer.MAX_VALUE, true) > 0;
                }
            } else {
                return false;
            }
        }

        protected void onContentsChanged(int slot) {
            CESUBE.this.m_6596_();
        }
    }

    protected class SidedInventoryView implements IItemHandler {
        protected Direction side;

        protected SidedInventoryView(Direction side) {
            this.side = side;
        }

        @Override
        public int getSlots() {
            return CESUBE.this.inventory.getSlots();
        }

        @Override
        @NotNull
        public ItemStack getStackInSlot(int slot) {
            return CESUBE.this.inventory.getStackInSlot(slot);
        }

        @Override
        @NotNull
        public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            // A refused insert returns the whole stack, which means nothing was inserted.
            if (!this.canInsertFromSide(slot, stack)) {
                return stack;
            }
            return CESUBE.this.inventory.insertItem(slot, stack, simulate);
        }

        @Override
        @NotNull
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            if (!this.canExtractFromSide(slot)) {
                return ItemStack.f_41583_;
            }
            return CESUBE.this.inventory.extractItem(slot, amount, simulate);
        }

        public int getSlotLimit(int slot) {
            return CESUBE.this.inventory.getSlotLimit(slot);
        }

        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return this.canInsertFromSide(slot, stack);
        }

        /**
         * The item must be valid for the slot first. The slot's preferred face always may insert.
         * Another face is refused when a different slot prefers that face and would take the item.
         * Example: a battery valid for both slots can't go into slot 1 from UP, because slot 0
         * prefers UP; from NORTH it can go into either slot.
         */
        protected boolean canInsertFromSide(int slot, ItemStack stack) {
            if (!CESUBE.this.inventory.isItemValid(slot, stack)) {
                return false;
            }
            Direction preferred = this.preferredSide(slot);
            if (preferred == this.side) {
                return true;
            }
            for(int other = 0; other < CESUBE.this.inventory.getSlots(); ++other) {
                if (other != slot && this.preferredSide(other) == this.side && CESUBE.this.inventory.isItemValid(other, stack)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Out-of-range slots are refused. A face that another slot prefers may only extract from
         * its own slot, so DOWN can't take from slot 0; faces no slot prefers may take from any
         * slot.
         */
        protected boolean canExtractFromSide(int slot) {
            if (slot >= 0 && slot < CESUBE.this.inventory.getSlots()) {
                if (this.preferredSide(slot) == this.side) {
                    return true;
                } else {
                    for(int other = 0; other < CESUBE.this.inventory.getSlots(); ++other) {
                        if (other != slot && this.preferredSide(other) == this.side) {
                            return false;
                        }
                    }
                    return true;
                }
            } else {
                return false;
            }
        }

        protected Direction preferredSide(int slot) {
            // Slot 0 prefers UP; every other index, including slot 1, prefers DOWN.
            return slot == CESUBE.CHARGE_SLOT ? Direction.UP : Direction.DOWN;
        }
    }

    protected class CESUEnergyStorage implements net.minecraftforge.energy.IEnergyStorage {
        protected Direction side;

        protected CESUEnergyStorage(@Nullable Direction side) {
            this.side = side;
        }

        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            // Refuses non-positive requests, refuses when this face can't receive, and refuses
            // once the store is full.
            if (maxReceive <= 0 || !this.canReceive() || CESUBE.this.energy >= (double)CESUBE.MAX_STORAGE) {
                return 0;
            }
            int free = (int)Math.min(2_147_483_647L, Math.floor((double)CESUBE.MAX_STORAGE - CESUBE.this.energy));
            // Each call accepts at most one packet and never more than the free space. Example: a
            // request of 1,000 with 50 free accepts 50; with 10,000 free it accepts 128.
            int accepted = Math.min(Math.min(maxReceive, CESUBE.OUTPUT), free);
            if (!simulate && accepted > 0) {
                CESUBE.this.energy += (double)accepted;
                CESUBE.this.onEnergyChanged();
            }

            return accepted;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            // Extraction needs the facing side, output not blocked, and at least one full packet
            // stored.
            if (maxExtract <= 0 || !this.canExtract() || CESUBE.this.isEnergyOutputBlocked() || CESUBE.this.energy < (double)CESUBE.OUTPUT) {
                return 0;
            }
            int available = CESUBE.this.energy >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)CESUBE.this.energy;
            int requested = Math.min(Math.min(maxExtract, CESUBE.OUTPUT), available);
            // The request, capped at one packet and the stored amount, is further limited by
            // consumeEnergyOutputBudget; only the floor of what it allows is taken.
            double allowed = CESUBE.this.consumeEnergyOutputBudget(requested, simulate);
            int extracted = allowed >= Integer.MAX_VALUE ? Integer.MAX_VALUE : Math.max(0, (int)Math.floor(allowed));
            if (!simulate && extracted > 0) {
                CESUBE.this.energy -= (double)extracted;
                CESUBE.this.onEnergyChanged();
            }

            return extracted;
        }

        @Override
        public int getEnergyStored() {
            // Capped at capacity, so overshoot above 300,000 is never reported to Forge callers.
            return Math.min(CESUBE.this.getStoredEnergy(), CESUBE.MAX_STORAGE);
        }

        @Override
        public int getMaxEnergyStored() {
            return CESUBE.MAX_STORAGE;
        }

        @Override
        public boolean canExtract() {
            return this.side != null && this.side == CESUBE.this.getFacingDirection();
        }

        @Override
        public boolean canReceive() {
            return this.side != null && this.side != CESUBE.this.getFacingDirection();
        }
    }
}

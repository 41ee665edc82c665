/*
 * Turns fuel items into stored energy, uses that energy to charge one item, and exposes a two-slot
 * inventory through Forge item-handler capabilities: one handler per face plus a side-less one. On
 * each call, serverTick takes one fuel item only when the burn counter is empty and the buffer has
 * room for another PRODUCTION. It then burns one unit of fuel, charges the item in the charge
 * slot, pushes energy out through the inherited pushDirectForgeEnergy, and writes the burn result
 * to the ACTIVE block-state flag. Every face handler wraps the same GeneratorInventory, so slot
 * validity lives in that inventory and face preferences live in GeneratorItemHandler. Start and
 * stop changes reach clients as block entity events, which feed the optional static
 * clientEventHandler.
 */
package sviluppatore.ic2.core.block.generator;

import java.util.function.BiConsumer;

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
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.FurnaceFuels;
import sviluppatore.ic2.core.block.EnergyBE;
import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.energy.EnergyAccess;
import sviluppatore.ic2.core.energy.EnergyBuffer;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.Powered;
import sviluppatore.ic2.core.network.IC2Network;

public class GeneratorBE extends EnergyBE implements IWrenchable, MenuProvider {

    public static final int EVENT_START = 0;
    public static final int EVENT_STOP = 1;
    /**
     * Shared by every generator instance. It receives the generator and true for start or false
     * for stop. While it is null, onLoad and m_7531_ skip the client-side notification.
     */
    @Nullable
    protected static BiConsumer<GeneratorBE, Boolean> clientEventHandler;

    public static void setClientEventHandler(@Nullable BiConsumer<GeneratorBE, Boolean> clientEventHandler) {
        GeneratorBE.clientEventHandler = clientEventHandler;
    }

    /**
     * PRODUCTION is the energy added for each unit of fuel burned. MAX_STORAGE is passed to the
     * energy component and is also the bound used by needsFuel and gaugeStorageScaled.
     */
    public static final int PRODUCTION = 10;
    public static final int TIER = 1;
    public static final int MAX_STORAGE = 4000;

    public static final int CHARGE_SLOT = 0;
    public static final int FUEL_SLOT = 1;
    public static final int INVENTORY_SIZE = 2;

    private static final String INVENTORY_TAG = "inventory";
    private static final String FUEL_TAG = "fuel";

    protected GeneratorInventory inventory = new GeneratorInventory();
    /**
     * Both arrays are indexed by Direction ordinal. The general handler has a null side, so no
     * face rules apply to it, only the inventory's own slot validity.
     */
    protected IItemHandler[] sidedInventory = new IItemHandler[Direction.values().length];
    protected IItemHandler generalInventory = new GeneratorItemHandler(null);
    protected LazyOptional<IItemHandler>[] sidedInventoryCapabilities = new LazyOptional[Direction.values().length];
    protected LazyOptional<IItemHandler> generalInventoryCapability;

    /**
     * fuel counts the units left to burn, one per gainEnergy call. itemFuelTime holds the value of
     * the last item added and is the fuel gauge's denominator. Only fuel is written to the tag;
     * itemFuelTime is reset to 0 on load.
     */
    protected int fuel;
    protected int itemFuelTime;

    public GeneratorBE(BlockPos pos, BlockState state) {
        super(IC2Registries.GENERATOR_BLOCK_ENTITY.get(), pos, state, MAX_STORAGE, 0, TIER);
        for (Direction direction : Direction.values()) {
            GeneratorItemHandler handler = new GeneratorItemHandler(direction);
            this.sidedInventory[direction.ordinal()] = handler;
            // The handler is a fresh local in each iteration, so each LazyOptional supplies the
            // handler for its own face.
            this.sidedInventoryCapabilities[direction.ordinal()] = LazyOptional.of(() -> handler);
        }
        this.generalInventoryCapability = LazyOptional.of(() -> this.generalInventory);
        // Access is set to OUTPUT here, again in onLoad and again after reading the tag, so every
        // one of these paths leaves the component on output.
        this.getEnergyComponent().setAccess(EnergyAccess.OUTPUT);
    }

    @Override
    public void onLoad() {
        this.getEnergyComponent().setAccess(EnergyAccess.OUTPUT);
        super.onLoad();
        Level level = this.m_58904_();
        // Replays the stored ACTIVE value to the client handler at load, so a generator that is
        // already running does not wait for a start event.
        if (level != null && level.f_46443_ && clientEventHandler != null && this.m_58900_().m_61138_(GeneratorBlock.ACTIVE)) {
            clientEventHandler.accept(this, this.m_58900_().m_61143_(GeneratorBlock.ACTIVE));
        }
    }

    public void serverTick() {
        // Order matters: fuel is taken only when the counter is empty, and the boolean from
        // gainEnergy becomes ACTIVE only after charging and pushing have run in the same call.
        if (this.needsFuel()) {
            this.gainFuel();
        }
        boolean active = this.gainEnergy();
        this.chargeItem();
        this.pushDirectForgeEnergy();
        this.setActive(active);
    }

    public ItemStackHandler getInventory() {
        return this.inventory;
    }

    public double getEnergy() {
        return this.getEnergyComponent().getBuffer().getEnergy();
    }

    public int getFuel() {
        return this.fuel;
    }

    public int getItemFuelTime() {
        return this.itemFuelTime;
    }

    public int gaugeStorageScaled(int size) {
        // Linear scale over MAX_STORAGE; for example, 2000 energy with size 24 gives 2000*24/4000
        // = 12.
        return (int)(this.getEnergy() * size / (double)MAX_STORAGE);
    }

    public int gaugeFuelScaled(int size) {
        if (this.fuel <= 0) {
            return 0;
        }
        // After a load, itemFuelTime is 0, so it is set to the current fuel and the gauge reads
        // full until the next item. Example: fuel 100, itemFuelTime 400, size 14 gives 100*14/400
        // = 3. Math.min caps the result at size when leftover fuel from an earlier item pushes
        // fuel above itemFuelTime.
        if (this.itemFuelTime <= 0) {
            this.itemFuelTime = this.fuel;
        }
        return Math.min(this.fuel * size / this.itemFuelTime, size);
    }

    public boolean gainFuel() {
        int rawFuelValue = this.consumeFuel();
        // furnace burn time is converted to generator ticks at a quarter rate
        int fuelValue = rawFuelValue / 4;
        if (fuelValue == 0) {
            return false;
        }
        // Fuel is added to any remainder rather than replacing it, while itemFuelTime tracks only
        // the newest item.
        this.fuel += fuelValue;
        this.itemFuelTime = fuelValue;
        this.m_6596_();
        return true;
    }

    public boolean gainEnergy() {
        if (this.fuel <= 0) {
            return false;
        }
        // One unit of fuel gives PRODUCTION energy per call. For example, 400 units give 4000
        // energy over 400 ticks.
        this.getEnergyComponent().getBuffer().addEnergy(PRODUCTION);
        --this.fuel;
        this.m_6596_();
        return true;
    }

    public boolean needsFuel() {
        // Fuel is refilled only when none is left and one more PRODUCTION fits: 3990 + 10 <= 4000
        // refuels, 3995 does not.
        return this.fuel <= 0 && this.getEnergy() + PRODUCTION <= MAX_STORAGE;
    }

    public void dropInventory(Level level) {
        // Each non-empty slot is spawned into the level at the block position and then emptied, so
        // a second call drops nothing.
        for (int slot = 0; slot < INVENTORY_SIZE; slot++) {
            ItemStack stack = this.inventory.getStackInSlot(slot);
            if (stack.m_41619_()) continue;
            Containers.m_18992_(level, this.f_58858_.m_123341_(), this.f_58858_.m_123342_(), this.f_58858_.m_123343_(), stack);
            this.inventory.setStackInSlot(slot, ItemStack.f_41583_);
        }
    }

    protected int consumeFuel() {
        ItemStack stack = this.inventory.getStackInSlot(FUEL_SLOT);
        int fuelValue = getFuelValue(stack);
        if (fuelValue <= 0) {
            return 0;
        }
        boolean hasRemainder = stack.hasCraftingRemainingItem();
        // A stack of more than one item whose remainder could not replace it is left untouched,
        // because the remainder would need a slot of its own. A single such item is swapped for
        // its remainder.
        if (stack.m_41613_() > 1 && hasRemainder) {
            return 0;
        }
        if (stack.m_41613_() == 1) {
            this.inventory.setStackInSlot(FUEL_SLOT, hasRemainder ? stack.getCraftingRemainingItem() : ItemStack.f_41583_);
        } else {
            // A separate stack one smaller is written back through setStackInSlot, so
            // onContentsChanged runs for the fuel slot.
            ItemStack remaining = stack.m_41777_();
            remaining.m_41774_(1);
            this.inventory.setStackInSlot(FUEL_SLOT, remaining);
        }
        return fuelValue;
    }

    protected boolean chargeItem() {
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        if (buffer.getEnergy() < 1.0) {
            return false;
        }
        ItemStack stack = this.inventory.getStackInSlot(CHARGE_SLOT);
        if (!canCharge(stack)) {
            return false;
        }
        IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
        if (storage == null || !storage.canReceive()) {
            return false;
        }
        // Clamps the double buffer value to the int range that receiveEnergy accepts.
        int amount = buffer.getEnergy() >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)buffer.getEnergy();
        int received = storage.receiveEnergy(amount, false);
        if (received <= 0) {
            return false;
        }
        // Only the amount the item actually accepted is removed from the buffer. The stack is then
        // set back so the inventory registers the change.
        buffer.removeEnergy(received);
        this.inventory.setStackInSlot(CHARGE_SLOT, stack);
        return true;
    }

    protected static boolean canCharge(ItemStack stack) {
        // The slot accepts a single item whose tier does not exceed TIER, where items that are not
        // Powered count as TIER, and whose simulated receive is positive. A full item therefore
        // fails here for both insertion and charging.
        if (stack.m_41619_() || stack.m_41613_() > 1 || getEnergyTier(stack, TIER) > TIER) {
            return false;
        }
        IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
        return storage != null && storage.canReceive() && storage.receiveEnergy(Integer.MAX_VALUE, true) > 0;
    }

    protected static int getFuelValue(ItemStack stack) {
        return FurnaceFuels.getFuelValue(stack, false);
    }

    protected static int getEnergyTier(ItemStack stack, int fallbackTier) {
        if (stack.m_41720_() instanceof Powered) {
            return ((Powered)stack.m_41720_()).getEnergyTier(stack);
        }
        return fallbackTier;
    }

    protected void setActive(boolean active) {
        Level level = this.m_58904_();
        if (level == null) {
            return;
        }
        BlockState state = this.m_58900_();
        // Returns without a block update when the state has no ACTIVE property or already matches,
        // so a steady tick does not rewrite the state.
        if (!state.m_61138_(GeneratorBlock.ACTIVE) || state.m_61143_(GeneratorBlock.ACTIVE) == active) {
            return;
        }
        level.m_7731_(this.f_58858_, state.m_61124_(GeneratorBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
        if (!level.f_46443_) {
            // The event is sent only when f_46443_ is false on the level. It carries EVENT_START
            // or EVENT_STOP as the id and 0 as the parameter.
            IC2Network.sendBlockEntityEvent(level, this.f_58858_, active ? EVENT_START : EVENT_STOP, 0);
        }
        this.m_6596_();
    }

    @Override
    public boolean m_7531_(int id, int type) {
        Level level = this.m_58904_();
        // GeneratorBlock.m_8133_ routes block events here. The two generator ids go to the client
        // handler when f_46443_ is set; any other id, or a missing handler, falls through to
        // super.
        if (level != null && level.f_46443_ && clientEventHandler != null && (id == EVENT_START || id == EVENT_STOP)) {
            clientEventHandler.accept(this, id == EVENT_START);
            return true;
        }
        return super.m_7531_(id, type);
    }

    protected Direction getFacingDirection() {
        BlockState state = this.m_58900_();
        // Falls back to NORTH when the state has no FACING property.
        return state.m_61138_(GeneratorBlock.FACING) ? state.m_61143_(GeneratorBlock.FACING) : Direction.NORTH;
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("ic2.Generator.gui.name");
    }

    @Override
    @Nullable
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new GeneratorMu(containerId, playerInventory, this);
    }

    @Override
    public boolean wrenchCanSetFacing(Player player, int side) {
        // The wrench may pick any side except the current facing.
        return Direction.m_122376_(side) != this.getFacingDirection();
    }

    @Override
    public short getFacing() {
        return (short)this.getFacingDirection().m_122411_();
    }

    @Override
    public void setFacing(short side) {
        Direction direction = Direction.m_122376_(side);
        Level level = this.m_58904_();
        if (level == null) {
            return;
        }
        BlockState state = this.m_58900_();
        // Returns without a change when there is no level, the state lacks FACING, or the facing
        // is already the requested one.
        if (!state.m_61138_(GeneratorBlock.FACING) || state.m_61143_(GeneratorBlock.FACING) == direction) {
            return;
        }
        level.m_7731_(this.f_58858_, state.m_61124_(GeneratorBlock.FACING, direction), Block.UPDATE_ALL);
        this.m_6596_();
    }

    @Override
    public boolean wrenchCanRemove(Player player) {
        return true;
    }

    @Override
    public float getWrenchDropRate() {
        return 0.9f;
    }

    @Override
    public ItemStack getWrenchDrop(Player player) {
        return new ItemStack((ItemLike) IC2Registries.GENERATOR_ITEM.get());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.fuel = tag.m_128451_(FUEL_TAG);
        this.itemFuelTime = 0;
        // The inventory is read only when a compound is stored under the key; otherwise the
        // current slots are kept.
        if (tag.m_128425_(INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            this.inventory.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
        }
        this.getEnergyComponent().setAccess(EnergyAccess.OUTPUT);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_(FUEL_TAG, this.fuel);
        tag.m_128365_(INVENTORY_TAG, this.inventory.serializeNBT());
    }

    @Override
    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        if (capability == ForgeCapabilities.ITEM_HANDLER) {
            // A null side gets the general handler; any face gets its own handler by ordinal.
            return (side == null ? this.generalInventoryCapability : this.sidedInventoryCapabilities[side.ordinal()]).cast();
        }
        return super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        this.generalInventoryCapability.invalidate();
        for (LazyOptional<IItemHandler> capability : this.sidedInventoryCapabilities) {
            capability.invalidate();
        }
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // Invalidated LazyOptionals are replaced with new ones that wrap the same handler objects
        // created in the constructor.
        this.generalInventoryCapability = LazyOptional.of(() -> this.generalInventory);
        for (Direction direction : Direction.values()) {
            IItemHandler handler = this.sidedInventory[direction.ordinal()];
            this.sidedInventoryCapabilities[direction.ordinal()] = LazyOptional.of(() -> handler);
        }
    }

    protected class GeneratorInventory
    extends ItemStackHandler {
        protected GeneratorInventory() {
            super(INVENTORY_SIZE);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            // Slot rules shared by every handler: the charge slot takes chargeable items, the fuel
            // slot takes items with a positive fuel value, and any other index is refused.
            return switch (slot) {
                case CHARGE_SLOT -> GeneratorBE.canCharge(stack);
                case FUEL_SLOT -> getFuelValue(stack) > 0;
                default -> false;
            };
        }

        @Override
        protected void onContentsChanged(int slot) {
            GeneratorBE.this.m_6596_();
        }
    }

    protected class GeneratorItemHandler
    implements IItemHandler {
        /**
         * Null for the general handler, which then skips every face preference in canInsert and
         * canExtract.
         */
        protected Direction side;

        protected GeneratorItemHandler(@Nullable Direction side) {
            this.side = side;
        }

        @Override
        public int getSlots() {
            return INVENTORY_SIZE;
        }

        @Override
        @NotNull
        public ItemStack getStackInSlot(int slot) {
            return GeneratorBE.this.inventory.getStackInSlot(slot);
        }

        @Override
        @NotNull
        public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            if (!this.canInsert(slot, stack)) {
                return stack;
            }
            return GeneratorBE.this.inventory.insertItem(slot, stack, simulate);
        }

        @Override
        @NotNull
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            if (!this.canExtract(slot)) {
                return ItemStack.f_41583_;
            }
            return GeneratorBE.this.inventory.extractItem(slot, amount, simulate);
        }

        public int getSlotLimit(int slot) {
            return GeneratorBE.this.inventory.getSlotLimit(slot);
        }

        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return this.canInsert(slot, stack);
        }

        // The top face prefers the charge slot, horizontal faces prefer the fuel slot.
        protected boolean canInsert(int slot, ItemStack stack) {
            if (!GeneratorBE.this.inventory.isItemValid(slot, stack)) {
                return false;
            }
            if (this.side == null) {
                return true;
            }
            // An item valid in both slots is sent to one slot per face. From UP, the charge slot
            // accepts it and the fuel slot refuses it. For a face where m_122479_ on its axis is
            // true, the fuel slot accepts it and the charge slot refuses it. An item valid in only
            // one slot goes to that slot from any face.
            if (slot == CHARGE_SLOT) {
                if (this.side == Direction.UP) {
                    return true;
                }
                return !this.side.m_122434_().m_122479_() || !GeneratorBE.this.inventory.isItemValid(FUEL_SLOT, stack);
            }
            if (slot == FUEL_SLOT) {
                if (this.side.m_122434_().m_122479_()) {
                    return true;
                }
                return this.side != Direction.UP || !GeneratorBE.this.inventory.isItemValid(CHARGE_SLOT, stack);
            }
            return false;
        }

        protected boolean canExtract(int slot) {
            if (this.side == null) {
                // Without a side, the charge slot can always be extracted, and the fuel slot only
                // when it holds something that no longer burns.
                return slot == CHARGE_SLOT || (slot == FUEL_SLOT && this.fuelSlotCanOutput());
            }
            if (slot == CHARGE_SLOT) {
                if (this.side == Direction.UP) {
                    return true;
                }
                // A non-UP face passing the m_122479_ axis test extracts the charge slot only
                // while the fuel slot has nothing to output, so that face empties the fuel slot
                // first.
                return !this.side.m_122434_().m_122479_() || !this.fuelSlotCanOutput();
            }
            if (slot == FUEL_SLOT && this.fuelSlotCanOutput()) {
                // Refused only for UP when its axis fails m_122479_; every other face may extract
                // the fuel slot.
                return this.side.m_122434_().m_122479_() || this.side != Direction.UP;
            }
            return false;
        }

        protected boolean fuelSlotCanOutput() {
            ItemStack stack = GeneratorBE.this.inventory.getStackInSlot(FUEL_SLOT);
            // True for a non-empty fuel slot with no fuel value, such as a crafting remainder left
            // by consumeFuel, so burnable fuel is never pulled out.
            return !stack.m_41619_() && GeneratorBE.getFuelValue(stack) <= 0;
        }
    }
}

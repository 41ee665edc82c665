/*
 * Runs a generator block entity that adds energy on each server tick based on how many of its six
 * fuel slots are filled, feeds stored energy into one chargeable item in slot 0, and flips the
 * block's ACTIVE state from a running activity count. serverTick drives each cycle in this order:
 * gainEnergy, chargeItem, pushDirectForgeEnergy, then the activity window check. One
 * ItemStackHandler holds every slot, and its validity rules are shared by the menu slots and by an
 * automation wrapper. That wrapper is exposed as the item-handler capability and does not let
 * valid fuel be pulled out. The inventory is saved under a single tag, and the energy access is
 * set to output after construction, on load and after saved data is read.
 */
package sviluppatore.ic2.core.block.generator;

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

import sviluppatore.ic2.core.IC2;
import sviluppatore.ic2.core.block.EnergyBE;
import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.energy.EnergyAccess;
import sviluppatore.ic2.core.energy.EnergyBuffer;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.Powered;

public class RTGenBE extends EnergyBE implements IWrenchable, MenuProvider {
    public static final int TIER = 1;
    /**
     * Passed to the superclass constructor and used as the full-scale value in both gauge
     * calculations.
     */
    public static final int MAX_STORAGE = 20000;

    /**
     * Slot 0 charges items and slots 1 to 6 hold fuel, so INVENTORY_SIZE must equal
     * FIRST_FUEL_SLOT plus FUEL_SLOT_COUNT.
     */
    public static final int CHARGE_SLOT = 0;
    public static final int FIRST_FUEL_SLOT = 1;
    public static final int FUEL_SLOT_COUNT = 6;
    public static final int INVENTORY_SIZE = 7;

    /**
     * Length in ticks of the window over which activityMeter is summed before the ACTIVE state is
     * decided again.
     */
    private static final int ACTIVE_UPDATE_RATE = 256;
    private static final double EFFICIENCY = 1.0;
    private static final String INVENTORY_TAG = "inventory";

    protected RTInventory inventory = new RTInventory();
    protected IItemHandler automationHandler = new RTAutomationHandler();
    /**
     * Exposes the restricted wrapper rather than the raw inventory, so outside handlers follow the
     * insert and extract rules below.
     */
    protected LazyOptional<IItemHandler> inventoryCapability = LazyOptional.of(() -> automationHandler);

    /**
     * A random starting offset spreads the window checks of different generators across different
     * ticks.
     */
    protected int ticksSinceLastActiveUpdate = IC2.random.nextInt(ACTIVE_UPDATE_RATE);
    /**
     * Net count of producing ticks minus idle ticks in the current window.
     */
    protected int activityMeter;

    public RTGenBE(BlockPos pos, BlockState state) {
        super(IC2Registries.RT_GENERATOR_BLOCK_ENTITY.get(), pos, state, MAX_STORAGE, 0, TIER);
        getEnergyComponent().setAccess(EnergyAccess.OUTPUT);
    }

    @Override
    public void onLoad() {
        getEnergyComponent().setAccess(EnergyAccess.OUTPUT);
        super.onLoad();
    }

    public void serverTick() {
        boolean active = gainEnergy();
        chargeItem();
        pushDirectForgeEnergy();

        // The decision uses the meter collected over the previous window and then resets it.
        // Because the counter starts at a random value, the first window can be shorter than 256
        // ticks.
        if (ticksSinceLastActiveUpdate % ACTIVE_UPDATE_RATE == 0) {
            // For example, 200 producing ticks and 56 idle ticks give 144, so the block becomes
            // active. An even split gives 0, so it becomes inactive.
            setActive(activityMeter > 0);
            activityMeter = 0;
        }

        if (active) {
            activityMeter++;
        } else {
            activityMeter--;
        }

        ticksSinceLastActiveUpdate++;
    }

    public ItemStackHandler getInventory() {
        return inventory;
    }

    public double getEnergy() {
        return getEnergyComponent().getBuffer().getEnergy();
    }

    /**
     * Truncates toward zero. For example, 5000 energy with size 24 gives 5000*24/20000 = 6.
     */
    public int gaugeStorageScaled(int size) {
        return (int) (getEnergy() * size / MAX_STORAGE);
    }

    public int getFuelSlotCount() {
        int count = 0;
        // Counts any non-empty fuel slot. It does not check the item type, so what counts as fuel
        // depends on isItemValid having kept other items out.
        for (int slot = FIRST_FUEL_SLOT; slot < INVENTORY_SIZE; slot++) {
            if (!inventory.getStackInSlot(slot).m_41619_()) {
                count++;
            }
        }
        return count;
    }

    public int getProduction() {
        int count = getFuelSlotCount();
        if (count == 0) {
            return 0;
        }
        // Output doubles with each filled slot. One slot gives 1 energy per tick, three give 4,
        // and all six give 32.
        return (int) (Math.pow(2.0, count - 1) * EFFICIENCY);
    }

    public boolean gainEnergy() {
        int production = getProduction();
        if (production == 0) {
            return false;
        }

        getEnergyComponent().getBuffer().addEnergy(production);
        // Marks the block entity changed on every producing tick so the new energy total is saved.
        m_6596_();
        return true;
    }

    public void dropInventory(Level level) {
        for (int slot = 0; slot < INVENTORY_SIZE; slot++) {
            ItemStack stack = inventory.getStackInSlot(slot);
            if (!stack.m_41619_()) {
                // Drops the stack at the block position, then empties the slot so a repeated call
                // drops nothing.
                Containers.m_18992_(level, f_58858_.m_123341_(), f_58858_.m_123342_(), f_58858_.m_123343_(), stack);
                inventory.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }
    }

    protected boolean chargeItem() {
        EnergyBuffer buffer = getEnergyComponent().getBuffer();
        // Less than one unit cannot be offered, because the amount is cut to an int below.
        if (buffer.getEnergy() < 1.0) {
            return false;
        }

        ItemStack stack = inventory.getStackInSlot(CHARGE_SLOT);
        if (!canCharge(stack)) {
            return false;
        }

        IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
        if (storage == null || !storage.canReceive()) {
            return false;
        }

        // Clamps to Integer.MAX_VALUE before the cast. For example, 1234.7 stored offers 1234.
        // Only the amount the item actually reports as received is removed.
        int amount = buffer.getEnergy() >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) buffer.getEnergy();
        int received = storage.receiveEnergy(amount, false);
        if (received <= 0) {
            return false;
        }

        buffer.removeEnergy(received);
        // Writes the same stack back so onContentsChanged runs and marks the block entity changed.
        inventory.setStackInSlot(CHARGE_SLOT, stack);
        return true;
    }

    protected static boolean canCharge(ItemStack stack) {
        // Rejects empty stacks, stacks of more than one, and Powered items above tier 1. Items
        // that are not Powered fall back to tier 1 and pass this check.
        if (stack.m_41619_() || stack.m_41613_() > 1 || getEnergyTier(stack, TIER) > TIER) {
            return false;
        }

        IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
        // The simulated receive moves no energy. It rejects items that cannot take any more, such
        // as a full battery.
        return storage != null && storage.canReceive() && storage.receiveEnergy(Integer.MAX_VALUE, true) > 0;
    }

    protected static int getEnergyTier(ItemStack stack, int fallbackTier) {
        if (stack.m_41720_() instanceof Powered item) {
            return item.getEnergyTier(stack);
        }
        return fallbackTier;
    }

    protected void setActive(boolean active) {
        Level level = m_58904_();
        if (level == null) {
            return;
        }

        BlockState state = m_58900_();
        // Writes only when the state has the property and its value differs. UPDATE_CLIENTS sends
        // the change to clients without the full neighbour update that setFacing uses.
        if (state.m_61138_(RTGenBlock.ACTIVE) && state.m_61143_(RTGenBlock.ACTIVE) != active) {
            level.m_7731_(f_58858_, state.m_61124_(RTGenBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
            m_6596_();
        }
    }

    protected Direction getFacingDirection() {
        BlockState state = m_58900_();
        // Falls back to NORTH when the state lacks FACING.
        return state.m_61138_(RTGenBlock.FACING) ? state.m_61143_(RTGenBlock.FACING) : Direction.NORTH;
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("ic2.RTGenerator.gui.name");
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new RTGenMu(containerId, playerInventory, this);
    }

    @Override
    public boolean wrenchCanSetFacing(Player player, int side) {
        return false;
    }

    @Override
    public short getFacing() {
        return (short) getFacingDirection().m_122411_();
    }

    @Override
    public void setFacing(short side) {
        Direction direction = Direction.m_122376_(side);
        Level level = m_58904_();
        if (level == null) {
            return;
        }

        BlockState state = m_58900_();
        if (state.m_61138_(RTGenBlock.FACING) && state.m_61143_(RTGenBlock.FACING) != direction) {
            // Uses UPDATE_ALL, unlike the active toggle, so neighbours are also notified of the
            // new facing.
            level.m_7731_(f_58858_, state.m_61124_(RTGenBlock.FACING, direction), Block.UPDATE_ALL);
            m_6596_();
        }
    }

    @Override
    public boolean wrenchCanRemove(Player player) {
        return true;
    }

    @Override
    public float getWrenchDropRate() {
        return 0.9F;
    }

    @Override
    public ItemStack getWrenchDrop(Player player) {
        return new ItemStack(IC2Registries.RT_GENERATOR_ITEM.get());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // 10 is the NBT compound tag type
        if (tag.m_128425_(INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            inventory.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
        }
        // Runs after super reads the tag, so the component ends up output-only whatever the
        // superclass restores.
        getEnergyComponent().setAccess(EnergyAccess.OUTPUT);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_(INVENTORY_TAG, inventory.serializeNBT());
    }

    @Override
    public @NotNull <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        if (capability == ForgeCapabilities.ITEM_HANDLER) {
            // Item-handler requests from any side, including a null side, get the same automation
            // wrapper.
            return inventoryCapability.cast();
        }
        return super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        inventoryCapability.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // The invalidated LazyOptional cannot be reused, so a fresh one is built over the same
        // wrapper.
        inventoryCapability = LazyOptional.of(() -> automationHandler);
    }

    protected class RTInventory extends ItemStackHandler {
        protected RTInventory() {
            super(INVENTORY_SIZE);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            // The charge slot accepts only items canCharge allows. An item that becomes full
            // therefore stops being valid there.
            if (slot == CHARGE_SLOT) {
                return canCharge(stack);
            }
            // Fuel slots accept only the RTG pellet. Indices outside 0 to 6 are rejected.
            return slot >= FIRST_FUEL_SLOT && slot < INVENTORY_SIZE && stack.m_150930_(IC2Registries.RTG_PELLET.get());
        }

        @Override
        protected void onContentsChanged(int slot) {
            RTGenBE.this.m_6596_();
        }
    }

    /**
     * Bounds-checks every slot index and adds rules on top of the inventory: inserts must be
     * valid, and fuel slots give up only stacks that are no longer valid.
     */
    protected class RTAutomationHandler implements IItemHandler {
        @Override
        public int getSlots() {
            return INVENTORY_SIZE;
        }

        @Override
        public @NotNull ItemStack getStackInSlot(int slot) {
            return slot >= 0 && slot < INVENTORY_SIZE ? inventory.getStackInSlot(slot) : ItemStack.f_41583_;
        }

        @Override
        public @NotNull ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            // Returning the whole stack signals that nothing was inserted.
            if (slot < 0 || slot >= INVENTORY_SIZE || !inventory.isItemValid(slot, stack)) {
                return stack;
            }
            return inventory.insertItem(slot, stack, simulate);
        }

        @Override
        public @NotNull ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Extraction from the charge slot is unrestricted, so a charged item can be taken out.
            if (slot == CHARGE_SLOT) {
                return inventory.extractItem(slot, amount, simulate);
            }
            if (slot < FIRST_FUEL_SLOT || slot >= INVENTORY_SIZE) {
                return ItemStack.f_41583_;
            }

            // Valid fuel stays in place; only invalid stacks can be pulled from fuel slots
            ItemStack stack = inventory.getStackInSlot(slot);
            if (!stack.m_41619_() && !inventory.isItemValid(slot, stack)) {
                return inventory.extractItem(slot, amount, simulate);
            }
            return ItemStack.f_41583_;
        }

        @Override
        public int getSlotLimit(int slot) {
            // Out-of-range slots report a limit of 0.
            return slot >= 0 && slot < INVENTORY_SIZE ? inventory.getSlotLimit(slot) : 0;
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return slot >= 0 && slot < INVENTORY_SIZE && inventory.isItemValid(slot, stack);
        }
    }
}

/*
 * Turns stored electrical energy into kinetic units (KU) and hands them out through the block's
 * facing side. Energy enters through the five non-facing sides and from the item in the discharge
 * slot. That item is either drained through the Forge energy capability or, for a few fixed items,
 * consumed whole. Each server tick first discharges that item, then converts buffer energy into
 * the KU buffer at 4 KU per energy unit. It then lowers any capacity that a consumable had
 * temporarily raised above 10,000. Consumers pull KU with requestkineticenergy, capped per tick by
 * the number of occupied motor slots. Automation sees only the ten motor slots, through an
 * insert-only handler.
 */
package sviluppatore.ic2.core.block.kineticgenerator;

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
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.block.EnergyBE;
import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.energy.EnergyAccess;
import sviluppatore.ic2.core.energy.EnergyBuffer;
import sviluppatore.ic2.core.energy.IKineticSource;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.Powered;

public class ElectricKineticBE extends EnergyBE implements IKineticSource, IWrenchable, MenuProvider {
    public static final int ENERGY_CAPACITY = 10_000;
    public static final int SINK_TIER = 4;
    public static final int MAX_KU_BUFFER = 1_000;
    public static final int MOTOR_SLOT_START = 0;
    public static final int MOTOR_SLOT_COUNT = 10;
    public static final int DISCHARGE_SLOT = MOTOR_SLOT_COUNT;
    public static final int INVENTORY_SIZE = MOTOR_SLOT_COUNT + 1;
    /**
     * Each energy unit converts to 4 KU, so 250 energy refills a completely empty 1,000 KU buffer
     * in one tick.
     */
    public static final double KU_PER_FE = 4.0D;
    /**
     * Per-tick output allowance per occupied motor slot; ten motors give 1,000, the same as
     * MAX_KU_BUFFER.
     */
    private static final int KU_PER_MOTOR = 100;

    private static final String INVENTORY_TAG = "inventory";

    protected GeneratorInventory inventory = new GeneratorInventory();
    /**
     * View over the motor slots only, exposed as the item handler capability; the discharge slot
     * cannot be reached through it.
     */
    protected IItemHandler motorAutomation = new MotorItemHandler();
    protected LazyOptional<IItemHandler> motorCapability = LazyOptional.of(() -> this.motorAutomation);

    /**
     * Buffered kinetic energy, kept between 0 and MAX_KU_BUFFER and allowed to hold fractions.
     */
    protected double ku;

    public ElectricKineticBE(BlockPos pos, BlockState state) {
        super(
            IC2Registries.ELECTRIC_KINETIC_GENERATOR_BLOCK_ENTITY.get(),
            pos,
            state,
            ENERGY_CAPACITY,
            SINK_TIER,
            0
        );
        updateEnergyDirections();
    }

    @Override
    public void onLoad() {
        // Re-applies side access from the facing stored in the current block state before the
        // parent's load logic runs.
        updateEnergyDirections();
        super.onLoad();
    }

    public void serverTick() {
        // Discharging first lets energy gained from the item be converted in the same tick.
        dischargeItem();

        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        boolean active = false;

        // Converts only when more than 1 KU of room is left. For example, with ku 600 and 50
        // energy, converted = min(400, 200) = 200, which uses 50 energy and leaves ku at 800.
        if (MAX_KU_BUFFER - this.ku > 1.0D) {
            double converted = Math.min(MAX_KU_BUFFER - this.ku, buffer.getEnergy() * KU_PER_FE);
            buffer.useEnergy(converted / KU_PER_FE);
            this.ku += converted;
            active = converted > 0.0D;
            if (active) {
                this.m_6596_();
            }
        }

        // Active is false whenever nothing was converted, which includes the case of a full KU
        // buffer.
        this.setActive(active);
        // Runs after conversion so capacity raised by a consumable follows the energy that
        // remains.
        this.shrinkPhysicalCapacity();
    }

    public ItemStackHandler getInventory() {
        return this.inventory;
    }

    public double getEnergy() {
        return this.getEnergyComponent().getBuffer().getEnergy();
    }

    /**
     * Sums 100 KU for each occupied motor slot, so the per-tick output ceiling ranges from 0 to
     * 1,000.
     */
    public int getMaxKU() {
        int output = 0;
        for (int slot = 0; slot < MOTOR_SLOT_COUNT; ++slot) {
            if (!this.inventory.getStackInSlot(MOTOR_SLOT_START + slot).m_41619_()) {
                output += KU_PER_MOTOR;
            }
        }
        return output;
    }

    /**
     * The GUI scale uses the buffer size, not the motor-limited output.
     */
    public int getMaxKUForGUI() {
        return MAX_KU_BUFFER;
    }

    public float getChargeLevel() {
        // Measured against the base capacity and clamped to 1, because the buffer can exceed
        // 10,000 after a consumable.
        return (float) Math.min(1.0D, this.getEnergy() / (double) ENERGY_CAPACITY);
    }

    /**
     * Only the facing side supplies KU; every other side gets 0. The amount is the smaller of the
     * motor cap and the stored KU, truncated. With 3 motors and ku 450.7 the result is 300; with
     * ku 250.9 it is 250.
     */
    public int maxrequestkineticenergyTick(Direction direction) {
        return direction == this.getFacingDirection()
            ? (int) Math.min((double) this.getMaxKU(), this.ku)
            : 0;
    }

    /**
     * Gives the smaller of the request and the current per-tick maximum and removes that amount
     * from the buffer.
     */
    public int requestkineticenergy(Direction direction, int amount) {
        int max = this.maxrequestkineticenergyTick(direction);
        int output = max > amount ? amount : max;
        this.ku -= output;
        this.m_6596_();
        return output;
    }

    /**
     * The facing side gets NONE and the other five get INPUT, so energy never enters through the
     * output face.
     */
    protected void updateEnergyDirections() {
        Direction facing = this.getFacingDirection();
        for (Direction direction : Direction.values()) {
            this.getEnergyComponent().setAccess(direction, direction == facing ? EnergyAccess.NONE : EnergyAccess.INPUT);
        }
    }

    /**
     * Returns true only when energy was added to the buffer this call.
     */
    protected boolean dischargeItem() {
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        // Demand is measured against the base capacity, so no item is used once the buffer holds
        // 10,000 or more.
        double demanded = ENERGY_CAPACITY - buffer.getEnergy();
        if (demanded < 1.0D) {
            return false;
        }

        ItemStack stack = this.inventory.getStackInSlot(DISCHARGE_SLOT);
        if (stack.m_41619_()) {
            return false;
        }

        // Items that are not Powered fall back to SINK_TIER and so pass this check.
        if (getEnergyTier(stack, SINK_TIER) <= SINK_TIER) {
            IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
            if (storage != null && storage.canExtract()) {
                // Clamps the demand to the int range expected by extractEnergy.
                int request = demanded >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) demanded;
                int extracted = storage.extractEnergy(request, false);
                if (extracted > 0) {
                    buffer.addEnergy(extracted);
                    // Writing the drained stack back runs GeneratorInventory.onContentsChanged for
                    // the changed charge.
                    this.inventory.setStackInSlot(DISCHARGE_SLOT, stack);
                    return true;
                }
            }
        }

        // Also reached when a chargeable item had nothing to extract.
        int consumableEnergy = getConsumableEnergyValue(stack);
        if (consumableEnergy <= 0) {
            return false;
        }

        // Capacity is raised so the whole item value fits. For example, 9,000 energy plus energium
        // dust (16,000) raises capacity to 25,000. The item is used up whenever at least 1 energy
        // of room exists below 10,000.
        double targetEnergy = buffer.getEnergy() + consumableEnergy;
        if (targetEnergy > buffer.getCapacity()) {
            buffer.setCapacity(targetEnergy);
        }
        stack.m_41774_(1);
        this.inventory.setStackInSlot(DISCHARGE_SLOT, stack.m_41619_() ? ItemStack.f_41583_ : stack);
        buffer.addEnergy(consumableEnergy);
        return true;
    }

    /**
     * Sets capacity to max(10,000, energy). With 25,000 stored and a full 250-energy conversion,
     * capacity falls to 24,750 on the next call. It never drops below the base capacity.
     */
    protected void shrinkPhysicalCapacity() {
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        double targetCapacity = Math.max((double) ENERGY_CAPACITY, buffer.getEnergy());
        if (Double.compare(buffer.getCapacity(), targetCapacity) != 0) {
            buffer.setCapacity(targetCapacity);
        }
    }

    /**
     * Fixed energy values for single-use items; 0 marks an item that cannot be consumed.
     */
    protected static int getConsumableEnergyValue(ItemStack stack) {
        if (stack.m_150930_(IC2Registries.SINGLE_USE_BATTERY.get())) {
            return 1_200;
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
     * Powered items report their own tier; anything else gets fallbackTier.
     */
    protected static int getEnergyTier(ItemStack stack, int fallbackTier) {
        if (stack.m_41720_() instanceof Powered item) {
            return item.getEnergyTier(stack);
        }
        return fallbackTier;
    }

    /**
     * Gates the discharge slot. Consumables are always accepted. A chargeable item must allow
     * extraction and pass a simulated extraction of 1, so drained items are refused.
     */
    protected boolean canDischarge(ItemStack stack) {
        if (getConsumableEnergyValue(stack) > 0) {
            return true;
        }
        if (getEnergyTier(stack, SINK_TIER) > SINK_TIER) {
            return false;
        }

        IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
        return storage != null && storage.canExtract() && storage.extractEnergy(1, true) > 0;
    }

    /**
     * Writes the ACTIVE property only when it exists and differs, which avoids a block update
     * every tick.
     */
    protected void setActive(boolean active) {
        Level level = this.m_58904_();
        if (level == null) {
            return;
        }

        BlockState state = this.m_58900_();
        if (state.m_61138_(ElectricKBlock.ACTIVE) && state.m_61143_(ElectricKBlock.ACTIVE) != active) {
            level.m_7731_(this.f_58858_, state.m_61124_(ElectricKBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Falls back to NORTH when the state has no FACING property.
     */
    protected Direction getFacingDirection() {
        BlockState state = this.m_58900_();
        return state.m_61138_(ElectricKBlock.FACING) ? state.m_61143_(ElectricKBlock.FACING) : Direction.NORTH;
    }

    /**
     * Each dropped slot is cleared right away, so a second call drops nothing again.
     */
    public void dropInventory(Level level) {
        for (int slot = 0; slot < this.inventory.getSlots(); ++slot) {
            ItemStack stack = this.inventory.getStackInSlot(slot);
            if (!stack.m_41619_()) {
                Containers.m_18992_(level, this.f_58858_.m_123341_(), this.f_58858_.m_123342_(), this.f_58858_.m_123343_(), stack);
                this.inventory.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }
    }

    public Component m_5446_() {
        return Component.m_237115_("ic2.ElectricKineticGenerator.gui.name");
    }

    @Nullable
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new ElectricKMu(containerId, playerInventory, this);
    }

    /**
     * The wrench may turn the block to any side except its current facing.
     */
    public boolean wrenchCanSetFacing(Player player, int side) {
        return Direction.m_122376_(side) != this.getFacingDirection();
    }

    public short getFacing() {
        return (short) this.getFacingDirection().m_122411_();
    }

    /**
     * Does nothing without a level or when the facing is unchanged.
     */
    public void setFacing(short side) {
        Direction direction = Direction.m_122376_(side);
        Level level = this.m_58904_();
        if (level == null) {
            return;
        }

        BlockState state = this.m_58900_();
        if (state.m_61138_(ElectricKBlock.FACING) && state.m_61143_(ElectricKBlock.FACING) != direction) {
            level.m_7731_(this.f_58858_, state.m_61124_(ElectricKBlock.FACING, direction), Block.UPDATE_ALL);
            // Must follow the state change, since updateEnergyDirections reads the facing from the
            // block state.
            this.updateEnergyDirections();
            this.m_6596_();
        }
    }

    public boolean wrenchCanRemove(Player player) {
        return true;
    }

    public float getWrenchDropRate() {
        return 1.0F;
    }

    public ItemStack getWrenchDrop(Player player) {
        return new ItemStack(IC2Registries.ELECTRIC_KINETIC_GENERATOR_ITEM.get());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        // Raise the capacity first so stored energy above the normal limit is not cut off while loading
        this.getEnergyComponent().getBuffer().setCapacity(Integer.MAX_VALUE);
        super.m_142466_(tag);
        // The inventory is read only when a compound is present under the key; otherwise it stays
        // as constructed.
        if (tag.m_128425_(INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            this.inventory.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
        }
        // Shrinks the temporary Integer.MAX_VALUE capacity to max(10,000, loaded energy).
        this.shrinkPhysicalCapacity();
        this.updateEnergyDirections();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_(INVENTORY_TAG, this.inventory.serializeNBT());
    }

    @Override
    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        // The item handler capability returns the motor-only view on every side, including null.
        if (capability == ForgeCapabilities.ITEM_HANDLER) {
            return this.motorCapability.cast();
        }
        return super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        this.motorCapability.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // The old LazyOptional was invalidated, so a fresh one is created for the same handler.
        this.motorCapability = LazyOptional.of(() -> this.motorAutomation);
    }

    /**
     * Eleven slots: indices 0 to 9 hold motors and index 10 is the discharge slot.
     */
    protected class GeneratorInventory extends ItemStackHandler {
        protected GeneratorInventory() {
            super(INVENTORY_SIZE);
        }

        @Override
        public int getSlotLimit(int slot) {
            // Motor slots hold one item each; the discharge slot keeps the default limit.
            return slot >= MOTOR_SLOT_START && slot < MOTOR_SLOT_START + MOTOR_SLOT_COUNT
                ? 1
                : super.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            if (slot >= MOTOR_SLOT_START && slot < MOTOR_SLOT_START + MOTOR_SLOT_COUNT) {
                return stack.m_150930_(IC2Registries.ELECTRIC_MOTOR.get());
            }
            // Any index outside the motor range other than DISCHARGE_SLOT rejects every stack.
            return slot == DISCHARGE_SLOT && canDischarge(stack);
        }

        @Override
        protected void onContentsChanged(int slot) {
            // Any slot change notifies the owning block entity through m_6596_.
            ElectricKineticBE.this.m_6596_();
        }
    }

    /**
     * Maps indices 0 to 9 onto the motor slots. Insertion goes through GeneratorInventory, so its
     * motor-only check and one-item limit still apply. Extraction always returns an empty stack,
     * so automation can add motors but never remove them.
     */
    protected class MotorItemHandler implements IItemHandler {
        @Override
        public int getSlots() {
            return MOTOR_SLOT_COUNT;
        }

        @NotNull
        @Override
        public ItemStack getStackInSlot(int slot) {
            return slot >= 0 && slot < MOTOR_SLOT_COUNT
                ? ElectricKineticBE.this.inventory.getStackInSlot(MOTOR_SLOT_START + slot)
                : ItemStack.f_41583_;
        }

        @NotNull
        @Override
        public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            // Out-of-range slots hand back the whole stack, which means nothing was inserted.
            if (slot < 0 || slot >= MOTOR_SLOT_COUNT) {
                return stack;
            }
            return ElectricKineticBE.this.inventory.insertItem(MOTOR_SLOT_START + slot, stack, simulate);
        }

        @NotNull
        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return ItemStack.f_41583_;
        }

        @Override
        public int getSlotLimit(int slot) {
            return slot >= 0 && slot < MOTOR_SLOT_COUNT ? 1 : 0;
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return slot >= 0
                && slot < MOTOR_SLOT_COUNT
                && ElectricKineticBE.this.inventory.isItemValid(MOTOR_SLOT_START + slot, stack);
        }
    }
}

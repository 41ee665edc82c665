/*
 * Electric heat generator block entity: it takes energy in and turns it, one unit per heat unit,
 * into a heat buffer that machines on its facing side draw from. Each server tick first refills
 * energy from the item in the discharge slot, either by extracting from a chargeable item or by
 * consuming one unit of a recognised item. It then tops the heat buffer up to ten units per
 * installed coil, updates the block's active state, and pulls the energy capacity back toward
 * 10,000 after consumables have widened it. Heat leaves only through maxrequestHeatTick and
 * requestHeat, and only toward the facing side. The heat buffer and the inventory are saved with
 * the block, and automation can only insert coils, through the top face.
 */
package sviluppatore.ic2.core.block.heatgenerator;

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
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.block.EnergyBE;
import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.energy.EnergyAccess;
import sviluppatore.ic2.core.energy.EnergyBuffer;
import sviluppatore.ic2.core.energy.IHeatSource;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.Powered;

/**
 * Electric Heat Generator block entity.
 *
 * Converts stored energy into heat emitted on its facing side. Each coil in the coil slots
 * contributes 10 HU/t; coils can be inserted from above.
 */
public class ElectricHeatBE
    extends EnergyBE
    implements IHeatSource, IWrenchable, MenuProvider
{
    public static final int ENERGY_CAPACITY = 10_000;
    public static final int SINK_TIER = 4;

    public static final int COIL_SLOT_START = 0;
    public static final int COIL_SLOT_COUNT = 10;
    /**
     * Coils occupy slots 0–9 and the discharge slot is slot 10, giving 11 slots in all.
     */
    public static final int DISCHARGE_SLOT = COIL_SLOT_START + COIL_SLOT_COUNT;
    public static final int INVENTORY_SIZE = DISCHARGE_SLOT + 1;

    public static final int HU_PER_COIL = 10;
    public static final double OUTPUT_MULTIPLIER = 1.0D;

    private static final String INVENTORY_TAG = "inventory";
    private static final String HEAT_BUFFER_TAG = "HeatBuffer";

    protected GeneratorInventory inventory = new GeneratorInventory();
    protected IItemHandler automationHandler = new CoilAutomationHandler();
    protected LazyOptional<IItemHandler> itemCapability = LazyOptional.of(() -> this.automationHandler);

    /**
     * This records the heat handed out by the latest requestHeat call, even when that amount is
     * less than requested.
     */
    protected int transmitHeat;
    protected int heatBuffer;
    /**
     * This is set by fillHeatBuffer and applied to the block state in serverTick. It keeps its
     * previous value on ticks when the heat buffer is already full, because no fill is attempted
     * then.
     */
    protected boolean newActive;

    public ElectricHeatBE(BlockPos pos, BlockState state) {
        super((BlockEntityType<?>) IC2Registries.ELECTRIC_HEAT_GENERATOR_BLOCK_ENTITY.get(), pos, state, (double)ENERGY_CAPACITY, SINK_TIER, 0);
        this.getEnergyComponent().setAccess(EnergyAccess.INPUT);
    }

    @Override
    public void onLoad() {
        // Input-only access is reapplied here and again after loading, so the block keeps
        // accepting energy without ever exposing it as output.
        this.getEnergyComponent().setAccess(EnergyAccess.INPUT);
        super.onLoad();
    }

    /**
     * The order matters: energy gained from the discharge slot this tick can already feed the heat
     * buffer. setActive then reads the flag that the fill just set, and the capacity is shrunk
     * only after any widening caused by a consumed item.
     */
    public void serverTick() {
        this.dischargeItem();
        this.refillHeatBuffer();
        this.setActive(this.newActive);
        this.shrinkPhysicalCapacity();
    }

    public ItemStackHandler getInventory() {
        return this.inventory;
    }

    public double getEnergy() {
        return this.getEnergyComponent().getBuffer().getEnergy();
    }

    public float getChargeLevel() {
        // Stored energy can exceed 10,000 while the capacity is widened, so the ratio is capped.
        // For example, 16,000 energy reads as 1.0.
        return (float)Math.min(1.0D, this.getEnergy() / (double)ENERGY_CAPACITY);
    }

    public int getTransmitHeat() {
        return this.transmitHeat;
    }

    public int getMaxHeatEmittedPerTick() {
        int count = 0;
        // Coil slots hold at most one item each, so counting non-empty slots counts coils. For
        // example, four coils allow 40 HU per tick.
        for (int slot = 0; slot < COIL_SLOT_COUNT; slot++) {
            if (!this.inventory.getStackInSlot(slot).m_41619_()) {
                count++;
            }
        }
        return count * HU_PER_COIL;
    }

    protected void refillHeatBuffer() {
        // The buffer is only topped up to the current maximum. With three coils and 12 HU
        // buffered, up to 18 HU are requested, limited by the energy available.
        int amount = this.getMaxHeatEmittedPerTick() - this.heatBuffer;
        if (amount > 0) {
            int added = this.fillHeatBuffer(amount);
            if (added != 0) {
                this.heatBuffer += added;
                this.m_6596_();
            }
        }
    }

    protected int fillHeatBuffer(int maxAmount) {
        // With a multiplier of 1.0, each HU costs one energy unit, and fractional energy is
        // floored. For example, 7.6 energy allows at most 7 HU.
        int amount = Math.min(maxAmount, (int)(this.getEnergy() / OUTPUT_MULTIPLIER));
        if (amount > 0) {
            this.getEnergyComponent().getBuffer().useEnergy(amount / OUTPUT_MULTIPLIER);
            this.newActive = true;
        } else {
            this.newActive = false;
        }
        return amount;
    }

    @Override
    public int maxrequestHeatTick(Direction directionFrom) {
        return this.facingMatchesDirection(directionFrom) ? this.getMaxHeatEmittedPerTick() : 0;
    }

    @Override
    public int requestHeat(Direction directionFrom, int requestHeat) {
        if (!this.facingMatchesDirection(directionFrom)) {
            return 0;
        }

        int previous = this.heatBuffer;
        // A request the buffer fully covers is served exactly. Otherwise the whole remainder is
        // handed out: a buffer of 25 facing a request of 40 returns 25 and empties the buffer.
        if (this.heatBuffer >= requestHeat) {
            this.heatBuffer -= requestHeat;
            this.transmitHeat = requestHeat;
            this.m_6596_();
            return requestHeat;
        }

        this.transmitHeat = previous;
        this.heatBuffer = 0;
        if (previous != 0) {
            this.m_6596_();
        }
        return previous;
    }

    protected boolean facingMatchesDirection(Direction direction) {
        // A null side never matches, so side-less queries receive no heat.
        return direction != null && direction == this.getFacingDirection();
    }

    public void dropInventory(Level level) {
        for (int slot = 0; slot < INVENTORY_SIZE; slot++) {
            ItemStack stack = this.inventory.getStackInSlot(slot);
            if (!stack.m_41619_()) {
                // Each stack is dropped at the block position and then cleared, so a second call
                // drops nothing.
                Containers.m_18992_(level, this.f_58858_.m_123341_(), this.f_58858_.m_123342_(), this.f_58858_.m_123343_(), stack);
                this.inventory.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }
    }

    protected boolean dischargeItem() {
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        // Demand is measured against the normal 10,000 capacity rather than the current, possibly
        // widened, capacity. Nothing is drawn once the buffer is within 1 unit of that level.
        double demanded = ENERGY_CAPACITY - buffer.getEnergy();
        if (demanded < 1.0D) {
            return false;
        }

        ItemStack stack = this.inventory.getStackInSlot(DISCHARGE_SLOT);
        if (stack.m_41619_()) {
            return false;
        }

        // Items that are not Powered fall back to the sink tier and therefore pass this check.
        if (getEnergyTier(stack, SINK_TIER) <= SINK_TIER) {
            IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
            if (storage != null && storage.canExtract()) {
                int request = demanded >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)demanded;
                int extracted = storage.extractEnergy(request, false);
                if (extracted > 0) {
                    buffer.addEnergy(extracted);
                    // Writing the same stack back lets the inventory's change callback mark the
                    // block as changed after the item's energy was drained.
                    this.inventory.setStackInSlot(DISCHARGE_SLOT, stack);
                    return true;
                }
            }
        }

        // Consumables are reached only when no energy was extracted above. Exactly one item is
        // used per call.
        int consumableEnergy = getConsumableEnergyValue(stack);
        if (consumableEnergy <= 0) {
            return false;
        }

        double targetEnergy = buffer.getEnergy() + consumableEnergy;
        // The capacity is widened so the whole item value fits. For example, 9,500 stored plus
        // 1,200 sets the capacity to 10,700, and shrinkPhysicalCapacity lowers it again as the
        // energy is spent.
        if (targetEnergy > buffer.getCapacity()) {
            buffer.setCapacity(targetEnergy);
        }

        stack.m_41774_(1);
        this.inventory.setStackInSlot(DISCHARGE_SLOT, stack.m_41619_() ? ItemStack.f_41583_ : stack);
        buffer.addEnergy(consumableEnergy);
        return true;
    }

    protected void shrinkPhysicalCapacity() {
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        // The capacity never drops below 10,000 or below the stored energy, so no stored energy is
        // cut off. It is written only when the value actually differs.
        double targetCapacity = Math.max((double)ENERGY_CAPACITY, buffer.getEnergy());
        if (Double.compare(buffer.getCapacity(), targetCapacity) != 0) {
            buffer.setCapacity(targetCapacity);
        }
    }

    protected static int getConsumableEnergyValue(ItemStack stack) {
        // Only these three items have a consumable value; any other stack returns 0.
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

    protected static int getEnergyTier(ItemStack stack, int fallbackTier) {
        if (stack.m_41720_() instanceof Powered item) {
            return item.getEnergyTier(stack);
        }
        return fallbackTier;
    }

    protected boolean canDischarge(ItemStack stack) {
        // Consumables are accepted whatever their tier. Storage items must also pass a simulated
        // one-unit extraction, so empty ones are refused in the discharge slot.
        if (getConsumableEnergyValue(stack) > 0) {
            return true;
        }
        if (getEnergyTier(stack, SINK_TIER) > SINK_TIER) {
            return false;
        }

        IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
        return storage != null && storage.canExtract() && storage.extractEnergy(1, true) > 0;
    }

    protected Direction getFacingDirection() {
        BlockState state = this.m_58900_();
        // If the block state has no FACING property, the generator behaves as if it faces north.
        return state.m_61138_(HeatGenBlock.FACING) ? state.m_61143_(HeatGenBlock.FACING) : Direction.NORTH;
    }

    protected void setActive(boolean active) {
        Level level = this.m_58904_();
        if (level == null) {
            return;
        }

        BlockState state = this.m_58900_();
        // The block state is written only when the property exists and its value changes, which
        // avoids a block update every tick.
        if (state.m_61138_(HeatGenBlock.ACTIVE) && state.m_61143_(HeatGenBlock.ACTIVE) != active) {
            level.m_7731_(this.f_58858_, state.m_61124_(HeatGenBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
            this.m_6596_();
        }
    }

    @Override
    public boolean wrenchCanSetFacing(Player player, int side) {
        // The wrench is allowed only to turn the generator to a side it does not already face.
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
        if (state.m_61138_(HeatGenBlock.FACING) && state.m_61143_(HeatGenBlock.FACING) != direction) {
            level.m_7731_(this.f_58858_, state.m_61124_(HeatGenBlock.FACING, direction), Block.UPDATE_ALL);
            this.m_6596_();
        }
    }

    @Override
    public boolean wrenchCanRemove(Player player) {
        return true;
    }

    @Override
    public float getWrenchDropRate() {
        // The wrench drop rate is 0.9.
        return 0.9F;
    }

    @Override
    public ItemStack getWrenchDrop(Player player) {
        return new ItemStack((ItemLike) IC2Registries.ELECTRIC_HEAT_GENERATOR_ITEM.get());
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("ic2.ElectricHeatGenerator.gui.name");
    }

    @Override
    @Nullable
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new ElectricHeatMu(containerId, playerInventory, this);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        // Widen the capacity first so stored energy above the normal capacity survives loading.
        this.getEnergyComponent().getBuffer().setCapacity(2.147483647E09);
        super.m_142466_(tag);
        // A missing tag reads as 0. The active flag restarts false until the next fill sets it.
        this.heatBuffer = tag.m_128451_(HEAT_BUFFER_TAG);
        this.newActive = false;
        // 10 is the compound tag type id
        if (tag.m_128425_(INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            this.inventory.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
        }
        this.getEnergyComponent().setAccess(EnergyAccess.INPUT);
        // This pulls the temporarily huge capacity back to max(10,000, loaded energy).
        this.shrinkPhysicalCapacity();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Only the heat buffer and the inventory are stored; transmitHeat and the active flag
        // start fresh after loading.
        tag.m_128405_(HEAT_BUFFER_TAG, this.heatBuffer);
        tag.m_128365_(INVENTORY_TAG, this.inventory.serializeNBT());
    }

    @Override
    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        // Only the top face exposes the coil-only item handler. Every other side, and a null side,
        // falls through to the parent capability lookup.
        if (capability == ForgeCapabilities.ITEM_HANDLER && side == Direction.UP) {
            return this.itemCapability.cast();
        }
        return super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        this.itemCapability.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // A new LazyOptional is created because the invalidated one cannot be handed out again.
        this.itemCapability = LazyOptional.of(() -> this.automationHandler);
    }

    protected class GeneratorInventory
        extends ItemStackHandler
    {
        protected GeneratorInventory() {
            super(INVENTORY_SIZE);
        }

        @Override
        public int getSlotLimit(int slot) {
            // Coil slots take one item each, while the discharge slot keeps the handler's default
            // limit.
            return slot >= COIL_SLOT_START && slot < COIL_SLOT_START + COIL_SLOT_COUNT ? 1 : super.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            if (slot >= COIL_SLOT_START && slot < COIL_SLOT_START + COIL_SLOT_COUNT) {
                return stack.m_150930_(IC2Registries.COIL.get());
            }
            // Any slot outside the coil range other than the discharge slot accepts nothing.
            return slot == DISCHARGE_SLOT && ElectricHeatBE.this.canDischarge(stack);
        }

        @Override
        protected void onContentsChanged(int slot) {
            // Every inventory change marks the block entity as changed so the inventory is saved.
            ElectricHeatBE.this.m_6596_();
        }
    }

    /**
     * Automation view exposing only the coil slots; items can be inserted but not extracted.
     */
    protected class CoilAutomationHandler
        implements IItemHandler
    {
        @Override
        public int getSlots() {
            return COIL_SLOT_COUNT;
        }

        @Override
        @NotNull
        public ItemStack getStackInSlot(int slot) {
            // Automation slot numbers 0–9 are offset onto the coil slots, which keeps the
            // discharge slot out of reach.
            return ElectricHeatBE.this.inventory.getStackInSlot(COIL_SLOT_START + slot);
        }

        @Override
        @NotNull
        public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            // Insertion goes through the main inventory, so its coil-only rule and one-item limit
            // apply.
            return ElectricHeatBE.this.inventory.insertItem(COIL_SLOT_START + slot, stack, simulate);
        }

        @Override
        @NotNull
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Extraction always returns an empty stack, so pipes and hoppers cannot pull coils
            // out.
            return ItemStack.f_41583_;
        }

        @Override
        public int getSlotLimit(int slot) {
            return ElectricHeatBE.this.inventory.getSlotLimit(COIL_SLOT_START + slot);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return ElectricHeatBE.this.inventory.isItemValid(COIL_SLOT_START + slot, stack);
        }
    }
}

/*
 * Runs a powered canning machine that combines a fill item in slot 0 with containers in slot 1 and
 * places the product into four output slots. Each server tick, serverTick draws energy from a
 * battery or consumable in slot 2 into the buffer. It then asks getOutput whether a canner recipe
 * or the tin-can food fallback in resolveOutput fits the outputs, spends energy to advance
 * progress, and calls operate once progress reaches operationLength. Installed upgrades feed
 * setOverclockRates, which derives operationLength, operationsPerTick, energyConsume, sink tier
 * and configuredEnergyCapacity. Automation sees a six-slot view through MachineItemHandler, while
 * SolidCannerInventory validates inserts through the same resolveOutput check.
 */
package sviluppatore.ic2.core.block.machine;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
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
import sviluppatore.ic2.core.block.invslot.InvSlotUpgrade;
import sviluppatore.ic2.core.energy.EnergyAccess;
import sviluppatore.ic2.core.energy.EnergyBuffer;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.Powered;
import sviluppatore.ic2.core.recipe.ICannerBottle;
import sviluppatore.ic2.core.recipe.Recipes;
import sviluppatore.ic2.core.upgrade.IUpgradableBlock;
import sviluppatore.ic2.core.upgrade.MachineUpgrade;
import sviluppatore.ic2.core.upgrade.UpgradableProperty;

public class SolidCannerBE extends EnergyBE implements MenuProvider, IWrenchable, IUpgradableBlock {
    public static final int INPUT_SLOT = 0;
    public static final int CAN_INPUT_SLOT = 1;
    public static final int DISCHARGE_SLOT = 2;
    /**
     * Output slots are 3 through 6, so INVENTORY_SIZE equals OUTPUT_SLOT_START plus
     * OUTPUT_SLOT_COUNT, and the output loops use INVENTORY_SIZE as their exclusive end.
     */
    public static final int OUTPUT_SLOT_START = 3;
    public static final int OUTPUT_SLOT_COUNT = 4;
    public static final int INVENTORY_SIZE = 7;
    public static final int UPGRADE_SLOT_COUNT = 4;
    public static final int DEFAULT_ENERGY_CONSUME = 2;
    public static final int DEFAULT_OPERATION_LENGTH = 200;
    public static final int DEFAULT_TIER = 1;
    public static final int DEFAULT_ENERGY_STORAGE = 400;

    private static final String INVENTORY_TAG = "inventory";
    private static final String UPGRADE_INVENTORY_TAG = "upgrade";
    private static final String PROGRESS_TAG = "progress";

    protected SolidCannerInventory inventory = new SolidCannerInventory();
    /**
     * The upgrade slot calls onUpgradeChanged whenever its contents change, so rates and capacity
     * follow the installed upgrades.
     */
    protected InvSlotUpgrade upgradeSlot = new InvSlotUpgrade(this, UPGRADE_SLOT_COUNT, this::onUpgradeChanged);
    protected IItemHandler automationInventory = new MachineItemHandler();
    /**
     * reviveCaps replaces this optional, because an invalidated LazyOptional cannot be handed out
     * again.
     */
    protected LazyOptional<IItemHandler> itemCapability = LazyOptional.of(() -> automationInventory);

    /**
     * Stored as a short but always read through & 0xFFFF, so it counts as unsigned from 0 to
     * 65535.
     */
    protected short progress;
    protected int energyConsume = DEFAULT_ENERGY_CONSUME;
    protected int operationLength = DEFAULT_OPERATION_LENGTH;
    /**
     * The number of operations operate attempts when one cycle completes; it exceeds 1 only when
     * upgrades shorten a single operation below one tick.
     */
    protected int operationsPerTick = 1;
    /**
     * The capacity the upgrades call for; the physical buffer can sit above it for a while after a
     * consumable is burned.
     */
    protected int configuredEnergyCapacity = DEFAULT_ENERGY_STORAGE;

    public SolidCannerBE(BlockPos pos, BlockState state) {
        // The buffer and sink tier start from the defaults and are then replaced by the
        // upgrade-derived values from setOverclockRates.
        super(IC2Registries.SOLID_CANNER_BLOCK_ENTITY.get(), pos, state, DEFAULT_ENERGY_STORAGE, DEFAULT_TIER, 0);
        getEnergyComponent().setAccess(EnergyAccess.INPUT);
        setOverclockRates();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Rates are recomputed here as well, after any saved upgrades are in place.
        setOverclockRates();
    }

    public void serverTick() {
        // Discharging runs first, so energy gained this tick can already pay for this tick's
        // progress.
        boolean changed = dischargeItem();
        ProcessOperation output = getOutput();
        boolean active = false;
        EnergyBuffer buffer = getEnergyComponent().getBuffer();

        // When a product is possible but the buffer holds less than energyConsume, progress is
        // neither advanced nor reset; the machine simply waits.
        if (output != null && buffer.getEnergy() >= this.energyConsume) {
            active = true;
            this.progress++;
            useEnergy(this.energyConsume);
            changed = true;

            // With the default rates, this fires after 200 ticks at 2 energy each, so 400 energy
            // per cycle; progress then restarts from zero.
            if ((this.progress & 0xFFFF) >= this.operationLength) {
                operate(output);
                this.progress = 0;
            }
        } else if (output == null && this.progress != 0) {
            this.progress = 0;
            changed = true;
        }

        // Each installed MachineUpgrade gets a tick callback, and any callback returning true
        // marks the entity as changed.
        for (int i = 0; i < upgradeSlot.getSlots(); i++) {
            ItemStack stack = upgradeSlot.getStackInSlot(i);
            if (!stack.m_41619_() && stack.m_41720_() instanceof MachineUpgrade upgrade) {
                if (upgrade.onTick(stack, this)) {
                    changed = true;
                }
            }
        }
        // This restores the buffer capacity to configuredEnergyCapacity when dischargeItem raised
        // it earlier in the tick.
        shrinkPhysicalCapacity();

        updateActiveState(active);

        if (changed) {
            m_6596_();
        }
    }

    public ItemStackHandler getInventory() {
        return inventory;
    }

    public InvSlotUpgrade getUpgradeSlot() {
        return upgradeSlot;
    }

    /**
     * The mask turns the signed short back into 0 to 65535 for callers such as the menu.
     */
    public int getProgress() {
        return progress & 0xFFFF;
    }

    public int getOperationLength() {
        return operationLength;
    }

    public int getEnergyConsume() {
        return energyConsume;
    }

    public int getConfiguredEnergyCapacity() {
        return configuredEnergyCapacity;
    }

    protected void operate(ProcessOperation output) {
        // getOutput is re-evaluated after every pass because inputs were consumed, so
        // operationsPerTick is only an upper bound; the loop stops as soon as inputs run out or
        // the outputs are full.
        for (int i = 0; i < this.operationsPerTick && output != null; i++, output = getOutput()) {
            List<ItemStack> processResult = new ArrayList<>(1);
            // The result list holds a copy, so onProcessEnd callbacks can change or extend it
            // without touching the ProcessOperation's stack.
            processResult.add(output.output.m_41777_());

            for (int v = 0; v < upgradeSlot.getSlots(); v++) {
                ItemStack upgradeStack = upgradeSlot.getStackInSlot(v);
                if (!upgradeStack.m_41619_() && upgradeStack.m_41720_() instanceof MachineUpgrade upgrade) {
                    upgrade.onProcessEnd(upgradeStack, this, processResult);
                }
            }

            // For the food path with a food value of 6, this takes 6 tin cans and 1 food item.
            inventory.extractItem(CAN_INPUT_SLOT, output.containerAmount, false);
            inventory.extractItem(INPUT_SLOT, output.fillAmount, false);
            addOutputs(processResult);
        }
    }

    @Nullable
    protected ProcessOperation getOutput() {
        ItemStack fill = inventory.getStackInSlot(INPUT_SLOT);
        if (fill.m_41619_()) {
            return null;
        }

        ItemStack container = inventory.getStackInSlot(CAN_INPUT_SLOT);
        if (container.m_41619_()) {
            return null;
        }

        // acceptTest is false here, so the food path demands enough cans for the whole operation.
        ProcessOperation output = resolveOutput(container, fill, false);
        // The whole product must fit in the outputs; otherwise null is returned and serverTick
        // drops any progress.
        if (output != null && canAddOutput(output.output)) {
            return output;
        }

        return null;
    }

    /**
     * Looks up a canner recipe first and falls back to filling tin cans with food.
     * With {@code acceptTest} set, either side may be empty to check if an item can be inserted.
     */
    @Nullable
    protected ProcessOperation resolveOutput(ItemStack container, ItemStack fill, boolean acceptTest) {
        // The recipe lookup receives null rather than an empty stack for a missing side.
        ItemStack containerArg = container.m_41619_() ? null : container;
        ItemStack fillArg = fill.m_41619_() ? null : fill;
        ICannerBottle.Entry recipe = Recipes.cannerBottle.getOutputFor(containerArg, fillArg, false, acceptTest);
        if (recipe != null) {
            return new ProcessOperation(recipe.output().m_41777_(), recipe.containerAmount(), recipe.fillAmount());
        }

        // The food value is looked up with a null entity argument.
        FoodProperties food = fill.m_41619_() ? null : fill.getFoodProperties(null);

        // This handles an insert-time check with no container present: any food with a positive
        // value is accepted. The rounded-up half (for example (5 + 1) / 2 = 3) only decides
        // acceptance and is never used to process.
        if (acceptTest && container.m_41619_()) {
            if (food == null) {
                return null;
            }

            int outputAmount = (food.m_38744_() + 1) / 2;
            if (outputAmount <= 0) {
                return null;
            }

            return new ProcessOperation(new ItemStack(IC2Registries.FILLED_TIN_CAN.get(), outputAmount), outputAmount, 1);
        }

        // This handles a container inserted while the fill slot is empty: only the tin can is
        // accepted for the food fallback.
        if (acceptTest && fill.m_41619_()) {
            if (!container.m_150930_(IC2Registries.TIN_CAN.get())) {
                return null;
            }

            return new ProcessOperation(new ItemStack(IC2Registries.FILLED_TIN_CAN.get()), 1, 1);
        }

        // The m_38744_ value of the food sets both the tin cans consumed and the filled cans
        // produced, for example 4 cans in and 4 filled cans out.
        if (food != null && container.m_150930_(IC2Registries.TIN_CAN.get())) {
            int outputAmount = food.m_38744_();
            if (outputAmount <= 0) {
                return null;
            }

            // During a real run, a value of 6 with only 4 cans present returns null, so the
            // machine waits for more cans.
            if (!acceptTest && (container.m_41613_() < outputAmount || fill.m_41613_() < 1)) {
                return null;
            }

            return new ProcessOperation(new ItemStack(IC2Registries.FILLED_TIN_CAN.get(), outputAmount), outputAmount, 1);
        }

        return null;
    }

    /**
     * Dry run of addOutput that changes nothing. It first tops up matching stacks, then counts
     * empty slots. For example, 6 items against a matching stack of 60 with limit 64 merge 4, and
     * the remaining 2 need an empty slot.
     */
    protected boolean canAddOutput(ItemStack stack) {
        if (stack.m_41619_()) {
            return true;
        }

        int remaining = stack.m_41613_();
        for (int i = OUTPUT_SLOT_START; i < INVENTORY_SIZE && remaining > 0; i++) {
            ItemStack existing = inventory.getStackInSlot(i);
            if (!existing.m_41619_() && ItemStack.m_150942_(existing, stack)) {
                int limit = Math.min(inventory.getSlotLimit(i), existing.m_41741_());
                // Math.max(0, ...) keeps a stack already at or over its limit from adding negative
                // room.
                remaining -= Math.min(remaining, Math.max(0, limit - existing.m_41613_()));
            }
        }

        for (int i = OUTPUT_SLOT_START; i < INVENTORY_SIZE && remaining > 0; i++) {
            if (inventory.getStackInSlot(i).m_41619_()) {
                int limit = Math.min(inventory.getSlotLimit(i), stack.m_41741_());
                remaining -= Math.min(remaining, limit);
            }
        }

        return remaining <= 0;
    }

    protected void addOutputs(List<ItemStack> stacks) {
        for (ItemStack stack : stacks) {
            addOutput(stack);
        }
    }

    protected void addOutput(ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }

        int remaining = stack.m_41613_();
        // The placement order matches canAddOutput, so a stack that passed that check is placed
        // the same way here.
        for (int i = OUTPUT_SLOT_START; i < INVENTORY_SIZE && remaining > 0; i++) {
            ItemStack existing = inventory.getStackInSlot(i);
            if (!existing.m_41619_() && ItemStack.m_150942_(existing, stack)) {
                int limit = Math.min(inventory.getSlotLimit(i), existing.m_41741_());
                int moved = Math.min(remaining, Math.max(0, limit - existing.m_41613_()));
                if (moved > 0) {
                    existing.m_41769_(moved);
                    // Writing the stack back through setStackInSlot triggers onContentsChanged.
                    inventory.setStackInSlot(i, existing);
                    remaining -= moved;
                }
            }
        }

        for (int i = OUTPUT_SLOT_START; i < INVENTORY_SIZE && remaining > 0; i++) {
            if (inventory.getStackInSlot(i).m_41619_()) {
                int limit = Math.min(inventory.getSlotLimit(i), stack.m_41741_());
                int moved = Math.min(remaining, limit);
                // Each empty slot gets its own copy, so the caller's stack is never placed into
                // the inventory itself.
                ItemStack inserted = stack.m_41777_();
                inserted.m_41764_(moved);
                inventory.setStackInSlot(i, inserted);
                remaining -= moved;
            }
        }
    }

    /**
     * This is the callback from InvSlotUpgrade. Rates change immediately and the entity is marked
     * changed.
     */
    protected void onUpgradeChanged() {
        setOverclockRates();
        m_6596_();
    }

    /**
     * Recomputes speed, energy demand, tier and capacity from the installed upgrades,
     * keeping the relative progress of the current operation.
     */
    protected void setOverclockRates() {
        // The current progress is kept as a fraction of the old length, for example 100 of 200
        // gives 0.5.
        double previousProgress = this.operationLength > 0 ? (double) (this.progress & 0xFFFF) / this.operationLength : 0.0D;
        // This is the time for 64 operations. With no extra time and a multiplier of 1, it is 200
        // * 64 = 12800.
        double stackOperationLength = ((double) DEFAULT_OPERATION_LENGTH + upgradeSlot.extraProcessTime)
                * 64.0D
                * upgradeSlot.processTimeMultiplier;
        // ceil(64 / 12800) = 1 operation per cycle. With a multiplier of 0.001, the stack length
        // is 12.8 and ceil(64 / 12.8) = 5.
        this.operationsPerTick = (int) Math.min(Math.ceil(64.0D / stackOperationLength), Integer.MAX_VALUE);
        // Continuing the examples: round(12800 * 1 / 64) = 200 ticks, and round(12.8 * 5 / 64) = 1
        // tick for a batch of 5.
        this.operationLength = (int) Math.round(stackOperationLength * this.operationsPerTick / 64.0D);
        if (this.operationLength < 1) {
            this.operationLength = 1;
        }

        this.energyConsume = applyModifier(DEFAULT_ENERGY_CONSUME, upgradeSlot.extraEnergyDemand, upgradeSlot.energyDemandMultiplier);
        // The tier takes only the additive bonus; its multiplier is fixed at 1.
        int tier = applyModifier(DEFAULT_TIER, upgradeSlot.extraTier, 1.0D);
        // The capacity adds one full operation's energy to the base and any extra storage. At the
        // defaults, 400 + 200 * 2 = 800 before the storage multiplier.
        int capacity = applyModifier(
                DEFAULT_ENERGY_STORAGE,
                InvSlotUpgrade.saturatedAdd(
                        upgradeSlot.extraEnergyStorage,
                        InvSlotUpgrade.saturatedMultiply(this.operationLength, this.energyConsume)
                ),
                upgradeSlot.energyStorageMultiplier
        );

        // The fraction is applied to the new length; 0.5 of 100 gives 50. The 0.1 keeps floating
        // error such as 2.9999 from flooring one tick short.
        this.progress = (short) (int) Math.floor(previousProgress * this.operationLength + 0.1D);

        // A negative result from applyModifier is clamped to zero.
        this.configuredEnergyCapacity = Math.max(0, capacity);
        EnergyBuffer buffer = getEnergyComponent().getBuffer();
        // The capacity is set only when the value differs, so an unchanged configuration leaves the
        // buffer alone.
        if (Double.compare(buffer.getCapacity(), this.configuredEnergyCapacity) != 0) {
            buffer.setCapacityPreservingEnergy(this.configuredEnergyCapacity);
        }

        // The sink tier changes only when it differs, and then refreshEnergyNet is called to make
        // the change known to the energy net.
        if (getEnergyComponent().getSinkTier() != tier) {
            getEnergyComponent().setSinkTier(tier);
            refreshEnergyNet();
        }
    }

    /**
     * Called at the end of each tick and after every successful useEnergy, so a capacity raised by
     * a consumable is brought back to the configured value.
     */
    protected void shrinkPhysicalCapacity() {
        EnergyBuffer buffer = getEnergyComponent().getBuffer();
        if (Double.compare(buffer.getCapacity(), this.configuredEnergyCapacity) != 0) {
            buffer.setCapacityPreservingEnergy(this.configuredEnergyCapacity);
        }
    }

    protected boolean dischargeItem() {
        EnergyBuffer buffer = getEnergyComponent().getBuffer();
        // The demand is measured against the configured capacity, not the physical one, so a
        // buffer still raised by a consumable demands nothing.
        double demanded = this.configuredEnergyCapacity - buffer.getEnergy();
        if (demanded < 1.0D) {
            return false;
        }

        ItemStack stack = inventory.getStackInSlot(DISCHARGE_SLOT);
        if (stack.m_41619_()) {
            return false;
        }

        int machineTier = getEnergyComponent().getSinkTier();
        // Items that are not Powered fall back to the machine tier and pass; Powered items above
        // the machine tier skip straight to the consumable check.
        if (getEnergyTier(stack, machineTier) <= machineTier) {
            IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY)
                    .resolve()
                    .orElse(null);
            if (storage != null && storage.canExtract()) {
                // A demand too large for an int is clamped before the request to the energy
                // capability.
                int request = demanded >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) demanded;
                int extracted = storage.extractEnergy(request, false);
                if (extracted > 0) {
                    buffer.addEnergy(extracted);
                    return true;
                }
            }
        }

        // This point is reached when the item has no usable energy capability or gave nothing this
        // tick.
        int consumableEnergy = getConsumableEnergyValue(stack);
        if (consumableEnergy <= 0) {
            return false;
        }

        // Consumables may temporarily overfill the buffer; the capacity is shrunk back later.
        double targetEnergy = buffer.getEnergy() + consumableEnergy;
        if (targetEnergy > buffer.getCapacity()) {
            buffer.setCapacity(targetEnergy);
        }

        // The stack is written back, or replaced by f_41583_ once empty, so the handler's change
        // hook runs.
        stack.m_41774_(1);
        if (stack.m_41619_()) {
            inventory.setStackInSlot(DISCHARGE_SLOT, ItemStack.f_41583_);
        } else {
            inventory.setStackInSlot(DISCHARGE_SLOT, stack);
        }

        buffer.addEnergy(consumableEnergy);
        return true;
    }

    /**
     * Fixed energy yields for three items, one per call; every other item yields 0 and is not
     * treated as a consumable.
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
     * Only Powered items report their own tier; every other item gets the caller's fallback.
     */
    protected static int getEnergyTier(ItemStack stack, int fallbackTier) {
        if (stack.m_41720_() instanceof Powered item) {
            return item.getEnergyTier(stack);
        }
        return fallbackTier;
    }

    /**
     * The block state is written only when it has ACTIVE and the value differs, so an idle machine
     * causes no block updates each tick.
     */
    protected void updateActiveState(boolean active) {
        Level level = m_58904_();
        if (level == null) {
            return;
        }
        BlockState state = m_58900_();
        if (state.m_61138_(SolidCannerBlock.ACTIVE) && state.m_61143_(SolidCannerBlock.ACTIVE) != active) {
            level.m_7731_(m_58899_(), state.m_61124_(SolidCannerBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * NORTH is returned when the state lacks FACING.
     */
    protected Direction getFacingDirection() {
        BlockState state = m_58900_();
        return state.m_61138_(SolidCannerBlock.FACING)
                ? state.m_61143_(SolidCannerBlock.FACING)
                : Direction.NORTH;
    }

    /**
     * Each slot is cleared after its stack is spawned, so a second call drops nothing.
     */
    public void dropInventory(Level level) {
        for (int i = 0; i < inventory.getSlots(); i++) {
            ItemStack stack = inventory.getStackInSlot(i);
            if (!stack.m_41619_()) {
                Containers.m_18992_(level, m_58899_().m_123341_(), m_58899_().m_123342_(), m_58899_().m_123343_(), stack);
                inventory.setStackInSlot(i, ItemStack.f_41583_);
            }
        }

        for (int i = 0; i < upgradeSlot.getSlots(); i++) {
            ItemStack stack = upgradeSlot.getStackInSlot(i);
            if (!stack.m_41619_()) {
                Containers.m_18992_(level, m_58899_().m_123341_(), m_58899_().m_123342_(), m_58899_().m_123343_(), stack);
                upgradeSlot.setStackInSlot(i, ItemStack.f_41583_);
            }
        }
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("ic2.blockSolidCanner");
    }

    @Override
    @Nullable
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new SolidCannerMu(containerId, playerInventory, this);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        // Lift the capacity so stored energy above the default capacity survives loading.
        getEnergyComponent().getBuffer().setCapacity((double) Integer.MAX_VALUE);
        super.m_142466_(tag);
        // A missing tag leaves that inventory as it was.
        if (tag.m_128425_(INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            inventory.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
        }
        if (tag.m_128425_(UPGRADE_INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            upgradeSlot.deserializeNBT(tag.m_128469_(UPGRADE_INVENTORY_TAG));
        }
        // Rates are recomputed from the loaded upgrades first; the saved progress then overwrites
        // the rescaled value and is used exactly as stored.
        setOverclockRates();
        progress = tag.m_128448_(PROGRESS_TAG);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Written as a short, matching the short read in the load method.
        tag.m_128376_(PROGRESS_TAG, progress);
        tag.m_128365_(INVENTORY_TAG, inventory.serializeNBT());
        tag.m_128365_(UPGRADE_INVENTORY_TAG, upgradeSlot.serializeNBT());
    }

    @Override
    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        // The same automation handler is returned for every side; the side argument is ignored
        // here.
        if (capability == ForgeCapabilities.ITEM_HANDLER) {
            return itemCapability.cast();
        }
        return super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        itemCapability.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // A fresh optional is created because the previous one was invalidated in invalidateCaps.
        itemCapability = LazyOptional.of(() -> automationInventory);
    }

    @Override
    public double getEnergy() {
        return getEnergyComponent().getBuffer().getEnergy();
    }

    @Override
    public boolean useEnergy(double amount) {
        boolean result = getEnergyComponent().getBuffer().useEnergy(amount);
        if (result) {
            // After energy is spent, a capacity raised by a consumable can drop back toward the
            // configured value.
            shrinkPhysicalCapacity();
        }
        return result;
    }

    @Override
    public Set<UpgradableProperty> getUpgradableProperties() {
        // These five properties are advertised to the upgrade system.
        return EnumSet.of(
                UpgradableProperty.Processing,
                UpgradableProperty.Transformer,
                UpgradableProperty.EnergyStorage,
                UpgradableProperty.ItemConsuming,
                UpgradableProperty.ItemProducing
        );
    }

    @Override
    public boolean wrenchCanSetFacing(Player player, int side) {
        // The wrench never sets facing, though setFacing itself still changes the block state.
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
        // The state is updated with UPDATE_ALL only when FACING exists and differs; a null level
        // leaves everything unchanged.
        if (state.m_61138_(SolidCannerBlock.FACING) && state.m_61143_(SolidCannerBlock.FACING) != direction) {
            level.m_7731_(m_58899_(), state.m_61124_(SolidCannerBlock.FACING, direction), Block.UPDATE_ALL);
            m_6596_();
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
        return new ItemStack(IC2Registries.SOLID_CANNER_ITEM.get());
    }

    protected boolean acceptsProcessInput(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        // The candidate fill item is checked against whatever container currently sits in slot 1,
        // in acceptTest mode.
        return resolveOutput(inventory.getStackInSlot(CAN_INPUT_SLOT), stack, true) != null;
    }

    protected boolean acceptsCanInput(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        // The candidate container is checked against the current fill item, so an empty fill slot
        // admits only the tin can or recipe containers.
        return resolveOutput(stack, inventory.getStackInSlot(INPUT_SLOT), true) != null;
    }

    protected static int applyModifier(int base, int extra, double multiplier) {
        // For example, base 2, extra 1 and multiplier 1.5 give round(4.5) = 5. Results above
        // Integer.MAX_VALUE are clamped, but negative results pass through.
        double result = Math.round((base + (double) extra) * multiplier);
        return result > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) result;
    }

    /**
     * Describes one operation: the product stack plus how many containers and fill items it
     * consumes.
     */
    protected static class ProcessOperation {
        protected ItemStack output;
        protected int containerAmount;
        protected int fillAmount;

        protected ProcessOperation(ItemStack output, int containerAmount, int fillAmount) {
            this.output = output;
            this.containerAmount = containerAmount;
            this.fillAmount = fillAmount;
        }
    }

    protected class SolidCannerInventory extends ItemStackHandler {
        protected SolidCannerInventory() {
            super(INVENTORY_SIZE);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            if (slot == INPUT_SLOT) {
                return acceptsProcessInput(stack);
            }
            if (slot == CAN_INPUT_SLOT) {
                return acceptsCanInput(stack);
            }
            if (slot == DISCHARGE_SLOT) {
                // Consumables are accepted without any tier check.
                if (getConsumableEnergyValue(stack) > 0) {
                    return true;
                }
                int tier = getEnergyComponent().getSinkTier();
                if (getEnergyTier(stack, tier) > tier) {
                    return false;
                }
                IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY)
                        .resolve()
                        .orElse(null);
                // The simulated extraction admits only items that can actually give energy right
                // now, so a flat battery is refused.
                return storage != null && storage.extractEnergy(Integer.MAX_VALUE, true) > 0;
            }
            return false;
        }

        @Override
        protected void onContentsChanged(int slot) {
            // Any slot change, including internal moves by operate, marks the entity changed.
            m_6596_();
        }
    }

    /**
     * Automation view: slot 0 takes fill items, slot 1 takes containers, slots 2-5 expose the outputs.
     */
    protected class MachineItemHandler implements IItemHandler {
        private static final int EXTERNAL_INPUT_SLOT = 0;
        private static final int EXTERNAL_CAN_INPUT_SLOT = 1;
        private static final int EXTERNAL_OUTPUT_SLOT_START = 2;
        /**
         * The discharge slot is not exposed; external slots 2 to 5 map to internal slots 3 to 6.
         */
        private static final int EXTERNAL_SLOT_COUNT = 6;

        @Override
        public int getSlots() {
            return EXTERNAL_SLOT_COUNT;
        }

        @Override
        @NotNull
        public ItemStack getStackInSlot(int slot) {
            return inventory.getStackInSlot(toInternalSlot(slot));
        }

        @Override
        @NotNull
        public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            if (slot == EXTERNAL_INPUT_SLOT) {
                return inventory.insertItem(INPUT_SLOT, stack, simulate);
            }
            if (slot == EXTERNAL_CAN_INPUT_SLOT) {
                return inventory.insertItem(CAN_INPUT_SLOT, stack, simulate);
            }
            // The output slots refuse insertion and hand the stack back unchanged.
            return stack;
        }

        @Override
        @NotNull
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Only the output slots can be extracted from; the inputs cannot be pulled back out
            // through automation.
            if (slot < EXTERNAL_OUTPUT_SLOT_START || slot >= EXTERNAL_SLOT_COUNT) {
                return ItemStack.f_41583_;
            }
            return inventory.extractItem(toInternalSlot(slot), amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            return inventory.getSlotLimit(toInternalSlot(slot));
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            if (slot == EXTERNAL_INPUT_SLOT) {
                return inventory.isItemValid(INPUT_SLOT, stack);
            }
            if (slot == EXTERNAL_CAN_INPUT_SLOT) {
                return inventory.isItemValid(CAN_INPUT_SLOT, stack);
            }
            return false;
        }

        protected int toInternalSlot(int slot) {
            if (slot == EXTERNAL_INPUT_SLOT) {
                return INPUT_SLOT;
            }
            if (slot == EXTERNAL_CAN_INPUT_SLOT) {
                return CAN_INPUT_SLOT;
            }
            if (slot >= EXTERNAL_OUTPUT_SLOT_START && slot < EXTERNAL_SLOT_COUNT) {
                return OUTPUT_SLOT_START + slot - EXTERNAL_OUTPUT_SLOT_START;
            }
            // Any out-of-range index maps to INPUT_SLOT, so getStackInSlot and getSlotLimit with a
            // bad index report slot 0.
            return INPUT_SLOT;
        }
    }
}

/*
 * Runs a three-mode metal forming machine on the server. Each tick it tops up its energy buffer
 * from the discharge slot and looks up a recipe for the input under the current mode. It then
 * spends energy to advance progress, and on completion moves results into the output slot after
 * letting upgrades adjust them. setOverclockRates turns the installed upgrades into the operation
 * length, operations per completion, energy per tick, sink tier and buffer capacity; it runs in
 * the constructor, in onLoad, after loading and whenever an upgrade slot changes. Automation sees
 * only a two-slot view that accepts input and yields output. Progress, mode and both inventories
 * are written to and read from NBT.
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
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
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
import sviluppatore.ic2.core.recipe.MetalFormerRecipe;
import sviluppatore.ic2.core.upgrade.IUpgradableBlock;
import sviluppatore.ic2.core.upgrade.MachineUpgrade;
import sviluppatore.ic2.core.upgrade.UpgradableProperty;

public class MetalFormerBE extends EnergyBE implements MenuProvider, IWrenchable, IUpgradableBlock {

    public static final int INPUT_SLOT = 0;
    public static final int DISCHARGE_SLOT = 1;
    public static final int OUTPUT_SLOT = 2;
    public static final int INVENTORY_SIZE = 3;
    public static final int UPGRADE_SLOT_COUNT = 4;
    public static final int DEFAULT_ENERGY_CONSUME = 10;
    public static final int DEFAULT_OPERATION_LENGTH = 200;
    public static final int DEFAULT_TIER = 1;
    public static final int DEFAULT_ENERGY_STORAGE = 2000;
    public static final int EVENT_SWITCH_MODE = 0;

    private static final String INVENTORY_TAG = "inventory";
    private static final String UPGRADE_INVENTORY_TAG = "upgrade";
    private static final String PROGRESS_TAG = "progress";
    private static final String MODE_TAG = "mode";

    /**
     * Holds the input, discharge and output slots. Its onContentsChanged marks the block entity
     * changed.
     */
    protected MetalFormerInventory inventory = new MetalFormerInventory();
    /**
     * The callback re-runs setOverclockRates whenever upgrade contents change.
     */
    protected InvSlotUpgrade upgradeSlot = new InvSlotUpgrade(this, UPGRADE_SLOT_COUNT, this::onUpgradeChanged);
    /**
     * A two-slot view over inventory for the item capability. Its slot 0 feeds INPUT_SLOT, and its
     * slot 1 drains OUTPUT_SLOT.
     */
    protected IItemHandler automationInventory = new MachineItemHandler();
    protected LazyOptional<IItemHandler> itemCapability = LazyOptional.of(() -> this.automationInventory);
    // Stored as a short; read as an unsigned value via "& 0xFFFF".
    protected short progress = 0;
    /**
     * Selects which recipe type findRecipe searches; recipes whose getMode differs are also
     * skipped.
     */
    protected MetalFormerRecipe.Mode mode = MetalFormerRecipe.Mode.EXTRUDING;
    protected int energyConsume = DEFAULT_ENERGY_CONSUME;
    protected int operationLength = DEFAULT_OPERATION_LENGTH;
    protected int operationsPerTick = 1;
    /**
     * The capacity derived from upgrades. The buffer's real capacity can sit above it for a while
     * after a consumable item is burned, and shrinkPhysicalCapacity pulls it back.
     */
    protected int configuredEnergyCapacity = DEFAULT_ENERGY_STORAGE;

    public MetalFormerBE(BlockPos pos, BlockState blockState) {
        super(IC2Registries.METAL_FORMER_BLOCK_ENTITY.get(), pos, blockState, DEFAULT_ENERGY_STORAGE, DEFAULT_TIER, 0);
        // The machine only accepts energy; it never offers it to the network.
        this.getEnergyComponent().setAccess(EnergyAccess.INPUT);
        // Derives the rate fields from the upgrade slot right away, so that a fresh machine starts
        // with consistent length, consumption and capacity.
        this.setOverclockRates();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        this.setOverclockRates();
    }

    /**
     * Called once per server tick. A tick with a valid operation and at least energyConsume stored
     * spends that energy and adds one progress. When progress reaches operationLength, operate
     * runs and progress resets. When there is no valid operation, progress is cleared. When there
     * is an operation but too little energy, progress is kept unchanged.
     */
    public void serverTick() {
        boolean changed = this.dischargeItem();
        ProcessOperation output = this.getOutput();
        boolean active = false;

        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        if (output != null && buffer.getEnergy() >= this.energyConsume) {
            active = true;
            this.progress++;
            this.useEnergy(this.energyConsume);
            changed = true;
            // Masking reads the short as unsigned, so progress counts up to 65535 instead of
            // wrapping negative at 32768.
            if ((this.progress & 0xFFFF) >= this.operationLength) {
                this.operate(output);
                this.progress = 0;
            }
        } else if (output == null && this.progress != 0) {
            this.progress = 0;
            changed = true;
        }

        // Each MachineUpgrade gets an onTick call. Its return value only decides whether the block
        // entity is marked changed.
        for (int i = 0; i < this.upgradeSlot.getSlots(); i++) {
            ItemStack stack = this.upgradeSlot.getStackInSlot(i);
            if (!stack.m_41619_() && stack.m_41720_() instanceof MachineUpgrade upgrade) {
                if (upgrade.onTick(stack, this)) {
                    changed = true;
                }
            }
        }

        // This pulls back any capacity raised by dischargeItem, while keeping the stored energy,
        // once the tick's energy use is done.
        this.shrinkPhysicalCapacity();
        this.updateActiveState(active);

        if (changed) {
            this.m_6596_();
        }
    }

    public ItemStackHandler getInventory() {
        return this.inventory;
    }

    public InvSlotUpgrade getUpgradeSlot() {
        return this.upgradeSlot;
    }

    public int getProgress() {
        return this.progress & 0xFFFF;
    }

    public int getOperationLength() {
        return this.operationLength;
    }

    public int getEnergyConsume() {
        return this.energyConsume;
    }

    public int getConfiguredEnergyCapacity() {
        return this.configuredEnergyCapacity;
    }

    public MetalFormerRecipe.Mode getMode() {
        return this.mode;
    }

    /**
     * byId resolves the numeric id. The entity is marked changed only when the mode actually
     * differs, so repeated calls with the same id are free.
     */
    public void setMode(int modeId) {
        MetalFormerRecipe.Mode next = MetalFormerRecipe.Mode.byId(modeId);
        if (this.mode != next) {
            this.mode = next;
            this.m_6596_();
        }
    }

    /**
     * Cycles through the modes in id order. An id one below the mode count wraps to 0 through the
     * modulo.
     */
    public void applyNetworkEvent(int event) {
        if (event == EVENT_SWITCH_MODE) {
            this.setMode((this.mode.getId() + 1) % MetalFormerRecipe.Mode.values().length);
        }
    }

    /**
     * Runs up to operationsPerTick operations in a row. After the first one, getOutput is asked
     * again, so the loop stops early once the input runs out, no recipe matches, or the output can
     * no longer take the result. Each upgrade's onProcessEnd may edit the result list before the
     * input is taken and the results are merged into the output slot.
     */
    protected void operate(ProcessOperation output) {
        ProcessOperation current = output;
        for (int i = 0; i < this.operationsPerTick && current != null; i++, current = this.getOutput()) {
            List<ItemStack> processResult = new ArrayList<>();
            processResult.add(current.result.m_41777_());

            for (int up = 0; up < this.upgradeSlot.getSlots(); up++) {
                ItemStack stack = this.upgradeSlot.getStackInSlot(up);
                if (!stack.m_41619_() && stack.m_41720_() instanceof MachineUpgrade upgrade) {
                    upgrade.onProcessEnd(stack, this, processResult);
                }
            }

            // The input is taken only after the upgrades have seen the result list. The count
            // comes from the operation, which getOutput always sets to 1.
            this.inventory.extractItem(INPUT_SLOT, current.inputCount, false);

            for (ItemStack result : processResult) {
                this.addOutput(result);
            }
        }
    }

    @Nullable
    protected ProcessOperation getOutput() {
        // Gives null, and thus no progress, when the input slot holds nothing usable, when no
        // recipe matches in the current mode, or when the recipe's result would not fit into the
        // output slot.
        ItemStack input = this.inventory.getStackInSlot(INPUT_SLOT);
        if (input.m_41619_()) {
            return null;
        }

        MetalFormerRecipe.Entry recipe = this.findRecipe(input);
        if (recipe == null) {
            return null;
        }

        ItemStack result = recipe.getResult();
        return this.canAddOutput(result) ? new ProcessOperation(result, 1) : null;
    }

    @Nullable
    protected MetalFormerRecipe.Entry findRecipe(ItemStack stack) {
        Level level = this.m_58904_();
        if (level == null || stack.m_41619_()) {
            return null;
        }

        RecipeType<MetalFormerRecipe> type = this.getRecipeType();
        for (MetalFormerRecipe recipeHolder : level.m_7465_().m_44013_(type)) {
            MetalFormerRecipe recipe = recipeHolder;
            // The type already encodes the mode. This check additionally drops any recipe of that
            // type that reports another mode.
            if (recipe.getMode() != this.mode) {
                continue;
            }
            for (int index = 0; index < recipe.getEntryCount(); index++) {
                MetalFormerRecipe.Entry entry = recipe.getEntry(index);
                if (entry.matches(stack)) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * The switch expression covers every Mode constant, so adding a mode requires a new recipe
     * type registry entry here.
     */
    protected RecipeType<MetalFormerRecipe> getRecipeType() {
        return switch (this.mode) {
            case EXTRUDING -> IC2Registries.METAL_FORMER_EXTRUDING.get();
            case ROLLING -> IC2Registries.METAL_FORMER_ROLLING.get();
            case CUTTING -> IC2Registries.METAL_FORMER_CUTTING.get();
        };
    }

    protected boolean matchesRecipe(ItemStack stack) {
        return this.findRecipe(stack) != null;
    }

    /**
     * The room check uses the smaller of the slot limit and the result's own value from m_41741_.
     * An empty output slot accepts the result if its count is within that limit. An occupied slot
     * must pass m_150942_ against the result, and the combined count must stay within the limit.
     */
    protected boolean canAddOutput(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        ItemStack existing = this.inventory.getStackInSlot(OUTPUT_SLOT);
        int limit = Math.min(this.inventory.getSlotLimit(OUTPUT_SLOT), stack.m_41741_());
        if (existing.m_41619_()) {
            return stack.m_41613_() <= limit;
        }
        return ItemStack.m_150942_(existing, stack)
                && existing.m_41613_() + stack.m_41613_() <= Math.min(limit, existing.m_41741_());
    }

    /**
     * Merges a result into the output slot. It fills at most the free space, so when a result is
     * larger than the room left, only the part that fits is stored. When m_150942_ rejects the
     * pair, nothing is stored.
     */
    protected void addOutput(ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }

        ItemStack existing = this.inventory.getStackInSlot(OUTPUT_SLOT);
        int limit = Math.min(this.inventory.getSlotLimit(OUTPUT_SLOT), stack.m_41741_());
        if (existing.m_41619_()) {
            ItemStack inserted = stack.m_41777_();
            inserted.m_41764_(Math.min(stack.m_41613_(), limit));
            // setStackInSlot is used instead of insertItem because
            // MetalFormerInventory.isItemValid refuses every stack for OUTPUT_SLOT.
            this.inventory.setStackInSlot(OUTPUT_SLOT, inserted);
            return;
        }

        if (!ItemStack.m_150942_(existing, stack)) {
            return;
        }

        int space = Math.min(limit, existing.m_41741_()) - existing.m_41613_();
        if (space <= 0) {
            return;
        }

        existing.m_41769_(Math.min(space, stack.m_41613_()));
        this.inventory.setStackInSlot(OUTPUT_SLOT, existing);
    }

    protected void onUpgradeChanged() {
        this.setOverclockRates();
        this.m_6596_();
    }

    /**
     * Uses stackOperationLength, the time to process 64 items. When that time is under 64 ticks,
     * operationsPerTick grows so that each completion covers several items and operationLength
     * stays at least 1. For example, with no extra time and a multiplier of 1.0,
     * stackOperationLength is 12800, operationsPerTick is ceil(64/12800) = 1 and operationLength
     * is round(12800/64) = 200. With a multiplier of 0.001, stackOperationLength is 12.8,
     * operationsPerTick is ceil(5) = 5 and operationLength is round(12.8*5/64) = 1.
     */
    protected void setOverclockRates() {
        // Captures progress as a fraction before operationLength changes. A zero length gives 0.0
        // instead of dividing by zero.
        double previousProgress = this.operationLength > 0 ? (double) (this.progress & 0xFFFF) / (double) this.operationLength : 0.0D;
        double stackOperationLength = ((double) DEFAULT_OPERATION_LENGTH + this.upgradeSlot.extraProcessTime)
                * 64.0D * this.upgradeSlot.processTimeMultiplier;
        this.operationsPerTick = (int) Math.min(Math.ceil(64.0D / stackOperationLength), Integer.MAX_VALUE);
        this.operationLength = (int) Math.round(stackOperationLength * this.operationsPerTick / 64.0D);
        if (this.operationLength < 1) {
            this.operationLength = 1;
        }
        this.energyConsume = applyModifier(DEFAULT_ENERGY_CONSUME, this.upgradeSlot.extraEnergyDemand, this.upgradeSlot.energyDemandMultiplier);
        int tier = applyModifier(DEFAULT_TIER, this.upgradeSlot.extraTier, 1.0D);
        // The capacity always includes one full operation's worth of energy, operationLength times
        // energyConsume, added with saturation. With no extra storage and a multiplier of 1.0,
        // this gives 2000 + 200*10 = 4000.
        int capacity = applyModifier(DEFAULT_ENERGY_STORAGE,
                InvSlotUpgrade.saturatedAdd(this.upgradeSlot.extraEnergyStorage, InvSlotUpgrade.saturatedMultiply(this.operationLength, this.energyConsume)),
                this.upgradeSlot.energyStorageMultiplier
        );

        // Keep the relative progress when the operation length changes.
        this.progress = (short) (int) Math.floor(previousProgress * this.operationLength + 0.1D);
        // For example, 100 of 200 is 0.5, which becomes floor(0.5*100 + 0.1) = 50 when the length
        // drops to 100. The 0.1 keeps a floating-point value just below an integer from losing a
        // step.
        this.configuredEnergyCapacity = Math.max(0, capacity);
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        // The energy-preserving call is used here, as in shrinkPhysicalCapacity.
        if (Double.compare(buffer.getCapacity(), this.configuredEnergyCapacity) != 0) {
            buffer.setCapacityPreservingEnergy(this.configuredEnergyCapacity);
        }
        // The energy net refresh happens only on an actual tier change, so upgrades that alter
        // other values leave the network untouched.
        if (this.getEnergyComponent().getSinkTier() != tier) {
            this.getEnergyComponent().setSinkTier(tier);
            this.refreshEnergyNet();
        }
    }

    protected void shrinkPhysicalCapacity() {
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        if (Double.compare(buffer.getCapacity(), this.configuredEnergyCapacity) != 0) {
            buffer.setCapacityPreservingEnergy(this.configuredEnergyCapacity);
        }
    }

    /**
     * Fills the buffer from the discharge slot, up to configuredEnergyCapacity. A chargeable item
     * is tried first if its tier, or the machine tier for items that are not Powered, does not
     * exceed the sink tier. If that yields nothing, the slot is checked for a one-shot item with a
     * fixed energy value. Returns whether any energy was added.
     */
    protected boolean dischargeItem() {
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        double demanded = this.configuredEnergyCapacity - buffer.getEnergy();
        if (demanded < 1.0D) {
            return false;
        }

        ItemStack stack = this.inventory.getStackInSlot(DISCHARGE_SLOT);
        if (stack.m_41619_()) {
            return false;
        }

        int machineTier = this.getEnergyComponent().getSinkTier();
        if (getEnergyTier(stack, machineTier) <= machineTier) {
            IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
            if (storage != null && storage.canExtract()) {
                // The shortfall is a double and is clamped to Integer.MAX_VALUE before the
                // int-based extractEnergy call.
                int request = demanded >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) demanded;
                int extracted = storage.extractEnergy(request, false);
                if (extracted > 0) {
                    buffer.addEnergy(extracted);
                    return true;
                }
            }
        }

        // A consumable item is taken as a whole even when the buffer lacks room for all of it. For
        // example, 3500 of 4000 plus 16000 raises the capacity to 19500 until use brings it back
        // down.
        int consumableEnergy = getConsumableEnergyValue(stack);
        if (consumableEnergy <= 0) {
            return false;
        }

        // Temporarily raise the capacity so the whole item's energy fits.
        double targetEnergy = buffer.getEnergy() + consumableEnergy;
        if (targetEnergy > buffer.getCapacity()) {
            buffer.setCapacity(targetEnergy);
        }

        stack.m_41774_(1);
        if (stack.m_41619_()) {
            this.inventory.setStackInSlot(DISCHARGE_SLOT, ItemStack.f_41583_);
        } else {
            this.inventory.setStackInSlot(DISCHARGE_SLOT, stack);
        }
        buffer.addEnergy(consumableEnergy);
        return true;
    }

    /**
     * Fixed energy values for items that are used up, rather than discharged. Zero marks an item
     * that cannot be burned this way; both dischargeItem and the discharge slot's validity check
     * rely on that.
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

    /**
     * Items that are not Powered report the fallback tier. Callers pass the machine's own tier, so
     * such items always pass the tier check.
     */
    protected static int getEnergyTier(ItemStack stack, int fallbackTier) {
        if (stack.m_41720_() instanceof Powered item) {
            return item.getEnergyTier(stack);
        }
        return fallbackTier;
    }

    /**
     * The block state is written only when the ACTIVE property exists and differs, which keeps the
     * machine from causing a block update every tick.
     */
    protected void updateActiveState(boolean active) {
        Level level = this.m_58904_();
        if (level == null) {
            return;
        }
        BlockState state = this.m_58900_();
        if (state.m_61138_(MetalFormerBlock.ACTIVE)
                && state.m_61143_(MetalFormerBlock.ACTIVE) != active) {
            level.m_7731_(this.m_58899_(), state.m_61124_(MetalFormerBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * NORTH is used when the block state has no FACING property.
     */
    protected Direction getFacingDirection() {
        BlockState state = this.m_58900_();
        return state.m_61138_(MetalFormerBlock.FACING) ? state.m_61143_(MetalFormerBlock.FACING) : Direction.NORTH;
    }

    /**
     * Each slot is cleared after its stack is dropped, so a second call drops nothing more.
     */
    public void dropInventory(Level level) {
        for (int i = 0; i < this.inventory.getSlots(); i++) {
            ItemStack stack = this.inventory.getStackInSlot(i);
            if (!stack.m_41619_()) {
                Containers.m_18992_(level, this.m_58899_().m_123341_(), this.m_58899_().m_123342_(), this.m_58899_().m_123343_(), stack);
                this.inventory.setStackInSlot(i, ItemStack.f_41583_);
            }
        }
        for (int i = 0; i < this.upgradeSlot.getSlots(); i++) {
            ItemStack stack = this.upgradeSlot.getStackInSlot(i);
            if (!stack.m_41619_()) {
                Containers.m_18992_(level, this.m_58899_().m_123341_(), this.m_58899_().m_123342_(), this.m_58899_().m_123343_(), stack);
                this.upgradeSlot.setStackInSlot(i, ItemStack.f_41583_);
            }
        }
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("ic2.MetalFormer.gui.name");
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new MetalFormerMu(containerId, playerInventory, this);
    }

    /**
     * The capacity is opened up first, and setOverclockRates then sets it back from the loaded
     * upgrades.
     */
    @Override
    public void m_142466_(CompoundTag tag) {
        this.getEnergyComponent().getBuffer().setCapacity(Integer.MAX_VALUE);
        super.m_142466_(tag);
        // An out-of-range or missing mode value is resolved by Mode.byId.
        this.setMode(tag.m_128451_(MODE_TAG));
        if (tag.m_128425_(INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            this.inventory.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
        }
        if (tag.m_128425_(UPGRADE_INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            this.upgradeSlot.deserializeNBT(tag.m_128469_(UPGRADE_INVENTORY_TAG));
        }
        this.setOverclockRates();
        // Progress is restored after setOverclockRates, because that method rescales progress and
        // would otherwise alter the saved value.
        this.progress = tag.m_128448_(PROGRESS_TAG);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128376_(PROGRESS_TAG, this.progress);
        tag.m_128405_(MODE_TAG, this.mode.getId());
        tag.m_128365_(INVENTORY_TAG, this.inventory.serializeNBT());
        tag.m_128365_(UPGRADE_INVENTORY_TAG, this.upgradeSlot.serializeNBT());
    }

    /**
     * The same item handler is exposed on every side, including a null side.
     */
    @Override
    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        if (capability == ForgeCapabilities.ITEM_HANDLER) {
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
        // Invalidated LazyOptionals cannot be reused, so a fresh one is built around the same
        // handler.
        this.itemCapability = LazyOptional.of(() -> this.automationInventory);
    }

    @Override
    public double getEnergy() {
        return this.getEnergyComponent().getBuffer().getEnergy();
    }

    /**
     * After a successful use, the buffer capacity is pulled back toward configuredEnergyCapacity,
     * so that a temporary raise from a burned item does not last.
     */
    @Override
    public boolean useEnergy(double amount) {
        boolean result = this.getEnergyComponent().getBuffer().useEnergy(amount);
        if (result) {
            this.shrinkPhysicalCapacity();
        }
        return result;
    }

    @Override
    public Set<UpgradableProperty> getUpgradableProperties() {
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
        return false;
    }

    /**
     * Converts the block's FACING through m_122411_. The setFacing method below goes the other way
     * with m_122376_.
     */
    @Override
    public short getFacing() {
        return (short) this.getFacingDirection().m_122411_();
    }

    /**
     * Does nothing until the entity is in a level, or when the block has no FACING property or
     * already faces that way. Otherwise it updates the block with UPDATE_ALL and marks the entity
     * changed.
     */
    @Override
    public void setFacing(short side) {
        Direction direction = Direction.m_122376_(side);
        Level level = this.m_58904_();
        if (level == null) {
            return;
        }
        BlockState state = this.m_58900_();
        if (state.m_61138_(MetalFormerBlock.FACING) && state.m_61143_(MetalFormerBlock.FACING) != direction) {
            level.m_7731_(this.m_58899_(), state.m_61124_(MetalFormerBlock.FACING, direction), Block.UPDATE_ALL);
            this.m_6596_();
        }
    }

    @Override
    public boolean wrenchCanRemove(Player player) {
        return true;
    }

    @Override
    public float getWrenchDropRate() {
        return 0.85F;
    }

    @Override
    public ItemStack getWrenchDrop(Player player) {
        return new ItemStack(IC2Registries.METAL_FORMER_ITEM.get());
    }

    /**
     * Computes (base + extra) * multiplier, rounded, and saturates at Integer.MAX_VALUE. For
     * example, base 10 with extra 0 and multiplier 1.5 gives 15.
     */
    protected static int applyModifier(int base, int extra, double multiplier) {
        double result = Math.round(((double) base + extra) * multiplier);
        return result > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) result;
    }

    /**
     * One pending completion: the result to produce and how many input items it takes.
     */
    protected static class ProcessOperation {
        protected ItemStack result;
        protected int inputCount;

        protected ProcessOperation(ItemStack result, int inputCount) {
            this.result = result;
            this.inputCount = inputCount;
        }
    }

    protected class MetalFormerInventory extends ItemStackHandler {

        protected MetalFormerInventory() {
            super(INVENTORY_SIZE);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            if (slot == INPUT_SLOT) {
                return MetalFormerBE.this.matchesRecipe(stack);
            }
            if (slot == DISCHARGE_SLOT) {
                if (getConsumableEnergyValue(stack) > 0) {
                    return true;
                }
                int tier = MetalFormerBE.this.getEnergyComponent().getSinkTier();
                if (getEnergyTier(stack, tier) > tier) {
                    return false;
                }
                IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
                return storage != null && storage.extractEnergy(Integer.MAX_VALUE, true) > 0;
            }
            return false;
        }

        @Override
        protected void onContentsChanged(int slot) {
            MetalFormerBE.this.m_6596_();
        }
    }

    /**
     * Hides the discharge slot from automation. Insertion works only on exposed slot 0, and
     * extraction only on exposed slot 1.
     */
    protected class MachineItemHandler implements IItemHandler {

        private static final int EXTERNAL_INPUT_SLOT = 0;
        private static final int EXTERNAL_OUTPUT_SLOT = 1;

        @Override
        public int getSlots() {
            return 2;
        }

        @Override
        @NotNull
        public ItemStack getStackInSlot(int slot) {
            return MetalFormerBE.this.inventory.getStackInSlot(this.toInternalSlot(slot));
        }

        @Override
        @NotNull
        public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            if (slot != EXTERNAL_INPUT_SLOT) {
                return stack;
            }
            // Goes through the inventory's insertItem, so MetalFormerInventory.isItemValid still
            // filters what pipes can push into the input.
            return MetalFormerBE.this.inventory.insertItem(INPUT_SLOT, stack, simulate);
        }

        @Override
        @NotNull
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            if (slot == EXTERNAL_OUTPUT_SLOT) {
                return MetalFormerBE.this.inventory.extractItem(this.toInternalSlot(slot), amount, simulate);
            }
            return ItemStack.f_41583_;
        }

        @Override
        public int getSlotLimit(int slot) {
            return MetalFormerBE.this.inventory.getSlotLimit(this.toInternalSlot(slot));
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return slot == EXTERNAL_INPUT_SLOT && MetalFormerBE.this.inventory.isItemValid(INPUT_SLOT, stack);
        }

        // Maps the two exposed slots onto the machine's input and output slots.
        protected int toInternalSlot(int slot) {
            return switch (slot) {
                case EXTERNAL_OUTPUT_SLOT -> OUTPUT_SLOT;
                case EXTERNAL_INPUT_SLOT -> INPUT_SLOT;
                // Indexes that are out of range fall back to the input slot instead of throwing.
                default -> INPUT_SLOT;
            };
        }
    }
}

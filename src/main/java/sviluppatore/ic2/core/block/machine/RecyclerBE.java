/*
 * Block entity for a machine that stores energy, pulls energy from an item in a discharge slot,
 * and spends it on a progress counter while the input slot holds something the recipe set can
 * process. When progress reaches the operation length, it consumes input and may add a result to
 * the output slot, subject to a random check. serverTick drives the flow: dischargeItem,
 * getOutput, operate, upgrade ticks, capacity restore, start/stop events, then the ACTIVE block
 * state. Installed upgrades feed setOverclockRates, which derives timing, energy use, sink tier
 * and buffer capacity. Inventory, upgrades and progress persist in NBT, and automation sees a
 * two-slot view of input and output.
 */
package sviluppatore.ic2.core.block.machine;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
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
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.block.EnergyBE;
import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.block.invslot.InvSlotUpgrade;
import sviluppatore.ic2.core.energy.EnergyAccess;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.Powered;
import sviluppatore.ic2.core.network.IC2Network;
import sviluppatore.ic2.core.recipe.RecyclerRecipes;
import sviluppatore.ic2.core.upgrade.IUpgradableBlock;
import sviluppatore.ic2.core.upgrade.MachineUpgrade;
import sviluppatore.ic2.core.upgrade.UpgradableProperty;

public class RecyclerBE extends EnergyBE
        implements MenuProvider, IWrenchable, IUpgradableBlock {

    /**
     * Internal slot indices of RecyclerInventory; MachineItemHandler exposes only the input and
     * output slots.
     */
    public static final int INPUT_SLOT = 0;
    public static final int DISCHARGE_SLOT = 1;
    public static final int OUTPUT_SLOT = 2;
    public static final int INVENTORY_SIZE = 3;
    public static final int UPGRADE_SLOT_COUNT = 4;

    /**
     * Base values before upgrades; setOverclockRates combines them with the upgrade slot totals.
     */
    public static final int DEFAULT_ENERGY_CONSUME = 1;
    public static final int DEFAULT_OPERATION_LENGTH = 45;
    public static final int DEFAULT_TIER = 1;
    public static final int DEFAULT_ENERGY_STORAGE = 45;

    /**
     * Event ids sent by sendMachineEvent and handed to clientEventHandler through m_7531_.
     */
    public static final int EVENT_START = 0;
    public static final int EVENT_INTERRUPT = 1;
    public static final int EVENT_STOP = 2;

    private static final String INVENTORY_TAG = "inventory";
    private static final String UPGRADE_INVENTORY_TAG = "upgrade";
    private static final String PROGRESS_TAG = "progress";
    private static final ResourceLocation RECIPE_ID = new ResourceLocation("ic2", "recycler/recipes");

    /**
     * Shared by every RecyclerBE instance; when it is set, m_7531_ sends events here instead of to
     * the superclass.
     */
    @Nullable
    protected static BiConsumer<RecyclerBE, Integer> clientEventHandler;

    protected RecyclerInventory inventory = new RecyclerInventory();
    /**
     * Any upgrade change calls onUpgradeChanged, so the derived rates are recomputed at once.
     */
    protected InvSlotUpgrade upgradeSlot = new InvSlotUpgrade(this, UPGRADE_SLOT_COUNT, this::onUpgradeChanged);
    protected IItemHandler automationInventory = new MachineItemHandler();
    /**
     * Item capability handed to neighbours; reviveCaps replaces it because an invalidated
     * LazyOptional stays invalid.
     */
    protected LazyOptional<IItemHandler> itemCapability = LazyOptional.of(() -> automationInventory);

    /**
     * Stored as a short but always read with & 0xFFFF, so it is treated as an unsigned count from
     * 0 to 65535.
     */
    protected short progress;
    protected int energyConsume = DEFAULT_ENERGY_CONSUME;
    protected int operationLength = DEFAULT_OPERATION_LENGTH;
    protected int operationsPerTick = DEFAULT_TIER;
    protected int configuredEnergyCapacity = DEFAULT_ENERGY_STORAGE;

    /**
     * The third superclass argument is passed as 0 unchanged.
     */
    public RecyclerBE(BlockPos pos, BlockState state) {
        super(IC2Registries.RECYCLER_BLOCK_ENTITY.get(), pos, state,
                DEFAULT_ENERGY_STORAGE, DEFAULT_TIER, 0);
        // The buffer only accepts energy from outside; output to neighbours is not offered.
        this.getEnergyComponent().setAccess(EnergyAccess.INPUT);
        // Runs with an empty upgrade slot, which sets defaults such as a configured capacity of 90
        // (45 base plus 45 × 1 energy per operation).
        this.setOverclockRates();
    }

    public static void setClientEventHandler(@Nullable BiConsumer<RecyclerBE, Integer> handler) {
        clientEventHandler = handler;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Recomputes rates after the world is available, since upgrades may have been loaded after
        // construction.
        this.setOverclockRates();
    }

    public void serverTick() {
        // Discharging first lets energy taken from the item this tick count toward the energy
        // check below.
        this.dischargeItem();

        var output = this.getOutput();
        boolean wasActive = this.isActiveState();
        boolean active = false;
        boolean changed = false;

        var buffer = this.getEnergyComponent().getBuffer();

        // When energy runs short but an output is still possible, progress is kept rather than
        // reset, so work resumes where it stopped.
        if (output != null && buffer.getEnergy() >= this.energyConsume) {
            active = true;
            this.progress++;
            this.useEnergy(this.energyConsume);
            changed = true;

            // With the default length of 45 and 1 energy per tick, an operation completes on the
            // 45th powered tick.
            if ((this.progress & 0xFFFF) >= this.operationLength) {
                this.operate(output);
                this.progress = 0;
            }
        } else if (output == null && this.progress != 0) {
            this.progress = 0;
            changed = true;
        }

        for (int slot = 0; slot < this.upgradeSlot.getSlots(); slot++) {
            ItemStack stack = this.upgradeSlot.getStackInSlot(slot);

            // An upgrade's onTick returning true marks the block entity as changed even when no
            // processing happened.
            if (!stack.m_41619_() && stack.m_41720_() instanceof MachineUpgrade upgrade
                    && upgrade.onTick(stack, this)) {
                changed = true;
            }
        }

        // Puts back the configured capacity in case dischargeItem raised it to fit a consumable
        // item's full value.
        this.shrinkPhysicalCapacity();

        // START fires on the inactive-to-active edge. On the opposite edge, STOP means nothing is
        // processable, while INTERRUPT means an output exists but energy was missing.
        if (!wasActive && active) {
            this.sendMachineEvent(EVENT_START);
        } else if (wasActive && !active) {
            this.sendMachineEvent(output == null ? EVENT_STOP : EVENT_INTERRUPT);
        }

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

    /**
     * Unsigned view of progress, for menus and screens.
     */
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

    /**
     * Runs up to operationsPerTick operations on one completion, calling getOutput again after
     * each one. The loop ends early once the input runs out or the output cannot take more.
     */
    protected void operate(ProcessOperation output) {
        var current = output;
        var level = this.m_58904_();

        // Without a level there is no random source, so nothing is consumed.
        if (level == null) {
            return;
        }

        for (int operation = 0; operation < this.operationsPerTick && current != null; operation++,
                current = this.getOutput()) {
            // The result list starts empty for inputs the recipe set does not allow. Upgrades may
            // still add to or change it in onProcessEnd.
            List<ItemStack> processResult = new ArrayList<>();

            if (current.allowed) {
                processResult.add(current.result.m_41777_());
            }

            for (int slot = 0; slot < this.upgradeSlot.getSlots(); slot++) {
                ItemStack stack = this.upgradeSlot.getStackInSlot(slot);

                if (!stack.m_41619_() && stack.m_41720_() instanceof MachineUpgrade upgrade) {
                    upgrade.onProcessEnd(stack, this, processResult);
                }
            }

            // One input item is always consumed, even if the random check below adds nothing.
            this.inventory.extractItem(INPUT_SLOT, 1, false);

            // Outputs are added only when the roll against current.chanceDenominator returns zero;
            // with a denominator of 1 that always happens.
            if (level.m_213780_().m_188503_(current.chanceDenominator) == 0) {
                for (var stack : processResult) {
                    this.addOutput(stack);
                }
            }
        }
    }

    @Nullable
    protected ProcessOperation getOutput() {
        ItemStack input = this.inventory.getStackInSlot(INPUT_SLOT);

        if (input.m_41619_() || input.m_41720_() instanceof MachineUpgrade) {
            return null;
        }

        // The recipe set is looked up again on every call rather than cached.
        RecyclerRecipes recipe = this.findRecipeSet();

        if (recipe == null) {
            return null;
        }

        boolean allowed = recipe.isAllowed(input);
        ItemStack result = recipe.getResult();

        if (allowed && !this.canAddOutput(result)) {
            return null;
        }

        return new ProcessOperation(result, recipe.getChanceDenominator(), allowed);
    }

    @Nullable
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected RecyclerRecipes findRecipeSet() {
        var level = this.m_58904_();

        if (level == null) {
            return null;
        }

        for (RecyclerRecipes recipe : (List<RecyclerRecipes>) level.m_7465_()
                .m_44013_((RecipeType) IC2Registries.RECYCLER_RECIPE_SET_TYPE.get())) {
            if (RECIPE_ID.equals(recipe.m_6423_())) {
                return recipe;
            }
        }

        return null;
    }

    /**
     * Does not call isAllowed, so any non-empty, non-upgrade item passes once a recipe set exists.
     */
    protected boolean matchesRecipe(ItemStack stack) {
        return !stack.m_41619_() && !(stack.m_41720_() instanceof MachineUpgrade) && this.findRecipeSet() != null;
    }

    /**
     * Checks that the whole stack fits. For example, 60 matching items plus a result of 5 fails
     * against a limit of 64, because 65 > 64.
     */
    protected boolean canAddOutput(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }

        ItemStack existing = this.inventory.getStackInSlot(OUTPUT_SLOT);
        // The limit is the smaller of the slot limit and the incoming stack's m_41741_ value.
        int limit = Math.min(this.inventory.getSlotLimit(OUTPUT_SLOT), stack.m_41741_());

        if (existing.m_41619_()) {
            return stack.m_41613_() <= limit;
        } else {
            return ItemStack.m_150942_(existing, stack)
                    && existing.m_41613_() + stack.m_41613_() <= Math.min(limit, existing.m_41741_());
        }
    }

    /**
     * Inserts as much as fits and drops the rest. For example, with 62 matching items and a limit
     * of 64, a stack of 5 adds 2 and the other 3 are lost. A non-matching existing stack blocks
     * insertion entirely.
     */
    protected void addOutput(ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }

        ItemStack existing = this.inventory.getStackInSlot(OUTPUT_SLOT);
        int limit = Math.min(this.inventory.getSlotLimit(OUTPUT_SLOT), stack.m_41741_());

        if (existing.m_41619_()) {
            // The stack is copied so the caller's stack, such as the recipe result, is not changed
            // by the count adjustment.
            ItemStack inserted = stack.m_41777_();
            inserted.m_41764_(Math.min(stack.m_41613_(), limit));
            this.inventory.setStackInSlot(OUTPUT_SLOT, inserted);
        } else if (ItemStack.m_150942_(existing, stack)) {
            int space = Math.min(limit, existing.m_41741_()) - existing.m_41613_();

            if (space <= 0) {
                return;
            }

            existing.m_41769_(Math.min(space, stack.m_41613_()));
            // Setting the slot again after changing the stack in place makes the handler run
            // onContentsChanged.
            this.inventory.setStackInSlot(OUTPUT_SLOT, existing);
        }
    }

    protected void onUpgradeChanged() {
        this.setOverclockRates();
        this.m_6596_();
    }

    protected void setOverclockRates() {
        // Progress is saved as a fraction first, so that an operation already underway keeps its
        // relative completion under the new length.
        double previousProgress = this.operationLength > 0
                ? (double) (this.progress & 0xFFFF) / this.operationLength
                : 0.0;
        // Time to process 64 items: with no extra time and multiplier 1.0 it is 45 × 64 = 2880,
        // giving operationsPerTick = ceil(64/2880) = 1 and operationLength = round(2880/64) = 45.
        double stackOperationLength = (DEFAULT_OPERATION_LENGTH + this.upgradeSlot.extraProcessTime)
                * 64.0 * this.upgradeSlot.processTimeMultiplier;

        // Fast upgrades batch operations: with multiplier 0.01 the stack time is 28.8, so
        // ceil(64/28.8) = 3 operations per completion, and the length is round(28.8 × 3 / 64) = 1.
        this.operationsPerTick = (int) Math.min(
                Math.ceil(64.0 / stackOperationLength),
                Integer.MAX_VALUE
        );
        this.operationLength = (int) Math.round(
                stackOperationLength * this.operationsPerTick / 64.0
        );

        // A length of zero would complete on every tick without meaning, so it is kept at one tick
        // or more.
        if (this.operationLength < 1) {
            this.operationLength = 1;
        }

        this.energyConsume = applyModifier(
                DEFAULT_ENERGY_CONSUME,
                this.upgradeSlot.extraEnergyDemand,
                this.upgradeSlot.energyDemandMultiplier
        );

        int tier = applyModifier(DEFAULT_TIER, this.upgradeSlot.extraTier, 1.0);
        // Capacity covers the extra storage plus one full operation's energy (length ×
        // consumption), then applies the storage multiplier. With defaults that is round((45 + 45)
        // × 1.0) = 90.
        int capacity = applyModifier(
                DEFAULT_ENERGY_STORAGE,
                InvSlotUpgrade.saturatedAdd(
                        this.upgradeSlot.extraEnergyStorage,
                        InvSlotUpgrade.saturatedMultiply(this.operationLength, this.energyConsume)
                ),
                this.upgradeSlot.energyStorageMultiplier
        );

        // The 0.1 absorbs floating-point error. For example, 20/45 of progress rescaled to a
        // length of 90 gives floor(40.0 + 0.1) = 40, and rescaled to a length of 1 gives 0.
        this.progress = (short) (int) Math.floor(previousProgress * this.operationLength + 0.1);
        // Negative results from a multiplier or extra below zero are clamped so the buffer never
        // gets a negative capacity.
        this.configuredEnergyCapacity = Math.max(0, capacity);

        var buffer = this.getEnergyComponent().getBuffer();

        if (Double.compare(buffer.getCapacity(), this.configuredEnergyCapacity) != 0) {
            buffer.setCapacityPreservingEnergy(this.configuredEnergyCapacity);
        }

        // The energy net is refreshed only when the tier actually changes, since neighbours must
        // see the new sink tier.
        if (this.getEnergyComponent().getSinkTier() != tier) {
            this.getEnergyComponent().setSinkTier(tier);
            this.refreshEnergyNet();
        }
    }

    /**
     * Called every tick and after energy use, so a capacity raised by dischargeItem returns to the
     * configured value.
     */
    protected void shrinkPhysicalCapacity() {
        var buffer = this.getEnergyComponent().getBuffer();

        if (Double.compare(buffer.getCapacity(), this.configuredEnergyCapacity) != 0) {
            buffer.setCapacityPreservingEnergy(this.configuredEnergyCapacity);
        }
    }

    /**
     * Returns true when energy was taken from the item. Rechargeable items are tried first,
     * through the energy capability; consumable items are tried only if that yields nothing.
     */
    protected boolean dischargeItem() {
        var buffer = this.getEnergyComponent().getBuffer();
        double demanded = this.configuredEnergyCapacity - buffer.getEnergy();

        // Stops when less than one unit of room is left, for example 89.5 stored of 90.
        if (demanded < 1.0) {
            return false;
        }

        ItemStack stack = this.inventory.getStackInSlot(DISCHARGE_SLOT);

        if (stack.m_41619_()) {
            return false;
        }

        int machineTier = this.getEnergyComponent().getSinkTier();

        // Items without a Powered tier use the machine's own tier, so they always pass this check.
        if (getEnergyTier(stack, machineTier) <= machineTier) {
            var storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);

            if (storage != null && storage.canExtract()) {
                // The request is clamped so a very large double demand does not overflow the int
                // cast.
                int request = demanded >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) demanded;
                int extracted = storage.extractEnergy(request, false);

                if (extracted > 0) {
                    buffer.addEnergy(extracted);
                    return true;
                }
            }
        }

        // A consumable item is used up whole even when its value exceeds the free room. That is
        // why capacity is raised below rather than the item being refused.
        int consumableEnergy = getConsumableEnergyValue(stack);

        if (consumableEnergy <= 0) {
            return false;
        }

        double targetEnergy = buffer.getEnergy() + consumableEnergy;

        // Temporarily raise the capacity so the whole item value fits; shrunk again later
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
     * Fixed energy values for three single-use items; any other item returns 0 and is not treated
     * as consumable.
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
     * Uses the Powered item's own tier when the item has one, and otherwise the fallback, so
     * non-Powered items never exceed the machine tier.
     */
    protected static int getEnergyTier(ItemStack stack, int fallbackTier) {
        if (stack.m_41720_() instanceof Powered item) {
            return item.getEnergyTier(stack);
        }

        return fallbackTier;
    }

    protected void updateActiveState(boolean active) {
        var level = this.m_58904_();

        if (level == null) {
            return;
        }

        var state = this.m_58900_();

        // States without the ACTIVE property are left unchanged, and the world is only written to
        // when the value differs, which avoids a block update every tick.
        if (state.m_61138_(RecyclerBlock.ACTIVE)
                && state.m_61143_(RecyclerBlock.ACTIVE) != active) {
            level.m_7731_(this.m_58899_(), state.m_61124_(RecyclerBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
        }
    }

    protected boolean isActiveState() {
        var state = this.m_58900_();

        // A block state without ACTIVE counts as inactive, so a machine in that state never sends
        // STOP or INTERRUPT.
        return state.m_61138_(RecyclerBlock.ACTIVE)
                && state.m_61143_(RecyclerBlock.ACTIVE);
    }

    protected void sendMachineEvent(int event) {
        var level = this.m_58904_();

        // Events go out only where f_46443_ is false; m_7531_ handles them where it is true.
        if (level != null && !level.f_46443_) {
            IC2Network.sendBlockEntityEvent(level, this.m_58899_(), event, 0);
        }
    }

    protected Direction getFacingDirection() {
        var state = this.m_58900_();

        // Falls back to NORTH when the state has no FACING property.
        return state.m_61138_(RecyclerBlock.FACING)
                ? state.m_61143_(RecyclerBlock.FACING)
                : Direction.NORTH;
    }

    /**
     * Spills the machine slots and then the upgrade slots at the block position. Each slot is
     * emptied after spilling, so calling this twice drops nothing twice.
     */
    public void dropInventory(Level level) {
        for (int slot = 0; slot < this.inventory.getSlots(); slot++) {
            ItemStack stack = this.inventory.getStackInSlot(slot);

            if (!stack.m_41619_()) {
                Containers.m_18992_(
                        level,
                        this.m_58899_().m_123341_(),
                        this.m_58899_().m_123342_(),
                        this.m_58899_().m_123343_(),
                        stack
                );
                this.inventory.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }

        for (int slot = 0; slot < this.upgradeSlot.getSlots(); slot++) {
            ItemStack stack = this.upgradeSlot.getStackInSlot(slot);

            if (!stack.m_41619_()) {
                Containers.m_18992_(
                        level,
                        this.m_58899_().m_123341_(),
                        this.m_58899_().m_123342_(),
                        this.m_58899_().m_123343_(),
                        stack
                );
                this.upgradeSlot.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("ic2.Recycler.gui.name");
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new RecyclerMu(containerId, playerInventory, this);
    }

    /**
     * Loads energy, inventory and upgrades, then derives rates, then restores progress.
     */
    @Override
    public void m_142466_(CompoundTag tag) {
        // Allow any stored energy to load before the upgrade-based capacity is applied
        this.getEnergyComponent().getBuffer().setCapacity(Integer.MAX_VALUE);
        // Raising the capacity first keeps the superclass load from clipping stored energy to an
        // older, smaller capacity. setOverclockRates below then applies the upgraded value.
        super.m_142466_(tag);

        if (tag.m_128425_(INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            this.inventory.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
        }

        if (tag.m_128425_(UPGRADE_INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            this.upgradeSlot.deserializeNBT(tag.m_128469_(UPGRADE_INVENTORY_TAG));
        }

        // Rates must be derived after the upgrades load. Progress is read afterwards, because
        // setOverclockRates rescales whatever progress it finds.
        this.setOverclockRates();
        this.progress = tag.m_128448_(PROGRESS_TAG);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);

        // Saves the raw short; m_142466_ reads it back with the same width.
        tag.m_128376_(PROGRESS_TAG, this.progress);
        tag.m_128365_(INVENTORY_TAG, this.inventory.serializeNBT());
        tag.m_128365_(UPGRADE_INVENTORY_TAG, this.upgradeSlot.serializeNBT());
    }

    @Override
    public boolean m_7531_(int id, int type) {
        var level = this.m_58904_();

        // Returns true after handing the event to the client handler. Otherwise the superclass
        // decides, including on the server side.
        if (level != null && level.f_46443_ && clientEventHandler != null) {
            clientEventHandler.accept(this, id);
            return true;
        }

        return super.m_7531_(id, type);
    }

    @Override
    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        // The side is ignored, so every face exposes the same two-slot automation view.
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
        // Builds a fresh LazyOptional over the same handler, because the one invalidated in
        // invalidateCaps cannot be reused.
        this.itemCapability = LazyOptional.of(() -> this.automationInventory);
    }

    @Override
    public double getEnergy() {
        return this.getEnergyComponent().getBuffer().getEnergy();
    }

    @Override
    public boolean useEnergy(double amount) {
        // After a successful use the capacity is reapplied, so energy from a consumable item that
        // went beyond the configured capacity does not stay available as extra room.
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

    @Override
    public short getFacing() {
        return (short) this.getFacingDirection().m_122411_();
    }

    @Override
    public void setFacing(short side) {
        Direction direction = Direction.m_122376_(side);
        Level level = this.m_58904_();

        if (level == null) {
            return;
        }

        BlockState state = this.m_58900_();

        // Writes only when FACING exists and differs, then marks the block entity changed.
        if (state.m_61138_(RecyclerBlock.FACING)
                && state.m_61143_(RecyclerBlock.FACING) != direction) {
            level.m_7731_(
                    this.m_58899_(),
                    state.m_61124_(RecyclerBlock.FACING, direction),
                    3
            );
            this.m_6596_();
        }
    }

    @Override
    public boolean wrenchCanRemove(Player player) {
        return true;
    }

    @Override
    public float getWrenchDropRate() {
        // Fraction used by the wrench removal logic; the dropped item is always a new recycler
        // item with no stored contents.
        return 0.85F;
    }

    @Override
    public ItemStack getWrenchDrop(Player player) {
        return new ItemStack(IC2Registries.RECYCLER_ITEM.get());
    }

    /**
     * Computes round((base + extra) × multiplier) and clamps at Integer.MAX_VALUE. For example,
     * base 1, extra 0 and multiplier 1.6 give round(1.6) = 2. There is no lower clamp, so callers
     * must handle negative results.
     */
    protected static int applyModifier(int base, int extra, double multiplier) {
        double result = Math.round(((double) base + extra) * multiplier);
        return result > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) result;
    }

    /**
     * Result of getOutput for one operation: the recipe result, the denominator for the random
     * roll, and whether the input is allowed to produce the result.
     */
    protected static class ProcessOperation {

        protected ItemStack result;
        protected int chanceDenominator;
        protected boolean allowed;

        protected ProcessOperation(ItemStack result, int chanceDenominator, boolean allowed) {
            this.result = result;
            this.chanceDenominator = chanceDenominator;
            this.allowed = allowed;
        }

    }

    /**
     * Three-slot backing inventory. Insertion rules apply to the handler's insert path, while the
     * machine writes to the output and discharge slots directly through setStackInSlot.
     */
    protected class RecyclerInventory extends ItemStackHandler {

        protected RecyclerInventory() {
            super(INVENTORY_SIZE);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            if (slot == INPUT_SLOT) {
                // The input accepts whatever matchesRecipe accepts, including items that isAllowed
                // later rejects.
                return RecyclerBE.this.matchesRecipe(stack);
            }

            if (slot == DISCHARGE_SLOT) {
                // Consumable items are accepted without checking tier or energy capability.
                if (getConsumableEnergyValue(stack) > 0) {
                    return true;
                }

                int tier = RecyclerBE.this.getEnergyComponent().getSinkTier();

                if (getEnergyTier(stack, tier) > tier) {
                    return false;
                }

                var storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
                // A simulated extraction of up to Integer.MAX_VALUE confirms the item currently
                // holds energy it will give up; empty or receive-only items are rejected.
                return storage != null && storage.extractEnergy(Integer.MAX_VALUE, true) > 0;
            }

            // The output slot, and any other index, rejects insertion, so items can only reach it
            // through addOutput.
            return false;
        }

        @Override
        protected void onContentsChanged(int slot) {
            RecyclerBE.this.m_6596_();
        }

    }

    /**
     * Automation view with two slots: index 0 is insert-only and reaches the input, and index 1 is
     * extract-only and reaches the output.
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
            return RecyclerBE.this.inventory.getStackInSlot(this.toInternalSlot(slot));
        }

        @Override
        @NotNull
        public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            // Inserting into the output view slot is refused by returning the whole stack.
            if (slot != EXTERNAL_INPUT_SLOT) {
                return stack;
            }

            return RecyclerBE.this.inventory.insertItem(INPUT_SLOT, stack, simulate);
        }

        @Override
        @NotNull
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Only the output can be pulled from; extracting from the input view slot returns an
            // empty stack.
            if (slot == EXTERNAL_OUTPUT_SLOT) {
                return RecyclerBE.this.inventory.extractItem(this.toInternalSlot(slot), amount, simulate);
            }

            return ItemStack.f_41583_;
        }

        @Override
        public int getSlotLimit(int slot) {
            return RecyclerBE.this.inventory.getSlotLimit(this.toInternalSlot(slot));
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return slot == EXTERNAL_INPUT_SLOT
                    && RecyclerBE.this.inventory.isItemValid(INPUT_SLOT, stack);
        }

        // Maps the two automation slots onto the internal input and output slots
        protected int toInternalSlot(int slot) {
            // Indices other than 0 and 1 fall back to the input slot, so out-of-range reads show
            // the input stack rather than throwing.
            return switch (slot) {
                case EXTERNAL_INPUT_SLOT -> INPUT_SLOT;
                case EXTERNAL_OUTPUT_SLOT -> OUTPUT_SLOT;
                default -> INPUT_SLOT;
            };
        }

    }

}

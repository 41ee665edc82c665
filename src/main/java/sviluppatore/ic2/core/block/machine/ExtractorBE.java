/*
 * Runs an energy-powered item processing machine. Each server tick it first tops up its energy
 * buffer from the discharge slot. It then looks up a recipe entry for the input slot in the
 * machine recipe sets whose id equals RECIPE_ID, and advances progress while energy lasts, filling
 * the output slot when progress reaches the operation length. Installed upgrades set the operation
 * length, operations per tick, energy use, sink tier and buffer capacity through
 * setOverclockRates, which reruns at construction, on load, on upgrade change and after reading
 * saved data. Automation sees a two-slot view that only inserts into the input and only extracts
 * from the output, while start, interrupt and stop transitions are sent to clients as block entity
 * events.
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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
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
import sviluppatore.ic2.core.block.invslot.InvSlotUpgrade;
import sviluppatore.ic2.core.energy.EnergyAccess;
import sviluppatore.ic2.core.energy.EnergyBuffer;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.Powered;
import sviluppatore.ic2.core.network.IC2Network;
import sviluppatore.ic2.core.recipe.MachineRecipes;
import sviluppatore.ic2.core.upgrade.IUpgradableBlock;
import sviluppatore.ic2.core.upgrade.MachineUpgrade;
import sviluppatore.ic2.core.upgrade.UpgradableProperty;

public class ExtractorBE extends EnergyBE implements MenuProvider, IWrenchable, IUpgradableBlock {

    public static final int INPUT_SLOT = 0;
    public static final int DISCHARGE_SLOT = 1;
    public static final int OUTPUT_SLOT = 2;
    public static final int INVENTORY_SIZE = 3;
    public static final int UPGRADE_SLOT_COUNT = 4;
    public static final int DEFAULT_ENERGY_CONSUME = 2;
    public static final int DEFAULT_OPERATION_LENGTH = 300;
    public static final int DEFAULT_TIER = 1;
    public static final int DEFAULT_ENERGY_STORAGE = 600;
    /**
     * Event codes passed to sendMachineEvent and handed to the client handler: START when the
     * machine turns active, INTERRUPT when it stops with a recipe still available (energy ran
     * short), STOP when no output remains.
     */
    public static final int EVENT_START = 0;
    public static final int EVENT_INTERRUPT = 1;
    public static final int EVENT_STOP = 2;
    private static final String INVENTORY_TAG = "inventory";
    private static final String UPGRADE_INVENTORY_TAG = "upgrade";
    private static final String PROGRESS_TAG = "progress";
    /**
     * Compared against each machine recipe set's id, so only sets carrying this id are used by
     * findRecipeEntry and matchesRecipe.
     */
    private static final ResourceLocation RECIPE_ID = new ResourceLocation("ic2", "extractor/recipes");

    /**
     * Static, so one handler serves every instance; it is only invoked on the client side from the
     * event method below, and when null those events fall through to the superclass.
     */
    @Nullable
    protected static BiConsumer<ExtractorBE, Integer> clientEventHandler;

    protected ExtractorInventory inventory = new ExtractorInventory();
    protected InvSlotUpgrade upgradeSlot = new InvSlotUpgrade(this, UPGRADE_SLOT_COUNT, this::onUpgradeChanged);
    /**
     * External two-slot view of the three-slot inventory; the capability wrapping it is recreated
     * in reviveCaps.
     */
    protected IItemHandler automationInventory = new MachineItemHandler();
    protected LazyOptional<IItemHandler> itemCapability = LazyOptional.of(() -> this.automationInventory);
    /**
     * Stored as a short but always read through a 0xFFFF mask, so it acts as an unsigned value
     * from 0 to 65535.
     */
    protected short progress;
    protected int energyConsume = DEFAULT_ENERGY_CONSUME;
    protected int operationLength = DEFAULT_OPERATION_LENGTH;
    protected int operationsPerTick = 1;
    /**
     * Capacity the buffer is returned to after consumable fuel has raised it; recomputed from
     * upgrades in setOverclockRates.
     */
    protected int configuredEnergyCapacity = DEFAULT_ENERGY_STORAGE;

    public ExtractorBE(BlockPos pos, BlockState state) {
        // Starts with the default storage of 600 and sink tier 1; setOverclockRates replaces both
        // with upgrade-adjusted values.
        super((BlockEntityType<?>) IC2Registries.EXTRACTOR_BLOCK_ENTITY.get(), pos, state, DEFAULT_ENERGY_STORAGE, DEFAULT_TIER, 0);
        this.getEnergyComponent().setAccess(EnergyAccess.INPUT);
        // Derives rates from the upgrade slot at once so the fields match it before the first
        // tick.
        this.setOverclockRates();
    }

    public static void setClientEventHandler(@Nullable BiConsumer<ExtractorBE, Integer> handler) {
        clientEventHandler = handler;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Recomputed on load so the buffer capacity and sink tier reflect the upgrades present
        // when the block entity joins the level.
        this.setOverclockRates();
    }

    public void serverTick() {
        // Discharging runs first so energy gained this tick can already pay for this tick's
        // progress step.
        this.dischargeItem();

        ExtractorBE.ProcessOperation output = this.getOutput();
        boolean wasActive = this.isActiveState();
        boolean active = false;
        boolean changed = false;
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();

        // Each powered tick costs energyConsume and adds one progress; with the default 2 per tick
        // and length 300, one operation costs 600 energy.
        if (output != null && buffer.getEnergy() >= (double) this.energyConsume) {
            active = true;
            ++this.progress;
            this.useEnergy(this.energyConsume);
            changed = true;

            // The masked compare treats progress as unsigned; operate may then run several
            // operations in this one tick.
            if ((this.progress & 65535) >= this.operationLength) {
                this.operate(output);
                this.progress = 0;
            }
        } else if (output == null && this.progress != 0) {
            this.progress = 0;
            changed = true;
        }

        // Each upgrade's onTick may change machine state; any true result makes the tick mark the
        // block entity changed.
        for (int i = 0; i < this.upgradeSlot.getSlots(); ++i) {
            ItemStack stack = this.upgradeSlot.getStackInSlot(i);
            if (!stack.m_41619_() && stack.m_41720_() instanceof MachineUpgrade upgrade && upgrade.onTick(stack, this)) {
                changed = true;
            }
        }

        // Brings the buffer capacity back to the configured value after discharging may have
        // raised it for fuel.
        this.shrinkPhysicalCapacity();

        // wasActive was read from the block state before updateActiveState, so events fire only on
        // real transitions, not every tick.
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
     * Masked so a progress above 32767 is not reported as negative.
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
     * Runs up to operationsPerTick operations, calling getOutput again after each so the loop
     * stops once the input runs out or the output slot can no longer take the result. The result
     * is copied so upgrades may edit the list without touching the recipe's own stack.
     */
    protected void operate(ExtractorBE.ProcessOperation output) {
        ExtractorBE.ProcessOperation current = output;

        for (int i = 0; i < this.operationsPerTick && current != null; ++i) {
            List<ItemStack> processResult = new ArrayList<>();
            processResult.add(current.result.m_41777_());

            for (int j = 0; j < this.upgradeSlot.getSlots(); ++j) {
                ItemStack stack = this.upgradeSlot.getStackInSlot(j);
                if (!stack.m_41619_() && stack.m_41720_() instanceof MachineUpgrade upgrade) {
                    // Upgrades see the result list before the input is consumed and may change or
                    // add stacks in it.
                    upgrade.onProcessEnd(stack, this, processResult);
                }
            }

            // Input is removed only after upgrades have run, taking the entry's inputCount from
            // slot 0.
            this.inventory.extractItem(0, current.inputCount, false);

            for (ItemStack stack : processResult) {
                this.addOutput(stack);
            }

            current = this.getOutput();
        }
    }

    /**
     * Returns null when there is no level, no usable input, no recipe entry for it, or the entry's
     * result would not fit the output slot.
     */
    @Nullable
    protected ExtractorBE.ProcessOperation getOutput() {
        Level level = this.m_58904_();
        if (level == null) {
            return null;
        } else {
            ItemStack input = this.inventory.getStackInSlot(0);
            if (input.m_41619_()) {
                return null;
            } else {
                MachineRecipes.Entry entry = this.findRecipeEntry(input);
                if (entry == null) {
                    return null;
                } else {
                    ItemStack result = entry.getResult();
                    // The result is passed on without copying; operate makes the copy before
                    // handing it out.
                    return this.canAddOutput(result) ? new ExtractorBE.ProcessOperation(result, entry.getInputCount()) : null;
                }
            }
        }
    }

    /**
     * The first recipe set whose id matches decides: its findEntry result is returned even when
     * null, and later sets are not searched.
     */
    @Nullable
    protected MachineRecipes.Entry findRecipeEntry(ItemStack stack) {
        Level level = this.m_58904_();
        if (level != null && !stack.m_41619_()) {
            for (MachineRecipes recipe : level.m_7465_().m_44013_(IC2Registries.MACHINE_RECIPE_SET_TYPE.get())) {
                if (RECIPE_ID.equals(recipe.m_6423_())) {
                    return recipe.findEntry(stack);
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Unlike findRecipeEntry, keeps searching further sets with the same id when one does not
     * accept the stack.
     */
    protected boolean matchesRecipe(ItemStack stack) {
        Level level = this.m_58904_();
        if (level != null && !stack.m_41619_()) {
            for (MachineRecipes recipe : level.m_7465_().m_44013_(IC2Registries.MACHINE_RECIPE_SET_TYPE.get())) {
                if (RECIPE_ID.equals(recipe.m_6423_()) && recipe.accepts(stack)) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * The limit is the smaller of the slot limit and the result's own maximum. Example with limit
     * 64: an existing 60 plus a result of 4 fits, a result of 5 does not; a differing existing
     * stack never fits.
     */
    protected boolean canAddOutput(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        } else {
            ItemStack existing = this.inventory.getStackInSlot(2);
            int limit = Math.min(this.inventory.getSlotLimit(2), stack.m_41741_());
            if (existing.m_41619_()) {
                return stack.m_41613_() <= limit;
            } else {
                return ItemStack.m_150942_(existing, stack) && existing.m_41613_() + stack.m_41613_() <= Math.min(limit, existing.m_41741_());
            }
        }
    }

    /**
     * Mirrors canAddOutput but clamps instead of refusing. Example: existing 62, limit 64, stack
     * of 4 gives space 2, so the slot grows by 2 and the other 2 are not stored; a non-matching
     * existing stack leaves the slot unchanged.
     */
    protected void addOutput(ItemStack stack) {
        if (!stack.m_41619_()) {
            ItemStack existing = this.inventory.getStackInSlot(2);
            int limit = Math.min(this.inventory.getSlotLimit(2), stack.m_41741_());
            if (existing.m_41619_()) {
                ItemStack inserted = stack.m_41777_();
                inserted.m_41764_(Math.min(stack.m_41613_(), limit));
                // Setting the slot directly bypasses isItemValid, which rejects any insert into
                // slot 2.
                this.inventory.setStackInSlot(2, inserted);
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
            this.inventory.setStackInSlot(2, existing);
        }
    }

    /**
     * Upgrade edits change rates, so they are recomputed before the block entity is marked
     * changed.
     */
    protected void onUpgradeChanged() {
        this.setOverclockRates();
        this.m_6596_();
    }

    /**
     * Computes the time for a 64-item stack and spreads it over operations. With no extra time and
     * a multiplier of 1: stack time 19200, operationsPerTick ceil(64/19200) = 1, operationLength
     * round(19200/64) = 300. With a multiplier of 0.001: stack time 19.2, operationsPerTick
     * ceil(3.33) = 4, operationLength round(19.2*4/64) = 1.
     */
    protected void setOverclockRates() {
        // Saved as a fraction of the old length so progress keeps its share after a rate change; a
        // zero length gives 0.
        double previousProgress = this.operationLength > 0 ? (double) (this.progress & 65535) / this.operationLength : 0.0;
        double stackOperationLength = ((double) DEFAULT_OPERATION_LENGTH + this.upgradeSlot.extraProcessTime) * 64.0 * this.upgradeSlot.processTimeMultiplier;
        // Capped at the int maximum before the cast so a tiny stack time cannot overflow the
        // count.
        this.operationsPerTick = (int) Math.min(Math.ceil(64.0 / stackOperationLength), 2.147483647E9);
        this.operationLength = (int) Math.round(stackOperationLength * this.operationsPerTick / 64.0);
        // At least one tick per operation, so a very fast setup cannot yield a zero length.
        if (this.operationLength < 1) {
            this.operationLength = 1;
        }

        // Energy per tick is round((2 + extra) * multiplier).
        this.energyConsume = applyModifier(DEFAULT_ENERGY_CONSUME, this.upgradeSlot.extraEnergyDemand, this.upgradeSlot.energyDemandMultiplier);
        // Tier is 1 plus the upgrades' extra tier, with no multiplier.
        int tier = applyModifier(DEFAULT_TIER, this.upgradeSlot.extraTier, 1.0);
        // Capacity covers one full operation on top of the base 600 and extra storage, all times
        // the storage multiplier; with no extras and a multiplier of 1 that is 600 + 300 * 2 =
        // 1200.
        int capacity = applyModifier(
            DEFAULT_ENERGY_STORAGE,
            InvSlotUpgrade.saturatedAdd(this.upgradeSlot.extraEnergyStorage, InvSlotUpgrade.saturatedMultiply(this.operationLength, this.energyConsume)),
            this.upgradeSlot.energyStorageMultiplier
        );
        // Rescales progress against the new length; the +0.1 stops a fraction such as 0.3333 times
        // 300 from flooring 99.99 down to 99.
        this.progress = (short) (int) Math.floor(previousProgress * this.operationLength + 0.1);
        // Clamped so a negative computed capacity becomes zero.
        this.configuredEnergyCapacity = Math.max(0, capacity);
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        if (Double.compare(buffer.getCapacity(), (double) this.configuredEnergyCapacity) != 0) {
            buffer.setCapacityPreservingEnergy((double) this.configuredEnergyCapacity);
        }

        // A tier change needs the energy net refreshed so connected sources see the new sink tier.
        if (this.getEnergyComponent().getSinkTier() != tier) {
            this.getEnergyComponent().setSinkTier(tier);
            this.refreshEnergyNet();
        }
    }

    /**
     * Only touches the buffer when its capacity differs from the configured one, keeping stored
     * energy while resizing.
     */
    protected void shrinkPhysicalCapacity() {
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        if (Double.compare(buffer.getCapacity(), (double) this.configuredEnergyCapacity) != 0) {
            buffer.setCapacityPreservingEnergy((double) this.configuredEnergyCapacity);
        }
    }

    /**
     * Fills the gap between configured capacity and stored energy. A chargeable item at or below
     * the machine tier is drained first; if that yields nothing, a consumable fuel item is burned
     * whole. Returns true when any energy was gained.
     */
    protected boolean dischargeItem() {
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        final double demanded = (double) this.configuredEnergyCapacity - buffer.getEnergy();
        // Less than one unit of room is treated as full.
        if (demanded < 1.0) {
            return false;
        } else {
            ItemStack stack = this.inventory.getStackInSlot(1);
            if (stack.m_41619_()) {
                return false;
            } else {
                int machineTier = this.getEnergyComponent().getSinkTier();
                // Items whose class is not Powered report the machine's own tier and so always
                // pass this check.
                if (getEnergyTier(stack, machineTier) <= machineTier) {
                    IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
                    if (storage != null && storage.canExtract()) {
                        // The demand is a double and may exceed the int range, so it is capped
                        // before the request.
                        int request = demanded >= 2.147483647E9 ? Integer.MAX_VALUE : (int) demanded;
                        int extracted = storage.extractEnergy(request, false);
                        if (extracted > 0) {
                            buffer.addEnergy(extracted);
                            return true;
                        }
                    }
                }

                // Reached when the item has no extractable energy or gave none this tick.
                int consumableEnergy = getConsumableEnergyValue(stack);
                if (consumableEnergy <= 0) {
                    return false;
                } else {
                    double targetEnergy = buffer.getEnergy() + (double) consumableEnergy;
                    // Capacity is raised so the whole fuel value fits. Example: capacity 1200,
                    // energy 1000, fuel 1200 gives a target of 2200, so capacity becomes 2200
                    // until shrinkPhysicalCapacity restores it.
                    if (targetEnergy > buffer.getCapacity()) {
                        buffer.setCapacity(targetEnergy);
                    }

                    // One fuel item is used per call; an emptied stack is replaced with the empty
                    // stack constant.
                    stack.m_41774_(1);
                    if (stack.m_41619_()) {
                        this.inventory.setStackInSlot(1, ItemStack.f_41583_);
                    } else {
                        this.inventory.setStackInSlot(1, stack);
                    }

                    buffer.addEnergy(consumableEnergy);
                    return true;
                }
            }
        }
    }

    /**
     * Fixed energy values for three fuel items; any other item gives 0, meaning it is not fuel.
     */
    protected static int getConsumableEnergyValue(ItemStack stack) {
        if (stack.m_150930_(IC2Registries.SINGLE_USE_BATTERY.get())) {
            return 1200;
        } else if (stack.m_150930_(Items.f_42451_)) {
            return 800;
        } else {
            return stack.m_150930_(IC2Registries.ENERGIUM_DUST.get()) ? 16000 : 0;
        }
    }

    /**
     * The fallback tier is returned for items that are not Powered, so callers pass the machine
     * tier to let such items through.
     */
    protected static int getEnergyTier(ItemStack stack, int fallbackTier) {
        return stack.m_41720_() instanceof Powered item ? item.getEnergyTier(stack) : fallbackTier;
    }

    /**
     * Writes the block state only when the ACTIVE property exists and differs, using the
     * client-update flag alone.
     */
    protected void updateActiveState(boolean active) {
        Level level = this.m_58904_();
        if (level != null) {
            BlockState state = this.m_58900_();
            if (state.m_61138_(ExtractorBlock.ACTIVE) && state.m_61143_(ExtractorBlock.ACTIVE) != active) {
                level.m_7731_(this.m_58899_(), state.m_61124_(ExtractorBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
            }
        }
    }

    protected boolean isActiveState() {
        BlockState state = this.m_58900_();
        return state.m_61138_(ExtractorBlock.ACTIVE) && state.m_61143_(ExtractorBlock.ACTIVE);
    }

    /**
     * Sent only from the server side, with 0 as the event data.
     */
    protected void sendMachineEvent(int event) {
        Level level = this.m_58904_();
        if (level != null && !level.f_46443_) {
            IC2Network.sendBlockEntityEvent(level, this.m_58899_(), event, 0);
        }
    }

    /**
     * Falls back to NORTH when the state has no FACING property.
     */
    protected Direction getFacingDirection() {
        BlockState state = this.m_58900_();
        return state.m_61138_(ExtractorBlock.FACING) ? state.m_61143_(ExtractorBlock.FACING) : Direction.NORTH;
    }

    /**
     * Each slot is cleared right after its stack is spawned, so a repeated call drops nothing
     * twice.
     */
    public void dropInventory(Level level) {
        for (int i = 0; i < this.inventory.getSlots(); ++i) {
            ItemStack stack = this.inventory.getStackInSlot(i);
            if (!stack.m_41619_()) {
                Containers.m_18992_(level, this.m_58899_().m_123341_(), this.m_58899_().m_123342_(), this.m_58899_().m_123343_(), stack);
                this.inventory.setStackInSlot(i, ItemStack.f_41583_);
            }
        }

        for (int i = 0; i < this.upgradeSlot.getSlots(); ++i) {
            ItemStack stack = this.upgradeSlot.getStackInSlot(i);
            if (!stack.m_41619_()) {
                Containers.m_18992_(level, this.m_58899_().m_123341_(), this.m_58899_().m_123342_(), this.m_58899_().m_123343_(), stack);
                this.upgradeSlot.setStackInSlot(i, ItemStack.f_41583_);
            }
        }
    }

    public Component m_5446_() {
        return Component.m_237115_("ic2.Extractor.gui.name");
    }

    @Nullable
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new ExtractorMu(containerId, playerInventory, this);
    }

    public void m_142466_(CompoundTag tag) {
        // Capacity is raised before the superclass reads the tag and recomputed by
        // setOverclockRates once upgrades are loaded.
        this.getEnergyComponent().getBuffer().setCapacity(2.147483647E9);
        super.m_142466_(tag);
        if (tag.m_128425_("inventory", Tag.TAG_COMPOUND)) {
            this.inventory.deserializeNBT(tag.m_128469_("inventory"));
        }

        if (tag.m_128425_("upgrade", Tag.TAG_COMPOUND)) {
            this.upgradeSlot.deserializeNBT(tag.m_128469_("upgrade"));
        }

        // Rates are set before progress is read because setOverclockRates rescales progress;
        // reading it afterwards keeps the saved value exactly.
        this.setOverclockRates();
        this.progress = tag.m_128448_("progress");
    }

    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Written under the same keys the load method reads.
        tag.m_128376_("progress", this.progress);
        tag.m_128365_("inventory", this.inventory.serializeNBT());
        tag.m_128365_("upgrade", this.upgradeSlot.serializeNBT());
    }

    /**
     * On the client with a handler set, the event id goes to the handler and the type argument is
     * ignored; otherwise the superclass handles it.
     */
    public boolean m_7531_(int id, int type) {
        Level level = this.m_58904_();
        if (level != null && level.f_46443_ && clientEventHandler != null) {
            clientEventHandler.accept(this, id);
            return true;
        } else {
            return super.m_7531_(id, type);
        }
    }

    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        return capability == ForgeCapabilities.ITEM_HANDLER ? this.itemCapability.cast() : super.getCapability(capability, side);
    }

    public void invalidateCaps() {
        super.invalidateCaps();
        this.itemCapability.invalidate();
    }

    /**
     * An invalidated LazyOptional cannot be reused, so a fresh one is built around the same
     * automation view.
     */
    public void reviveCaps() {
        super.reviveCaps();
        this.itemCapability = LazyOptional.of(() -> this.automationInventory);
    }

    public double getEnergy() {
        return this.getEnergyComponent().getBuffer().getEnergy();
    }

    /**
     * After a successful use the buffer is resized back to the configured capacity.
     */
    public boolean useEnergy(double amount) {
        boolean result = this.getEnergyComponent().getBuffer().useEnergy(amount);
        if (result) {
            this.shrinkPhysicalCapacity();
        }

        return result;
    }

    public Set<UpgradableProperty> getUpgradableProperties() {
        // Six properties, passed as one first value plus an array as EnumSet.of requires.
        return EnumSet.of(
            UpgradableProperty.Processing,
            new UpgradableProperty[] {
                UpgradableProperty.RedstoneSensitive,
                UpgradableProperty.Transformer,
                UpgradableProperty.EnergyStorage,
                UpgradableProperty.ItemConsuming,
                UpgradableProperty.ItemProducing
            }
        );
    }

    /**
     * The wrench never sets facing here, though setFacing can still be called directly.
     */
    public boolean wrenchCanSetFacing(Player player, int side) {
        return false;
    }

    public short getFacing() {
        return (short) this.getFacingDirection().m_122411_();
    }

    /**
     * Changes only a state that has FACING and points elsewhere, with full update flags, then
     * marks the block entity changed.
     */
    public void setFacing(short side) {
        Direction direction = Direction.m_122376_(side);
        Level level = this.m_58904_();
        if (level != null) {
            BlockState state = this.m_58900_();
            if (state.m_61138_(ExtractorBlock.FACING) && state.m_61143_(ExtractorBlock.FACING) != direction) {
                level.m_7731_(this.m_58899_(), state.m_61124_(ExtractorBlock.FACING, direction), Block.UPDATE_ALL);
                this.m_6596_();
            }
        }
    }

    public boolean wrenchCanRemove(Player player) {
        return true;
    }

    /**
     * Fraction used for wrench removal drops.
     */
    public float getWrenchDropRate() {
        return 0.85F;
    }

    public ItemStack getWrenchDrop(Player player) {
        return new ItemStack((ItemLike) IC2Registries.EXTRACTOR_ITEM.get());
    }

    /**
     * Rounds (base + extra) * multiplier and caps it at the int maximum. Example: base 2, extra 1,
     * multiplier 1.5 gives round(4.5) = 5.
     */
    protected static int applyModifier(int base, int extra, double multiplier) {
        double result = Math.round(((double) base + (double) extra) * multiplier);
        return result > 2.147483647E9 ? Integer.MAX_VALUE : (int) result;
    }

    /**
     * One pending operation: the recipe result, still uncopied, and how many input items each
     * operation consumes.
     */
    protected static class ProcessOperation {

        protected ItemStack result;
        protected int inputCount;

        protected ProcessOperation(ItemStack result, int inputCount) {
            this.result = result;
            this.inputCount = inputCount;
        }
    }

    /**
     * Three slots: input, discharge and output. Changes mark the owning block entity changed.
     */
    protected class ExtractorInventory extends ItemStackHandler {

        protected ExtractorInventory() {
            super(3);
        }

        /**
         * Slot 0 takes only recipe inputs; slot 1 takes fuel, or an item at or below the sink tier
         * whose energy storage would give energy in a simulated extraction; slot 2 rejects
         * everything, so it fills only through setStackInSlot.
         */
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            if (slot == 0) {
                return ExtractorBE.this.matchesRecipe(stack);
            } else if (slot == 1) {
                if (ExtractorBE.getConsumableEnergyValue(stack) > 0) {
                    return true;
                } else {
                    int tier = ExtractorBE.this.getEnergyComponent().getSinkTier();
                    if (ExtractorBE.getEnergyTier(stack, tier) > tier) {
                        return false;
                    } else {
                        IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
                        return storage != null && storage.extractEnergy(Integer.MAX_VALUE, true) > 0;
                    }
                }
            } else {
                return false;
            }
        }

        protected void onContentsChanged(int slot) {
            ExtractorBE.this.m_6596_();
        }
    }

    /**
     * Exposes external slot 0 as the input and external slot 1 as the output; inserting works only
     * on the input and extracting only on the output.
     */
    protected class MachineItemHandler implements IItemHandler {

        private static final int EXTERNAL_INPUT_SLOT = 0;
        private static final int EXTERNAL_OUTPUT_SLOT = 1;

        @Override
        public int getSlots() {
            return 2;
        }

        @Override
        public @NotNull ItemStack getStackInSlot(int slot) {
            return ExtractorBE.this.inventory.getStackInSlot(this.toInternalSlot(slot));
        }

        @Override
        public @NotNull ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            if (slot != 0) {
                // Any slot other than the input returns the stack untouched, meaning nothing was
                // inserted.
                return stack;
            } else {
                return ExtractorBE.this.inventory.insertItem(0, stack, simulate);
            }
        }

        @Override
        public @NotNull ItemStack extractItem(int slot, int amount, boolean simulate) {
            if (slot == 1) {
                return ExtractorBE.this.inventory.extractItem(this.toInternalSlot(slot), amount, simulate);
            } else {
                // Input and unknown slots yield nothing to extraction.
                return ItemStack.f_41583_;
            }
        }

        public int getSlotLimit(int slot) {
            return ExtractorBE.this.inventory.getSlotLimit(this.toInternalSlot(slot));
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return slot == 0 && ExtractorBE.this.inventory.isItemValid(0, stack);
        }

        /**
         * Maps the external index to the internal one; unknown indices map to the input slot.
         */
        protected int toInternalSlot(int slot) {
            return switch (slot) {
                case 0 -> 0;
                case 1 -> 2;
                default -> 0;
            };
        }
    }
}

/*
 * Runs an electric furnace with two smelting lanes that share one heat value and one progress
 * counter. On each server tick, serverTick first draws energy from the discharge slot. It then
 * either spends energy to raise heat or lets the heat fall, advances progress by heat/30 while
 * paying PROCESS_ENERGY, and once progress reaches MAX_PROGRESS it runs both lanes through
 * operate. Each lane checks the machine's own furnace recipe set before vanilla smelting, and
 * produces only when its output slot can take the result. Energy capacity can be raised to hold
 * energy from consumed items and is pulled back toward the default after each tick. Automation
 * sees a four-slot view that only inserts into the inputs and only extracts from the outputs.
 */
package sviluppatore.ic2.core.block.machine;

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
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmeltingRecipe;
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

/**
 * Block entity that owns the five-slot machine inventory, the upgrade slots and the energy buffer
 * inherited from EnergyBE, and drives them all from serverTick.
 */
public class InductionFurnaceBE extends EnergyBE
        implements MenuProvider, IWrenchable, IUpgradableBlock {
    /**
     * Lane A is INPUT_A_SLOT feeding OUTPUT_A_SLOT, and lane B is INPUT_B_SLOT feeding
     * OUTPUT_B_SLOT; the discharge slot sits between them in the internal inventory.
     */
    public static final int INPUT_A_SLOT = 0;
    public static final int INPUT_B_SLOT = 1;
    public static final int DISCHARGE_SLOT = 2;
    public static final int OUTPUT_A_SLOT = 3;
    public static final int OUTPUT_B_SLOT = 4;
    public static final int INVENTORY_SIZE = 5;
    public static final int UPGRADE_SLOT_COUNT = 2;

    /**
     * Heat rises by at most 1 per powered tick, so reaching 10000 takes 10000 ticks; at that heat
     * progress gains 10000/30 = 333 per tick.
     */
    public static final int MAX_HEAT = 10_000;
    /**
     * At full heat a batch needs 13 processing ticks, because 12 × 333 = 3996 is still below 4000.
     */
    public static final int MAX_PROGRESS = 4_000;
    public static final int DEFAULT_TIER = 2;
    public static final int DEFAULT_ENERGY_STORAGE = 10_000;
    /**
     * Charged on each tick that progress advances, on top of the 1 energy spent on heating.
     */
    public static final int PROCESS_ENERGY = 15;

    /**
     * m_142466_ and m_183515_ write these keys as literals, so a renamed constant must be matched
     * there.
     */
    private static final String INVENTORY_TAG = "inventory";
    private static final String UPGRADE_INVENTORY_TAG = "upgrade";
    private static final String HEAT_TAG = "heat";
    private static final String PROGRESS_TAG = "progress";

    /**
     * Sent through sendMachineEvent only when the active state flips, not on every tick.
     */
    public static final int EVENT_START = 0;
    public static final int EVENT_STOP = 2;

    /**
     * Picks, by recipe id, which set among the machine recipe type's sets supplies this furnace's
     * own recipes.
     */
    private static final ResourceLocation FURNACE_RECIPE_ID = new ResourceLocation("ic2", "furnace/recipes");

    /**
     * Static, so one handler serves every instance; m_7531_ calls it only when the level's
     * f_46443_ flag is set.
     */
    @Nullable
    protected static BiConsumer<InductionFurnaceBE, Integer> clientEventHandler;

    protected InductionInventory inventory = new InductionInventory();
    /**
     * Upgrade changes only mark the block entity dirty, through onUpgradeChanged.
     */
    protected InvSlotUpgrade upgradeSlot = new InvSlotUpgrade(this, UPGRADE_SLOT_COUNT, this::onUpgradeChanged);
    protected IItemHandler automationInventory = new MachineItemHandler();
    /**
     * Built from a supplier so that reviveCaps can create a fresh one after invalidateCaps.
     */
    protected LazyOptional<IItemHandler> itemCapability = LazyOptional.of(() -> this.automationInventory);
    /**
     * Stored as shorts and read through getHeat and getProgress, which mask to 0..65535; the
     * values reached here (heat ≤ 10000, progress below 4000 + 333) fit.
     */
    protected short heat;
    protected short progress;

    public static void setClientEventHandler(@Nullable BiConsumer<InductionFurnaceBE, Integer> handler) {
        clientEventHandler = handler;
    }

    public InductionFurnaceBE(BlockPos pos, BlockState state) {
        super(
                (BlockEntityType)IC2Registries.INDUCTION_FURNACE_BLOCK_ENTITY.get(),
                pos,
                state,
                DEFAULT_ENERGY_STORAGE,
                DEFAULT_TIER,
                0
        );
        // The machine only accepts energy and never offers it to neighbours.
        this.getEnergyComponent().setAccess(EnergyAccess.INPUT);
    }

    /**
     * The order of steps matters: discharge, finish a batch, heat or cool, decide the active
     * state, advance progress, tick upgrades, shrink capacity, and finally sync the block state
     * and events.
     */
    public void serverTick() {
        // Runs first so energy taken from the slot is already available to the heating and
        // processing checks below.
        boolean changed = this.dischargeItem();
        boolean wasActive = this.isActiveState();
        boolean newActive = wasActive;
        int currentHeat = this.getHeat();
        int currentProgress = this.getProgress();
        // A cold machine starts from inactive, whatever the block state says.
        if (currentHeat == 0) {
            newActive = false;
        }

        // A finished batch is handled before canOperate, because operate consumes inputs and can
        // change whether either lane can still run.
        if (currentProgress >= MAX_PROGRESS) {
            this.operate();
            this.progress = 0;
            currentProgress = 0;
            newActive = false;
            changed = true;
        }

        boolean canOperate = this.canOperate();
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        // Heating needs only some energy and either a runnable lane or a redstone signal from the
        // upgrades, so redstone can keep the furnace hot while idle.
        if (buffer.getEnergy() > 0.0 && (canOperate || this.hasRedstoneInput())) {
            buffer.debitEnergy(1.0);
            if (currentHeat < MAX_HEAT) {
                this.heat = (short)(currentHeat + 1);
                currentHeat = this.getHeat();
            }

            newActive = true;
            changed = true;
        } else {
            // Cooling removes at most 4 per tick and never goes below zero: heat 10 becomes 6, and
            // heat 3 becomes 0.
            int cooling = Math.min(currentHeat, 4);
            if (cooling > 0) {
                this.heat = (short)(currentHeat - cooling);
                currentHeat = this.getHeat();
                changed = true;
            }
        }

        // Progress is read again because the batch step above may have reset it.
        currentProgress = this.getProgress();
        // An idle machine, or one with no progress, becomes active when a lane can run and
        // PROCESS_ENERGY is stored; if no lane can run, leftover progress is discarded.
        if (!newActive || currentProgress == 0) {
            if (canOperate) {
                if (buffer.getEnergy() >= PROCESS_ENERGY) {
                    newActive = true;
                }
            } else if (currentProgress != 0) {
                this.progress = 0;
                currentProgress = 0;
                changed = true;
            }
        } else if (!canOperate || buffer.getEnergy() < PROCESS_ENERGY) {
            if (!canOperate) {
                this.progress = 0;
                currentProgress = 0;
                changed = true;
            }

            newActive = false;
        }

        // Progress grows by heat/30 with integer division: heat 300 adds 10 per tick, and heat
        // below 30 adds nothing while still costing PROCESS_ENERGY.
        if (newActive && canOperate && buffer.getEnergy() >= PROCESS_ENERGY) {
            this.progress = (short)(currentProgress + currentHeat / 30);
            buffer.debitEnergy(PROCESS_ENERGY);
            changed = true;
        }

        // Only items that are MachineUpgrade instances are ticked, and an upgrade reporting true
        // forces the block entity to be marked changed.
        for (int slot = 0; slot < this.upgradeSlot.getSlots(); slot++) {
            ItemStack stack = this.upgradeSlot.getStackInSlot(slot);
            if (!stack.m_41619_() && stack.m_41720_() instanceof MachineUpgrade upgrade) {
                if (upgrade.onTick(stack, this)) {
                    changed = true;
                }
            }
        }

        // Runs after all of this tick's debits, so capacity that was raised for consumed items
        // shrinks as soon as the energy is spent.
        this.shrinkPhysicalCapacity();
        this.updateActiveState(newActive);
        if (newActive != wasActive) {
            this.sendMachineEvent(newActive ? EVENT_START : EVENT_STOP);
        }

        // m_6596_ is called only when some step changed state, which avoids marking the block
        // entity dirty on idle ticks.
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

    public int getHeat() {
        // Masks the stored short so that it is read as an unsigned value.
        return this.heat & 65535;
    }

    public int getProgress() {
        return this.progress & 65535;
    }

    public int getConfiguredEnergyCapacity() {
        return DEFAULT_ENERGY_STORAGE;
    }

    public String getHeatPercent() {
        // Integer percentage of MAX_HEAT, rounded down: heat 2500 gives "25%", and 99 gives "0%".
        return this.getHeat() * 100 / MAX_HEAT + "%";
    }

    protected void operate() {
        // The lanes are independent; a lane whose getOutput returns null is skipped while the
        // other still produces.
        this.operate(INPUT_A_SLOT, OUTPUT_A_SLOT);
        this.operate(INPUT_B_SLOT, OUTPUT_B_SLOT);
    }

    protected void operate(int inputSlot, int outputSlot) {
        ProcessOperation operation = this.getOutput(inputSlot, outputSlot);
        if (operation == null) {
            return;
        }

        // Removes the recipe's input count, which is 1 for vanilla smelting, and relies on
        // getOutput having already confirmed that the output fits.
        this.inventory.extractItem(inputSlot, operation.inputCount, false);
        this.addOutput(outputSlot, operation.result);
    }

    protected boolean canOperate() {
        // True when at least one lane has a recipe whose result fits its output slot.
        return this.getOutput(INPUT_A_SLOT, OUTPUT_A_SLOT) != null
                || this.getOutput(INPUT_B_SLOT, OUTPUT_B_SLOT) != null;
    }

    @Nullable
    protected ProcessOperation getOutput(int inputSlot, int outputSlot) {
        // Returns null without a level, when m_41619_ holds for the input, when no recipe matches,
        // or when the result would not fit the output slot.
        Level level = this.m_58904_();
        if (level == null) {
            return null;
        }

        ItemStack input = this.inventory.getStackInSlot(inputSlot);
        if (input.m_41619_()) {
            return null;
        }

        // The machine's own furnace recipes take precedence over vanilla smelting.
        MachineRecipes.Entry recipeEntry = this.findRecipeEntry(input);
        if (recipeEntry != null) {
            ItemStack result = recipeEntry.getResult();
            return this.canAddOutput(outputSlot, result) ? new ProcessOperation(result, recipeEntry.getInputCount()) : null;
        }

        // Vanilla smelting is looked up with the input wrapped in a one-slot SimpleContainer, and
        // a match always consumes exactly one input.
        SmeltingRecipe recipe = level.m_7465_()
                .m_44015_(RecipeType.f_44108_, new SimpleContainer(new ItemStack[]{input}), level)
                .orElse(null);
        if (recipe == null) {
            return null;
        }

        ItemStack smeltResult = recipe.m_5874_(new SimpleContainer(new ItemStack[]{input}), level.m_9598_());
        return this.canAddOutput(outputSlot, smeltResult) ? new ProcessOperation(smeltResult, 1) : null;
    }

    @Nullable
    protected MachineRecipes.Entry findRecipeEntry(ItemStack stack) {
        Level level = this.m_58904_();
        if (level == null || stack.m_41619_()) {
            return null;
        }

        for (MachineRecipes recipe : (List<MachineRecipes>)level.m_7465_()
                .m_44013_((RecipeType)IC2Registries.MACHINE_RECIPE_SET_TYPE.get())) {
            if (FURNACE_RECIPE_ID.equals(recipe.m_6423_())) {
                return recipe.findEntry(stack);
            }
        }

        return null;
    }

    /**
     * Decides input slot validity: true when the furnace recipe set accepts the stack, or when any
     * vanilla smelting recipe matches it.
     */
    protected boolean matchesSmelting(ItemStack stack) {
        Level level = this.m_58904_();
        if (level == null || stack.m_41619_()) {
            return false;
        }

        for (MachineRecipes recipe : (List<MachineRecipes>)level.m_7465_()
                .m_44013_((RecipeType)IC2Registries.MACHINE_RECIPE_SET_TYPE.get())) {
            if (FURNACE_RECIPE_ID.equals(recipe.m_6423_()) && recipe.accepts(stack)) {
                return true;
            }
        }

        return level.m_7465_()
                .m_44015_(RecipeType.f_44108_, new SimpleContainer(new ItemStack[]{stack}), level)
                .isPresent();
    }

    /**
     * The limit is the smaller of the slot limit and the result's m_41741_. An empty slot only
     * needs the result's m_41613_ to fit within that limit. An occupied slot also needs
     * ItemStack.m_150942_ to hold, and the combined m_41613_ must fit: 60 plus 8 exceeds a limit
     * of 64, so that lane waits.
     */
    protected boolean canAddOutput(int outputSlot, ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }

        ItemStack existing = this.inventory.getStackInSlot(outputSlot);
        int limit = Math.min(this.inventory.getSlotLimit(outputSlot), stack.m_41741_());
        if (existing.m_41619_()) {
            return stack.m_41613_() <= limit;
        }

        return ItemStack.m_150942_(existing, stack)
                && existing.m_41613_() + stack.m_41613_() <= Math.min(limit, existing.m_41741_());
    }

    /**
     * Follows the same limits as canAddOutput, clamping what is added to the free space; when the
     * stacks do not match or no space is left, the slot stays as it is.
     */
    protected void addOutput(int outputSlot, ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }

        ItemStack existing = this.inventory.getStackInSlot(outputSlot);
        int limit = Math.min(this.inventory.getSlotLimit(outputSlot), stack.m_41741_());
        if (existing.m_41619_()) {
            // A copy made with m_41777_ is stored, so the recipe's own result stack is never
            // placed in the inventory.
            ItemStack inserted = stack.m_41777_();
            inserted.m_41764_(Math.min(stack.m_41613_(), limit));
            this.inventory.setStackInSlot(outputSlot, inserted);
            return;
        }

        if (!ItemStack.m_150942_(existing, stack)) {
            return;
        }

        int space = Math.min(limit, existing.m_41741_()) - existing.m_41613_();
        if (space <= 0) {
            return;
        }

        // The existing stack is changed in place and then set back, so that ItemStackHandler's
        // onContentsChanged runs and marks the block dirty.
        existing.m_41769_(Math.min(space, stack.m_41613_()));
        this.inventory.setStackInSlot(outputSlot, existing);
    }

    protected boolean hasRedstoneInput() {
        Level level = this.m_58904_();
        if (level == null) {
            return false;
        }

        // The level's m_277086_ value at this position is passed through the upgrade slot, and
        // only a positive result counts as a redstone signal.
        return this.upgradeSlot.getRedstoneInput(level.m_277086_(this.m_58899_())) > 0;
    }

    protected void onUpgradeChanged() {
        this.m_6596_();
    }

    // Capacity may grow past the default to hold energy from consumed items; shrink it back once drained.
    protected void shrinkPhysicalCapacity() {
        // The target capacity is max(default, stored energy): 14000 stored keeps the capacity at
        // 14000, and once it drains to 9000 the capacity returns to 10000.
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        double targetCapacity = Math.max(DEFAULT_ENERGY_STORAGE, buffer.getEnergy());
        if (targetCapacity < 0.0) {
            targetCapacity = DEFAULT_ENERGY_STORAGE;
        }

        // setCapacity is called only when the value actually changes.
        if (Double.compare(buffer.getCapacity(), targetCapacity) != 0) {
            buffer.setCapacity(targetCapacity);
        }
    }

    /**
     * Refills only toward the default storage, not toward a raised capacity, and handles at most
     * one item per tick; it returns true when energy was added.
     */
    protected boolean dischargeItem() {
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        // With 9500 stored, 500 is demanded; less than 1 means the buffer is treated as full.
        double demanded = DEFAULT_ENERGY_STORAGE - buffer.getEnergy();
        if (demanded < 1.0) {
            return false;
        }

        ItemStack stack = this.inventory.getStackInSlot(DISCHARGE_SLOT);
        if (stack.m_41619_()) {
            return false;
        }

        int machineTier = this.getEnergyComponent().getSinkTier();
        // Only items at or below the machine's sink tier are drained through the energy
        // capability; when that fails or yields nothing, the consumable path below is tried.
        if (getEnergyTier(stack, machineTier) <= machineTier) {
            IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
            if (storage != null && storage.canExtract()) {
                // The demand is converted to an int for extractEnergy, capped at
                // Integer.MAX_VALUE.
                int request = demanded >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)demanded;
                int extracted = storage.extractEnergy(request, false);
                if (extracted > 0) {
                    buffer.addEnergy(extracted);
                    return true;
                }
            }
        }

        int consumableEnergy = getConsumableEnergyValue(stack);
        if (consumableEnergy <= 0) {
            return false;
        }

        // Consumables may overfill the buffer: 9500 stored plus 16000 from energium gives 25500,
        // so the capacity is raised to 25500 before the energy is added.
        double targetEnergy = buffer.getEnergy() + consumableEnergy;
        if (targetEnergy > buffer.getCapacity()) {
            buffer.setCapacity(targetEnergy);
        }

        // Exactly one item is consumed per tick, and the slot is set again so the inventory sees
        // the change.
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
     * Energy gained from using up one item; 0 means the item is not consumable, and this same
     * value also decides validity for the discharge slot.
     */
    protected static int getConsumableEnergyValue(ItemStack stack) {
        if (stack.m_150930_(IC2Registries.SINGLE_USE_BATTERY.get())) {
            return 1_200;
        }

        if (stack.m_150930_(Items.f_42451_)) {
            return 800;
        }

        return stack.m_150930_(IC2Registries.ENERGIUM_DUST.get()) ? 16_000 : 0;
    }

    protected static int getEnergyTier(ItemStack stack, int fallbackTier) {
        // Items that are not Powered get the fallback tier, so when the caller passes the
        // machine's tier they always pass the tier check.
        return stack.m_41720_() instanceof Powered item ? item.getEnergyTier(stack) : fallbackTier;
    }

    protected void updateActiveState(boolean active) {
        // Writes the block state only when the ACTIVE property exists and differs, using the
        // UPDATE_CLIENTS flag.
        Level level = this.m_58904_();
        if (level == null) {
            return;
        }

        BlockState state = this.m_58900_();
        if (state.m_61138_(InductionFurnace.ACTIVE) && state.m_61143_(InductionFurnace.ACTIVE) != active) {
            level.m_7731_(this.m_58899_(), state.m_61124_(InductionFurnace.ACTIVE, active), Block.UPDATE_CLIENTS);
        }
    }

    protected boolean isActiveState() {
        BlockState state = this.m_58900_();
        // Blocks without the ACTIVE property always read as inactive.
        return state.m_61138_(InductionFurnace.ACTIVE) && state.m_61143_(InductionFurnace.ACTIVE);
    }

    protected void sendMachineEvent(int event) {
        Level level = this.m_58904_();
        // Sent only when the level's f_46443_ flag is not set; event ids are passed with 0 as the
        // extra argument.
        if (level != null && !level.f_46443_) {
            IC2Network.sendBlockEntityEvent(level, this.m_58899_(), event, 0);
        }
    }

    protected Direction getFacingDirection() {
        BlockState state = this.m_58900_();
        // Falls back to NORTH when the block state has no FACING property.
        return state.m_61138_(InductionFurnace.FACING) ? state.m_61143_(InductionFurnace.FACING) : Direction.NORTH;
    }

    /**
     * Spawns each stack of the machine and upgrade inventories at the block position, then clears
     * the slot so the same stack cannot be dropped twice.
     */
    public void dropInventory(Level level) {
        for (int slot = 0; slot < this.inventory.getSlots(); slot++) {
            ItemStack stack = this.inventory.getStackInSlot(slot);
            if (!stack.m_41619_()) {
                Containers.m_18992_(level, this.m_58899_().m_123341_(), this.m_58899_().m_123342_(), this.m_58899_().m_123343_(), stack);
                this.inventory.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }

        for (int slot = 0; slot < this.upgradeSlot.getSlots(); slot++) {
            ItemStack stack = this.upgradeSlot.getStackInSlot(slot);
            if (!stack.m_41619_()) {
                Containers.m_18992_(level, this.m_58899_().m_123341_(), this.m_58899_().m_123342_(), this.m_58899_().m_123343_(), stack);
                this.upgradeSlot.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }
    }

    public Component m_5446_() {
        return Component.m_237115_("ic2.Induction.gui.name");
    }

    @Nullable
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        // Each menu is bound to this block entity, which gives it access to the inventories and
        // energy read by the screen.
        return new InductionMu(containerId, playerInventory, this);
    }

    public void m_142466_(CompoundTag tag) {
        // Raise the capacity first so stored energy above the default is not clamped while loading.
        this.getEnergyComponent().getBuffer().setCapacity(Integer.MAX_VALUE);
        // After the superclass loads the energy, the raised capacity lets a stored amount above
        // the default survive.
        super.m_142466_(tag);
        this.heat = tag.m_128448_("heat");
        this.progress = tag.m_128448_("progress");
        if (tag.m_128425_("inventory", Tag.TAG_COMPOUND)) {
            this.inventory.deserializeNBT(tag.m_128469_("inventory"));
        }

        if (tag.m_128425_("upgrade", Tag.TAG_COMPOUND)) {
            this.upgradeSlot.deserializeNBT(tag.m_128469_("upgrade"));
        }

        // Pulls the temporary Integer.MAX_VALUE capacity back down to max(default, loaded energy).
        this.shrinkPhysicalCapacity();
    }

    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Saves heat and progress as raw shorts, which m_142466_ reads back with the same keys.
        tag.m_128376_("heat", this.heat);
        tag.m_128376_("progress", this.progress);
        tag.m_128365_("inventory", this.inventory.serializeNBT());
        tag.m_128365_("upgrade", this.upgradeSlot.serializeNBT());
    }

    public boolean m_7531_(int id, int type) {
        Level level = this.m_58904_();
        // When the level's f_46443_ flag is set and a handler is installed, the event id goes to
        // that handler and is reported as handled; every other case falls through to the
        // superclass.
        if (level != null && level.f_46443_ && clientEventHandler != null) {
            clientEventHandler.accept(this, id);
            return true;
        }

        return super.m_7531_(id, type);
    }

    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        // The item capability is the same four-slot automation view for every side, so the
        // discharge slot is never reachable through it.
        if (capability == ForgeCapabilities.ITEM_HANDLER) {
            return this.itemCapability.cast();
        }

        return super.getCapability(capability, side);
    }

    public void invalidateCaps() {
        super.invalidateCaps();
        // The item capability is invalidated together with the inherited ones, and reviveCaps
        // replaces it with a new LazyOptional.
        this.itemCapability.invalidate();
    }

    public void reviveCaps() {
        super.reviveCaps();
        this.itemCapability = LazyOptional.of(() -> this.automationInventory);
    }

    public double getEnergy() {
        return this.getEnergyComponent().getBuffer().getEnergy();
    }

    public boolean useEnergy(double amount) {
        // After energy is used successfully, the capacity shrinks so that a raised capacity
        // follows the falling stored amount.
        boolean result = this.getEnergyComponent().getBuffer().useEnergy(amount);
        if (result) {
            this.shrinkPhysicalCapacity();
        }

        return result;
    }

    public Set<UpgradableProperty> getUpgradableProperties() {
        // Tells upgrades that the machine reacts to redstone, consumes items and produces items.
        return EnumSet.of(
                UpgradableProperty.RedstoneSensitive,
                UpgradableProperty.ItemConsuming,
                UpgradableProperty.ItemProducing
        );
    }

    public boolean wrenchCanSetFacing(Player player, int side) {
        // Wrenches can remove this block but cannot rotate it; setFacing still works for other
        // callers.
        return false;
    }

    public short getFacing() {
        // Returns m_122411_ of the facing taken from the block state, with NORTH used when there
        // is none.
        return (short)this.getFacingDirection().m_122411_();
    }

    public void setFacing(short side) {
        // The side number is converted with Direction.m_122376_; the state is written with
        // UPDATE_ALL and marked dirty only when FACING exists and changes.
        Direction direction = Direction.m_122376_(side);
        Level level = this.m_58904_();
        if (level == null) {
            return;
        }

        BlockState state = this.m_58900_();
        if (state.m_61138_(InductionFurnace.FACING) && state.m_61143_(InductionFurnace.FACING) != direction) {
            level.m_7731_(this.m_58899_(), state.m_61124_(InductionFurnace.FACING, direction), Block.UPDATE_ALL);
            this.m_6596_();
        }
    }

    public boolean wrenchCanRemove(Player player) {
        return true;
    }

    public float getWrenchDropRate() {
        return 0.8F;
    }

    public ItemStack getWrenchDrop(Player player) {
        // A wrench always gives back a fresh induction furnace item, with no contents or energy
        // stored on it.
        return new ItemStack((ItemLike)IC2Registries.INDUCTION_FURNACE_ITEM.get());
    }

    /**
     * Pairs a lane's result with how many input items must be removed to make it.
     */
    protected static class ProcessOperation {
        protected ItemStack result;
        protected int inputCount;

        protected ProcessOperation(ItemStack result, int inputCount) {
            this.result = result;
            this.inputCount = inputCount;
        }
    }

    protected class InductionInventory extends ItemStackHandler {
        protected InductionInventory() {
            // The slot count 5 matches INVENTORY_SIZE and the slot constants.
            super(5);
        }

        /**
         * Input slots take anything matchesSmelting accepts. The discharge slot takes consumables,
         * or items within the sink tier whose energy capability yields energy on a simulated
         * extraction. Output slots reject every insertion, so only addOutput, through
         * setStackInSlot, fills them.
         */
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            if (slot != INPUT_A_SLOT && slot != INPUT_B_SLOT) {
                if (slot == DISCHARGE_SLOT) {
                    if (InductionFurnaceBE.getConsumableEnergyValue(stack) > 0) {
                        return true;
                    }

                    int tier = InductionFurnaceBE.this.getEnergyComponent().getSinkTier();
                    if (InductionFurnaceBE.getEnergyTier(stack, tier) > tier) {
                        return false;
                    }

                    IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
                    return storage != null && storage.extractEnergy(Integer.MAX_VALUE, true) > 0;
                }

                return false;
            }

            return InductionFurnaceBE.this.matchesSmelting(stack);
        }

        protected void onContentsChanged(int slot) {
            // Every slot change marks the block entity dirty.
            InductionFurnaceBE.this.m_6596_();
        }
    }

    /**
     * Four-slot view for pipes and other automation: indices 0 and 1 are the inputs, and 2 and 3
     * are the outputs.
     */
    protected class MachineItemHandler implements IItemHandler {
        private static final int INPUT_A = 0;
        private static final int INPUT_B = 1;
        private static final int OUTPUT_A = 2;
        private static final int OUTPUT_B = 3;

        public int getSlots() {
            return 4;
        }

        @NotNull
        public ItemStack getStackInSlot(int slot) {
            return InductionFurnaceBE.this.inventory.getStackInSlot(this.toInternalSlot(slot));
        }

        @NotNull
        public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            // Stacks offered to an output index are returned unchanged, so nothing is inserted
            // there.
            if (slot != INPUT_A && slot != INPUT_B) {
                return stack;
            }

            return InductionFurnaceBE.this.inventory.insertItem(this.toInternalSlot(slot), stack, simulate);
        }

        @NotNull
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Only the outputs can be extracted; inputs report an empty result through
            // ItemStack.f_41583_.
            if (slot == OUTPUT_A || slot == OUTPUT_B) {
                return InductionFurnaceBE.this.inventory.extractItem(this.toInternalSlot(slot), amount, simulate);
            }

            return ItemStack.f_41583_;
        }

        public int getSlotLimit(int slot) {
            return InductionFurnaceBE.this.inventory.getSlotLimit(this.toInternalSlot(slot));
        }

        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            // Combines the view's input-only rule with the machine inventory's own validity check
            // for that slot.
            return (slot == INPUT_A || slot == INPUT_B)
                    && InductionFurnaceBE.this.inventory.isItemValid(this.toInternalSlot(slot), stack);
        }

        // Maps automation slots (inputs, then outputs) to the machine inventory, skipping the discharge slot.
        protected int toInternalSlot(int slot) {
            switch (slot) {
                case INPUT_A:
                    return INPUT_A_SLOT;
                case INPUT_B:
                    return INPUT_B_SLOT;
                case OUTPUT_A:
                    return OUTPUT_A_SLOT;
                case OUTPUT_B:
                    return OUTPUT_B_SLOT;
            }

            // Any index outside 0..3 maps to INPUT_A_SLOT, so slot 7 reads the lane A input.
            return INPUT_A_SLOT;
        }
    }
}

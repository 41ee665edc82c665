/*
 * Runs a single-input grinding machine block entity that turns the stack in its input slot into a
 * recipe result in its output slot while drawing energy from an internal buffer. Each server tick,
 * serverTick first refills the buffer from the discharge slot, then asks getOutput whether a
 * recipe result fits, spends energy, advances progress and calls operate once progress reaches
 * operationLength. Upgrade items in upgradeSlot feed setOverclockRates, which derives operation
 * length, operations per completion, energy use, sink tier and buffer capacity. Automation sees
 * only a two-slot view, MachineItemHandler, over the three-slot inventory.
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

public class MaceratorBE extends EnergyBE implements MenuProvider, IWrenchable, IUpgradableBlock {
    public static final int INPUT_SLOT = 0;
    public static final int DISCHARGE_SLOT = 1;
    public static final int OUTPUT_SLOT = 2;
    public static final int INVENTORY_SIZE = 3;
    public static final int UPGRADE_SLOT_COUNT = 4;
    public static final int DEFAULT_ENERGY_CONSUME = 2;
    public static final int DEFAULT_OPERATION_LENGTH = 300;
    public static final int DEFAULT_TIER = 1;
    public static final int DEFAULT_ENERGY_STORAGE = 600;
    public static final int EVENT_START = 0;
    public static final int EVENT_INTERRUPT = 1;
    public static final int EVENT_STOP = 2;

    private static final String INVENTORY_TAG = "inventory";
    private static final String UPGRADE_INVENTORY_TAG = "upgrade";
    private static final String PROGRESS_TAG = "progress";
    private static final ResourceLocation RECIPE_ID = new ResourceLocation("ic2", "macerator/recipes");
    @Nullable
    protected static BiConsumer<MaceratorBE, Integer> clientEventHandler;

    protected MaceratorInventory inventory;
    protected InvSlotUpgrade upgradeSlot;
    protected IItemHandler automationInventory;
    protected LazyOptional<IItemHandler> itemCapability;
    /**
     * Stored as a short but always read through the 0xFFFF mask, so it is treated as an unsigned
     * count from 0 to 65535.
     */
    protected short progress;
    protected int energyConsume;
    protected int operationLength;
    protected int operationsPerTick;
    /**
     * Target capacity of the energy buffer; the real buffer capacity can sit above it for a while
     * after dischargeItem burns a consumable, until shrinkPhysicalCapacity resets it.
     */
    protected int configuredEnergyCapacity;

    public MaceratorBE(BlockPos pos, BlockState state) {
        super((BlockEntityType) IC2Registries.MACERATOR_BLOCK_ENTITY.get(), pos, state, DEFAULT_ENERGY_STORAGE, DEFAULT_TIER, 0);
        this.inventory = new MaceratorInventory();
        // upgradeSlot must exist before setOverclockRates runs at the end of the constructor,
        // because that method reads its modifier fields.
        this.upgradeSlot = new InvSlotUpgrade(this, UPGRADE_SLOT_COUNT, this::onUpgradeChanged);
        this.automationInventory = new MachineItemHandler();
        this.itemCapability = LazyOptional.of(() -> this.automationInventory);
        this.energyConsume = DEFAULT_ENERGY_CONSUME;
        this.operationLength = DEFAULT_OPERATION_LENGTH;
        this.operationsPerTick = 1;
        this.configuredEnergyCapacity = DEFAULT_ENERGY_STORAGE;
        // The buffer is set to EnergyAccess.INPUT.
        this.getEnergyComponent().setAccess(EnergyAccess.INPUT);
        this.setOverclockRates();
    }

    public static void setClientEventHandler(@Nullable BiConsumer<MaceratorBE, Integer> handler) {
        clientEventHandler = handler;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Recomputes the upgrade-derived rates once the block entity is in a level.
        this.setOverclockRates();
    }

    public void serverTick() {
        // Discharging first lets energy pulled from the discharge slot pay for this same tick's
        // work.
        this.dischargeItem();
        MaceratorBE.ProcessOperation output = this.getOutput();
        boolean wasActive = this.isActiveState();
        boolean active = false;
        boolean changed = false;
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        // When a result fits but energy is short, progress is kept as it is and neither grows nor
        // resets.
        if (output != null && buffer.getEnergy() >= this.energyConsume) {
            active = true;
            ++this.progress;
            this.useEnergy(this.energyConsume);
            changed = true;
            // Example with operationLength 300: ticks 1 to 299 only add progress, and on tick 300
            // operate runs and progress goes back to 0.
            if ((this.progress & '\uffff') >= this.operationLength) {
                this.operate(output);
                this.progress = 0;
            }
        } else if (output == null && this.progress != 0) {
            this.progress = 0;
            changed = true;
        }

        // Each MachineUpgrade in the upgrade slots gets an onTick call per server tick, and a true
        // return marks the block entity as changed.
        for(int slot = 0; slot < this.upgradeSlot.getSlots(); ++slot) {
            ItemStack stack = this.upgradeSlot.getStackInSlot(slot);
            if (!stack.m_41619_() && stack.m_41720_() instanceof MachineUpgrade upgrade) {
                if (upgrade.onTick(stack, this)) {
                    changed = true;
                }
            }
        }

        // Brings the buffer back to configuredEnergyCapacity in case a consumable overfill raised
        // it this tick.
        this.shrinkPhysicalCapacity();
        if (!wasActive && active) {
            this.sendMachineEvent(0);
        } else if (wasActive && !active) {
            // Going idle sends EVENT_STOP (2) when there is no result to make and EVENT_INTERRUPT
            // (1) when a result exists but energy ran short.
            this.sendMachineEvent(output == null ? 2 : 1);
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

    public int getProgress() {
        return this.progress & '\uffff';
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
     * Performs up to operationsPerTick completions in one call, calling getOutput again after each
     * so the loop stops once the input runs out or the output slot can no longer take the next
     * result.
     */
    protected void operate(MaceratorBE.ProcessOperation output) {
        int operation = 0;
        MaceratorBE.ProcessOperation current = output;

        while(operation < this.operationsPerTick && current != null) {
            List<ItemStack> processResult = new ArrayList();
            // processResult starts with one entry built from the recipe result; each
            // MachineUpgrade may change this list in onProcessEnd before anything is written.
            processResult.add(current.result.m_41777_());

            for(int slot = 0; slot < this.upgradeSlot.getSlots(); ++slot) {
                ItemStack stack = this.upgradeSlot.getStackInSlot(slot);
                if (!stack.m_41619_() && stack.m_41720_() instanceof MachineUpgrade upgrade) {
                    upgrade.onProcessEnd(stack, this, processResult);
                }
            }

            // Takes inputCount items from the input slot by way of the handler's extractItem.
            this.inventory.extractItem(0, current.inputCount, false);

            for(ItemStack stack : processResult) {
                // addOutput writes only what fits in the output slot; the list entries are not
                // checked against canAddOutput first.
                this.addOutput(stack);
            }

            ++operation;
            current = this.getOutput();
        }

    }

    @Nullable
    protected MaceratorBE.ProcessOperation getOutput() {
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
                    return this.canAddOutput(result) ? new MaceratorBE.ProcessOperation(result, entry.getInputCount()) : null;
                }
            }
        }
    }

    @Nullable
    protected MachineRecipes.Entry findRecipeEntry(ItemStack stack) {
        Level level = this.m_58904_();
        if (level != null && !stack.m_41619_()) {
            for(MachineRecipes recipe : (List<MachineRecipes>)level.m_7465_().m_44013_((RecipeType)IC2Registries.MACHINE_RECIPE_SET_TYPE.get())) {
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
     * Unlike findRecipeEntry, keeps scanning when a recipe with RECIPE_ID does not accept the
     * stack, and answers true for any matching set that accepts it.
     */
    protected boolean matchesRecipe(ItemStack stack) {
        Level level = this.m_58904_();
        if (level != null && !stack.m_41619_()) {
            for(MachineRecipes recipe : (List<MachineRecipes>)level.m_7465_().m_44013_((RecipeType)IC2Registries.MACHINE_RECIPE_SET_TYPE.get())) {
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
     * The cap is the smaller of the output slot limit and the m_41741_ values of the stacks.
     * Example: cap 64, 60 items already present, 5 more would make 65, so false; a stack that
     * fails m_150942_ against the existing one is always refused.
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
                return !ItemStack.m_150942_(existing, stack) ? false : existing.m_41613_() + stack.m_41613_() <= Math.min(limit, existing.m_41741_());
            }
        }
    }

    /**
     * Mirrors canAddOutput but trims instead of refusing. Into an empty slot it writes at most the
     * cap; onto a matching stack it grows by min(space, count), and a non-matching stack adds
     * nothing.
     */
    protected void addOutput(ItemStack stack) {
        if (!stack.m_41619_()) {
            ItemStack existing = this.inventory.getStackInSlot(2);
            int limit = Math.min(this.inventory.getSlotLimit(2), stack.m_41741_());
            if (existing.m_41619_()) {
                ItemStack inserted = stack.m_41777_();
                inserted.m_41764_(Math.min(stack.m_41613_(), limit));
                this.inventory.setStackInSlot(2, inserted);
            } else if (ItemStack.m_150942_(existing, stack)) {
                int space = Math.min(limit, existing.m_41741_()) - existing.m_41613_();
                if (space <= 0) {
                    return;
                }

                existing.m_41769_(Math.min(space, stack.m_41613_()));
                this.inventory.setStackInSlot(2, existing);
            }

        }
    }

    /**
     * Called by upgradeSlot when its contents change, so the rates, capacity and tier follow the
     * installed upgrades.
     */
    protected void onUpgradeChanged() {
        this.setOverclockRates();
        this.m_6596_();
    }

    protected void setOverclockRates() {
        // Progress is kept as a fraction of the old length. Example: 150 of 300 becomes 50 when
        // the new length is 100, since floor(0.5 × 100 + 0.1) = 50; the +0.1 stops a value just
        // under a whole number from dropping a step.
        double previousProgress = this.operationLength > 0 ? (double)(this.progress & '\uffff') / (double)this.operationLength : (double)0.0F;
        // Time for a 64-item batch. With extraProcessTime 0 and processTimeMultiplier 1 this is
        // 300 × 64 = 19200, giving 1 operation per completion and operationLength round(19200 /
        // 64) = 300.
        double stackOperationLength = ((double)300.0F + this.upgradeSlot.extraProcessTime) * (double)64.0F * this.upgradeSlot.processTimeMultiplier;
        // A fast setup runs several operations per completion. Example: multiplier 0.001 gives
        // 19.2, so ceil(64 / 19.2) = 4 operations and operationLength round(19.2 × 4 / 64) = 1.
        this.operationsPerTick = (int)Math.min(Math.ceil((double)64.0F / stackOperationLength), 2.147483647E9);
        this.operationLength = (int)Math.round(stackOperationLength * (double)this.operationsPerTick / (double)64.0F);
        if (this.operationLength < 1) {
            this.operationLength = 1;
        }

        // Energy per tick is round((2 + extraEnergyDemand) × energyDemandMultiplier), and the sink
        // tier is 1 + extraTier.
        this.energyConsume = applyModifier(2, this.upgradeSlot.extraEnergyDemand, this.upgradeSlot.energyDemandMultiplier);
        int tier = applyModifier(1, this.upgradeSlot.extraTier, (double)1.0F);
        // Capacity covers one full operation's energy on top of the base. Example with no
        // upgrades: 600 + 300 × 2 = 1200.
        int capacity = applyModifier(DEFAULT_ENERGY_STORAGE, InvSlotUpgrade.saturatedAdd(this.upgradeSlot.extraEnergyStorage, InvSlotUpgrade.saturatedMultiply(this.operationLength, this.energyConsume)), this.upgradeSlot.energyStorageMultiplier);
        // Keep the relative progress when the operation length changes
        this.progress = (short)(int)Math.floor(previousProgress * (double)this.operationLength + 0.1);
        this.configuredEnergyCapacity = Math.max(0, capacity);
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        if (Double.compare(buffer.getCapacity(), (double)this.configuredEnergyCapacity) != 0) {
            buffer.setCapacityPreservingEnergy((double)this.configuredEnergyCapacity);
        }

        // The energy net is refreshed only when the sink tier really changes.
        if (this.getEnergyComponent().getSinkTier() != tier) {
            this.getEnergyComponent().setSinkTier(tier);
            this.refreshEnergyNet();
        }

    }

    /**
     * Does nothing when the buffer capacity already equals configuredEnergyCapacity; it is called
     * after every successful useEnergy and at the end of each serverTick.
     */
    protected void shrinkPhysicalCapacity() {
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        if (Double.compare(buffer.getCapacity(), (double)this.configuredEnergyCapacity) != 0) {
            buffer.setCapacityPreservingEnergy((double)this.configuredEnergyCapacity);
        }

    }

    /**
     * Returns true only when energy was added. demanded is measured against
     * configuredEnergyCapacity, so under 1 unit of room means nothing is drawn.
     */
    protected boolean dischargeItem() {
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        double demanded = (double)this.configuredEnergyCapacity - buffer.getEnergy();
        if (demanded < (double)1.0F) {
            return false;
        } else {
            ItemStack stack = this.inventory.getStackInSlot(1);
            if (stack.m_41619_()) {
                return false;
            } else {
                int machineTier = this.getEnergyComponent().getSinkTier();
                // An item that is not Powered gets the machine's own tier from getEnergyTier and
                // so always passes this check.
                if (getEnergyTier(stack, machineTier) <= machineTier) {
                    IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
                    if (storage != null && storage.canExtract()) {
                        // The request is clamped to Integer.MAX_VALUE because extractEnergy takes
                        // an int.
                        int request = demanded >= (double)Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)demanded;
                        int extracted = storage.extractEnergy(request, false);
                        if (extracted > 0) {
                            buffer.addEnergy((double)extracted);
                            return true;
                        }
                    }
                }

                // Reached when the item has no extractable energy, its tier is too high, or
                // extraction gave 0; the stack is then tried as a consumable.
                int consumableEnergy = getConsumableEnergyValue(stack);
                if (consumableEnergy <= 0) {
                    return false;
                } else {
                    // Consumables may temporarily overfill the buffer beyond its configured capacity
                    double targetEnergy = buffer.getEnergy() + (double)consumableEnergy;
                    if (targetEnergy > buffer.getCapacity()) {
                        buffer.setCapacity(targetEnergy);
                    }

                    // Exactly one item is used up per call, and the slot is written back so the
                    // inventory sees the change.
                    stack.m_41774_(1);
                    if (stack.m_41619_()) {
                        this.inventory.setStackInSlot(1, ItemStack.f_41583_);
                    } else {
                        this.inventory.setStackInSlot(1, stack);
                    }

                    buffer.addEnergy((double)consumableEnergy);
                    return true;
                }
            }
        }
    }

    /**
     * Returns the energy added per consumed item, and 0 for any stack that is not one of the three
     * listed items.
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
     * fallbackTier is returned for items that are not Powered.
     */
    protected static int getEnergyTier(ItemStack stack, int fallbackTier) {
        return stack.m_41720_() instanceof Powered item ? item.getEnergyTier(stack) : fallbackTier;
    }

    /**
     * Writes the block state, with Block.UPDATE_CLIENTS, only when the ACTIVE property exists and
     * differs from the wanted value.
     */
    protected void updateActiveState(boolean active) {
        Level level = this.m_58904_();
        if (level != null) {
            BlockState state = this.m_58900_();
            if (state.m_61138_(MaceratorBlock.ACTIVE) && state.m_61143_(MaceratorBlock.ACTIVE) != active) {
                level.m_7731_(this.m_58899_(), state.m_61124_(MaceratorBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
            }

        }
    }

    /**
     * A state without the ACTIVE property counts as inactive.
     */
    protected boolean isActiveState() {
        BlockState state = this.m_58900_();
        return state.m_61138_(MaceratorBlock.ACTIVE) && state.m_61143_(MaceratorBlock.ACTIVE);
    }

    /**
     * Sends only when the level's f_46443_ is false.
     */
    protected void sendMachineEvent(int event) {
        Level level = this.m_58904_();
        if (level != null && !level.f_46443_) {
            IC2Network.sendBlockEntityEvent(level, this.m_58899_(), event, 0);
        }

    }

    protected Direction getFacingDirection() {
        BlockState state = this.m_58900_();
        // Falls back to Direction.NORTH when the block state has no FACING property.
        return state.m_61138_(MaceratorBlock.FACING) ? state.m_61143_(MaceratorBlock.FACING) : Direction.NORTH;
    }

    /**
     * Drops every machine slot and every upgrade slot at the block position and clears each slot
     * afterwards.
     */
    public void dropInventory(Level level) {
        for(int slot = 0; slot < this.inventory.getSlots(); ++slot) {
            ItemStack stack = this.inventory.getStackInSlot(slot);
            if (!stack.m_41619_()) {
                Containers.m_18992_(level, this.m_58899_().m_123341_(), (double)this.m_58899_().m_123342_(), (double)this.m_58899_().m_123343_(), stack);
                this.inventory.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }

        for(int slot = 0; slot < this.upgradeSlot.getSlots(); ++slot) {
            ItemStack stack = this.upgradeSlot.getStackInSlot(slot);
            if (!stack.m_41619_()) {
                Containers.m_18992_(level, this.m_58899_().m_123341_(), (double)this.m_58899_().m_123342_(), (double)this.m_58899_().m_123343_(), stack);
                this.upgradeSlot.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }

    }

    public Component m_5446_() {
        return Component.m_237115_("ic2.Macerator.gui.name");
    }

    @Nullable
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        // Hands this block entity itself to MaceratorMu.
        return new MaceratorMu(containerId, playerInventory, this);
    }

    public void m_142466_(CompoundTag tag) {
        // Open up the buffer so the saved energy is not clipped before upgrades are restored
        this.getEnergyComponent().getBuffer().setCapacity((double)Integer.MAX_VALUE);
        // The keys read here are the same literals that m_183515_ writes.
        super.m_142466_(tag);
        if (tag.m_128425_("inventory", Tag.TAG_COMPOUND)) {
            this.inventory.deserializeNBT(tag.m_128469_("inventory"));
        }

        if (tag.m_128425_("upgrade", Tag.TAG_COMPOUND)) {
            this.upgradeSlot.deserializeNBT(tag.m_128469_("upgrade"));
        }

        // setOverclockRates brings the buffer capacity and sink tier back in line with the loaded
        // upgrades.
        this.setOverclockRates();
        // Progress is read after setOverclockRates so the saved value is kept raw and not rescaled
        // against the earlier operation length.
        this.progress = tag.m_128448_("progress");
    }

    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128376_("progress", this.progress);
        tag.m_128365_("inventory", this.inventory.serializeNBT());
        tag.m_128365_("upgrade", this.upgradeSlot.serializeNBT());
    }

    /**
     * Returns true after passing the event id to clientEventHandler when the level's f_46443_ is
     * true and a handler is set; every other case goes to the superclass.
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
        // Automation gets the two-slot MachineItemHandler rather than the three-slot inventory, so
        // the discharge slot and the upgrade slots cannot be reached that way.
        return capability == ForgeCapabilities.ITEM_HANDLER ? this.itemCapability.cast() : super.getCapability(capability, side);
    }

    public void invalidateCaps() {
        super.invalidateCaps();
        this.itemCapability.invalidate();
    }

    public void reviveCaps() {
        super.reviveCaps();
        // A fresh LazyOptional is built because invalidateCaps invalidated the earlier one.
        this.itemCapability = LazyOptional.of(() -> this.automationInventory);
    }

    public double getEnergy() {
        return this.getEnergyComponent().getBuffer().getEnergy();
    }

    /**
     * After a successful draw, shrinkPhysicalCapacity lowers any capacity raised by a consumable
     * overfill.
     */
    public boolean useEnergy(double amount) {
        boolean result = this.getEnergyComponent().getBuffer().useEnergy(amount);
        if (result) {
            this.shrinkPhysicalCapacity();
        }

        return result;
    }

    public Set<UpgradableProperty> getUpgradableProperties() {
        return EnumSet.of(UpgradableProperty.Processing, UpgradableProperty.Transformer, UpgradableProperty.EnergyStorage, UpgradableProperty.ItemConsuming, UpgradableProperty.ItemProducing);
    }

    public boolean wrenchCanSetFacing(Player player, int side) {
        // Always false, yet setFacing still works when it is called directly.
        return false;
    }

    public short getFacing() {
        // Returns the m_122411_ value of the current facing, with Direction.NORTH used when no
        // FACING property exists.
        return (short)this.getFacingDirection().m_122411_();
    }

    /**
     * Updates only when FACING exists and differs, using Block.UPDATE_ALL, and then marks the
     * block entity changed.
     */
    public void setFacing(short side) {
        Direction direction = Direction.m_122376_(side);
        Level level = this.m_58904_();
        if (level != null) {
            BlockState state = this.m_58900_();
            if (state.m_61138_(MaceratorBlock.FACING) && state.m_61143_(MaceratorBlock.FACING) != direction) {
                level.m_7731_(this.m_58899_(), state.m_61124_(MaceratorBlock.FACING, direction), Block.UPDATE_ALL);
                this.m_6596_();
            }

        }
    }

    public boolean wrenchCanRemove(Player player) {
        return true;
    }

    public float getWrenchDropRate() {
        // Returned for every wrench removal.
        return 0.85F;
    }

    public ItemStack getWrenchDrop(Player player) {
        return new ItemStack((ItemLike)IC2Registries.MACERATOR_ITEM.get());
    }

    /**
     * Rounds (base + extra) × multiplier and clamps only at the top. Example: (2 + 1) × 1.5 = 4.5
     * rounds to 5; a negative result is not clamped.
     */
    protected static int applyModifier(int base, int extra, double multiplier) {
        double result = (double)Math.round(((double)base + (double)extra) * multiplier);
        return result > (double)Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)result;
    }

    /**
     * Carries a result to produce together with the number of input items one operation consumes.
     */
    protected static class ProcessOperation {
        protected ItemStack result;
        protected int inputCount;

        protected ProcessOperation(ItemStack result, int inputCount) {
            this.result = result;
            this.inputCount = inputCount;
        }
    }

    protected class MaceratorInventory extends ItemStackHandler {
        protected MaceratorInventory() {
            super(3);
        }

        /**
         * Slot 0 accepts recipe inputs. Slot 1 accepts consumables, or energy items whose tier
         * fits and which can give energy in a simulated extraction. Slot 2 refuses all inserts,
         * and the machine fills it through setStackInSlot.
         */
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            if (slot == 0) {
                return MaceratorBE.this.matchesRecipe(stack);
            } else if (slot == 1) {
                if (MaceratorBE.getConsumableEnergyValue(stack) > 0) {
                    return true;
                } else {
                    int tier = MaceratorBE.this.getEnergyComponent().getSinkTier();
                    if (getEnergyTier(stack, tier) > tier) {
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
            // Every content change marks the block entity as changed.
            MaceratorBE.this.m_6596_();
        }
    }

    protected class MachineItemHandler implements IItemHandler {
        private static final int EXTERNAL_INPUT_SLOT = 0;
        private static final int EXTERNAL_OUTPUT_SLOT = 1;

        public int getSlots() {
            return 2;
        }

        @NotNull
        public ItemStack getStackInSlot(int slot) {
            return MaceratorBE.this.inventory.getStackInSlot(this.toInternalSlot(slot));
        }

        @NotNull
        public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            // Only external slot 0 accepts items, and they go to the input slot through its
            // isItemValid check.
            return slot != 0 ? stack : MaceratorBE.this.inventory.insertItem(0, stack, simulate);
        }

        @NotNull
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Only external slot 1 gives out items, and they come from the internal output slot.
            return slot == 1 ? MaceratorBE.this.inventory.extractItem(this.toInternalSlot(slot), amount, simulate) : ItemStack.f_41583_;
        }

        public int getSlotLimit(int slot) {
            return MaceratorBE.this.inventory.getSlotLimit(this.toInternalSlot(slot));
        }

        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return slot == 0 && MaceratorBE.this.inventory.isItemValid(0, stack);
        }

        // Maps external slots (input, output) onto the internal inventory, skipping the discharge slot
        protected int toInternalSlot(int slot) {
            int internalSlot;
            switch (slot) {
                case 0:
                    internalSlot = 0;
                    break;
                case 1:
                    internalSlot = 2;
                    break;
                // Any other index falls back to the input slot.
                default:
                    internalSlot = 0;
            }

            return internalSlot;
        }
    }
}

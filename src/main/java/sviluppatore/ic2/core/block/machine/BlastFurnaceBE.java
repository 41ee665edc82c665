/*
 * Runs the blast furnace on the server tick: heatUp draws heat from neighbouring sources, each
 * upgrade gets onTick, then work advances the current operation and updateActiveState mirrors the
 * result into the block's ACTIVE property. work looks up the recipe entry for the input, checks
 * room for its results, heat and air, and on the last tick hands off to operate, which lets
 * upgrades change the results before they are placed. The items live in FurnaceInventory, while
 * automation sees only AutomationInventory, which fills the input and air slots and empties the
 * others. Heat, progress, air and both inventories are written to the tag and read back on load.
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.block.invslot.InvSlotUpgrade;
import sviluppatore.ic2.core.energy.IHeatSource;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.recipe.BlastFurnaceRecipe;
import sviluppatore.ic2.core.upgrade.IUpgradableBlock;
import sviluppatore.ic2.core.upgrade.MachineUpgrade;
import sviluppatore.ic2.core.upgrade.UpgradableProperty;

/**
 * Makes steel and the other blast furnace recipes with heat and air. Heat is drawn from heat
 * sources on any side and falls by one each tick without any source; only a furnace at MAX_HEAT
 * works. Every operation takes OPERATION_LENGTH ticks, and each AIR_PER_CELL ticks of work use up
 * one air cell, whose empty cell goes to the cell output.
 */
public class BlastFurnaceBE extends BlockEntity implements MenuProvider, IWrenchable, IUpgradableBlock {
    public static final int INPUT_SLOT = 0;
    public static final int AIR_SLOT = 1;
    public static final int OUTPUT_SLOT = 2;
    public static final int CELL_OUTPUT_SLOT = 3;
    public static final int SECOND_OUTPUT_SLOT = 4;
    public static final int INVENTORY_SIZE = 5;
    public static final int UPGRADE_SLOT_COUNT = 2;
    /**
     * heatUp never raises heat past this value, so work only runs at exactly MAX_HEAT; without a
     * source a full furnace takes 50,000 ticks to cool to zero.
     */
    public static final int MAX_HEAT = 50_000;
    /**
     * Progress and air both move once per working tick, so one operation of 6,000 ticks uses 6,000
     * / 1,000 = 6 air cells; air left over carries into the next operation.
     */
    public static final int OPERATION_LENGTH = 6_000;
    public static final int AIR_PER_CELL = 1_000;

    private static final String INVENTORY_TAG = "inventory";
    private static final String UPGRADE_INVENTORY_TAG = "upgrade";
    private static final String PROGRESS_TAG = "progress";
    private static final String HEAT_TAG = "heat";
    private static final String AIR_TAG = "air";
    /** The result slots in the order the results of an entry fill them. */
    private static final int[] RESULT_SLOTS = {OUTPUT_SLOT, SECOND_OUTPUT_SLOT};

    protected FurnaceInventory inventory = new FurnaceInventory();
    protected InvSlotUpgrade upgradeSlot = new InvSlotUpgrade(this, UPGRADE_SLOT_COUNT, this::m_6596_);
    protected IItemHandler automationInventory = new AutomationInventory();
    protected LazyOptional<IItemHandler> itemCapability = LazyOptional.of(() -> this.automationInventory);
    /**
     * Kept between 0 and MAX_HEAT by heatUp.
     */
    protected int heat;
    /**
     * Working ticks spent on the current input; reset to 0 when an operation completes or the
     * input stops matching.
     */
    protected int progress;
    /** Ticks of work the current air cell still gives. */
    protected int air;
    /**
     * True while the furnace is hot with a valid recipe but has neither air left nor a usable air
     * cell.
     */
    protected boolean outOfAir;

    public BlastFurnaceBE(BlockPos pos, BlockState state) {
        super(IC2Registries.BLAST_FURNACE_BLOCK_ENTITY.get(), pos, state);
    }

    /**
     * Heat comes first so this tick's work already sees the new heat; changes to heat, upgrades,
     * progress or outOfAir all lead to one m_6596_ call at the end.
     */
    public void serverTick() {
        boolean changed = this.heatUp();

        for (int slot = 0; slot < this.upgradeSlot.getSlots(); slot++) {
            ItemStack stack = this.upgradeSlot.getStackInSlot(slot);

            // An upgrade whose onTick returns true counts as a change to save.
            if (!stack.m_41619_() && stack.m_41720_() instanceof MachineUpgrade upgrade && upgrade.onTick(stack, this)) {
                changed = true;
            }
        }

        int oldProgress = this.progress;
        boolean oldOutOfAir = this.outOfAir;
        boolean active = this.work();
        // A tick that only moved progress or flipped outOfAir must still be saved, so both are
        // compared with their values from before work.
        changed |= oldProgress != this.progress || oldOutOfAir != this.outOfAir;
        // Called every tick, but the block state is only rewritten when ACTIVE actually differs.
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

    public int getHeat() {
        return this.heat;
    }

    public int getProgress() {
        return this.progress;
    }

    public boolean isOutOfAir() {
        return this.outOfAir;
    }

    /**
     * Asks every neighbouring heat source, through the face that touches this block, for the heat
     * still missing. Only a furnace with no source able to give heat cools, by one per tick.
     */
    protected boolean heatUp() {
        Level level = this.m_58904_();

        // Without a level there are no neighbours to ask, so nothing changes.
        if (level == null) {
            return false;
        }

        int oldHeat = this.heat;
        boolean heated = false;

        for (Direction direction : Direction.values()) {
            if (level.m_7702_(this.m_58899_().m_121945_(direction)) instanceof IHeatSource source) {
                // direction points from the furnace to the source; its opposite is the source's
                // face that touches the furnace.
                Direction side = direction.m_122424_();
                int offer = source.maxrequestHeatTick(side);
                // Any positive offer counts as heating, even when the furnace is full and requests
                // nothing, so a full furnace next to a source does not cool.
                heated |= offer > 0;
                // With heat 49,900 and an offer of 500, only the missing 100 is requested.
                int request = Math.min(MAX_HEAT - this.heat, offer);

                if (request > 0) {
                    // The amount granted is clamped to 0..request, so a source answering with more
                    // or with a negative value cannot push heat out of range.
                    this.heat += Math.max(0, Math.min(request, source.requestHeat(side, request)));
                }
            }
        }

        // Cooling happens only when no source offered heat at all.
        if (!heated && this.heat > 0) {
            this.heat--;
        }

        return oldHeat != this.heat;
    }

    /**
     * One tick of work. Progress is kept while the furnace is too cold or out of air, and dropped
     * when the input has no recipe or the results have no room.
     */
    protected boolean work() {
        BlastFurnaceRecipe.Entry entry = this.findEntry(this.inventory.getStackInSlot(INPUT_SLOT));

        // A missing recipe or full result slots discard the progress made so far.
        if (entry == null || !this.canAddResults(entry.getResults())) {
            this.progress = 0;
            this.outOfAir = false;
            return false;
        }

        // Heat is checked before air, so a cold furnace uses no air cells.
        if (this.heat < MAX_HEAT) {
            return false;
        }

        // A new cell is only taken once the current one is used up; with air at 1 this tick works,
        // and the next working tick takes a cell.
        if (this.air <= 0 && !this.takeAirCell()) {
            this.outOfAir = true;
            return false;
        }

        this.outOfAir = false;
        this.air--;

        // The 6,000th working tick completes the operation.
        if (++this.progress >= OPERATION_LENGTH) {
            this.operate(entry);
            this.progress = 0;
        }

        return true;
    }

    /**
     * Uses one air cell from the air slot, putting its empty cell into the cell output. Nothing
     * is used when the cell output has no room.
     */
    protected boolean takeAirCell() {
        ItemStack airCell = this.inventory.getStackInSlot(AIR_SLOT);
        // One empty cell of count 1, used both to check room in the cell output and as the stack
        // placed there.
        ItemStack emptyCell = new ItemStack(IC2Registries.EMPTY_CELL.get());

        // A cell is only used when the slot holds an air cell and the cell output can take one
        // more empty cell.
        if (!airCell.m_150930_(IC2Registries.AIR_CELL.get()) || !this.fits(this.inventory.getStackInSlot(CELL_OUTPUT_SLOT), emptyCell)) {
            return false;
        }

        this.inventory.extractItem(AIR_SLOT, 1, false);
        this.merge(CELL_OUTPUT_SLOT, emptyCell);
        this.air = AIR_PER_CELL;
        return true;
    }

    protected void operate(BlastFurnaceRecipe.Entry entry) {
        // Results are copied into a new list so that onProcessEnd of upgrades changes this list
        // and not entry.getResults().
        List<ItemStack> results = new ArrayList<>();

        for (ItemStack result : entry.getResults()) {
            results.add(result.m_41777_());
        }

        for (int slot = 0; slot < this.upgradeSlot.getSlots(); slot++) {
            ItemStack stack = this.upgradeSlot.getStackInSlot(slot);

            if (!stack.m_41619_() && stack.m_41720_() instanceof MachineUpgrade upgrade) {
                upgrade.onProcessEnd(stack, this, results);
            }
        }

        // Exactly one input item is used per operation.
        this.inventory.extractItem(INPUT_SLOT, 1, false);

        // Each result goes to the first result slot that can take all of it; one that fits
        // nowhere (only possible after an upgrade added it) is lost.
        for (ItemStack result : results) {
            // Unlike canAddResults, which maps result i to RESULT_SLOTS[i], placement here is
            // first fit across both slots.
            for (int slot : RESULT_SLOTS) {
                if (this.fits(this.inventory.getStackInSlot(slot), result)) {
                    this.merge(slot, result);
                    break;
                }
            }
        }
    }

    /**
     * The first blast furnace recipe of any id with an entry for the stack decides.
     */
    @Nullable
    protected BlastFurnaceRecipe.Entry findEntry(ItemStack input) {
        Level level = this.m_58904_();

        // Null for an empty input or when there is no level to hold recipes.
        if (level == null || input.m_41619_()) {
            return null;
        }

        // Recipes are searched in the order m_44013_ lists them.
        for (BlastFurnaceRecipe recipe : level.m_7465_().m_44013_(IC2Registries.BLAST_FURNACE_RECIPE_TYPE.get())) {
            BlastFurnaceRecipe.Entry entry = recipe.findEntry(input);

            if (entry != null) {
                return entry;
            }
        }

        return null;
    }

    /**
     * The first result needs room in the first result slot and the second in the second.
     */
    protected boolean canAddResults(List<ItemStack> results) {
        // An empty list fits; three results fail at i = 2, since only two result slots exist.
        for (int i = 0; i < results.size(); i++) {
            if (i >= RESULT_SLOTS.length || !this.fits(this.inventory.getStackInSlot(RESULT_SLOTS[i]), results.get(i))) {
                return false;
            }
        }

        return true;
    }

    protected boolean fits(ItemStack existing, ItemStack stack) {
        if (existing.m_41619_()) {
            // An empty slot takes any stack whose count is within its own limit.
            return stack.m_41613_() <= stack.m_41741_();
        }

        // Otherwise both stacks must pass m_150942_ and the counts must sum within the existing
        // stack's limit: 60 plus 4 fits a limit of 64, 60 plus 5 does not.
        return ItemStack.m_150942_(existing, stack) && existing.m_41613_() + stack.m_41613_() <= existing.m_41741_();
    }

    /**
     * Callers must check fits first; merge adds the counts without any limit check.
     */
    protected void merge(int slot, ItemStack stack) {
        ItemStack existing = this.inventory.getStackInSlot(slot);
        // The stored stack is never changed in place; a new stack is built and written back.
        ItemStack merged = existing.m_41619_() ? stack.m_41777_() : existing.m_41777_();

        if (!existing.m_41619_()) {
            merged.m_41769_(stack.m_41613_());
        }

        // setStackInSlot, because the output slots refuse insertItem.
        this.inventory.setStackInSlot(slot, merged);
    }

    protected void updateActiveState(boolean active) {
        Level level = this.m_58904_();
        BlockState state = this.m_58900_();

        // Blocks whose state has no ACTIVE property are left alone.
        if (level != null && state.m_61138_(BlastFurnaceBlock.ACTIVE) && state.m_61143_(BlastFurnaceBlock.ACTIVE) != active) {
            level.m_7731_(this.m_58899_(), state.m_61124_(BlastFurnaceBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Accepts a stack when any entry of any blast furnace recipe matches it; FurnaceInventory uses
     * this to limit the input slot.
     */
    protected boolean isRecipeInput(ItemStack stack) {
        Level level = this.m_58904_();

        if (level == null || stack.m_41619_()) {
            return false;
        }

        for (BlastFurnaceRecipe recipe : level.m_7465_().m_44013_(IC2Registries.BLAST_FURNACE_RECIPE_TYPE.get())) {
            for (int i = 0; i < recipe.getEntryCount(); i++) {
                if (recipe.getEntry(i).matches(stack)) {
                    return true;
                }
            }
        }

        return false;
    }

    public void dropInventory(Level level) {
        // Upgrades are dropped along with the main inventory.
        for (ItemStackHandler handler : List.of(this.inventory, this.upgradeSlot)) {
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack stack = handler.getStackInSlot(slot);

                if (!stack.m_41619_()) {
                    Containers.m_18992_(level, this.m_58899_().m_123341_(), this.m_58899_().m_123342_(), this.m_58899_().m_123343_(), stack);
                    // Cleared so that a second call drops nothing.
                    handler.setStackInSlot(slot, ItemStack.f_41583_);
                }
            }
        }
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("ic2.BlastFurnace.gui.name");
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new BlastFurnaceMu(containerId, playerInventory, this);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Missing tags read as 0, so an old save starts cold, with no progress and no air.
        this.heat = tag.m_128451_(HEAT_TAG);
        this.progress = tag.m_128451_(PROGRESS_TAG);
        this.air = tag.m_128451_(AIR_TAG);

        // Inventories are only replaced when their tag is present.
        if (tag.m_128425_(INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            this.inventory.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
        }

        if (tag.m_128425_(UPGRADE_INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            this.upgradeSlot.deserializeNBT(tag.m_128469_(UPGRADE_INVENTORY_TAG));
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_(HEAT_TAG, this.heat);
        tag.m_128405_(PROGRESS_TAG, this.progress);
        tag.m_128405_(AIR_TAG, this.air);
        tag.m_128365_(INVENTORY_TAG, this.inventory.serializeNBT());
        tag.m_128365_(UPGRADE_INVENTORY_TAG, this.upgradeSlot.serializeNBT());
    }

    @NotNull
    @Override
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        // Every side, and a null side, gets the same automation handler.
        return capability == ForgeCapabilities.ITEM_HANDLER ? this.itemCapability.cast() : super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        this.itemCapability.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // An invalidated LazyOptional stays invalid, so a new one is made for revived
        // capabilities.
        this.itemCapability = LazyOptional.of(() -> this.automationInventory);
    }

    /**
     * No energy buffer: upgrades always find 40 and are never refused.
     */
    @Override
    public double getEnergy() {
        return 40.0D;
    }

    @Override
    public boolean useEnergy(double amount) {
        return true;
    }

    @Override
    public Set<UpgradableProperty> getUpgradableProperties() {
        // Only item upgrades apply; energy-related upgrades have nothing to act on here.
        return EnumSet.of(UpgradableProperty.ItemConsuming, UpgradableProperty.ItemProducing);
    }

    @Override
    public boolean wrenchCanSetFacing(Player player, int side) {
        // The wrench cannot turn the furnace, though setFacing still works when called directly.
        return false;
    }

    @Override
    public short getFacing() {
        BlockState state = this.m_58900_();
        // Falls back to NORTH when the state has no FACING property.
        return (short) (state.m_61138_(BlastFurnaceBlock.FACING) ? state.m_61143_(BlastFurnaceBlock.FACING) : Direction.NORTH).m_122411_();
    }

    @Override
    public void setFacing(short side) {
        Direction direction = Direction.m_122376_(side);
        Level level = this.m_58904_();
        BlockState state = this.m_58900_();

        // The state is only rewritten when the facing changes.
        if (level != null && state.m_61138_(BlastFurnaceBlock.FACING) && state.m_61143_(BlastFurnaceBlock.FACING) != direction) {
            level.m_7731_(this.m_58899_(), state.m_61124_(BlastFurnaceBlock.FACING, direction), Block.UPDATE_ALL);
            this.m_6596_();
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
        return new ItemStack(IC2Registries.BLAST_FURNACE_ITEM.get());
    }

    /**
     * Slot 0 takes recipe inputs and slot 1 air cells; the three output slots take nothing through
     * insertItem (the furnace fills them with setStackInSlot).
     */
    protected class FurnaceInventory extends ItemStackHandler {
        protected FurnaceInventory() {
            super(INVENTORY_SIZE);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            // Slots 2 to 4, including the empty cell output, accept nothing, so insertItem can
            // never fill them.
            return switch (slot) {
                case INPUT_SLOT -> BlastFurnaceBE.this.isRecipeInput(stack);
                case AIR_SLOT -> stack.m_150930_(IC2Registries.AIR_CELL.get());
                default -> false;
            };
        }

        @Override
        protected void onContentsChanged(int slot) {
            // Every slot change, including those made by setStackInSlot and extractItem inside the
            // furnace, marks the furnace changed.
            BlastFurnaceBE.this.m_6596_();
        }
    }

    /**
     * Automation on every side: the input and air slots can only be filled, the result and empty
     * cell slots only emptied.
     */
    protected class AutomationInventory implements IItemHandler {
        @Override
        public int getSlots() {
            return INVENTORY_SIZE;
        }

        @Override
        @NotNull
        public ItemStack getStackInSlot(int slot) {
            return BlastFurnaceBE.this.inventory.getStackInSlot(slot);
        }

        @Override
        @NotNull
        public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            // Returning the whole stack means nothing was inserted.
            return slot == INPUT_SLOT || slot == AIR_SLOT ? BlastFurnaceBE.this.inventory.insertItem(slot, stack, simulate) : stack;
        }

        @Override
        @NotNull
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // The input and air slots always answer with an empty stack, so automation cannot pull
            // unused inputs back out.
            return slot == INPUT_SLOT || slot == AIR_SLOT ? ItemStack.f_41583_ : BlastFurnaceBE.this.inventory.extractItem(slot, amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            return BlastFurnaceBE.this.inventory.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            // Delegating keeps the slot rules of FurnaceInventory, so automation sees false for
            // the output slots.
            return BlastFurnaceBE.this.inventory.isItemValid(slot, stack);
        }
    }
}

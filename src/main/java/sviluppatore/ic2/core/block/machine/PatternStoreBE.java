/*
 * Keeps an ordered list of item patterns with a cursor over it, plus a one-slot inventory that
 * accepts only CrystalMemory items. Menu events move the cursor with wraparound, export the
 * selected pattern onto the memory item, or import one from it into the list. refreshInfo must run
 * after any change to the list or cursor: it clamps index and recomputes the cached pattern, its
 * UU amount from UU.instance and the EU figure from ReplicatorBE. Saved data holds the inventory
 * under "inventory" and the list under "patterns", and the same list is written into the tag of
 * the item returned by getWrenchDrop.
 */
package sviluppatore.ic2.core.block.machine;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.CrystalMemory;
import sviluppatore.ic2.core.recipe.IPatternStore;
import sviluppatore.ic2.core.util.Stacks;
import sviluppatore.ic2.core.uu.UU;

public class PatternStoreBE extends BlockEntity implements MenuProvider, IWrenchable, IPatternStore {
    /**
     * Index of the only slot in PatternInventory, shared with PatternStoreMu when it builds its
     * disk slot.
     */
    public static final int DISK_SLOT = 0;
    public static final int INVENTORY_SIZE = 1;
    /**
     * Event ids arrive through PatternStoreMu.m_6366_, which passes on only ids 0 to 3, so these
     * four values must stay contiguous from 0.
     */
    public static final int EVENT_PREVIOUS = 0;
    public static final int EVENT_NEXT = 1;
    public static final int EVENT_EXPORT = 2;
    public static final int EVENT_IMPORT = 3;
    private static final String INVENTORY_TAG = "inventory";
    private static final String PATTERNS_TAG = "patterns";

    protected PatternInventory inventory;
    /**
     * List order defines the cursor positions; entries enter through addPattern, which rejects any
     * entry Stacks.isStackEqual matches to one already stored.
     */
    protected List<ItemStack> patterns = new ArrayList<>();
    protected LazyOptional<IItemHandler> itemCapability;
    /**
     * Kept within [0, patterns.size()) by refreshInfo, or 0 when the list is empty.
     */
    protected int index;
    /**
     * Holds the pattern count, not the last index: with 3 patterns maxIndex is 3 while index
     * ranges over 0 to 2.
     */
    protected int maxIndex;
    protected ItemStack pattern = ItemStack.f_41583_;
    /**
     * May hold a non-finite value when getInBuckets returned one; getPatternUu retries the lookup
     * in that case.
     */
    protected double patternUu;
    protected double patternEu;

    public PatternStoreBE(BlockPos pos, BlockState state) {
        super((BlockEntityType<?>) IC2Registries.PATTERN_STORAGE_BLOCK_ENTITY.get(), pos, state);
        this.inventory = new PatternInventory();
        // The supplier reads the inventory field when resolved; reviveCaps builds a new optional
        // because an invalidated one stays invalid.
        this.itemCapability = LazyOptional.of(() -> this.inventory);
        // With the list still empty, this sets index 0, maxIndex 0 and both cached values to 0.
        this.refreshInfo();
    }

    public ItemStackHandler getInventory() {
        return this.inventory;
    }

    public int getIndex() {
        return this.index;
    }

    public int getMaxIndex() {
        return this.maxIndex;
    }

    public ItemStack getPattern() {
        return this.pattern.m_41777_();
    }

    public double getPatternUu() {
        // Retries the UU lookup only while a pattern is selected and the cached value is not
        // finite; patternEu changes only if the retry gives a finite number, otherwise the stale
        // non-finite value is returned.
        if (!this.pattern.m_41619_() && !Double.isFinite(this.patternUu)) {
            double refreshed = UU.instance.getInBuckets(this.pattern);
            if (Double.isFinite(refreshed)) {
                this.patternUu = refreshed;
                this.patternEu = ReplicatorBE.getPatternEu(refreshed);
            }
        }

        // Each read also refreshes the UU value stored on a CrystalMemory in the disk slot; the
        // menu's server data calls this method on every value it reads.
        ItemStack memory = this.inventory.getStackInSlot(DISK_SLOT);
        if (memory.m_41720_() instanceof CrystalMemory crystalMemory) {
            crystalMemory.refreshUuValue(memory);
        }
        return this.patternUu;
    }

    public double getPatternEu() {
        return this.patternEu;
    }

    /**
     * Unknown ids return from inside the switch, so m_6596_ after it runs only for the four known
     * events.
     */
    public void applyNetworkEvent(int event) {
        switch (event) {
            case EVENT_PREVIOUS -> {
                if (!this.patterns.isEmpty()) {
                    // Stepping back from the first entry wraps to the last: with 3 patterns, index
                    // 0 becomes 2.
                    this.index = this.index <= 0 ? this.patterns.size() - 1 : this.index - 1;
                    this.refreshInfo();
                }
            }
            case EVENT_NEXT -> {
                if (!this.patterns.isEmpty()) {
                    // Stepping forward from the last entry wraps to the first: with 3 patterns,
                    // index 2 becomes 0.
                    this.index = this.index >= this.patterns.size() - 1 ? 0 : this.index + 1;
                    this.refreshInfo();
                }
            }
            case EVENT_EXPORT -> this.exportPattern();
            case EVENT_IMPORT -> this.importPattern();
            default -> {
                return;
            }
        }
        this.m_6596_();
    }

    @Override
    public boolean addPattern(ItemStack stack) {
        // Null or empty stacks are refused with false and leave the list and cursor untouched.
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        ItemStack patternToStore = stack.m_41777_();
        patternToStore.m_41764_(1);
        // Linear scan over every stored pattern, so each add costs time proportional to the list
        // length.
        for (ItemStack stored : this.patterns) {
            if (Stacks.isStackEqual(stored, patternToStore)) {
                return false;
            }
        }
        this.patterns.add(patternToStore);
        this.refreshInfo();
        this.m_6596_();
        // Stored patterns become visible to adjacent ReplicatorBE instances only through this
        // notification.
        this.notifyPatternConsumers();
        return true;
    }

    @Override
    public List<ItemStack> getPatterns() {
        // Returns the live list, so a caller that changes it skips the duplicate check and
        // refreshInfo.
        return this.patterns;
    }

    /**
     * Appends to the current list without clearing it, routing each entry through addPattern, so
     * duplicates in the tag collapse and each accepted entry also runs m_6596_ and
     * notifyPatternConsumers.
     */
    public void readContents(@Nullable CompoundTag source) {
        if (source != null && source.m_128425_(PATTERNS_TAG, Tag.TAG_LIST)) {
            ListTag list = source.m_128437_(PATTERNS_TAG, Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); ++i) {
                ItemStack stack = ItemStack.m_41712_(list.m_128728_(i));
                if (!stack.m_41619_()) {
                    this.addPattern(stack);
                }
            }
            // Needed even when the list tag yields nothing accepted, since addPattern then never
            // called refreshInfo.
            this.refreshInfo();
            return;
        }
        // Without a patterns list in the tag, the list is left as it was and only the cached info
        // is recomputed.
        this.refreshInfo();
    }

    /**
     * Always writes the key, even for an empty list, so a later readContents sees an empty list
     * rather than no tag.
     */
    public void writeContents(CompoundTag target) {
        ListTag list = new ListTag();
        for (ItemStack stored : this.patterns) {
            CompoundTag content = new CompoundTag();
            stored.m_41739_(content);
            list.add(content);
        }
        target.m_128365_(PATTERNS_TAG, list);
    }

    /**
     * Spawns each non-empty slot's stack at the block position's integer coordinates, then empties
     * the slot so a second call spawns nothing.
     */
    public void dropInventory(Level level) {
        for (int slot = 0; slot < this.inventory.getSlots(); ++slot) {
            ItemStack stack = this.inventory.getStackInSlot(slot);
            if (!stack.m_41619_()) {
                Containers.m_18992_(level, this.f_58858_.m_123341_(), this.f_58858_.m_123342_(), this.f_58858_.m_123343_(), stack.m_41777_());
                this.inventory.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_(INVENTORY_TAG, this.inventory.serializeNBT());
        this.writeContents(tag);
    }

    /**
     * The inventory is replaced only when the tag holds a compound under the key; the list is
     * cleared first because readContents appends.
     */
    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        if (tag.m_128425_(INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            this.inventory.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
        }
        this.patterns.clear();
        this.readContents(tag);
    }

    public Component m_5446_() {
        return Component.m_237115_("block.ic2.patternstorage");
    }

    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new PatternStoreMu(containerId, playerInventory, this);
    }

    @Override
    public short getFacing() {
        BlockState state = this.m_58900_();
        return (short)(state.m_61138_(PatternStoreBlock.FACING) ? state.m_61143_(PatternStoreBlock.FACING).m_122411_() : Direction.NORTH.m_122411_());
    }

    @Override
    public void setFacing(short facing) {
        // Does nothing without a level, and writes a new state only when FACING exists and
        // differs, so repeating the same facing causes no block update.
        Direction direction = Direction.m_122376_(facing);
        Level level = this.m_58904_();
        if (level == null) {
            return;
        }
        BlockState state = this.m_58900_();
        if (state.m_61138_(PatternStoreBlock.FACING) && state.m_61143_(PatternStoreBlock.FACING) != direction) {
            level.m_7731_(this.m_58899_(), state.m_61124_(PatternStoreBlock.FACING, direction), Block.UPDATE_ALL);
            this.m_6596_();
        }
    }

    @Override
    public boolean wrenchCanSetFacing(Player player, int side) {
        return false;
    }

    @Override
    public boolean wrenchCanRemove(Player player) {
        return true;
    }

    @Override
    public float getWrenchDropRate() {
        return 1.0f;
    }

    @Override
    public ItemStack getWrenchDrop(Player player) {
        ItemStack result = new ItemStack((ItemLike) IC2Registries.PATTERN_STORAGE_ITEM.get());
        this.writeContents(result.m_41784_());
        return result;
    }

    @Override
    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        // The same handler is returned for every side, including a null side.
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
        this.itemCapability = LazyOptional.of(() -> this.inventory);
    }

    /**
     * Exports nothing when index is out of range, which covers an empty list; getPatternUu is
     * evaluated before writeContentsTag runs.
     */
    protected void exportPattern() {
        if (this.index < 0 || this.index >= this.patterns.size()) {
            return;
        }
        ItemStack memory = this.inventory.getStackInSlot(DISK_SLOT);
        if (memory.m_41720_() instanceof CrystalMemory crystalMemory) {
            crystalMemory.writeContentsTag(memory, this.patterns.get(this.index), this.getPatternUu());
            // Writing the stack back goes through setStackInSlot, which calls onContentsChanged
            // and so refreshes the memory's UU value and runs m_6596_.
            this.inventory.setStackInSlot(DISK_SLOT, memory);
        }
    }

    /**
     * An imported pattern that is empty or already stored is dropped by the checks here and in
     * addPattern.
     */
    protected void importPattern() {
        ItemStack memory = this.inventory.getStackInSlot(DISK_SLOT);
        if (memory.m_41720_() instanceof CrystalMemory crystalMemory) {
            ItemStack recorded = crystalMemory.readItemStack(memory);
            if (!recorded.m_41619_()) {
                this.addPattern(recorded);
            }
        }
    }

    protected void refreshInfo() {
        // An out-of-range cursor resets to 0 rather than clamping to the end: index 5 with 2
        // patterns becomes 0.
        if (this.index < 0 || this.index >= this.patterns.size()) {
            this.index = 0;
        }
        this.maxIndex = this.patterns.size();
        if (this.patterns.isEmpty()) {
            this.pattern = ItemStack.f_41583_;
            this.patternUu = 0.0;
            this.patternEu = 0.0;
        } else {
            this.pattern = this.patterns.get(this.index);
            this.patternUu = UU.instance.getInBuckets(this.pattern);
            this.patternEu = ReplicatorBE.getPatternEu(this.patternUu);
        }
    }

    protected void notifyPatternConsumers() {
        Level level = this.m_58904_();
        // Skipped without a level or when f_46443_ is set; otherwise checks the block entity at
        // each of the six neighbouring positions.
        if (level == null || level.f_46443_) {
            return;
        }
        for (Direction direction : Direction.values()) {
            if (level.m_7702_(this.f_58858_.m_121945_(direction)) instanceof ReplicatorBE replicator) {
                replicator.refreshInfo();
                replicator.m_6596_();
            }
        }
    }

    /**
     * One slot holding at most one item, valid only for a CrystalMemory placed at DISK_SLOT.
     */
    protected class PatternInventory
    extends ItemStackHandler {
        protected PatternInventory() {
            super(1);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return slot == DISK_SLOT && stack.m_41720_() instanceof CrystalMemory;
        }

        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }

        protected void onContentsChanged(int slot) {
            // The memory's UU value is refreshed only with a level whose f_46443_ is false, while
            // m_6596_ below runs in every case.
            if (slot == DISK_SLOT && PatternStoreBE.this.m_58904_() != null && !PatternStoreBE.this.m_58904_().f_46443_) {
                ItemStack stack = this.getStackInSlot(slot);
                if (stack.m_41720_() instanceof CrystalMemory crystalMemory) {
                    crystalMemory.refreshUuValue(stack);
                }
            }
            PatternStoreBE.this.m_6596_();
        }
    }
}

/*
 * Runs a powered item sorter. Items pushed in through the item capability land in an eleven-slot
 * buffer. Each server tick, serverTick first draws energy from the item in the one-slot discharge
 * inventory, then routeItems hands buffered items one at a time to adjacent inventories, then
 * shrinkPhysicalCapacity pulls the energy buffer's capacity back toward 100,000. Each side owns
 * seven slots of a 42-slot filter inventory: items matching a side's filters go to that side, and
 * items no filter matches go only to the default route side, each move costing 20 energy. The
 * upgrade slot sets the sink tier, and all inventories, the filters and the default route are kept
 * in the saved tag.
 */
package sviluppatore.ic2.core.block.machine;

import java.util.EnumSet;
import java.util.Set;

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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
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
import sviluppatore.ic2.core.upgrade.IUpgradableBlock;
import sviluppatore.ic2.core.upgrade.UpgradableProperty;

/**
 * Serves as its own menu provider, wrench target and upgradable block. Automation reaches only the
 * buffer, through MachineItemHandler, while the filter, discharge and upgrade inventories are
 * reached only through the getters below.
 */
public class SorterBE extends EnergyBE implements MenuProvider, IWrenchable, IUpgradableBlock {
    public static final int ENERGY_CAPACITY = 100_000;
    public static final int INITIAL_TIER = 2;
    public static final int DEFAULT_TIER = 1;
    public static final int ENERGY_PER_ITEM = 20;

    public static final int BUFFER_SLOT_COUNT = 11;
    public static final int UPGRADE_SLOT_COUNT = 3;
    public static final int FILTERS_PER_SIDE = 7;
    /**
     * Six directions times seven gives 42 slots, and every index from 0 to 41 fits the byte that
     * saving writes for each filter.
     */
    public static final int FILTER_SLOT_COUNT = FILTERS_PER_SIDE * Direction.values().length;

    private static final String BUFFER_TAG = "buffer";
    private static final String DISCHARGE_TAG = "discharge";
    private static final String UPGRADE_TAG = "upgrade";
    private static final String FILTERS_TAG = "filters";
    private static final String FILTER_INDEX_TAG = "index";
    private static final String DEFAULT_ROUTE_TAG = "defaultroute";

    /**
     * Fixed side order for routeItems, so when filters on several sides match one stack, the sides
     * listed earlier here are served first, the same way every tick.
     */
    private static final Direction[] ROUTING_ORDER = {
            Direction.SOUTH,
            Direction.NORTH,
            Direction.UP,
            Direction.DOWN,
            Direction.EAST,
            Direction.WEST
    };

    protected BufferInventory bufferInventory = new BufferInventory();
    protected DischargeInventory dischargeInventory = new DischargeInventory();
    protected FilterInventory filterInventory = new FilterInventory();
    /**
     * The upgrade slot reports its changes to onInventoryChanged, so inserting or removing an
     * upgrade recomputes the sink tier at once.
     */
    protected InvSlotUpgrade upgradeSlot = new InvSlotUpgrade(this, UPGRADE_SLOT_COUNT, this::onInventoryChanged);
    protected IItemHandler automationInventory = new MachineItemHandler();
    protected LazyOptional<IItemHandler> itemCapability = LazyOptional.of(() -> automationInventory);

    /**
     * Holds a side index from 0 to 5; setDefaultRoute and loading both refuse values outside that
     * range, and loading falls back to 0.
     */
    protected int defaultRoute;

    public SorterBE(BlockPos pos, BlockState state) {
        super((BlockEntityType) IC2Registries.SORTING_MACHINE_BLOCK_ENTITY.get(), pos, state, ENERGY_CAPACITY, INITIAL_TIER, 0);
        // The energy component is set to accept energy only; nothing in this class offers energy
        // outward.
        getEnergyComponent().setAccess(EnergyAccess.INPUT);
    }

    /**
     * Order matters: discharging first makes new energy usable by routing in the same tick, and
     * shrinking last lets capacity raised by a consumable fall back as routing spends energy.
     */
    public void serverTick() {
        this.dischargeItem();
        this.routeItems();
        this.shrinkPhysicalCapacity();
    }

    public ItemStackHandler getBufferInventory() { return this.bufferInventory; }

    public ItemStackHandler getDischargeInventory() { return this.dischargeInventory; }

    public ItemStackHandler getFilterInventory() { return this.filterInventory; }

    public InvSlotUpgrade getUpgradeSlot() { return this.upgradeSlot; }

    public int getDefaultRoute() { return this.defaultRoute; }

    /**
     * Out-of-range or unchanged routes are ignored without any signal, so m_6596_ runs only on a
     * real change.
     */
    public void setDefaultRoute(int route) {
        if (route >= 0 && route < Direction.values().length && this.defaultRoute != route) {
            this.defaultRoute = route;
            this.m_6596_();
        }
    }

    /**
     * Each side's block of seven filter slots starts at its m_122411_ value times seven, so a
     * value of 2 with index 3 reads slot 17. An index outside 0 to 6 returns ItemStack.f_41583_
     * instead of reading into a neighbouring side's block.
     */
    public ItemStack getFilter(Direction direction, int index) {
        if (index < 0 || index >= FILTERS_PER_SIDE) {
            return ItemStack.f_41583_;
        }
        return this.filterInventory.getStackInSlot(direction.m_122411_() * FILTERS_PER_SIDE + index);
    }

    /**
     * Probes the neighbour on the null side first, then on each of the six sides, and reports true
     * at the first handler found.
     */
    public boolean hasAdjacentInventory(Direction direction) {
        Level level = this.m_58904_();
        if (level == null) {
            return false;
        }
        BlockEntity target = level.m_7702_(this.m_58899_().m_121945_(direction));
        if (target == null) {
            return false;
        }
        if (target.getCapability(ForgeCapabilities.ITEM_HANDLER, null).isPresent()) {
            return true;
        }
        for (Direction side : Direction.values()) {
            if (target.getCapability(ForgeCapabilities.ITEM_HANDLER, side).isPresent()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the eleven buffer slots in order, moving at most one item per matching side per slot
     * each tick, and debits 20 energy per move. A stack can therefore leave through several
     * filtered sides in one pass: three matching sides take three items for 60 energy. The energy
     * test sits at the start of each slot, so the pass ends at the first slot reached with under
     * 20 stored.
     */
    protected void routeItems() {
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        for (int index = 0; index < this.bufferInventory.getSlots(); ++index) {
            if (buffer.getEnergy() < ENERGY_PER_ITEM) {
                return;
            }
            ItemStack stack = this.bufferInventory.getStackInSlot(index);
            if (stack.m_41619_()) {
                continue;
            }
            // Sides are tried in ROUTING_ORDER, not in index order.
            for (Direction direction : ROUTING_ORDER) {
                // A side with no handler on the touching face is skipped, and this includes the
                // default route side, which then doesn't end the search.
                IItemHandler target = this.getAdjacentInventory(direction);
                if (target == null) {
                    continue;
                }
                // The default route only takes items that no filter claims, and ends the search;
                // claimed items go on to the filtered sides after it.
                if (direction.m_122411_() == this.defaultRoute) {
                    if (this.matchesAnyFilter(stack)) continue;
                    // When the default side accepts nothing, the stack stays where it is and the
                    // break still ends this slot's search.
                    int inserted = SorterBE.insertOne(target, stack);
                    if (inserted > 0) {
                        this.bufferInventory.consumeWithoutInventoryChange(index, inserted);
                        buffer.debitEnergy(ENERGY_PER_ITEM);
                    }
                    break;
                }
                if (!this.matchesSideFilter(direction, stack)) continue;
                int inserted = SorterBE.insertOne(target, stack);
                if (inserted <= 0) continue;
                this.bufferInventory.consumeWithoutInventoryChange(index, inserted);
                buffer.debitEnergy(ENERGY_PER_ITEM);
                // The slot is read again because consumeWithoutInventoryChange stores a new stack
                // in it; the old reference still holds the count from before the move.
                stack = this.bufferInventory.getStackInSlot(index);
                if (stack.m_41619_()) {
                    break;
                }
            }
        }
    }

    @Nullable
    protected IItemHandler getAdjacentInventory(Direction direction) {
        Level level = this.m_58904_();
        if (level == null) {
            return null;
        }
        BlockEntity target = level.m_7702_(this.m_58899_().m_121945_(direction));
        if (target == null) {
            return null;
        }
        // Asks the neighbour for its handler on the face that touches this block.
        // hasAdjacentInventory instead accepts any side or the null side, so it can report true
        // where this returns null.
        return target.getCapability(ForgeCapabilities.ITEM_HANDLER, direction.m_122424_()).resolve().orElse(null);
    }

    /**
     * Checks only the seven slots of this side's block. Filters that pass the m_41619_ check are
     * skipped, and each remaining filter is compared to the stack with ItemStack.m_150942_.
     */
    protected boolean matchesSideFilter(Direction direction, ItemStack stack) {
        int start = direction.m_122411_() * FILTERS_PER_SIDE;
        for (int index = 0; index < FILTERS_PER_SIDE; ++index) {
            ItemStack filter = this.filterInventory.getStackInSlot(start + index);
            if (filter.m_41619_() || !ItemStack.m_150942_(filter, stack)) continue;
            return true;
        }
        return false;
    }

    /**
     * Scans all 42 filter slots on every side. The default route therefore turns an item away if
     * any side lists it, even a side with no neighbour to take it.
     */
    protected boolean matchesAnyFilter(ItemStack stack) {
        for (int index = 0; index < this.filterInventory.getSlots(); ++index) {
            ItemStack filter = this.filterInventory.getStackInSlot(index);
            if (filter.m_41619_() || !ItemStack.m_150942_(filter, stack)) continue;
            return true;
        }
        return false;
    }

    // Inserts a single item, preferring slots that already hold a matching stack.
    protected static int insertOne(IItemHandler handler, ItemStack source) {
        // Builds a single-item stack from the source and leaves the source as it is; after a
        // return of 1, routeItems removes the item from the buffer itself.
        ItemStack one = source.m_41777_();
        one.m_41764_(1);
        // First pass tops up slots already holding a stack that ItemStack.m_150942_ pairs with the
        // item. The insert is real, not simulated, and a slot that returns a remainder is simply
        // passed over.
        for (int slot = 0; slot < handler.getSlots(); ++slot) {
            ItemStack existing = handler.getStackInSlot(slot);
            if (existing.m_41619_() || !ItemStack.m_150942_(existing, one)) continue;
            ItemStack remainder = handler.insertItem(slot, one, false);
            if (!remainder.m_41619_()) continue;
            return 1;
        }
        // Second pass tries only slots that pass the m_41619_ check. It returns 1 at the first
        // slot that takes the item whole, and the method returns 0 if no slot does.
        for (int slot = 0; slot < handler.getSlots(); ++slot) {
            if (!handler.getStackInSlot(slot).m_41619_()) continue;
            ItemStack remainder = handler.insertItem(slot, one, false);
            if (!remainder.m_41619_()) continue;
            return 1;
        }
        return 0;
    }

    /**
     * Shared callback for the buffer, discharge and upgrade inventories: it recomputes the sink
     * tier before m_6596_. Filter edits skip it and call m_6596_ directly.
     */
    protected void onInventoryChanged() {
        this.setUpgradableBlock();
        this.m_6596_();
    }

    protected void setUpgradableBlock() {
        // With no tier upgrades the tier is 1; an extraTier of 2 gives round((1 + 2) * 1.0) = 3.
        // The energy net is refreshed only when the tier really changes.
        int tier = SorterBE.applyModifier(DEFAULT_TIER, this.upgradeSlot.extraTier, 1.0);
        if (this.getEnergyComponent().getSinkTier() != tier) {
            this.getEnergyComponent().setSinkTier(tier);
            this.refreshEnergyNet();
        }
    }

    /**
     * Rounds (base + extra) * multiplier and caps anything above Integer.MAX_VALUE at that value.
     * For example, base 1, extra 2 and multiplier 1.5 give 4.5, which rounds to 5.
     */
    protected static int applyModifier(int base, int extra, double multiplier) {
        double value = Math.round(((double)base + (double)extra) * multiplier);
        return value > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)value;
    }

    /**
     * Tries the slot's item first as an energy store and, if that adds nothing, as a one-shot
     * consumable. Returns true whenever energy was added.
     */
    protected boolean dischargeItem() {
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        // Demand is measured against the nominal 100,000 and not the current capacity. Once a
        // consumable pushes energy above that, demand goes negative and discharging pauses until
        // energy falls below 99,999.
        double demanded = (double)ENERGY_CAPACITY - buffer.getEnergy();
        if (demanded < 1.0) {
            return false;
        }
        ItemStack stack = this.dischargeInventory.getStackInSlot(0);
        if (stack.m_41619_()) {
            return false;
        }
        int machineTier = this.getEnergyComponent().getSinkTier();
        // An item whose tier is above the sink tier skips extraction and can only count as a
        // consumable. Items that aren't Powered count as the machine's own tier and always pass
        // this test.
        if (SorterBE.getEnergyTier(stack, machineTier) <= machineTier) {
            IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
            if (storage != null && storage.canExtract()) {
                int request = demanded >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)demanded;
                int extracted = storage.extractEnergy(request, false);
                if (extracted > 0) {
                    buffer.addEnergy(extracted);
                    // Writing the stack back calls onContentsChanged, so onInventoryChanged runs
                    // after the item's stored energy has changed.
                    this.dischargeInventory.setStackInSlot(0, stack);
                    return true;
                }
            }
        }
        int consumableEnergy = SorterBE.getConsumableEnergyValue(stack);
        if (consumableEnergy <= 0) {
            return false;
        }
        // Consumables may temporarily push the buffer beyond its nominal capacity.
        double targetEnergy = buffer.getEnergy() + (double)consumableEnergy;
        if (targetEnergy > buffer.getCapacity()) {
            buffer.setCapacity(targetEnergy);
        }
        // One item is used up per call even when demand is far below the item's value, as with the
        // 500 demanded in the example above.
        ItemStack remainder = stack.m_41777_();
        remainder.m_41774_(1);
        this.dischargeInventory.setStackInSlot(0, remainder.m_41619_() ? ItemStack.f_41583_ : remainder);
        buffer.addEnergy(consumableEnergy);
        return true;
    }

    /**
     * Fixed energy per consumed item: 1,200, 800 or 16,000 depending on the item. Any other item
     * returns 0 and cannot be consumed.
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
     * Powered items report their own tier. Any other item returns the fallback, which
     * dischargeItem and canDischarge set to the machine tier so that the tier test passes.
     */
    protected static int getEnergyTier(ItemStack stack, int fallbackTier) {
        if (stack.m_41720_() instanceof Powered item) {
            return item.getEnergyTier(stack);
        }
        return fallbackTier;
    }

    // Returns the capacity to its nominal size, but never below the stored energy.
    protected void shrinkPhysicalCapacity() {
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        // Example: a capacity of 115,500 with 115,280 left after routing eleven items shrinks to
        // 115,280. Once energy drops under 100,000, capacity settles at 100,000.
        double targetCapacity = Math.max((double)ENERGY_CAPACITY, buffer.getEnergy());
        if (Double.compare(buffer.getCapacity(), targetCapacity) != 0) {
            buffer.setCapacity(targetCapacity);
        }
    }

    /**
     * Reads straight from the same energy buffer that routeItems debits and dischargeItem fills;
     * useEnergy spends from it too.
     */
    @Override
    public double getEnergy() { return this.getEnergyComponent().getBuffer().getEnergy(); }

    @Override
    public boolean useEnergy(double amount) { return this.getEnergyComponent().getBuffer().useEnergy(amount); }

    /**
     * Declares only the Transformer property, which matches setUpgradableBlock reading nothing
     * from the upgrade slot but extraTier.
     */
    @Override
    public Set<UpgradableProperty> getUpgradableProperties() { return EnumSet.of(UpgradableProperty.Transformer); }

    /**
     * Drops and clears the buffer, discharge and upgrade slots one stack at a time; filter slots
     * are neither dropped nor cleared here.
     */
    public void dropInventory(Level level) {
        for (int slot = 0; slot < this.bufferInventory.getSlots(); ++slot) {
            this.dropStack(level, this.bufferInventory.getStackInSlot(slot));
            this.bufferInventory.setStackInSlot(slot, ItemStack.f_41583_);
        }
        this.dropStack(level, this.dischargeInventory.getStackInSlot(0));
        this.dischargeInventory.setStackInSlot(0, ItemStack.f_41583_);
        for (int slot = 0; slot < this.upgradeSlot.getSlots(); ++slot) {
            this.dropStack(level, this.upgradeSlot.getStackInSlot(slot));
            this.upgradeSlot.setStackInSlot(slot, ItemStack.f_41583_);
        }
    }

    protected void dropStack(Level level, ItemStack stack) {
        // Stacks that pass the m_41619_ check are skipped; any other stack goes to
        // Containers.m_18992_ at the block position's integer coordinates.
        if (!stack.m_41619_()) {
            Containers.m_18992_(level, (double)this.m_58899_().m_123341_(), (double)this.m_58899_().m_123342_(), (double)this.m_58899_().m_123343_(), stack);
        }
    }

    public Component m_5446_() {
        // Translation key for the screen title.
        return Component.m_237115_("ic2.SortingMachine.gui.name");
    }

    @Nullable
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        // Each call builds a new SorterMu bound to this block entity.
        return new SorterMu(containerId, playerInventory, this);
    }

    /**
     * Restores everything m_183515_ writes. Afterwards shrinkPhysicalCapacity sets capacity to the
     * larger of 100,000 and the loaded energy, so a save holding 115,500 loads with capacity
     * 115,500.
     */
    @Override
    public void m_142466_(CompoundTag tag) {
        // Lift the capacity first so stored energy above the nominal capacity loads intact.
        this.getEnergyComponent().getBuffer().setCapacity(Integer.MAX_VALUE);
        super.m_142466_(tag);
        if (tag.m_128425_(BUFFER_TAG, Tag.TAG_COMPOUND)) {
            this.bufferInventory.deserializeNBT(tag.m_128469_(BUFFER_TAG));
        }
        if (tag.m_128425_(DISCHARGE_TAG, Tag.TAG_COMPOUND)) {
            this.dischargeInventory.deserializeNBT(tag.m_128469_(DISCHARGE_TAG));
        }
        if (tag.m_128425_(UPGRADE_TAG, Tag.TAG_COMPOUND)) {
            this.upgradeSlot.deserializeNBT(tag.m_128469_(UPGRADE_TAG));
        }
        // Clearing first stops filters from before the load surviving in slots the tag doesn't
        // list, because saving writes only occupied filter slots.
        this.clearFilters();
        ListTag filters = tag.m_128437_(FILTERS_TAG, Tag.TAG_COMPOUND);
        for (int listIndex = 0; listIndex < filters.size(); ++listIndex) {
            CompoundTag filterTag = filters.m_128728_(listIndex);
            // Masking with 0xFF reads the saved byte as 0 to 255, so only indexes of 42 and up are
            // dropped. The count is then forced to 1 to match the filter slot limit.
            int index = filterTag.m_128445_(FILTER_INDEX_TAG) & 0xFF;
            if (index < 0 || index >= FILTER_SLOT_COUNT) continue;
            ItemStack stack = ItemStack.m_41712_(filterTag);
            if (stack.m_41619_()) continue;
            stack.m_41764_(1);
            this.filterInventory.setStackInSlot(index, stack);
        }
        int route = tag.m_128451_(DEFAULT_ROUTE_TAG);
        this.defaultRoute = route >= 0 && route < Direction.values().length ? route : 0;
        this.shrinkPhysicalCapacity();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_(BUFFER_TAG, this.bufferInventory.serializeNBT());
        tag.m_128365_(DISCHARGE_TAG, this.dischargeInventory.serializeNBT());
        tag.m_128365_(UPGRADE_TAG, this.upgradeSlot.serializeNBT());
        // Filters are saved sparsely: each slot that fails the m_41619_ check becomes a compound
        // holding its byte index next to the stack's own saved fields, and skipped slots load back
        // cleared.
        ListTag filters = new ListTag();
        for (int index = 0; index < this.filterInventory.getSlots(); ++index) {
            ItemStack stack = this.filterInventory.getStackInSlot(index);
            if (stack.m_41619_()) continue;
            CompoundTag filterTag = new CompoundTag();
            filterTag.m_128344_(FILTER_INDEX_TAG, (byte)index);
            stack.m_41739_(filterTag);
            filters.add(filterTag);
        }
        tag.m_128365_(FILTERS_TAG, filters);
        tag.m_128405_(DEFAULT_ROUTE_TAG, this.defaultRoute);
    }

    /**
     * Used by loading so that the tag alone decides which filters exist.
     */
    protected void clearFilters() {
        for (int index = 0; index < this.filterInventory.getSlots(); ++index) {
            this.filterInventory.setStackInSlot(index, ItemStack.f_41583_);
        }
    }

    @Override
    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        // Returns the same buffer view for every side, the null side included. Its extractItem
        // never touches the buffer.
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
        // A new LazyOptional is built because the one invalidated in invalidateCaps stays invalid.
        this.itemCapability = LazyOptional.of(() -> this.automationInventory);
    }

    @Override
    public boolean wrenchCanSetFacing(Player player, int side) { return false; }

    @Override
    public short getFacing() { return (short) this.getFacingDirection().m_122411_(); }

    @Override
    public void setFacing(short side) {
        // Does nothing when there is no level, when the state lacks FACING, or when the facing
        // already matches. Otherwise it writes the new state with Block.UPDATE_ALL and marks the
        // entity changed.
        Direction direction = Direction.m_122376_((int)side);
        Level level = this.m_58904_();
        if (level == null) {
            return;
        }
        BlockState state = this.m_58900_();
        if (state.m_61138_(SorterBlock.FACING) && state.m_61143_(SorterBlock.FACING) != direction) {
            level.m_7731_(this.m_58899_(), state.m_61124_(SorterBlock.FACING, direction), Block.UPDATE_ALL);
            this.m_6596_();
        }
    }

    @Override
    public boolean wrenchCanRemove(Player player) { return true; }

    @Override
    public float getWrenchDropRate() { return 1.0f; }

    /**
     * Drops a new machine item at full rate; the stored inventories are not added to this drop.
     */
    @Override
    public ItemStack getWrenchDrop(Player player) { return new ItemStack((ItemLike)IC2Registries.SORTING_MACHINE_ITEM.get()); }

    /**
     * Falls back to NORTH when the state lacks FACING, so getFacing always has a value to report.
     */
    protected Direction getFacingDirection() {
        BlockState state = this.m_58900_();
        if (state.m_61138_(SorterBlock.FACING)) {
            return state.m_61143_(SorterBlock.FACING);
        }
        return Direction.NORTH;
    }

    /**
     * Decides through isItemValid what the discharge slot accepts. Items.f_42451_ is refused
     * before the consumable check even though getConsumableEnergyValue rates it at 800. Other
     * consumables pass at once, and energy items must be within tier and give energy in a
     * simulated extraction.
     */
    protected boolean canDischarge(ItemStack stack) {
        if (stack.m_41619_() || stack.m_150930_(Items.f_42451_)) {
            return false;
        }
        if (SorterBE.getConsumableEnergyValue(stack) > 0) {
            return true;
        }
        int machineTier = this.getEnergyComponent().getSinkTier();
        if (SorterBE.getEnergyTier(stack, machineTier) > machineTier) {
            return false;
        }
        IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
        return storage != null && storage.canExtract() && storage.extractEnergy(Integer.MAX_VALUE, true) > 0;
    }

    /**
     * Buffer for incoming items; every normal edit runs onInventoryChanged.
     */
    protected class BufferInventory
    extends ItemStackHandler {
        protected BufferInventory() {
            super(BUFFER_SLOT_COUNT);
        }

        protected void onContentsChanged(int slot) { onInventoryChanged(); }

        // Removes items without triggering the inventory change callback.
        protected void consumeWithoutInventoryChange(int slot, int amount) {
            // Edits the backing list directly, so onContentsChanged, and the tier recalculation
            // with it, is skipped for each routed item; only m_6596_ is called. An amount at or
            // above the count clears the slot.
            ItemStack stack = this.stacks.get(slot);
            if (stack.m_41619_() || amount <= 0) {
                return;
            }
            if (amount >= stack.m_41613_()) {
                this.stacks.set(slot, ItemStack.f_41583_);
            } else {
                ItemStack remainder = stack.m_41777_();
                remainder.m_41774_(amount);
                this.stacks.set(slot, remainder);
            }
            SorterBE.this.m_6596_();
        }
    }

    /**
     * Single slot feeding dischargeItem; isItemValid applies canDischarge to every insert.
     */
    protected class DischargeInventory
    extends ItemStackHandler {
        protected DischargeInventory() {
            super(1);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) { return SorterBE.this.canDischarge(stack); }

        protected void onContentsChanged(int slot) { onInventoryChanged(); }
    }

    /**
     * Forty-two slots holding one item each; a change here only marks the entity changed.
     */
    protected class FilterInventory
    extends ItemStackHandler {
        protected FilterInventory() {
            super(FILTER_SLOT_COUNT);
        }

        @Override
        public int getSlotLimit(int slot) { return 1; }

        protected void onContentsChanged(int slot) { SorterBE.this.m_6596_(); }
    }

    /**
     * Exposes the eleven buffer slots to automation. Inserts, limits and validity pass through to
     * the buffer, and extraction returns ItemStack.f_41583_ without touching it.
     */
    protected class MachineItemHandler
    implements IItemHandler {
        @Override
        public int getSlots() { return BUFFER_SLOT_COUNT; }

        @Override
        @NotNull
        public ItemStack getStackInSlot(int slot) { return SorterBE.this.bufferInventory.getStackInSlot(slot); }

        @Override
        @NotNull
        public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) { return SorterBE.this.bufferInventory.insertItem(slot, stack, simulate); }

        @Override
        @NotNull
        public ItemStack extractItem(int slot, int amount, boolean simulate) { return ItemStack.f_41583_; }

        public int getSlotLimit(int slot) { return SorterBE.this.bufferInventory.getSlotLimit(slot); }

        public boolean isItemValid(int slot, @NotNull ItemStack stack) { return SorterBE.this.bufferInventory.isItemValid(slot, stack); }
    }
}

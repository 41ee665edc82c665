/*
 * Runs a fuel-burning furnace block entity that smelts its input slot using the level's smelting
 * recipes. On each serverTick it refuels from the fuel slot when a result can be produced,
 * advances progress while fuel lasts, and finishes an operation every 160 ticks. It then burns one
 * fuel unit, updates the block's active state and sends start or stop events to clients. A
 * three-slot FurnaceInventory holds the items, and FurnaceItemHandler views over it (one per side
 * plus one sideless) decide which slots automation may fill or drain. Fuel, progress and items are
 * saved to and loaded from NBT under fixed keys.
 */
package sviluppatore.ic2.core.block.machine;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmeltingRecipe;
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

import sviluppatore.ic2.core.FurnaceFuels;
import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.network.IC2Network;

public class IronFurnaceBE extends BlockEntity implements IWrenchable, MenuProvider {
    public static final int INPUT_SLOT = 0;
    public static final int FUEL_SLOT = 1;
    public static final int OUTPUT_SLOT = 2;
    public static final int INVENTORY_SIZE = 3;
    public static final short OPERATION_LENGTH = 160;

    /**
     * Event ids are sent to clients when burning starts or stops, and m_7531_ hands them to
     * clientEventHandler.
     */
    public static final int EVENT_START = 0;
    public static final int EVENT_STOP = 2;

    /**
     * The load and save methods share these keys, so renaming one orphans previously saved data.
     */
    private static final String INVENTORY_TAG = "inventory";
    private static final String FUEL_TAG = "fuel";
    private static final String MAX_FUEL_TAG = "maxFuel";
    private static final String PROGRESS_TAG = "progress";

    protected FurnaceInventory inventory = new FurnaceInventory();
    /**
     * There is one handler per direction, indexed by ordinal, plus one sideless handler, and all
     * of them read and write the same inventory.
     */
    protected IItemHandler[] sidedInventory = new IItemHandler[Direction.values().length];
    protected IItemHandler generalInventory = new FurnaceItemHandler(null);
    protected LazyOptional<IItemHandler>[] sidedInventoryCapabilities = new LazyOptional[Direction.values().length];
    protected LazyOptional<IItemHandler> generalInventoryCapability;

    /**
     * fuel is the remaining burn ticks, maxFuel is the burn ticks of the last item consumed, and
     * progress counts toward OPERATION_LENGTH.
     */
    protected int fuel;
    protected int maxFuel;
    protected short progress;
    /**
     * Static and shared by every instance; null means client events fall through to the
     * superclass.
     */
    @Nullable protected static BiConsumer<IronFurnaceBE, Integer> clientEventHandler;

    public static void setClientEventHandler(@Nullable BiConsumer<IronFurnaceBE, Integer> handler) {
        clientEventHandler = handler;
    }

    public IronFurnaceBE(BlockPos pos, BlockState state) {
        super((BlockEntityType<?>) IC2Registries.IRON_FURNACE_BLOCK_ENTITY.get(), pos, state);

        // Each lambda captures its own handler, so a side's capability hands out the same object
        // until it is invalidated.
        for (Direction direction : Direction.values()) {
            FurnaceItemHandler handler = new FurnaceItemHandler(direction);
            this.sidedInventory[direction.ordinal()] = handler;
            this.sidedInventoryCapabilities[direction.ordinal()] = LazyOptional.of(() -> handler);
        }
        this.generalInventoryCapability = LazyOptional.of(() -> this.generalInventory);
    }

    public void serverTick() {
        boolean changed = false;
        boolean wasBurning = this.isBurning();
        boolean canOperate = this.canOperate();

        // Fuel is only taken when a result can be produced and stored, so an idle furnace keeps
        // its fuel item. When no fuel is found, both fuel and maxFuel become 0.
        if (this.fuel <= 0 && canOperate) {
            this.fuel = this.maxFuel = this.consumeFuel();
            if (this.fuel > 0) {
                changed = true;
            }
        }

        // Progress needs both fuel and a storable result, and any tick without them resets
        // progress to 0, discarding partial work.
        if (this.isBurning() && canOperate) {
            ++this.progress;
            changed = true;
            // With a fuel value of 1600, one item lasts 1600 ticks, which is ten operations of 160
            // ticks each.
            if (this.progress >= OPERATION_LENGTH) {
                this.progress = 0;
                this.operate();
            }
        } else if (this.progress != 0) {
            this.progress = 0;
            changed = true;
        }

        // Fuel burns down even when nothing can be smelted, and only after progress was counted,
        // so the last tick of fuel still advances work.
        if (this.fuel > 0) {
            --this.fuel;
            changed = true;
        }

        // Events fire only when burning differs from the start of this tick. Fuel running out at
        // the end of one tick sends a stop, and refuelling on the next tick sends a start.
        boolean burning = this.isBurning();
        this.setActive(burning);
        if (burning != wasBurning) {
            this.sendMachineEvent(burning ? EVENT_START : EVENT_STOP);
        }

        // changed covers fuel, progress and refuel; setActive and inventory changes call m_6596_
        // on their own.
        if (changed) {
            this.m_6596_();
        }
    }

    public ItemStackHandler getInventory() {
        return this.inventory;
    }

    public int getFuel() {
        return this.fuel;
    }

    public int getMaxFuel() {
        return this.maxFuel;
    }

    public int getProgress() {
        // Masks the short to its unsigned 16-bit value.
        return this.progress & 0xFFFF;
    }

    public boolean isBurning() {
        return this.fuel > 0;
    }

    /**
     * Requires an input with a smelting result that fits the output slot. It gates both refuelling
     * and progress in serverTick.
     */
    public boolean canOperate() {
        ItemStack output = this.getOutput();
        return !output.m_41619_() && this.canAddOutput(output);
    }

    public ItemStack getResultFor(ItemStack stack) {
        return this.getOutput(stack);
    }

    /**
     * Rechecks the canOperate conditions because it is public, and does nothing if they fail.
     */
    public void operate() {
        ItemStack output = this.getOutput();
        if (output.m_41619_() || !this.canAddOutput(output)) {
            return;
        }

        ItemStack current = this.inventory.getStackInSlot(OUTPUT_SLOT);
        if (current.m_41619_()) {
            // Writes copies rather than the recipe result or current stack itself. It uses
            // setStackInSlot because the output slot's isItemValid rejects every item.
            this.inventory.setStackInSlot(OUTPUT_SLOT, output.m_41777_());
        } else {
            ItemStack merged = current.m_41777_();
            merged.m_41769_(output.m_41613_());
            this.inventory.setStackInSlot(OUTPUT_SLOT, merged);
        }

        // One input item is removed only after the result has been stored.
        this.inventory.extractItem(INPUT_SLOT, 1, false);
    }

    public void dropInventory(Level level) {
        // Each non-empty slot is spawned as a copy at the block position and then cleared, so a
        // second call drops nothing.
        for (int slot = 0; slot < INVENTORY_SIZE; ++slot) {
            ItemStack stack = this.inventory.getStackInSlot(slot);
            if (!stack.m_41619_()) {
                Containers.m_18992_(level, this.f_58858_.m_123341_(), this.f_58858_.m_123342_(),
                        this.f_58858_.m_123343_(), stack.m_41777_());
                this.inventory.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("ic2.IronFurnace.gui.name");
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new IronFurnaceMu(containerId, playerInventory, this);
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
        // Only the FACING property changes, only when the block has it and it differs, and nothing
        // happens without a level.
        Direction direction = Direction.m_122376_(side);
        Level level = this.m_58904_();
        if (level == null) {
            return;
        }

        BlockState state = this.m_58900_();
        if (state.m_61138_(IronFurnaceBlock.FACING) && state.m_61143_(IronFurnaceBlock.FACING) != direction) {
            level.m_7731_(this.f_58858_, state.m_61124_(IronFurnaceBlock.FACING, direction), Block.UPDATE_ALL);
            this.m_6596_();
        }
    }

    @Override
    public boolean wrenchCanRemove(Player player) {
        return true;
    }

    @Override
    public float getWrenchDropRate() {
        // The wrench always returns the full item.
        return 1.0F;
    }

    @Override
    public ItemStack getWrenchDrop(Player player) {
        return new ItemStack((ItemLike) IC2Registries.IRON_FURNACE_ITEM.get());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        // Missing numeric keys read as 0, and the inventory keeps its current contents when its
        // tag is absent or not a compound.
        super.m_142466_(tag);
        this.fuel = tag.m_128451_(FUEL_TAG);
        this.maxFuel = tag.m_128451_(MAX_FUEL_TAG);
        this.progress = tag.m_128448_(PROGRESS_TAG);
        if (tag.m_128425_(INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            this.inventory.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_(FUEL_TAG, this.fuel);
        tag.m_128405_(MAX_FUEL_TAG, this.maxFuel);
        tag.m_128376_(PROGRESS_TAG, this.progress);
        tag.m_128365_(INVENTORY_TAG, this.inventory.serializeNBT());
    }

    @Override
    public boolean m_7531_(int id, int type) {
        Level level = this.m_58904_();
        // The event is consumed only on the client with a handler set, and the type argument is
        // not used. On the server, or with no handler, the superclass decides.
        if (level != null && level.f_46443_ && clientEventHandler != null) {
            clientEventHandler.accept(this, id);
            return true;
        }

        return super.m_7531_(id, type);
    }

    @NotNull
    @Override
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        if (capability == ForgeCapabilities.ITEM_HANDLER) {
            // A null side gets the general handler, which ignores side preferences, while a given
            // side gets its own handler. Other capabilities go to the superclass.
            return (side == null ? this.generalInventoryCapability : this.sidedInventoryCapabilities[side.ordinal()]).cast();
        }

        return super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        this.generalInventoryCapability.invalidate();
        for (LazyOptional<IItemHandler> capability : this.sidedInventoryCapabilities) {
            capability.invalidate();
        }
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // Invalidated LazyOptionals stay invalid, so new ones are built around the same handler
        // objects.
        this.generalInventoryCapability = LazyOptional.of(() -> this.generalInventory);
        for (Direction direction : Direction.values()) {
            IItemHandler handler = this.sidedInventory[direction.ordinal()];
            this.sidedInventoryCapabilities[direction.ordinal()] = LazyOptional.of(() -> handler);
        }
    }

    protected void sendMachineEvent(int event) {
        Level level = this.m_58904_();
        // Only the server sends the event, always with data 0, and clients receive it in m_7531_.
        if (level != null && !level.f_46443_) {
            IC2Network.sendBlockEntityEvent(level, this.f_58858_, event, 0);
        }
    }

    protected void setActive(boolean active) {
        Level level = this.m_58904_();
        if (level == null) {
            return;
        }

        BlockState state = this.m_58900_();
        // The block is written only when it has ACTIVE and the value differs, using
        // UPDATE_CLIENTS, so ticks without a change cost no block update.
        if (state.m_61138_(IronFurnaceBlock.ACTIVE)
                && state.m_61143_(IronFurnaceBlock.ACTIVE) != active) {
            level.m_7731_(this.f_58858_, state.m_61124_(IronFurnaceBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
            this.m_6596_();
        }
    }

    protected Direction getFacingDirection() {
        BlockState state = this.m_58900_();
        // Blocks without FACING report NORTH.
        return state.m_61138_(IronFurnaceBlock.FACING) ? state.m_61143_(IronFurnaceBlock.FACING) : Direction.NORTH;
    }

    protected ItemStack getOutput() {
        return this.getOutput(this.inventory.getStackInSlot(INPUT_SLOT));
    }

    protected ItemStack getOutput(ItemStack stack) {
        Level level = this.m_58904_();
        // With no level or an empty stack there is no result, so nothing is valid for the input
        // slot before the level is set.
        if (level == null || stack.m_41619_()) {
            return ItemStack.f_41583_;
        }

        // The stack is wrapped in a one-slot container to query the level's smelting recipes, and
        // the first match supplies the result.
        SimpleContainer input = new SimpleContainer(stack);
        SmeltingRecipe recipe = level.m_7465_().m_44015_(RecipeType.f_44108_, input, level).orElse(null);
        if (recipe == null) {
            return ItemStack.f_41583_;
        }
        return recipe.m_5874_(input, level.m_9598_());
    }

    protected boolean matchesSmelting(ItemStack stack) {
        return !this.getOutput(stack).m_41619_();
    }

    protected boolean canAddOutput(ItemStack output) {
        ItemStack current = this.inventory.getStackInSlot(OUTPUT_SLOT);
        // The limit is the smaller of the item's max stack size and the slot limit. An empty slot
        // takes the result up to that limit, and an occupied slot takes only a stack that passes
        // the ItemStack comparison with a sum within its limits. For example, 63 plus a result of
        // 1 fits a limit of 64, but 64 plus 1 does not.
        int limit = Math.min(output.m_41741_(), this.inventory.getSlotLimit(OUTPUT_SLOT));

        if (current.m_41619_()) {
            return output.m_41613_() <= limit;
        }

        return ItemStack.m_150942_(current, output)
                && current.m_41613_() + output.m_41613_() <= Math.min(current.m_41741_(), this.inventory.getSlotLimit(OUTPUT_SLOT));
    }

    protected int consumeFuel() {
        ItemStack stack = this.inventory.getStackInSlot(FUEL_SLOT);
        int fuelValue = getFuelValue(stack);
        if (fuelValue <= 0) {
            return 0;
        }

        // A remainder item (e.g. an empty container) can only replace a single fuel item.
        boolean hasRemainder = stack.hasCraftingRemainingItem();
        if (stack.m_41613_() > 1 && hasRemainder) {
            return 0;
        }

        // A single item is replaced by its remainder or cleared, while a larger stack is copied
        // and shrunk by one, so the stored stack is never changed in place.
        if (stack.m_41613_() == 1) {
            this.inventory.setStackInSlot(FUEL_SLOT, hasRemainder ? stack.getCraftingRemainingItem() : ItemStack.f_41583_);
        } else {
            ItemStack remaining = stack.m_41777_();
            remaining.m_41774_(1);
            this.inventory.setStackInSlot(FUEL_SLOT, remaining);
        }

        return fuelValue;
    }

    protected static int getFuelValue(ItemStack stack) {
        // A positive value means the item is burnable; it is the number of burn ticks serverTick
        // counts down.
        return FurnaceFuels.getFuelValue(stack, true);
    }

    protected class FurnaceInventory extends ItemStackHandler {
        protected FurnaceInventory() {
            super(INVENTORY_SIZE);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            // Input accepts only items with a smelting result, fuel only items with a fuel value,
            // and the output slot accepts nothing, so only operate fills it.
            return switch (slot) {
                case INPUT_SLOT -> matchesSmelting(stack);
                case FUEL_SLOT -> getFuelValue(stack) > 0;
                default -> false;
            };
        }

        @Override
        protected void onContentsChanged(int slot) {
            // Every content change, including one made through a sided handler, calls the block
            // entity's m_6596_.
            IronFurnaceBE.this.m_6596_();
        }
    }

    protected class FurnaceItemHandler implements IItemHandler {
        /**
         * null marks the general handler, which skips every side rule.
         */
        protected Direction side;

        protected FurnaceItemHandler(@Nullable Direction side) {
            this.side = side;
        }

        @Override
        public int getSlots() {
            return INVENTORY_SIZE;
        }

        @NotNull
        @Override
        public ItemStack getStackInSlot(int slot) {
            return IronFurnaceBE.this.inventory.getStackInSlot(slot);
        }

        @NotNull
        @Override
        public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            if (!this.canInsert(slot, stack)) {
                // A refused stack comes back unchanged, meaning nothing was inserted.
                return stack;
            }
            return IronFurnaceBE.this.inventory.insertItem(slot, stack, simulate);
        }

        @NotNull
        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            if (!this.canExtract(slot)) {
                return ItemStack.f_41583_;
            }
            return IronFurnaceBE.this.inventory.extractItem(slot, amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            return IronFurnaceBE.this.inventory.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return this.canInsert(slot, stack);
        }

        // Off-side access is refused when another valid slot prefers this side.
        protected boolean canInsert(int slot, ItemStack stack) {
            // Example from DOWN: a smeltable item may enter the input slot, which prefers UP,
            // because neither other slot accepts it, so no other valid slot claims DOWN.
            if (!IronFurnaceBE.this.inventory.isItemValid(slot, stack)) {
                return false;
            }
            if (this.side == null || this.preferredSideMatches(slot, this.side)) {
                return true;
            }
            for (int other = 0; other < INVENTORY_SIZE; ++other) {
                if (other != slot
                        && IronFurnaceBE.this.inventory.isItemValid(other, stack)
                        && this.preferredSideMatches(other, this.side)) {
                    return false;
                }
            }
            return true;
        }

        protected boolean canExtract(int slot) {
            // Extraction follows the same rule with slotCanOutput in place of validity. From DOWN
            // the fuel slot refuses, because the output slot can always output and prefers DOWN.
            if (!this.slotCanOutput(slot)) {
                return false;
            }
            if (this.side == null || this.preferredSideMatches(slot, this.side)) {
                return true;
            }
            for (int other = 0; other < INVENTORY_SIZE; ++other) {
                if (other != slot
                        && this.slotCanOutput(other)
                        && this.preferredSideMatches(other, this.side)) {
                    return false;
                }
            }
            return true;
        }

        protected boolean slotCanOutput(int slot) {
            ItemStack stack = IronFurnaceBE.this.inventory.getStackInSlot(slot);
            // Input and fuel slots give up only items that no longer serve them, such as a
            // non-burnable remainder in the fuel slot, while the output slot always can.
            return switch (slot) {
                case INPUT_SLOT -> !stack.m_41619_() && !matchesSmelting(stack);
                case FUEL_SLOT -> !stack.m_41619_() && getFuelValue(stack) <= 0;
                case OUTPUT_SLOT -> true;
                default -> false;
            };
        }

        protected boolean preferredSideMatches(int slot, Direction direction) {
            // Input prefers UP and output prefers DOWN, while fuel's preference comes from the
            // direction's axis test.
            return switch (slot) {
                case INPUT_SLOT -> direction == Direction.UP;
                case FUEL_SLOT -> direction.m_122434_().m_122479_();
                case OUTPUT_SLOT -> direction == Direction.DOWN;
                default -> false;
            };
        }
    }
}

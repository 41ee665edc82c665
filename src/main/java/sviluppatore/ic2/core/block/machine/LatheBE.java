/*
 * Holds a lathe's three-slot inventory (tool, workpiece, output) and a kinetic buffer capped at
 * 10000. Each server tick the buffer decays by about one percent, then refills from the first
 * adjacent IKineticSource offering nonzero bandwidth. process shapes one of five workpiece
 * positions: it lowers that position's state, adds one point of tool wear, spends 1000 from the
 * buffer, and may add an output item. canWork gates processing on item types, tool hardness and,
 * unless bypassed, buffer level. Automation sees a wrapper that inserts only into the tool and
 * workpiece slots and extracts only from the output. The buffer and inventory persist under the
 * kUBuffer and inventory tags.
 */
package sviluppatore.ic2.core.block.machine;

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
import sviluppatore.ic2.core.energy.IKineticSource;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.ILathe;

public class LatheBE extends BlockEntity implements MenuProvider, IWrenchable {
    public static final int TOOL_SLOT = 0;
    public static final int LATHE_SLOT = 1;
    public static final int OUTPUT_SLOT = 2;
    public static final int INVENTORY_SIZE = 3;
    public static final int MAX_KU_BUFFER = 10000;
    private static final String INVENTORY_TAG = "inventory";
    private static final String KU_BUFFER_TAG = "kUBuffer";
    /**
     * Slot 0 holds the tool, slot 1 the workpiece and slot 2 the output, as the constants above
     * name them.
     */
    protected LatheBE.LatheInventory inventory = new LatheBE.LatheInventory();
    protected IItemHandler automationInventory = new LatheBE.LatheAutomationHandler();
    /**
     * Built from a lambda so the same wrapper is handed out; reviveCaps recreates it after
     * invalidation.
     */
    protected LazyOptional<IItemHandler> itemCapability;
    /**
     * Kept between 0 and MAX_KU_BUFFER in practice: requests never exceed the free space, and
     * process spends only after canWork confirmed at least 1000.
     */
    protected int kUBuffer;

    public LatheBE(BlockPos pos, BlockState state) {
        super((BlockEntityType)IC2Registries.LATHE_BLOCK_ENTITY.get(), pos, state);
        this.itemCapability = LazyOptional.of(() -> {
            return this.automationInventory;
        });
    }

    public void serverTick() {
        int before = this.kUBuffer;
        // Active state is judged on the buffer as it stood at the start of the tick, before decay
        // and refill.
        this.updateActiveState(this.kUBuffer > 500);
        // Decay is one percent with integer division plus half a unit, then truncated. For
        // example, 1000 becomes 989.5 and then 989, and 50 becomes 49; at 0 the result is -0.5,
        // which truncates back to 0.
        this.kUBuffer = (int)((float)this.kUBuffer - ((float)(this.kUBuffer / 100) + 0.5F));
        // Refilling after decay sizes the request by the space freed this tick.
        this.requestKineticEnergy();
        // Marks the entity dirty only when the buffer value actually changed.
        if (this.kUBuffer != before) {
            this.m_6596_();
        }

    }

    public ItemStackHandler getInventory() {
        return this.inventory;
    }

    public int getKUBuffer() {
        return this.kUBuffer;
    }

    public boolean process(int position) {
        // Only positions 0 to 4 are accepted, and canWork(false) also enforces the 1000 energy
        // minimum, which makes the casts below hold.
        if (position >= 0 && position < 5 && this.canWork(false)) {
            ItemStack latheStack = this.inventory.getStackInSlot(1);
            ItemStack toolStack = this.inventory.getStackInSlot(0);
            ILathe latheItem = (ILathe)latheStack.m_41720_();
            ILathe.ILatheTool tool = (ILathe.ILatheTool)toolStack.m_41720_();
            ItemStack output = latheItem.getOutputItem(latheStack, position);
            // Checks output room before shaping anything, so a full output slot blocks work even
            // when the chance roll would have failed.
            if (!this.canAddOutput(output)) {
                return false;
            } else {
                int[] currentState = latheItem.getCurrentState(latheStack);
                // A position already at 1 or below cannot be cut further, so each position stops
                // at 1.
                if (currentState[position] <= 1) {
                    return false;
                } else {
                    latheItem.setState(latheStack, position, currentState[position] - 1);
                    Level level = this.m_58904_();
                    // The random float is compared with the item's chance, so a chance of 0.25
                    // adds output on about a quarter of cuts.
                    if (level != null && level.f_46441_.m_188501_() < latheItem.getOutputChance(latheStack, position)) {
                        this.addOutput(output);
                    }

                    // Wear is recorded on the tool stack in place; once it reaches the maximum,
                    // the tool is removed from slot 0.
                    tool.setCustomDamage(toolStack, tool.getCustomDamage(toolStack) + 1);
                    if (tool.getCustomDamage(toolStack) >= tool.getMaxCustomDamage(toolStack)) {
                        this.inventory.setStackInSlot(0, ItemStack.f_41583_);
                    }

                    this.kUBuffer -= 1000;
                    // Needed because editing the stacks in place does not pass through the
                    // handler's change callback.
                    this.inventory.onMachineChanged();
                    this.m_6596_();
                    return true;
                }
            }
        } else {
            return false;
        }
    }

    public boolean canWork(boolean power) {
        ItemStack toolStack = this.inventory.getStackInSlot(0);
        if (!toolStack.m_41619_() && toolStack.m_41720_() instanceof ILathe.ILatheTool) {
            ILathe.ILatheTool tool = (ILathe.ILatheTool)toolStack.m_41720_();
            ItemStack latheStack = this.inventory.getStackInSlot(1);
            if (!latheStack.m_41619_() && latheStack.m_41720_() instanceof ILathe) {
                ILathe latheItem = (ILathe)latheStack.m_41720_();
                // With power false, a buffer under 1000 fails. Otherwise the tool must be strictly
                // harder than the workpiece, so equal hardness fails.
                return this.kUBuffer < 1000 && !power ? false : tool.getHardness(toolStack) > latheItem.getHardness(latheStack);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    protected void requestKineticEnergy() {
        Level level = this.m_58904_();
        if (level != null) {
            Direction[] directions = Direction.values();
            int count = directions.length;

            // Scans directions in Direction.values() order and stops at the first source with
            // nonzero bandwidth, even if it then delivers nothing.
            for(int i = 0; i < count; ++i) {
                Direction direction = directions[i];
                BlockEntity blockEntity = level.m_7702_(this.f_58858_.m_121945_(direction));
                if (blockEntity instanceof IKineticSource) {
                    IKineticSource source = (IKineticSource)blockEntity;
                    // The source is queried with the side given by m_122424_ of the scanned
                    // direction.
                    Direction sourceSide = direction.m_122424_();
                    int bandwidth = source.maxrequestkineticenergyTick(sourceSide);
                    if (bandwidth != 0) {
                        // Caps the request at the free space: with a buffer of 9500 and bandwidth
                        // 800, the request is 500.
                        int request = Math.min(bandwidth, MAX_KU_BUFFER - this.kUBuffer);
                        // Adds what the source reports delivering, which may be less than the
                        // request.
                        this.kUBuffer += source.requestkineticenergy(sourceSide, request);
                        return;
                    }
                }
            }

        }
    }

    protected boolean canAddOutput(ItemStack output) {
        // A null or empty output counts as having no room, so process refuses the cut.
        if (output != null && !output.m_41619_()) {
            ItemStack existing = this.inventory.getStackInSlot(2);
            int limit;
            if (existing.m_41619_()) {
                // For an empty slot, the limit is the smaller of the output's stack maximum and
                // the slot limit.
                limit = Math.min(output.m_41741_(), this.inventory.getSlotLimit(2));
                return output.m_41613_() <= limit;
            } else if (!ItemStack.m_150942_(existing, output)) {
                return false;
            } else {
                limit = Math.min(existing.m_41741_(), this.inventory.getSlotLimit(2));
                // For example, an existing 60 plus an output of 5 against a limit of 64 fails.
                return existing.m_41613_() + output.m_41613_() <= limit;
            }
        } else {
            return false;
        }
    }

    protected void addOutput(ItemStack output) {
        ItemStack existing = this.inventory.getStackInSlot(2);
        if (existing.m_41619_()) {
            // Stores a copy, so the slot does not share the stack object the workpiece item
            // returned.
            this.inventory.setStackInSlot(2, output.m_41777_());
        } else {
            // Growing the existing stack in place bypasses onContentsChanged, hence the explicit
            // notification that follows.
            existing.m_41769_(output.m_41613_());
            this.inventory.onMachineChanged();
        }

    }

    protected void updateActiveState(boolean active) {
        Level level = this.m_58904_();
        if (level != null) {
            BlockState state = this.m_58900_();
            if (state.m_61138_(LatheBlock.ACTIVE)) {
                boolean currentValue = state.m_61143_(LatheBlock.ACTIVE);
                // Writes the block only when ACTIVE differs, avoiding a client update on every
                // tick; states without ACTIVE are left alone.
                if (currentValue != active) {
                    level.m_7731_(this.m_58899_(), state.m_61124_(LatheBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
                }
            }

        }
    }

    public void dropInventory(Level level) {
        for(int slot = 0; slot < this.inventory.getSlots(); ++slot) {
            ItemStack stack = this.inventory.getStackInSlot(slot);
            if (!stack.m_41619_()) {
                // Each stack is spawned at the block's corner coordinates, then its slot is
                // cleared so it cannot be dropped twice.
                Containers.m_18992_(level, (double)this.f_58858_.m_123341_(), (double)this.f_58858_.m_123342_(), (double)this.f_58858_.m_123343_(), stack);
                this.inventory.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }

    }

    public Component m_5446_() {
        return Component.m_237115_("ic2.Lathe.gui.name");
    }

    @org.jetbrains.annotations.Nullable
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new LatheMu(containerId, playerInventory, this);
    }

    public void m_142466_(CompoundTag nbt) {
        super.m_142466_(nbt);
        // A missing kUBuffer tag reads as 0.
        this.kUBuffer = nbt.m_128451_("kUBuffer");
        // The inventory is restored only when a compound tag is present; otherwise the current
        // contents stay.
        if (nbt.m_128425_("inventory", Tag.TAG_COMPOUND)) {
            this.inventory.deserializeNBT(nbt.m_128469_("inventory"));
        }

    }

    protected void m_183515_(CompoundTag nbt) {
        super.m_183515_(nbt);
        nbt.m_128405_("kUBuffer", this.kUBuffer);
        nbt.m_128365_("inventory", this.inventory.serializeNBT());
    }

    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @org.jetbrains.annotations.Nullable Direction side) {
        // The side is ignored, so every face exposes the same automation wrapper.
        return capability == ForgeCapabilities.ITEM_HANDLER ? this.itemCapability.cast() : super.getCapability(capability, side);
    }

    public void invalidateCaps() {
        super.invalidateCaps();
        this.itemCapability.invalidate();
    }

    public void reviveCaps() {
        super.reviveCaps();
        // A fresh LazyOptional is needed because the one invalidated in invalidateCaps stays
        // invalid.
        this.itemCapability = LazyOptional.of(() -> {
            return this.automationInventory;
        });
    }

    protected Direction getFacingDirection() {
        BlockState state = this.m_58900_();
        // Falls back to NORTH when the state lacks FACING, so getFacing always has a value.
        return state.m_61138_(LatheBlock.FACING) ? state.m_61143_(LatheBlock.FACING) : Direction.NORTH;
    }

    public boolean wrenchCanSetFacing(Player player, int side) {
        // Allows the wrench only when the requested side index differs from the current one.
        return this.getFacing() != side;
    }

    public short getFacing() {
        return (short)this.getFacingDirection().m_122411_();
    }

    public void setFacing(short side) {
        Direction direction = Direction.m_122376_(side);
        Level level = this.m_58904_();
        if (level != null) {
            BlockState state = this.m_58900_();
            // Skips the write when the state lacks FACING or already faces that way; UPDATE_ALL
            // also notifies neighbours.
            if (state.m_61138_(LatheBlock.FACING) && state.m_61143_(LatheBlock.FACING) != direction) {
                level.m_7731_(this.m_58899_(), state.m_61124_(LatheBlock.FACING, direction), Block.UPDATE_ALL);
                this.m_6596_();
            }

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
        // The drop is a fresh lathe item, so it carries neither the inventory nor the buffer.
        return new ItemStack((ItemLike)IC2Registries.LATHE_ITEM.get());
    }

    protected class LatheInventory extends ItemStackHandler {
        protected LatheInventory() {
            super(3);
        }

        /**
         * Only slot 0 accepts tools and slot 1 workpieces; slot 2 rejects all insertion, while
         * addOutput fills it through setStackInSlot.
         */
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            boolean valid;
            switch(slot) {
                case 0:
                    valid = stack.m_41720_() instanceof ILathe.ILatheTool;
                    break;
                case 1:
                    valid = stack.m_41720_() instanceof ILathe;
                    break;
                default:
                    valid = false;
            }

            return valid;
        }

        protected void onContentsChanged(int slot) {
            LatheBE.this.m_6596_();
        }

        /**
         * Marks the same dirty state as onContentsChanged, for changes made to stacks in place.
         */
        protected void onMachineChanged() {
            LatheBE.this.m_6596_();
        }
    }

    protected class LatheAutomationHandler implements IItemHandler {
        protected LatheAutomationHandler() {
        }

        public int getSlots() {
            return 3;
        }

        @NotNull
        public ItemStack getStackInSlot(int slot) {
            return LatheBE.this.inventory.getStackInSlot(slot);
        }

        @NotNull
        public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            // Insertion into the output slot returns the stack unchanged, meaning nothing was
            // accepted.
            return slot == 2 ? stack : LatheBE.this.inventory.insertItem(slot, stack, simulate);
        }

        @NotNull
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Only the output slot can be extracted from; the tool and workpiece stay put.
            return slot != 2 ? ItemStack.f_41583_ : LatheBE.this.inventory.extractItem(slot, amount, simulate);
        }

        public int getSlotLimit(int slot) {
            return LatheBE.this.inventory.getSlotLimit(slot);
        }

        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            // Reports the output slot as invalid, matching insertItem's refusal for it.
            return slot != 2 && LatheBE.this.inventory.isItemValid(slot, stack);
        }
    }
}

/*
 * Heat source whose output depends only on how many of its six single-item fuel slots are filled.
 * Each server tick refills the heat buffer to the current maximum, then sets the active flag while
 * any heat is buffered. The slots are saved under the inventory tag. The menu gets the full
 * inventory, while automation on the top side gets an insert-only view.
 */
package sviluppatore.ic2.core.block.heatgenerator;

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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.init.IC2Registries;

public class RTHeatBE extends HeatSourceBE implements MenuProvider {
    public static final int FUEL_SLOT_COUNT = 6;
    public static final double OUTPUT_MULTIPLIER = 2.0;
    private static final String INVENTORY_TAG = "inventory";
    protected RTHeatBE.FuelInventory inventory;
    protected IItemHandler automationHandler;
    protected LazyOptional<IItemHandler> itemCapability;

    public RTHeatBE(BlockPos pos, BlockState state) {
        super((BlockEntityType) IC2Registries.RT_HEAT_GENERATOR_BLOCK_ENTITY.get(), pos, state);
        this.inventory = new RTHeatBE.FuelInventory();
        this.automationHandler = new RTHeatBE.FuelAutomationHandler();
        // The capability wraps the automation handler rather than the raw inventory, so other
        // blocks reach only the insert-only view.
        this.itemCapability = LazyOptional.of(() -> {
            return this.automationHandler;
        });
    }

    public void serverTick() {
        // Refill runs before the active check, so the block stays active whenever at least one
        // slot is filled.
        this.refillHeatBuffer();
        this.setActive(this.getHeatBuffer() > 0);
    }

    public ItemStackHandler getInventory() {
        return this.inventory;
    }

    protected int fillHeatBuffer(int maxAmount) {
        // The request is granted in full up to the maximum without using anything up, so after a
        // refill the buffer equals the maximum.
        return Math.min(maxAmount, this.getMaxHeatEmittedPerTick());
    }

    public int getMaxHeatEmittedPerTick() {
        int count = 0;

        // Counts filled slots rather than items; since each slot holds one item, this is the
        // pellet count. For example, 1 pellet gives 2, 3 give 8 and 6 give 64.
        for(int slot = 0; slot < 6; ++slot) {
            if (!this.inventory.getStackInSlot(slot).m_41619_()) {
                ++count;
            }
        }

        // Output doubles with each additional pellet.
        return count == 0 ? 0 : (int)(Math.pow(2.0, (double)(count - 1)) * 2.0);
    }

    public void dropInventory(Level level) {
        // Each non-empty stack is spawned at the block's corner coordinates and its slot is
        // cleared, so a second call drops nothing.
        for(int slot = 0; slot < 6; ++slot) {
            ItemStack stack = this.inventory.getStackInSlot(slot);
            if (!stack.m_41619_()) {
                Containers.m_18992_(level, (double)this.f_58858_.m_123341_(), (double)this.f_58858_.m_123342_(), (double)this.f_58858_.m_123343_(), stack);
                this.inventory.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }

    }

    protected Item getWrenchDropItem() {
        return IC2Registries.RT_HEAT_GENERATOR_ITEM.get();
    }

    public Component m_5446_() {
        return Component.m_237115_("ic2.RTHeatGenerator.gui.name");
    }

    @Nullable
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new RTHeatMu(containerId, playerInventory, this);
    }

    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A save without a compound under this tag leaves the slots as they are.
        if (tag.m_128425_("inventory", Tag.TAG_COMPOUND)) {
            this.inventory.deserializeNBT(tag.m_128469_("inventory"));
        }

    }

    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("inventory", this.inventory.serializeNBT());
    }

    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        // Only the top face exposes the item handler; other sides and capabilities go to the base
        // lookup.
        return capability == ForgeCapabilities.ITEM_HANDLER && side == Direction.UP ? this.itemCapability.cast() : super.getCapability(capability, side);
    }

    public void invalidateCaps() {
        super.invalidateCaps();
        // An invalidated LazyOptional stays invalid, so reviveCaps has to build a fresh one.
        this.itemCapability.invalidate();
    }

    public void reviveCaps() {
        super.reviveCaps();
        this.itemCapability = LazyOptional.of(() -> {
            return this.automationHandler;
        });
    }

    // Insert-only view of the fuel inventory for automation.
    protected class FuelAutomationHandler implements IItemHandler {
        /**
         * Reports the same six slots as the inventory and delegates reads and limits to it.
         */
        public int getSlots() {
            return 6;
        }

        @NotNull
        public ItemStack getStackInSlot(int slot) {
            return RTHeatBE.this.inventory.getStackInSlot(slot);
        }

        @NotNull
        public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            // Insertion goes through the inventory's own checks, so only one pellet per slot gets
            // in.
            return RTHeatBE.this.inventory.insertItem(slot, stack, simulate);
        }

        @NotNull
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Extraction always yields empty, so automation can never pull fuel out.
            return ItemStack.f_41583_;
        }

        public int getSlotLimit(int slot) {
            return RTHeatBE.this.inventory.getSlotLimit(slot);
        }

        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return RTHeatBE.this.inventory.isItemValid(slot, stack);
        }
    }

    protected class FuelInventory extends ItemStackHandler {
        protected FuelInventory() {
            super(6);
        }

        public int getSlotLimit(int slot) {
            // Each slot holds at most one item.
            return 1;
        }

        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            // Accepts only RTG pellets, and only in slots 0-5.
            return slot >= 0 && slot < 6 && stack.m_150930_(IC2Registries.RTG_PELLET.get());
        }

        protected void onContentsChanged(int slot) {
            // Any change marks the entity dirty for saving; heat output follows on the next tick's
            // refill.
            RTHeatBE.this.m_6596_();
        }
    }
}

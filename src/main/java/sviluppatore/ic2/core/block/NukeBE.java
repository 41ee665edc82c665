/*
 * Block entity that stores a nuke's two-slot inventory and saves it under the "inventory" tag.
 * getNukeExplosivePower reads both stacks to compute an explosion power, and stores a radiation
 * range as a side effect, so it must be called before getRadiationRange. The item capability
 * exposes a wrapper that passes insertion and slot checks through to the inventory and refuses
 * every extraction. The block entity also supplies the title and the NukeMu menu for its screen.
 */
package sviluppatore.ic2.core.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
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

import sviluppatore.ic2.core.config.IC2Config;
import sviluppatore.ic2.core.init.IC2Registries;

/**
 * Holds a nuke's two loaded stacks: the nuclear core in the inside slot and industrial TNT in
 * the outside slot. Together they determine the explosion power and radiation range, see
 * {@link #getNukeExplosivePower()}.
 */
public class NukeBE extends BlockEntity implements MenuProvider {

    /**
     * Slot indices shared by NukeInventory.isItemValid and the power calculation.
     */
    public static final int INSIDE_SLOT = 0;

    public static final int OUTSIDE_SLOT = 1;

    private static final String INVENTORY_TAG = "inventory";

    protected NukeInventory inventory = new NukeInventory();

    /**
     * Wraps the inventory for the item capability. It may be exposed on any side.
     */
    protected IItemHandler automation = new AutomationInventory();

    protected LazyOptional<IItemHandler> itemCapability = LazyOptional.of(() -> automation);

    /** Computed by {@link #getNukeExplosivePower()}. */
    protected int radiationRange;

    public NukeBE(BlockPos pos, BlockState state) {
        super(IC2Registries.NUKE_BLOCK_ENTITY.get(), pos, state);
    }

    public ItemStackHandler getInventory() {
        return inventory;
    }

    /** The radiation range computed by the most recent {@link #getNukeExplosivePower()} call. */
    public int getRadiationRange() {
        return radiationRange;
    }

    /**
     * The explosion power for the spawned {@code NukeEntity}, capped by the configured limit, or
     * {@code -1.0F} when no industrial TNT is loaded.
     *
     * <p>Also recomputes {@link #radiationRange}.
     */
    public float getNukeExplosivePower() {
        // Base power is 5 times the cube root of the TNT count, so 8 TNT gives 10.0 and 64 TNT
        // gives 20.0.
        ItemStack outside = inventory.getStackInSlot(OUTSIDE_SLOT);
        if (outside.m_41619_()) {
            // Returns early without updating radiationRange, so getRadiationRange keeps its
            // earlier value.
            return -1.0F;
        }

        int itntCount = outside.m_41613_();
        double result = 5.0 * Math.pow(itntCount, 1.0 / 3.0);

        ItemStack inside = inventory.getStackInSlot(INSIDE_SLOT);
        // No core means no radiation and no bonus. Only the TNT-based power, capped by config, is
        // returned.
        if (inside.m_41619_()) {
            radiationRange = 0;
            return (float) Math.min(result, IC2Config.NUKE_EXPLOSION_POWER_LIMIT.get());
        }

        Item item = inside.m_41720_();
        int nuclearCount = inside.m_41613_();
        // Each core item sets the range as a multiple of the TNT count. Four of the items add a
        // bonus only at or above a TNT threshold: 64, 32, 32 and 16.
        if (item == IC2Registries.URANIUM_238.get()) {
            radiationRange = itntCount;
        } else if (item == IC2Registries.URANIUM_BLOCK_ITEM.get()) {
            radiationRange = itntCount * 6;
        } else if (item == IC2Registries.URANIUM_235_SMALL.get()) {
            radiationRange = itntCount * 2;
            if (itntCount >= 64) {
                result += 1.0 / 18.0 * Math.pow(nuclearCount, 1.6);
            }
        } else if (item == IC2Registries.URANIUM_235.get()) {
            radiationRange = itntCount * 2;
            // Worked example: 32 TNT with 4 items gives 5 × 32^(1/3) ≈ 15.87 plus 0.5 × 4^1.4 ≈
            // 3.48, about 19.35 before the cap.
            if (itntCount >= 32) {
                result += 0.5 * Math.pow(nuclearCount, 1.4);
            }
        } else if (item == IC2Registries.PLUTONIUM_SMALL.get()) {
            radiationRange = itntCount * 3;
            if (itntCount >= 32) {
                result += 1.0 / 18.0 * Math.pow(nuclearCount, 2.0);
            }
        } else if (item == IC2Registries.PLUTONIUM.get()) {
            radiationRange = itntCount * 4;
            if (itntCount >= 16) {
                // Worked example: 16 TNT with 2 items gives about 12.60 plus 0.5 × 2^1.8 ≈ 1.74,
                // about 14.34 before the cap, with range 64.
                result += 0.5 * Math.pow(nuclearCount, 1.8);
            }
        } else {
            // Any other item gives no range and no bonus.
            radiationRange = 0;
        }
        // The config limit is applied after the bonus, so a large core cannot push the power past
        // the limit.
        return (float) Math.min(result, IC2Config.NUKE_EXPLOSION_POWER_LIMIT.get());
    }

    /** Empties both slots. */
    public void onIgnite() {
        // setStackInSlot triggers onContentsChanged, so clearing the slots also marks the block
        // entity changed.
        inventory.setStackInSlot(INSIDE_SLOT, ItemStack.f_41583_);
        inventory.setStackInSlot(OUTSIDE_SLOT, ItemStack.f_41583_);
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("ic2.blockNuke");
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        // The menu receives this block entity, giving it access to the same inventory.
        return new NukeMu(containerId, playerInventory, this);
    }

    @Override
    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        // The side is ignored: every face exposes the same insert-only wrapper.
        if (capability == ForgeCapabilities.ITEM_HANDLER) {
            return itemCapability.cast();
        }
        return super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // The optional is invalidated so holders stop using it. reviveCaps must then replace it,
        // because an invalidated LazyOptional stays invalid.
        itemCapability.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        itemCapability = LazyOptional.of(() -> automation);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // When the tag is missing, the inventory keeps whatever it held before.
        if (tag.m_128441_(INVENTORY_TAG)) {
            inventory.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_(INVENTORY_TAG, inventory.serializeNBT());
    }

    /**
     * Whether the stack may go into the inside slot: only the uranium and plutonium items.
     */
    protected boolean acceptsInside(ItemStack stack) {
        // Empty stacks are rejected before the item is compared against the six accepted items.
        if (stack.m_41619_()) {
            return false;
        }
        Item item = stack.m_41720_();
        return item == IC2Registries.URANIUM_BLOCK_ITEM.get()
                || item == IC2Registries.URANIUM_238.get()
                || item == IC2Registries.URANIUM_235.get()
                || item == IC2Registries.URANIUM_235_SMALL.get()
                || item == IC2Registries.PLUTONIUM.get()
                || item == IC2Registries.PLUTONIUM_SMALL.get();
    }

    /**
     * Two slots. isItemValid restricts each slot to its own items, and every change marks the
     * block entity changed so the contents get saved.
     */
    protected class NukeInventory extends ItemStackHandler {

        protected NukeInventory() {
            super(2);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            if (slot == INSIDE_SLOT) {
                return acceptsInside(stack);
            }
            if (slot == OUTSIDE_SLOT) {
                return stack.m_150930_(IC2Registries.INDUSTRIAL_TNT_ITEM.get());
            }
            // Any index other than the two nuke slots is rejected.
            return false;
        }

        protected void onContentsChanged(int slot) {
            // Without this call, slot changes would not mark the block entity changed.
            m_6596_();
        }
    }

    /**
     * Every method except extractItem passes straight to the inventory. Inserted items are still
     * checked against that inventory's isItemValid.
     */
    protected class AutomationInventory implements IItemHandler {

        @Override
        public int getSlots() {
            return 2;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return inventory.getStackInSlot(slot);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return inventory.insertItem(slot, stack, simulate);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Automation may insert but never extract.
            return ItemStack.f_41583_;
        }

        @Override
        public int getSlotLimit(int slot) {
            return inventory.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return inventory.isItemValid(slot, stack);
        }
    }
}

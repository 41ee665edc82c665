/*
 * Runs a solid-fuel heat source. Each server tick it refills the inherited heat buffer from
 * locally generated heat, loads a new fuel item once both fuel and buffer are empty, and burns one
 * tick of fuel for 20 HU. Items come from a two-slot inventory: the fuel slot accepts only items
 * with a positive furnace fuel value, and the output slot receives ashes, with room for one ash
 * checked before each item is consumed. A separate handler exposed as the item capability limits
 * what automation can insert or extract. Fuel and inventory are saved to NBT, while pending
 * generated heat is not.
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.FurnaceFuels;
import sviluppatore.ic2.core.init.IC2Registries;

public class SolidHeatBE extends HeatSourceBE implements MenuProvider {

    public static final int EMITTED_HU = 20;

    public static final int FUEL_SLOT = 0;
    public static final int OUTPUT_SLOT = 1;
    public static final int INVENTORY_SIZE = 2;
    private static final String INVENTORY_TAG = "inventory";
    private static final String FUEL_TAG = "fuel";

    /**
     * Internal storage; the menu uses it directly, while automation goes through
     * automationInventory.
     */
    protected SolidInventory inventory = new SolidInventory();
    protected IItemHandler automationInventory = new SolidItemHandler();
    /**
     * Recreated in reviveCaps because an invalidated LazyOptional cannot be handed out again.
     */
    protected LazyOptional<IItemHandler> itemCapability;

    /**
     * HU produced but not yet passed to the inherited heat buffer; fillHeatBuffer drains it.
     */
    protected int generatedHeatBuffer;
    /**
     * Remaining burn ticks; each tick of fuel yields EMITTED_HU.
     */
    protected int fuel;
    /**
     * Burn ticks of the item now burning, used only as the gauge's denominator; zero means
     * unknown.
     */
    protected int itemFuelTime;

    public SolidHeatBE(BlockPos pos, BlockState blockState) {
        super(IC2Registries.SOLID_HEAT_GENERATOR_BLOCK_ENTITY.get(), pos, blockState);
        itemCapability = LazyOptional.of(() -> automationInventory);
    }

    /**
     * Order matters: refilling first drains the previous tick's heat into the buffer, so needsFuel
     * loads a new item only after both fuel and buffer have run dry, and gainHeat then burns from
     * that item in the same tick.
     */
    public void serverTick() {
        refillHeatBuffer();
        if (needsFuel()) {
            gainFuel();
        }
        setActive(gainHeat());
    }

    public ItemStackHandler getInventory() {
        return inventory;
    }

    public int getFuel() {
        return fuel;
    }

    /**
     * After a load itemFuelTime is 0, so the current fuel becomes the denominator and the gauge
     * reads full. Example: fuel 200 with itemFuelTime 400 and pScale 14 gives 200 * 14 / 400 = 7.
     */
    public int gaugeFuelScaled(int pScale) {
        if (fuel <= 0) {
            return 0;
        }
        if (itemFuelTime <= 0) {
            itemFuelTime = fuel;
        }
        return Math.min(fuel * pScale / itemFuelTime, pScale);
    }

    /**
     * Each call adds 20 HU and uses one fuel tick, and when the last tick burns there is a
     * one-in-two chance of adding an ash. The return value tells whether anything burned, which
     * drives the active state.
     */
    public boolean gainHeat() {
        if (fuel <= 0) {
            return false;
        }
        generatedHeatBuffer += getMaxHeatEmittedPerTick();
        fuel--;
        if (fuel == 0 && Math.random() >= 0.5D) {
            addAshes();
        }
        m_6596_();
        return true;
    }

    public boolean needsFuel() {
        return fuel <= 0 && getHeatBuffer() == 0;
    }

    /**
     * Room for one ash is checked before consuming, because addAshes later inserts without
     * checking. The furnace fuel value is divided by 4: a value of 1600 gives 400 ticks and 8000
     * HU, while values below 4 give zero and the call reports failure.
     */
    public boolean gainFuel() {
        ItemStack ashes = new ItemStack(IC2Registries.ASHES.get());
        if (!canAddToOutput(ashes)) {
            return false;
        }
        int originalFuel = consumeFuel() / 4;
        if (originalFuel == 0) {
            return false;
        }
        fuel += originalFuel;
        itemFuelTime = originalFuel;
        m_6596_();
        return true;
    }

    /**
     * Hands out up to pMaxHeat of the pending heat and keeps the rest. Example: with 20 pending, a
     * request for 15 returns 15 and leaves 5, and a request for 30 returns 20 and leaves 0.
     */
    @Override
    protected int fillHeatBuffer(int pMaxHeat) {
        if (generatedHeatBuffer >= pMaxHeat) {
            generatedHeatBuffer -= pMaxHeat;
            return pMaxHeat;
        }
        int transmitHeat = generatedHeatBuffer;
        generatedHeatBuffer = 0;
        return transmitHeat;
    }

    @Override
    public int getMaxHeatEmittedPerTick() {
        return EMITTED_HU;
    }

    @Override
    public void dropInventory(Level pLevel) {
        // Each slot is cleared after its stack is spawned, so the same stack cannot be dropped a
        // second time.
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            ItemStack stack = inventory.getStackInSlot(i);
            if (!stack.m_41619_()) {
                Containers.m_18992_(pLevel, this.f_58858_.m_123341_(), this.f_58858_.m_123342_(), this.f_58858_.m_123343_(), stack);
                inventory.setStackInSlot(i, ItemStack.f_41583_);
            }
        }
    }

    @Override
    protected Item getWrenchDropItem() {
        return IC2Registries.SOLID_HEAT_GENERATOR_ITEM.get();
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("ic2.SolidHeatGenerator.gui.name");
    }

    @Override
    @Nullable
    public AbstractContainerMenu m_7208_(int pContainerId, Inventory pPlayerInventory, Player pPlayer) {
        return new SolidHeatMu(pContainerId, pPlayerInventory, this);
    }

    /**
     * The gauge denominator and pending generated heat are not stored, so they restart at zero;
     * fuel left mid-burn survives the reload.
     */
    @Override
    public void m_142466_(CompoundTag nbt) {
        super.m_142466_(nbt);

        fuel = nbt.m_128451_(FUEL_TAG);
        itemFuelTime = 0;
        generatedHeatBuffer = 0;

        if (nbt.m_128425_(INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            inventory.deserializeNBT(nbt.m_128469_(INVENTORY_TAG));
        }
    }

    @Override
    protected void m_183515_(CompoundTag nbt) {
        super.m_183515_(nbt);

        nbt.m_128405_(FUEL_TAG, fuel);
        nbt.m_128365_(INVENTORY_TAG, inventory.serializeNBT());
    }

    @Override
    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction facing) {
        if (capability == ForgeCapabilities.ITEM_HANDLER) {
            return itemCapability.cast();
        }
        return super.getCapability(capability, facing);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        itemCapability.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        itemCapability = LazyOptional.of(() -> automationInventory);
    }

    /**
     * Returns the fuel value of the item taken from the fuel slot, or 0 when nothing was taken.
     * Items with a crafting remainder are taken only from a single-item stack, which is then
     * replaced by the remainder; larger stacks of them are refused. Other stacks are stored back
     * one smaller through setStackInSlot, so the change notification marks the entity dirty.
     */
    protected int consumeFuel() {
        ItemStack stack = inventory.getStackInSlot(FUEL_SLOT);
        int originalFuel = getFuelValue(stack);
        if (originalFuel <= 0) {
            return 0;
        }
        boolean bucket = stack.hasCraftingRemainingItem();
        if (stack.m_41613_() > 1 && bucket) {
            return 0;
        }

        if (stack.m_41613_() == 1) {
            inventory.setStackInSlot(FUEL_SLOT, bucket ? stack.getCraftingRemainingItem() : ItemStack.f_41583_);
        } else {
            ItemStack newStack = stack.m_41777_();
            newStack.m_41774_(1);
            inventory.setStackInSlot(FUEL_SLOT, newStack);
        }
        return originalFuel;
    }

    protected static int getFuelValue(ItemStack pStack) {
        return FurnaceFuels.getFuelValue(pStack, false);
    }

    /**
     * An empty slot needs the whole stack to fit within the smaller of the item's max stack size
     * and the slot limit. A filled slot must match under ItemStack.m_150942_, and the sum of both
     * counts must fit within that same limit.
     */
    protected boolean canAddToOutput(ItemStack pOutput) {
        ItemStack existingOutput = inventory.getStackInSlot(OUTPUT_SLOT);
        if (existingOutput.m_41619_()) {
            return pOutput.m_41613_() <= Math.min(pOutput.m_41741_(), inventory.getSlotLimit(OUTPUT_SLOT));
        } else if (!ItemStack.m_150942_(existingOutput, pOutput)) {
            return false;
        }
        int totalSize = Math.min(existingOutput.m_41741_(), inventory.getSlotLimit(OUTPUT_SLOT));
        return existingOutput.m_41613_() + pOutput.m_41613_() <= totalSize;
    }

    /**
     * Uses setStackInSlot, which bypasses isItemValid; the output slot rejects every insert made
     * through insertItem.
     */
    protected void addAshes() {
        ItemStack ashes = new ItemStack(IC2Registries.ASHES.get());
        ItemStack stack = inventory.getStackInSlot(OUTPUT_SLOT);
        if (stack.m_41619_()) {
            inventory.setStackInSlot(OUTPUT_SLOT, ashes);
        } else {
            ItemStack newStack = stack.m_41777_();
            newStack.m_41769_(1);
            inventory.setStackInSlot(OUTPUT_SLOT, newStack);
        }
    }

    protected class SolidInventory extends ItemStackHandler {

        protected SolidInventory() {
            super(INVENTORY_SIZE);
        }

        /**
         * Only the fuel slot accepts items, so insertItem on the output slot is refused.
         */
        @Override
        public boolean isItemValid(int pSlot, @NotNull ItemStack pStack) {
            return pSlot == FUEL_SLOT && getFuelValue(pStack) > 0;
        }

        /**
         * Any change, including one made through the menu, marks the block entity to be saved.
         */
        @Override
        protected void onContentsChanged(int pSlot) {
            SolidHeatBE.this.m_6596_();
        }
    }

    /**
     * Automation view of the inventory: inserts go only into the fuel slot, and extraction is
     * limited to the output slot and to fuel-slot leftovers that do not burn.
     */
    protected class SolidItemHandler implements IItemHandler {

        @Override
        public int getSlots() {
            return INVENTORY_SIZE;
        }

        @Override
        @NotNull
        public ItemStack getStackInSlot(int pSlot) {
            // Out-of-range indices read as empty instead of reaching the backing handler.
            if (pSlot < 0 || pSlot >= INVENTORY_SIZE) {
                return ItemStack.f_41583_;
            }
            return inventory.getStackInSlot(pSlot);
        }

        @Override
        @NotNull
        public ItemStack insertItem(int pSlot, @NotNull ItemStack pStack, boolean pSimulate) {
            if (pSlot == FUEL_SLOT && inventory.isItemValid(pSlot, pStack)) {
                return inventory.insertItem(pSlot, pStack, pSimulate);
            }
            return pStack;
        }

        @Override
        @NotNull
        public ItemStack extractItem(int pSlot, int pAmount, boolean pSimulate) {
            // Only leftovers that no longer burn can be pulled out of the fuel slot.
            if (pSlot == OUTPUT_SLOT || pSlot == FUEL_SLOT && !inventory.getStackInSlot(FUEL_SLOT).m_41619_() && getFuelValue(inventory.getStackInSlot(FUEL_SLOT)) <= 0) {
                return inventory.extractItem(pSlot, pAmount, pSimulate);
            }
            return ItemStack.f_41583_;
        }

        @Override
        public int getSlotLimit(int pSlot) {
            // Out-of-range slots report a limit of 0.
            if (pSlot < 0 || pSlot >= INVENTORY_SIZE) {
                return 0;
            }
            return inventory.getSlotLimit(pSlot);
        }

        @Override
        public boolean isItemValid(int pSlot, @NotNull ItemStack pStack) {
            return pSlot == FUEL_SLOT && inventory.isItemValid(pSlot, pStack);
        }
    }
}

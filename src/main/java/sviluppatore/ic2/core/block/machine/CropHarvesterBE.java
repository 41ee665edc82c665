/*
 * Runs a powered machine that sweeps an 11-by-11-by-3 box of offsets around its own position, one
 * offset per scan, and moves whatever a CropBE there yields into fifteen content slots. Each
 * serverTick first refills the energy buffer from the item in slot 0, then lets an installed
 * upgrade act, then scans only if the buffer holds at least 201, and last resets the buffer
 * capacity through shrinkPhysicalCapacity. Automation reaches the one HarvesterInventory through
 * two MachineItemHandler views, chosen by side in getCapability, and CropHarvesterMu binds its
 * slots through getInventory and getUpgradeSlot.
 */
package sviluppatore.ic2.core.block.machine;

import java.util.EnumSet;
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
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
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
import sviluppatore.ic2.core.crop.CropBE;
import sviluppatore.ic2.core.energy.EnergyAccess;
import sviluppatore.ic2.core.energy.EnergyBuffer;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.Powered;
import sviluppatore.ic2.core.upgrade.IUpgradableBlock;
import sviluppatore.ic2.core.upgrade.MachineUpgrade;
import sviluppatore.ic2.core.upgrade.UpgradableProperty;

public class CropHarvesterBE extends EnergyBE implements MenuProvider, IWrenchable, IUpgradableBlock {

    public static final int ENERGY_CAPACITY = 10000;
    public static final int SINK_TIER = 1;
    /**
     * Slot layout of HarvesterInventory: 0 feeds energy, 1 through 15 hold harvested items and 16
     * holds the cropnalyzer, giving 17 slots. MachineItemHandler.mapSlot and CropHarvesterMu both
     * depend on this order.
     */
    public static final int DISCHARGE_SLOT = 0;
    public static final int CONTENT_SLOT_START = 1;
    public static final int CONTENT_SLOT_COUNT = 15;
    public static final int CROPNALYZER_SLOT = 16;
    public static final int INVENTORY_SIZE = 17;
    public static final int UPGRADE_SLOT_COUNT = 1;

    private static final String INVENTORY_TAG = "inventory";
    private static final String UPGRADE_INVENTORY_TAG = "upgrade";

    protected HarvesterInventory inventory = new HarvesterInventory();
    /**
     * Kept apart from inventory and saved under its own tag, so the upgrade never takes part in
     * the content-slot logic.
     */
    protected InvSlotUpgrade upgradeSlot = new InvSlotUpgrade(this, UPGRADE_SLOT_COUNT, this::m_6596_);

    /**
     * The content view exposes only slots 1 to 15, and the top view adds slot 16 as its sixteenth
     * slot. Neither view exposes slot 0.
     */
    protected IItemHandler contentAutomation = new MachineItemHandler(false);
    protected IItemHandler topAutomation = new MachineItemHandler(true);
    /**
     * These LazyOptionals are invalidated in invalidateCaps and rebuilt in reviveCaps, so they are
     * not final.
     */
    protected LazyOptional<IItemHandler> contentCapability = LazyOptional.of(() -> this.contentAutomation);
    protected LazyOptional<IItemHandler> topCapability = LazyOptional.of(() -> this.topAutomation);

    /**
     * Scan cursor, relative to this block. scan increments scanX before using it, so the first
     * offset visited is (-4, -1, -5), and (-5, -1, -5) is reached only after a full wrap.
     */
    protected int scanX = -5;
    protected int scanY = -1;
    protected int scanZ = -5;


    public CropHarvesterBE(BlockPos pos, BlockState state) {
        super(
                IC2Registries.CROP_HAVESTER_BLOCK_ENTITY.get(),
                pos,
                state,
                ENERGY_CAPACITY,
                SINK_TIER,
                0
        );

        getEnergyComponent().setAccess(EnergyAccess.INPUT);
    }


    /**
     * Order matters. Discharging comes first, so energy gained this tick counts toward the scan
     * threshold. shrinkPhysicalCapacity comes last, so capacity raised by a consumable falls back
     * once the energy is spent.
     */
    public void serverTick() {
        dischargeItem();

        ItemStack upgradeStack = this.upgradeSlot.getStackInSlot(0);

        // Only slot 0 of upgradeSlot is consulted, and m_6596_ runs only when the upgrade's onTick
        // returns true.
        if (!upgradeStack.m_41619_()
                && upgradeStack.m_41720_() instanceof MachineUpgrade upgrade
                && upgrade.onTick(upgradeStack, this)) {
            m_6596_();
        }

        // Below 201 the cursor does not advance either, so the sweep pauses where it stands.
        if (getEnergyComponent().getBuffer().getEnergy() >= 201.0d) {
            scan();
        }

        shrinkPhysicalCapacity();
    }

    public ItemStackHandler getInventory() {
        return this.inventory;
    }

    public InvSlotUpgrade getUpgradeSlot() {
        return this.upgradeSlot;
    }

    @Override
    public double getEnergy() {
        return getEnergyComponent().getBuffer().getEnergy();
    }

    @Override
    public boolean useEnergy(double amount) {
        return getEnergyComponent().getBuffer().useEnergy(amount);
    }

    @Override
    public Set<UpgradableProperty> getUpgradableProperties() {
        // ItemProducing is the only property reported to the upgrade system.
        return EnumSet.of(UpgradableProperty.ItemProducing);
    }

    public void scan() {
        ItemStack cropnalyzer = this.inventory.getStackInSlot(CROPNALYZER_SLOT);

        // Odometer step: x runs -5 to 5, its wrap bumps z, z's wrap bumps y, and y cycles -1 to 1.
        // A full sweep takes 11 * 11 * 3 = 363 scans.
        this.scanX++;

        if (this.scanX > 5) {
            this.scanX = -5;
            this.scanZ++;

            if (this.scanZ > 5) {
                this.scanZ = -5;
                this.scanY++;

                if (this.scanY > 1) {
                    this.scanY = -1;
                }
            }
        }

        EnergyBuffer buffer = getEnergyComponent().getBuffer();

        // The 1-energy scan cost is charged before any check, so it is paid even when there is no
        // level or no crop.
        buffer.debitEnergy(1.0d);

        Level level = m_58904_();

        if (level == null) {
            return;
        }

        BlockEntity blockEntity = level.m_7702_(this.f_58858_.m_7918_(this.scanX, this.scanY, this.scanZ));

        if (!(blockEntity instanceof CropBE)) {
            return;
        }

        CropBE crop = (CropBE) blockEntity;

        // When every content slot is full, harvest_automated is not called at all, rather than
        // harvesting and spilling everything.
        if (isInventoryFull()) {
            return;
        }

        // The flag passed is true exactly when the cropnalyzer slot is not m_41619_.
        ItemStack[] drops = crop.harvest_automated(!cropnalyzer.m_41619_());

        // A null result returns before the loop, so no per-drop energy is charged.
        if (drops == null) {
            return;
        }

        // Each drop is first simulated. If nothing fits, a copy goes to Block.m_49840_ at this
        // position. Otherwise it is inserted and only the remainder goes there; for example, a
        // 10-item drop with room for 6 inserts 6 and passes a copy of count 4.
        for (ItemStack drop : drops) {
            if (putInContentInventory(drop, true) == 0) {
                if (drop != null && !drop.m_41619_()) {
                    Block.m_49840_(level, this.f_58858_, drop.m_41777_());
                }
            } else {
                int moved = putInContentInventory(drop, false);

                if (moved < drop.m_41613_()) {
                    ItemStack leftover = drop.m_41777_();

                    leftover.m_41764_(drop.m_41613_() - moved);

                    Block.m_49840_(level, this.f_58858_, leftover);
                }
            }

            // Charged for every array entry, including null or spilled ones: 100 each, or 200 with
            // a cropnalyzer. Three drops with a cropnalyzer cost 600 on top of the scan's 1.
            buffer.debitEnergy(100.0d);

            if (!cropnalyzer.m_41619_()) {
                buffer.debitEnergy(100.0d);
            }
        }
    }

    /**
     * Returns how many of source's items fit into slots 1 to 15, without touching the slots when
     * simulate is true. The first pass tops up matching stacks and the second fills slots that are
     * m_41619_. With both limits at 64, a 70-item source against one matching slot holding 60 puts
     * 4 there, 64 into the first vacant slot and 2 into the next, returning 70.
     */
    protected int putInContentInventory(@Nullable ItemStack source, boolean simulate) {
        if (source == null || source.m_41619_()) {
            return 0;
        }

        int remaining = source.m_41613_();

        for (int i = 0; i < CONTENT_SLOT_COUNT && remaining > 0; i++) {
            int slot = CONTENT_SLOT_START + i;
            ItemStack destination = this.inventory.getStackInSlot(slot);

            if (destination.m_41619_() || !ItemStack.m_150942_(destination, source)) {
                continue;
            }

            int transfer = Math.min(
                    remaining,
                    Math.min(64, destination.m_41741_()) - destination.m_41613_()
            );

            if (transfer <= 0) {
                continue;
            }

            if (!simulate) {
                // A copy is written back through setStackInSlot instead of editing the stored
                // stack, so ItemStackHandler's onContentsChanged fires.
                ItemStack updated = destination.m_41777_();

                updated.m_41769_(transfer);

                this.inventory.setStackInSlot(slot, updated);
            }

            remaining -= transfer;
        }

        for (int i = 0; i < CONTENT_SLOT_COUNT && remaining > 0; i++) {
            int slot = CONTENT_SLOT_START + i;

            if (!this.inventory.getStackInSlot(slot).m_41619_()) {
                continue;
            }

            int transfer = Math.min(remaining, Math.min(64, source.m_41741_()));

            if (transfer <= 0) {
                continue;
            }

            if (!simulate) {
                ItemStack inserted = source.m_41777_();

                inserted.m_41764_(transfer);

                this.inventory.setStackInSlot(slot, inserted);
            }

            remaining -= transfer;
        }

        // source itself is never changed, which lets scan compute its leftover as its own count
        // minus this result.
        return source.m_41613_() - remaining;
    }

    /**
     * A slot counts as full only at 64 items whatever it holds, so this stays false while any slot
     * is below 64, even when the item's limit in putInContentInventory is lower.
     */
    protected boolean isInventoryFull() {
        for (int i = 0; i < CONTENT_SLOT_COUNT; i++) {
            ItemStack stack = this.inventory.getStackInSlot(CONTENT_SLOT_START + i);

            if (stack.m_41619_() || stack.m_41613_() < 64) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns true when energy was added. demanded is the room below 10000, and at less than 1 of
     * room nothing is drawn.
     */
    protected boolean dischargeItem() {
        EnergyBuffer buffer = getEnergyComponent().getBuffer();
        double demanded = ENERGY_CAPACITY - buffer.getEnergy();

        if (demanded < 1.0d) {
            return false;
        }

        ItemStack stack = this.inventory.getStackInSlot(DISCHARGE_SLOT);

        if (stack.m_41619_()) {
            return false;
        }

        // Forge energy items of tier at most SINK_TIER are tried first; items that are not Powered
        // count as tier 1. An extraction of 0 falls through to the consumable route below.
        if (getEnergyTier(stack, 1) <= SINK_TIER) {
            IEnergyStorage storage = stack
                    .getCapability(ForgeCapabilities.ENERGY)
                    .resolve()
                    .orElse(null);

            if (storage != null && storage.canExtract()) {
                // Capping at Integer.MAX_VALUE keeps the int cast from overflowing.
                int request = demanded >= Integer.MAX_VALUE
                        ? Integer.MAX_VALUE
                        : (int) demanded;

                int extracted = storage.extractEnergy(request, false);

                if (extracted > 0) {
                    buffer.addEnergy(extracted);
                    // The same stack object is set again so the inventory registers the charge
                    // change.
                    this.inventory.setStackInSlot(DISCHARGE_SLOT, stack);

                    return true;
                }
            }
        }

        int consumableEnergy = getConsumableEnergyValue(stack);

        if (consumableEnergy <= 0) {
            return false;
        }

        // Capacity is raised to fit the whole item value, so none is lost. At 9500 stored, an
        // energium item lifts capacity and energy to 25500, and shrinkPhysicalCapacity keeps
        // capacity at the stored energy until it drops below 10000.
        double targetEnergy = buffer.getEnergy() + consumableEnergy;

        if (targetEnergy > buffer.getCapacity()) {
            buffer.setCapacity(targetEnergy);
        }

        // One item is consumed per call, so per tick; a stack that is now m_41619_ is replaced
        // with ItemStack.f_41583_.
        stack.m_41774_(1);

        this.inventory.setStackInSlot(
                DISCHARGE_SLOT,
                stack.m_41619_() ? ItemStack.f_41583_ : stack
        );

        buffer.addEnergy(consumableEnergy);

        return true;
    }

    /**
     * Sets capacity to the larger of 10000 and the stored energy, e.g. 12000 stored gives 12000
     * and 3000 stored gives 10000.
     */
    protected void shrinkPhysicalCapacity() {
        EnergyBuffer buffer = getEnergyComponent().getBuffer();
        double targetCapacity = Math.max(ENERGY_CAPACITY, buffer.getEnergy());

        if (Double.compare(buffer.getCapacity(), targetCapacity) != 0) {
            buffer.setCapacity(targetCapacity);
        }
    }

    /**
     * Energy granted per consumed item; 0 means the item is not consumable, which both
     * canDischarge and dischargeItem test.
     */
    protected static int getConsumableEnergyValue(ItemStack stack) {
        if (stack.m_150930_(IC2Registries.SINGLE_USE_BATTERY.get())) {
            return 1200;
        }

        if (stack.m_150930_(Items.f_42451_)) {
            return 800;
        }

        if (stack.m_150930_(IC2Registries.ENERGIUM_DUST.get())) {
            return 16000;
        }

        return 0;
    }

    protected static int getEnergyTier(ItemStack stack, int fallbackTier) {
        if (stack.m_41720_() instanceof Powered) {
            Powered item = (Powered) stack.m_41720_();
            return item.getEnergyTier(stack);
        }

        return fallbackTier;
    }

    /**
     * Mirrors the two routes of dischargeItem. A Forge energy item must yield energy in a
     * simulated extraction of 1, so a drained one is refused for slot 0.
     */
    protected boolean canDischarge(ItemStack stack) {
        if (getConsumableEnergyValue(stack) > 0) {
            return true;
        }

        if (getEnergyTier(stack, 1) > SINK_TIER) {
            return false;
        }

        IEnergyStorage storage = stack
                .getCapability(ForgeCapabilities.ENERGY)
                .resolve()
                .orElse(null);

        return storage != null && storage.canExtract() && storage.extractEnergy(1, true) > 0;
    }

    /**
     * Each non-empty stack of both inventories goes to Containers.m_18992_ at this block's
     * coordinates, then its slot is cleared, so a second call finds nothing.
     */
    public void dropInventory(Level level) {
        for (int slot = 0; slot < this.inventory.getSlots(); slot++) {
            ItemStack stack = this.inventory.getStackInSlot(slot);

            if (!stack.m_41619_()) {
                Containers.m_18992_(
                        level,
                        this.f_58858_.m_123341_(),
                        this.f_58858_.m_123342_(),
                        this.f_58858_.m_123343_(),
                        stack
                );

                this.inventory.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }

        for (int slot = 0; slot < this.upgradeSlot.getSlots(); slot++) {
            ItemStack stack = this.upgradeSlot.getStackInSlot(slot);

            if (!stack.m_41619_()) {
                Containers.m_18992_(
                        level,
                        this.f_58858_.m_123341_(),
                        this.f_58858_.m_123342_(),
                        this.f_58858_.m_123343_(),
                        stack
                );

                this.upgradeSlot.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("ic2.CropHavester.gui.name");
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        // Server-side menu; this constructor reads energy live through createServerData.
        return new CropHarvesterMu(containerId, playerInventory, this);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        getEnergyComponent().getBuffer().setCapacity(Integer.MAX_VALUE);

        super.m_142466_(tag);

        // 10 is the compound tag type id
        if (tag.m_128425_(INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            // Each part is read only when its key holds a compound, so a missing key leaves the
            // current contents untouched.
            this.inventory.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
        }

        if (tag.m_128425_(UPGRADE_INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            this.upgradeSlot.deserializeNBT(tag.m_128469_(UPGRADE_INVENTORY_TAG));
        }

        shrinkPhysicalCapacity();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);

        // Uses the same two keys that m_142466_ reads back.
        tag.m_128365_(INVENTORY_TAG, this.inventory.serializeNBT());

        tag.m_128365_(UPGRADE_INVENTORY_TAG, this.upgradeSlot.serializeNBT());
    }

    @NotNull
    @Override
    public <T> LazyOptional<T> getCapability(
            @NotNull Capability<T> capability,
            @Nullable Direction side
    ) {
        if (capability == ForgeCapabilities.ITEM_HANDLER) {
            // UP and a null side get the top view with the cropnalyzer slot. Every other side gets
            // only the 15 content slots.
            return side != Direction.UP && side != null
                    ? this.contentCapability.cast()
                    : this.topCapability.cast();
        }

        return super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();

        // Both handlers are invalidated together, and reviveCaps must build fresh ones, because an
        // invalidated LazyOptional stays invalid.
        this.contentCapability.invalidate();
        this.topCapability.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();

        this.contentCapability = LazyOptional.of(() -> this.contentAutomation);
        this.topCapability = LazyOptional.of(() -> this.topAutomation);
    }

    protected Direction getFacingDirection() {
        BlockState state = m_58900_();

        // Falls back to NORTH when the state has no FACING property, so getFacing always has a
        // value.
        return state.m_61138_(CropHarvestBlock.FACING)
                ? state.m_61143_(CropHarvestBlock.FACING)
                : Direction.NORTH;
    }

    @Override
    public boolean wrenchCanSetFacing(Player player, int side) {
        // Refuses only a side equal to the current facing index.
        return getFacing() != side;
    }

    @Override
    public short getFacing() {
        return (short) getFacingDirection().m_122411_();
    }

    @Override
    public void setFacing(short side) {
        Direction direction = Direction.m_122376_(side);
        Level level = m_58904_();

        if (level == null) {
            return;
        }

        BlockState state = m_58900_();

        // Nothing happens without a level, without FACING, or when the facing already matches.
        if (state.m_61138_(CropHarvestBlock.FACING)
                && state.m_61143_(CropHarvestBlock.FACING) != direction) {
            level.m_7731_(
                    m_58899_(),
                    state.m_61124_(CropHarvestBlock.FACING, direction),
                    3
            );

            m_6596_();
        }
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
        // A fresh item each time, so contents and energy are not carried into the drop.
        return new ItemStack(IC2Registries.CROP_HAVESTER_ITEM.get());
    }


    protected class HarvesterInventory extends ItemStackHandler {

        protected HarvesterInventory() {
            super(INVENTORY_SIZE);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            // Slot 0 accepts only what canDischarge allows, slots 1 to 15 accept anything, slot 16
            // accepts only the CROPNALYZER item, and any other index is refused.
            if (slot == DISCHARGE_SLOT) {
                return canDischarge(stack);
            }

            if (slot >= CONTENT_SLOT_START && slot < CROPNALYZER_SLOT) {
                return true;
            }

            if (slot == CROPNALYZER_SLOT) {
                return stack.m_150930_(IC2Registries.CROPNALYZER.get());
            }

            return false;
        }

        @Override
        protected void onContentsChanged(int slot) {
            // Every content change is forwarded to the outer block entity's m_6596_.
            CropHarvesterBE.this.m_6596_();
        }
    }

    /**
     * Index-remapping view of the outer inventory for automation; it holds no items of its own.
     */
    protected class MachineItemHandler implements IItemHandler {

        protected boolean includeCropnalyzer;

        protected MachineItemHandler(boolean includeCropnalyzer) {
            this.includeCropnalyzer = includeCropnalyzer;
        }

        @Override
        public int getSlots() {
            // 15 slots, or 16 when the cropnalyzer slot is included.
            return CONTENT_SLOT_COUNT + (this.includeCropnalyzer ? 1 : 0);
        }

        @NotNull
        @Override
        public ItemStack getStackInSlot(int slot) {
            int mapped = mapSlot(slot);

            return mapped < 0
                    ? ItemStack.f_41583_
                    : CropHarvesterBE.this.inventory.getStackInSlot(mapped);
        }

        @NotNull
        @Override
        public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            int mapped = mapSlot(slot);

            // Only the top view turns away a cropnalyzer aimed at a content slot, so through it a
            // cropnalyzer can enter only slot 16.
            if (mapped < 0
                    || (this.includeCropnalyzer
                    && mapped != CROPNALYZER_SLOT
                    && stack.m_150930_(IC2Registries.CROPNALYZER.get()))) {
                return stack;
            }

            return CropHarvesterBE.this.inventory.insertItem(mapped, stack, simulate);
        }

        @NotNull
        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            int mapped = mapSlot(slot);

            // Extraction works only from content slots, so the cropnalyzer cannot be pulled out
            // through the top view.
            if (mapped < CONTENT_SLOT_START || mapped >= CROPNALYZER_SLOT) {
                return ItemStack.f_41583_;
            }

            return CropHarvesterBE.this.inventory.extractItem(mapped, amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            int mapped = mapSlot(slot);

            return mapped < 0
                    ? 0
                    : CropHarvesterBE.this.inventory.getSlotLimit(mapped);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            int mapped = mapSlot(slot);

            if (mapped < 0
                    || (this.includeCropnalyzer
                    && mapped != CROPNALYZER_SLOT
                    && stack.m_150930_(IC2Registries.CROPNALYZER.get()))) {
                return false;
            }

            return CropHarvesterBE.this.inventory.isItemValid(mapped, stack);
        }

        /**
         * View slot 0 maps to 1 and 14 maps to 15; view slot 15 maps to 16 only in the top view.
         * Out-of-range indices give -1, which every caller treats as empty or refused.
         */
        protected int mapSlot(int slot) {
            if (slot < 0 || slot >= getSlots()) {
                return -1;
            }

            if (slot < CONTENT_SLOT_COUNT) {
                return CONTENT_SLOT_START + slot;
            }

            return this.includeCropnalyzer
                    ? CROPNALYZER_SLOT
                    : -1;
        }
    }
}

/*
 * Runs a powered crop-tending machine. Each server tick, serverTick pulls energy from the item in
 * slot 0 and empties a water container from slot 15 into the 2000-unit tank. It also packs the
 * fertilizer and WEED_EX slot groups, and, when the buffer holds at least 31 units, calls scan.
 * scan visits one position of an 11 × 11 × 3 area around the block and applies fertilizer, water
 * and WEED_EX to a CropBE found there. The 17-slot inventory, the tank and the energy buffer are
 * shared by the tick logic, the menu and two capability wrappers; the wrappers limit automation to
 * inserting supplies, extracting emptied containers and filling with water. Burning a consumable
 * can raise capacity above 1000, and shrinkPhysicalCapacity brings it back down toward the stored
 * amount at the end of each tick and after loading.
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
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidActionResult;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.templates.FluidTank;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.block.EnergyBE;
import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.crop.CropBE;
import sviluppatore.ic2.core.energy.EnergyAccess;
import sviluppatore.ic2.core.energy.EnergyBuffer;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.Powered;

/**
 * Facing is kept in the block state rather than in this object, so the wrench methods below read
 * and write the block state.
 */
public class CropmatronBE extends EnergyBE implements MenuProvider, IWrenchable {

    /**
     * This is the nominal buffer size; the real capacity may be temporarily larger, see
     * dischargeItem and shrinkPhysicalCapacity.
     */
    public static final int ENERGY_CAPACITY = 1000;
    public static final int SINK_TIER = 1;
    public static final int TANK_CAPACITY = 2000;
    /**
     * Slot layout: 0 discharge, 1–7 fertilizer, 8–14 WEED_EX, 15 water input, 16 emptied-container
     * output; INVENTORY_SIZE must stay one past the last slot.
     */
    public static final int DISCHARGE_SLOT = 0;
    public static final int FERTILIZER_SLOT_START = 1;
    public static final int FERTILIZER_SLOT_COUNT = 7;
    public static final int WEED_EX_SLOT_START = 8;
    public static final int WEED_EX_SLOT_COUNT = 7;
    public static final int WATER_INPUT_SLOT = 15;
    public static final int WATER_OUTPUT_SLOT = 16;
    public static final int INVENTORY_SIZE = 17;

    private static final String INVENTORY_TAG = "inventory";
    private static final String FLUID_TANK_TAG = "fluidTank";

    protected CropmatronInventory inventory = new CropmatronInventory();
    /**
     * Marks the block entity changed whenever the tank changes so the fluid gets saved; the
     * water-only rule is enforced by ExternalFluidHandler and the slot 15 check, not by the tank
     * itself.
     */
    protected FluidTank fluidTank = new FluidTank(TANK_CAPACITY) {
        @Override
        protected void onContentsChanged() {
            m_6596_();
        }
    };

    /**
     * Automation is given these restricted wrappers instead of inventory and fluidTank; reviveCaps
     * rebuilds the LazyOptionals around the same wrapper objects.
     */
    protected IItemHandler automationInventory = new MachineItemHandler();
    protected IFluidHandler externalFluidHandler = new ExternalFluidHandler();
    protected LazyOptional<IItemHandler> itemCapability = LazyOptional.of(() -> automationInventory);
    protected LazyOptional<IFluidHandler> fluidCapability = LazyOptional.of(() -> externalFluidHandler);

    /**
     * Scan cursor offsets from this block, in −5..5 for x and z and −1..1 for y; scan advances the
     * cursor before using it, so the first position visited is (−4, −1, −5).
     */
    protected int scanX = -5;
    protected int scanY = -1;
    protected int scanZ = -5;

    public CropmatronBE(BlockPos pos, BlockState state) {
        super(IC2Registries.CROPMATRON_BLOCK_ENTITY.get(), pos, state, ENERGY_CAPACITY, SINK_TIER, 0);
        getEnergyComponent().setAccess(EnergyAccess.INPUT);
    }

    /**
     * Order matters: discharging and water input run first so a scan in the same tick can use the
     * new energy and water, and shrinkPhysicalCapacity runs last so capacity raised by a
     * consumable is cut back after the scan has spent from it.
     */
    public void serverTick() {
        dischargeItem();
        processWaterInput();
        organizeRange(FERTILIZER_SLOT_START, FERTILIZER_SLOT_COUNT);
        organizeRange(WEED_EX_SLOT_START, WEED_EX_SLOT_COUNT);

        // 31 covers the most one scan can spend: 1 for the scan itself plus 10 each for
        // fertilizer, water and WEED_EX.
        if (this.getEnergyComponent().getBuffer().getEnergy() >= 31.0) {
            scan();
        }

        shrinkPhysicalCapacity();
    }

    public ItemStackHandler getInventory() {
        return inventory;
    }

    public FluidTank getFluidTank() {
        return fluidTank;
    }

    public double getEnergy() {
        return getEnergyComponent().getBuffer().getEnergy();
    }

    /**
     * Advances the cursor like an odometer, x fastest, then z, then y, each wrapping at its upper
     * bound, so the 363 positions repeat every 363 scans. Example: cursor (5, 0, 5) becomes (−5,
     * 1, −5).
     */
    public void scan() {
        scanX++;
        if(scanX > 5) {
            scanX = -5;
            scanZ++;
            if(scanZ > 5) {
                scanZ = -5;
                scanY++;
                if(scanY > 1){
                    scanY = -1;
                }
            }
        }

        // The 1-unit scan cost is charged even when no world is available or no crop stands at the
        // position.
        EnergyBuffer buffer = getEnergyComponent().getBuffer();
        //scanner energy usage
        buffer.debitEnergy(1.0);
        Level level = this.m_58904_();
        if (level == null) return;

        // Looks up the block entity at this block's position shifted by the cursor; anything other
        // than a CropBE ends the scan.
        BlockEntity targetBE = level.m_7702_(this.f_58858_.m_7918_(scanX, scanY, scanZ));
        if (!(targetBE instanceof CropBE crop)) {
            return;
        }

        int fertilizerSlot = findFertilizerSlot();
        // Each treatment costs 10 units and uses up its supply only when the crop's apply call
        // returns true.
        if (fertilizerSlot >= 0 && crop.applyFertilizer(false)) {
            buffer.debitEnergy(10.0);
            inventory.extractItem(fertilizerSlot, 1, false);
        }

        // The crop receives this machine itself; no tank amount is removed here, and the step is
        // skipped while the tank is empty.
        if (!fluidTank.isEmpty() && crop.applyHydration(this)) {
            buffer.debitEnergy(10.0);
        }

        int weedExSlot = findWeedExSlot();
        if (weedExSlot >= 0 && crop.applyWeedEx(false)) {
            buffer.debitEnergy(10.0);
            // WEED_EX is worn down by one damage point per use instead of being consumed outright.
            damageWeedEx(weedExSlot);
        }
    }

    /**
     * Returns the first slot in 1–7 holding fertilizer, or −1; organizeRange keeps stacks packed
     * toward slot 1.
     */
    protected int findFertilizerSlot() {
        for (int slot = FERTILIZER_SLOT_START; slot < FERTILIZER_SLOT_START + FERTILIZER_SLOT_COUNT; slot++) {
            if (inventory.getStackInSlot(slot).m_150930_(IC2Registries.FERTILIZER.get())) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Skips WEED_EX that is not damageable or is already at full damage, returning the first
     * usable slot in 8–14, or −1.
     */
    protected int findWeedExSlot() {
        for (int slot = WEED_EX_SLOT_START; slot < WEED_EX_SLOT_START + WEED_EX_SLOT_COUNT; slot++) {
            ItemStack stack = inventory.getStackInSlot(slot);
            if (stack.m_150930_(IC2Registries.WEED_EX.get())
                    && stack.m_41763_()
                    && stack.m_41773_() < stack.m_41776_()) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * When the next damage point would reach max damage, one item of the stack breaks and the rest
     * restart undamaged. Example: max damage 64, a stack of 2 at damage 63 becomes 1 item at
     * damage 0; at damage 10 it simply moves to 11.
     */
    protected void damageWeedEx(int slot) {
        ItemStack stack = inventory.getStackInSlot(slot);
        if (stack.m_41619_()) {
            return;
        }

        int nextDamage = stack.m_41773_() + 1;
        if (nextDamage >= stack.m_41776_()) {
            stack.m_41774_(1);
            if (stack.m_41619_()) {
                inventory.setStackInSlot(slot, ItemStack.f_41583_);
            } else {
                stack.m_41721_(0);
                inventory.setStackInSlot(slot, stack);
            }
        } else {
            stack.m_41721_(nextDamage);
            // Written back through setStackInSlot so the inventory's change hook marks the block
            // entity changed.
            inventory.setStackInSlot(slot, stack);
        }
    }

    /**
     * Empties at most one container per tick. It first simulates on a single-item copy and checks
     * that the leftover container fits into slot 16. Only then does it perform the real transfer
     * and move the item.
     */
    protected void processWaterInput() {
        if (fluidTank.getSpace() <= 0) {
            return;
        }

        ItemStack input = inventory.getStackInSlot(WATER_INPUT_SLOT);
        if (input.m_41619_()) {
            return;
        }

        ItemStack single = input.m_41777_();
        single.m_41764_(1);
        FluidActionResult simulated = FluidUtil.tryEmptyContainer(single, fluidTank, fluidTank.getSpace(), null, false);
        if (!simulated.isSuccess()) {
            return;
        }

        ItemStack simulatedResult = simulated.getResult();
        // With several containers stacked in slot 15, a container that would still hold fluid
        // after emptying is not processed; a lone container is.
        if (input.m_41613_() > 1 && FluidUtil.getFluidContained(simulatedResult).isPresent()) {
            return;
        }

        if (!canAddToOutput(simulatedResult)) {
            return;
        }

        // The real transfer also works on the single copy, so the stack in slot 15 is reduced only
        // afterwards by extractItem.
        FluidActionResult result = FluidUtil.tryEmptyContainer(single, fluidTank, fluidTank.getSpace(), null, true);
        if (!result.isSuccess()) {
            return;
        }

        inventory.extractItem(WATER_INPUT_SLOT, 1, false);
        addToOutput(result.getResult());
    }

    /**
     * Reports whether the stack fits into slot 16 without exceeding the smaller of the item's max
     * stack size and the slot limit; an empty stack always fits. Example: with a limit of 16, 15
     * empty buckets accept one more, but 16 do not.
     */
    protected boolean canAddToOutput(ItemStack stack) {
        if (stack.m_41619_()) {
            return true;
        }

        ItemStack existing = inventory.getStackInSlot(WATER_OUTPUT_SLOT);
        if (existing.m_41619_()) {
            return stack.m_41613_() <= Math.min(stack.m_41741_(), inventory.getSlotLimit(WATER_OUTPUT_SLOT));
        }

        if (!ItemStack.m_150942_(existing, stack)) {
            return false;
        }

        int limit = Math.min(existing.m_41741_(), inventory.getSlotLimit(WATER_OUTPUT_SLOT));
        return existing.m_41613_() + stack.m_41613_() <= limit;
    }

    /**
     * Adds without checking limits, so callers must check canAddToOutput first; an empty output
     * slot receives a copy.
     */
    protected void addToOutput(ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }

        ItemStack existing = inventory.getStackInSlot(WATER_OUTPUT_SLOT);
        if (existing.m_41619_()) {
            inventory.setStackInSlot(WATER_OUTPUT_SLOT, stack.m_41777_());
        } else {
            existing.m_41769_(stack.m_41613_());
            inventory.setStackInSlot(WATER_OUTPUT_SLOT, existing);
        }
    }

    /**
     * Packs one slot group toward its first slot. Each non-full destination pulls in later stacks,
     * moving a whole stack into an empty destination and otherwise merging matching items. Merging
     * stops at the smaller of the max stack size and the slot limit. Example, with a limit of at
     * least 8: slots [empty, 3, empty, 5] become [8, empty, empty, empty].
     */
    protected void organizeRange(int start, int count) {
        int end = start + count;
        for (int destination = start; destination < end - 1; destination++) {
            ItemStack destinationStack = inventory.getStackInSlot(destination);
            // Full destinations are skipped; the last slot is never a destination because no slot
            // follows it.
            if (!destinationStack.m_41619_()
                    && destinationStack.m_41613_() >= destinationStack.m_41741_()) {
                continue;
            }

            for (int source = destination + 1; source < end; source++) {
                ItemStack sourceStack = inventory.getStackInSlot(source);
                if (sourceStack.m_41619_()) {
                    continue;
                }

                if (destinationStack.m_41619_()) {
                    inventory.setStackInSlot(destination, sourceStack);
                    inventory.setStackInSlot(source, ItemStack.f_41583_);
                    // Re-read after the move so later sources merge into the stack just placed
                    // instead of replacing it.
                    destinationStack = inventory.getStackInSlot(destination);
                    continue;
                }

                // Different items or tags are left where they are, so a group can keep mixed
                // stacks.
                if (!ItemStack.m_150942_(destinationStack, sourceStack)) {
                    continue;
                }

                int space = Math.min(destinationStack.m_41741_(), inventory.getSlotLimit(destination))
                        - destinationStack.m_41613_();
                if (space <= 0) {
                    break;
                }

                int transfer = Math.min(space, sourceStack.m_41613_());
                destinationStack.m_41769_(transfer);
                sourceStack.m_41774_(transfer);
                inventory.setStackInSlot(destination, destinationStack);
                inventory.setStackInSlot(source, sourceStack.m_41619_() ? ItemStack.f_41583_ : sourceStack);

                if (destinationStack.m_41613_() >= destinationStack.m_41741_()) {
                    break;
                }
            }
        }
    }

    /**
     * Tops up the buffer from slot 0 and returns true when energy was gained. An item of tier 1 or
     * below gives up to the missing amount through the Forge energy capability; failing that, a
     * consumable is eaten one at a time for its fixed value. Nothing happens while less than 1
     * unit is missing, which also stops consumption while energy is over 999.
     */
    protected boolean dischargeItem() {
        EnergyBuffer buffer = getEnergyComponent().getBuffer();
        double demanded = ENERGY_CAPACITY - buffer.getEnergy();
        if (demanded < 1.0) {
            return false;
        }

        ItemStack stack = inventory.getStackInSlot(DISCHARGE_SLOT);
        if (stack.m_41619_()) {
            return false;
        }

        // Items that are not Powered fall back to tier 1 and so pass this check.
        if (getEnergyTier(stack, SINK_TIER) <= SINK_TIER) {
            IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
            if (storage != null && storage.canExtract()) {
                // Clamps the missing amount into int range before asking the item.
                int request = demanded >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) demanded;
                int extracted = storage.extractEnergy(request, false);
                if (extracted > 0) {
                    buffer.addEnergy(extracted);
                    // The same stack is written back so the change hook marks the block entity
                    // changed after the item's stored energy dropped.
                    inventory.setStackInSlot(DISCHARGE_SLOT, stack);
                    return true;
                }
            }
        }

        int consumableEnergy = getConsumableEnergyValue(stack);
        if (consumableEnergy <= 0) {
            return false;
        }

        // A consumable is credited in full even when it overshoots, by raising capacity first.
        // Example: 900 stored plus 16000 gives 16900, so capacity becomes 16900.
        double targetEnergy = buffer.getEnergy() + consumableEnergy;
        if (targetEnergy > buffer.getCapacity()) {
            buffer.setCapacity(targetEnergy);
        }
        stack.m_41774_(1);
        inventory.setStackInSlot(DISCHARGE_SLOT, stack.m_41619_() ? ItemStack.f_41583_ : stack);
        buffer.addEnergy(consumableEnergy);
        return true;
    }

    /**
     * Sets capacity to the larger of 1000 and the stored energy, so surplus from a consumable is
     * kept and spent down. Example: 1500 stored gives capacity 1500; 700 stored gives 1000.
     */
    protected void shrinkPhysicalCapacity() {
        EnergyBuffer buffer = getEnergyComponent().getBuffer();
        double targetCapacity = Math.max(ENERGY_CAPACITY, buffer.getEnergy());
        if (Double.compare(buffer.getCapacity(), targetCapacity) != 0) {
            buffer.setCapacity(targetCapacity);
        }
    }

    /**
     * Fixed energy values of the three consumables; 0 marks an item as not consumable, which both
     * dischargeItem and canDischarge rely on.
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

    /**
     * Powered items report their own tier; any other item gets fallbackTier.
     */
    protected static int getEnergyTier(ItemStack stack, int fallbackTier) {
        if (stack.m_41720_() instanceof Powered item) {
            return item.getEnergyTier(stack);
        }
        return fallbackTier;
    }

    /**
     * Filter for slot 0: consumables always pass. Any other item must be tier 1 or below and give
     * at least 1 unit in a simulated extraction, so drained batteries are refused.
     */
    protected boolean canDischarge(ItemStack stack) {
        if (getConsumableEnergyValue(stack) > 0) {
            return true;
        }

        if (getEnergyTier(stack, SINK_TIER) > SINK_TIER) {
            return false;
        }

        IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
        return storage != null && storage.canExtract() && storage.extractEnergy(1, true) > 0;
    }

    /**
     * Spawns each non-empty stack at this block's position and clears its slot; CropmatronBlock
     * calls this when the block is replaced by another block.
     */
    public void dropInventory(Level level) {
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            ItemStack stack = inventory.getStackInSlot(slot);
            if (!stack.m_41619_()) {
                Containers.m_18992_(level, f_58858_.m_123341_(), f_58858_.m_123342_(), f_58858_.m_123343_(), stack);
                inventory.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("ic2.Cropmatron.gui.name");
    }

    @Override
    @Nullable
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        // The menu is bound to this block entity, so it works on the same inventory, tank and
        // buffer.
        return new CropmatronMu(containerId, playerInventory, this);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        // stored energy may exceed the nominal capacity; capacity is shrunk back after loading
        getEnergyComponent().getBuffer().setCapacity(Integer.MAX_VALUE);
        super.m_142466_(tag);
        // A missing inventory or tank tag leaves that content as it was.
        if (tag.m_128425_(INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            inventory.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
        }
        if (tag.m_128425_(FLUID_TANK_TAG, Tag.TAG_COMPOUND)) {
            fluidTank.readFromNBT(tag.m_128469_(FLUID_TANK_TAG));
        }
        shrinkPhysicalCapacity();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // These keys must match the ones read in the load override above.
        tag.m_128365_(INVENTORY_TAG, inventory.serializeNBT());
        tag.m_128365_(FLUID_TANK_TAG, fluidTank.writeToNBT(new CompoundTag()));
    }

    @Override
    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        // Item and fluid capabilities are the same on every side; other capabilities, such as
        // energy, are left to EnergyBE.
        if (capability == ForgeCapabilities.ITEM_HANDLER) {
            return itemCapability.cast();
        }
        if (capability == ForgeCapabilities.FLUID_HANDLER) {
            return fluidCapability.cast();
        }
        return super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // Invalidated optionals cannot be handed out again, so reviveCaps creates new ones.
        itemCapability.invalidate();
        fluidCapability.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        itemCapability = LazyOptional.of(() -> automationInventory);
        fluidCapability = LazyOptional.of(() -> externalFluidHandler);
    }

    protected Direction getFacingDirection() {
        BlockState state = this.m_58900_();
        // Falls back to north when the state lacks FACING.
        return state.m_61138_(CropmatronBlock.FACING) ? state.m_61143_(CropmatronBlock.FACING) : Direction.NORTH;
    }

    @Override
    public boolean wrenchCanSetFacing(Player player, int side) {
        return getFacing() != side;
    }

    @Override
    public short getFacing() {
        // Facing is exchanged as the Direction 3D data value (0 down, 1 up, 2 north, 3 south, 4
        // west, 5 east).
        return (short) getFacingDirection().m_122411_();
    }

    @Override
    public void setFacing(short side) {
        Direction direction = Direction.m_122376_(side);
        Level level = this.m_58904_();
        if (level == null) {
            return;
        }

        BlockState state = this.m_58900_();
        if (state.m_61138_(CropmatronBlock.FACING)
                && state.m_61143_(CropmatronBlock.FACING) != direction) {
            // Replaces the block state instead of storing facing here; because the block stays the
            // same, CropmatronBlock's removal hook does not drop the inventory.
            level.m_7731_(this.m_58899_(), state.m_61124_(CropmatronBlock.FACING, direction), Block.UPDATE_ALL);
            this.m_6596_();
        }
    }

    /**
     * The wrench can always remove the machine and drops a plain machine item at full rate; the
     * removal hook on the block spills the inventory.
     */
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
        return new ItemStack(IC2Registries.CROPMATRON_ITEM.get());
    }

    /**
     * Backing store: isItemValid governs inserts made through insertItem, including those
     * forwarded by MachineItemHandler, while setStackInSlot, used by the tick logic, bypasses it.
     */
    protected class CropmatronInventory extends ItemStackHandler {

        protected CropmatronInventory() {
            super(INVENTORY_SIZE);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            if (slot == DISCHARGE_SLOT) {
                return canDischarge(stack);
            }
            if (slot >= FERTILIZER_SLOT_START && slot < FERTILIZER_SLOT_START + FERTILIZER_SLOT_COUNT) {
                return stack.m_150930_(IC2Registries.FERTILIZER.get());
            }
            if (slot >= WEED_EX_SLOT_START && slot < WEED_EX_SLOT_START + WEED_EX_SLOT_COUNT) {
                return stack.m_150930_(IC2Registries.WEED_EX.get());
            }
            // Only containers holding water are accepted, and only fluid matching the tank unless
            // the tank is empty.
            if (slot == WATER_INPUT_SLOT) {
                ItemStack single = stack.m_41777_();
                single.m_41764_(1);
                return FluidUtil.getFluidContained(single).map(fluid -> {
                    if (fluid.isEmpty() || !fluid.getFluid().m_6212_(Fluids.f_76193_)) {
                        return false;
                    }
                    return fluidTank.isEmpty() || fluid.isFluidEqual(fluidTank.getFluid());
                }).orElse(false);
            }
            return false;
        }

        @Override
        protected void onContentsChanged(int slot) {
            // Every slot change marks the block entity changed so the inventory is saved.
            m_6596_();
        }
    }

    /**
     * Automation view: items can be inserted only into the fertilizer, WEED_EX and water input
     * slots, and extracted only from slot 16.
     */
    protected class MachineItemHandler implements IItemHandler {

        @Override
        public int getSlots() {
            return INVENTORY_SIZE;
        }

        @Override
        @NotNull
        public ItemStack getStackInSlot(int slot) {
            return inventory.getStackInSlot(slot);
        }

        @Override
        @NotNull
        public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            // Automated inserts into slot 0 or slot 16 are rejected by returning the whole stack
            // unchanged.
            if (slot == DISCHARGE_SLOT || slot == WATER_OUTPUT_SLOT) {
                return stack;
            }
            return inventory.insertItem(slot, stack, simulate);
        }

        @Override
        @NotNull
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            if (slot != WATER_OUTPUT_SLOT) {
                return ItemStack.f_41583_;
            }
            return inventory.extractItem(slot, amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            return inventory.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return slot != DISCHARGE_SLOT
                    && slot != WATER_OUTPUT_SLOT
                    && inventory.isItemValid(slot, stack);
        }
    }

    /**
     * Fill-only view of the tank: it accepts water that matches what the tank already holds and
     * never drains.
     */
    protected class ExternalFluidHandler implements IFluidHandler {

        @Override
        public int getTanks() {
            return 1;
        }

        @Override
        @NotNull
        public FluidStack getFluidInTank(int tank) {
            // Returns a copy so callers cannot change the tank's contents through it.
            return tank == 0 ? fluidTank.getFluid().copy() : FluidStack.EMPTY;
        }

        @Override
        public int getTankCapacity(int tank) {
            return tank == 0 ? TANK_CAPACITY : 0;
        }

        @Override
        public boolean isFluidValid(int tank, @NotNull FluidStack stack) {
            return tank == 0 && stack.getFluid().m_6212_(Fluids.f_76193_);
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            if (resource.isEmpty() || !resource.getFluid().m_6212_(Fluids.f_76193_)) {
                return 0;
            }
            // Fluid that differs from the tank's current contents is refused unless the tank is
            // empty.
            if (!fluidTank.isEmpty() && !resource.isFluidEqual(fluidTank.getFluid())) {
                return 0;
            }
            return fluidTank.fill(resource, action);
        }

        @Override
        @NotNull
        public FluidStack drain(FluidStack resource, FluidAction action) {
            return FluidStack.EMPTY;
        }

        @Override
        @NotNull
        public FluidStack drain(int maxDrain, FluidAction action) {
            return FluidStack.EMPTY;
        }
    }
}

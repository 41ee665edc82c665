/*
 * Turns heat drawn from the block behind it into kinetic energy, and heats a coolant fluid from
 * one tank into another as it does so. Each server tick runs the upgrades, then moves fluid
 * between the container slots and the two tanks. Only once all KU made earlier has been taken does
 * it request heat from the block behind it. Made KU waits in kuAvailable until a neighbour on the
 * FACING side takes it through requestkineticenergy, and heat short of one huPerMB step waits in
 * storedHeat. Neighbours reach items and tanks through wrapping handlers exposed as capabilities.
 */
package sviluppatore.ic2.core.block.kineticgenerator;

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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fluids.FluidActionResult;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.templates.FluidTank;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.block.invslot.InvSlotUpgrade;
import sviluppatore.ic2.core.energy.IHeatSource;
import sviluppatore.ic2.core.energy.IKineticSource;
import sviluppatore.ic2.core.heat.HeatRecipes;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.recipe.IHeatExchange;
import sviluppatore.ic2.core.recipe.Recipes;
import sviluppatore.ic2.core.upgrade.IUpgradableBlock;
import sviluppatore.ic2.core.upgrade.MachineUpgrade;
import sviluppatore.ic2.core.upgrade.UpgradableProperty;

/**
 * Stirling kinetic generator: draws heat from the heat source behind it (the side opposite
 * FACING) and turns it into KU_PER_HU KU per HU, handed out on the FACING side. Its cold side is
 * a coolant from Recipes.liquidHeatupManager: every huPerMB HU heat one mB of the input tank into
 * the output tank. Heat is drawn only when the KU made before has been taken.
 */
public class StirlingKineticBE extends BlockEntity implements IKineticSource, IUpgradableBlock, IWrenchable, MenuProvider {
    /**
     * Capacity in mB of each tank. gainKineticEnergy also uses it as the amount in a simulated
     * fill, to measure the room left in the output tank.
     */
    public static final int TANK_CAPACITY = 2000;
    public static final int KU_PER_HU = 2;
    /**
     * Slot indices shared by isItemValid, moveContainer and AutomationHandler. Slots 0 and 2 take
     * containers in, and slots 1 and 3 hold the results.
     */
    public static final int INPUT_CONTAINER_SLOT = 0;
    public static final int INPUT_EMPTY_SLOT = 1;
    public static final int OUTPUT_CONTAINER_SLOT = 2;
    public static final int OUTPUT_FILLED_SLOT = 3;
    public static final int INVENTORY_SIZE = 4;
    public static final int UPGRADE_SLOT_COUNT = 3;

    /**
     * NBT keys read by m_142466_ and written by m_183515_. Renaming one leaves data saved under
     * the old key unread.
     */
    private static final String INVENTORY_TAG = "inventory";
    private static final String UPGRADE_TAG = "upgrade";
    private static final String INPUT_TANK_TAG = "inputTank";
    private static final String OUTPUT_TANK_TAG = "outputTank";
    private static final String HEAT_TAG = "storedHeat";

    /**
     * Every change calls m_6596_. moveContainer writes through setStackInSlot, which does not
     * consult isItemValid, so result slots can still be filled from here.
     */
    protected ItemStackHandler inventory = new ItemStackHandler(INVENTORY_SIZE) {
        /**
         * Slot 0 takes containers of a coolant, slot 2 containers the output fluid can fill; the
         * result slots 1 and 3 take nothing from outside.
         */
        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            if (slot == INPUT_CONTAINER_SLOT) {
                // Only a container that already holds a coolant passes, so an empty bucket is
                // refused in slot 0.
                return FluidUtil.getFluidContained(stack).map(fluid -> inputTank.isFluidValid(fluid)).orElse(false);
            }
            // Any item with a fluid handler passes here, full or empty. moveContainer later leaves
            // it in place if the simulated fill fails.
            return slot == OUTPUT_CONTAINER_SLOT && FluidUtil.getFluidHandler(stack.m_41777_()).isPresent();
        }

        @Override
        protected void onContentsChanged(int slot) {
            StirlingKineticBE.this.m_6596_();
        }
    };
    /**
     * Gets this::m_6596_ as its change callback. Its contents are saved under UPGRADE_TAG and
     * dropped by dropInventory.
     */
    protected InvSlotUpgrade upgradeSlot = new InvSlotUpgrade(this, UPGRADE_SLOT_COUNT, this::m_6596_);
    protected IItemHandler automationInventory = new AutomationHandler();
    protected LazyOptional<IItemHandler> itemCapability = LazyOptional.of(() -> this.automationInventory);

    /**
     * Accepts only fluids that Recipes.liquidHeatupManager accepts. isItemValid for slot 0 and
     * fluidHandler.isFluidValid both defer to this same filter.
     */
    protected FluidTank inputTank = new FluidTank(TANK_CAPACITY, stack -> Recipes.liquidHeatupManager.acceptsFluid(stack.getFluid())) {
        @Override
        protected void onContentsChanged() {
            StirlingKineticBE.this.m_6596_();
        }
    };
    /**
     * Has no filter, but a FluidTank refuses a fluid other than the one it holds. If it holds
     * another coolant's output, the simulated fill in gainKineticEnergy returns 0 and no heat is
     * drawn until it is drained.
     */
    protected FluidTank outputTank = new FluidTank(TANK_CAPACITY) {
        @Override
        protected void onContentsChanged() {
            StirlingKineticBE.this.m_6596_();
        }
    };
    /**
     * What neighbours see: tank 0 takes coolant, tank 1 gives the heated fluid.
     */
    protected IFluidHandler fluidHandler = new IFluidHandler() {
        @Override
        public int getTanks() {
            return 2;
        }

        @Override
        public @NotNull FluidStack getFluidInTank(int tank) {
            // Returns a copy, so callers cannot change the tank's contents through the returned
            // stack.
            return (tank == 0 ? inputTank : outputTank).getFluid().copy();
        }

        @Override
        public int getTankCapacity(int tank) {
            return TANK_CAPACITY;
        }

        @Override
        public boolean isFluidValid(int tank, @NotNull FluidStack stack) {
            return tank == 0 && inputTank.isFluidValid(stack);
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            // Every fill goes to the input tank, whatever tank index the caller has in mind. The
            // input tank's filter rejects non-coolants.
            return inputTank.fill(resource, action);
        }

        @Override
        public @NotNull FluidStack drain(FluidStack resource, FluidAction action) {
            // Both drain methods read only the output tank, so coolant can never be drained back
            // out from outside.
            return outputTank.drain(resource, action);
        }

        @Override
        public @NotNull FluidStack drain(int maxDrain, FluidAction action) {
            return outputTank.drain(maxDrain, action);
        }
    };
    protected LazyOptional<IFluidHandler> fluidCapability = LazyOptional.of(() -> this.fluidHandler);

    /**
     * KU made and not yet taken. serverTick makes more only when this is 0 or less, and
     * requestkineticenergy lowers it. It is not saved, so it is 0 after loading.
     */
    protected int kuAvailable;
    /**
     * HU taken in but not yet enough to heat a whole mB.
     */
    protected int storedHeat;

    public StirlingKineticBE(BlockPos pos, BlockState state) {
        super(IC2Registries.STIRLING_KINETIC_GENERATOR_BLOCK_ENTITY.get(), pos, state);
        // Runs on every construction, before anything of this block entity consults
        // Recipes.liquidHeatupManager.
        HeatRecipes.bootstrap();
    }

    /**
     * Upgrades and containers first, so fluid they bring is used on the same tick.
     */
    public void serverTick() {
        // Each upgrade whose onTick returns true marks the block entity through m_6596_.
        for (int slot = 0; slot < this.upgradeSlot.getSlots(); ++slot) {
            ItemStack stack = this.upgradeSlot.getStackInSlot(slot);
            if (!stack.m_41619_() && stack.m_41720_() instanceof MachineUpgrade upgrade && upgrade.onTick(stack, this)) {
                m_6596_();
            }
        }
        // Draining the input container first adds coolant, and filling the output container frees
        // output room, both before heat is requested below.
        moveContainer(INPUT_CONTAINER_SLOT, INPUT_EMPTY_SLOT, true);
        moveContainer(OUTPUT_CONTAINER_SLOT, OUTPUT_FILLED_SLOT, false);
        // While KU from an earlier tick is still waiting, nothing is made and the block shows
        // inactive. For example, if 50 KU are left over, no heat is drawn and setActive(false)
        // runs.
        int made = this.kuAvailable <= 0 ? gainKineticEnergy() : 0;
        this.kuAvailable += made;
        setActive(made > 0);
    }

    /**
     * Asks the heat source for as much heat as the coolant can take (input left and output room,
     * in huPerMB steps) and returns the KU made from what came.
     */
    protected int gainKineticEnergy() {
        Level level = m_58904_();
        FluidStack input = this.inputTank.getFluid();
        // property is null for an empty input tank or a fluid with no heat exchange, and the
        // method then returns 0.
        IHeatExchange.HeatExchangeProperty property = input.isEmpty() ? null : Recipes.liquidHeatupManager.getHeatExchangeProperty(input.getFluid());
        Direction facing = getFacingDirection();
        // The heat source is the block entity one step opposite FACING. facing is passed to it as
        // the side asking.
        if (level == null || property == null || !(level.m_7702_(this.f_58858_.m_121945_(facing.m_122424_())) instanceof IHeatSource source)) {
            return 0;
        }
        FluidStack output = new FluidStack(property.outputFluid, 1);
        // The mB that can be heated now is the lesser of the input amount and the output room for
        // the output fluid. Example: 500 mB of input and 1800 of 2000 mB of output give room 200,
        // so coolant is 200.
        int coolant = Math.min(input.getAmount(), this.outputTank.fill(new FluidStack(property.outputFluid, TANK_CAPACITY), IFluidHandler.FluidAction.SIMULATE));
        // Heat already stored counts toward the next mB, so it is subtracted. Example: huPerMB 20,
        // coolant 200 and storedHeat 15 give 4000 - 15 = 3985. A source offering 100 per tick caps
        // wanted at 100.
        int wanted = Math.min(source.maxrequestHeatTick(facing), coolant * property.huPerMB - this.storedHeat);
        // wanted is 0 or less with no coolant room or nothing offered, and the source is then not
        // asked.
        if (wanted <= 0) {
            return 0;
        }
        int heat = source.requestHeat(facing, wanted);
        this.storedHeat += heat;
        // Continuing the example: storedHeat 15 + 100 = 115, so heated is 5 mB. storedHeat drops
        // back to 15, 5 mB are drained from the input tank and 5 mB of output fluid are added.
        int heated = this.storedHeat / property.huPerMB;
        if (heated > 0) {
            this.storedHeat -= heated * property.huPerMB;
            this.inputTank.drain(heated, IFluidHandler.FluidAction.EXECUTE);
            output.setAmount(heated);
            this.outputTank.fill(output, IFluidHandler.FluidAction.EXECUTE);
        }
        // KU counts all heat received, including heat still held in storedHeat. 100 HU give 200
        // KU.
        return heat * KU_PER_HU;
    }

    /**
     * Empties (drain = true, into the input tank) or fills (from the output tank) one container
     * of slot from; a container that is done goes to slot to, one still in progress (a single
     * item only) stays.
     */
    protected void moveContainer(int from, int to, boolean drain) {
        ItemStack input = this.inventory.getStackInSlot(from);
        FluidTank tank = drain ? this.inputTank : this.outputTank;
        // Nothing to do with an empty slot, when draining into a full input tank, or when filling
        // from an empty output tank.
        if (input.m_41619_() || (drain ? tank.getSpace() : tank.getFluidAmount()) <= 0) {
            return;
        }
        // Works on one container at a time, even when slot from holds a stack.
        ItemStack single = input.m_41777_();
        single.m_41764_(1);
        // The limit is the input tank's free space when draining, and the output tank's fluid when
        // filling.
        int amount = drain ? tank.getSpace() : tank.getFluidAmount();
        // The trial runs on a copy with execute false, so the checks below change neither the tank
        // nor the slot.
        FluidActionResult simulated = drain
                ? FluidUtil.tryEmptyContainer(single.m_41777_(), tank, amount, null, false)
                : FluidUtil.tryFillContainer(single.m_41777_(), tank, amount, null, false);
        if (!simulated.isSuccess()) {
            return;
        }
        ItemStack result = simulated.getResult();
        // An emptied container is done when nothing is left in it, a filled one when it takes
        // no more.
        boolean done = drain
                ? FluidUtil.getFluidContained(result).isEmpty()
                : FluidUtil.getFluidHandler(result.m_41777_()).map(handler -> handler.fill(tank.getFluid(), IFluidHandler.FluidAction.SIMULATE) <= 0).orElse(true);
        ItemStack existing = this.inventory.getStackInSlot(to);
        // The result fits if the target slot is empty, or if it matches existing under m_150942_
        // and existing is still below m_41741_.
        boolean fits = existing.m_41619_() || ItemStack.m_150942_(existing, result) && existing.m_41613_() < existing.m_41741_();
        // A done container waits while the target slot has no room. An unfinished one is moved
        // only when it is alone, because its result replaces the whole slot; a stack of 3 partly
        // filled cells stays put.
        if (done ? !fits : input.m_41613_() > 1) {
            return;
        }
        // Real transfer on the single copy, done only after every check has passed. The simulated
        // result is what goes back into the slots.
        if (drain) {
            FluidUtil.tryEmptyContainer(single, tank, amount, null, true);
        } else {
            FluidUtil.tryFillContainer(single, tank, amount, null, true);
        }
        if (!done) {
            // Only reached with a single item, so overwriting slot from loses nothing.
            this.inventory.setStackInSlot(from, result);
            return;
        }
        // A done container leaves slot from, one item at a time.
        ItemStack remaining = input.m_41777_();
        remaining.m_41774_(1);
        this.inventory.setStackInSlot(from, remaining.m_41619_() ? ItemStack.f_41583_ : remaining);
        // Either a copy of the result in an empty slot, or existing plus one. The fits check above
        // guarantees they stack.
        ItemStack combined = existing.m_41619_() ? result.m_41777_() : existing.m_41777_();
        if (!existing.m_41619_()) {
            combined.m_41769_(1);
        }
        this.inventory.setStackInSlot(to, combined);
    }

    public ItemStackHandler getInventory() {
        return this.inventory;
    }

    public InvSlotUpgrade getUpgradeSlot() {
        return this.upgradeSlot;
    }

    public FluidTank getInputTank() {
        return this.inputTank;
    }

    public FluidTank getOutputTank() {
        return this.outputTank;
    }

    @Override
    public int maxrequestkineticenergyTick(Direction directionFrom) {
        // KU is offered only to the side FACING points to. Every other side sees 0.
        return directionFrom == getFacingDirection() ? this.kuAvailable : 0;
    }

    @Override
    public int requestkineticenergy(Direction directionFrom, int amount) {
        // Clamps to between 0 and kuAvailable, so a negative request gives 0. Example: with 200
        // available and 150 asked, 150 is given and 50 stays, which blocks new heat next tick.
        int given = Math.max(0, Math.min(amount, maxrequestkineticenergyTick(directionFrom)));
        this.kuAvailable -= given;
        return given;
    }

    @Override
    public Set<UpgradableProperty> getUpgradableProperties() {
        // Both fluid properties are listed, since the block consumes coolant and produces heated
        // fluid.
        return EnumSet.of(UpgradableProperty.FluidConsuming, UpgradableProperty.FluidProducing);
    }

    /**
     * No energy buffer: upgrades work at no cost.
     */
    @Override
    public double getEnergy() {
        return 0.0D;
    }

    @Override
    public boolean useEnergy(double amount) {
        // Always succeeds, matching getEnergy returning 0.
        return true;
    }

    protected void setActive(boolean active) {
        Level level = m_58904_();
        BlockState state = m_58900_();
        // The block state is set only if it has ACTIVE and the value changes, which spares a block
        // update every tick. UPDATE_CLIENTS is enough for a look change.
        if (level != null && state.m_61138_(StirlingKBlock.ACTIVE) && state.m_61143_(StirlingKBlock.ACTIVE) != active) {
            level.m_7731_(this.f_58858_, state.m_61124_(StirlingKBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
        }
    }

    protected Direction getFacingDirection() {
        BlockState state = m_58900_();
        // NORTH is the fallback for a state without FACING, so heat and KU sides stay defined.
        return state.m_61138_(StirlingKBlock.FACING) ? state.m_61143_(StirlingKBlock.FACING) : Direction.NORTH;
    }

    public void dropInventory(Level level) {
        // Empties both the container inventory and the upgrades at the block position. Each slot
        // is cleared after dropping, so a second call drops nothing.
        for (ItemStackHandler handler : new ItemStackHandler[] {this.inventory, this.upgradeSlot}) {
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack stack = handler.getStackInSlot(slot);
                if (!stack.m_41619_()) {
                    Containers.m_18992_(level, this.f_58858_.m_123341_(), this.f_58858_.m_123342_(), this.f_58858_.m_123343_(), stack);
                    handler.setStackInSlot(slot, ItemStack.f_41583_);
                }
            }
        }
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("ic2.StirlingKineticGenerator.gui.name");
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new StirlingKMu(containerId, playerInventory, this);
    }

    @Override
    public boolean wrenchCanSetFacing(Player player, int side) {
        // The wrench may pick any side except the current facing.
        return Direction.m_122376_(side) != getFacingDirection();
    }

    @Override
    public short getFacing() {
        return (short) getFacingDirection().m_122411_();
    }

    @Override
    public void setFacing(short side) {
        Direction direction = Direction.m_122376_(side);
        Level level = m_58904_();
        BlockState state = m_58900_();
        if (level != null && state.m_61138_(StirlingKBlock.FACING) && state.m_61143_(StirlingKBlock.FACING) != direction) {
            // Uses UPDATE_ALL, unlike setActive, because turning changes which neighbours give
            // heat and take KU.
            level.m_7731_(this.f_58858_, state.m_61124_(StirlingKBlock.FACING, direction), Block.UPDATE_ALL);
            m_6596_();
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
        // A fresh generator item. Tanks, items and stored heat are not carried with it.
        return new ItemStack(IC2Registries.STIRLING_KINETIC_GENERATOR.get());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // The item and upgrade compounds are read only if present. kuAvailable is never read, so
        // the first tick after loading draws heat again.
        if (tag.m_128425_(INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            this.inventory.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
        }
        if (tag.m_128425_(UPGRADE_TAG, Tag.TAG_COMPOUND)) {
            this.upgradeSlot.deserializeNBT(tag.m_128469_(UPGRADE_TAG));
        }
        this.inputTank.readFromNBT(tag.m_128469_(INPUT_TANK_TAG));
        this.outputTank.readFromNBT(tag.m_128469_(OUTPUT_TANK_TAG));
        this.storedHeat = tag.m_128451_(HEAT_TAG);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Writes everything m_142466_ reads. kuAvailable is left out.
        tag.m_128365_(INVENTORY_TAG, this.inventory.serializeNBT());
        tag.m_128365_(UPGRADE_TAG, this.upgradeSlot.serializeNBT());
        tag.m_128365_(INPUT_TANK_TAG, this.inputTank.writeToNBT(new CompoundTag()));
        tag.m_128365_(OUTPUT_TANK_TAG, this.outputTank.writeToNBT(new CompoundTag()));
        tag.m_128405_(HEAT_TAG, this.storedHeat);
    }

    @Override
    public @NotNull <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        // The side is ignored, so every side gets the same handlers, including the FACING side.
        if (capability == ForgeCapabilities.ITEM_HANDLER) {
            return this.itemCapability.cast();
        }
        if (capability == ForgeCapabilities.FLUID_HANDLER) {
            return this.fluidCapability.cast();
        }
        return super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // Invalidated LazyOptionals stay invalid, which is why reviveCaps builds new ones.
        this.itemCapability.invalidate();
        this.fluidCapability.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        this.itemCapability = LazyOptional.of(() -> this.automationInventory);
        this.fluidCapability = LazyOptional.of(() -> this.fluidHandler);
    }

    /**
     * Automation puts containers into slots 0 and 2 and takes the results from slots 1 and 3.
     */
    protected class AutomationHandler implements IItemHandler {
        @Override
        public int getSlots() {
            return INVENTORY_SIZE;
        }

        @Override
        public @NotNull ItemStack getStackInSlot(int slot) {
            return inventory.getStackInSlot(slot);
        }

        @Override
        public @NotNull ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            return inventory.insertItem(slot, stack, simulate);
        }

        @Override
        public @NotNull ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Only result slots can be extracted from. Insertion goes through
            // inventory.isItemValid, which refuses slots 1 and 3, so automation cannot put items
            // there.
            return slot == INPUT_EMPTY_SLOT || slot == OUTPUT_FILLED_SLOT ? inventory.extractItem(slot, amount, simulate) : ItemStack.f_41583_;
        }

        @Override
        public int getSlotLimit(int slot) {
            return inventory.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return inventory.isItemValid(slot, stack);
        }
    }
}

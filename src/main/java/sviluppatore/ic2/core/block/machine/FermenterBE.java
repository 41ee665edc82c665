/*
 * Runs a heat-driven machine that turns biomass fluid into biogas and fertilizer, with item slots
 * for moving fluid between containers and its two tanks. Each server tick, serverTick first
 * empties or fills containers through createBiomassTransfer and createBiogasTransfer, which plan a
 * move on copies that applyContainerResult then commits. Next, work draws heat from the
 * IHeatSource block entity in front; each 8000 units of heat turn 10 biomass into 200 biogas, and
 * every 500 biomass processed yields one fertilizer. The tanks, heat buffer, progress counter,
 * five-slot inventory and upgrade slot are shared by the tick logic, the menu, NBT load and save,
 * and the item and fluid capability handlers.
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;
import net.minecraftforge.fluids.capability.templates.FluidTank;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.block.invslot.InvSlotUpgrade;
import sviluppatore.ic2.core.energy.IHeatSource;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.upgrade.IUpgradableBlock;
import sviluppatore.ic2.core.upgrade.MachineUpgrade;
import sviluppatore.ic2.core.upgrade.UpgradableProperty;

public class FermenterBE extends BlockEntity implements IWrenchable, MenuProvider, IUpgradableBlock {

    /**
     * Slots 0 and 2 take containers to empty or fill, and slots 1, 3 and 4 hold results.
     * Automation can insert only into the first group and extract only from the second.
     */
    public static final int BIOMASS_INPUT_SLOT = 0;
    public static final int BIOMASS_OUTPUT_SLOT = 1;
    public static final int BIOGAS_INPUT_SLOT = 2;
    public static final int BIOGAS_OUTPUT_SLOT = 3;
    public static final int FERTILIZER_OUTPUT_SLOT = 4;
    public static final int INVENTORY_SIZE = 5;
    public static final int UPGRADE_SLOT_COUNT = 2;

    /**
     * Tank capacities are in fluid units. The input tank holds biomass and the output tank holds
     * biogas.
     */
    public static final int INPUT_TANK_CAPACITY = 10000;
    public static final int OUTPUT_TANK_CAPACITY = 2000;
    /**
     * One run needs HEAT_PER_RUN buffered heat, drains BIOMASS_PER_RUN and adds BIOGAS_PER_RUN.
     * Since progress grows by 10 per run, a fertilizer takes 500 / 10 = 50 runs, or 400000 heat.
     * If the source supplies the full 100 on every request, one run takes 80 ticks.
     */
    public static final int BIOMASS_PER_RUN = 10;
    public static final int BIOGAS_PER_RUN = 200;
    public static final int HEAT_PER_RUN = 8000;
    public static final int HEAT_REQUEST_PER_TICK = 100;
    public static final int BIOMASS_PER_FERTILIZER = 500;

    /**
     * NBT keys shared by m_183515_ and m_142466_. Renaming one makes loading miss the value saved
     * under the old key.
     */
    private static final String INPUT_TANK_TAG = "inputTank";
    private static final String OUTPUT_TANK_TAG = "outputTank";
    private static final String PROGRESS_TAG = "progress";
    private static final String HEAT_BUFFER_TAG = "heatbuffer";
    private static final String INVENTORY_TAG = "inventory";
    private static final String UPGRADE_INVENTORY_TAG = "upgrade";

    protected FermenterInventory inventory = new FermenterInventory();
    protected InvSlotUpgrade upgradeSlot = new InvSlotUpgrade(this, UPGRADE_SLOT_COUNT, this::m_6596_);
    /**
     * The fill predicate rejects every fluid that isBiomass does not match, even when the tank is
     * filled directly rather than through MachineFluidHandler.
     */
    protected FluidTank inputTank = new FluidTank(INPUT_TANK_CAPACITY, stack -> isBiomass(stack.getFluid())) {
        @Override
        protected void onContentsChanged() {
            m_6596_();
        }
    };
    protected FluidTank outputTank = new FluidTank(OUTPUT_TANK_CAPACITY) {
        @Override
        protected void onContentsChanged() {
            m_6596_();
        }
    };
    /**
     * One fluid handler is served for every side.
     */
    protected IFluidHandler fluidHandler = new MachineFluidHandler();
    /**
     * Four views over the same inventory differ only in their side, which canInsert uses. NORTH
     * stands for every horizontal side, because getCapability returns this view for all four. The
     * null-side view skips the side-preference check altogether.
     */
    protected IItemHandler topAutomationInventory = new MachineItemHandler(Direction.UP);
    protected IItemHandler bottomAutomationInventory = new MachineItemHandler(Direction.DOWN);
    protected IItemHandler sideAutomationInventory = new MachineItemHandler(Direction.NORTH);
    protected IItemHandler combinedAutomationInventory = new MachineItemHandler(null);
    /**
     * These wrappers are invalidated in invalidateCaps and rebuilt in reviveCaps, so they are
     * reassigned rather than final.
     */
    protected LazyOptional<IFluidHandler> fluidCapability = LazyOptional.of(() -> fluidHandler);
    protected LazyOptional<IItemHandler> topItemCapability = LazyOptional.of(() -> topAutomationInventory);
    protected LazyOptional<IItemHandler> bottomItemCapability = LazyOptional.of(() -> bottomAutomationInventory);
    protected LazyOptional<IItemHandler> sideItemCapability = LazyOptional.of(() -> sideAutomationInventory);
    protected LazyOptional<IItemHandler> combinedItemCapability = LazyOptional.of(() -> combinedAutomationInventory);

    /**
     * heatBuffer collects received heat until it reaches HEAT_PER_RUN and is then reset to 0, so
     * any excess is dropped. For example, 7950 + 100 = 8050 triggers a run and loses the extra 50.
     * progress counts biomass drained since the last fertilizer.
     */
    protected int heatBuffer;
    protected int progress;

    public FermenterBE(BlockPos pos, BlockState state) {
        super(IC2Registries.FERMENTER_BLOCK_ENTITY.get(), pos, state);
    }

    /**
     * Container slots are handled before work. A container emptied into the input tank this tick
     * can therefore feed a run in the same tick.
     */
    public void serverTick() {
        boolean changed = processBiomassInputSlot();

        if (processBiogasOutputSlot()) {
            changed = true;
        }

        // work reports active whenever a heat source is present and both tanks allow a run, even
        // if no run completes this tick. This result drives the ACTIVE block state.
        boolean active = work();

        updateActiveState(active);

        // Each upgrade whose m_41720_ is a MachineUpgrade gets onTick. A true result only marks
        // the machine as changed.
        for (int slot = 0; slot < this.upgradeSlot.getSlots(); ++slot) {
            ItemStack stack = this.upgradeSlot.getStackInSlot(slot);
            if (!stack.m_41619_()
                && stack.m_41720_() instanceof MachineUpgrade upgrade
                && upgrade.onTick(stack, this)) {
                changed = true;
            }
        }

        if (changed) {
            this.m_6596_();
        }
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

    public int getHeatBuffer() {
        return this.heatBuffer;
    }

    public int getProgress() {
        return this.progress;
    }

    /**
     * The output slot is checked before the tank is filled. The input and output slots change only
     * when the tank took the whole planned amount.
     */
    protected boolean processBiomassInputSlot() {
        ContainerTransfer transfer = this.createBiomassTransfer();
        if (transfer == null || !this.canAddOutput(BIOMASS_OUTPUT_SLOT, transfer.output)) {
            return false;
        }
        int filled = this.inputTank.fill(transfer.fluid, IFluidHandler.FluidAction.EXECUTE);
        if (filled != transfer.fluid.getAmount()) {
            return false;
        }
        this.applyContainerResult(BIOMASS_INPUT_SLOT, BIOMASS_OUTPUT_SLOT, transfer);
        return true;
    }

    /**
     * Works only on copies reduced by m_41764_(1), so the real slot is untouched until
     * applyContainerResult runs. The move is planned in steps: simulate a drain limited to free
     * space, then simulate a fill to learn what the tank accepts, then really drain that amount
     * from a fresh copy. For example, with 9500 of 10000 stored, at most 500 is drained.
     */
    @Nullable
    protected ContainerTransfer createBiomassTransfer() {
        ItemStack input = this.inventory.getStackInSlot(BIOMASS_INPUT_SLOT);
        if (input.m_41619_()) {
            return null;
        }

        int space = this.inputTank.getSpace();
        if (space <= 0) {
            return null;
        }

        ItemStack single = input.m_41777_();
        single.m_41764_(1);
        IFluidHandlerItem simulatedHandler = FluidUtil.getFluidHandler(single).resolve().orElse(null);
        if (simulatedHandler == null) {
            return null;
        }

        // The drain is capped at free tank space. The result must be biomass, or nothing is
        // planned.
        FluidStack simulated = simulatedHandler.drain(space, IFluidHandler.FluidAction.SIMULATE);
        if (simulated.isEmpty() || simulated.getAmount() <= 0 || !isBiomass(simulated.getFluid())) {
            return null;
        }

        // A simulated fill can accept less than was drained, for example 0 when the tank already
        // holds a different biomass variant. That accepted amount is what gets drained for real.
        int accepted = this.inputTank.fill(simulated, IFluidHandler.FluidAction.SIMULATE);
        if (accepted <= 0) {
            return null;
        }

        // The real drain runs on a second copy, so the simulated handler's state has no effect on
        // the result.
        ItemStack operated = single.m_41777_();
        IFluidHandlerItem handler = FluidUtil.getFluidHandler(operated).resolve().orElse(null);
        if (handler == null) {
            return null;
        }

        FluidStack drained = handler.drain(accepted, IFluidHandler.FluidAction.EXECUTE);
        // The plan is dropped unless exactly the accepted amount of biomass came out.
        if (drained.isEmpty() || drained.getAmount() != accepted || !isBiomass(drained.getFluid())) {
            return null;
        }

        ItemStack result = handler.getContainer().m_41777_();
        // A container that still holds fluid stays in the input slot instead of moving to the output
        boolean inPlace = containsFluid(handler);
        // applyContainerResult replaces the whole input slot with the in-place container. With
        // more than one item in the slot, the extra items would be overwritten, so a partly
        // drained container is only allowed when it is alone.
        if (inPlace && input.m_41613_() > 1) {
            return null;
        }

        // At most one of output and inPlace is non-empty. A container that is now empty goes to
        // the output slot; one that still holds fluid goes back into the input slot.
        return new ContainerTransfer(drained, inPlace ? ItemStack.f_41583_ : result, inPlace ? result : ItemStack.f_41583_);
    }

    /**
     * Mirrors processBiomassInputSlot, but drains the output tank. The slots change only when the
     * tank gave exactly the planned amount.
     */
    protected boolean processBiogasOutputSlot() {
        ContainerTransfer transfer = this.createBiogasTransfer();
        if (transfer == null || !this.canAddOutput(BIOGAS_OUTPUT_SLOT, transfer.output)) {
            return false;
        }
        FluidStack drained = this.outputTank.drain(transfer.fluid, IFluidHandler.FluidAction.EXECUTE);
        if (drained.isEmpty() || drained.getAmount() != transfer.fluid.getAmount()) {
            return false;
        }
        this.applyContainerResult(BIOGAS_INPUT_SLOT, BIOGAS_OUTPUT_SLOT, transfer);
        return true;
    }

    /**
     * Plans a move from the output tank into the container in BIOGAS_INPUT_SLOT, but only when the
     * tank holds biogas. IC2Registries.EMPTY_CELL is handled first, as a fixed trade of 1000
     * biogas for one BIOGAS_CELL; any other container goes through its fluid handler.
     */
    @Nullable
    protected ContainerTransfer createBiogasTransfer() {
        ItemStack input = this.inventory.getStackInSlot(BIOGAS_INPUT_SLOT);
        if (input.m_41619_() || this.outputTank.isEmpty()) {
            return null;
        }

        FluidStack stored = this.outputTank.getFluid();
        if (!isBiogas(stored.getFluid())) {
            return null;
        }

        if (input.m_150930_(IC2Registries.EMPTY_CELL.get())) {
            // A cell needs a full 1000 stored. With 999 it waits, and with 1500 it takes 1000 and
            // leaves 500.
            if (stored.getAmount() < 1000) {
                return null;
            }
            return new ContainerTransfer(
                new FluidStack(stored.getFluid(), 1000),
                new ItemStack(IC2Registries.BIOGAS_CELL.get()),
                ItemStack.f_41583_
            );
        }

        ItemStack single = input.m_41777_();
        single.m_41764_(1);
        IFluidHandlerItem simulatedHandler = FluidUtil.getFluidHandler(single).resolve().orElse(null);
        if (simulatedHandler == null) {
            return null;
        }

        FluidStack available = stored.copy();
        // Simulates offering everything stored. For example, with 1500 stored and a container that
        // has room for 1000, accepted is 1000. The following min keeps the amount within what is
        // stored.
        int accepted = simulatedHandler.fill(available, IFluidHandler.FluidAction.SIMULATE);
        if (accepted <= 0) {
            return null;
        }
        accepted = Math.min(accepted, stored.getAmount());

        ItemStack operated = single.m_41777_();
        IFluidHandlerItem handler = FluidUtil.getFluidHandler(operated).resolve().orElse(null);
        if (handler == null) {
            return null;
        }

        FluidStack transferred = stored.copy();
        transferred.setAmount(accepted);
        // The real fill runs on a fresh copy and must match the simulated amount exactly, or
        // nothing is planned.
        int filled = handler.fill(transferred, IFluidHandler.FluidAction.EXECUTE);
        if (filled != accepted) {
            return null;
        }

        ItemStack result = handler.getContainer().m_41777_();
        // A container that can still take more fluid stays in the input slot
        FluidStack remainingProbe = stored.copy();
        // Probing with Integer.MAX_VALUE shows whether any room is left. For example, a 4000-unit
        // container given 1500 still accepts more, so it stays in the input slot and fills further
        // on later ticks.
        remainingProbe.setAmount(Integer.MAX_VALUE);
        boolean inPlace = handler.fill(remainingProbe, IFluidHandler.FluidAction.SIMULATE) > 0;
        // Same single-item rule as createBiomassTransfer, since the in-place container overwrites
        // the whole slot.
        if (inPlace && input.m_41613_() > 1) {
            return null;
        }

        return new ContainerTransfer(transferred, inPlace ? ItemStack.f_41583_ : result, inPlace ? result : ItemStack.f_41583_);
    }

    /**
     * A non-empty inPlace replaces the input slot. Otherwise one item is extracted from the
     * internal inventory, which is not bound by the automation handler's extract limits. Callers
     * check canAddOutput before this runs.
     */
    protected void applyContainerResult(int inputSlot, int outputSlot, ContainerTransfer transfer) {
        if (!transfer.inPlace.m_41619_()) {
            this.inventory.setStackInSlot(inputSlot, transfer.inPlace.m_41777_());
        } else {
            this.inventory.extractItem(inputSlot, 1, false);
        }
        this.addOutput(outputSlot, transfer.output);
    }

    /**
     * An empty stack always fits. For an empty slot, the stack must fit within the smaller of
     * getSlotLimit and its own m_41741_. For an occupied slot, the two stacks must match by
     * ItemStack.m_150942_ and their combined count must stay within the limit; for example, 15
     * plus 1 fits a limit of 16, but 15 plus 2 does not.
     */
    protected boolean canAddOutput(int slot, ItemStack stack) {
        if (stack.m_41619_()) {
            return true;
        }
        ItemStack existing = this.inventory.getStackInSlot(slot);
        if (existing.m_41619_()) {
            return stack.m_41613_() <= Math.min(this.inventory.getSlotLimit(slot), stack.m_41741_());
        }
        if (!ItemStack.m_150942_(existing, stack)) {
            return false;
        }
        int limit = Math.min(this.inventory.getSlotLimit(slot), existing.m_41741_());
        return existing.m_41613_() + stack.m_41613_() <= limit;
    }

    /**
     * Expects canAddOutput to have passed. A stack that does not match the existing one by
     * m_150942_ leaves the slot unchanged.
     */
    protected void addOutput(int slot, ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }
        ItemStack existing = this.inventory.getStackInSlot(slot);
        if (existing.m_41619_()) {
            this.inventory.setStackInSlot(slot, stack.m_41777_());
        } else if (ItemStack.m_150942_(existing, stack)) {
            ItemStack combined = existing.m_41777_();
            combined.m_41769_(stack.m_41613_());
            this.inventory.setStackInSlot(slot, combined);
        }
    }

    protected boolean work() {
        // Fertilizer is paid out first, from progress built up on earlier ticks. progress resets
        // to 0 even when addFertilizer finds no room.
        if (this.progress >= BIOMASS_PER_FERTILIZER) {
            this.addFertilizer();
            this.progress = 0;
            this.m_6596_();
        }

        Level level = this.m_58904_();
        if (level == null) {
            return false;
        }

        // Heat is drawn from the block the machine faces
        Direction direction = this.getFacingDirection();
        BlockEntity blockEntity = level.m_7702_(this.m_58899_().m_121945_(direction));
        // While there is no heat source, less than 10 biomass, or less than 200 free biogas space,
        // no heat is requested and the buffer keeps its value.
        if (!(blockEntity instanceof IHeatSource heatSource)
            || this.inputTank.getFluidAmount() < BIOMASS_PER_RUN
            || this.outputTank.getSpace() < BIOGAS_PER_RUN) {
            return false;
        }

        // The amount the source returns is added without a cap, so one request could cover several
        // runs' worth of heat.
        int received = heatSource.requestHeat(direction.m_122424_(), HEAT_REQUEST_PER_TICK);
        if (received != 0) {
            this.heatBuffer += received;
            this.m_6596_();
        }

        // At most one run happens per tick, and the buffer is cleared rather than reduced by
        // HEAT_PER_RUN.
        if (this.heatBuffer >= HEAT_PER_RUN) {
            this.heatBuffer = 0;
            this.inputTank.drain(BIOMASS_PER_RUN, IFluidHandler.FluidAction.EXECUTE);
            this.outputTank.fill(new FluidStack(IC2Registries.BIOGAS_SOURCE.get(), BIOGAS_PER_RUN), IFluidHandler.FluidAction.EXECUTE);
            this.progress += BIOMASS_PER_RUN;
            this.m_6596_();
        }

        return true;
    }

    /**
     * Adds one fertilizer when the slot is empty, or when it holds a matching stack below its
     * m_41741_. Otherwise nothing is added.
     */
    protected void addFertilizer() {
        ItemStack fertilizer = new ItemStack(IC2Registries.FERTILIZER.get());
        ItemStack existing = this.inventory.getStackInSlot(FERTILIZER_OUTPUT_SLOT);
        if (existing.m_41619_()) {
            this.inventory.setStackInSlot(FERTILIZER_OUTPUT_SLOT, fertilizer);
        } else if (ItemStack.m_150942_(existing, fertilizer) && existing.m_41613_() < existing.m_41741_()) {
            ItemStack combined = existing.m_41777_();
            combined.m_41769_(1);
            this.inventory.setStackInSlot(FERTILIZER_OUTPUT_SLOT, combined);
        }
    }

    /**
     * The block state is rewritten only when it has the ACTIVE property and the value actually
     * differs. This avoids a block update every tick.
     */
    protected void updateActiveState(boolean active) {
        Level level = this.m_58904_();
        if (level == null) {
            return;
        }

        BlockState state = this.m_58900_();
        if (state.m_61138_(FermenterBlock.ACTIVE) && state.m_61143_(FermenterBlock.ACTIVE) != active) {
            level.m_7731_(this.m_58899_(), state.m_61124_(FermenterBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
            this.m_6596_();
        }
    }

    /**
     * Blocks without a FACING property fall back to NORTH, which also decides where work looks for
     * heat.
     */
    protected Direction getFacingDirection() {
        BlockState state = this.m_58900_();
        return state.m_61138_(FermenterBlock.FACING) ? state.m_61143_(FermenterBlock.FACING) : Direction.NORTH;
    }

    protected static boolean isInputSlot(int slot) {
        return slot == BIOMASS_INPUT_SLOT || slot == BIOGAS_INPUT_SLOT;
    }

    protected static boolean isOutputSlot(int slot) {
        return slot == BIOMASS_OUTPUT_SLOT
            || slot == BIOGAS_OUTPUT_SLOT
            || slot == FERTILIZER_OUTPUT_SLOT;
    }

    /**
     * Biomass containers prefer the top face. Every other slot, biogas input included, maps to the
     * bottom.
     */
    protected static Direction preferredInputSide(int slot) {
        return slot == BIOMASS_INPUT_SLOT ? Direction.UP : Direction.DOWN;
    }

    /**
     * Checks only that the container currently yields biomass, not whether the input tank has
     * room.
     */
    protected boolean acceptsBiomassContainer(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        ItemStack single = stack.m_41777_();
        single.m_41764_(1);
        IFluidHandlerItem handler = FluidUtil.getFluidHandler(single).resolve().orElse(null);
        if (handler == null) {
            return false;
        }
        FluidStack drained = handler.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE);
        return !drained.isEmpty() && drained.getAmount() > 0 && isBiomass(drained.getFluid());
    }

    /**
     * An empty cell is always accepted. With an empty output tank, any container with spare room
     * in any of its tanks is accepted. Otherwise the container must accept the stored fluid in a
     * simulated fill.
     */
    protected boolean acceptsBiogasContainer(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        if (stack.m_150930_(IC2Registries.EMPTY_CELL.get())) {
            return true;
        }
        ItemStack single = stack.m_41777_();
        single.m_41764_(1);
        IFluidHandlerItem handler = FluidUtil.getFluidHandler(single).resolve().orElse(null);
        if (handler == null) {
            return false;
        }
        if (this.outputTank.isEmpty()) {
            for (int tank = 0; tank < handler.getTanks(); ++tank) {
                FluidStack contained = handler.getFluidInTank(tank);
                if (handler.getTankCapacity(tank) > contained.getAmount()) {
                    return true;
                }
            }
            return false;
        }
        FluidStack probe = this.outputTank.getFluid().copy();
        probe.setAmount(Integer.MAX_VALUE);
        return handler.fill(probe, IFluidHandler.FluidAction.SIMULATE) > 0;
    }

    /**
     * True as soon as any tank in the container is non-empty.
     */
    protected static boolean containsFluid(IFluidHandlerItem handler) {
        for (int tank = 0; tank < handler.getTanks(); ++tank) {
            if (!handler.getFluidInTank(tank).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both registered biomass fluids count, so either can fill the input tank.
     */
    protected static boolean isBiomass(Fluid fluid) {
        return fluid.m_6212_(IC2Registries.BIOMASS_SOURCE.get())
            || fluid.m_6212_(IC2Registries.BIOMASS_FLOWING.get());
    }

    protected static boolean isBiogas(Fluid fluid) {
        return fluid.m_6212_(IC2Registries.BIOGAS_SOURCE.get())
            || fluid.m_6212_(IC2Registries.BIOGAS_FLOWING.get());
    }

    /**
     * Each slot of both inventories is spawned at the block position and then cleared, so a second
     * call drops nothing.
     */
    public void dropInventory(Level level) {
        for (int slot = 0; slot < this.inventory.getSlots(); ++slot) {
            ItemStack stack = this.inventory.getStackInSlot(slot);
            if (!stack.m_41619_()) {
                Containers.m_18992_(level, this.f_58858_.m_123341_(), this.f_58858_.m_123342_(), this.f_58858_.m_123343_(), stack);
                this.inventory.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }
        for (int slot = 0; slot < this.upgradeSlot.getSlots(); ++slot) {
            ItemStack stack = this.upgradeSlot.getStackInSlot(slot);
            if (!stack.m_41619_()) {
                Containers.m_18992_(level, this.f_58858_.m_123341_(), this.f_58858_.m_123342_(), this.f_58858_.m_123343_(), stack);
                this.upgradeSlot.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("ic2.Fermenter.gui.name");
    }

    @Override
    public @Nullable AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        // The menu receives this block entity directly, so it works on the same inventory, tanks
        // and upgrade slot.
        return new FermenterMu(containerId, playerInventory, this);
    }

    @Override
    public boolean wrenchCanSetFacing(Player player, int side) {
        // The side index is converted with Direction.m_122376_. A wrench may only turn the machine
        // toward a different facing.
        return Direction.m_122376_(side) != this.getFacingDirection();
    }

    @Override
    public short getFacing() {
        // Returns the facing as the m_122411_ index that setFacing converts back with
        // Direction.m_122376_.
        return (short) this.getFacingDirection().m_122411_();
    }

    @Override
    public void setFacing(short side) {
        Direction direction = Direction.m_122376_(side);
        Level level = this.m_58904_();
        if (level == null) {
            return;
        }
        BlockState state = this.m_58900_();
        // Nothing changes when the block has no FACING property or already faces that way.
        // Block.UPDATE_ALL sends the change to clients and to neighbours.
        if (state.m_61138_(FermenterBlock.FACING) && state.m_61143_(FermenterBlock.FACING) != direction) {
            level.m_7731_(this.m_58899_(), state.m_61124_(FermenterBlock.FACING, direction), Block.UPDATE_ALL);
            this.m_6596_();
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
        return new ItemStack(IC2Registries.FERMENTER_ITEM.get());
    }

    /**
     * Upgrades always see a fixed 40 energy, and every useEnergy call succeeds without changing
     * anything.
     */
    @Override
    public double getEnergy() {
        return 40.0;
    }

    @Override
    public boolean useEnergy(double amount) {
        return true;
    }

    /**
     * Declares item and fluid consuming and producing as the properties upgrades may act on.
     */
    @Override
    public Set<UpgradableProperty> getUpgradableProperties() {
        return EnumSet.of(
            UpgradableProperty.ItemConsuming,
            UpgradableProperty.ItemProducing,
            UpgradableProperty.FluidConsuming,
            UpgradableProperty.FluidProducing
        );
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Tanks and inventories are read only when their key holds a compound, so a missing entry
        // leaves the current contents as they are. progress and heatBuffer are read without that
        // check.
        if (tag.m_128425_(INPUT_TANK_TAG, Tag.TAG_COMPOUND)) {
            this.inputTank.readFromNBT(tag.m_128469_(INPUT_TANK_TAG));
        }
        if (tag.m_128425_(OUTPUT_TANK_TAG, Tag.TAG_COMPOUND)) {
            this.outputTank.readFromNBT(tag.m_128469_(OUTPUT_TANK_TAG));
        }
        this.progress = tag.m_128451_(PROGRESS_TAG);
        this.heatBuffer = tag.m_128451_(HEAT_BUFFER_TAG);
        if (tag.m_128425_(INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            this.inventory.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
        }
        if (tag.m_128425_(UPGRADE_INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            this.upgradeSlot.deserializeNBT(tag.m_128469_(UPGRADE_INVENTORY_TAG));
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Writes all six keys that m_142466_ reads back.
        tag.m_128365_(INPUT_TANK_TAG, this.inputTank.writeToNBT(new CompoundTag()));
        tag.m_128365_(OUTPUT_TANK_TAG, this.outputTank.writeToNBT(new CompoundTag()));
        tag.m_128405_(PROGRESS_TAG, this.progress);
        tag.m_128405_(HEAT_BUFFER_TAG, this.heatBuffer);
        tag.m_128365_(INVENTORY_TAG, this.inventory.serializeNBT());
        tag.m_128365_(UPGRADE_INVENTORY_TAG, this.upgradeSlot.serializeNBT());
    }

    @Override
    public <T> @NotNull LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        // A null side gets the combined view, UP the top view, DOWN the bottom view, and every
        // other side the shared side view.
        if (capability == ForgeCapabilities.ITEM_HANDLER) {
            if (side == null) {
                return this.combinedItemCapability.cast();
            }
            if (side == Direction.UP) {
                return this.topItemCapability.cast();
            }
            if (side == Direction.DOWN) {
                return this.bottomItemCapability.cast();
            }
            return this.sideItemCapability.cast();
        }
        // The fluid handler is the same for every side, including null.
        if (capability == ForgeCapabilities.FLUID_HANDLER) {
            return this.fluidCapability.cast();
        }
        return super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // Each wrapper is invalidated so that holders drop their references. reviveCaps must
        // create new ones before they can be used again.
        this.fluidCapability.invalidate();
        this.topItemCapability.invalidate();
        this.bottomItemCapability.invalidate();
        this.sideItemCapability.invalidate();
        this.combinedItemCapability.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        this.fluidCapability = LazyOptional.of(() -> this.fluidHandler);
        this.topItemCapability = LazyOptional.of(() -> this.topAutomationInventory);
        this.bottomItemCapability = LazyOptional.of(() -> this.bottomAutomationInventory);
        this.sideItemCapability = LazyOptional.of(() -> this.sideAutomationInventory);
        this.combinedItemCapability = LazyOptional.of(() -> this.combinedAutomationInventory);
    }

    /**
     * Describes a planned container move: the fluid that moved, the item for the output slot, and
     * the item that replaces the input slot.
     */
    protected static class ContainerTransfer {
        protected FluidStack fluid;
        protected ItemStack output;
        protected ItemStack inPlace;

        protected ContainerTransfer(FluidStack fluid, ItemStack output, ItemStack inPlace) {
            this.fluid = fluid;
            this.output = output;
            this.inPlace = inPlace;
        }
    }

    /**
     * Automation-facing checks go through isItemValid, which accepts only the two input slots and
     * only containers they can use. The machine itself writes output slots with setStackInSlot.
     */
    protected class FermenterInventory extends ItemStackHandler {
        protected FermenterInventory() {
            super(INVENTORY_SIZE);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return switch (slot) {
                case BIOMASS_INPUT_SLOT -> FermenterBE.this.acceptsBiomassContainer(stack);
                case BIOGAS_INPUT_SLOT -> FermenterBE.this.acceptsBiogasContainer(stack);
                default -> false;
            };
        }

        @Override
        protected void onContentsChanged(int slot) {
            FermenterBE.this.m_6596_();
        }
    }

    /**
     * Wraps the shared inventory for one side. It inserts only into input slots that canInsert
     * allows, and extracts only from output slots.
     */
    protected class MachineItemHandler implements IItemHandler {
        @Nullable
        protected Direction side;

        protected MachineItemHandler(@Nullable Direction side) {
            this.side = side;
        }

        @Override
        public int getSlots() {
            return INVENTORY_SIZE;
        }

        @Override
        public @NotNull ItemStack getStackInSlot(int slot) {
            this.checkSlot(slot);
            return FermenterBE.this.inventory.getStackInSlot(slot);
        }

        @Override
        public @NotNull ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            this.checkSlot(slot);
            if (!this.canInsert(slot, stack)) {
                return stack;
            }
            return FermenterBE.this.inventory.insertItem(slot, stack, simulate);
        }

        @Override
        public @NotNull ItemStack extractItem(int slot, int amount, boolean simulate) {
            this.checkSlot(slot);
            if (!isOutputSlot(slot)) {
                return ItemStack.f_41583_;
            }
            return FermenterBE.this.inventory.extractItem(slot, amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            this.checkSlot(slot);
            return FermenterBE.this.inventory.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            this.checkSlot(slot);
            return this.canInsert(slot, stack);
        }

        // From a non-preferred side, an item is refused if the other input slot prefers that side and accepts it
        protected boolean canInsert(int slot, ItemStack stack) {
            // For example, from UP, a container that fits both input slots is refused by the
            // biogas slot, which prefers DOWN, because the biomass slot prefers UP and also
            // accepts it. From a horizontal side, neither slot prefers that side, so both accept.
            if (!isInputSlot(slot) || !FermenterBE.this.inventory.isItemValid(slot, stack)) {
                return false;
            }
            if (this.side != null && preferredInputSide(slot) != this.side) {
                int other = slot == BIOMASS_INPUT_SLOT ? BIOGAS_INPUT_SLOT : BIOMASS_INPUT_SLOT;
                return preferredInputSide(other) != this.side || !FermenterBE.this.inventory.isItemValid(other, stack);
            }
            return true;
        }

        protected void checkSlot(int slot) {
            // Slots outside 0 to getSlots() - 1 are refused the way ItemStackHandler refuses them.
            if (slot < 0 || slot >= this.getSlots()) {
                throw new RuntimeException("Slot " + slot + " not in valid range - [0," + this.getSlots() + ")");
            }
        }
    }

    protected class MachineFluidHandler implements IFluidHandler {
        @Override
        public int getTanks() {
            // Tank 0 exposes the input tank and tank 1 the output tank, and both are returned as
            // copies.
            return 2;
        }

        @Override
        public @NotNull FluidStack getFluidInTank(int tank) {
            return switch (tank) {
                case 0 -> FermenterBE.this.inputTank.getFluid().copy();
                case 1 -> FermenterBE.this.outputTank.getFluid().copy();
                default -> FluidStack.EMPTY;
            };
        }

        @Override
        public int getTankCapacity(int tank) {
            return switch (tank) {
                case 0 -> FermenterBE.this.inputTank.getCapacity();
                case 1 -> FermenterBE.this.outputTank.getCapacity();
                default -> 0;
            };
        }

        @Override
        public boolean isFluidValid(int tank, @NotNull FluidStack stack) {
            // Only tank 0 reports biomass as valid, and no fluid is valid for tank 1.
            return tank == 0 && isBiomass(stack.getFluid());
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            // External fills go only into the input tank, and only biomass is accepted.
            if (resource.isEmpty() || !isBiomass(resource.getFluid())) {
                return 0;
            }
            return FermenterBE.this.inputTank.fill(resource, action);
        }

        @Override
        public @NotNull FluidStack drain(FluidStack resource, FluidAction action) {
            // Draining by fluid requires an exact match with the output tank's contents. The input
            // tank cannot be drained from outside.
            if (resource.isEmpty() || FermenterBE.this.outputTank.isEmpty()
                || !resource.isFluidEqual(FermenterBE.this.outputTank.getFluid())) {
                return FluidStack.EMPTY;
            }
            return FermenterBE.this.outputTank.drain(resource.getAmount(), action);
        }

        @Override
        public @NotNull FluidStack drain(int maxDrain, FluidAction action) {
            // Draining by amount takes whatever the output tank holds, with no fluid check.
            return FermenterBE.this.outputTank.drain(maxDrain, action);
        }
    }
}

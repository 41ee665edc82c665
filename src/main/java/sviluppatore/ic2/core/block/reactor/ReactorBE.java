/*
 * Simulates a nuclear reactor block entity. Every TICK_RATE-th server tick it does a full update:
 * it checks the surrounding structure, drops items that no longer fit, and lets each
 * IReactorComponent in the grid run a heat pass and then an output pass. It then turns emitted
 * heat into hot coolant or stored heat, and applies heat effects, sound and the active state. On
 * the other ticks it only pushes energy. One budget, remainingOffer, is refilled from output times
 * OUTPUT_MULTIPLIER whenever the game time changes, and it is shared by direct Forge pushes, the
 * energy-net node and the IEnergyStorage capability. A full-size reactor inside a valid shell
 * switches to fluid cooling, which zeroes its energy offer and moves coolant between the world and
 * two tanks.
 */
package sviluppatore.ic2.core.block.reactor;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidActionResult;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.templates.FluidTank;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.wrapper.CombinedInvWrapper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.block.EnergyNetBE;
import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.block.NukeExplosion;
import sviluppatore.ic2.core.config.IC2Config;
import sviluppatore.ic2.core.energy.EnergyNodeType;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.reactor.ReactorHeatStore;
import sviluppatore.ic2.core.network.IC2Network;

/**
 * Acts as an energy-net source that never accepts energy, as a wrench target, and as the provider
 * of its own menu.
 */
public class ReactorBE extends EnergyNetBE implements IReactor, IWrenchable, MenuProvider {

    /**
     * Band values are sent as block entity event ids, and m_7531_ only forwards ids in the range
     * SOUND_STOP..SOUND_HIGH to the client handler.
     */
    public static final int SOUND_STOP = 0;
    public static final int SOUND_LOW = 1;
    public static final int SOUND_MEDIUM = 2;
    public static final int SOUND_HIGH = 3;

    /**
     * Shared by all reactors. While it is null, client-side events fall through to the superclass.
     */
    @Nullable
    protected static BiConsumer<ReactorBE, Integer> clientSoundEventHandler;

    public static void setClientSoundEventHandler(@Nullable BiConsumer<ReactorBE, Integer> handler) {
        clientSoundEventHandler = handler;
    }

    /**
     * The grid is stored row-major as 9 columns by 6 rows, so 54 slots with slot = y * 9 + x. For
     * example, x = 2 and y = 1 gives slot 11.
     */
    public static final int RAW_COLUMNS = 9;
    public static final int ROWS = 6;
    public static final int INVENTORY_SIZE = RAW_COLUMNS * ROWS;
    /**
     * Only BASE_COLUMNS are usable by default. Each adjacent ReactorChamberBE adds one column, up
     * to RAW_COLUMNS.
     */
    public static final int BASE_COLUMNS = 3;
    public static final int TICK_RATE = 20;
    public static final int SOURCE_TIER = 4;
    public static final int BASE_MAX_HEAT = 10000;
    /**
     * Converts component output into the per-game-tick energy offer. For example, output 12 gives
     * an offer of 60.
     */
    public static final double OUTPUT_MULTIPLIER = 5.0D;
    /**
     * Holds ten 1000-unit blocks of coolant, which is the amount moveFluidInWorld exchanges per
     * block.
     */
    public static final int TANK_CAPACITY = 10_000;
    public static final int FLUID_INVENTORY_SIZE = 4;
    /**
     * Slots 0 and 1 take containers to empty or fill. Slots 2 and 3 receive the resulting
     * containers and refuse insertion through the handler.
     */
    public static final int COOLANT_INPUT_SLOT = 0;
    public static final int HOT_COOLANT_INPUT_SLOT = 1;
    public static final int COOLANT_OUTPUT_SLOT = 2;
    public static final int HOT_COOLANT_OUTPUT_SLOT = 3;

    /**
     * These keys are used by both m_142466_ and m_183515_. Renaming one stops saved reactors from
     * loading that part of their state.
     */
    private static final String INVENTORY_TAG = "inventory";
    private static final String HEAT_TAG = "heat";
    private static final String OUTPUT_TAG = "output";
    private static final String FLUID_INVENTORY_TAG = "fluidInventory";
    private static final String INPUT_TANK_TAG = "inputTank";
    private static final String OUTPUT_TANK_TAG = "outputTank";
    private static final double SOURCE_INNER_LOSS = 0.4D;

    /**
     * CombinedInvWrapper exposes the grid first, as slots 0-53, and then the four fluid slots, as
     * 54-57, through the item capability.
     */
    protected ReactorInventory inventory = new ReactorInventory();
    protected ReactorFluidInventory fluidInventory = new ReactorFluidInventory();
    protected IItemHandlerModifiable combinedInventory = new CombinedInvWrapper(inventory, fluidInventory);

    /**
     * Accepts only fluids that pass the m_6212_ check against the coolant source. This makes it
     * the only tank that pipes can fill.
     */
    protected FluidTank inputTank = new FluidTank(TANK_CAPACITY, stack -> stack.getFluid().m_6212_(IC2Registries.COOLANT_SOURCE.get())) {
        @Override
        protected void onContentsChanged() {
            ReactorBE.this.m_6596_();
        }
    };

    /**
     * Has no fluid filter. It is filled by serverTick with hot coolant, and by moveFluidInWorld
     * when hot coolant blocks are absorbed.
     */
    protected FluidTank outputTank = new FluidTank(TANK_CAPACITY) {
        @Override
        protected void onContentsChanged() {
            ReactorBE.this.m_6596_();
        }
    };

    /**
     * Each handler is wrapped lazily. invalidateCaps kills these wrappers, and reviveCaps builds
     * new ones.
     */
    protected ReactorFluidHandler fluidHandler = new ReactorFluidHandler();
    protected ReactorEnergyStorage energyStorage = new ReactorEnergyStorage();
    protected LazyOptional<IEnergyStorage> energyCapability = LazyOptional.of(() -> energyStorage);
    protected LazyOptional<IItemHandlerModifiable> itemCapability = LazyOptional.of(() -> combinedInventory);
    protected LazyOptional<IFluidHandler> fluidCapability = LazyOptional.of(() -> fluidHandler);

    /**
     * Snapshot of the 5x5x5 cube indexed [dx+2][dy+2][dz+2]. Only readyForPressurizedReactor fills
     * it, and only for a full-size reactor, so entries stay null until that first scan.
     * moveFluidInWorld relies on the latest snapshot.
     */
    protected BlockState[][][] surroundings = new BlockState[5][5][5];
    /**
     * Post-incremented in serverTick, so the very first call (value 0) already runs a full update.
     */
    protected int updateTicker;
    protected int heat;
    /**
     * Reset to BASE_MAX_HEAT at every full update, so a value set through setMaxHeat only lasts
     * for the update in which it was set.
     */
    protected int maxHeat = BASE_MAX_HEAT;
    /**
     * Scales the chance of each heat effect and the explosion power. It is reset to 1 every full
     * update.
     */
    protected float heatEffectModifier = 1.0F;
    /**
     * Collects addEmitHeat calls during processChambers. It is converted into hot coolant or
     * reactor heat and then zeroed.
     */
    protected int emittedHeatBuffer;
    /**
     * Amount of coolant turned into hot coolant during the last fluid-cooled update, reported by
     * getEmittedHeat.
     */
    protected int emittedHeat;
    protected float output;
    protected boolean chamberRedstone;
    protected boolean fluidCooledReactor;
    /**
     * Game time at which remainingOffer was last refilled. Long.MIN_VALUE never matches a real
     * game time, so setting it forces a refill on the next read.
     */
    protected long offerGameTime = Long.MIN_VALUE;
    protected double remainingOffer;

    public ReactorBE(BlockPos pos, BlockState state) {
        super(IC2Registries.NUCLEAR_REACTOR_BLOCK_ENTITY.get(), pos, state);
    }

    public void serverTick() {
        Level level = this.m_58904_();
        // All simulation is server-only. The block entity does nothing while it has no level or
        // while level.f_46443_ is set.
        if (level == null || level.f_46443_) {
            return;
        }
        // With TICK_RATE 20, the ticker values 0, 20, 40 and so on run the full update. Every
        // other tick only pushes the energy that is left in this game tick's budget.
        if (this.updateTicker++ % TICK_RATE != 0) {
            this.pushDirectForgeEnergy();
            return;
        }
        // A full-size reactor switches between EU and fluid cooling depending on its surrounding structure
        if (this.getReactorSize() == RAW_COLUMNS) {
            // Size 9 means all six neighbours are chambers, which is the only case where the
            // surrounding structure is scanned.
            boolean nextFluidCooled = this.readyForPressurizedReactor();
            if (this.fluidCooledReactor != nextFluidCooled) {
                // Entering fluid mode absorbs coolant blocks into the tanks. Leaving it places the
                // tank contents back as blocks. Both use the snapshot just taken by
                // readyForPressurizedReactor.
                if (nextFluidCooled) {
                    this.moveFluidInWorld(false);
                } else {
                    this.moveFluidInWorld(true);
                }
                this.fluidCooledReactor = nextFluidCooled;
                // emitsEnergyTo and getMaximumOffer both depend on fluidCooledReactor, so the net
                // connection and the budget are rebuilt after a mode change.
                this.refreshEnergyNet();
                this.offerGameTime = Long.MIN_VALUE;
            }
        }
        // Runs before processChambers, so items in columns beyond the current width, or items no
        // longer useful, are ejected instead of being processed.
        this.dropAllUnfittingStuff();
        // These per-update values start from their base so that components can rebuild them during
        // processChambers.
        this.output = 0.0F;
        this.maxHeat = BASE_MAX_HEAT;
        this.heatEffectModifier = 1.0F;
        this.processChambers();
        if (this.fluidCooledReactor) {
            this.processFluidSlots();
            // For example, a modifier of 1.0 and an emitted-heat buffer of 100 give huOutput 200,
            // which is 200 units of coolant wanted.
            int huOutput = (int) (2.0D * IC2Config.FLUID_REACTOR_OUTPUT_MODIFIER.get().doubleValue() * this.emittedHeatBuffer);
            // The request is capped by free room in the output tank, so every drained unit can be
            // stored as hot coolant.
            int outputRoom = this.outputTank.getCapacity() - this.outputTank.getFluidAmount();
            if (outputRoom <= 0) {
                this.emittedHeat = 0;
            } else {
                int requested = Math.min(huOutput, outputRoom);
                // Simulating first limits the real drain to what the input tank can actually
                // supply.
                FluidStack simulated = this.inputTank.drain(requested, IFluidHandler.FluidAction.SIMULATE);
                if (simulated.isEmpty()) {
                    this.emittedHeat = 0;
                } else {
                    this.emittedHeat = simulated.getAmount();
                    FluidStack drained = this.inputTank.drain(simulated.getAmount(), IFluidHandler.FluidAction.EXECUTE);
                    // Whatever was not drained stays in huOutput. For example, with huOutput 200
                    // and 150 drained, the remaining 50 becomes addHeat(25). When nothing is
                    // drained, the whole 200 becomes addHeat(100), which equals the original
                    // buffer.
                    huOutput -= drained.getAmount();
                    this.outputTank.fill(new FluidStack(IC2Registries.HOT_COOLANT_SOURCE.get(), drained.getAmount()), IFluidHandler.FluidAction.EXECUTE);
                }
            }
            // Heat that could not be carried away by coolant stays in the reactor
            this.addHeat(huOutput / 2);
        }
        // Zeroed in both modes, so emitted heat in EU mode is discarded without effect.
        this.emittedHeatBuffer = 0;
        // true means the reactor exploded and its block was removed, so nothing else may touch the
        // world for it.
        if (this.calculateHeatEffects()) {
            return;
        }
        this.updateSoundBand();
        // The block shows as active when the heat is at least 1000 or any output was produced this
        // update.
        this.setActive(this.heat >= 1000 || this.output > 0.0F);
        // Forces a refill on the next budget read, so the new output is offered immediately
        // instead of waiting for the next game tick.
        this.offerGameTime = Long.MIN_VALUE;
        this.pushDirectForgeEnergy();
        this.m_6596_();
    }

    public ItemStackHandler getInventory() {
        return this.inventory;
    }

    public ItemStackHandler getFluidInventory() {
        return this.fluidInventory;
    }

    public FluidTank getInputTank() {
        return this.inputTank;
    }

    public FluidTank getOutputTank() {
        return this.outputTank;
    }

    /**
     * Counts the ReactorChamberBE neighbours on all six sides and adds them to 3. For example, two
     * chambers give 5 columns. Without a level it reports full width, so no slot is treated as out
     * of range.
     */
    public int getReactorSize() {
        Level level = this.m_58904_();
        if (level == null) {
            return RAW_COLUMNS;
        }
        int columns = BASE_COLUMNS;
        for (Direction direction : Direction.values()) {
            if (level.m_7702_(this.f_58858_.m_121945_(direction)) instanceof ReactorChamberBE) {
                columns++;
            }
        }
        return Math.min(columns, RAW_COLUMNS);
    }

    public int getEmittedHeat() {
        return this.emittedHeat;
    }

    /**
     * Scales heat against 85% of maxHeat, dividing first. With maxHeat 10000 the denominator is
     * 100 * 85 = 8500, so heat 4250 on a 50-pixel gauge gives 25. A maxHeat below 100 gives a
     * denominator of 0 and a result of 0.
     */
    public int gaugeHeatScaled(int size) {
        int denominator = this.maxHeat / 100 * 85;
        return denominator <= 0 ? 0 : size * this.heat / denominator;
    }

    /**
     * Rejoins the energy net, since emitsEnergyTo answers differently for chambers that belong to
     * this reactor.
     */
    public void refreshChambers() {
        this.refreshEnergyNet();
        this.m_6596_();
    }

    public void dropInventory(Level level) {
        this.dropHandler(level, this.inventory);
        this.dropHandler(level, this.fluidInventory);
    }

    /**
     * Spawns a copy of each non-empty stack at the block's integer coordinates and then clears the
     * slot, so the handler cannot drop the same stack twice.
     */
    protected void dropHandler(Level level, ItemStackHandler handler) {
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            ItemStack stack = handler.getStackInSlot(slot);
            if (!stack.m_41619_()) {
                Containers.m_18992_(level, this.f_58858_.m_123341_(), this.f_58858_.m_123342_(), this.f_58858_.m_123343_(), stack.m_41777_());
                handler.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }
    }

    /**
     * Component items and tritium cells always qualify. Depleted uranium and MOX cells may only
     * stay in the grid; they cannot be inserted. In fluid mode, inserting a damaged item whose
     * class is exactly ReactorHeatStore is refused. Subclasses are not caught by this check.
     */
    public boolean isUsefulItem(ItemStack stack, boolean forInsertion) {
        if (stack.m_41619_()) {
            return false;
        }
        Item item = stack.m_41720_();
        if (forInsertion && this.isFluidCooled() && item.getClass() == ReactorHeatStore.class && ((ReactorHeatStore) item).getCustomDamage(stack) > 0) {
            return false;
        }
        if (item instanceof IReactorComponent) {
            return true;
        }
        if (item == IC2Registries.TRITIUM_CELL.get()) {
            return true;
        }
        if (forInsertion) {
            return false;
        }
        return item == IC2Registries.REACTOR_URANIUM_SIMPLE_DEPLETED.get()
                || item == IC2Registries.REACTOR_URANIUM_DUAL_DEPLETED.get()
                || item == IC2Registries.REACTOR_URANIUM_QUAD_DEPLETED.get()
                || item == IC2Registries.REACTOR_MOX_SIMPLE_DEPLETED.get()
                || item == IC2Registries.REACTOR_MOX_DUAL_DEPLETED.get()
                || item == IC2Registries.REACTOR_MOX_QUAD_DEPLETED.get();
    }

    /**
     * Scans all 54 slots, not just the usable width. A stack in a column at or beyond the current
     * size, or one that fails isUsefulItem, is removed and spawned at the block centre. For
     * example, losing one chamber from size 9 ejects everything in column 8.
     */
    protected void dropAllUnfittingStuff() {
        Level level = this.m_58904_();
        if (level == null || level.f_46443_) {
            return;
        }
        int size = this.getReactorSize();
        for (int y = 0; y < ROWS; y++) {
            for (int x = 0; x < RAW_COLUMNS; x++) {
                int slot = y * RAW_COLUMNS + x;
                ItemStack stack = this.inventory.getStackInSlot(slot);
                if (!stack.m_41619_() && (x >= size || !this.isUsefulItem(stack, false))) {
                    this.inventory.setStackInSlot(slot, ItemStack.f_41583_);
                    Containers.m_18992_(level, this.f_58858_.m_123341_() + 0.5D, this.f_58858_.m_123342_() + 0.5D, this.f_58858_.m_123343_() + 0.5D, stack);
                }
            }
        }
    }

    /**
     * Each pass visits the usable columns row by row. The heat pass finishes for every component
     * before any output pass starts.
     */
    protected void processChambers() {
        int size = this.getReactorSize();
        // First pass handles heat, second pass handles output
        for (int pass = 0; pass < 2; pass++) {
            boolean heatRun = pass == 0;
            for (int y = 0; y < ROWS; y++) {
                for (int x = 0; x < size; x++) {
                    ItemStack stack = this.getItemAt(x, y);
                    if (!stack.m_41619_() && stack.m_41720_() instanceof IReactorComponent component) {
                        component.processChamber(this, stack, x, y, heatRun);
                    }
                }
            }
        }
    }

    /**
     * Coolant input is handled before hot coolant output, once per fluid-cooled full update.
     */
    protected void processFluidSlots() {
        this.processCoolantInput();
        this.processHotCoolantOutput();
    }

    /**
     * Works on a single copy of the container. A simulated empty into inputTank must succeed, and
     * its result must fit slot 2, before the real empty runs. Only then is the source shrunk, so a
     * container whose result has nowhere to go keeps its fluid.
     */
    protected void processCoolantInput() {
        ItemStack source = this.fluidInventory.getStackInSlot(COOLANT_INPUT_SLOT);
        if (source.m_41619_()) {
            return;
        }
        ItemStack single = source.m_41777_();
        single.m_41764_(1);
        FluidActionResult simulated = FluidUtil.tryEmptyContainer(single, this.inputTank, TANK_CAPACITY, null, false);
        if (!simulated.isSuccess() || !this.canAddFluidOutput(COOLANT_OUTPUT_SLOT, simulated.getResult())) {
            return;
        }
        FluidActionResult result = FluidUtil.tryEmptyContainer(single, this.inputTank, TANK_CAPACITY, null, true);
        if (!result.isSuccess()) {
            return;
        }
        source.m_41774_(1);
        this.fluidInventory.setStackInSlot(COOLANT_INPUT_SLOT, source.m_41619_() ? ItemStack.f_41583_ : source);
        this.addFluidOutput(COOLANT_OUTPUT_SLOT, result.getResult());
    }

    /**
     * Mirrors processCoolantInput, but fills one container from outputTank and sends the filled
     * result to slot 3.
     */
    protected void processHotCoolantOutput() {
        ItemStack source = this.fluidInventory.getStackInSlot(HOT_COOLANT_INPUT_SLOT);
        if (source.m_41619_()) {
            return;
        }
        ItemStack single = source.m_41777_();
        single.m_41764_(1);
        FluidActionResult simulated = FluidUtil.tryFillContainer(single, this.outputTank, TANK_CAPACITY, null, false);
        if (!simulated.isSuccess() || !this.canAddFluidOutput(HOT_COOLANT_OUTPUT_SLOT, simulated.getResult())) {
            return;
        }
        FluidActionResult result = FluidUtil.tryFillContainer(single, this.outputTank, TANK_CAPACITY, null, true);
        if (!result.isSuccess()) {
            return;
        }
        source.m_41774_(1);
        this.fluidInventory.setStackInSlot(HOT_COOLANT_INPUT_SLOT, source.m_41619_() ? ItemStack.f_41583_ : source);
        this.addFluidOutput(HOT_COOLANT_OUTPUT_SLOT, result.getResult());
    }

    /**
     * An empty result always fits. With the slot limit of 1, an empty slot accepts a one-item
     * result. An occupied slot needs a m_150942_ match and a total of at most min(max stack, 1),
     * so 1 + 1 = 2 fails and the output slot must effectively be empty.
     */
    protected boolean canAddFluidOutput(int slot, ItemStack result) {
        if (result.m_41619_()) {
            return true;
        }
        ItemStack existing = this.fluidInventory.getStackInSlot(slot);
        if (existing.m_41619_()) {
            return result.m_41613_() <= this.fluidInventory.getSlotLimit(slot);
        }
        return ItemStack.m_150942_(existing, result)
                && existing.m_41613_() + result.m_41613_() <= Math.min(existing.m_41741_(), this.fluidInventory.getSlotLimit(slot));
    }

    /**
     * Callers check canAddFluidOutput first. This method only copies the result into an empty slot
     * or grows the existing stack.
     */
    protected void addFluidOutput(int slot, ItemStack result) {
        if (result.m_41619_()) {
            return;
        }
        ItemStack existing = this.fluidInventory.getStackInSlot(slot);
        if (existing.m_41619_()) {
            this.fluidInventory.setStackInSlot(slot, result.m_41777_());
            return;
        }
        existing.m_41769_(result.m_41613_());
        this.fluidInventory.setStackInSlot(slot, existing);
    }

    /**
     * Returns true only when the inner 3x3x3 cube, which holds the reactor and its six chambers,
     * contains allowed inner blocks, and every block on the six faces of the surrounding 5x5x5
     * cube is a shell block. As a side effect it refreshes surroundings.
     */
    protected boolean readyForPressurizedReactor() {
        Level level = this.m_58904_();
        if (level == null) {
            return false;
        }
        // Snapshot the 5x5x5 area around the reactor; flowing coolant counts as air
        for (int x = -2; x <= 2; x++) {
            for (int y = -2; y <= 2; y++) {
                for (int z = -2; z <= 2; z++) {
                    BlockState state = level.m_8055_(this.f_58858_.m_7918_(x, y, z));
                    // Replacing non-source coolant lets moveFluidInWorld(true) place blocks over
                    // it, and keeps moveFluidInWorld(false) from absorbing it as a full 1000
                    // units.
                    if ((state.m_60713_(IC2Registries.COOLANT_BLOCK.get()) || state.m_60713_(IC2Registries.HOT_COOLANT_BLOCK.get()))
                            && !state.m_60819_().m_76170_()) {
                        state = Blocks.f_50016_.m_49966_();
                    }
                    this.surroundings[x + 2][y + 2][z + 2] = state;
                }
            }
        }
        // Indices 1..3 are offsets -1..1 from the reactor.
        for (int x = 1; x < 4; x++) {
            for (int y = 1; y < 4; y++) {
                for (int z = 1; z < 4; z++) {
                    if (!this.isAllowedInnerBlock(this.surroundings[x][y][z])) {
                        return false;
                    }
                }
            }
        }
        // All six faces of the outer layer must be reactor shell blocks
        for (int a = 0; a < 5; a++) {
            for (int b = 0; b < 5; b++) {
                if (!this.isAllowedShellBlock(this.surroundings[a][4][b])
                        || !this.isAllowedShellBlock(this.surroundings[a][0][b])
                        || !this.isAllowedShellBlock(this.surroundings[0][a][b])
                        || !this.isAllowedShellBlock(this.surroundings[4][a][b])
                        || !this.isAllowedShellBlock(this.surroundings[b][a][0])
                        || !this.isAllowedShellBlock(this.surroundings[b][a][4])) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Accepts states where m_60795_ holds, coolant and hot coolant blocks, the reactor, its
     * chambers, and the listed generator blocks.
     */
    protected boolean isAllowedInnerBlock(BlockState state) {
        if (state.m_60795_()
                || state.m_60713_(IC2Registries.COOLANT_BLOCK.get())
                || state.m_60713_(IC2Registries.HOT_COOLANT_BLOCK.get())
                || state.m_60713_(IC2Registries.NUCLEAR_REACTOR.get())
                || state.m_60713_(IC2Registries.REACTOR_CHAMBER.get())) {
            return true;
        }
        Block block = state.m_60734_();
        return block == IC2Registries.GENERATOR.get()
                || block == IC2Registries.GEOTHERMAL_GENERATOR.get()
                || block == IC2Registries.SOLAR_GENERATOR.get()
                || block == IC2Registries.WATER_GENERATOR.get()
                || block == IC2Registries.WIND_GENERATOR.get()
                || block == IC2Registries.RT_GENERATOR.get()
                || block == IC2Registries.SEMIFLUID_GENERATOR.get();
    }

    /**
     * The shell may mix vessel, access hatch, redstone port and fluid port blocks.
     */
    protected boolean isAllowedShellBlock(BlockState state) {
        Block block = state.m_60734_();
        return block == IC2Registries.REACTOR_VESSEL.get()
                || block == IC2Registries.REACTOR_ACCESS_HATCH.get()
                || block == IC2Registries.REACTOR_REDSTONE_PORT.get()
                || block == IC2Registries.REACTOR_FLUID_PORT.get();
    }

    /**
     * out = true places the tank contents as blocks. out = false pulls coolant blocks into the
     * tanks. Both walk the inner cube using the last snapshot.
     */
    protected void moveFluidInWorld(boolean out) {
        Level level = this.m_58904_();
        if (level == null || level.f_46443_) {
            return;
        }
        if (out) {
            // With less than one full block in either tank, nothing can be placed, so both
            // remainders are discarded.
            if (this.inputTank.getFluidAmount() < 1000 && this.outputTank.getFluidAmount() < 1000) {
                this.inputTank.setFluid(FluidStack.EMPTY);
                this.outputTank.setFluid(FluidStack.EMPTY);
                return;
            }
            for (int y = 1; y < 4; y++) {
                for (int x = 1; x < 4; x++) {
                    for (int z = 1; z < 4; z++) {
                        // Only cells that were empty at snapshot time receive fluid, and input
                        // coolant is used before hot coolant. For example, input 2500, output 1200
                        // and three free cells give two coolant blocks and one hot coolant block.
                        // The leftover 500 and 200 are then cleared below.
                        if (this.surroundings[x][y][z] != null && this.surroundings[x][y][z].m_60795_()) {
                            BlockPos pos = this.f_58858_.m_7918_(x - 2, y - 2, z - 2);
                            if (this.inputTank.getFluidAmount() >= 1000) {
                                level.m_7731_(pos, IC2Registries.COOLANT_BLOCK.get().m_49966_(), Block.UPDATE_ALL);
                                this.inputTank.drain(1000, IFluidHandler.FluidAction.EXECUTE);
                            } else if (this.outputTank.getFluidAmount() >= 1000) {
                                level.m_7731_(pos, IC2Registries.HOT_COOLANT_BLOCK.get().m_49966_(), Block.UPDATE_ALL);
                                this.outputTank.drain(1000, IFluidHandler.FluidAction.EXECUTE);
                            }
                        }
                    }
                }
            }
            if (this.inputTank.getFluidAmount() < 1000) {
                this.inputTank.setFluid(FluidStack.EMPTY);
            }
            if (this.outputTank.getFluidAmount() < 1000) {
                this.outputTank.setFluid(FluidStack.EMPTY);
            }
            return;
        }
        for (int y = 1; y < 4; y++) {
            for (int x = 1; x < 4; x++) {
                for (int z = 1; z < 4; z++) {
                    BlockState state = this.surroundings[x][y][z];
                    BlockPos pos = this.f_58858_.m_7918_(x - 2, y - 2, z - 2);
                    // Each block is removed whether or not the tank has room, because the amount
                    // accepted by fill is ignored. Absorbing more than ten blocks into one tank
                    // loses the excess.
                    if (state.m_60713_(IC2Registries.COOLANT_BLOCK.get())) {
                        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), Block.UPDATE_ALL);
                        this.inputTank.fill(new FluidStack(IC2Registries.COOLANT_SOURCE.get(), 1000), IFluidHandler.FluidAction.EXECUTE);
                    } else if (state.m_60713_(IC2Registries.HOT_COOLANT_BLOCK.get())) {
                        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), Block.UPDATE_ALL);
                        this.outputTank.fill(new FluidStack(IC2Registries.HOT_COOLANT_SOURCE.get(), 1000), IFluidHandler.FluidAction.EXECUTE);
                    }
                }
            }
        }
    }

    /**
     * Does nothing below heat 4000, off a ServerLevel, or when the configured power limit is not
     * positive. Otherwise power = heat / maxHeat selects the effects. For example, 9000 / 10000 =
     * 0.9 allows all four lower effects. Only a power of at least 1 with explosions enabled
     * explodes the reactor; with explosions disabled the lower effects still apply.
     */
    protected boolean calculateHeatEffects() {
        Level level = this.m_58904_();
        if (!(level instanceof ServerLevel serverLevel) || this.heat < 4000 || IC2Config.REACTOR_EXPLOSION_POWER_LIMIT.get().doubleValue() <= 0.0D) {
            return false;
        }
        float power = (float) this.heat / this.maxHeat;
        if (power >= 1.0F && IC2Config.ENABLE_REACTOR_EXPLOSIONS.get().booleanValue()) {
            this.explode();
            return true;
        }
        // With a modifier of 1 this has a 20% chance per full update to change one random nearby
        // block.
        if (power >= 0.85F && serverLevel.f_46441_.m_188501_() <= 0.2F * this.heatEffectModifier) {
            BlockPos pos = this.getRandomPos(serverLevel, 2);
            if (pos != null) {
                BlockState state = serverLevel.m_8055_(pos);
                if (state.m_60795_()) {
                    serverLevel.m_7731_(pos, Blocks.f_50083_.m_49966_(), Block.UPDATE_ALL);
                } else if (!state.m_155947_() && state.m_60800_(serverLevel, pos) >= 0.0F) {
                    serverLevel.m_7731_(pos, state.m_278200_() ? Blocks.f_50083_.m_49966_() : Blocks.f_49991_.m_49966_(), Block.UPDATE_ALL);
                }
            }
        }
        if (power >= 0.7F) {
            AABB area = new AABB(this.f_58858_).m_82400_(3.0D);
            for (LivingEntity entity : serverLevel.m_45976_(LivingEntity.class, area)) {
                // Damage is a random 0..3, scaled by heatEffectModifier and truncated. A result of
                // 0 skips the hurt call.
                int bound = 4;
                int damage = (int) (serverLevel.f_46441_.m_188503_(bound) * this.heatEffectModifier);
                if (damage > 0) {
                    entity.m_6469_(entity.m_269291_().m_269425_(), damage);
                }
            }
        }
        if (power >= 0.5F && serverLevel.f_46441_.m_188501_() <= this.heatEffectModifier) {
            BlockPos pos = this.getRandomPos(serverLevel, 2);
            // Only positions whose fluid matches Fluids.f_76193_ are removed.
            if (pos != null && serverLevel.m_6425_(pos).m_192917_(Fluids.f_76193_)) {
                serverLevel.m_7471_(pos, false);
            }
        }
        if (power >= 0.4F && serverLevel.f_46441_.m_188501_() <= this.heatEffectModifier) {
            BlockPos pos = this.getRandomPos(serverLevel, 2);
            if (pos != null) {
                BlockState state = serverLevel.m_8055_(pos);
                if (!state.m_155947_() && state.m_278200_()) {
                    serverLevel.m_7731_(pos, Blocks.f_50083_.m_49966_(), Block.UPDATE_ALL);
                }
            }
        }
        return false;
    }

    @Nullable
    protected BlockPos getRandomPos(ServerLevel level, int radius) {
        if (radius <= 0) {
            return null;
        }
        BlockPos pos = this.f_58858_.m_7918_(
                level.f_46441_.m_188503_(radius * 2 + 1) - radius,
                level.f_46441_.m_188503_(radius * 2 + 1) - radius,
                level.f_46441_.m_188503_(radius * 2 + 1) - radius
        );
        return pos.equals(this.f_58858_) ? null : pos;
    }

    /**
     * Bands: 0 or below stops, under 40 is low, under 80 is medium, otherwise high. For example,
     * output 55 sends SOUND_MEDIUM. The event is sent every full update even when the band has not
     * changed.
     */
    protected void updateSoundBand() {
        Level level = this.m_58904_();
        if (level == null || level.f_46443_) {
            return;
        }
        int nextBand;
        if (this.output <= 0.0F) {
            nextBand = SOUND_STOP;
        } else if (this.output < 40.0F) {
            nextBand = SOUND_LOW;
        } else if (this.output < 80.0F) {
            nextBand = SOUND_MEDIUM;
        } else {
            nextBand = SOUND_HIGH;
        }
        IC2Network.sendBlockEntityEvent(level, this.f_58858_, nextBand, 0);
    }

    /**
     * Writes the block state only when the ACTIVE property exists and differs, which avoids a
     * block update on every full update.
     */
    protected void setActive(boolean active) {
        Level level = this.m_58904_();
        if (level == null) {
            return;
        }
        BlockState state = this.m_58900_();
        if (state.m_61138_(ReactorBlock.ACTIVE) && state.m_61143_(ReactorBlock.ACTIVE) != active) {
            level.m_7731_(this.f_58858_, state.m_61124_(ReactorBlock.ACTIVE, active), Block.UPDATE_ALL);
        }
    }

    @Override
    public boolean m_7531_(int id, int type) {
        // Band events are consumed only on the client with a handler set. Everything else,
        // including server-side calls, goes to the superclass.
        Level level = this.m_58904_();
        if (level != null && level.f_46443_ && clientSoundEventHandler != null && id >= SOUND_STOP && id <= SOUND_HIGH) {
            clientSoundEventHandler.accept(this, id);
            return true;
        }
        return super.m_7531_(id, type);
    }

    /**
     * Floors the remaining budget and offers it to the sides in Direction.values() order. Chambers
     * forward it through pushDirectForgeEnergyFrom, while other sides use the inherited
     * pushForgeEnergy. For example, a budget of 60.7 becomes 60; if the first side takes 45, the
     * next sides are offered 15, and the loop stops once nothing is left.
     */
    protected boolean pushDirectForgeEnergy() {
        double offered = this.getRemainingOffer();
        // The clamp keeps very large budgets from overflowing the int cast.
        int remaining = offered >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) Math.floor(offered);
        if (remaining <= 0) {
            return false;
        }
        boolean transferred = false;
        Level level = this.m_58904_();
        for (Direction direction : Direction.values()) {
            BlockEntity adjacent = level == null ? null : level.m_7702_(this.f_58858_.m_121945_(direction));
            int accepted;
            if (adjacent instanceof ReactorChamberBE chamber) {
                accepted = chamber.pushDirectForgeEnergyFrom(this, remaining);
            } else {
                accepted = this.pushForgeEnergy(direction, remaining);
            }
            if (accepted > 0) {
                this.consumeOffer(accepted, false);
                remaining -= accepted;
                transferred = true;
                if (remaining <= 0) {
                    return transferred;
                }
            }
        }
        return transferred;
    }

    /**
     * Fluid-cooled reactors offer nothing, and negative output is treated as zero.
     */
    protected double getMaximumOffer() {
        return this.fluidCooledReactor ? 0.0D : Math.max(0.0D, this.output * OUTPUT_MULTIPLIER);
    }

    // The offer budget is reset once per game tick
    protected double getRemainingOffer() {
        Level level = this.m_58904_();
        if (level == null) {
            return 0.0D;
        }
        // The first read in a new game time refills the budget to the maximum. Later reads in the
        // same tick see only what previous consumers left.
        long gameTime = level.m_46467_();
        if (this.offerGameTime != gameTime) {
            this.offerGameTime = gameTime;
            this.remainingOffer = this.getMaximumOffer();
        }
        return this.remainingOffer;
    }

    /**
     * Never takes more than the remaining budget. A simulated call reports the amount without
     * lowering the budget.
     */
    protected double consumeOffer(double amount, boolean simulate) {
        double consumed = Math.min(amount, this.getRemainingOffer());
        if (!simulate && consumed > 0.0D) {
            this.remainingOffer -= consumed;
        }
        return consumed;
    }

    /**
     * Reading first applies any pending refill before the refund is added. The result is capped at
     * the maximum, so with a maximum of 60, a remainder of 50 and a refund of 20 the budget ends
     * at 60.
     */
    protected void refundOffer(double amount) {
        this.getRemainingOffer();
        this.remainingOffer = Math.min(this.getMaximumOffer(), this.remainingOffer + amount);
    }

    @Override
    protected double getEnergyOutputLimit() {
        return this.getMaximumOffer();
    }

    /**
     * Registers as a pure source at SOURCE_TIER. The amount it advertises is whatever budget is
     * left this game tick, which is shared with direct pushes.
     */
    @Override
    protected int defineEnergyNodeMask() {
        return EnergyNodeType.SOURCE.getMask();
    }

    @Override
    protected int defineEnergyNodeTier(EnergyNodeType type) {
        return SOURCE_TIER;
    }

    @Override
    protected double defineEnergyNodeInnerLoss(EnergyNodeType type) {
        return SOURCE_INNER_LOSS;
    }

    @Override
    protected double defineEnergyNodeAmount(EnergyNodeType type) {
        return this.getRemainingOffer();
    }

    @Override
    protected void changeEnergyFromEnergyNet(double amount) {
        if (amount > 0.0D) {
            this.consumeOffer(amount, false);
        } else if (amount < 0.0D) {
            this.refundOffer(-amount);
        }
    }

    @Override
    public boolean acceptsEnergyFrom(EnergyNetBE emitter, Direction side) {
        return false;
    }

    @Override
    public boolean emitsEnergyTo(EnergyNetBE receiver, Direction side) {
        if (this.fluidCooledReactor || receiver == null) {
            return false;
        }
        if (receiver instanceof ReactorBE) {
            return false;
        }
        if (receiver instanceof ReactorChamberBE chamber) {
            return chamber.getReactorEntity() == this;
        }
        return true;
    }

    /**
     * The same three capabilities are returned for every side, including null, because side is
     * ignored.
     */
    @Override
    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        if (capability == ForgeCapabilities.ENERGY) {
            return this.energyCapability.cast();
        }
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
        this.energyCapability.invalidate();
        this.itemCapability.invalidate();
        this.fluidCapability.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        this.energyCapability = LazyOptional.of(() -> this.energyStorage);
        this.itemCapability = LazyOptional.of(() -> this.combinedInventory);
        this.fluidCapability = LazyOptional.of(() -> this.fluidHandler);
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("block.ic2.nuclearreactor");
    }

    @Override
    @Nullable
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new ReactorMu(containerId, playerInventory, this);
    }

    @Override
    public BlockPos getPosition() {
        return this.f_58858_;
    }

    @Override
    public int getHeat() {
        return IC2Config.ENABLE_REACTOR_HEAT.get().booleanValue() ? this.heat : 0;
    }

    @Override
    public void setHeat(int heat) {
        this.heat = IC2Config.ENABLE_REACTOR_HEAT.get().booleanValue() ? heat : 0;
    }

    @Override
    public int addHeat(int heat) {
        if (!IC2Config.ENABLE_REACTOR_HEAT.get().booleanValue()) {
            this.heat = 0;
            return 0;
        }
        this.heat += heat;
        return this.heat;
    }

    @Override
    public int getMaxHeat() {
        return this.maxHeat;
    }

    @Override
    public void setMaxHeat(int maxHeat) {
        this.maxHeat = maxHeat;
    }

    @Override
    public void addEmitHeat(int heat) {
        this.emittedHeatBuffer += heat;
    }

    @Override
    public float getHeatEffectModifier() {
        return this.heatEffectModifier;
    }

    @Override
    public void setHeatEffectModifier(float modifier) {
        this.heatEffectModifier = modifier;
    }

    @Override
    public float getReactorEnergyOutput() {
        return this.output;
    }

    @Override
    public double getReactorEUEnergyOutput() {
        return this.getMaximumOffer();
    }

    @Override
    public float addOutput(float output) {
        this.output += output;
        return this.output;
    }

    @Override
    public ItemStack getItemAt(int x, int y) {
        if (x < 0 || x >= this.getReactorSize() || y < 0 || y >= ROWS) {
            return ItemStack.f_41583_;
        }
        return this.inventory.getStackInSlot(y * RAW_COLUMNS + x);
    }

    @Override
    public void setItemAt(int x, int y, ItemStack stack) {
        if (x >= 0 && x < this.getReactorSize() && y >= 0 && y < ROWS) {
            this.inventory.setStackInSlot(y * RAW_COLUMNS + x, stack == null ? ItemStack.f_41583_ : stack);
        }
    }

    @Override
    public void explode() {
        if (!IC2Config.ENABLE_REACTOR_EXPLOSIONS.get().booleanValue()) {
            return;
        }
        Level level = this.m_58904_();
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        float boomPower = 10.0F;
        float boomModifier = 1.0F;
        for (int slot = 0; slot < this.inventory.getSlots(); slot++) {
            ItemStack stack = this.inventory.getStackInSlot(slot);
            if (!stack.m_41619_() && stack.m_41720_() instanceof IReactorComponent component) {
                float influence = component.influenceExplosion(this, stack);
                if (influence > 0.0F && influence < 1.0F) {
                    boomModifier *= influence;
                } else {
                    boomPower += influence;
                }
            }
            this.inventory.setStackInSlot(slot, ItemStack.f_41583_);
        }
        boomPower *= this.heatEffectModifier * boomModifier;
        boomPower = Math.min(boomPower, IC2Config.REACTOR_EXPLOSION_POWER_LIMIT.get().floatValue());
        for (Direction direction : Direction.values()) {
            BlockPos chamberPos = this.f_58858_.m_121945_(direction);
            if (serverLevel.m_7702_(chamberPos) instanceof ReactorChamberBE) {
                serverLevel.m_7471_(chamberPos, false);
            }
        }
        serverLevel.m_7471_(this.f_58858_, false);
        if (boomPower > 0.0F) {
            new NukeExplosion(serverLevel, null, null, this.f_58858_.m_123341_(), this.f_58858_.m_123342_(), this.f_58858_.m_123343_(), boomPower, 0.01F, 100, 30).explode(false);
        }
    }

    @Override
    public int getTickRate() {
        return TICK_RATE;
    }

    @Override
    public boolean produceEnergy() {
        Level level = this.m_58904_();
        return level != null && (level.m_276867_(this.f_58858_) || this.chamberRedstone);
    }

    @Override
    public void setRedstoneSignal(boolean redstoneSignal) {
        this.chamberRedstone = redstoneSignal;
    }

    @Override
    public boolean isFluidCooled() {
        return this.fluidCooledReactor;
    }

    @Override
    public boolean wrenchCanSetFacing(Player player, int side) {
        return false;
    }

    @Override
    public short getFacing() {
        if (!this.m_58900_().m_61138_(ReactorBlock.FACING)) {
            return 0;
        }
        return (short) this.m_58900_().m_61143_(ReactorBlock.FACING).m_122411_();
    }

    @Override
    public void setFacing(short side) {
        Direction direction = Direction.m_122376_(side);
        Level level = this.m_58904_();
        if (level != null && this.m_58900_().m_61138_(ReactorBlock.FACING)) {
            level.m_7731_(this.f_58858_, this.m_58900_().m_61124_(ReactorBlock.FACING, direction), Block.UPDATE_ALL);
        }
    }

    @Override
    public boolean wrenchCanRemove(Player player) {
        return true;
    }

    @Override
    public float getWrenchDropRate() {
        return 0.8F;
    }

    @Override
    public ItemStack getWrenchDrop(Player player) {
        return new ItemStack(IC2Registries.NUCLEAR_REACTOR_ITEM.get());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.heat = IC2Config.ENABLE_REACTOR_HEAT.get().booleanValue() ? tag.m_128451_(HEAT_TAG) : 0;
        this.output = tag.m_128457_(OUTPUT_TAG);
        if (tag.m_128441_(INVENTORY_TAG)) {
            this.inventory.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
        }
        if (tag.m_128441_(FLUID_INVENTORY_TAG)) {
            this.fluidInventory.deserializeNBT(tag.m_128469_(FLUID_INVENTORY_TAG));
        }
        if (tag.m_128441_(INPUT_TANK_TAG)) {
            this.inputTank.readFromNBT(tag.m_128469_(INPUT_TANK_TAG));
        }
        if (tag.m_128441_(OUTPUT_TANK_TAG)) {
            this.outputTank.readFromNBT(tag.m_128469_(OUTPUT_TANK_TAG));
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_(HEAT_TAG, this.heat);
        tag.m_128350_(OUTPUT_TAG, this.output);
        tag.m_128365_(INVENTORY_TAG, this.inventory.serializeNBT());
        tag.m_128365_(FLUID_INVENTORY_TAG, this.fluidInventory.serializeNBT());
        tag.m_128365_(INPUT_TANK_TAG, this.inputTank.writeToNBT(new CompoundTag()));
        tag.m_128365_(OUTPUT_TANK_TAG, this.outputTank.writeToNBT(new CompoundTag()));
    }

    /**
     * Each cell holds one item. Validity depends on the current width, so slot 13 (column 4) only
     * accepts an item while at least two chambers are attached.
     */
    protected class ReactorInventory extends ItemStackHandler {

        protected ReactorInventory() {
            super(INVENTORY_SIZE);
        }

        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            int x = slot % RAW_COLUMNS;
            return x < ReactorBE.this.getReactorSize() && ReactorBE.this.isUsefulItem(stack, true);
        }

        @Override
        protected void onContentsChanged(int slot) {
            ReactorBE.this.m_6596_();
        }
    }

    /**
     * Slot 0 accepts a container that holds coolant. Slot 1 accepts any single item that has a
     * fluid handler. Slots 2 and 3 refuse inserts, so addFluidOutput fills them with
     * setStackInSlot instead.
     */
    protected class ReactorFluidInventory extends ItemStackHandler {

        protected ReactorFluidInventory() {
            super(FLUID_INVENTORY_SIZE);
        }

        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            if (slot == COOLANT_INPUT_SLOT) {
                return FluidUtil.getFluidContained(stack.m_41777_())
                        .filter(fluid -> fluid.getFluid().m_6212_(IC2Registries.COOLANT_SOURCE.get()))
                        .isPresent();
            }
            if (slot == HOT_COOLANT_INPUT_SLOT) {
                ItemStack single = stack.m_41777_();
                single.m_41764_(1);
                return FluidUtil.getFluidHandler(single).isPresent();
            }
            return false;
        }

        @Override
        protected void onContentsChanged(int slot) {
            ReactorBE.this.m_6596_();
        }
    }

    /**
     * Tank 0 is the coolant input and tank 1 the hot coolant output, and both are returned as
     * copies. Filling is limited to coolant in fluid mode, and draining only reads the output
     * tank.
     */
    protected class ReactorFluidHandler implements IFluidHandler {

        @Override
        public int getTanks() {
            return 2;
        }

        @Override
        @NotNull
        public FluidStack getFluidInTank(int tank) {
            return switch (tank) {
                case 0 -> ReactorBE.this.inputTank.getFluid().copy();
                case 1 -> ReactorBE.this.outputTank.getFluid().copy();
                default -> FluidStack.EMPTY;
            };
        }

        @Override
        public int getTankCapacity(int tank) {
            return tank == 0 || tank == 1 ? TANK_CAPACITY : 0;
        }

        @Override
        public boolean isFluidValid(int tank, @NotNull FluidStack stack) {
            return tank == 0 && stack.getFluid().m_6212_(IC2Registries.COOLANT_SOURCE.get());
        }

        @Override
        public int fill(FluidStack resource, IFluidHandler.FluidAction action) {
            if (!ReactorBE.this.fluidCooledReactor
                    || resource.isEmpty()
                    || !resource.getFluid().m_6212_(IC2Registries.COOLANT_SOURCE.get())) {
                return 0;
            }
            return ReactorBE.this.inputTank.fill(resource, action);
        }

        @Override
        @NotNull
        public FluidStack drain(FluidStack resource, IFluidHandler.FluidAction action) {
            if (!ReactorBE.this.fluidCooledReactor
                    || resource.isEmpty()
                    || ReactorBE.this.outputTank.isEmpty()
                    || !resource.isFluidEqual(ReactorBE.this.outputTank.getFluid())) {
                return FluidStack.EMPTY;
            }
            return ReactorBE.this.outputTank.drain(resource, action);
        }

        @Override
        @NotNull
        public FluidStack drain(int maxDrain, IFluidHandler.FluidAction action) {
            if (!ReactorBE.this.fluidCooledReactor) {
                return FluidStack.EMPTY;
            }
            return ReactorBE.this.outputTank.drain(maxDrain, action);
        }
    }

    /**
     * Energy cannot be inserted. Extraction draws from the same per-game-tick budget as the energy
     * net and the direct pushes.
     */
    protected class ReactorEnergyStorage implements IEnergyStorage {

        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            return 0;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            if (maxExtract <= 0) {
                return 0;
            }
            // The request is capped by the floored budget. For example, with 60.7 left, a request
            // of 100 becomes 60. It then passes through the inherited consumeEnergyOutputBudget,
            // and only the floored amount it allows is taken from the offer when executing.
            int requested = Math.min(maxExtract, Mth.m_14107_(ReactorBE.this.getRemainingOffer()));
            double allowed = ReactorBE.this.consumeEnergyOutputBudget(requested, simulate);
            int extracted = allowed >= Integer.MAX_VALUE ? Integer.MAX_VALUE : Math.max(0, Mth.m_14107_(allowed));
            if (!simulate && extracted > 0) {
                ReactorBE.this.consumeOffer(extracted, false);
            }
            return extracted;
        }

        @Override
        public int getEnergyStored() {
            return Mth.m_14107_(ReactorBE.this.getRemainingOffer());
        }

        @Override
        public int getMaxEnergyStored() {
            double max = ReactorBE.this.getMaximumOffer();
            return max >= Integer.MAX_VALUE ? Integer.MAX_VALUE : Mth.m_14107_(max);
        }

        @Override
        public boolean canExtract() {
            return !ReactorBE.this.fluidCooledReactor;
        }

        @Override
        public boolean canReceive() {
            return false;
        }
    }
}

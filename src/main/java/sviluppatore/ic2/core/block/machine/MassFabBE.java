package sviluppatore.ic2.core.block.machine;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;
import net.minecraftforge.fluids.capability.templates.FluidTank;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.block.EnergyBE;
import sviluppatore.ic2.core.block.EnergyNetBE;
import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.block.NukeExplosion;
import sviluppatore.ic2.core.block.invslot.InvSlotUpgrade;
import sviluppatore.ic2.core.config.IC2Config;
import sviluppatore.ic2.core.energy.EnergyAccess;
import sviluppatore.ic2.core.energy.EnergyBuffer;
import sviluppatore.ic2.core.energy.EnergyNodeType;
import sviluppatore.ic2.core.energy.EnergyTier;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.network.IC2Network;
import sviluppatore.ic2.core.upgrade.IUpgradableBlock;
import sviluppatore.ic2.core.upgrade.MachineUpgrade;
import sviluppatore.ic2.core.upgrade.UpgradableProperty;

/**
 * Server-side block entity mechanics for the Mass Fabricator.
 *
 * <p>The machine accepts EU, optionally consumes scrap fuel, generates UU-Matter and fills
 * compatible item containers with it.
 */
public class MassFabBE extends EnergyBE implements MenuProvider, IWrenchable, IUpgradableBlock {
    /** Slot containing scrap or a scrap box. */
    public static final int AMPLIFIER_SLOT = 0;
    /** Output slot for filled cells and filled fluid containers. */
    public static final int OUTPUT_SLOT = 1;
    /** Slot containing an empty cell or a fluid container to be filled with UU-Matter. */
    public static final int CONTAINER_SLOT = 2;
    /** Number of stored item slots. */
    public static final int INVENTORY_SIZE = 3;
    /** Number of upgrade slots. */
    public static final int UPGRADE_SLOT_COUNT = 4;
    /** Base internal sink tier before upgrades are applied. */
    public static final int DEFAULT_TIER = 3;
    /** UU-Matter tank capacity in millibuckets. */
    public static final int TANK_CAPACITY = 8_000;
    /** Amplification credit of one normal scrap item. */
    public static final int SCRAP_AMPLIFICATION = 5_000;
    /** Amplification credit of one scrap box. */
    public static final int SCRAP_BOX_AMPLIFICATION = 45_000;
    /** Buffered amplification below which another amplifier item is consumed. */
    public static final int AMPLIFIER_LOAD_LIMIT = 10_000;
    /** No generation is currently attempted. */
    public static final int STATE_IDLE = 0;
    /** EU is being converted normally. */
    public static final int STATE_RUNNING = 1;
    /** EU is being converted using scrap amplification. */
    public static final int STATE_RUNNING_SCRAP = 2;
    /** Block event id used for machine state synchronization. */
    public static final int EVENT_STATE = 0;
    /**
     * These keys are the saved format; renaming one makes existing saves lose that section.
     */
    private static final String INVENTORY_TAG = "inventory";
    private static final String UPGRADE_INVENTORY_TAG = "upgrade";
    private static final String FLUID_TANK_TAG = "fluidTank";
    private static final String SCRAP_TAG = "scrap";
    private static final String MACHINE_STATE_TAG = "state";

    /** Optional client callback invoked when the machine state changes. */
    @Nullable
    protected static BiConsumer<MassFabBE, Integer> clientEventHandler;
    /** Item slots exposed to the menu and external inventory capabilities. */
    protected MassFabricatorInventory inventory;
    /** Upgrade slots. */
    protected InvSlotUpgrade upgradeSlot;
    /** Internal UU-Matter tank. */
    protected FluidTank fluidTank;
    /** Inventory facade that only allows automated extraction from the output slot. */
    protected IItemHandler automationInventory;
    /** Input-only energy facade. */
    protected IEnergyStorage inputEnergyStorage;
    /** Cached inventory capability. */
    protected LazyOptional<IItemHandler> itemCapability;
    /** Cached UU-Matter fluid capability. */
    protected LazyOptional<IFluidHandler> fluidCapability;
    /** Cached energy capability. */
    protected LazyOptional<IEnergyStorage> energyCapability;
    /** EU required for one unit of UU-Matter after config is applied. */
    protected int configuredEnergyCapacity = getConfiguredBaseEnergy();
    /** Remaining stored scrap fuel value. */
    protected int scrap;
    /** Last observed machine state for the GUI and model. */
    protected int machineState;

    /**
     * Creates an empty machine.
     *
     * @param pos block position
     * @param state block state
     */
    public MassFabBE(BlockPos pos, BlockState state) {
        super(IC2Registries.MASS_FABRICATOR_BLOCK_ENTITY.get(), pos, state, getConfiguredBaseEnergy(), DEFAULT_TIER, 0);
        this.inventory = new MassFabricatorInventory();
        this.upgradeSlot = new InvSlotUpgrade(this, UPGRADE_SLOT_COUNT, this::onUpgradeChanged);
        this.fluidTank = new FluidTank(TANK_CAPACITY) {
            @Override
            public boolean isFluidValid(FluidStack stack) {
                // Only the UU-Matter source fluid is accepted, which also limits what pipes can
                // push in through the fluid capability.
                return !stack.isEmpty() && stack.getFluid().m_6212_(IC2Registries.UU_MATTER_SOURCE.get());
            }

            @Override
            protected void onContentsChanged() {
                MassFabBE.this.m_6596_();
            }
        };
        this.automationInventory = new MachineItemHandler();
        this.inputEnergyStorage = new MachineEnergyStorage();
        this.itemCapability = LazyOptional.of(() -> this.automationInventory);
        this.fluidCapability = LazyOptional.of(() -> this.fluidTank);
        this.energyCapability = LazyOptional.of(() -> this.inputEnergyStorage);
        // The energy component only takes input; the Forge view also refuses extraction.
        this.getEnergyComponent().setAccess(EnergyAccess.INPUT);
        // The sink tier is derived from the installed upgrades from the start, not only after an
        // upgrade change.
        this.applyUpgradeTier();
    }

    /**
     * Installs or clears the client callback for machine state events.
     *
     * @param handler callback invoked when the client receives a machine event
     */
    public static void setClientEventHandler(@Nullable BiConsumer<MassFabBE, Integer> handler) {
        clientEventHandler = handler;
    }

    /**
     * {@inheritDoc}
     *
     * <p>On overvoltage the block is removed and a nuclear explosion is triggered at its centre.
     */
    @Override
    public void onEnergyNetInputOvervoltage(double voltage) {
        // Only real overvoltage triggers the explosion; other calls leave the block intact.
        if (!this.isEnergyNetInputOvervoltage(voltage)) {
            return;
        }

        Level level = this.m_58904_();

        // The explosion runs only on a server level, and only if the entity passes the second
        // check.
        if (!(level instanceof ServerLevel serverLevel) || this.m_58901_()) {
            return;
        }

        BlockPos pos = this.m_58899_();
        serverLevel.m_7471_(pos, false);
        // The half-block offsets centre the blast on the removed block.
        new NukeExplosion(serverLevel, null, null, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, 15.0F, 0.01F, 0)
                .explode(false);
    }

    /**
     * Returns the configuration-driven EU demand of one UU-Matter unit before upgrades.
     *
     * @return positive EU capacity
     */
    protected static int getConfiguredBaseEnergy() {
        // Example: factor 0.5 gives 500,000 EU per mB; a tiny factor that rounds to 0 is held at
        // 1, so the cost is always positive.
        return Math.max(1, Math.round(1_000_000.0F * IC2Config.UU_ENERGY_FACTOR.get().floatValue()));
    }

    /**
     * Reapplies the configured energy cost and upgrade tier once the block entity is loaded.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        // The cost is re-read on load so a config change made after construction applies.
        this.configuredEnergyCapacity = getConfiguredBaseEnergy();
        this.applyUpgradeTier();
        this.shrinkPhysicalCapacity();
    }

    /**
     * Server tick entry point called by the BlockEntity ticker.
     */
    public void serverTick() {
        boolean changed = false;

        for (int slot = 0; slot < this.upgradeSlot.getSlots(); slot++) {
            ItemStack stack = this.upgradeSlot.getStackInSlot(slot);

            if (!stack.m_41619_() && stack.m_41720_() instanceof MachineUpgrade upgrade && upgrade.onTick(stack, this)) {
                changed = true;
            }
        }

        boolean redstonePowered = this.hasRedstoneInput();
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();

        // Generation and container filling both run only while unpowered and holding some energy;
        // with an empty buffer, containers are not filled even if the tank has fluid.
        if (!redstonePowered && buffer.getEnergy() > 0.0D) {
            // The state is picked before this tick's amplifier is consumed, so scrap loaded this
            // tick shows from the next tick.
            this.setMachineState(this.scrap > 0 ? STATE_RUNNING_SCRAP : STATE_RUNNING);
            this.updateActiveState(true);

            // At most one amplifier item is pulled per tick, and only while scrap is below 10,000,
            // so scrap can reach 9,999 + 45,000 = 54,999 after a scrap box.
            if (this.scrap < AMPLIFIER_LOAD_LIMIT) {
                changed |= this.consumeAmplifier();
            }

            if (buffer.getEnergy() >= this.configuredEnergyCapacity) {
                changed |= this.attemptGeneration();
            }

            changed |= this.transferUuMatterToContainer();
        } else {
            this.setMachineState(STATE_IDLE);
            this.updateActiveState(false);
        }

        // Runs every tick, including idle ones, so the capacity follows energy spent during the
        // tick.
        this.shrinkPhysicalCapacity();

        if (changed) {
            this.m_6596_();
        }
    }

    /**
     * Returns the complete inventory backing the menu.
     *
     * @return serializable item handler
     */
    public ItemStackHandler getInventory() {
        return this.inventory;
    }

    /**
     * Returns the machine upgrade slots.
     *
     * @return upgrade inventory
     */
    public InvSlotUpgrade getUpgradeSlot() {
        return this.upgradeSlot;
    }

    /**
     * Returns the effective EU demand of one UU-Matter unit.
     *
     * @return positive EU capacity
     */
    public int getConfiguredEnergyCapacity() {
        return this.configuredEnergyCapacity;
    }

    /**
     * Returns the current animation/render state.
     *
     * @return one of {@link #STATE_IDLE}, {@link #STATE_RUNNING}, or {@link #STATE_RUNNING_SCRAP}
     */
    public int getMachineState() {
        return this.machineState;
    }

    /**
     * Returns the buffered scrap energy credit.
     *
     * @return remaining scrap energy credit
     */
    public int getScrap() {
        return this.scrap;
    }

    /**
     * Returns the number of millibuckets currently stored.
     *
     * @return fluid amount in millibuckets
     */
    public int getTankAmount() {
        return this.fluidTank.getFluidAmount();
    }

    /**
     * Returns a copy of the stored UU-Matter fluid.
     *
     * @return stored fluid copy, or empty
     */
    public FluidStack getTankFluid() {
        return this.fluidTank.getFluid().copy();
    }

    /**
     * Calculates the progress of the currently accumulating UU-Matter unit.
     *
     * @return percentage from 0 to 100
     */
    public int getProgressPercent() {
        if (this.configuredEnergyCapacity <= 0) {
            return 0;
        }

        // Example: 250,000 of 1,000,000 EU gives 25; amplified overshoot is held at 100.
        return Math.min((int) (this.getEnergy() * 100.0D / this.configuredEnergyCapacity), 100);
    }

    /**
     * Returns whether scrap amplification is buffered or available in the amplifier slot.
     *
     * @return {@code true} when buffered scrap or a scrap input item exists
     */
    public boolean amplificationIsAvailable() {
        // A valid item still waiting in the slot counts as available even when the buffer is
        // empty.
        return this.scrap > 0 || getAmplification(this.inventory.getStackInSlot(AMPLIFIER_SLOT)) > 0;
    }

    /**
     * Moves one amplifier item into the internal scrap buffer.
     *
     * @return {@code true} if an item was consumed
     */
    protected boolean consumeAmplifier() {
        ItemStack stack = this.inventory.getStackInSlot(AMPLIFIER_SLOT);
        int amplification = getAmplification(stack);

        if (amplification <= 0) {
            return false;
        }

        // Exactly one item is moved into the buffer per call.
        this.inventory.extractItem(AMPLIFIER_SLOT, 1, false);
        this.scrap += amplification;
        return true;
    }

    /**
     * Returns the stored-energy credit represented by an amplifier item.
     *
     * @param stack candidate item
     * @return scrap credit, or zero when not an amplifier
     */
    protected static int getAmplification(ItemStack stack) {
        if (stack.m_41619_()) {
            return 0;
        }

        if (stack.m_150930_(IC2Registries.SCRAP.get())) {
            return SCRAP_AMPLIFICATION;
        }

        if (stack.m_150930_(IC2Registries.SCRAP_BOX.get())) {
            return SCRAP_BOX_AMPLIFICATION;
        }

        return 0;
    }

    /**
     * Converts one full energy buffer into one UU-Matter unit.
     *
     * @return {@code true} when UU-Matter was generated
     */
    protected boolean attemptGeneration() {
        // Generation adds 1 mB per full cost, at most once per tick, and stops when the tank holds
        // 8,000 mB.
        if (this.fluidTank.getFluidAmount() + 1 > this.fluidTank.getCapacity()) {
            return false;
        }

        int filled = this.fluidTank.fill(
                new FluidStack(IC2Registries.UU_MATTER_SOURCE.get(), 1),
                IFluidHandler.FluidAction.EXECUTE
        );

        if (filled != 1) {
            return false;
        }

        // Energy is debited only after the 1 mB was actually stored, so a rejected fill costs
        // nothing.
        this.getEnergyComponent().getBuffer().debitEnergy(this.configuredEnergyCapacity);
        return true;
    }

    /**
     * Fills one compatible container or empty UU-Matter cell from the internal tank.
     *
     * @return {@code true} when the inventory or tank changed
     */
    protected boolean transferUuMatterToContainer() {
        ContainerFill operation = this.prepareContainerFill();

        // Output room is checked before anything is drained, so fluid is never removed for an item
        // that cannot be placed.
        if (operation == null || !this.canAddOutput(operation.output())) {
            return false;
        }

        ItemStack source = this.inventory.getStackInSlot(CONTAINER_SLOT);

        if (source.m_150930_(IC2Registries.EMPTY_CELL.get())) {
            // An empty cell needs exactly 1,000 mB; prepareContainerFill has already required at
            // least that much in the tank.
            FluidStack drained = this.fluidTank.drain(1000, IFluidHandler.FluidAction.EXECUTE);

            if (drained.getAmount() != 1000) {
                return false;
            }

            this.inventory.extractItem(CONTAINER_SLOT, 1, false);
            this.addOutput(new ItemStack(IC2Registries.UU_MATTER_CELL.get()));
            return true;
        }

        // The fill runs on a one-item copy, so the slot is untouched until the tank drain has
        // succeeded.
        ItemStack single = source.m_41777_();
        single.m_41764_(1);
        IFluidHandlerItem handler = FluidUtil.getFluidHandler(single).resolve().orElse(null);

        if (handler == null || handler.getTanks() <= 0) {
            return false;
        }

        FluidStack available = this.fluidTank.getFluid().copy();
        int accepted = handler.fill(available, IFluidHandler.FluidAction.EXECUTE);

        if (accepted <= 0) {
            return false;
        }

        ItemStack filledContainer = handler.getContainer().m_41777_();
        FluidStack remaining = handler.getFluidInTank(0);
        // Full means the first tank is at or above a known positive capacity; a container
        // reporting zero capacity is never treated as full.
        boolean full = handler.getTankCapacity(0) > 0 && remaining.getAmount() >= handler.getTankCapacity(0);

        // A partial fill replaces the whole slot with one container, so it is only allowed when
        // the slot holds a single item; otherwise the rest of the stack would be lost.
        if (!full && source.m_41613_() > 1) {
            return false;
        }

        FluidStack drained = this.fluidTank.drain(accepted, IFluidHandler.FluidAction.EXECUTE);

        if (drained.getAmount() != accepted) {
            return false;
        }

        if (full) {
            this.inventory.extractItem(CONTAINER_SLOT, 1, false);
            this.addOutput(filledContainer);
        } else {
            this.inventory.setStackInSlot(CONTAINER_SLOT, filledContainer);
        }

        return true;
    }

    /**
     * Computes, without mutating the tank or source slot, the output produced by the next fill.
     *
     * @return the output to insert, or {@code null} when no transfer is currently possible
     */
    @Nullable
    protected ContainerFill prepareContainerFill() {
        ItemStack source = this.inventory.getStackInSlot(CONTAINER_SLOT);

        if (source.m_41619_() || this.fluidTank.isEmpty()) {
            return null;
        }

        if (source.m_150930_(IC2Registries.EMPTY_CELL.get())) {
            // Below 1,000 mB an empty cell is not filled at all, even partially.
            if (this.fluidTank.getFluidAmount() < 1000) {
                return null;
            }

            return new ContainerFill(new ItemStack(IC2Registries.UU_MATTER_CELL.get()));
        }

        ItemStack single = source.m_41777_();
        single.m_41764_(1);
        IFluidHandlerItem handler = FluidUtil.getFluidHandler(single).resolve().orElse(null);

        if (handler == null || handler.getTanks() <= 0) {
            return null;
        }

        // Executing on a one-item copy yields the resulting container without touching the tank or
        // the slot.
        int accepted = handler.fill(this.fluidTank.getFluid().copy(), IFluidHandler.FluidAction.EXECUTE);

        if (accepted <= 0) {
            return null;
        }

        FluidStack remaining = handler.getFluidInTank(0);
        boolean full = handler.getTankCapacity(0) > 0 && remaining.getAmount() >= handler.getTankCapacity(0);

        if (!full && source.m_41613_() > 1) {
            return null;
        }

        // A partial fill produces no output item, and canAddOutput accepts an empty stack, so
        // single containers keep filling in place.
        return new ContainerFill(full ? handler.getContainer().m_41777_() : ItemStack.f_41583_);
    }

    /**
     * Checks whether an item can be inserted into the output slot without changing process state.
     *
     * @param stack candidate output
     * @return {@code true} when insertion will succeed
     */
    protected boolean canAddOutput(ItemStack stack) {
        if (stack.m_41619_()) {
            return true;
        }

        ItemStack existing = this.inventory.getStackInSlot(OUTPUT_SLOT);
        // The limit is the smaller of the slot limit and the item's own maximum stack size.
        int limit = Math.min(this.inventory.getSlotLimit(OUTPUT_SLOT), stack.m_41741_());

        if (existing.m_41619_()) {
            return stack.m_41613_() <= limit;
        }

        // Merging requires the existing stack to pass the comparison and the sum to fit both
        // stacks' limits.
        return ItemStack.m_150942_(existing, stack)
                && existing.m_41613_() + stack.m_41613_() <= Math.min(limit, existing.m_41741_());
    }

    /**
     * Inserts a filled cell or container into the output slot, merging with any existing stack.
     *
     * @param stack output produced by an earlier capacity simulation
     */
    protected void addOutput(ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }

        ItemStack existing = this.inventory.getStackInSlot(OUTPUT_SLOT);

        if (existing.m_41619_()) {
            this.inventory.setStackInSlot(OUTPUT_SLOT, stack.m_41777_());
            return;
        }

        ItemStack result = existing.m_41777_();
        // No compatibility check is made here; callers must have passed canAddOutput for the same
        // stack first.
        result.m_41769_(stack.m_41613_());
        this.inventory.setStackInSlot(OUTPUT_SLOT, result);
    }

    /**
     * Returns whether any neighboring block power suppresses machine processing.
     *
     * @return {@code true} when processing is blocked
     */
    protected boolean hasRedstoneInput() {
        Level level = this.m_58904_();
        return level != null && this.upgradeSlot.getRedstoneInput(level.m_277086_(this.m_58899_())) > 0;
    }

    /**
     * Updates derived limits after an upgrade slot changes.
     */
    protected void onUpgradeChanged() {
        this.applyUpgradeTier();
        this.m_6596_();
    }

    /**
     * Recalculates the internal sink tier from installed upgrades.
     */
    protected void applyUpgradeTier() {
        // Example: base tier 3 plus 2 extra tiers at multiplier 1.0 gives sink tier 5.
        this.getEnergyComponent().setSinkTier(applyModifier(DEFAULT_TIER, this.upgradeSlot.extraTier, 1.0D));
    }

    /**
     * Updates the lit block state when the visible active state changes.
     *
     * @param active whether processing is visually active
     */
    protected void updateActiveState(boolean active) {
        Level level = this.m_58904_();

        if (level == null) {
            return;
        }

        BlockState state = this.m_58900_();

        // The state is written only when the block has the property and its value differs,
        // avoiding an update every tick.
        if (state.m_61138_(MassFabBlock.ACTIVE)
                && state.m_61143_(MassFabBlock.ACTIVE) != active) {
            level.m_7731_(this.m_58899_(), state.m_61124_(MassFabBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Updates the machine state and broadcasts it to clients.
     *
     * @param state one of the {@code STATE_*} constants
     */
    protected void setMachineState(int state) {
        // Broadcast happens only when the state changes, so a steady machine sends no events each
        // tick.
        if (this.machineState == state) {
            return;
        }

        this.machineState = state;
        Level level = this.m_58904_();

        if (level != null && !level.f_46443_) {
            IC2Network.sendBlockEntityEvent(level, this.m_58899_(), EVENT_STATE, state);
        }
    }

    /**
     * Sets the buffer capacity back to the configured cost, or to the stored energy if that is
     * higher.
     */
    protected void shrinkPhysicalCapacity() {
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        // The capacity never drops below the stored energy, so amplified overshoot survives, and
        // it returns to the configured cost once the buffer is drained below it.
        double targetCapacity = Math.max((double) this.configuredEnergyCapacity, buffer.getEnergy());

        if (Double.compare(buffer.getCapacity(), targetCapacity) != 0) {
            buffer.setCapacity(targetCapacity);
        }
    }

    /**
     * Converts external input energy into buffered machine energy, adding the scrap bonus.
     *
     * @param amount EU accepted from the external network
     */
    protected void acceptAmplifiedEnergy(double amount) {
        if (amount <= 0.0D) {
            return;
        }

        // Scrap boosts input one-for-one up to the EU offered: each bonus point consumes one scrap
        // and adds five extra EU. Example: 512 EU in with 5,000 scrap gives bonus 512, total 512 +
        // 2,560 = 3,072 EU, and 4,488 scrap left.
        int bonus = Math.min((int) amount, this.scrap);
        this.scrap -= bonus;
        double total = amount + (5.0D * bonus);
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        double target = buffer.getEnergy() + total;

        // The capacity is raised before adding so the boosted total is never clipped;
        // shrinkPhysicalCapacity later keeps the capacity at no less than the stored energy.
        if (target > buffer.getCapacity()) {
            buffer.setCapacity(target);
        }

        buffer.addEnergy(total);
        this.m_6596_();
    }

    /**
     * Accepts energy from any side unless redstone disables the machine.
     *
     * @param emitter the source node
     * @param side receiving side
     * @return {@code true} when no redstone input is present
     */
    @Override
    protected boolean canAcceptEnergyFrom(EnergyNetBE emitter, Direction side) {
        return !this.hasRedstoneInput();
    }

    /**
     * Replaces the generic EU/tick sink capacity with the effective configured UU-Matter cost.
     */
    @Override
    protected double defineEnergyNodeAmount(EnergyNodeType type) {
        if (type == EnergyNodeType.SINK) {
            // Sink demand is the EU still missing for the next unit, and zero under redstone.
            // Example: cost 1,000,000 with 400,000 stored asks for 600,000.
            return this.hasRedstoneInput() ? 0.0D : Math.max(0.0D, this.configuredEnergyCapacity - this.getEnergy());
        }

        return super.defineEnergyNodeAmount(type);
    }

    /**
     * Adds external EU to the machine's internal progress buffer.
     *
     * @param amount offered EU
     * @param voltage normalized offered voltage
     * @return rejected EU
     */
    @Override
    protected double receiveEnergyFromEnergyNet(double amount, double voltage) {
        // Offers are fully returned when powered by redstone or once a whole unit's worth is
        // already stored.
        if (amount <= 0.0D || this.hasRedstoneInput() || this.getEnergy() >= this.configuredEnergyCapacity) {
            return amount;
        }

        // Once any demand remains, the whole offer is taken, even past the configured cost, and
        // nothing is reported as rejected.
        this.acceptAmplifiedEnergy(amount);
        return 0.0D;
    }

    /**
     * Returns the title displayed above the machine screen.
     *
     * @return menu name
     */
    @Override
    public Component m_5446_() {
        return Component.m_237115_("ic2.Matter.gui.name");
    }

    /**
     * Creates the server-authoritative menu.
     *
     * @param containerId generated menu id
     * @param playerInventory player inventory
     * @param player opening player
     * @return server menu
     */
    @Override
    @Nullable
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new MassFabMu(containerId, playerInventory, this);
    }

    /**
     * Restores the machine from NBT.
     *
     * @param tag saved tag
     */
    @Override
    public void m_142466_(CompoundTag tag) {
        // The cost is re-read from config, so a changed factor applies to saved machines.
        this.configuredEnergyCapacity = getConfiguredBaseEnergy();
        this.getEnergyComponent().getBuffer().setCapacity(Integer.MAX_VALUE);
        // The capacity is opened up before the saved state is read and shrunk back at the end,
        // once the stored energy and scrap are known.
        super.m_142466_(tag);

        // Each section is optional; a missing tag leaves the freshly constructed contents in
        // place.
        if (tag.m_128425_(INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            this.inventory.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
        }

        if (tag.m_128425_(UPGRADE_INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            this.upgradeSlot.deserializeNBT(tag.m_128469_(UPGRADE_INVENTORY_TAG));
        }

        if (tag.m_128425_(FLUID_TANK_TAG, Tag.TAG_COMPOUND)) {
            this.fluidTank.readFromNBT(tag.m_128469_(FLUID_TANK_TAG));
        }

        // Type 99 accepts any numeric tag type, so older saves storing scrap as another number
        // type still load.
        if (tag.m_128425_(SCRAP_TAG, Tag.TAG_ANY_NUMERIC)) {
            this.scrap = tag.m_128451_(SCRAP_TAG);
        }

        this.applyUpgradeTier();
        this.shrinkPhysicalCapacity();
    }

    /**
     * Saves all server state that must survive a chunk unload or world save.
     *
     * @param tag destination tag
     */
    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_(INVENTORY_TAG, this.inventory.serializeNBT());
        tag.m_128365_(UPGRADE_INVENTORY_TAG, this.upgradeSlot.serializeNBT());
        tag.m_128365_(FLUID_TANK_TAG, this.fluidTank.writeToNBT(new CompoundTag()));
        tag.m_128405_(SCRAP_TAG, this.scrap);
    }

    /**
     * Builds the synchronized state tag.
     *
     * @return state tag
     */
    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        // Only the machine state goes into this tag; inventory and tank are not synchronised
        // through it.
        tag.m_128405_(MACHINE_STATE_TAG, this.machineState);
        return tag;
    }

    /**
     * Applies the client state synchronization payload.
     *
     * @param tag received tag
     */
    @Override
    public void handleUpdateTag(CompoundTag tag) {
        int state = tag.m_128451_(MACHINE_STATE_TAG);
        this.machineState = state;
        Level level = this.m_58904_();

        // The callback fires only on the client side and only when one is installed.
        if (level != null && level.f_46443_ && clientEventHandler != null) {
            clientEventHandler.accept(this, state);
        }
    }

    /**
     * Handles the machine state block event on the client.
     *
     * @param id event id
     * @param type event value
     * @return {@code true} when handled
     */
    @Override
    public boolean m_7531_(int id, int type) {
        Level level = this.m_58904_();

        // Only the state event on the client is handled here; other ids go to the parent.
        if (id == EVENT_STATE && level != null && level.f_46443_) {
            this.machineState = type;

            if (clientEventHandler != null) {
                clientEventHandler.accept(this, type);
            }

            return true;
        }

        return super.m_7531_(id, type);
    }

    /**
     * Returns cached item, fluid, and input-energy capabilities.
     *
     * @param capability requested capability
     * @param side access side
     * @param <T> capability type
     * @return supported capability facade, or empty
     */
    @Override
    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        if (capability == ForgeCapabilities.ITEM_HANDLER) {
            return this.itemCapability.cast();
        }

        if (capability == ForgeCapabilities.FLUID_HANDLER) {
            return this.fluidCapability.cast();
        }

        if (capability == ForgeCapabilities.ENERGY) {
            return this.energyCapability.cast();
        }

        return super.getCapability(capability, side);
    }

    /**
     * Invalidates all capability futures when the block entity is removed.
     */
    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // Clearing the cached optionals tells holders of these capabilities that they are no
        // longer valid.
        this.itemCapability.invalidate();
        this.fluidCapability.invalidate();
        this.energyCapability.invalidate();
    }

    /**
     * Rebuilds capabilities when the block entity becomes valid again.
     */
    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // Invalidated optionals cannot be reused, so fresh ones are built on revival.
        this.itemCapability = LazyOptional.of(() -> this.automationInventory);
        this.fluidCapability = LazyOptional.of(() -> this.fluidTank);
        this.energyCapability = LazyOptional.of(() -> this.inputEnergyStorage);
    }

    /**
     * Ejects every stored item and upgrade.
     *
     * @param level world used for item spawning
     */
    public void dropInventory(Level level) {
        for (int slot = 0; slot < this.inventory.getSlots(); slot++) {
            ItemStack stack = this.inventory.getStackInSlot(slot);

            if (!stack.m_41619_()) {
                Containers.m_18992_(level, this.m_58899_().m_123341_(), this.m_58899_().m_123342_(), this.m_58899_().m_123343_(), stack);
                // Each slot is emptied after its drop, so a second call does not duplicate items.
                this.inventory.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }

        for (int slot = 0; slot < this.upgradeSlot.getSlots(); slot++) {
            ItemStack stack = this.upgradeSlot.getStackInSlot(slot);

            if (!stack.m_41619_()) {
                Containers.m_18992_(level, this.m_58899_().m_123341_(), this.m_58899_().m_123342_(), this.m_58899_().m_123343_(), stack);
                this.upgradeSlot.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }
    }

    /**
     * Returns the buffered EU.
     *
     * @return buffered EU
     */
    @Override
    public double getEnergy() {
        return this.getEnergyComponent().getBuffer().getEnergy();
    }

    /**
     * Consumes EU from the buffer and shrinks its capacity on success.
     *
     * @param amount EU requested
     * @return whether enough EU existed
     */
    @Override
    public boolean useEnergy(double amount) {
        // The capacity is shrunk only after a successful draw; a failed draw leaves the buffer
        // unchanged.
        boolean result = this.getEnergyComponent().getBuffer().useEnergy(amount);

        if (result) {
            this.shrinkPhysicalCapacity();
        }

        return result;
    }

    /**
     * Returns the upgrade properties this machine supports.
     */
    @Override
    public Set<UpgradableProperty> getUpgradableProperties() {
        return EnumSet.of(
                UpgradableProperty.RedstoneSensitive, UpgradableProperty.Transformer,
                UpgradableProperty.ItemConsuming, UpgradableProperty.ItemProducing,
                UpgradableProperty.FluidProducing
        );
    }

    /**
     * A static facing cannot be rotated with a wrench.
     */
    @Override
    public boolean wrenchCanSetFacing(Player player, int side) {
        return false;
    }

    /**
     * Returns the directional block-state facing.
     *
     * @return facing id
     */
    @Override
    public short getFacing() {
        BlockState state = this.m_58900_();
        // Falls back to north when the state has no facing property.
        Direction direction = state.m_61138_(MassFabBlock.FACING)
            ? state.m_61143_(MassFabBlock.FACING) : Direction.NORTH;
        return (short) direction.m_122411_();
    }

    /**
     * Sets the directional block-state facing.
     *
     * @param side new facing id
     */
    @Override
    public void setFacing(short side) {
        Direction direction = Direction.m_122376_(side);
        Level level = this.m_58904_();

        if (level == null) {
            return;
        }

        BlockState state = this.m_58900_();

        // The state is written only when the facing actually changes.
        if (state.m_61138_(MassFabBlock.FACING) && state.m_61143_(MassFabBlock.FACING) != direction) {
            level.m_7731_(this.m_58899_(), state.m_61124_(MassFabBlock.FACING, direction), Block.UPDATE_ALL);
            this.m_6596_();
        }
    }

    @Override
    public boolean wrenchCanRemove(Player player) {
        return true;
    }

    @Override
    public float getWrenchDropRate() {
        return 0.7F;
    }

    @Override
    public ItemStack getWrenchDrop(Player player) {
        return new ItemStack(IC2Registries.MASS_FABRICATOR_ITEM.get());
    }

    /**
     * Rounds a modified integer and clamps the result to {@code Integer.MAX_VALUE}.
     *
     * @param base unmodified value
     * @param extra additive contribution
     * @param multiplier multiplicative contribution
     * @return modified value
     */
    protected static int applyModifier(int base, int extra, double multiplier) {
        // Rounding happens before clamping, so results beyond the int range become
        // Integer.MAX_VALUE instead of wrapping.
        double result = Math.round(((double) base + extra) * multiplier);
        return result > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) result;
    }

    /** Three-slot inventory with input validation. */
    protected class MassFabricatorInventory extends ItemStackHandler {
        protected MassFabricatorInventory() {
            super(INVENTORY_SIZE);
        }

        /**
         * Enforces the two deliberate input slots.
         */
        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            // The output slot rejects all items here; generated outputs are placed with
            // setStackInSlot, which does not consult this check.
            return switch (slot) {
                case AMPLIFIER_SLOT -> getAmplification(stack) > 0;
                case CONTAINER_SLOT -> MassFabBE.this.canFillWithUuMatter(stack);
                default -> false;
            };
        }

        @Override
        protected void onContentsChanged(int slot) {
            MassFabBE.this.m_6596_();
        }
    }

    /**
     * Checks whether a stack can be filled with UU-Matter.
     *
     * @param stack candidate source item
     * @return {@code true} for an empty cell or any fluid container that accepts UU-Matter
     */
    protected boolean canFillWithUuMatter(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }

        // Empty cells are always allowed, even while the tank is below 1,000 mB.
        if (stack.m_150930_(IC2Registries.EMPTY_CELL.get())) {
            return true;
        }

        ItemStack single = stack.m_41777_();
        single.m_41764_(1);
        IFluidHandlerItem handler = FluidUtil.getFluidHandler(single).resolve().orElse(null);

        if (handler == null) {
            return false;
        }

        // Acceptance is tested by simulating an 8,000 mB offer, so any container taking at least 1
        // mB of UU-Matter is allowed.
        return handler.fill(
                new FluidStack(IC2Registries.UU_MATTER_SOURCE.get(), TANK_CAPACITY),
                IFluidHandler.FluidAction.SIMULATE
        ) > 0;
    }

    /** External item-capability view: only the output slot can be removed by automation. */
    protected class MachineItemHandler implements IItemHandler {
        @Override
        public int getSlots() {
            return INVENTORY_SIZE;
        }

        @Override
        @NotNull
        public ItemStack getStackInSlot(int slot) {
            return MassFabBE.this.inventory.getStackInSlot(slot);
        }

        /**
         * Rejects automated insertion into the output slot.
         */
        @Override
        @NotNull
        public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            // Automation cannot insert into the output slot; other slots still go through the
            // inventory's own validation.
            if (slot == OUTPUT_SLOT) {
                return stack;
            }

            return MassFabBE.this.inventory.insertItem(slot, stack, simulate);
        }

        /**
         * Permits extraction from the output slot only.
         */
        @Override
        @NotNull
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Extraction is limited to the output slot, so automation never removes scrap or
            // unfilled containers.
            if (slot != OUTPUT_SLOT) {
                return ItemStack.f_41583_;
            }

            return MassFabBE.this.inventory.extractItem(slot, amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            return MassFabBE.this.inventory.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return slot != OUTPUT_SLOT && MassFabBE.this.inventory.isItemValid(slot, stack);
        }
    }

    /** External energy view: injection is accepted, extraction is always rejected. */
    protected class MachineEnergyStorage implements IEnergyStorage {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            if (maxReceive <= 0 || MassFabBE.this.hasRedstoneInput()
                    || MassFabBE.this.getEnergy() >= MassFabBE.this.configuredEnergyCapacity) {
                return 0;
            }

            int transferLimit = EnergyTier.getForgeTransferLimit(MassFabBE.this.getEnergyComponent().getSinkTier());
            double demand = Math.max(0.0D, MassFabBE.this.configuredEnergyCapacity - MassFabBE.this.getEnergy());
            // Demand is floored to whole EU and clamped, so the cast cannot overflow.
            int wholeDemand = demand >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) Math.floor(demand);
            // The reported amount is the raw input only; the scrap bonus added by
            // acceptAmplifiedEnergy is not counted in it. Example: cost 1,000,000 with 999,999.5
            // stored floors the demand to 0, so nothing is accepted.
            int accepted = Math.min(maxReceive, Math.min(transferLimit, wholeDemand));

            if (accepted <= 0) {
                return 0;
            }

            // A simulated call reports the same amount but leaves the scrap buffer and energy
            // untouched.
            if (!simulate) {
                MassFabBE.this.acceptAmplifiedEnergy(accepted);
            }

            return accepted;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            return 0;
        }

        @Override
        public int getEnergyStored() {
            double energy = MassFabBE.this.getEnergy();
            // Stored energy is floored and clamped to the int range for the Forge view.
            return energy >= Integer.MAX_VALUE ? Integer.MAX_VALUE : Math.max(0, (int) Math.floor(energy));
        }

        @Override
        public int getMaxEnergyStored() {
            // Reports at least the stored energy, so stored never exceeds max while amplified
            // energy is held.
            return Math.max(MassFabBE.this.configuredEnergyCapacity, this.getEnergyStored());
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            // Matches the conditions under which receiveEnergy accepts anything.
            return !MassFabBE.this.hasRedstoneInput()
                    && MassFabBE.this.getEnergy() < MassFabBE.this.configuredEnergyCapacity;
        }
    }

    /** One candidate insertion produced by simulating a single-unit fill operation. */
    protected record ContainerFill(ItemStack output) {
    }
}

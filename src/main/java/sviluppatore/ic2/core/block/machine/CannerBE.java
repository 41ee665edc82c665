/*
 * Runs a four-mode canning machine. Each server tick, serverTick takes energy from the discharge
 * slot and asks getOutput whether the current mode has a feasible operation. While it does,
 * progress advances and energyConsume is charged. When progress reaches operationLength, operate
 * runs the mode's operation up to operationsPerTick times. Items use a four-slot inventory (fill
 * input, can input, discharge, output), and fluids use an input and an output tank; automation
 * reaches both only through restricted wrapper handlers. Upgrades feed setOverclockRates, which
 * must rerun whenever upgrades change or data loads.
 */
package sviluppatore.ic2.core.block.machine;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;
import net.minecraftforge.fluids.capability.templates.FluidTank;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.block.EnergyBE;
import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.block.invslot.InvSlotUpgrade;
import sviluppatore.ic2.core.energy.EnergyAccess;
import sviluppatore.ic2.core.energy.EnergyBuffer;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.Powered;
import sviluppatore.ic2.core.recipe.ICannerBottle;
import sviluppatore.ic2.core.recipe.ICannerEnrich;
import sviluppatore.ic2.core.recipe.Recipes;
import sviluppatore.ic2.core.upgrade.IUpgradableBlock;
import sviluppatore.ic2.core.upgrade.MachineUpgrade;
import sviluppatore.ic2.core.upgrade.UpgradableProperty;

/**
 * MenuProvider opens the CannerMu screen, IWrenchable covers wrench rotation and removal, and
 * IUpgradableBlock tells upgrade items which properties they may affect. Energy storage and the
 * sink tier come from the EnergyBE superclass.
 */
public class CannerBE extends EnergyBE implements MenuProvider, IWrenchable, IUpgradableBlock {
    /**
     * Indices into the internal inventory. MachineItemHandler renumbers them for automation, so
     * external slot numbers differ from these.
     */
    public static final int INPUT_SLOT = 0;
    public static final int CAN_INPUT_SLOT = 1;
    public static final int DISCHARGE_SLOT = 2;
    public static final int OUTPUT_SLOT = 3;
    public static final int INVENTORY_SIZE = 4;
    public static final int UPGRADE_SLOT_COUNT = 4;
    /**
     * Capacity in mB of each tank; MachineFluidHandler.getTankCapacity reports the same value for
     * both tanks.
     */
    public static final int TANK_CAPACITY = 8000;
    /**
     * Base values that setOverclockRates scales by the installed upgrades. The runtime fields, not
     * these constants, decide actual speed, drain and capacity.
     */
    public static final int DEFAULT_ENERGY_CONSUME = 4;
    public static final int DEFAULT_OPERATION_LENGTH = 200;
    public static final int DEFAULT_TIER = 1;
    public static final int DEFAULT_ENERGY_STORAGE = 800;
    /**
     * Event ids understood by applyNetworkEvent; any other id is ignored.
     */
    public static final int EVENT_SWITCH_MODE = 0;
    public static final int EVENT_SWITCH_TANKS = 1;

    private static final String INVENTORY_TAG = "inventory";
    private static final String UPGRADE_INVENTORY_TAG = "upgrade";
    private static final String PROGRESS_TAG = "progress";
    private static final String INPUT_TANK_TAG = "inputTank";
    private static final String OUTPUT_TANK_TAG = "outputTank";
    private static final String MODE_TAG = "mode";
    /**
     * Static, so it is shared by every canner; once set, bootstrapRecipes returns at once.
     */
    protected static boolean recipesBootstrapped = false;

    protected CannerInventory inventory = new CannerInventory();
    /**
     * The upgrade slot calls onUpgradeChanged on changes, so the derived rates are recomputed as
     * soon as an upgrade is added or removed.
     */
    protected InvSlotUpgrade upgradeSlot = new InvSlotUpgrade(this, UPGRADE_SLOT_COUNT, this::onUpgradeChanged);
    /**
     * Restricted view handed out through the item capability: it hides the discharge slot and only
     * allows insertion into the inputs and extraction from the output.
     */
    protected IItemHandler automationInventory = new MachineItemHandler();
    protected IFluidHandler fluidHandler;
    /**
     * Both tanks call m_6596_ on each content change, like the inventory does, so fluid changes
     * are saved without extra calls in the operation code.
     */
    protected FluidTank inputTank = new FluidTank(TANK_CAPACITY) {
        @Override
        protected void onContentsChanged() {
            CannerBE.this.m_6596_();
        }
    };
    protected FluidTank outputTank = new FluidTank(TANK_CAPACITY) {
        @Override
        protected void onContentsChanged() {
            CannerBE.this.m_6596_();
        }
    };

    /**
     * Created in the constructor and recreated in reviveCaps, because invalidateCaps leaves the
     * old instances unusable.
     */
    protected LazyOptional<IItemHandler> itemCapability;
    protected LazyOptional<IFluidHandler> fluidCapability;

    /**
     * Stored as a short and always read through & 0xFFFF, so it counts as unsigned from 0 to 65535
     * rather than going negative above 32767.
     */
    protected short progress;
    protected Mode mode = Mode.BottleSolid;
    protected int energyConsume;
    protected int operationLength;
    /**
     * Operations run each time progress completes. It is above 1 only when upgrades make one
     * operation shorter than a tick, as traced in setOverclockRates.
     */
    protected int operationsPerTick;
    /**
     * Capacity computed by setOverclockRates. dischargeItem may raise the buffer above it for a
     * while, and shrinkPhysicalCapacity pulls the buffer back to it.
     */
    protected int configuredEnergyCapacity;

    /**
     * Passes 800 storage and tier 1 to EnergyBE, then sets the energy component to input only. It
     * finally runs setOverclockRates, which is possible because the upgradeSlot field initializer
     * has already run, so upgrade-derived values replace the defaults before the first tick.
     */
    public CannerBE(BlockPos pos, BlockState state) {
        super((BlockEntityType<?>) IC2Registries.CANNER_BLOCK_ENTITY.get(), pos, state,
                DEFAULT_ENERGY_STORAGE, DEFAULT_TIER, 0);
        this.fluidHandler = new MachineFluidHandler();
        this.itemCapability = LazyOptional.of(() -> this.automationInventory);
        this.fluidCapability = LazyOptional.of(() -> this.fluidHandler);
        this.energyConsume = DEFAULT_ENERGY_CONSUME;
        this.operationLength = DEFAULT_OPERATION_LENGTH;
        this.operationsPerTick = 1;
        this.configuredEnergyCapacity = DEFAULT_ENERGY_STORAGE;
        this.getEnergyComponent().setAccess(EnergyAccess.INPUT);
        this.setOverclockRates();
    }

    /** Registers the canner recipes once. */
    public static synchronized void bootstrapRecipes() {
        // The synchronized method plus this flag make repeated or concurrent calls register each
        // recipe only once. The flag is set only after every recipe has been added.
        if (recipesBootstrapped) {
            return;
        }

        // Reactor rods: one FUEL_ROD plus one fuel item yields one rod. m_41721_(1) is applied to
        // the output stack before it is registered.
        ItemStack uraniumFuelRod = new ItemStack(IC2Registries.REACTOR_URANIUM_SIMPLE.get());
        uraniumFuelRod.m_41721_(1);
        Recipes.cannerBottle.addRecipe(
                Ingredient.m_43929_(IC2Registries.FUEL_ROD.get()),
                1,
                Ingredient.m_43929_(IC2Registries.URANIUM_FUEL.get()),
                1,
                uraniumFuelRod
        );

        ItemStack moxFuelRod = new ItemStack(IC2Registries.REACTOR_MOX_SIMPLE.get());
        moxFuelRod.m_41721_(1);
        Recipes.cannerBottle.addRecipe(
                Ingredient.m_43929_(IC2Registries.FUEL_ROD.get()),
                1,
                Ingredient.m_43929_(IC2Registries.MOX_FUEL.get()),
                1,
                moxFuelRod
        );

        // Tin cans filled with food items; the output count matches the consumed cans.
        addBottle(IC2Registries.TIN_CAN.get(), 1, Items.f_42620_, 1, 1);
        addBottle(IC2Registries.TIN_CAN.get(), 2, Items.f_42572_, 1, 2);
        addBottle(IC2Registries.TIN_CAN.get(), 2, Items.f_42575_, 1, 2);
        addBottle(IC2Registries.TIN_CAN.get(), 2, Items.f_42526_, 1, 2);
        addBottle(IC2Registries.TIN_CAN.get(), 2, Items.f_42581_, 1, 2);
        addBottle(IC2Registries.TIN_CAN.get(), 3, Items.f_42485_, 1, 3);
        addBottle(IC2Registries.TIN_CAN.get(), 3, Items.f_42579_, 1, 3);
        addBottle(IC2Registries.TIN_CAN.get(), 4, Items.f_42410_, 1, 4);
        addBottle(IC2Registries.TIN_CAN.get(), 4, Items.f_42619_, 1, 4);
        addBottle(IC2Registries.TIN_CAN.get(), 5, Items.f_42406_, 1, 5);
        addBottle(IC2Registries.TIN_CAN.get(), 5, Items.f_42530_, 1, 5);
        addBottle(IC2Registries.TIN_CAN.get(), 6, Items.f_42582_, 1, 6);
        addBottle(IC2Registries.TIN_CAN.get(), 6, Items.f_42674_, 1, 6);
        addBottle(IC2Registries.TIN_CAN.get(), 6, Items.f_42400_, 1, 6);
        addBottle(IC2Registries.TIN_CAN.get(), 6, Items.f_42687_, 1, 6);
        addBottle(IC2Registries.TIN_CAN.get(), 8, Items.f_42486_, 1, 8);
        addBottle(IC2Registries.TIN_CAN.get(), 8, Items.f_42580_, 1, 8);
        addBottle(IC2Registries.TIN_CAN.get(), 12, Items.f_42502_, 1, 12);
        // These last two entries need two fill items for a single can, so the output is still one
        // filled can.
        addBottle(IC2Registries.TIN_CAN.get(), 1, Items.f_42675_, 2, 1);
        addBottle(IC2Registries.TIN_CAN.get(), 1, Items.f_42583_, 2, 1);

        // Matching by the forge:dusts/lapis item tag lets any item in that tag serve as the
        // additive.
        TagKey<Item> lapisDust = TagKey.m_203882_(Registries.f_256913_,
                new ResourceLocation("forge", "dusts/lapis"));
        // Each enrich recipe is input fluid, additive ingredient with count, and output fluid. For
        // example, 1000 mB water plus 8 lapis dust gives 1000 mB coolant, while distilled water
        // needs only 1 dust for the same output.
        Recipes.cannerEnrich.addRecipe(
                new FluidStack(Fluids.f_76193_, 1000),
                Ingredient.m_43929_(IC2Registries.CF_POWDER.get()),
                1,
                new FluidStack(IC2Registries.CONSTRUCTION_FOAM_SOURCE.get(), 1000)
        );
        Recipes.cannerEnrich.addRecipe(
                new FluidStack(Fluids.f_76193_, 1000),
                Ingredient.m_204132_(lapisDust),
                8,
                new FluidStack(IC2Registries.COOLANT_SOURCE.get(), 1000)
        );
        Recipes.cannerEnrich.addRecipe(
                new FluidStack(IC2Registries.DISTILLED_WATER_SOURCE.get(), 1000),
                Ingredient.m_204132_(lapisDust),
                1,
                new FluidStack(IC2Registries.COOLANT_SOURCE.get(), 1000)
        );
        Recipes.cannerEnrich.addRecipe(
                new FluidStack(Fluids.f_76193_, 1000),
                Ingredient.m_43929_(IC2Registries.BIOCHAFF.get()),
                1,
                new FluidStack(IC2Registries.BIOMASS_SOURCE.get(), 1000)
        );
        // This recipe consumes 6000 mB for 1000 mB of output, so operateEnrich does nothing until
        // the input tank holds at least 6000 mB of the matching fluid.
        Recipes.cannerEnrich.addRecipe(
                new FluidStack(Fluids.f_76193_, 6000),
                Ingredient.m_43929_(Items.f_42398_),
                1,
                new FluidStack(IC2Registries.HOT_WATER_SOURCE.get(), 1000)
        );
        recipesBootstrapped = true;
    }

    /**
     * Registers a recipe turning containerAmount of one container item plus fillAmount of one fill
     * item into outputAmount FILLED_TIN_CAN.
     */
    protected static void addBottle(Item container, int containerAmount, Item fill, int fillAmount, int outputAmount) {
        Recipes.cannerBottle.addRecipe(
                Ingredient.m_43929_(container),
                containerAmount,
                Ingredient.m_43929_(fill),
                fillAmount,
                new ItemStack(IC2Registries.FILLED_TIN_CAN.get(), outputAmount)
        );
    }

    @Override
    public void onLoad() {
        super.onLoad();
        this.setOverclockRates();
    }

    public void serverTick() {
        // Discharging first lets energy taken from the discharge slot pay for this same tick's
        // progress.
        this.dischargeItem();

        ProcessOperation operation = this.getOutput();
        boolean active = false;
        boolean changed = false;
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        // Progress advances only when the full energyConsume is in the buffer. A tick with too
        // little energy leaves progress where it is instead of resetting it.
        if (operation != null && buffer.getEnergy() >= this.energyConsume) {
            active = true;
            this.progress++;
            this.useEnergy(this.energyConsume);
            changed = true;

            // With default rates an operation finishes after 200 ticks at 4 energy per tick, 800
            // energy in total.
            if ((this.progress & 0xFFFF) >= this.operationLength) {
                this.operate(operation);
                this.progress = 0;
            }
        } else if (operation == null && this.progress != 0) {
            this.progress = 0;
            changed = true;
        }

        // Every MachineUpgrade gets onTick each tick, whether or not the machine worked; a true
        // return only forces a save.
        for (int slot = 0; slot < this.upgradeSlot.getSlots(); slot++) {
            ItemStack stack = this.upgradeSlot.getStackInSlot(slot);
            if (!stack.m_41619_() && stack.m_41720_() instanceof MachineUpgrade upgrade && upgrade.onTick(stack, this)) {
                changed = true;
            }
        }

        // Returns the buffer to the configured capacity after any temporary raise made by
        // dischargeItem.
        this.shrinkPhysicalCapacity();
        // The ACTIVE block state follows whether energy was spent this tick.
        this.updateActiveState(active);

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

    public Mode getMode() {
        return this.mode;
    }

    /**
     * Unsigned view of the short counter, matching the comparison in serverTick.
     */
    public int getProgress() {
        return this.progress & 0xFFFF;
    }

    public int getOperationLength() {
        return this.operationLength;
    }

    public int getEnergyConsume() {
        return this.energyConsume;
    }

    public int getConfiguredEnergyCapacity() {
        return this.configuredEnergyCapacity;
    }

    /**
     * Mode events cycle BottleSolid, EmptyLiquid, BottleLiquid, EnrichLiquid and back to
     * BottleSolid. Tank swaps are refused while progress is nonzero, so a running operation does
     * not see its fluids exchanged.
     */
    public void applyNetworkEvent(int event) {
        if (event == EVENT_SWITCH_MODE) {
            this.mode = Mode.VALUES[(this.mode.ordinal() + 1) % Mode.VALUES.length];
            this.m_6596_();
        } else if (event == EVENT_SWITCH_TANKS && this.progress == 0) {
            // Both contents are copied before either setFluid call, so each tank receives the
            // other's previous fluid rather than its own.
            FluidStack input = this.inputTank.getFluid().copy();
            FluidStack output = this.outputTank.getFluid().copy();
            this.inputTank.setFluid(output);
            this.outputTank.setFluid(input);
            this.m_6596_();
        }
    }

    protected void operate(ProcessOperation operation) {
        // The loop stops early once operation turns null, so a batch never runs more operations
        // than the inputs and output space allow.
        for (int i = 0; i < this.operationsPerTick && operation != null; i++) {
            switch (operation.mode) {
                case BottleSolid -> this.operateBottleSolid(operation.bottleRecipe);
                case EmptyLiquid -> this.operateEmptyLiquid();
                case BottleLiquid -> this.operateBottleLiquid();
                case EnrichLiquid -> this.operateEnrich(operation.enrichRecipe);
            }
            // Re-evaluating after each step stops the batch when inputs run out. With
            // operationsPerTick 5 and only 3 cans, exactly 3 operations run.
            operation = this.getOutput();
        }
    }

    /**
     * getBottleSolidOutput already checked that the recipe output fits. This removes
     * containerAmount from the can slot and fillAmount from the fill slot, then passes a copy of
     * the output through the upgrades before storing it.
     */
    protected void operateBottleSolid(@Nullable ICannerBottle.Entry recipe) {
        if (recipe == null) {
            return;
        }

        this.inventory.extractItem(CAN_INPUT_SLOT, recipe.containerAmount(), false);
        this.inventory.extractItem(INPUT_SLOT, recipe.fillAmount(), false);

        List<ItemStack> processResult = new ArrayList<>();
        processResult.add(recipe.output().m_41777_());
        this.applyProcessUpgrades(processResult);
        this.addOutputs(processResult);
    }

    /**
     * The fill happens for real here. The output list stays empty when a single partly filled
     * container was left in the can slot.
     */
    protected void operateBottleLiquid() {
        ContainerOperation transfer = this.fillContainerFromInputTank(false);
        if (transfer == null) {
            return;
        }
        List<ItemStack> processResult = new ArrayList<>();
        if (!transfer.output.m_41619_()) {
            processResult.add(transfer.output.m_41777_());
        }
        this.applyProcessUpgrades(processResult);
        this.addOutputs(processResult);
    }

    /**
     * Mirror of operateBottleLiquid: drains the can-slot container into the output tank and stores
     * the emptied container, if one is produced.
     */
    protected void operateEmptyLiquid() {
        ContainerOperation transfer = this.drainContainerToOutputTank(false);
        if (transfer == null) {
            return;
        }
        List<ItemStack> processResult = new ArrayList<>();
        if (!transfer.output.m_41619_()) {
            processResult.add(transfer.output.m_41777_());
        }
        this.applyProcessUpgrades(processResult);
        this.addOutputs(processResult);
    }

    /**
     * Runs in a strict order: check the input fluid, simulate the output fill, drain the input,
     * take the additive, fill the output, then optionally fill a container. Each failure after
     * draining puts the drained fluid and taken additive back.
     */
    protected void operateEnrich(@Nullable ICannerEnrich.Entry recipe) {
        if (recipe == null) {
            return;
        }

        FluidStack input = this.inputTank.getFluid();
        if (input.isEmpty() || !input.isFluidEqual(recipe.fluid()) || input.getAmount() < recipe.fluid().getAmount()) {
            return;
        }

        // Simulating first means no fluid is drained when the output tank cannot take the whole
        // recipe output, for example when it holds a different fluid.
        if (this.outputTank.fill(recipe.output().copy(), IFluidHandler.FluidAction.SIMULATE) != recipe.output().getAmount()) {
            return;
        }

        FluidStack drained = this.inputTank.drain(recipe.fluid().getAmount(), IFluidHandler.FluidAction.EXECUTE);
        // A short drain is returned to the input tank before giving up, so the input tank ends as
        // it started.
        if (drained.getAmount() != recipe.fluid().getAmount()) {
            if (!drained.isEmpty()) {
                this.inputTank.fill(drained, IFluidHandler.FluidAction.EXECUTE);
            }
            return;
        }

        ItemStack additive = this.inventory.extractItem(INPUT_SLOT, recipe.additiveAmount(), false);
        // If fewer additive items were available than the recipe needs, both the fluid and any
        // partly taken items go back.
        if (additive.m_41613_() != recipe.additiveAmount()) {
            this.inputTank.fill(drained, IFluidHandler.FluidAction.EXECUTE);
            if (!additive.m_41619_()) {
                this.inventory.insertItem(INPUT_SLOT, additive, false);
            }
            return;
        }

        // Upgrades receive an empty list, so any item they add is what ends up in the output slot
        // for an enrich step.
        List<ItemStack> processResult = new ArrayList<>();
        this.applyProcessUpgrades(processResult);
        this.addOutputs(processResult);
        int filled = this.outputTank.fill(recipe.output().copy(), IFluidHandler.FluidAction.EXECUTE);
        // A short fill removes what was added to the output tank and returns the input fluid and
        // the additive.
        if (filled != recipe.output().getAmount()) {
            if (filled > 0) {
                FluidStack rollbackOutput = recipe.output().copy();
                rollbackOutput.setAmount(filled);
                this.outputTank.drain(rollbackOutput, IFluidHandler.FluidAction.EXECUTE);
            }
            this.inputTank.fill(drained, IFluidHandler.FluidAction.EXECUTE);
            this.inventory.insertItem(INPUT_SLOT, additive, false);
            return;
        }

        // After enriching, a container in the can slot is filled from the output tank. It goes
        // ahead only if the simulated result fits the output slot. A failure here leaves the
        // enrichment itself in place.
        ContainerOperation transfer = this.fillContainerFromOutputTank(true);
        if (transfer == null || (!transfer.output.m_41619_() && !this.canAddOutput(transfer.output))) {
            return;
        }

        transfer = this.fillContainerFromOutputTank(false);
        if (transfer != null && !transfer.output.m_41619_()) {
            this.addOutput(transfer.output);
        }
    }

    /**
     * Each MachineUpgrade in slot order may edit the list in place before it is stored in the
     * output slot.
     */
    protected void applyProcessUpgrades(List<ItemStack> processResult) {
        for (int slot = 0; slot < this.upgradeSlot.getSlots(); slot++) {
            ItemStack stack = this.upgradeSlot.getStackInSlot(slot);
            if (!stack.m_41619_() && stack.m_41720_() instanceof MachineUpgrade upgrade) {
                upgrade.onProcessEnd(stack, this, processResult);
            }
        }
    }

    @Nullable
    protected ProcessOperation getOutput() {
        return switch (this.mode) {
            case BottleSolid -> this.getBottleSolidOutput();
            case EmptyLiquid -> this.getEmptyLiquidOutput();
            case BottleLiquid -> this.getBottleLiquidOutput();
            case EnrichLiquid -> this.getEnrichOutput();
        };
    }

    @Nullable
    protected ProcessOperation getBottleSolidOutput() {
        ItemStack container = this.inventory.getStackInSlot(CAN_INPUT_SLOT);
        ItemStack fill = this.inventory.getStackInSlot(INPUT_SLOT);
        ICannerBottle.Entry recipe = Recipes.cannerBottle.getOutputFor(container, fill, false, false);
        if (recipe == null || !this.canAddOutput(recipe.output())) {
            return null;
        }
        return ProcessOperation.bottle(recipe);
    }

    @Nullable
    protected ProcessOperation getBottleLiquidOutput() {
        if (this.inventory.getStackInSlot(CAN_INPUT_SLOT).m_41619_()) {
            return null;
        }
        ContainerOperation transfer = this.fillContainerFromInputTank(true);
        if (transfer == null || !this.canAddOutput(transfer.output)) {
            return null;
        }
        return ProcessOperation.container(Mode.BottleLiquid);
    }

    @Nullable
    protected ProcessOperation getEmptyLiquidOutput() {
        if (this.inventory.getStackInSlot(CAN_INPUT_SLOT).m_41619_()) {
            return null;
        }
        ContainerOperation transfer = this.drainContainerToOutputTank(true);
        if (transfer == null || !this.canAddOutput(transfer.output)) {
            return null;
        }
        return ProcessOperation.container(Mode.EmptyLiquid);
    }

    @Nullable
    protected ProcessOperation getEnrichOutput() {
        ItemStack additive = this.inventory.getStackInSlot(INPUT_SLOT);
        if (additive.m_41619_()) {
            return null;
        }
        FluidStack fluid = this.inputTank.getFluid();
        ICannerEnrich.Entry recipe = Recipes.cannerEnrich.getOutputFor(fluid, additive, false, false);
        if (recipe == null) {
            return null;
        }

        int accepted = this.outputTank.fill(recipe.output().copy(), IFluidHandler.FluidAction.SIMULATE);
        if (accepted != recipe.output().getAmount()) {
            return null;
        }

        return ProcessOperation.enrich(recipe);
    }

    @Nullable
    protected ContainerOperation fillContainerFromInputTank(boolean simulate) {
        return this.fillContainerFromTank(this.inputTank, simulate);
    }

    @Nullable
    protected ContainerOperation fillContainerFromOutputTank(boolean simulate) {
        return this.fillContainerFromTank(this.outputTank, simulate);
    }

    @Nullable
    protected ContainerOperation fillContainerFromTank(FluidTank tank, boolean simulate) {
        ItemStack source = this.inventory.getStackInSlot(CAN_INPUT_SLOT);
        if (source.m_41619_() || tank.isEmpty()) {
            return null;
        }
        FluidStack available = tank.getFluid().copy();

        // Empty cells take fluid only in whole buckets and only for fluids that getFilledCell maps
        // to a cell item.
        if (source.m_150930_(IC2Registries.EMPTY_CELL.get())) {
            Item filledCell = this.getFilledCell(available.getFluid());
            // For example, 800 mB of water gives null, while 1000 mB or more gives one water cell,
            // drains 1000 mB and removes one empty cell.
            if (filledCell == null || available.getAmount() < FluidType.BUCKET_VOLUME) {
                return null;
            }
            if (!simulate) {
                FluidStack drained = tank.drain(FluidType.BUCKET_VOLUME, IFluidHandler.FluidAction.EXECUTE);
                if (drained.getAmount() != FluidType.BUCKET_VOLUME) {
                    return null;
                }
                this.inventory.extractItem(CAN_INPUT_SLOT, 1, false);
            }
            return new ContainerOperation(new ItemStack(filledCell), copyWithAmount(available, FluidType.BUCKET_VOLUME));
        }

        // The fluid handler works on a single-item copy, so filling it never touches the inventory.
        ItemStack single = source.m_41777_();
        single.m_41764_(1);
        Optional<IFluidHandlerItem> optionalHandler = FluidUtil.getFluidHandler(single).resolve();
        IFluidHandlerItem handler = optionalHandler.orElse(null);
        if (handler == null || handler.getTanks() <= 0) {
            return null;
        }

        FluidStack fluid = available.copy();
        // EXECUTE acts only on the single-item copy. The tank is drained by the accepted amount
        // later, and only when not simulating.
        int accepted = handler.fill(fluid, IFluidHandler.FluidAction.EXECUTE);
        if (accepted <= 0) {
            return null;
        }
        ItemStack resultContainer = handler.getContainer().m_41777_();
        FluidStack stored = handler.getFluidInTank(0);
        // A container counts as full only when tank 0 reports a positive capacity and holds at
        // least that much; a zero capacity never counts as full.
        boolean full = handler.getTankCapacity(0) > 0 && stored.getAmount() >= handler.getTankCapacity(0);
        // A partly filled container replaces the slot content, so that case is allowed only when
        // the slot holds exactly one item. Otherwise the rest of the stack would be lost.
        if (!full && source.m_41613_() > 1) {
            return null;
        }

        // A full container leaves the slot and becomes the output. A partial one stays in the can
        // slot with an empty output, so it keeps filling on later operations. For example, 500 mB
        // into a 1000 mB container leaves it half full in the slot.
        if (!simulate) {
            FluidStack drained = tank.drain(accepted, IFluidHandler.FluidAction.EXECUTE);
            if (drained.getAmount() != accepted) {
                return null;
            }
            if (full) {
                this.inventory.extractItem(CAN_INPUT_SLOT, 1, false);
            } else {
                this.inventory.setStackInSlot(CAN_INPUT_SLOT, resultContainer);
                resultContainer = ItemStack.f_41583_;
            }
        } else if (!full) {
            resultContainer = ItemStack.f_41583_;
        }

        return new ContainerOperation(resultContainer, copyWithAmount(available, accepted));
    }

    @Nullable
    protected ContainerOperation drainContainerToOutputTank(boolean simulate) {
        ItemStack source = this.inventory.getStackInSlot(CAN_INPUT_SLOT);
        if (source.m_41619_()) {
            return null;
        }

        ItemStack single = source.m_41777_();
        single.m_41764_(1);
        Optional<IFluidHandlerItem> optionalHandler = FluidUtil.getFluidHandler(single).resolve();
        IFluidHandlerItem handler = optionalHandler.orElse(null);
        if (handler == null || handler.getTanks() <= 0) {
            return null;
        }

        int space = this.outputTank.getSpace();
        if (space <= 0) {
            return null;
        }
        FluidStack drained = handler.drain(space, IFluidHandler.FluidAction.EXECUTE);
        if (drained.isEmpty()) {
            return null;
        }
        // A mismatch, such as a different fluid already stored, which makes fill report 0, rejects
        // the transfer before anything real moves.
        int accepted = this.outputTank.fill(drained, IFluidHandler.FluidAction.SIMULATE);
        if (accepted != drained.getAmount()) {
            return null;
        }

        ItemStack resultContainer = handler.getContainer().m_41777_();
        FluidStack remaining = handler.getFluidInTank(0);
        // An empty container leaves the can slot as output; a partly drained one replaces the slot
        // content and stays for further draining.
        boolean empty = remaining.isEmpty() || remaining.getAmount() <= 0;
        if (!empty && source.m_41613_() > 1) {
            return null;
        }

        if (!simulate) {
            int filled = this.outputTank.fill(drained, IFluidHandler.FluidAction.EXECUTE);
            if (filled != drained.getAmount()) {
                return null;
            }
            if (empty) {
                this.inventory.extractItem(CAN_INPUT_SLOT, 1, false);
            } else {
                this.inventory.setStackInSlot(CAN_INPUT_SLOT, resultContainer);
                resultContainer = ItemStack.f_41583_;
            }
        } else if (!empty) {
            resultContainer = ItemStack.f_41583_;
        }

        return new ContainerOperation(resultContainer, drained.copy());
    }

    @Nullable
    protected Item getFilledCell(Fluid fluid) {
        if (fluid.m_6212_(Fluids.f_76193_)) {
            return IC2Registries.WATER_CELL.get();
        }
        if (fluid.m_6212_(Fluids.f_76195_)) {
            return IC2Registries.LAVA_CELL.get();
        }
        if (fluid.m_6212_(IC2Registries.UU_MATTER_SOURCE.get())) {
            return IC2Registries.UU_MATTER_CELL.get();
        }
        if (fluid.m_6212_(IC2Registries.CONSTRUCTION_FOAM_SOURCE.get())) {
            return IC2Registries.CONSTRUCTION_FOAM_CELL.get();
        }
        if (fluid.m_6212_(IC2Registries.PAHOEHOE_LAVA_SOURCE.get())) {
            return IC2Registries.PAHOEHOE_LAVA_CELL.get();
        }
        if (fluid.m_6212_(IC2Registries.BIOMASS_SOURCE.get())) {
            return IC2Registries.BIOMASS_CELL.get();
        }
        if (fluid.m_6212_(IC2Registries.BIOGAS_SOURCE.get())) {
            return IC2Registries.BIOGAS_CELL.get();
        }
        if (fluid.m_6212_(IC2Registries.COOLANT_SOURCE.get())) {
            return IC2Registries.COOLANT_CELL.get();
        }
        if (fluid.m_6212_(IC2Registries.HOT_COOLANT_SOURCE.get())) {
            return IC2Registries.HOT_COOLANT_CELL.get();
        }
        if (fluid.m_6212_(IC2Registries.DISTILLED_WATER_SOURCE.get())) {
            return IC2Registries.DISTILLED_WATER_CELL.get();
        }
        if (fluid.m_6212_(IC2Registries.SUPERHEATED_STEAM_SOURCE.get())) {
            return IC2Registries.SUPERHEATED_STEAM_CELL.get();
        }
        if (fluid.m_6212_(IC2Registries.STEAM_SOURCE.get())) {
            return IC2Registries.STEAM_CELL.get();
        }
        return null;
    }

    /**
     * Copies the fluid type and sets the amount, so ContainerOperation reports exactly the mB
     * moved.
     */
    protected static FluidStack copyWithAmount(FluidStack stack, int amount) {
        FluidStack copy = stack.copy();
        copy.setAmount(amount);
        return copy;
    }

    /**
     * The limit is the smaller of the slot limit and the stack's maximum size. For example, 60
     * matching items plus 5 new ones gives 65, which exceeds 64, so the result is false. An empty
     * stack always fits.
     */
    protected boolean canAddOutput(ItemStack stack) {
        if (stack.m_41619_()) {
            return true;
        }

        ItemStack existing = this.inventory.getStackInSlot(OUTPUT_SLOT);
        int limit = Math.min(this.inventory.getSlotLimit(OUTPUT_SLOT), stack.m_41741_());
        if (existing.m_41619_()) {
            return stack.m_41613_() <= limit;
        }

        return ItemStack.m_150942_(existing, stack)
                && existing.m_41613_() + stack.m_41613_() <= Math.min(limit, existing.m_41741_());
    }

    protected void addOutputs(List<ItemStack> stacks) {
        for (ItemStack stack : stacks) {
            this.addOutput(stack);
        }
    }

    /**
     * Writes through setStackInSlot, which bypasses isItemValid, since the output slot rejects all
     * inserts. It adds at most the remaining room, and a non-matching existing stack leaves the
     * slot unchanged.
     */
    protected void addOutput(ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }

        ItemStack existing = this.inventory.getStackInSlot(OUTPUT_SLOT);
        int limit = Math.min(this.inventory.getSlotLimit(OUTPUT_SLOT), stack.m_41741_());
        if (existing.m_41619_()) {
            ItemStack inserted = stack.m_41777_();
            inserted.m_41764_(Math.min(stack.m_41613_(), limit));
            this.inventory.setStackInSlot(OUTPUT_SLOT, inserted);
            return;
        }

        if (!ItemStack.m_150942_(existing, stack)) {
            return;
        }

        int space = Math.min(limit, existing.m_41741_()) - existing.m_41613_();
        if (space <= 0) {
            return;
        }

        existing.m_41769_(Math.min(space, stack.m_41613_()));
        this.inventory.setStackInSlot(OUTPUT_SLOT, existing);
    }

    /**
     * Rates depend on the upgrade contents, so they are recomputed and the block entity is saved
     * on every change.
     */
    protected void onUpgradeChanged() {
        this.setOverclockRates();
        this.m_6596_();
    }

    /**
     * Derives all rates from the upgrade slot and rescales progress so the fraction already done
     * survives the change. It adjusts the buffer capacity and sink tier only when they differ,
     * refreshing the energy net on a tier change.
     */
    protected void setOverclockRates() {
        // Fraction of the current operation already done, saved before operationLength changes.
        double previousProgress = this.operationLength > 0 ? (double) (this.progress & 0xFFFF) / this.operationLength : 0.0D;
        // Ticks needed for 64 operations. With extraProcessTime 0 and processTimeMultiplier 1 this
        // is 200 × 64 = 12800.
        double stackOperationLength = ((double) DEFAULT_OPERATION_LENGTH + this.upgradeSlot.extraProcessTime)
                * 64.0D
                * this.upgradeSlot.processTimeMultiplier;
        // For 12800, 64 / 12800 rounds up to 1. With a multiplier of 0.001 the value is 12.8, and
        // 64 / 12.8 gives 5 operations per completion.
        this.operationsPerTick = (int) Math.min(Math.ceil(64.0D / stackOperationLength), Integer.MAX_VALUE);
        // Ticks per completion: 12800 × 1 / 64 = 200, or 12.8 × 5 / 64 = 1. A result below 1 is
        // raised to 1 below.
        this.operationLength = (int) Math.round(stackOperationLength * this.operationsPerTick / 64.0D);
        if (this.operationLength < 1) {
            this.operationLength = 1;
        }
        // For example, with a multiplier of 1.6 and no extra, applyModifier gives round(4 × 1.6) =
        // 6 energy per tick.
        this.energyConsume = applyModifier(DEFAULT_ENERGY_CONSUME, this.upgradeSlot.extraEnergyDemand, this.upgradeSlot.energyDemandMultiplier);
        int tier = applyModifier(DEFAULT_TIER, this.upgradeSlot.extraTier, 1.0D);
        // Capacity is room for a whole operation plus extras. With neutral upgrades it is 800 +
        // 200 × 4 = 1600. The saturated helpers keep the sum and product from overflowing.
        int capacity = applyModifier(
                DEFAULT_ENERGY_STORAGE,
                InvSlotUpgrade.saturatedAdd(
                        this.upgradeSlot.extraEnergyStorage,
                        InvSlotUpgrade.saturatedMultiply(this.operationLength, this.energyConsume)),
                this.upgradeSlot.energyStorageMultiplier
        );
        // Rescales progress: 100 of 200 becomes 50 of 100. The added 0.1 keeps floating-point
        // error from rounding an exact result down by one.
        this.progress = (short) (int) Math.floor(previousProgress * this.operationLength + 0.1D);
        // A negative capacity from the modifiers is clamped to 0.
        this.configuredEnergyCapacity = Math.max(0, capacity);
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        if (Double.compare(buffer.getCapacity(), this.configuredEnergyCapacity) != 0) {
            buffer.setCapacityPreservingEnergy(this.configuredEnergyCapacity);
        }
        if (this.getEnergyComponent().getSinkTier() != tier) {
            this.getEnergyComponent().setSinkTier(tier);
            this.refreshEnergyNet();
        }
    }

    /**
     * Undoes any capacity raise made by dischargeItem whenever the buffer capacity differs from
     * the configured value.
     */
    protected void shrinkPhysicalCapacity() {
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        if (Double.compare(buffer.getCapacity(), this.configuredEnergyCapacity) != 0) {
            buffer.setCapacityPreservingEnergy(this.configuredEnergyCapacity);
        }
    }

    /**
     * Refills the buffer from the discharge slot, first from an energy-capability item of allowed
     * tier, then from a consumable item. It returns whether energy was added.
     */
    protected boolean dischargeItem() {
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        // Demand is measured against the configured capacity, not the buffer's current capacity,
        // which may still be raised.
        double demanded = this.configuredEnergyCapacity - buffer.getEnergy();
        if (demanded < 1.0D) {
            return false;
        }

        ItemStack stack = this.inventory.getStackInSlot(DISCHARGE_SLOT);
        if (stack.m_41619_()) {
            return false;
        }

        int machineTier = this.getEnergyComponent().getSinkTier();
        // Items that are not Powered get the machine's own tier from getEnergyTier, so they always
        // pass this tier check.
        if (getEnergyTier(stack, machineTier) <= machineTier) {
            IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
            if (storage != null && storage.canExtract()) {
                // Demand is capped at Integer.MAX_VALUE before being requested as an int.
                int request = demanded >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) demanded;
                int extracted = storage.extractEnergy(request, false);
                if (extracted > 0) {
                    buffer.addEnergy(extracted);
                    return true;
                }
            }
        }

        int consumableEnergy = getConsumableEnergyValue(stack);
        if (consumableEnergy <= 0) {
            return false;
        }

        // For example, 1500 stored with 16000 from a consumable gives 17500. The capacity is
        // raised so the whole value fits, and shrinkPhysicalCapacity later pulls it back to the
        // configured value.
        double targetEnergy = buffer.getEnergy() + consumableEnergy;
        if (targetEnergy > buffer.getCapacity()) {
            buffer.setCapacity(targetEnergy);
        }

        // Only one item is consumed per call. The shrunk stack is written back through
        // setStackInSlot so the inventory's change hook runs.
        stack.m_41774_(1);
        if (stack.m_41619_()) {
            this.inventory.setStackInSlot(DISCHARGE_SLOT, ItemStack.f_41583_);
        } else {
            this.inventory.setStackInSlot(DISCHARGE_SLOT, stack);
        }
        buffer.addEnergy(consumableEnergy);
        return true;
    }

    /**
     * Fixed energy granted by each consumable item, and 0 for everything else. A positive value
     * also makes the item valid for the discharge slot.
     */
    protected static int getConsumableEnergyValue(ItemStack stack) {
        if (stack.m_150930_(IC2Registries.SINGLE_USE_BATTERY.get())) {
            return 1200;
        }
        if (stack.m_150930_(Items.f_42451_)) {
            return 800;
        }
        if (stack.m_150930_(IC2Registries.ENERGIUM_DUST.get())) {
            return 16_000;
        }
        return 0;
    }

    /**
     * Returns the fallback for items that are not Powered, so the callers' tier comparison passes
     * for them.
     */
    protected static int getEnergyTier(ItemStack stack, int fallbackTier) {
        if (stack.m_41720_() instanceof Powered item) {
            return item.getEnergyTier(stack);
        }
        return fallbackTier;
    }

    /**
     * Sets the block state only when it has ACTIVE and the value differs, which avoids a block
     * update on every tick.
     */
    protected void updateActiveState(boolean active) {
        Level level = this.m_58904_();
        if (level == null) {
            return;
        }
        BlockState state = this.m_58900_();
        if (state.m_61138_(CannerBlock.ACTIVE) && state.m_61143_(CannerBlock.ACTIVE) != active) {
            level.m_7731_(this.m_58899_(), state.m_61124_(CannerBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * NORTH is used when the block state lacks FACING.
     */
    protected Direction getFacingDirection() {
        BlockState state = this.m_58900_();
        return state.m_61138_(CannerBlock.FACING) ? state.m_61143_(CannerBlock.FACING) : Direction.NORTH;
    }

    /**
     * Spawns every non-empty stack from both inventories at the block position and clears each
     * slot after dropping it, so nothing can drop twice.
     */
    public void dropInventory(Level level) {
        for (int slot = 0; slot < this.inventory.getSlots(); slot++) {
            ItemStack stack = this.inventory.getStackInSlot(slot);
            if (!stack.m_41619_()) {
                Containers.m_18992_(level, this.m_58899_().m_123341_(), this.m_58899_().m_123342_(), this.m_58899_().m_123343_(), stack);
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

    @Override
    public Component m_5446_() {
        return Component.m_237115_("ic2.Canner.gui.name");
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new CannerMu(containerId, playerInventory, this);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        // Capacity is raised before the superclass reads the tag, so the capacity in effect during
        // that read is not the smaller configured one. setOverclockRates below restores the
        // configured capacity.
        this.getEnergyComponent().getBuffer().setCapacity(Integer.MAX_VALUE);
        super.m_142466_(tag);
        if (tag.m_128425_(INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            this.inventory.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
        }
        if (tag.m_128425_(UPGRADE_INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            this.upgradeSlot.deserializeNBT(tag.m_128469_(UPGRADE_INVENTORY_TAG));
        }
        if (tag.m_128425_(INPUT_TANK_TAG, Tag.TAG_COMPOUND)) {
            this.inputTank.readFromNBT(tag.m_128469_(INPUT_TANK_TAG));
        }
        if (tag.m_128425_(OUTPUT_TANK_TAG, Tag.TAG_COMPOUND)) {
            this.outputTank.readFromNBT(tag.m_128469_(OUTPUT_TANK_TAG));
        }
        // A missing tag reads as 0 and gives BottleSolid; an out-of-range ordinal also falls back
        // to BottleSolid.
        int ordinal = tag.m_128451_(MODE_TAG);
        this.mode = ordinal >= 0 && ordinal < Mode.VALUES.length ? Mode.VALUES[ordinal] : Mode.BottleSolid;
        // Progress is read after setOverclockRates because that method rescales the old progress;
        // loading it afterwards keeps the saved value unchanged.
        this.setOverclockRates();
        this.progress = tag.m_128448_(PROGRESS_TAG);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128376_(PROGRESS_TAG, this.progress);
        tag.m_128365_(INVENTORY_TAG, this.inventory.serializeNBT());
        tag.m_128365_(UPGRADE_INVENTORY_TAG, this.upgradeSlot.serializeNBT());
        tag.m_128365_(INPUT_TANK_TAG, this.inputTank.writeToNBT(new CompoundTag()));
        tag.m_128365_(OUTPUT_TANK_TAG, this.outputTank.writeToNBT(new CompoundTag()));
        tag.m_128405_(MODE_TAG, this.mode.ordinal());
    }

    @Override
    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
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
        this.itemCapability.invalidate();
        this.fluidCapability.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        this.itemCapability = LazyOptional.of(() -> this.automationInventory);
        this.fluidCapability = LazyOptional.of(() -> this.fluidHandler);
    }

    @Override
    public double getEnergy() {
        return this.getEnergyComponent().getBuffer().getEnergy();
    }

    @Override
    public boolean useEnergy(double amount) {
        boolean result = this.getEnergyComponent().getBuffer().useEnergy(amount);
        if (result) {
            this.shrinkPhysicalCapacity();
        }
        return result;
    }

    @Override
    public Set<UpgradableProperty> getUpgradableProperties() {
        return EnumSet.of(
                UpgradableProperty.Processing,
                UpgradableProperty.Transformer,
                UpgradableProperty.EnergyStorage,
                UpgradableProperty.ItemConsuming,
                UpgradableProperty.ItemProducing,
                UpgradableProperty.FluidConsuming,
                UpgradableProperty.FluidProducing
        );
    }

    @Override
    public boolean wrenchCanSetFacing(Player player, int side) {
        return false;
    }

    @Override
    public short getFacing() {
        return (short) this.getFacingDirection().m_122411_();
    }

    @Override
    public void setFacing(short side) {
        // Changes the state only if FACING exists and differs, using Block.UPDATE_ALL, and then
        // saves the block entity.
        Direction direction = Direction.m_122376_(side);
        Level level = this.m_58904_();
        if (level == null) {
            return;
        }
        BlockState state = this.m_58900_();
        if (state.m_61138_(CannerBlock.FACING) && state.m_61143_(CannerBlock.FACING) != direction) {
            level.m_7731_(this.m_58899_(), state.m_61124_(CannerBlock.FACING, direction), Block.UPDATE_ALL);
            this.m_6596_();
        }
    }

    @Override
    public boolean wrenchCanRemove(Player player) {
        return true;
    }

    @Override
    public float getWrenchDropRate() {
        return 0.85F;
    }

    @Override
    public ItemStack getWrenchDrop(Player player) {
        return new ItemStack(IC2Registries.CANNER_ITEM.get());
    }

    /**
     * Rounds (base + extra) × multiplier and caps it at Integer.MAX_VALUE. For example, base 4,
     * extra 0 and multiplier 1.6 give round(6.4) = 6.
     */
    protected static int applyModifier(int base, int extra, double multiplier) {
        double result = Math.round(((double) base + extra) * multiplier);
        return result > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) result;
    }

    /**
     * Declaration order fixes both the cycle order in applyNetworkEvent and the ordinal stored in
     * NBT.
     */
    public enum Mode {
        BottleSolid,
        EmptyLiquid,
        BottleLiquid,
        EnrichLiquid;

        /**
         * Cached once so index lookups do not call values() again.
         */
        public static final Mode[] VALUES = values();
    }

    /**
     * Operation chosen by getOutput and passed to operate. bottleRecipe is set only for
     * BottleSolid and enrichRecipe only for EnrichLiquid; both liquid container modes carry no
     * recipe.
     */
    protected static class ProcessOperation {
        protected Mode mode;
        @Nullable
        protected ICannerBottle.Entry bottleRecipe;
        @Nullable
        protected ICannerEnrich.Entry enrichRecipe;

        protected ProcessOperation(Mode mode, @Nullable ICannerBottle.Entry bottleRecipe,
                @Nullable ICannerEnrich.Entry enrichRecipe) {
            this.mode = mode;
            this.bottleRecipe = bottleRecipe;
            this.enrichRecipe = enrichRecipe;
        }

        protected static ProcessOperation bottle(ICannerBottle.Entry recipe) {
            return new ProcessOperation(Mode.BottleSolid, recipe, null);
        }

        protected static ProcessOperation enrich(ICannerEnrich.Entry recipe) {
            return new ProcessOperation(Mode.EnrichLiquid, null, recipe);
        }

        protected static ProcessOperation container(Mode mode) {
            return new ProcessOperation(mode, null, null);
        }
    }

    /**
     * output is the item bound for the output slot (empty when the container stays in the can
     * slot), and fluid is the stack actually moved.
     */
    protected record ContainerOperation(ItemStack output, FluidStack fluid) {}

    /**
     * Validity of the fill slot for the current mode. In the two liquid container modes it accepts
     * nothing. In enrich mode an empty input tank is passed as null fluid.
     */
    protected boolean acceptsProcessInput(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        return switch (this.mode) {
            case BottleSolid -> Recipes.cannerBottle.getOutputFor(null, stack, false, true) != null;
            case EmptyLiquid, BottleLiquid -> false;
            case EnrichLiquid -> Recipes.cannerEnrich.getOutputFor(this.inputTank.isEmpty() ? null : this.inputTank.getFluid(), stack, false, true) != null;
        };
    }

    /**
     * Validity of the can slot per mode. Enrich mode accepts containers that can be either filled
     * or drained, since enriching may fill a container from the output tank.
     */
    protected boolean acceptsCanInput(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        return switch (this.mode) {
            case BottleSolid -> Recipes.cannerBottle.getOutputFor(stack, null, false, true) != null;
            case EmptyLiquid -> canDrainContainer(stack);
            case BottleLiquid -> this.canFillContainer(stack);
            case EnrichLiquid -> this.canFillContainer(stack) || canDrainContainer(stack);
        };
    }

    /**
     * Empty cells are always accepted. Other containers must accept some of the input tank's
     * fluid, or, when that tank is empty, have room left in their first tank.
     */
    protected boolean canFillContainer(ItemStack stack) {
        if (stack.m_150930_(IC2Registries.EMPTY_CELL.get())) {
            return true;
        }
        ItemStack single = stack.m_41777_();
        single.m_41764_(1);
        IFluidHandlerItem handler = FluidUtil.getFluidHandler(single).resolve().orElse(null);
        if (handler == null || handler.getTanks() <= 0) {
            return false;
        }
        if (!this.inputTank.isEmpty()) {
            return handler.fill(this.inputTank.getFluid().copy(), IFluidHandler.FluidAction.SIMULATE) > 0;
        }
        return handler.getTankCapacity(0) > handler.getFluidInTank(0).getAmount();
    }

    /**
     * Simulates draining one copy of the item; true when it would yield any fluid.
     */
    protected static boolean canDrainContainer(ItemStack stack) {
        ItemStack single = stack.m_41777_();
        single.m_41764_(1);
        IFluidHandlerItem handler = FluidUtil.getFluidHandler(single).resolve().orElse(null);
        return handler != null && !handler.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE).isEmpty();
    }

    /**
     * Internal inventory. Validation routes each slot to the mode-aware checks, and each change
     * calls m_6596_ on the machine.
     */
    protected class CannerInventory extends ItemStackHandler {
        protected CannerInventory() {
            super(INVENTORY_SIZE);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            if (slot == INPUT_SLOT) {
                return CannerBE.this.acceptsProcessInput(stack);
            }
            if (slot == CAN_INPUT_SLOT) {
                return CannerBE.this.acceptsCanInput(stack);
            }
            // Consumables are always accepted. Other items must be within the sink tier and able
            // to give energy in a simulated extraction.
            if (slot == DISCHARGE_SLOT) {
                if (getConsumableEnergyValue(stack) > 0) {
                    return true;
                }
                int tier = CannerBE.this.getEnergyComponent().getSinkTier();
                if (getEnergyTier(stack, tier) > tier) {
                    return false;
                }
                IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
                return storage != null && storage.extractEnergy(Integer.MAX_VALUE, true) > 0;
            }
            // The output slot and any other index reject inserts; the machine fills the output
            // through setStackInSlot.
            return false;
        }

        @Override
        protected void onContentsChanged(int slot) {
            CannerBE.this.m_6596_();
        }
    }

    /**
     * Three-slot automation view: 0 is the fill input, 1 is the can input and 2 is the output. The
     * discharge slot cannot be reached.
     */
    protected class MachineItemHandler implements IItemHandler {
        private static final int EXTERNAL_INPUT_SLOT = 0;
        private static final int EXTERNAL_CAN_INPUT_SLOT = 1;
        private static final int EXTERNAL_OUTPUT_SLOT = 2;

        @Override
        public int getSlots() {
            return 3;
        }

        @Override
        @NotNull
        public ItemStack getStackInSlot(int slot) {
            return CannerBE.this.inventory.getStackInSlot(toInternalSlot(slot));
        }

        @Override
        @NotNull
        public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            if (slot == EXTERNAL_INPUT_SLOT) {
                return CannerBE.this.inventory.insertItem(INPUT_SLOT, stack, simulate);
            }
            if (slot == EXTERNAL_CAN_INPUT_SLOT) {
                return CannerBE.this.inventory.insertItem(CAN_INPUT_SLOT, stack, simulate);
            }
            // Output and unknown slots refuse insertion by returning the whole stack unchanged.
            return stack;
        }

        @Override
        @NotNull
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            if (slot == EXTERNAL_OUTPUT_SLOT) {
                return CannerBE.this.inventory.extractItem(toInternalSlot(slot), amount, simulate);
            }
            return ItemStack.f_41583_;
        }

        @Override
        public int getSlotLimit(int slot) {
            return CannerBE.this.inventory.getSlotLimit(toInternalSlot(slot));
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            if (slot == EXTERNAL_INPUT_SLOT) {
                return CannerBE.this.inventory.isItemValid(INPUT_SLOT, stack);
            }
            if (slot == EXTERNAL_CAN_INPUT_SLOT) {
                return CannerBE.this.inventory.isItemValid(CAN_INPUT_SLOT, stack);
            }
            return false;
        }

        /** Maps automation slots to inventory slots; the discharge slot is not exposed. */
        protected int toInternalSlot(int slot) {
            return switch (slot) {
                case EXTERNAL_INPUT_SLOT -> INPUT_SLOT;
                case EXTERNAL_CAN_INPUT_SLOT -> CAN_INPUT_SLOT;
                case EXTERNAL_OUTPUT_SLOT -> OUTPUT_SLOT;
                // Unknown external indices read as the fill slot.
                default -> INPUT_SLOT;
            };
        }
    }

    /**
     * Two-tank automation view: tank 0 is the input and tank 1 the output. Fills always go into
     * the input tank and drains always come from the output tank, whatever tank index is named.
     */
    protected class MachineFluidHandler implements IFluidHandler {
        @Override
        public int getTanks() {
            return 2;
        }

        @Override
        @NotNull
        public FluidStack getFluidInTank(int tank) {
            return switch (tank) {
                // Copies are returned, so callers cannot change a tank's contents through this
                // view.
                case 0 -> CannerBE.this.inputTank.getFluid().copy();
                case 1 -> CannerBE.this.outputTank.getFluid().copy();
                default -> FluidStack.EMPTY;
            };
        }

        @Override
        public int getTankCapacity(int tank) {
            return tank == 0 || tank == 1 ? TANK_CAPACITY : 0;
        }

        @Override
        public boolean isFluidValid(int tank, @NotNull FluidStack stack) {
            return tank == 0 && CannerBE.this.inputTank.isFluidValid(stack);
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            if (resource.isEmpty()) {
                return 0;
            }
            return CannerBE.this.inputTank.fill(resource, action);
        }

        @Override
        @NotNull
        public FluidStack drain(FluidStack resource, FluidAction action) {
            // A drain by resource must match the output tank's fluid; otherwise it returns empty
            // and takes nothing.
            if (resource.isEmpty() || CannerBE.this.outputTank.isEmpty()
                    || !resource.isFluidEqual(CannerBE.this.outputTank.getFluid())) {
                return FluidStack.EMPTY;
            }
            return CannerBE.this.outputTank.drain(resource, action);
        }

        @Override
        @NotNull
        public FluidStack drain(int maxDrain, FluidAction action) {
            return CannerBE.this.outputTank.drain(maxDrain, action);
        }
    }
}

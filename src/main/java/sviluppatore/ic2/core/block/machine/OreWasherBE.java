/*
 * Runs an ore washing machine as a block entity: it takes recipe input from one slot, water from
 * an internal 8000-unit tank filled from fluid containers or external fill calls, and energy from
 * a buffer fed through a discharge slot, and places results in three output slots. serverTick
 * drives each step: it discharges an item, asks getOutput whether a recipe can run now, spends
 * energyConsume per step of progress, and calls operate once progress reaches operationLength.
 * Installed upgrades feed setOverclockRates, which derives operationLength, operationsPerTick,
 * energyConsume, the sink tier and configuredEnergyCapacity. Automation reaches the inventory and
 * tank only through MachineItemHandler and MachineFluidHandler, which limit the usable slots and
 * directions. Inventory, upgrades, tank and progress go into NBT, and loading derives the rates
 * again before progress is restored.
 */
package sviluppatore.ic2.core.block.machine;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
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
import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.block.invslot.InvSlotUpgrade;
import sviluppatore.ic2.core.energy.EnergyAccess;
import sviluppatore.ic2.core.energy.EnergyBuffer;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.Powered;
import sviluppatore.ic2.core.recipe.OreWashRecipes;
import sviluppatore.ic2.core.upgrade.IUpgradableBlock;
import sviluppatore.ic2.core.upgrade.MachineUpgrade;
import sviluppatore.ic2.core.upgrade.UpgradableProperty;

/**
 * WashingInventory, MachineItemHandler and MachineFluidHandler are non-static inner classes, so
 * they read inventory, waterTank and the upgrade-derived fields of the enclosing instance
 * directly.
 */
public class OreWasherBE extends EnergyBE implements MenuProvider, IWrenchable, IUpgradableBlock {
    
    // Slot inventario.
    public static final int INPUT_SLOT = 0;
    /**
     * These are internal indexes into the seven-slot WashingInventory. MachineItemHandler
     * renumbers them for automation, and DISCHARGE_SLOT is the one index it does not expose.
     */
    public static final int DISCHARGE_SLOT = 1;
    public static final int OUTPUT_A_SLOT = 2;
    public static final int OUTPUT_B_SLOT = 3;
    public static final int OUTPUT_C_SLOT = 4;
    public static final int FLUID_INPUT_SLOT = 5;
    public static final int CELL_OUTPUT_SLOT = 6;
    public static final int INVENTORY_SIZE = 7;
    public static final int UPGRADE_SLOT_COUNT = 4;
    /**
     * MachineFluidHandler.getTankCapacity also reports this value. gainFluid never asks a
     * container for more than this capacity minus the current amount.
     */
    public static final int TANK_CAPACITY = 8000;
    
    // Costanti lavoro.
    public static final int DEFAULT_ENERGY_CONSUME = 16;
    /**
     * These are the base values before upgrades. setOverclockRates starts from them and replaces
     * the working fields with the upgraded results.
     */
    public static final int DEFAULT_OPERATION_LENGTH = 500;
    public static final int DEFAULT_TIER = 1;
    public static final int DEFAULT_ENERGY_STORAGE = 8000;
    
    // Chiavi persistenza NBT.
    private static final String INVENTORY_TAG = "inventory";
    private static final String UPGRADE_INVENTORY_TAG = "upgrade";
    private static final String PROGRESS_TAG = "progress";
    private static final String WATER_TANK_TAG = "waterTank";
    /**
     * findRecipeEntry consults only the recipe of the washing type whose id equals this value.
     * Other recipes of that type are skipped.
     */
    private static final ResourceLocation RECIPE_ID = new ResourceLocation("ic2", "ore_washer/recipes");
    
    // Slot macchina.
    private static final int[] OUTPUT_SLOTS = { OUTPUT_A_SLOT, OUTPUT_B_SLOT, OUTPUT_C_SLOT };
    
    
    /***** Campi *****/
    
    // Inventari.
    protected WashingInventory inventory;
    /**
     * Its onUpgradeChanged callback recomputes the rates, and its extra and multiplier fields are
     * the inputs that setOverclockRates reads.
     */
    protected InvSlotUpgrade upgradeSlot;
    /**
     * The constructor and reviveCaps wrap this single object in each LazyOptional they build, so
     * every capability holder sees the same slot mapping.
     */
    protected IItemHandler automationInventory;
    
    // Serbatoi fluidi.
    protected FluidTank waterTank;
    /**
     * This is wrapped the same way as automationInventory, so pipes see the fill-only view and
     * never the raw FluidTank.
     */
    protected IFluidHandler fluidHandler;
    
    // Capability Forge.
    protected LazyOptional<IItemHandler> itemCapability;
    protected LazyOptional<IFluidHandler> fluidCapability;
    
    // Configurazione e progresso.
    protected short progress;
    protected int energyConsume;
    protected int operationLength;
    /**
     * This is how many recipe runs operate may chain in one completion. setOverclockRates raises
     * it above 1 only when the scaled time per run falls below one step.
     */
    protected int operationsPerTick;
    /**
     * This is the buffer capacity the upgrades call for, clamped at 0. The buffer can exceed it
     * while dischargeItem absorbs a consumable, until shrinkPhysicalCapacity applies it again.
     */
    protected int configuredEnergyCapacity;
    
    
    /***** Costruttore *****/
    
    public OreWasherBE(BlockPos pos, BlockState state) {
        // The energy buffer starts at DEFAULT_ENERGY_STORAGE and DEFAULT_TIER. setOverclockRates
        // at the end of the constructor replaces both when the upgraded values differ.
        super(IC2Registries.ORE_WASHING_PLANT_BLOCK_ENTITY.get(), pos, state,
                DEFAULT_ENERGY_STORAGE, DEFAULT_TIER, 0);
        // Inizializza inventari e upgrade.
        inventory = new WashingInventory();
        // onUpgradeChanged is passed as the change callback, so the rates are recomputed and
        // progress rescaled whenever InvSlotUpgrade invokes it.
        upgradeSlot = new InvSlotUpgrade(this, UPGRADE_SLOT_COUNT, this::onUpgradeChanged);
        
        // Crea automation wrapper.
        automationInventory = new MachineItemHandler();
        
        // Inizializza serbatoio acqua.
        waterTank = new FluidTank(TANK_CAPACITY,
                stack -> stack.getFluid().m_6212_(Fluids.f_76193_)) {
            // The tank validator admits only fluids passing m_6212_ against Fluids.f_76193_. Each
            // content change calls m_6596_ on the block entity, just as inventory changes do.
            protected void onContentsChanged() {
                OreWasherBE.this.m_6596_();
            }
        };
        fluidHandler = new MachineFluidHandler();
        
        // Prepara le capability.
        itemCapability = LazyOptional.of(() -> automationInventory);
        fluidCapability = LazyOptional.of(() -> fluidHandler);
        // setOverclockRates scales from these defaults. With progress 0 and operationLength 500
        // its preserved ratio is 0, so a new machine starts with no progress.
        progress = 0;
        energyConsume = DEFAULT_ENERGY_CONSUME;
        operationLength = DEFAULT_OPERATION_LENGTH;
        operationsPerTick = 1;
        configuredEnergyCapacity = DEFAULT_ENERGY_STORAGE;
        
        // The component is set to EnergyAccess.INPUT before setOverclockRates configures its tier
        // and capacity below.
        getEnergyComponent().setAccess(EnergyAccess.INPUT);
        // This call needs upgradeSlot and the fields above to be in place already, because it
        // reads the upgrade modifiers and the current progress ratio.
        setOverclockRates();
    }
    
    
    /***** Cicli vita *****/
    
    // Ricalcola i dati dell'upgrade al rientro in mondo.
    @Override
    public void onLoad() {
        super.onLoad();
        // Tier and capacity are not saved as rates. They are derived again from the upgrades here,
        // and a changed tier also calls refreshEnergyNet.
        setOverclockRates();
    }
    
    // Esegue la logica server-side della lavatrice.
    public void serverTick() {
        // Scarica l'energia dallo slot batteria.
        boolean changed = dischargeItem();
        // getOutput is evaluated afresh on each call, so a missing input, too little water or full
        // outputs stop processing on this same step.
        ProcessOperation output = getOutput();
        boolean active = false;
        
        EnergyBuffer buffer = getEnergyComponent().getBuffer();
        // Progress advances only when a full energyConsume is in the buffer. With too little
        // energy progress is kept rather than reset, so the machine pauses instead of losing work.
        if (output != null && buffer.getEnergy() >= energyConsume) {
            active = true;
            progress++;
            useEnergy(energyConsume);
            changed = true;
            // The 0xFFFF mask reads the short progress as unsigned. With the defaults, operate
            // runs on the 500th funded step and progress then returns to 0.
            if ((progress & 0xFFFF) >= operationLength) {
                operate(output);
                progress = 0;
            }
        } else if (output == null && progress != 0) {
            // Losing the recipe (empty input, no matching entry, too little water or no room)
            // discards partial progress, and changed is set so the reset is saved.
            progress = 0;
            changed = true;
        }
        
        // Consente agli upgrade di modificare lo stato della lavatrice.
        for (int slot = 0; slot < upgradeSlot.getSlots(); slot++) {
            // Each upgrade's onTick may alter the machine through this reference. Its return value
            // decides only whether m_6596_ is called at the end.
            ItemStack stack = upgradeSlot.getStackInSlot(slot);
            if (!stack.m_41619_() && stack.m_41720_() instanceof MachineUpgrade upgrade
                    && upgrade.onTick(stack, this)) {
                changed = true;
            }
        }
        
        // Riempie il serbatoio acqua dallo slot contenitori.
        if (waterTank.getFluidAmount() < waterTank.getCapacity() && gainFluid()) {
            changed = true;
        }
        // This runs after discharge and energy use, so a capacity raised for a consumable in this
        // step is set back to configuredEnergyCapacity before the step ends. updateActiveState
        // then mirrors whether energy was spent.
        shrinkPhysicalCapacity();
        updateActiveState(active);
        if (changed) {
            m_6596_();
        }
    }
    
    
    /***** Operazioni *****/
    
    // Restituisce l'inventario macchina.
    public ItemStackHandler getInventory() {
        return inventory;
    }
    
    // Restituisce lo slot upgrade.
    public InvSlotUpgrade getUpgradeSlot() {
        return upgradeSlot;
    }

    // Restituisce il progresso corrente.
    public int getProgress() {
        // progress is stored as a short, so the mask returns 0 to 65535 instead of a negative
        // number for values above 32767.
        return progress & 0xFFFF;
    }

    // Restituisce la durata della lavorazione.
    public int getOperationLength() {
        return operationLength;
    }

    // Restituisce il consumo energetico per tick.
    public int getEnergyConsume() {
        return energyConsume;
    }

    // Restituisce la capacità energetica configurata dagli upgrade.
    public int getConfiguredEnergyCapacity() {
        return configuredEnergyCapacity;
    }

    // Restituisce l'acqua disponibile.
    public int getWaterAmount() {
        return waterTank.getFluidAmount();
    }
    
    // Esegue una lavorazione completa e gli eventuali extra-operation dei boost.
    protected void operate(ProcessOperation output) {
        // Runs up to operationsPerTick recipe cycles in one completion. The first cycle uses the
        // operation serverTick already validated, and each later cycle calls getOutput again
        // because input, water and output space have just changed.
        int operation = 0;
        ProcessOperation current = output;
        while (operation < operationsPerTick && current != null) {
            // Consente agli upgrade di alterare l'output.
            List<ItemStack> processResult = copyStacks(current.results);
            for (int slot = 0; slot < upgradeSlot.getSlots(); slot++) {
                ItemStack stack = upgradeSlot.getStackInSlot(slot);
                if (!stack.m_41619_()
                        && stack.m_41720_() instanceof MachineUpgrade upgrade) {
                    upgrade.onProcessEnd(stack, this, processResult);
                }
            }
            // Each cycle removes inputCount items, drains waterAmount, and only then adds the
            // upgrade-adjusted results. The fit check in getOutput was made on the unadjusted
            // results.
            inventory.extractItem(INPUT_SLOT, current.inputCount, false);
            waterTank.drain(current.waterAmount, IFluidHandler.FluidAction.EXECUTE);
            addOutputs(processResult);
            
            // Calcola eventuali ripetizioni di overclock.
            current = getOutput();
            operation++;
        }
    }
    
    // Restituisce l'operazione attualmente eseguibile.
    @Nullable
    protected ProcessOperation getOutput() {
        // Returns null when the input fails m_41619_, no recipe entry matches, the tank holds less
        // than the entry's water amount, or the results would not all fit in the output slots.
        ItemStack input = inventory.getStackInSlot(INPUT_SLOT);
        if (input.m_41619_()) {
            return null;
        }
        OreWashRecipes.Entry entry = findRecipeEntry(input);
        if (entry == null || waterTank.getFluidAmount() < entry.getWaterAmount()) {
            return null;
        }
        
        // Copia gli output per evitare modifiche esterne.
        List<ItemStack> results = copyStacks(entry.getResults());
        if (!canAddOutputs(results)) {
            return null;
        }
        return new ProcessOperation(results, entry.getInputCount(), entry.getWaterAmount());
    }
    
    // Cerca una ricetta tramite il gestore ricette del mondo.
    @Nullable
    protected OreWashRecipes.Entry findRecipeEntry(ItemStack stack) {
        // Returns null without a level, for stacks failing m_41619_, when no recipe carries
        // RECIPE_ID, or when that recipe's findEntry finds nothing. The first recipe with a
        // matching id ends the search.
        Level level = m_58904_();
        if (level == null || stack.m_41619_()) {
            return null;
        }
        List<OreWashRecipes> recipes = (List<OreWashRecipes>) level.m_7465_()
                .m_44013_((RecipeType) IC2Registries.ORE_WASHING_RECIPE_SET_TYPE.get());
        for (OreWashRecipes recipe : recipes) {
            if (RECIPE_ID.equals(recipe.m_6423_())) {
                return recipe.findEntry(stack);
            }
        }
        return null;
    }
    
    // Controlla se l'input è accettato dalla ricetta canonica unica.
    protected boolean acceptsRecipeInput(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        // Ignora la quantità dello stack nel controllo della ricetta.
        ItemStack testStack = stack.m_41777_();
        // The count is raised on a m_41777_ result, so the caller's stack keeps its own count
        // during the lookup.
        testStack.m_41764_(Integer.MAX_VALUE);
        return findRecipeEntry(testStack) != null;
    }
    
    // Controlla se tutti gli output entrano negli slot A/B/C.
    protected boolean canAddOutputs(List<ItemStack> results) {
        // Works on m_41777_ results of the three output stacks and adds results one after another,
        // so two results competing for the same empty slot are both counted. Example: if only slot
        // C is empty and two unmatched results arrive, the first takes C and the second makes this
        // return false.
        ItemStack[] simulated = new ItemStack[OUTPUT_SLOTS.length];
        for (int i = 0; i < OUTPUT_SLOTS.length; i++) {
            simulated[i] = inventory.getStackInSlot(OUTPUT_SLOTS[i]).m_41777_();
        }
        for (ItemStack result : results) {
            if (!simulateAdd(simulated, result)) {
                return false;
            }
        }
        return true;
    }
    
    // Simula l'inserimento su una copia temporanea degli slot output.
    protected boolean simulateAdd(ItemStack[] slots, ItemStack source) {
        // Mirrors addOutput on the array built by canAddOutputs: it first tops up matching
        // entries, then fills empty entries in slot order, and reports whether nothing is left.
        // Growing entries in place changes only that array.
        if (source.m_41619_()) {
            return true;
        }
        int remaining = source.m_41613_();
        for (int i = 0; i < slots.length && remaining > 0; i++) {
            ItemStack existing = slots[i];
            if (existing.m_41619_() || !ItemStack.m_150942_(existing, source)) {
                continue;
            }
            // Estende gli item impilabili fino ai limiti di slot e stack.
            int limit = Math.min(inventory.getSlotLimit(OUTPUT_SLOTS[i]), existing.m_41741_());
            // Example: 10 items against a matching stack of 60 with limit 64 moves 4 and leaves 6
            // for the empty-slot pass. A stack already at or above its limit gives max(0, …) = 0
            // and moves nothing.
            int moved = Math.min(remaining, Math.max(0, limit - existing.m_41613_()));
            if (moved > 0) {
                existing.m_41769_(moved);
                remaining -= moved;
            }
        }
        // Each empty entry holds at most min(slot limit, source max stack). With 70 of an item
        // whose max is 64 and two empty slots, the first gets 64 and the second gets 6.
        for (int i = 0; i < slots.length && remaining > 0; i++) {
            if (!slots[i].m_41619_()) {
                continue;
            }
            // Posiziona il residuo nel primo slot libero disponibile.
            int limit = Math.min(inventory.getSlotLimit(OUTPUT_SLOTS[i]), source.m_41741_());
            int moved = Math.min(remaining, limit);
            ItemStack inserted = source.m_41777_();
            inserted.m_41764_(moved);
            slots[i] = inserted;
            remaining -= moved;
        }
        return remaining == 0;
    }
    
    // Inserisce tutti gli output negli slot automatizzabili.
    protected void addOutputs(List<ItemStack> results) {
        for (ItemStack result : results) {
            addOutput(result);
        }
    }
    
    // Dà precedenza agli stack simili, poi ai primi slot vuoti.
    protected void addOutput(ItemStack source) {
        if (source.m_41619_()) {
            return;
        }
        // Uses the same two passes as simulateAdd, but on the real inventory. Any amount that
        // still does not fit is not placed anywhere, so callers rely on getOutput having run
        // canAddOutputs first.
        int remaining = source.m_41613_();
        for (int slot : OUTPUT_SLOTS) {
            if (remaining <= 0) {
                return;
            }
            ItemStack existing = inventory.getStackInSlot(slot);
            if (existing.m_41619_() || !ItemStack.m_150942_(existing, source)) {
                continue;
            }
            // Estende gli item impilabili fino ai limiti di slot e stack.
            int limit = Math.min(inventory.getSlotLimit(slot), existing.m_41741_());
            int moved = Math.min(remaining, Math.max(0, limit - existing.m_41613_()));
            if (moved > 0) {
                // The stack is copied, grown and written back with setStackInSlot rather than
                // changed in place, so WashingInventory.onContentsChanged runs for the slot.
                ItemStack updated = existing.m_41777_();
                updated.m_41769_(moved);
                inventory.setStackInSlot(slot, updated);
                remaining -= moved;
            }
        }
        for (int slot : OUTPUT_SLOTS) {
            if (remaining <= 0) {
                return;
            }
            if (!inventory.getStackInSlot(slot).m_41619_()) {
                continue;
            }
            // Posiziona il residuo nel primo slot libero disponibile.
            int limit = Math.min(inventory.getSlotLimit(slot), source.m_41741_());
            int moved = Math.min(remaining, limit);
            ItemStack inserted = source.m_41777_();
            inserted.m_41764_(moved);
            inventory.setStackInSlot(slot, inserted);
            remaining -= moved;
        }
    }
    
    // Copia gli stack per le manipolazioni degli upgrade.
    protected static List<ItemStack> copyStacks(List<ItemStack> source) {
        // Builds a new list of the same size, so upgrades can add or remove elements without
        // touching the recipe entry's own list.
        List<ItemStack> copy = new ArrayList<>(source.size());
        for (ItemStack stack : source) {
            copy.add(stack.m_41777_());
        }
        return copy;
    }
    
    // Deposita acqua dallo slot contenitori nel serbatoio interno.
    protected boolean gainFluid() {
        // Moves water from one container in FLUID_INPUT_SLOT into the tank and returns true only
        // when water was added. The handler works on a one-item copy, so the real slot changes
        // only through the explicit writes below.
        ItemStack source = inventory.getStackInSlot(FLUID_INPUT_SLOT);
        if (source.m_41619_()) {
            return false;
        }
        int freeSpace = waterTank.getCapacity() - waterTank.getFluidAmount();
        if (freeSpace <= 0) {
            return false;
        }

        ItemStack single = source.m_41777_();
        single.m_41764_(1);
        IFluidHandlerItem handler = FluidUtil.getFluidHandler(single).resolve().orElse(null);
        if (handler == null) {
            return false;
        }
        // Simula il prelievo per verificare l'acqua disponibile.
        FluidStack available = handler.drain(freeSpace, IFluidHandler.FluidAction.SIMULATE);
        // The simulated drain asks for no more than the tank's free space. A container that gives
        // nothing for that request stays in the slot until more room is free.
        if (available.isEmpty() || !available.getFluid().m_6212_(Fluids.f_76193_)) {
            return false;
        }
        // The tank may accept less than the container offers. Only the accepted amount is then
        // drained for real, from the copy.
        int accepted = waterTank.fill(available, IFluidHandler.FluidAction.SIMULATE);
        if (accepted <= 0) {
            return false;
        }

        // Riesegue il prelievo dopo aver confermato lo spazio nel serbatoio.
        FluidStack drained = handler.drain(accepted, IFluidHandler.FluidAction.EXECUTE);
        // The real drain must return exactly the accepted amount of water. Otherwise nothing is
        // written, the copy is discarded, and slot and tank stay unchanged.
        if (drained.isEmpty() || drained.getAmount() != accepted
                || !drained.getFluid().m_6212_(Fluids.f_76193_)) {
            return false;
        }
        // A further simulated drain of everything left in the copy decides whether the container
        // is now empty of fluid.
        ItemStack resultContainer = handler.getContainer().m_41777_();
        FluidStack remainingFluid = handler.drain(Integer.MAX_VALUE,
                IFluidHandler.FluidAction.SIMULATE);
        boolean fullyDrained = remainingFluid.isEmpty();
        // A fully drained container leaves the input slot and goes to CELL_OUTPUT_SLOT. If that
        // slot cannot take it, the method returns before the tank is filled, so no water is gained
        // without a place for the container.
        if (fullyDrained) {
            if (!canAddCellOutput(resultContainer)) {
                return false;
            }
            waterTank.fill(drained, IFluidHandler.FluidAction.EXECUTE);
            inventory.extractItem(FLUID_INPUT_SLOT, 1, false);
            addCellOutput(resultContainer);
            return true;
        }
        // Un contenitore svuotato solo in parte resta nello slot, solo se singolo.
        if (source.m_41613_() != 1) {
            return false;
        }
        // A partly drained container replaces the whole slot content. With several items in the
        // slot the single drained copy would stand for all of them, which is why counts other than
        // 1 were refused above.
        waterTank.fill(drained, IFluidHandler.FluidAction.EXECUTE);
        inventory.setStackInSlot(FLUID_INPUT_SLOT, resultContainer);
        return true;
    }
    
    // Controlla se l'item è un contenitore di acqua valido.
    protected boolean acceptsFluidContainer(ItemStack stack) {
        // WashingInventory uses this for FLUID_INPUT_SLOT: an item is accepted only if one unit of
        // it has a fluid handler that can give some water.
        if (stack.m_41619_()) {
            return false;
        }
        ItemStack single = stack.m_41777_();
        single.m_41764_(1);
        IFluidHandlerItem handler = FluidUtil.getFluidHandler(single).resolve().orElse(null);
        if (handler == null) {
            return false;
        }
        FluidStack available = handler.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE);
        return !available.isEmpty() && available.getFluid().m_6212_(Fluids.f_76193_);
    }
    
    // Verifica se il contenitore svuotato entra nello slot celle.
    protected boolean canAddCellOutput(ItemStack stack) {
        // Returns true for stacks failing m_41619_. An empty cell slot takes up to min(slot limit,
        // max stack); an occupied one needs m_150942_ to match and the sum to stay within the
        // limit. Example: 15 held plus 1 fits a limit of 16, but 16 plus 1 does not.
        if (stack.m_41619_()) {
            return true;
        }
        ItemStack existing = inventory.getStackInSlot(CELL_OUTPUT_SLOT);
        if (existing.m_41619_()) {
            // Rispetta il limite reale di slot e stack.
            return stack.m_41613_() <= Math.min(inventory.getSlotLimit(CELL_OUTPUT_SLOT),
                    stack.m_41741_());
        }
        if (!ItemStack.m_150942_(existing, stack)) {
            return false;
        }
        int limit = Math.min(inventory.getSlotLimit(CELL_OUTPUT_SLOT), existing.m_41741_());
        return existing.m_41613_() + stack.m_41613_() <= limit;
    }
    
    // Aggiunge il contenitore svuotato allo slot celle.
    protected void addCellOutput(ItemStack stack) {
        // gainFluid calls this only after canAddCellOutput approved the same stack, so the merge
        // below does not check limits again.
        if (stack.m_41619_()) {
            return;
        }
        ItemStack existing = inventory.getStackInSlot(CELL_OUTPUT_SLOT);
        if (existing.m_41619_()) {
            inventory.setStackInSlot(CELL_OUTPUT_SLOT, stack.m_41777_());
            return;
        }

        // The existing stack is grown on a copy and written back, as in addOutput, so
        // onContentsChanged fires.
        ItemStack merged = existing.m_41777_();
        merged.m_41769_(stack.m_41613_());
        inventory.setStackInSlot(CELL_OUTPUT_SLOT, merged);
    }
    
    
    /***** Upgrade *****/
    
    // Gestisce l'aggiornamento dell'upgrade.
    protected void onUpgradeChanged() {
        // m_6596_ follows the recompute, so the rescaled progress and the new capacity are saved.
        setOverclockRates();
        m_6596_();
    }
    
    // Calcola durata, operazioni per ciclo, consumo, tier e capacità dagli upgrade.
    protected void setOverclockRates() {
        // Usa un ratio per mantenere il progresso durante un cambio in slot.
        double previousProgress =
                operationLength > 0 ? (double) (progress & 0xFFFF) / operationLength : 0.0D;
        // This is the time for 64 runs after extra time and multiplier. With no extra time and
        // multiplier 1 it is (500 + 0) × 64 × 1 = 32000; with multiplier 0.5 it is 16000.
        double stackOperationLength =
                ((double) DEFAULT_OPERATION_LENGTH + upgradeSlot.extraProcessTime) * 64.0D
                        * upgradeSlot.processTimeMultiplier;
        // Runs per completion are ceil(64 / 32000) = 1 for the defaults. The count grows only when
        // the per-run time (500 + extra) × multiplier drops below 1; for example, a per-run time
        // of 0.5 gives ceil(64 / 32) = 2.
        operationsPerTick = (int) Math.min(Math.ceil(64.0D / stackOperationLength),
                Integer.MAX_VALUE);
        // The length covers all chained runs: 32000 × 1 / 64 = 500 for the defaults, 16000 / 64 =
        // 250 with multiplier 0.5, and 32 × 2 / 64 = 1 in the 0.5 per-run case.
        operationLength =
                (int) Math.round(stackOperationLength * operationsPerTick / 64.0D);
        // The clamp means at least one funded step is needed per completion, and the ratio in the
        // next call has a positive divisor.
        if (operationLength < 1) {
            operationLength = 1;
        }
        // Calcola consumo, tier e capacita energetica della macchina.
        energyConsume =
                applyModifier(DEFAULT_ENERGY_CONSUME, upgradeSlot.extraEnergyDemand,
                        upgradeSlot.energyDemandMultiplier);
        // The tier is DEFAULT_TIER plus extraTier with no scaling, so an extraTier of 1 gives 2.
        int tier = applyModifier(DEFAULT_TIER, upgradeSlot.extraTier, 1.0D);
        // The capacity adds room for one whole completion on top of any extra storage. With no
        // extra storage and multiplier 1 it is 8000 + 500 × 16 = 16000, and the sum is built with
        // InvSlotUpgrade.saturatedAdd and saturatedMultiply before applyModifier.
        int capacity = applyModifier(DEFAULT_ENERGY_STORAGE,
                InvSlotUpgrade.saturatedAdd(upgradeSlot.extraEnergyStorage,
                        InvSlotUpgrade.saturatedMultiply(operationLength, energyConsume)),
                upgradeSlot.energyStorageMultiplier);
        // The saved ratio is rescaled to the new length, and the +0.1 keeps exact whole values
        // from flooring one lower through rounding error. Example: 250 of 500 is 0.5, and after a
        // change to 250 steps progress becomes floor(125.1) = 125.
        progress = (short) Math.floor(previousProgress * operationLength + 0.1D);
        configuredEnergyCapacity = Math.max(0, capacity);
        EnergyBuffer buffer = getEnergyComponent().getBuffer();
        // This sets capacity through the energy-preserving path, like shrinkPhysicalCapacity.
        if (Double.compare(buffer.getCapacity(), configuredEnergyCapacity) != 0) {
            buffer.setCapacityPreservingEnergy(configuredEnergyCapacity);
        }
        // The tier is written only when it differs, and refreshEnergyNet runs only in that case.
        if (getEnergyComponent().getSinkTier() != tier) {
            getEnergyComponent().setSinkTier(tier);
            refreshEnergyNet();
        }
    }
    
    // Riduce la capacità fisica dopo l'estrazione o la rimozione upgrade.
    protected void shrinkPhysicalCapacity() {
        // Calls setCapacityPreservingEnergy with configuredEnergyCapacity whenever the two differ.
        // serverTick and useEnergy call it after dischargeItem may have raised the capacity for a
        // consumable.
        EnergyBuffer buffer = getEnergyComponent().getBuffer();
        if (Double.compare(buffer.getCapacity(), configuredEnergyCapacity) != 0) {
            buffer.setCapacityPreservingEnergy(configuredEnergyCapacity);
        }
    }
    
    // Scarica l'energia dagli item supportati nello slot di scarica.
    protected boolean dischargeItem() {
        // Returns true when energy was added. Charged items are tried first, then single-use
        // items, and nothing happens while less than 1 unit of room remains below
        // configuredEnergyCapacity.
        EnergyBuffer buffer = getEnergyComponent().getBuffer();
        double demanded = configuredEnergyCapacity - buffer.getEnergy();
        if (demanded < 1.0D) {
            return false;
        }
        ItemStack stack = inventory.getStackInSlot(DISCHARGE_SLOT);
        if (stack.m_41619_()) {
            return false;
        }
        int machineTier = getEnergyComponent().getSinkTier();
        // Items that are not Powered get the machine's own tier and pass this check. Powered items
        // above the sink tier skip straight to the consumable path.
        if (getEnergyTier(stack, machineTier) <= machineTier) {
            IEnergyStorage storage =
                    stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
            if (storage != null && storage.canExtract()) {
                // demanded is a double, so values at or above Integer.MAX_VALUE are clamped before
                // the cast.
                int request =
                        demanded >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) demanded;
                int extracted = storage.extractEnergy(request, false);
                if (extracted > 0) {
                    buffer.addEnergy(extracted);
                    return true;
                }
            }
        }
        // Consuma un item energetico monouso.
        int consumableEnergy = getConsumableEnergyValue(stack);
        if (consumableEnergy <= 0) {
            return false;
        }
        // A consumable is used whole even when the buffer lacks room, because the capacity is
        // raised to current energy plus its value. Example: 15500 stored plus 1200 gives 16700,
        // and shrinkPhysicalCapacity later applies configuredEnergyCapacity again.
        double targetEnergy = buffer.getEnergy() + consumableEnergy;
        if (targetEnergy > buffer.getCapacity()) {
            buffer.setCapacity(targetEnergy);
        }
        // m_41774_ acts on the stack the inventory returned, which is then written back
        // (ItemStack.f_41583_ in place of a stack failing m_41619_), so onContentsChanged runs.
        stack.m_41774_(1);
        if (stack.m_41619_()) {
            inventory.setStackInSlot(DISCHARGE_SLOT, ItemStack.f_41583_);
        } else {
            inventory.setStackInSlot(DISCHARGE_SLOT, stack);
        }
        buffer.addEnergy(consumableEnergy);
        return true;
    }
    
    // Restituisce l'energia fornita dagli item consumabili.
    protected static int getConsumableEnergyValue(ItemStack stack) {
        // Gives a fixed energy value of 1200, 800 or 16000 for the three listed items and 0 for
        // anything else. A positive value also lets WashingInventory accept the item in
        // DISCHARGE_SLOT without the capability check.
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
    
    // Restituisce il tier energetico di un item scaricabile.
    protected static int getEnergyTier(ItemStack stack, int fallbackTier) {
        // Non-Powered items get fallbackTier, so callers comparing against that same tier treat
        // them as compatible.
        if (stack.m_41720_() instanceof Powered item) {
            return item.getEnergyTier(stack);
        }
        return fallbackTier;
    }
    
    // Sincronizza la property active del blocco con lo stato della lavatrice.
    protected void updateActiveState(boolean active) {
        // Does nothing without a level or when the state has no ACTIVE property. The state is
        // written with Block.UPDATE_CLIENTS only when the value differs, which avoids a block
        // update on every step.
        Level level = m_58904_();
        if (level == null) {
            return;
        }
        BlockState state = m_58900_();
        if (state.m_61138_(OreWasherBlock.ACTIVE)
                && state.m_61143_(OreWasherBlock.ACTIVE) != active) {
            level.m_7731_(m_58899_(), state.m_61124_(OreWasherBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
        }
    }
    
    // Restituisce il facing corrente del blocco.
    protected Direction getFacingDirection() {
        // Falls back to Direction.NORTH when the state lacks FACING, so getFacing has a value for
        // any state.
        BlockState state = m_58900_();
        return state.m_61138_(OreWasherBlock.FACING) ? state.m_61143_(OreWasherBlock.FACING)
                : Direction.NORTH;
    }
    
    // Droppa nel mondo il contenuto di inventario e upgrade.
    public void dropInventory(Level level) {
        // Each stack is spawned with Containers.m_18992_ at the block's coordinates and its slot
        // is then emptied, so the same items are not dropped again or saved afterwards.
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            ItemStack stack = inventory.getStackInSlot(slot);
            if (!stack.m_41619_()) {
                Containers.m_18992_(level, m_58899_().m_123341_(),
                        m_58899_().m_123342_(), m_58899_().m_123343_(), stack);
                inventory.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }
        for (int slot = 0; slot < upgradeSlot.getSlots(); slot++) {
            ItemStack stack = upgradeSlot.getStackInSlot(slot);
            if (!stack.m_41619_()) {
                Containers.m_18992_(level, m_58899_().m_123341_(),
                        m_58899_().m_123342_(), m_58899_().m_123343_(), stack);
                upgradeSlot.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }
    }
    
    
    /***** GUI e persistenza NBT *****/
    
    public Component m_5446_() {
        return Component.m_237115_("ic2.OreWashingPlan.gui.name");
    }
    
    @Nullable
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        // Each call creates a new OreWasherMu bound to this block entity, so the menu works on
        // this instance's inventory and fields.
        return new OreWasherMu(containerId, playerInventory, this);
    }
    
    @Override
    public void m_142466_(CompoundTag tag) {
        // Ripristina la capacità grezza per leggere l'energia completa.
        getEnergyComponent().getBuffer().setCapacity(Integer.MAX_VALUE);
        // super reads the energy into the widened buffer. setOverclockRates below returns the
        // buffer to configuredEnergyCapacity once the upgrades are known.
        super.m_142466_(tag);
        // 10 = tag compound.
        if (tag.m_128425_(INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            // Each section is read only when its key holds a compound, so a missing key leaves
            // that part as constructed.
            inventory.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
        }
        if (tag.m_128425_(UPGRADE_INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            upgradeSlot.deserializeNBT(tag.m_128469_(UPGRADE_INVENTORY_TAG));
        }
        if (tag.m_128425_(WATER_TANK_TAG, Tag.TAG_COMPOUND)) {
            waterTank.readFromNBT(tag.m_128469_(WATER_TANK_TAG));
        }
        // This reads the loaded upgrades; the saved progress, already in their units, comes after it.
        setOverclockRates();
        // The value rescaled by setOverclockRates is overwritten here, because the saved number is
        // used as it stands.
        progress = tag.m_128448_(PROGRESS_TAG);
    }
    
    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // progress is written as the raw short, and loading reads it back into the same field
        // without conversion.
        tag.m_128376_(PROGRESS_TAG, progress);
        tag.m_128365_(INVENTORY_TAG, inventory.serializeNBT());
        tag.m_128365_(UPGRADE_INVENTORY_TAG, upgradeSlot.serializeNBT());
        tag.m_128365_(WATER_TANK_TAG, waterTank.writeToNBT(new CompoundTag()));
    }
    
    
    /***** Capability Forge *****/
    
    @Override
    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        // The same handlers are returned for every side. side is used only when passing other
        // capabilities on to EnergyBE.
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
        // An invalidated LazyOptional cannot be reused, so reviveCaps builds new ones around the
        // same handler objects.
        itemCapability.invalidate();
        fluidCapability.invalidate();
    }
    
    @Override
    public void reviveCaps() {
        super.reviveCaps();
        itemCapability = LazyOptional.of(() -> automationInventory);
        fluidCapability = LazyOptional.of(() -> fluidHandler);
    }
    
    
    /***** IC2 Interface *****/
    
    @Override
    public double getEnergy() {
        return getEnergyComponent().getBuffer().getEnergy();
    }
    
    @Override
    public boolean useEnergy(double amount) {
        // After a successful draw shrinkPhysicalCapacity runs again, so a capacity raised by a
        // consumable is set back to configuredEnergyCapacity once energy is spent.
        boolean result = getEnergyComponent().getBuffer().useEnergy(amount);
        if (result) {
            shrinkPhysicalCapacity();
        }
        return result;
    }
    
    @Override
    public Set<UpgradableProperty> getUpgradableProperties() {
        return EnumSet.of(UpgradableProperty.Processing, UpgradableProperty.Transformer,
                UpgradableProperty.EnergyStorage, UpgradableProperty.ItemConsuming,
                UpgradableProperty.ItemProducing, UpgradableProperty.FluidConsuming);
    }
    
    @Override
    public boolean wrenchCanSetFacing(Player player, int side) {
        // The wrench cannot rotate the machine, although setFacing still changes FACING when it is
        // called.
        return false;
    }
    
    @Override
    public short getFacing() {
        // The direction's m_122411_ value is returned as a short, and setFacing turns it back with
        // Direction.m_122376_.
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
        if (state.m_61138_(OreWasherBlock.FACING)
                && state.m_61143_(OreWasherBlock.FACING) != direction) {
            // The state is written with Block.UPDATE_ALL only when FACING exists and differs.
            // Without a level the method returns before anything changes.
            level.m_7731_(m_58899_(), state.m_61124_(OreWasherBlock.FACING, direction), Block.UPDATE_ALL);
            m_6596_();
        }
    }
    
    @Override
    public boolean wrenchCanRemove(Player player) {
        return true;
    }
    
    @Override
    public float getWrenchDropRate() {
        // The wrench drop rate is 0.85, and getWrenchDrop returns a new ItemStack of the machine
        // item with no inventory data.
        return 0.85F;
    }
    
    @Override
    public ItemStack getWrenchDrop(Player player) {
        return new ItemStack(IC2Registries.ORE_WASHING_PLANT_ITEM.get());
    }
    
    // Applica extra e moltiplicatore, saturando a Integer.MAX_VALUE.
    protected static int applyModifier(int base, int extra, double multiplier) {
        // Example: base 16, extra 4 and multiplier 1.5 give round(20 × 1.5) = 30. Results above
        // Integer.MAX_VALUE are capped, while negative results pass through the cast unchanged.
        double result = Math.round(((double) base + extra) * multiplier);
        return result > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) result;
    }
    
    
    /***** Classi interne *****/
    
    // Operazione di lavaggio pronta: output, quantità in input e acqua richiesta.
    protected static class ProcessOperation {
        
        /**
         * getOutput builds this snapshot with results copied when its check ran. operate removes
         * inputCount items and drains waterAmount when the run completes.
         */
        protected List<ItemStack> results;
        protected int inputCount;
        protected int waterAmount;
        
        protected ProcessOperation(List<ItemStack> results, int inputCount, int waterAmount) {
            this.results = results;
            this.inputCount = inputCount;
            this.waterAmount = waterAmount;
        }
    }
    
    // Inventario interno con validazione per slot.
    protected class WashingInventory extends ItemStackHandler {
        
        protected WashingInventory() {
            // The inventory has seven slots, matching INVENTORY_SIZE. The validation below governs
            // insertItem, while the machine's own setStackInSlot writes are not checked by it.
            super(INVENTORY_SIZE);
        }
        
        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            if (slot == INPUT_SLOT) {
                return acceptsRecipeInput(stack);
            }
            if (slot == FLUID_INPUT_SLOT) {
                return acceptsFluidContainer(stack);
            }
            if (slot == DISCHARGE_SLOT) {
                // Consumables are accepted before any tier or capability check.
                if (getConsumableEnergyValue(stack) > 0) {
                    return true;
                }
                // Other items must not exceed the sink tier and must expose an energy capability
                // from which a simulated extraction yields more than 0.
                int tier = getEnergyComponent().getSinkTier();
                if (getEnergyTier(stack, tier) > tier) {
                    return false;
                }
                IEnergyStorage storage =
                        stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
                return storage != null && storage.extractEnergy(Integer.MAX_VALUE, true) > 0;
            }
            // insertItem therefore never puts items into the output slots, the cell output slot or
            // unlisted slots.
            return false;
        }
        
        protected void onContentsChanged(int slot) {
            // Every slot change, including the machine's setStackInSlot writes, calls m_6596_ on
            // the enclosing block entity.
            OreWasherBE.this.m_6596_();
        }
    }
    
    // Vista per l'automazione: inserisce solo in input e contenitori,
    // estrae solo dagli slot di output.
    protected class MachineItemHandler implements IItemHandler {
        
        /**
         * External numbering: 0 is the recipe input, 1 the fluid container input, 2 to 4 outputs A
         * to C, and 5 the emptied containers.
         */
        private static final int EXTERNAL_INPUT_SLOT = 0;
        private static final int EXTERNAL_FLUID_INPUT_SLOT = 1;
        private static final int EXTERNAL_OUTPUT_A_SLOT = 2;
        private static final int EXTERNAL_OUTPUT_B_SLOT = 3;
        private static final int EXTERNAL_OUTPUT_C_SLOT = 4;
        private static final int EXTERNAL_CELL_OUTPUT_SLOT = 5;
        
        @Override
        public int getSlots() {
            return 6;
        }
        
        @Override
        @NotNull
        public ItemStack getStackInSlot(int slot) {
            // Unknown external indexes fall back to INPUT_SLOT through toInternalSlot, so every
            // read maps to one of the seven internal slots.
            return inventory.getStackInSlot(toInternalSlot(slot));
        }
        
        @Override
        @NotNull
        public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            // Insertion is delegated to ItemStackHandler.insertItem, so
            // WashingInventory.isItemValid and the stack limits still apply.
            if (slot == EXTERNAL_INPUT_SLOT) {
                return inventory.insertItem(INPUT_SLOT, stack, simulate);
            }
            if (slot == EXTERNAL_FLUID_INPUT_SLOT) {
                return inventory.insertItem(FLUID_INPUT_SLOT, stack, simulate);
            }
            // Any other slot refuses the whole stack by returning it unchanged.
            return stack;
        }
        
        @Override
        @NotNull
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Extraction is allowed only from external slots 2 to 5, so automation cannot pull
            // input or containers back out.
            if (slot < EXTERNAL_OUTPUT_A_SLOT || slot > EXTERNAL_CELL_OUTPUT_SLOT) {
                return ItemStack.f_41583_;
            }
            return inventory.extractItem(toInternalSlot(slot), amount, simulate);
        }
        
        public int getSlotLimit(int slot) {
            return inventory.getSlotLimit(toInternalSlot(slot));
        }
        
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            if (slot == EXTERNAL_INPUT_SLOT) {
                return inventory.isItemValid(INPUT_SLOT, stack);
            }
            if (slot == EXTERNAL_FLUID_INPUT_SLOT) {
                return inventory.isItemValid(FLUID_INPUT_SLOT, stack);
            }
            return false;
        }
        
        protected int toInternalSlot(int slot) {
            // Maps external to internal indexes. DISCHARGE_SLOT has no external index, and the
            // default case sends anything else to INPUT_SLOT.
            return switch (slot) {
                case EXTERNAL_INPUT_SLOT -> INPUT_SLOT;
                case EXTERNAL_FLUID_INPUT_SLOT -> FLUID_INPUT_SLOT;
                case EXTERNAL_OUTPUT_A_SLOT -> OUTPUT_A_SLOT;
                case EXTERNAL_OUTPUT_B_SLOT -> OUTPUT_B_SLOT;
                case EXTERNAL_OUTPUT_C_SLOT -> OUTPUT_C_SLOT;
                case EXTERNAL_CELL_OUTPUT_SLOT -> CELL_OUTPUT_SLOT;
                default -> INPUT_SLOT;
            };
        }
    }
    
    // Accesso esterno al serbatoio: solo riempimento con acqua.
    protected class MachineFluidHandler implements IFluidHandler {
        
        @Override
        public int getTanks() {
            return 1;
        }
        
        @Override
        @NotNull
        public FluidStack getFluidInTank(int tank) {
            // A copy is returned, so editing the returned stack does not change the tank.
            return tank == 0 ? waterTank.getFluid().copy() : FluidStack.EMPTY;
        }
        
        @Override
        public int getTankCapacity(int tank) {
            return tank == 0 ? TANK_CAPACITY : 0;
        }
        
        @Override
        public boolean isFluidValid(int tank, @NotNull FluidStack stack) {
            return tank == 0 && !stack.isEmpty() && stack.getFluid().m_6212_(Fluids.f_76193_);
        }
        
        @Override
        public int fill(FluidStack resource, FluidAction action) {
            // Empty or non-water stacks return 0 before reaching the tank.
            if (resource.isEmpty() || !resource.getFluid().m_6212_(Fluids.f_76193_)) {
                return 0;
            }
            return waterTank.fill(resource, action);
        }
        
        @Override
        @NotNull
        public FluidStack drain(FluidStack resource, FluidAction action) {
            // Both drain methods return FluidStack.EMPTY, so automation can fill the tank but
            // never drain it. In this class water leaves only through operate.
            return FluidStack.EMPTY;
        }
        
        @Override
        @NotNull
        public FluidStack drain(int maxDrain, FluidAction action) {
            return FluidStack.EMPTY;
        }
    }
}

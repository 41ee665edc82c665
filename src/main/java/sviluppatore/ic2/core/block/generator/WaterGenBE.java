/*
 * Turns fuel into energy for a tier-1, output-only buffer of 4 units, and serverTick drives it
 * once per server tick. Fuel comes from a container in the water slot, 500 per container. When
 * fuel is spent and that slot branch is not taken, it instead comes from counting Blocks.f_49990_
 * cells around the machine into microStorage, where each 100 buys one unit. Each fueled tick adds
 * production energy and spends one fuel, then charges the charge-slot item and calls
 * pushDirectForgeEnergy. An activity meter sampled every 256 ticks sets the ACTIVE state, which
 * reaches clients through a block entity event and the static clientEventHandler.
 */
package sviluppatore.ic2.core.block.generator;

import java.util.Random;
import java.util.function.BiConsumer;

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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.block.EnergyBE;
import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.energy.EnergyAccess;
import sviluppatore.ic2.core.energy.EnergyBuffer;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.Powered;
import sviluppatore.ic2.core.network.IC2Network;

public class WaterGenBE extends EnergyBE implements IWrenchable, MenuProvider {
    /**
     * setActive sends these ids and m_7531_ recognizes them.
     */
    public static final int EVENT_START = 0;
    public static final int EVENT_STOP = 1;
    /**
     * One client hook is shared by every instance and receives the block entity plus true for
     * start or false for stop; while it is null, client events fall through to super.
     */
    @Nullable
    protected static BiConsumer<WaterGenBE, Boolean> clientEventHandler;

    public static void setClientEventHandler(@Nullable BiConsumer<WaterGenBE, Boolean> handler) {
        clientEventHandler = handler;
    }


    public static final int TIER = 1;
    /**
     * Capacity of the energy buffer; gainEnergy refuses to pass it, so at production 2 an empty
     * buffer fills in two ticks.
     */
    public static final int MAX_STORAGE = 4;
    /**
     * Fuel ceiling: needsFuel and gainFuel compare fuel against it, and gaugeFuelScaled uses it as
     * the full scale.
     */
    public static final int MAX_WATER = 2000;



    public static final int CHARGE_SLOT = 0;
    public static final int WATER_SLOT = 1;
    public static final int INVENTORY_SIZE = 2;

    /**
     * Number of flowPower calls between recounts of the surrounding blocks.
     */
    public static final int TICK_RATE = 128;
    /**
     * Window length, in server ticks, over which activityMeter is summed before ACTIVE is decided.
     */
    private static final int ACTIVE_UPDATE_RATE = 256;
    /**
     * Fuel added per consumed container; with MAX_WATER at 2000, at most four fit from empty.
     */
    private static final int CONTAINER_FUEL = 500;
    private static final float WATER_BASE_VALUE = 1.0F;

    private static final Random RANDOM = new Random();

    private static final String INVENTORY_TAG = "inventory";
    private static final String FUEL_TAG = "fuel";
    private static final String PRODUCTION_TAG = "production";

    protected WaterInventory inventory = new WaterInventory();
    protected IItemHandler itemHandler = new WaterItemHandler();
    protected LazyOptional<IItemHandler> inventoryCapability = LazyOptional.of(() -> itemHandler);

    /**
     * Random starting offsets spread recounts and activity updates of different machines over
     * different ticks.
     */
    protected int ticker = RANDOM.nextInt(TICK_RATE);
    protected int ticksSinceLastActiveUpdate = RANDOM.nextInt(ACTIVE_UPDATE_RATE);
    /**
     * Net count of producing ticks minus idle ticks in the current window.
     */
    protected int activityMeter;
    protected int fuel;
    /**
     * Energy made per fuel unit: 2 for containers without a crafting remainder, 1 with one, and
     * microStorage/100 on the ambient path.
     */
    protected int production = 2;
    /**
     * Latest result of updateWaterCount; it is not saved, so onLoad recounts it.
     */
    protected int water;
    /**
     * Ambient accumulator in hundredths of a fuel unit; gainFuel converts whole hundreds into
     * production.
     */
    protected int microStorage;

    public WaterGenBE(BlockPos pos, BlockState state) {
        super(IC2Registries.WATER_GENERATOR_BLOCK_ENTITY.get(), pos, state, MAX_STORAGE, 0, 1);
        getEnergyComponent().setAccess(EnergyAccess.OUTPUT);
    }

    @Override
    public void onLoad() {
        getEnergyComponent().setAccess(EnergyAccess.OUTPUT);
        super.onLoad();
        // On the client this replays the current ACTIVE value to clientEventHandler, so a freshly
        // loaded machine shows its state without waiting for an event.
        Level level = m_58904_();
        if (level != null
                && level.f_46443_
                && clientEventHandler != null
                && m_58900_().m_61138_(WaterGenBlock.ACTIVE)) {
            clientEventHandler.accept(this, m_58900_().m_61143_(WaterGenBlock.ACTIVE));
        }
        // m_142466_ zeroes water, so it is recounted here instead of waiting up to TICK_RATE
        // flowPower calls.
        updateWaterCount();
    }

    public void serverTick() {
        // Fuel is topped up before gainEnergy, so a container taken this tick produces at once,
        // and charging follows generation so the item sees the new energy.
        if (needsFuel()) {
            gainFuel();
        }

        boolean active = gainEnergy();
        chargeItem();
        pushDirectForgeEnergy();

        // The test runs before the counter increments, so each window closes on the meter built by
        // earlier ticks. For example, 200 producing and 56 idle ticks give 144, so ACTIVE becomes
        // true; then the meter restarts at zero.
        if (ticksSinceLastActiveUpdate % ACTIVE_UPDATE_RATE == 0) {
            setActive(activityMeter > 0);
            activityMeter = 0;
        }

        if (active) {
            activityMeter++;
        } else {
            activityMeter--;
        }

        ticksSinceLastActiveUpdate++;
    }

    public ItemStackHandler getInventory() {
        return inventory;
    }

    public double getEnergy() {
        return getEnergyComponent().getBuffer().getEnergy();
    }

    public int getFuel() {
        return fuel;
    }

    public int getProduction() {
        return production;
    }

    public int getWater() {
        return water;
    }

    public int getMicroStorage() {
        return microStorage;
    }

    public int gaugeFuelScaled(int size) {
        // Example: fuel 1000 with size 14 gives 1000*14/2000 = 7.
        return fuel <= 0 ? 0 : fuel * size / MAX_WATER;
    }

    public boolean needsFuel() {
        // This is true up to and including 2000, but gainFuel itself rejects a container once fuel
        // passes 1500.
        return fuel <= MAX_WATER;
    }

    /**
     * Prova ad aggiungere combustibile dalla cella acqua oppure assorbi l acqua dall ambiente.
     */
    public boolean gainFuel() {
        // Example: fuel 1500 accepts a container (1500 + 500 = 2000), but fuel 1501 does not. The
        // ambient path only runs at fuel <= 0, where this check always passes.
        if (fuel + CONTAINER_FUEL > MAX_WATER) {
            return false;
        }

        ItemStack stack = inventory.getStackInSlot(WATER_SLOT);
        if (!stack.m_41619_()) {
            ItemStack consumed = consumeWaterContainer(stack);
            // A rejected slot item ends the attempt with fuel and slot unchanged, so ambient water
            // is not used while the slot is occupied.
            if (consumed.m_41619_()) {
                return false;
            }

            fuel += CONTAINER_FUEL;
            // A container leaving a crafting remainder yields 1 energy per fuel and others yield
            // 2, so its 500 fuel becomes 500 or 1000 energy.
            production = consumed.hasCraftingRemainingItem() ? 1 : 2;
            m_6596_();
            return true;
        }

        // Example: with 5 counted blocks, microStorage gains 5 per call; on the 20th call it
        // reaches 100, production becomes 1, microStorage drops to 0 and fuel becomes 1, which
        // gainEnergy spends this same tick. Below 100, production is set to 0 and fuel stays 0.
        if (fuel <= 0) {
            flowPower();
            production = microStorage / 100;
            microStorage -= production * 100;
            if (production > 0) {
                fuel++;
                m_6596_();
                return true;
            }
        }

        return false;
    }

    /**
     * Genera energia se esiste carburante residuo e c e spazio nel buffer.
     */
    public boolean gainEnergy() {
        // Example: with 3 energy stored and production 2, 5 > 4, so nothing is added and the fuel
        // waits until charging or output drains the buffer.
        if (fuel <= 0 || getEnergy() + production > MAX_STORAGE) {
            return false;
        }

        getEnergyComponent().getBuffer().addEnergy(production);
        fuel--;
        m_6596_();
        return true;
    }

    /**
     * Aggiorna periodicamente il conteggio dell acqua attorno e lo accumula nel micro-deposito.
     */
    public void flowPower() {
        // The post-increment makes the recount fire on every 128th call; the random starting
        // ticker decides how soon the first one comes.
        if (ticker++ % TICK_RATE == 0) {
            updateWaterCount();
        }

        water = Math.round(water * WATER_BASE_VALUE);
        if (water > 0) {
            // The count is added on every call, so microStorage grows by water per tick while the
            // ambient path runs.
            microStorage += water;
        }
    }

    public void updateWaterCount() {
        Level level = m_58904_();
        if (level == null) {
            return;
        }

        int count = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Scans the 3x3x3 cube centered on f_58858_, center included, so the count runs from 0 to
        // 27.
        for (int x = f_58858_.m_123341_() - 1; x < f_58858_.m_123341_() + 2; x++) {
            for (int y = f_58858_.m_123342_() - 1; y < f_58858_.m_123342_() + 2; y++) {
                for (int z = f_58858_.m_123343_() - 1; z < f_58858_.m_123343_() + 2; z++) {
                    cursor.m_122178_(x, y, z);
                    if (level.m_8055_(cursor).m_60713_(Blocks.f_49990_)) {
                        count++;
                    }
                }
            }
        }
        water = count;
    }

    public void dropInventory(Level level) {
        for (int slot = 0; slot < INVENTORY_SIZE; slot++) {
            ItemStack stack = inventory.getStackInSlot(slot);
            if (!stack.m_41619_()) {
                Containers.m_18992_(
                        level,
                        f_58858_.m_123341_(),
                        f_58858_.m_123342_(),
                        f_58858_.m_123343_(),
                        stack
                );
                // Each slot is cleared after its stack is spawned, so a repeated call drops
                // nothing.
                inventory.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }
    }

    /**
     * Consuma un solo contenitore d acqua e rimette nello slot l eventuale contenitore vuoto.
     */
    protected ItemStack consumeWaterContainer(ItemStack stack) {
        if (!canAcceptWaterContainer(stack)) {
            return ItemStack.f_41583_;
        }

        ItemStack consumed = stack.m_41777_();
        consumed.m_41764_(1);

        if (consumed.hasCraftingRemainingItem()) {
            // The crafting remainder is written over the whole slot, so this branch only accepts a
            // stack whose m_41613_ is 1; any other stack yields no fuel.
            if (stack.m_41613_() != 1) {
                return ItemStack.f_41583_;
            }
            inventory.setStackInSlot(WATER_SLOT, consumed.getCraftingRemainingItem());
        } else {
            // Without a remainder, the slot is rewritten with the stack less the one consumed
            // unit.
            ItemStack remaining = stack.m_41777_();
            remaining.m_41774_(1);
            inventory.setStackInSlot(WATER_SLOT, remaining.m_41619_() ? ItemStack.f_41583_ : remaining);
        }

        return consumed;
    }

    protected boolean chargeItem() {
        EnergyBuffer buffer = getEnergyComponent().getBuffer();
        // Below 1 unit, nothing can be offered as a whole int.
        if (buffer.getEnergy() < 1.0) {
            return false;
        }

        ItemStack stack = inventory.getStackInSlot(CHARGE_SLOT);
        if (!canCharge(stack)) {
            return false;
        }

        IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
        if (storage == null || !storage.canReceive()) {
            return false;
        }

        // Buffer energy is a double that receiveEnergy takes as an int, so it is truncated and
        // clamped at Integer.MAX_VALUE; for example, 3.5 stored offers 3.
        int amount = buffer.getEnergy() >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) buffer.getEnergy();
        int received = storage.receiveEnergy(amount, false);
        if (received <= 0) {
            return false;
        }

        // Only what the item accepted leaves the buffer, and writing the stack back goes through
        // WaterInventory.onContentsChanged.
        buffer.removeEnergy(received);
        inventory.setStackInSlot(CHARGE_SLOT, stack);
        return true;
    }

    protected static boolean canCharge(ItemStack stack) {
        // getEnergyTier falls back to TIER for items that are not Powered, so they pass this
        // check, while a Powered item reporting tier 2 is refused.
        if (stack.m_41619_() || stack.m_41613_() > 1 || getEnergyTier(stack, TIER) > TIER) {
            return false;
        }

        IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
        // A simulated receive of Integer.MAX_VALUE tests for any free room, so a full item is
        // invalid for the slot and chargeItem skips it.
        return storage != null && storage.canReceive() && storage.receiveEnergy(Integer.MAX_VALUE, true) > 0;
    }

    protected static int getEnergyTier(ItemStack stack, int fallbackTier) {
        if (stack.m_41720_() instanceof Powered item) {
            return item.getEnergyTier(stack);
        }
        return fallbackTier;
    }

    /**
     * Accetta contenitori con almeno un serbatoio che contiene acqua.
     */
    protected static boolean canAcceptWaterContainer(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }

        ItemStack single = stack.m_41777_();
        single.m_41764_(1);
        // The fluid handler is taken for one unit of the stack; any tank holding a positive amount
        // of a fluid for which m_6212_(Fluids.f_76193_) holds qualifies.
        IFluidHandlerItem handler = FluidUtil.getFluidHandler(single).resolve().orElse(null);
        if (handler == null) {
            return false;
        }

        for (int tank = 0; tank < handler.getTanks(); tank++) {
            FluidStack fluid = handler.getFluidInTank(tank);
            if (!fluid.isEmpty() && fluid.getFluid().m_6212_(Fluids.f_76193_) && fluid.getAmount() > 0) {
                return true;
            }
        }

        return false;
    }

    protected void setActive(boolean active) {
        Level level = m_58904_();
        if (level == null) {
            return;
        }

        BlockState state = m_58900_();
        // Only an actual change rewrites the state, so a machine that stays active or idle sends
        // no update or event per window.
        if (state.m_61138_(WaterGenBlock.ACTIVE) && state.m_61143_(WaterGenBlock.ACTIVE) != active) {
            level.m_7731_(f_58858_, state.m_61124_(WaterGenBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
            if (!level.f_46443_) {
                // The event goes out from the server only, with param 0; on the client, m_7531_
                // receives it.
                IC2Network.sendBlockEntityEvent(level, f_58858_, active ? EVENT_START : EVENT_STOP, 0);
            }
            m_6596_();
        }
    }

    @Override
    public boolean m_7531_(int id, int type) {
        Level level = m_58904_();
        // On the client with a handler set, the two event ids are consumed and reported as
        // handled; any other id, or the server side, goes to super.
        if (level != null
                && level.f_46443_
                && clientEventHandler != null
                && (id == EVENT_START || id == EVENT_STOP)) {
            clientEventHandler.accept(this, id == EVENT_START);
            return true;
        }
        return super.m_7531_(id, type);
    }

    protected Direction getFacingDirection() {
        BlockState state = m_58900_();
        // NORTH is the fallback when the state lacks FACING.
        return state.m_61138_(WaterGenBlock.FACING) ? state.m_61143_(WaterGenBlock.FACING) : Direction.NORTH;
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("ic2.WaterGenerator.gui.name");
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new WaterGenMu(containerId, playerInventory, this);
    }

    @Override
    public boolean wrenchCanSetFacing(Player player, int side) {
        // The wrench may not turn the block, though setFacing still applies changes from other
        // callers.
        return false;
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
        // The state is only written when FACING exists and differs, using UPDATE_ALL where
        // setActive uses UPDATE_CLIENTS.
        if (state.m_61138_(WaterGenBlock.FACING) && state.m_61143_(WaterGenBlock.FACING) != direction) {
            level.m_7731_(f_58858_, state.m_61124_(WaterGenBlock.FACING, direction), Block.UPDATE_ALL);
            m_6596_();
        }
    }

    @Override
    public boolean wrenchCanRemove(Player player) {
        return true;
    }

    @Override
    public float getWrenchDropRate() {
        return 0.9F;
    }

    @Override
    public ItemStack getWrenchDrop(Player player) {
        return new ItemStack(IC2Registries.WATER_GENERATOR_ITEM.get());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Only fuel, production and the inventory are persisted. Production goes back to 2 when
        // absent, and the water count and ambient microStorage progress start over.
        fuel = tag.m_128451_(FUEL_TAG);
        production = tag.m_128425_(PRODUCTION_TAG, Tag.TAG_INT) ? tag.m_128451_(PRODUCTION_TAG) : 2;
        water = 0;
        microStorage = 0;
        if (tag.m_128425_(INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            inventory.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
        }
        // Access is forced back to OUTPUT after super.m_142466_ has read its data, as in the
        // constructor and onLoad.
        getEnergyComponent().setAccess(EnergyAccess.OUTPUT);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // These are the same three entries m_142466_ reads; water and microStorage are not
        // written.
        tag.m_128405_(FUEL_TAG, fuel);
        tag.m_128405_(PRODUCTION_TAG, production);
        tag.m_128365_(INVENTORY_TAG, inventory.serializeNBT());
    }

    @Override
    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        if (capability == ForgeCapabilities.ITEM_HANDLER) {
            // Automation sees WaterItemHandler rather than the raw inventory, so this capability
            // cannot fill or empty the water slot.
            return inventoryCapability.cast();
        }
        return super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        inventoryCapability.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // An invalidated LazyOptional stays invalid, so reviving needs a new one around the same
        // itemHandler.
        inventoryCapability = LazyOptional.of(() -> itemHandler);
    }

    protected class WaterInventory extends ItemStackHandler {
        protected WaterInventory() {
            super(INVENTORY_SIZE);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            // The same static checks used by charging and fuelling decide validity, so insertItem
            // only accepts chargeable items or water-holding containers.
            return switch (slot) {
                case CHARGE_SLOT -> WaterGenBE.canCharge(stack);
                case WATER_SLOT -> WaterGenBE.canAcceptWaterContainer(stack);
                default -> false;
            };
        }

        @Override
        protected void onContentsChanged(int slot) {
            // Any slot change calls the outer block entity's m_6596_, as the fuel and energy paths
            // do.
            WaterGenBE.this.m_6596_();
        }
    }

    /**
     * Restricted view: every slot is readable, but only CHARGE_SLOT takes insertion and
     * extraction; other slots return the stack unchanged or nothing.
     */
    protected class WaterItemHandler implements IItemHandler {
        @Override
        public int getSlots() {
            return INVENTORY_SIZE;
        }

        @Override
        @NotNull
        public ItemStack getStackInSlot(int slot) {
            return slot >= 0 && slot < INVENTORY_SIZE
                    ? inventory.getStackInSlot(slot)
                    : ItemStack.f_41583_;
        }

        @Override
        @NotNull
        public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            // For the water slot, or an item failing canCharge, the whole stack comes back as the
            // remainder.
            if (slot == CHARGE_SLOT && inventory.isItemValid(slot, stack)) {
                return inventory.insertItem(slot, stack, simulate);
            }
            return stack;
        }

        @Override
        @NotNull
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            if (slot != CHARGE_SLOT) {
                return ItemStack.f_41583_;
            }
            return inventory.extractItem(slot, amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            return slot >= 0 && slot < INVENTORY_SIZE ? inventory.getSlotLimit(slot) : 0;
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return slot == CHARGE_SLOT && inventory.isItemValid(slot, stack);
        }
    }
}

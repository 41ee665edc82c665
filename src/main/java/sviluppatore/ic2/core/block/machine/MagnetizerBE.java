/*
 * Runs a powered machine that pulls energy from an item in its one discharge slot and spends it
 * charging a vertical column of iron fence blocks in front of it. serverTick drives each tick: it
 * discharges the item, runs the fence pass every 16 ticks unless redstone blocks it, then resets
 * the buffer capacity to the configured value. Upgrades in upgradeSlot feed setOverclockRates,
 * which sets the buffer capacity, the sink tier and the per-charge cost used by chargeFenceColumn.
 * Whether the fence pass is active is sent to clients as block entity events, and the flag is also
 * carried in the update tag.
 */
package sviluppatore.ic2.core.block.machine;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.block.EnergyBE;
import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.block.IronFenceBlock;
import sviluppatore.ic2.core.block.invslot.InvSlotUpgrade;
import sviluppatore.ic2.core.energy.EnergyAccess;
import sviluppatore.ic2.core.energy.EnergyBuffer;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.Powered;
import sviluppatore.ic2.core.network.IC2Network;
import sviluppatore.ic2.core.upgrade.IUpgradableBlock;
import sviluppatore.ic2.core.upgrade.UpgradableProperty;

public class MagnetizerBE extends EnergyBE implements MenuProvider, IWrenchable, IUpgradableBlock {
    public static final int DISCHARGE_SLOT = 0;
    public static final int INVENTORY_SIZE = 1;
    public static final int UPGRADE_SLOT_COUNT = 4;
    public static final int DEFAULT_ENERGY_STORAGE = 100;
    public static final int DEFAULT_TIER = 1;
    public static final int DEFAULT_DISTANCE = 20;
    /**
     * Event ids sent by sendMachineEvent and handled in m_7531_; only these two values switch
     * soundActive.
     */
    public static final int EVENT_START = 0;
    public static final int EVENT_STOP = 2;

    private static final String INVENTORY_TAG = "inventory";
    private static final String UPGRADE_INVENTORY_TAG = "upgrade";

    protected MagnetizerInventory inventory = new MagnetizerInventory();
    /**
     * Any change to the upgrade slots calls onUpgradeChanged, so capacity and tier follow the
     * installed upgrades.
     */
    protected InvSlotUpgrade upgradeSlot = new InvSlotUpgrade(this, UPGRADE_SLOT_COUNT, this::onUpgradeChanged);

    /**
     * Starts from a random value so that the fence pass, which runs when ticker % 16 == 0, need
     * not land on the same tick for every machine.
     */
    protected int ticker = RandomSource.m_216327_().m_188503_(16);
    /**
     * Capacity the upgrades allow; the buffer may briefly hold more after a consumable item is
     * burned, and shrinkPhysicalCapacity brings it back to this value.
     */
    protected int configuredEnergyCapacity = DEFAULT_ENERGY_STORAGE;
    protected boolean soundActive;

    /**
     * Static, so one handler set on the client serves every magnetizer; it gets each start or stop
     * event id in m_7531_.
     */
    @Nullable
    protected static BiConsumer<MagnetizerBE, Integer> clientEventHandler;

    public boolean isSoundActive() {
        return soundActive;
    }

    /**
     * Adds soundActive to the tag from super so a client that loads the block learns the current
     * state, which handleUpdateTag reads back.
     */
    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = super.m_5995_();
        tag.m_128379_("soundActive", soundActive);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        super.handleUpdateTag(tag);
        soundActive = tag.m_128471_("soundActive");
    }

    public static void setClientEventHandler(@Nullable BiConsumer<MagnetizerBE, Integer> handler) {
        clientEventHandler = handler;
    }

    /**
     * Rates and energy sides are set here and again in onLoad and after loading saved data,
     * because upgrades and facing may change between these points.
     */
    public MagnetizerBE(BlockPos pos, BlockState state) {
        super(IC2Registries.MAGNETIZER_BLOCK_ENTITY.get(), pos, state, DEFAULT_ENERGY_STORAGE, DEFAULT_TIER, 0);
        setOverclockRates();
        configureEnergySides();
        soundActive = false;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        setOverclockRates();
        configureEnergySides();
    }

    public void serverTick() {
        // Discharge runs first so that energy gained this tick can be spent on fences in the same
        // tick.
        boolean changed = dischargeItem();
        // Only every 16th tick checks redstone and charges fences; an event goes out only when the
        // active state flips, not on each pass.
        if (ticker++ % 16 == 0) {
            boolean newSoundActive = false;
            if (!hasRedstoneInput()) {
                newSoundActive = chargeFenceColumn();
                if (newSoundActive) {
                    changed = true;
                }
            }

            if (newSoundActive != soundActive) {
                soundActive = newSoundActive;
                sendMachineEvent(soundActive ? EVENT_START : EVENT_STOP);
            }
        }
        // Runs after all spending, so capacity raised by a burned consumable goes back to the
        // configured value once energy has been used.
        shrinkPhysicalCapacity();

        if (changed) {
            m_6596_();
        }
    }

    /**
     * Events go out only when f_46443_ is false, the same flag that gates the server ticker in
     * MagnetizerBlock.
     */
    protected void sendMachineEvent(int event) {
        Level level = m_58904_();
        if (level == null || level.f_46443_) {
            return;
        }
        IC2Network.sendBlockEntityEvent(level, m_58899_(), event, 0);
    }

    public ItemStackHandler getInventory() {
        return inventory;
    }

    public InvSlotUpgrade getUpgradeSlot() {
        return upgradeSlot;
    }

    public int getConfiguredEnergyCapacity() {
        return configuredEnergyCapacity;
    }

    /**
     * Augmentation upgrades lengthen the reach; saturatedAdd is used for the sum, e.g. an
     * augmentation of 5 gives 25 blocks up and down.
     */
    public int getDistance() {
        return InvSlotUpgrade.saturatedAdd(DEFAULT_DISTANCE, upgradeSlot.augmentation);
    }

    /**
     * Walks the column at the block in front of the machine, first downward from the machine's own
     * height and then upward. Each walk stops at the first block that is not an iron fence, at the
     * level's height limits, after distance blocks, or once the buffer holds less than one charge
     * step. Example: machine at y=64 with distance 20 covers y=44 to y=84 if the fences are
     * unbroken and energy lasts.
     */
    protected boolean chargeFenceColumn() {
        Level level = m_58904_();
        if (level == null) {
            return false;
        }

        Direction facing = getFacingDirection();
        BlockPos base = m_58899_().m_121945_(facing);
        // Energy cost of one charge level. Example: extraEnergyDemand 1 and energyDemandMultiplier
        // 1.5 give (1+1)*1.5 = 3.0 energy per level.
        double multiplier = InvSlotUpgrade.saturatedAdd(1, upgradeSlot.extraEnergyDemand)
                * upgradeSlot.energyDemandMultiplier;
        EnergyBuffer buffer = getEnergyComponent().getBuffer();
        boolean changed = false;
        int distance = getDistance();
        int minY = level.m_141937_();
        int maxY = level.m_151558_();

        for (int y = m_58899_().m_123342_(); y > minY && y >= m_58899_().m_123342_() - distance && !(buffer.getEnergy() < multiplier); y--) {
            BlockPos fencePos = new BlockPos(base.m_123341_(), y, base.m_123343_());
            BlockState state = level.m_8055_(fencePos);
            if (!state.m_60713_(IC2Registries.IRON_FENCE.get())) {
                break;
            }
            if (chargeFence(level, fencePos, state, multiplier, buffer)) {
                changed = true;
            }
        }

        for (int y = m_58899_().m_123342_(); y < maxY && y <= m_58899_().m_123342_() + distance && !(buffer.getEnergy() < multiplier); y++) {
            BlockPos fencePos = new BlockPos(base.m_123341_(), y, base.m_123343_());
            BlockState state = level.m_8055_(fencePos);
            if (!state.m_60713_(IC2Registries.IRON_FENCE.get())) {
                break;
            }
            if (chargeFence(level, fencePos, state, multiplier, buffer)) {
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Raises a fence's CHARGE toward 15, paying multiplier energy per level, and reports whether
     * the block changed. Example: charge 10, multiplier 2, buffer 7: need 5 costs 10 > 7, so need
     * becomes floor(7/2) = 3, the fence goes to 13 and 6 energy is removed.
     */
    protected static boolean chargeFence(Level level, BlockPos pos, BlockState state, double multiplier, EnergyBuffer buffer) {
        int current = state.m_61143_(IronFenceBlock.CHARGE);
        int need = 15 - current;
        if (need <= 0) {
            return false;
        }

        // Fills only as many levels as the buffer can pay for in full; a result of zero leaves the
        // block unchanged.
        if (need * multiplier > buffer.getEnergy()) {
            need = Mth.m_14107_(buffer.getEnergy() / multiplier);
        }
        if (need <= 0) {
            return false;
        }

        level.m_7731_(pos, state.m_61124_(IronFenceBlock.CHARGE, current + need), Block.UPDATE_ALL);
        buffer.removeEnergy(need * multiplier);
        return true;
    }

    /**
     * The external signal is passed through the upgrade slot, which can alter it; a level-less
     * entity counts as unpowered so the pass may run.
     */
    protected boolean hasRedstoneInput() {
        Level level = m_58904_();
        if (level == null) {
            return false;
        }
        int externalInput = level.m_277086_(m_58899_());
        return upgradeSlot.getRedstoneInput(externalInput) > 0;
    }

    protected void onUpgradeChanged() {
        setOverclockRates();
        m_6596_();
    }

    /**
     * Derives sink tier and capacity from the upgrades via applyModifier. Example: no extra tier
     * gives tier 1; extraEnergyStorage 10000 with multiplier 1.0 gives capacity 10100. Capacity is
     * clamped to at least 0.
     */
    protected void setOverclockRates() {
        int tier = applyModifier(DEFAULT_TIER, upgradeSlot.extraTier, 1.0D);
        configuredEnergyCapacity = Math.max(0, applyModifier(DEFAULT_ENERGY_STORAGE, upgradeSlot.extraEnergyStorage,
                upgradeSlot.energyStorageMultiplier));

        EnergyBuffer buffer = getEnergyComponent().getBuffer();
        if (Double.compare(buffer.getCapacity(), configuredEnergyCapacity) != 0) {
            buffer.setCapacityPreservingEnergy(configuredEnergyCapacity);
        }
        // The energy net is refreshed only when the tier actually changes.
        if (getEnergyComponent().getSinkTier() != tier) {
            getEnergyComponent().setSinkTier(tier);
            refreshEnergyNet();
        }
    }

    protected void shrinkPhysicalCapacity() {
        EnergyBuffer buffer = getEnergyComponent().getBuffer();
        if (Double.compare(buffer.getCapacity(), configuredEnergyCapacity) != 0) {
            buffer.setCapacityPreservingEnergy(configuredEnergyCapacity);
        }
    }

    /**
     * Tops the buffer up from the discharge slot, returning true if energy was gained. Nothing
     * happens when less than 1 energy is missing. An item with an energy capability is drained
     * first, but only if its tier does not exceed the machine's sink tier; otherwise, or if it
     * gave nothing, one consumable item is burned.
     */
    protected boolean dischargeItem() {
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
        if (getEnergyTier(stack, machineTier) <= machineTier) {
            IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
            if (storage != null && storage.canExtract()) {
                // The missing amount is a double; values at or above Integer.MAX_VALUE are capped
                // before the int request.
                int request = demanded >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) demanded;
                int extracted = storage.extractEnergy(request, false);
                if (extracted > 0) {
                    buffer.addEnergy(extracted);
                    return true;
                }
            }
        }

        // A burned item always adds its full value, even beyond the missing amount. Example:
        // energy 50, capacity 100, value 1200: capacity is raised to 1250 and the buffer ends at
        // 1250.
        int consumableEnergy = getConsumableEnergyValue(stack);
        if (consumableEnergy <= 0) {
            return false;
        }

        double targetEnergy = buffer.getEnergy() + consumableEnergy;
        if (targetEnergy > buffer.getCapacity()) {
            buffer.setCapacity(targetEnergy);
        }
        // One item is taken from the stack and an emptied stack is replaced by the empty stack
        // before the slot is written back.
        stack.m_41774_(1);
        inventory.setStackInSlot(DISCHARGE_SLOT, stack.m_41619_() ? ItemStack.f_41583_ : stack);
        buffer.addEnergy(consumableEnergy);
        return true;
    }

    /**
     * Fixed energy values for the three burnable items; any other item returns 0 and is not
     * burned.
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
        if (stack.m_41720_() instanceof Powered item) {
            return item.getEnergyTier(stack);
        }
        return fallbackTier;
    }

    protected Direction getFacingDirection() {
        BlockState state = m_58900_();
        return state.m_61138_(MagnetizerBlock.FACING) ? state.m_61143_(MagnetizerBlock.FACING) : Direction.NORTH;
    }

    /**
     * Every side first accepts energy, then the facing side, where the fence column is, is closed;
     * reversing the two calls would leave the front open.
     */
    protected void configureEnergySides() {
        getEnergyComponent().setAccess(EnergyAccess.INPUT);
        getEnergyComponent().setAccess(getFacingDirection(), EnergyAccess.NONE);
    }

    /**
     * Drops the discharge item and all upgrades at the block position and empties each slot, so a
     * second call drops nothing.
     */
    public void dropInventory(Level level) {
        ItemStack discharge = inventory.getStackInSlot(DISCHARGE_SLOT);
        if (!discharge.m_41619_()) {
            Containers.m_18992_(level, m_58899_().m_123341_(), m_58899_().m_123342_(), m_58899_().m_123343_(), discharge);
            inventory.setStackInSlot(DISCHARGE_SLOT, ItemStack.f_41583_);
        }

        for (int slot = 0; slot < upgradeSlot.getSlots(); slot++) {
            ItemStack stack = upgradeSlot.getStackInSlot(slot);
            if (!stack.m_41619_()) {
                Containers.m_18992_(level, m_58899_().m_123341_(), m_58899_().m_123342_(), m_58899_().m_123343_(), stack);
                upgradeSlot.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }
    }

    /**
     * On the client, start and stop events set soundActive and are passed to clientEventHandler if
     * one is set; other ids and server calls go to super.
     */
    @Override
    public boolean m_7531_(int id, int type) {
        Level level = m_58904_();
        if (level == null || !level.f_46443_) {
            return super.m_7531_(id, type);
        }
        if (id == EVENT_START || id == EVENT_STOP) {
            soundActive = id == EVENT_START;
            if (clientEventHandler != null) {
                clientEventHandler.accept(this, id);
            }
            return true;
        }
        return super.m_7531_(id, type);
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("ic2.Magnetizer.gui.name");
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new MagnetizerMu(containerId, playerInventory, this);
    }

    /**
     * Capacity is raised to Integer.MAX_VALUE before super reads the tag and set back by
     * setOverclockRates afterwards.
     */
    @Override
    public void m_142466_(CompoundTag tag) {
        getEnergyComponent().getBuffer().setCapacity(Integer.MAX_VALUE);
        super.m_142466_(tag);
        // 10 is the NBT type id of a compound tag
        if (tag.m_128425_(INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            inventory.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
        }
        if (tag.m_128425_(UPGRADE_INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            upgradeSlot.deserializeNBT(tag.m_128469_(UPGRADE_INVENTORY_TAG));
        }
        // Runs after both inventories are read, because capacity and tier depend on the loaded
        // upgrades; soundActive is cleared until the next fence pass sets it.
        setOverclockRates();
        configureEnergySides();
        soundActive = false;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_(INVENTORY_TAG, inventory.serializeNBT());
        tag.m_128365_(UPGRADE_INVENTORY_TAG, upgradeSlot.serializeNBT());
    }

    @Override
    public double getEnergy() {
        return getEnergyComponent().getBuffer().getEnergy();
    }

    /**
     * A successful use also brings capacity back to the configured value.
     */
    @Override
    public boolean useEnergy(double amount) {
        boolean result = getEnergyComponent().getBuffer().useEnergy(amount);
        if (result) {
            shrinkPhysicalCapacity();
        }
        return result;
    }

    @Override
    public Set<UpgradableProperty> getUpgradableProperties() {
        return EnumSet.of(UpgradableProperty.Augmentable, UpgradableProperty.RedstoneSensitive,
                UpgradableProperty.Transformer, UpgradableProperty.EnergyStorage);
    }

    /**
     * Accepts only a side whose axis passes m_122479_ and that differs from the current facing.
     */
    @Override
    public boolean wrenchCanSetFacing(Player player, int side) {
        Direction direction = Direction.m_122376_(side);
        return direction.m_122434_().m_122479_() && getFacing() != side;
    }

    @Override
    public short getFacing() {
        return (short) getFacingDirection().m_122411_();
    }

    /**
     * Changing facing rewrites the block state and reopens the energy sides, since the closed side
     * follows the facing.
     */
    @Override
    public void setFacing(short side) {
        Direction direction = Direction.m_122376_(side);
        if (!direction.m_122434_().m_122479_()) {
            return;
        }

        Level level = m_58904_();
        if (level == null) {
            return;
        }

        BlockState state = m_58900_();
        if (state.m_61138_(MagnetizerBlock.FACING) && state.m_61143_(MagnetizerBlock.FACING) != direction) {
            level.m_7731_(m_58899_(), state.m_61124_(MagnetizerBlock.FACING, direction), Block.UPDATE_ALL);
            configureEnergySides();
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
        return new ItemStack(IC2Registries.MAGNETIZER_ITEM.get());
    }

    /**
     * Computes round((base + extra) * multiplier), capping at Integer.MAX_VALUE. Example: base
     * 100, extra 50, multiplier 2.0 gives 300.
     */
    protected static int applyModifier(int base, int extra, double multiplier) {
        double result = Math.round(((double) base + extra) * multiplier);
        return result > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) result;
    }

    /**
     * The single-slot inventory; its rules match what dischargeItem can use.
     */
    protected class MagnetizerInventory extends ItemStackHandler {
        protected MagnetizerInventory() {
            super(INVENTORY_SIZE);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            if (slot != DISCHARGE_SLOT) {
                return false;
            }
            // Burnable items are accepted whatever the machine tier.
            if (getConsumableEnergyValue(stack) > 0) {
                return true;
            }

            int tier = getEnergyComponent().getSinkTier();
            if (getEnergyTier(stack, tier) > tier) {
                return false;
            }

            IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
            // The extract call passes true as the simulate flag, so an item is accepted only if it
            // could give energy now, and no energy is moved.
            return storage != null && storage.extractEnergy(Integer.MAX_VALUE, true) > 0;
        }

        /**
         * Marks the owning machine so inventory changes are saved.
         */
        @Override
        protected void onContentsChanged(int slot) {
            MagnetizerBE.this.m_6596_();
        }
    }
}

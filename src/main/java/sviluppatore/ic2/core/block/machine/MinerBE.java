package sviluppatore.ic2.core.block.machine;

import java.util.EnumSet;
import java.util.List;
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
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.IFluidBlock;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.IC2;
import sviluppatore.ic2.core.block.EnergyBE;
import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.block.invslot.InvSlotUpgrade;
import sviluppatore.ic2.core.energy.EnergyAccess;
import sviluppatore.ic2.core.energy.EnergyBuffer;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.BaseEnergy;
import sviluppatore.ic2.core.item.Powered;
import sviluppatore.ic2.core.item.tool.ElectricDrill;
import sviluppatore.ic2.core.item.tool.Scanner;
import sviluppatore.ic2.core.network.IC2Network;
import sviluppatore.ic2.core.upgrade.IUpgradableBlock;
import sviluppatore.ic2.core.upgrade.MachineUpgrade;
import sviluppatore.ic2.core.upgrade.UpgradableProperty;

/**
 * Digs a shaft straight down. Below the miner hangs a column of mining pipes ending in a mining
 * tip; the block under the tip is drilled with the drill item (which the miner charges), and the
 * shaft then grows by one pipe from the pipe slot. With a charged scanner, each new layer is
 * scanned once and the valuable ores within its radius around the tip are mined first. Drops go
 * into the 15-slot buffer. A liquid met by the shaft is handed to an adjacent pump
 * (canProvideLiquid / getLiquidPos); the shaft goes through it once the pump has taken it, or at
 * once when no pump is there.
 */
public class MinerBE extends EnergyBE implements MenuProvider, IWrenchable, IUpgradableBlock {
    public static final int DRILL_SLOT = 0;
    public static final int PIPE_SLOT = 1;
    public static final int SCANNER_SLOT = 2;
    public static final int DISCHARGE_SLOT = 3;
    public static final int BUFFER_SLOT_START = 4;
    public static final int BUFFER_SLOT_COUNT = 15;
    public static final int INVENTORY_SIZE = BUFFER_SLOT_START + BUFFER_SLOT_COUNT;
    public static final int UPGRADE_SLOT_COUNT = 1;
    public static final int DEFAULT_ENERGY_STORAGE = 1_000;
    public static final int DEFAULT_TIER = 1;
    public static final int EVENT_START = 0;
    public static final int EVENT_STOP = 1;

    private static final String INVENTORY_TAG = "inventory";
    private static final String UPGRADE_INVENTORY_TAG = "upgrade";
    private static final String PROGRESS_TAG = "progress";
    private static final String SCAN_LAYER_TAG = "scanLayer";
    private static final String SCAN_RADIUS_TAG = "scanRadius";

    @Nullable
    protected static BiConsumer<MinerBE, Integer> clientEventHandler;

    protected MinerInventory inventory = new MinerInventory();
    protected InvSlotUpgrade upgradeSlot = new InvSlotUpgrade(this, UPGRADE_SLOT_COUNT, this::onUpgradeChanged);
    protected IItemHandler automationInventory = new AutomationInventory();
    protected LazyOptional<IItemHandler> itemCapability = LazyOptional.of(() -> this.automationInventory);
    /** Ticks spent drilling the current block. */
    protected int progress;
    /** The layer the scanner last scanned, or Integer.MIN_VALUE for none, and its radius. */
    protected int scanLayer = Integer.MIN_VALUE;
    protected int scanRadius;
    /** The liquid the shaft met this tick, null when none. */
    @Nullable
    protected BlockPos liquidPos;
    protected int configuredEnergyCapacity = DEFAULT_ENERGY_STORAGE;

    public MinerBE(BlockPos pos, BlockState state) {
        super(IC2Registries.MINER_BLOCK_ENTITY.get(), pos, state, DEFAULT_ENERGY_STORAGE, DEFAULT_TIER, 0);
        this.getEnergyComponent().setAccess(EnergyAccess.INPUT);
        this.applyUpgradeState();
    }

    public static void setClientEventHandler(@Nullable BiConsumer<MinerBE, Integer> handler) {
        clientEventHandler = handler;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        this.applyUpgradeState();
    }

    public void serverTick() {
        boolean changed = this.dischargeItem();
        changed |= this.chargeItem(DRILL_SLOT);
        changed |= this.chargeItem(SCANNER_SLOT);

        for (int slot = 0; slot < this.upgradeSlot.getSlots(); slot++) {
            ItemStack stack = this.upgradeSlot.getStackInSlot(slot);

            if (!stack.m_41619_() && stack.m_41720_() instanceof MachineUpgrade upgrade && upgrade.onTick(stack, this)) {
                changed = true;
            }
        }

        int oldProgress = this.progress;
        boolean active = this.m_58904_() instanceof ServerLevel level && this.work(level);
        changed |= oldProgress != this.progress;
        boolean wasActive = this.isActiveState();

        if (wasActive != active) {
            IC2Network.sendBlockEntityEvent(this.m_58904_(), this.m_58899_(), active ? EVENT_START : EVENT_STOP, 0);
            this.m_58904_().m_7731_(this.m_58899_(), this.m_58900_().m_61124_(MinerBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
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

    public int getProgress() {
        return this.progress;
    }

    public boolean canProvideLiquid() {
        return this.liquidPos != null;
    }

    public BlockPos getLiquidPos() {
        return this.liquidPos;
    }

    /**
     * One tick of work: drill the next block (or an ore the scanner found), or lengthen the shaft
     * into the space below the tip. Returns whether the miner worked.
     */
    protected boolean work(ServerLevel level) {
        this.liquidPos = null;
        Block pipe = IC2Registries.MINING_PIPE.get();
        BlockPos end = this.m_58899_().m_7495_();

        while (level.m_8055_(end).m_60713_(pipe)) {
            end = end.m_7495_();
        }

        // With a tip at the end of the pipes, the shaft continues below it; without one (a new
        // miner, or a tip that was broken) the tip is placed at the end first.
        boolean hasTip = level.m_8055_(end).m_60713_(IC2Registries.MINING_TIP.get());
        BlockPos target = hasTip ? end.m_7495_() : end;

        if (hasTip) {
            BlockPos ore = this.findOre(level, end);

            if (ore != null) {
                return this.dig(level, ore);
            }
        }

        if (target.m_123342_() < level.m_141937_()) {
            this.progress = 0;
            return false;
        }

        BlockState state = level.m_8055_(target);
        FluidState fluid = state.m_60819_();

        if (!fluid.m_76178_() || state.m_60734_() instanceof LiquidBlock || state.m_60734_() instanceof IFluidBlock) {
            // A source liquid waits for an adjacent pump to take it; flowing liquid, or liquid
            // with no pump to take it, is pushed aside by the pipe.
            if (fluid.m_76170_()) {
                this.liquidPos = target;

                if (this.hasPump(level)) {
                    return false;
                }
            }

            return this.extend(level, end, hasTip, target);
        }

        if (state.m_247087_()) {
            return this.extend(level, end, hasTip, target);
        }

        return this.dig(level, target);
    }

    /**
     * Moves the tip to target, turning the old tip into a pipe. Every step uses one pipe from the
     * pipe slot.
     */
    protected boolean extend(ServerLevel level, BlockPos end, boolean hasTip, BlockPos target) {
        this.progress = 0;
        ItemStack pipes = this.inventory.getStackInSlot(PIPE_SLOT);

        if (!pipes.m_150930_(IC2Registries.MINING_PIPE.get().m_5456_())) {
            return false;
        }

        this.inventory.extractItem(PIPE_SLOT, 1, false);

        if (hasTip) {
            level.m_7731_(end, IC2Registries.MINING_PIPE.get().m_49966_(), Block.UPDATE_ALL);
        }

        level.m_7731_(target, IC2Registries.MINING_TIP.get().m_49966_(), Block.UPDATE_ALL);
        return true;
    }

    /**
     * Drills the block at target with the drill item. The time follows the drill's speed on the
     * block as a player's digging would; when done the drill pays for the block and the drops go
     * to the buffer. A full buffer or an unbreakable block stops the miner.
     */
    protected boolean dig(ServerLevel level, BlockPos target) {
        ItemStack drill = this.inventory.getStackInSlot(DRILL_SLOT);
        BlockState state = level.m_8055_(target);
        float hardness = state.m_60800_(level, target);

        if (!(drill.m_41720_() instanceof ElectricDrill) || hardness < 0.0F) {
            this.progress = 0;
            return false;
        }

        BlockEntity blockEntity = state.m_155947_() ? level.m_7702_(target) : null;
        List<ItemStack> drops = Block.m_49874_(state, level, target, blockEntity, null, drill);

        if (!this.canStore(drops)) {
            return false;
        }

        float speed = Math.max(1.0F, drill.m_41720_().m_8102_(drill, state));
        // Ticks as for a player: hardness · 30 / speed with the right tool, · 100 without.
        int length = Math.max(1, (int) Math.ceil(hardness * (drill.m_41720_().isCorrectToolForDrops(drill, state) ? 30.0F : 100.0F) / speed));

        if (++this.progress < length) {
            return true;
        }

        this.progress = 0;
        drill.m_41720_().m_6813_(drill, level, state, target, null);
        this.inventory.setStackInSlot(DRILL_SLOT, drill);
        level.m_7471_(target, false);

        for (ItemStack drop : drops) {
            this.store(drop);
        }

        return true;
    }

    /**
     * With a charged scanner, pays one scan for each new layer of the tip and returns the first
     * valuable ore of that layer within the scan radius, if any.
     */
    @Nullable
    protected BlockPos findOre(ServerLevel level, BlockPos tip) {
        ItemStack stack = this.inventory.getStackInSlot(SCANNER_SLOT);

        if (!(stack.m_41720_() instanceof Scanner scanner)) {
            return null;
        }

        if (this.scanLayer != tip.m_123342_()) {
            int radius = scanner.startLayerScan(stack);

            if (radius <= 0) {
                return null;
            }

            this.inventory.setStackInSlot(SCANNER_SLOT, stack);
            this.scanLayer = tip.m_123342_();
            this.scanRadius = radius;
        }

        for (int x = -this.scanRadius; x <= this.scanRadius; x++) {
            for (int z = -this.scanRadius; z <= this.scanRadius; z++) {
                BlockPos pos = tip.m_7918_(x, 0, z);
                ItemStack blockStack = new ItemStack(level.m_8055_(pos).m_60734_().m_5456_());

                if (!blockStack.m_41619_() && IC2.VALUABLE_ORES.isValuable(blockStack)) {
                    return pos;
                }
            }
        }

        return null;
    }

    protected boolean hasPump(Level level) {
        for (Direction direction : Direction.values()) {
            if (level.m_7702_(this.m_58899_().m_121945_(direction)) instanceof PumpBE) {
                return true;
            }
        }

        return false;
    }

    /**
     * Whether all the stacks fit into the buffer together.
     */
    protected boolean canStore(List<ItemStack> drops) {
        ItemStackHandler copy = new ItemStackHandler(BUFFER_SLOT_COUNT);

        for (int slot = 0; slot < BUFFER_SLOT_COUNT; slot++) {
            copy.setStackInSlot(slot, this.inventory.getStackInSlot(BUFFER_SLOT_START + slot).m_41777_());
        }

        for (ItemStack drop : drops) {
            ItemStack rest = drop.m_41777_();

            for (int slot = 0; slot < BUFFER_SLOT_COUNT && !rest.m_41619_(); slot++) {
                rest = copy.insertItem(slot, rest, false);
            }

            if (!rest.m_41619_()) {
                return false;
            }
        }

        return true;
    }

    protected void store(ItemStack drop) {
        ItemStack rest = drop.m_41777_();

        for (int slot = BUFFER_SLOT_START; slot < INVENTORY_SIZE && !rest.m_41619_(); slot++) {
            rest = this.inventory.insertItem(slot, rest, false);
        }
    }

    /**
     * Charges the energy item in the slot from the buffer, as far as the item takes it.
     */
    protected boolean chargeItem(int slot) {
        ItemStack stack = this.inventory.getStackInSlot(slot);
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        int available = buffer.getWholeEnergy();

        if (!(stack.m_41720_() instanceof BaseEnergy) || available <= 0) {
            return false;
        }

        IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
        int accepted = storage == null ? 0 : storage.receiveEnergy(available, false);

        if (accepted <= 0) {
            return false;
        }

        buffer.removeEnergy(accepted);
        this.inventory.setStackInSlot(slot, stack);
        return true;
    }

    protected boolean dischargeItem() {
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        double demanded = this.configuredEnergyCapacity - buffer.getEnergy();
        ItemStack stack = this.inventory.getStackInSlot(DISCHARGE_SLOT);

        if (demanded < 1.0D || stack.m_41619_()) {
            return false;
        }

        int machineTier = this.getEnergyComponent().getSinkTier();

        // Items that are not Powered count as the machine's own tier.
        if (getEnergyTier(stack, machineTier) <= machineTier) {
            IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);

            if (storage != null && storage.canExtract()) {
                int extracted = storage.extractEnergy(demanded >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) demanded, false);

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

        // The whole value of the item is stored: the buffer may hold more than its capacity
        // until that is used up.
        this.inventory.extractItem(DISCHARGE_SLOT, 1, false);
        buffer.setCapacity(Math.max(buffer.getCapacity(), buffer.getEnergy() + consumableEnergy));
        buffer.addEnergy(consumableEnergy);
        buffer.setCapacityPreservingEnergy(this.configuredEnergyCapacity);
        return true;
    }

    protected static int getConsumableEnergyValue(ItemStack stack) {
        if (stack.m_150930_(IC2Registries.SINGLE_USE_BATTERY.get())) {
            return 1_200;
        }

        if (stack.m_150930_(Items.f_42451_)) {
            return 800;
        }

        return stack.m_150930_(IC2Registries.ENERGIUM_DUST.get()) ? 16_000 : 0;
    }

    protected static int getEnergyTier(ItemStack stack, int fallbackTier) {
        return stack.m_41720_() instanceof Powered item ? item.getEnergyTier(stack) : fallbackTier;
    }

    protected void onUpgradeChanged() {
        this.applyUpgradeState();
        this.m_6596_();
    }

    /**
     * Transformer upgrades raise the tier, energy storage upgrades the capacity.
     */
    protected void applyUpgradeState() {
        int tier = InvSlotUpgrade.saturatedAdd(DEFAULT_TIER, this.upgradeSlot.extraTier);
        double capacity = Math.round((DEFAULT_ENERGY_STORAGE + (double) this.upgradeSlot.extraEnergyStorage) * this.upgradeSlot.energyStorageMultiplier);
        this.configuredEnergyCapacity = (int) Math.max(0.0D, Math.min(Integer.MAX_VALUE, capacity));
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();

        if (buffer.getCapacity() != this.configuredEnergyCapacity) {
            buffer.setCapacityPreservingEnergy(this.configuredEnergyCapacity);
        }

        if (this.getEnergyComponent().getSinkTier() != tier) {
            this.getEnergyComponent().setSinkTier(tier);
            this.refreshEnergyNet();
        }
    }

    protected boolean isActiveState() {
        BlockState state = this.m_58900_();
        return state.m_61138_(MinerBlock.ACTIVE) && state.m_61143_(MinerBlock.ACTIVE);
    }

    public void dropInventory(Level level) {
        for (ItemStackHandler handler : List.of(this.inventory, this.upgradeSlot)) {
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack stack = handler.getStackInSlot(slot);

                if (!stack.m_41619_()) {
                    Containers.m_18992_(level, this.m_58899_().m_123341_(), this.m_58899_().m_123342_(), this.m_58899_().m_123343_(), stack);
                    // Cleared so that a second call drops nothing.
                    handler.setStackInSlot(slot, ItemStack.f_41583_);
                }
            }
        }
    }

    @Override
    public boolean m_7531_(int id, int type) {
        Level level = this.m_58904_();

        // On the client the event goes to the handler the miner screen installed (sounds).
        if (level != null && level.f_46443_ && clientEventHandler != null) {
            clientEventHandler.accept(this, id);
            return true;
        }

        return super.m_7531_(id, type);
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("ic2.Miner.gui.name");
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new MinerMu(containerId, playerInventory, this);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        // Opened up so the saved energy is not clipped before the upgrades are back.
        this.getEnergyComponent().getBuffer().setCapacity(Integer.MAX_VALUE);
        super.m_142466_(tag);
        this.progress = tag.m_128451_(PROGRESS_TAG);
        this.scanLayer = tag.m_128425_(SCAN_LAYER_TAG, Tag.TAG_INT) ? tag.m_128451_(SCAN_LAYER_TAG) : Integer.MIN_VALUE;
        this.scanRadius = tag.m_128451_(SCAN_RADIUS_TAG);

        if (tag.m_128425_(INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            this.inventory.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
        }

        if (tag.m_128425_(UPGRADE_INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            this.upgradeSlot.deserializeNBT(tag.m_128469_(UPGRADE_INVENTORY_TAG));
        }

        this.applyUpgradeState();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_(PROGRESS_TAG, this.progress);
        tag.m_128405_(SCAN_LAYER_TAG, this.scanLayer);
        tag.m_128405_(SCAN_RADIUS_TAG, this.scanRadius);
        tag.m_128365_(INVENTORY_TAG, this.inventory.serializeNBT());
        tag.m_128365_(UPGRADE_INVENTORY_TAG, this.upgradeSlot.serializeNBT());
    }

    @NotNull
    @Override
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        return capability == ForgeCapabilities.ITEM_HANDLER ? this.itemCapability.cast() : super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        this.itemCapability.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        this.itemCapability = LazyOptional.of(() -> this.automationInventory);
    }

    @Override
    public double getEnergy() {
        return this.getEnergyComponent().getBuffer().getEnergy();
    }

    @Override
    public boolean useEnergy(double amount) {
        return this.getEnergyComponent().getBuffer().useEnergy(amount);
    }

    @Override
    public Set<UpgradableProperty> getUpgradableProperties() {
        return EnumSet.of(UpgradableProperty.Transformer, UpgradableProperty.EnergyStorage, UpgradableProperty.ItemProducing);
    }

    @Override
    public boolean wrenchCanSetFacing(Player player, int side) {
        return false;
    }

    @Override
    public short getFacing() {
        BlockState state = this.m_58900_();
        return (short) (state.m_61138_(MinerBlock.FACING) ? state.m_61143_(MinerBlock.FACING) : Direction.NORTH).m_122411_();
    }

    @Override
    public void setFacing(short side) {
        Direction direction = Direction.m_122376_(side);
        Level level = this.m_58904_();
        BlockState state = this.m_58900_();

        if (level != null && state.m_61138_(MinerBlock.FACING) && state.m_61143_(MinerBlock.FACING) != direction) {
            level.m_7731_(this.m_58899_(), state.m_61124_(MinerBlock.FACING, direction), Block.UPDATE_ALL);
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
        return new ItemStack(IC2Registries.MINER.get());
    }

    /**
     * Slot 0 takes drills, 1 mining pipes, 2 scanners, 3 energy items within the tier and
     * consumables; the buffer takes nothing through insertItem except from the miner itself.
     */
    protected class MinerInventory extends ItemStackHandler {
        protected MinerInventory() {
            super(INVENTORY_SIZE);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return switch (slot) {
                case DRILL_SLOT -> stack.m_41720_() instanceof ElectricDrill;
                case PIPE_SLOT -> stack.m_150930_(IC2Registries.MINING_PIPE.get().m_5456_());
                case SCANNER_SLOT -> stack.m_41720_() instanceof Scanner;
                case DISCHARGE_SLOT -> getConsumableEnergyValue(stack) > 0
                        || getEnergyTier(stack, MinerBE.this.getEnergyComponent().getSinkTier()) <= MinerBE.this.getEnergyComponent().getSinkTier()
                        && stack.getCapability(ForgeCapabilities.ENERGY).resolve().map(storage -> storage.extractEnergy(Integer.MAX_VALUE, true) > 0).orElse(false);
                default -> slot >= BUFFER_SLOT_START && slot < INVENTORY_SIZE;
            };
        }

        @Override
        protected void onContentsChanged(int slot) {
            MinerBE.this.m_6596_();
        }
    }

    /**
     * Automation on every side: pipes can be fed in and the buffer emptied; the other slots are
     * left to the menu.
     */
    protected class AutomationInventory implements IItemHandler {
        @Override
        public int getSlots() {
            return INVENTORY_SIZE;
        }

        @Override
        @NotNull
        public ItemStack getStackInSlot(int slot) {
            return MinerBE.this.inventory.getStackInSlot(slot);
        }

        @Override
        @NotNull
        public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            return slot == PIPE_SLOT ? MinerBE.this.inventory.insertItem(slot, stack, simulate) : stack;
        }

        @Override
        @NotNull
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return slot >= BUFFER_SLOT_START ? MinerBE.this.inventory.extractItem(slot, amount, simulate) : ItemStack.f_41583_;
        }

        @Override
        public int getSlotLimit(int slot) {
            return MinerBE.this.inventory.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return slot == PIPE_SLOT && MinerBE.this.inventory.isItemValid(slot, stack);
        }
    }
}

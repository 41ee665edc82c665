package sviluppatore.ic2.core.block.generator;

import java.util.Random;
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
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.WindSimulation;
import sviluppatore.ic2.core.block.EnergyBE;
import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.energy.EnergyAccess;
import sviluppatore.ic2.core.energy.EnergyBuffer;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.Powered;
import sviluppatore.ic2.core.network.IC2Network;

/**
 * Wind mill: every CHECK_RATE ticks it reads the wind at its height and the blocks around it,
 * which set the EU it makes per tick (the subproduction). Above OVERHEAT_START it may break.
 */
public class WindGenBE extends EnergyBE implements IWrenchable, MenuProvider {
    public static final int EVENT_START = 0;
    public static final int EVENT_STOP = 1;
    @Nullable
    protected static BiConsumer<WindGenBE, Boolean> clientEventHandler;

    public static void setClientEventHandler(@Nullable BiConsumer<WindGenBE, Boolean> handler) {
        clientEventHandler = handler;
    }

    public static final int TIER = 1;
    public static final int MAX_STORAGE = 100;
    public static final int CHARGE_SLOT = 0;
    public static final int CHECK_RATE = 128;
    /**
     * Wind as WindSimulation gives it (about 10 to 40 near sea level) is divided by this, so a
     * full gauge (3.0 EU/t) needs a wind of 30.
     */
    public static final double WIND_DIVISOR = 10.0D;
    /**
     * Each non-air block in the 9x5x9 box around and above the mill takes 1 % off the output.
     */
    public static final double OBSTRUCTION_LOSS = 0.01D;
    public static final double OVERHEAT_START = 5.0D;
    public static final double OVERHEAT_FULL = 10.0D;

    private static final Random RANDOM = new Random();
    private static final String INVENTORY_TAG = "inventory";

    protected ItemStackHandler inventory = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return slot == CHARGE_SLOT && canCharge(stack);
        }

        @Override
        protected void onContentsChanged(int slot) {
            WindGenBE.this.m_6596_();
        }
    };
    protected LazyOptional<IItemHandler> inventoryCapability = LazyOptional.of(() -> this.inventory);

    /**
     * A random start phase keeps mills placed together from scanning on the same tick.
     */
    protected int ticker = RANDOM.nextInt(CHECK_RATE);
    protected int obstructions = -1;
    protected double subproduction;

    public WindGenBE(BlockPos pos, BlockState state) {
        super(IC2Registries.WIND_GENERATOR_BLOCK_ENTITY.get(), pos, state, MAX_STORAGE, 0, TIER);
        getEnergyComponent().setAccess(EnergyAccess.OUTPUT);
    }

    @Override
    public void onLoad() {
        getEnergyComponent().setAccess(EnergyAccess.OUTPUT);
        super.onLoad();
        // On the client the stored ACTIVE value is replayed so the loop sound resumes at once.
        Level level = m_58904_();
        if (level != null && level.f_46443_ && clientEventHandler != null && m_58900_().m_61138_(WindGenBlock.ACTIVE)) {
            clientEventHandler.accept(this, m_58900_().m_61143_(WindGenBlock.ACTIVE));
        }
    }

    /**
     * The wind is sampled first (on the first tick and every CHECK_RATE after), then this tick's
     * subproduction is added if it fits, then the charge slot and Forge Energy neighbours are fed.
     */
    public void serverTick() {
        if (this.ticker++ % CHECK_RATE == 0) {
            updateSubproduction();
            if (m_58901_()) {
                return;
            }
        }

        EnergyBuffer buffer = getEnergyComponent().getBuffer();
        if (this.subproduction > 0.0D && buffer.getEnergy() + this.subproduction <= MAX_STORAGE) {
            buffer.addEnergy(this.subproduction);
            m_6596_();
        }
        chargeItem();
        pushDirectForgeEnergy();
        setActive(this.subproduction > 0.0D);
    }

    /**
     * Output = wind at the mill's height / WIND_DIVISOR, less OBSTRUCTION_LOSS per obstructing
     * block (never below 0). An overheating mill (above OVERHEAT_START) breaks with a chance that
     * grows to 1 at OVERHEAT_FULL.
     */
    protected void updateSubproduction() {
        if (!(m_58904_() instanceof ServerLevel level)) {
            return;
        }
        this.obstructions = countObstructions(level);
        double wind = WindSimulation.get(level).getWindAt(this.f_58858_.m_123342_());
        this.subproduction = Math.max(0.0D, wind / WIND_DIVISOR * (1.0D - this.obstructions * OBSTRUCTION_LOSS));
        if (this.subproduction > OVERHEAT_START
                && RANDOM.nextDouble() < (this.subproduction - OVERHEAT_START) / (OVERHEAT_FULL - OVERHEAT_START)) {
            level.m_46961_(this.f_58858_, true);
        }
    }

    /**
     * Non-air blocks in x and z within 4 and y from 0 to +4 of the mill, the mill itself excluded.
     */
    protected int countObstructions(Level level) {
        int count = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = -4; x <= 4; x++) {
            for (int y = 0; y <= 4; y++) {
                for (int z = -4; z <= 4; z++) {
                    cursor.m_122178_(this.f_58858_.m_123341_() + x, this.f_58858_.m_123342_() + y, this.f_58858_.m_123343_() + z);
                    if ((x != 0 || y != 0 || z != 0) && !level.m_8055_(cursor).m_60795_()) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    public ItemStackHandler getInventory() {
        return this.inventory;
    }

    public double getEnergy() {
        return getEnergyComponent().getBuffer().getEnergy();
    }

    public double getSubproduction() {
        return this.subproduction;
    }

    public void dropInventory(Level level) {
        ItemStack stack = this.inventory.getStackInSlot(CHARGE_SLOT);
        if (!stack.m_41619_()) {
            Containers.m_18992_(level, this.f_58858_.m_123341_(), this.f_58858_.m_123342_(), this.f_58858_.m_123343_(), stack);
            // Emptied after spawning, so a second call drops nothing.
            this.inventory.setStackInSlot(CHARGE_SLOT, ItemStack.f_41583_);
        }
    }

    /**
     * Offers the whole buffer (at least 1) and removes only what the item accepted.
     */
    protected boolean chargeItem() {
        EnergyBuffer buffer = getEnergyComponent().getBuffer();
        ItemStack stack = this.inventory.getStackInSlot(CHARGE_SLOT);
        if (buffer.getEnergy() < 1.0D || !canCharge(stack)) {
            return false;
        }
        IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
        int amount = buffer.getEnergy() >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) buffer.getEnergy();
        int received = storage == null ? 0 : storage.receiveEnergy(amount, false);
        if (received <= 0) {
            return false;
        }
        buffer.removeEnergy(received);
        this.inventory.setStackInSlot(CHARGE_SLOT, stack);
        return true;
    }

    /**
     * Single items of tier TIER or lower (non-Powered items count as TIER) that take energy.
     */
    protected static boolean canCharge(ItemStack stack) {
        if (stack.m_41619_() || stack.m_41613_() > 1
                || stack.m_41720_() instanceof Powered item && item.getEnergyTier(stack) > TIER) {
            return false;
        }
        IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
        return storage != null && storage.canReceive() && storage.receiveEnergy(Integer.MAX_VALUE, true) > 0;
    }

    /**
     * The state is written, and start/stop sent, only when ACTIVE changes.
     */
    protected void setActive(boolean active) {
        Level level = m_58904_();
        BlockState state = m_58900_();
        if (level == null || !state.m_61138_(WindGenBlock.ACTIVE) || state.m_61143_(WindGenBlock.ACTIVE) == active) {
            return;
        }
        level.m_7731_(this.f_58858_, state.m_61124_(WindGenBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
        if (!level.f_46443_) {
            IC2Network.sendBlockEntityEvent(level, this.f_58858_, active ? EVENT_START : EVENT_STOP, 0);
        }
        m_6596_();
    }

    @Override
    public boolean m_7531_(int id, int type) {
        Level level = m_58904_();
        if (level != null && level.f_46443_ && clientEventHandler != null && (id == EVENT_START || id == EVENT_STOP)) {
            clientEventHandler.accept(this, id == EVENT_START);
            return true;
        }
        return super.m_7531_(id, type);
    }

    protected Direction getFacingDirection() {
        BlockState state = m_58900_();
        return state.m_61138_(WindGenBlock.FACING) ? state.m_61143_(WindGenBlock.FACING) : Direction.NORTH;
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("ic2.WindGenerator.gui.name");
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new WindGenMu(containerId, playerInventory, this);
    }

    @Override
    public boolean wrenchCanSetFacing(Player player, int side) {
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
        BlockState state = m_58900_();
        if (level != null && state.m_61138_(WindGenBlock.FACING) && state.m_61143_(WindGenBlock.FACING) != direction) {
            level.m_7731_(this.f_58858_, state.m_61124_(WindGenBlock.FACING, direction), Block.UPDATE_ALL);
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
        return new ItemStack(IC2Registries.WIND_GENERATOR.get());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Subproduction is not saved; it is sampled again on the first tick.
        if (tag.m_128425_(INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            this.inventory.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
        }
        getEnergyComponent().setAccess(EnergyAccess.OUTPUT);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_(INVENTORY_TAG, this.inventory.serializeNBT());
    }

    @Override
    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        if (capability == ForgeCapabilities.ITEM_HANDLER) {
            return this.inventoryCapability.cast();
        }
        return super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        this.inventoryCapability.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        this.inventoryCapability = LazyOptional.of(() -> this.inventory);
    }
}

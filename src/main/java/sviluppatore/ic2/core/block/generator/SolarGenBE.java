/*
 * Runs a solar generator block entity that adds energy to its output-only EnergyBE buffer while
 * the sun is visible above it, scaled by the light at the top of its column. serverTick gains
 * energy, charges the item in its single slot, then calls pushDirectForgeEnergy, in that order. It
 * then counts producing against idle ticks to drive the block's ACTIVE flag. Sun visibility is
 * cached and rechecked every 128 ticks, and both counters start at random offsets, so checks and
 * updates are spread across ticks. The one-slot inventory is exposed as an item-handler capability
 * and saved to NBT together with the fuel value.
 */
package sviluppatore.ic2.core.block.generator;

import java.util.Random;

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
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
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

public class SolarGenBE extends EnergyBE implements IWrenchable, MenuProvider {
    public static final int PRODUCTION = 1;
    public static final int TIER = 1;
    public static final int MAX_STORAGE = 2;
    public static final int CHARGE_SLOT = 0;
    public static final int INVENTORY_SIZE = 1;
    /**
     * Number of ticks between sun-visibility checks.
     */
    public static final int TICK_RATE = 128;
    /**
     * Number of ticks between updates of the block's ACTIVE flag.
     */
    private static final int ACTIVE_UPDATE_RATE = 256;
    private static final double SOLAR_BASE_VALUE = 1.0;
    private static final String INVENTORY_TAG = "inventory";
    private static final String FUEL_TAG = "fuel";
    private static final Random RANDOM = new Random();
    protected SolarInventory inventory;
    protected LazyOptional<IItemHandler> inventoryCapability;
    protected int ticker;
    protected int ticksSinceLastActiveUpdate;
    protected int activityMeter;
    protected int fuel;
    protected boolean sunIsVisible;

    public SolarGenBE(BlockPos pos, BlockState state) {
        super((BlockEntityType) IC2Registries.SOLAR_GENERATOR_BLOCK_ENTITY.get(), pos, state, 2.0, 0, 1);
        this.inventory = new SolarInventory();
        this.inventoryCapability = LazyOptional.of(() -> {
            return this.inventory;
        });
        this.ticker = RANDOM.nextInt(TICK_RATE);
        this.ticksSinceLastActiveUpdate = RANDOM.nextInt(ACTIVE_UPDATE_RATE);
        // Output-only access is set here and set again in onLoad and after reading NBT, so the
        // generator stays output-only after loading.
        this.getEnergyComponent().setAccess(EnergyAccess.OUTPUT);
    }

    /**
     * Visibility is computed at load instead of waiting for the next 128-tick check, which could
     * be up to 127 ticks away because of the random ticker offset.
     */
    public void onLoad() {
        this.getEnergyComponent().setAccess(EnergyAccess.OUTPUT);
        super.onLoad();
        this.updateSunVisibility();
    }

    public void serverTick() {
        boolean active = this.gainEnergy();
        this.chargeItem();
        this.pushDirectForgeEnergy();
        // Every 256 ticks the ACTIVE flag shows whether producing ticks outnumbered idle ones
        // since the last update, and the meter resets; for example, 200 producing and 56 idle
        // ticks give +144, so the block shows active. This tick's result counts toward the next
        // window.
        if (this.ticksSinceLastActiveUpdate % ACTIVE_UPDATE_RATE == 0) {
            this.setActive(this.activityMeter > 0);
            this.activityMeter = 0;
        }

        if (active) {
            ++this.activityMeter;
        } else {
            --this.activityMeter;
        }

        ++this.ticksSinceLastActiveUpdate;
    }

    public ItemStackHandler getInventory() {
        return this.inventory;
    }

    public double getEnergy() {
        return this.getEnergyComponent().getBuffer().getEnergy();
    }

    public int getFuel() {
        return this.fuel;
    }

    public boolean isSunVisible() {
        return this.sunIsVisible;
    }

    public boolean gainEnergy() {
        // Visibility is refreshed only when the counter reaches a multiple of 128; between checks
        // the cached flag decides.
        if (this.ticker++ % TICK_RATE == 0) {
            this.updateSunVisibility();
        }

        if (!this.sunIsVisible) {
            return false;
        } else {
            Level level = this.m_58904_();
            if (level == null) {
                return false;
            } else {
                // Output scales with the light level read at height 255 in this column: light 15
                // gives 1.0 per tick, and light 9 gives 0.6.
                this.getEnergyComponent().getBuffer().addEnergy(SOLAR_BASE_VALUE * ((double) this.getSkyLight(level) / 15.0));
                return true;
            }
        }
    }

    public void updateSunVisibility() {
        Level level = this.m_58904_();
        // Visibility is tested from the block above the generator.
        this.sunIsVisible = level != null && isSunVisible(level, this.f_58858_.m_7494_());
        this.m_6596_();
    }

    public static boolean isSunVisible(Level level, BlockPos pos) {
        BlockPos lightPos = new BlockPos(pos.m_123341_(), 255, pos.m_123343_());
        // Every condition must hold: light above 4 at height 255 in this column, a dimension type
        // whose flag here is set, sky visible from the position, and either the position is in the
        // biome checked here or it is neither raining nor thundering.
        return level.m_46803_(lightPos) > 4 && level.m_6042_().f_223549_() && level.m_45527_(pos) && (level.m_204166_(pos)
                .m_203565_(Biomes.f_48203_) || !level.m_46471_() && !level.m_46470_());
    }

    protected int getSkyLight(Level level) {
        return level.m_46803_(new BlockPos(this.f_58858_.m_123341_(), 255, this.f_58858_.m_123343_()));
    }

    public void dropInventory(Level level) {
        ItemStack stack = this.inventory.getStackInSlot(0);
        if (!stack.m_41619_()) {
            // The slot is cleared after spawning the item, so a later call finds nothing to drop.
            Containers.m_18992_(level, (double) this.f_58858_.m_123341_(), (double) this.f_58858_.m_123342_(),
                    (double) this.f_58858_.m_123343_(), stack);
            this.inventory.setStackInSlot(0, ItemStack.f_41583_);
        }
    }

    protected boolean chargeItem() {
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        // Nothing is offered until at least 1 unit is stored, because the transfer works in whole
        // ints.
        if (buffer.getEnergy() < 1.0) {
            return false;
        } else {
            ItemStack stack = this.inventory.getStackInSlot(0);
            if (!canCharge(stack)) {
                return false;
            } else {
                IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve()
                        .orElse(null);
                if (storage != null && storage.canReceive()) {
                    // The offer is all stored energy truncated to an int and capped at
                    // Integer.MAX_VALUE; with 1.8 stored, the item is offered 1. Only the amount
                    // the item accepts is removed from the buffer.
                    int amount = buffer.getEnergy() >= 2.147483647E9 ? Integer.MAX_VALUE
                            : (int) buffer.getEnergy();
                    int received = storage.receiveEnergy(amount, false);
                    if (received <= 0) {
                        return false;
                    } else {
                        buffer.removeEnergy((double) received);
                        // Putting the same stack back triggers onContentsChanged, which marks the
                        // block entity changed so the charged item is saved.
                        this.inventory.setStackInSlot(0, stack);
                        return true;
                    }
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * An item qualifies only if it is a single non-empty item of energy tier 1 or below that can
     * receive energy and would accept some in a simulated transfer; items that are not Powered
     * count as tier 1. SolarInventory applies the same test to insertions.
     */
    protected static boolean canCharge(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        } else if (stack.m_41613_() > 1) {
            return false;
        } else if (getEnergyTier(stack, 1) > 1) {
            return false;
        } else {
            IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve()
                    .orElse(null);
            return storage != null && storage.canReceive()
                    && storage.receiveEnergy(Integer.MAX_VALUE, true) > 0;
        }
    }

    protected static int getEnergyTier(ItemStack stack, int fallbackTier) {
        return stack.m_41720_() instanceof Powered item ? item.getEnergyTier(stack) : fallbackTier;
    }

    protected void setActive(boolean active) {
        Level level = this.m_58904_();
        if (level == null) {
            return;
        }
        BlockState state = this.m_58900_();
        // The state is rewritten only when it has ACTIVE and the value actually differs, so
        // unchanged updates cost nothing; the update goes to clients without notifying neighbours.
        if (state.m_61138_(SolarGenBlock.ACTIVE) && state.m_61143_(SolarGenBlock.ACTIVE) != active) {
            level.m_7731_(this.f_58858_, state.m_61124_(SolarGenBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
            this.m_6596_();
        }
    }

    protected Direction getFacingDirection() {
        BlockState state = this.m_58900_();
        // Falls back to north when the state has no FACING property.
        return state.m_61138_(SolarGenBlock.FACING) ? state.m_61143_(SolarGenBlock.FACING)
                : Direction.NORTH;
    }

    public Component m_5446_() {
        return Component.m_237115_("ic2.SolarGenerator.gui.name");
    }

    @Nullable
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new SolarGenMu(containerId, playerInventory, this);
    }

    /**
     * The wrench cannot turn this generator, although setFacing still applies any direction it is
     * given.
     */
    public boolean wrenchCanSetFacing(Player player, int side) {
        return false;
    }

    /**
     * Facing is reported as the direction's 3D data value, which setFacing turns back into a
     * direction with the matching lookup.
     */
    public short getFacing() {
        return (short) this.getFacingDirection().m_122411_();
    }

    public void setFacing(short side) {
        Direction direction = Direction.m_122376_(side);
        Level level = this.m_58904_();
        if (level == null) {
            return;
        }
        BlockState state = this.m_58900_();
        if (state.m_61138_(SolarGenBlock.FACING) && state.m_61143_(SolarGenBlock.FACING) != direction) {
            // Changing the facing notifies neighbours as well as clients.
            level.m_7731_(this.f_58858_, state.m_61124_(SolarGenBlock.FACING, direction), Block.UPDATE_ALL);
            this.m_6596_();
        }
    }

    public boolean wrenchCanRemove(Player player) {
        return true;
    }

    public float getWrenchDropRate() {
        return 0.9F;
    }

    public ItemStack getWrenchDrop(Player player) {
        return new ItemStack((ItemLike) IC2Registries.SOLAR_GENERATOR_ITEM.get());
    }

    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A missing fuel tag reads as 0; the inventory is restored only when a compound is stored
        // under its tag.
        this.fuel = tag.m_128451_("fuel");
        if (tag.m_128425_("inventory", Tag.TAG_COMPOUND)) {
            this.inventory.deserializeNBT(tag.m_128469_("inventory"));
        }

        this.getEnergyComponent().setAccess(EnergyAccess.OUTPUT);
    }

    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_("fuel", this.fuel);
        tag.m_128365_("inventory", this.inventory.serializeNBT());
    }

    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        // Only the item-handler capability is answered here; energy and any other capability are
        // left to the parent.
        return capability == ForgeCapabilities.ITEM_HANDLER ? this.inventoryCapability.cast()
                : super.getCapability(capability, side);
    }

    public void invalidateCaps() {
        super.invalidateCaps();
        // An invalidated LazyOptional stays empty for good, so reviveCaps must build a new one.
        this.inventoryCapability.invalidate();
    }

    public void reviveCaps() {
        super.reviveCaps();
        // A new capability wrapping the same inventory replaces the one invalidated above.
        this.inventoryCapability = LazyOptional.of(() -> {
            return this.inventory;
        });
    }

    protected class SolarInventory extends ItemStackHandler {
        protected SolarInventory() {
            super(1);
        }

        /**
         * The only slot accepts only what canCharge allows, so any insertion through the handler
         * follows the same rule as the charging code.
         */
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return slot == 0 && SolarGenBE.canCharge(stack);
        }

        /**
         * Any slot change marks the block entity changed, so the inventory is saved.
         */
        protected void onContentsChanged(int slot) {
            SolarGenBE.this.m_6596_();
        }
    }
}

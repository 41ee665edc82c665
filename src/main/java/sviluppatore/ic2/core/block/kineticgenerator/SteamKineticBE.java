/*
 * Runs a steam turbine each server tick and banks the KU it makes in kuAvailable, which neighbours
 * then draw down through requestkineticenergy. serverTick first lets upgrades act, then calls
 * runTurbine only once kuAvailable is spent. runTurbine drains steam, converts it to KU, carries
 * leftover condensation between ticks and wears the turbine. kuAvailable is the shared state
 * between the tick and the KU requests. The tanks are exposed through fluidHandler, which fills
 * only the steam tank and drains only the water tank. The turbine, upgrades, tanks and
 * condensation are saved; kuOutput and kuAvailable are not, so both start at 0 after loading.
 */
package sviluppatore.ic2.core.block.kineticgenerator;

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
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.templates.FluidTank;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.block.invslot.InvSlotUpgrade;
import sviluppatore.ic2.core.energy.IKineticSource;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.ICustomDamage;
import sviluppatore.ic2.core.item.SteamTurbine;
import sviluppatore.ic2.core.upgrade.IUpgradableBlock;
import sviluppatore.ic2.core.upgrade.MachineUpgrade;
import sviluppatore.ic2.core.upgrade.UpgradableProperty;

/**
 * Steam kinetic generator: a steam turbine turns steam from its tank into KU, handed out on the
 * FACING side. Steam is used only when the KU made before has been taken. Plain steam condenses
 * (1 mB of distilled water per 100 mB, the ratio the steam generator boils at) into the water
 * tank; once that is full the turbine is filled with water and stops. Superheated steam gives
 * twice the KU and does not condense. Each working tick wears the turbine by 1.
 */
public class SteamKineticBE extends BlockEntity implements IKineticSource, IUpgradableBlock, IWrenchable, MenuProvider {
    public static final int TURBINE_SLOT = 0;
    /**
     * Enough for 21 ticks at the full per-tick draw.
     */
    public static final int STEAM_CAPACITY = 21000;
    public static final int WATER_CAPACITY = 1000;
    /**
     * A full draw of plain steam gives 1000 * 2 = 2000 KU and 10 mB of distilled water.
     */
    public static final int MAX_STEAM_PER_TICK = 1000;
    public static final int KU_PER_STEAM = 2;
    public static final int KU_PER_SUPERHEATED_STEAM = 4;
    public static final int STEAM_PER_CONDENSATE = 100;

    private static final String INVENTORY_TAG = "inventory";
    private static final String UPGRADE_TAG = "upgrade";
    private static final String STEAM_TAG = "steamTank";
    private static final String WATER_TAG = "distilledWaterTank";
    private static final String CONDENSATION_TAG = "condensation";

    /**
     * Holds a single turbine; a change only marks the block dirty and is not sent to clients.
     */
    protected ItemStackHandler inventory = new ItemStackHandler(1) {
        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return stack.m_41720_() instanceof SteamTurbine;
        }

        @Override
        protected void onContentsChanged(int slot) {
            SteamKineticBE.this.m_6596_();
        }
    };
    /**
     * The block itself is the owner, so upgrades are accepted according to
     * getUpgradableProperties; a change recomputes the upgrade totals and then marks the block
     * dirty.
     */
    protected InvSlotUpgrade upgradeSlot = new InvSlotUpgrade(this, 1, this::m_6596_);
    protected LazyOptional<IItemHandler> itemCapability = LazyOptional.of(() -> this.inventory);

    /**
     * A FluidTank holds one fluid at a time, so plain and superheated steam never mix in it.
     */
    protected FluidTank steamTank = new FluidTank(STEAM_CAPACITY, stack -> isSteam(stack.getFluid())) {
        @Override
        protected void onContentsChanged() {
            SteamKineticBE.this.m_6596_();
        }
    };
    protected FluidTank distilledWaterTank = new FluidTank(WATER_CAPACITY, stack -> stack.getFluid().m_6212_(IC2Registries.DISTILLED_WATER_SOURCE.get())) {
        @Override
        protected void onContentsChanged() {
            SteamKineticBE.this.m_6596_();
        }
    };
    /**
     * What neighbours see: tank 0 takes steam, tank 1 gives distilled water.
     */
    protected IFluidHandler fluidHandler = new IFluidHandler() {
        @Override
        public int getTanks() {
            return 2;
        }

        @Override
        public @NotNull FluidStack getFluidInTank(int tank) {
            // A copy, so callers cannot change the tank's contents through the returned stack.
            return (tank == 0 ? steamTank : distilledWaterTank).getFluid().copy();
        }

        @Override
        public int getTankCapacity(int tank) {
            return tank == 0 ? STEAM_CAPACITY : WATER_CAPACITY;
        }

        @Override
        public boolean isFluidValid(int tank, @NotNull FluidStack stack) {
            return tank == 0 && steamTank.isFluidValid(stack);
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            return steamTank.fill(resource, action);
        }

        @Override
        public @NotNull FluidStack drain(FluidStack resource, FluidAction action) {
            return distilledWaterTank.drain(resource, action);
        }

        @Override
        public @NotNull FluidStack drain(int maxDrain, FluidAction action) {
            return distilledWaterTank.drain(maxDrain, action);
        }
    };
    protected LazyOptional<IFluidHandler> fluidCapability = LazyOptional.of(() -> this.fluidHandler);

    /**
     * KU made in the latest tick, 0 on ticks when the turbine waited or could not run.
     */
    protected int kuOutput;
    /**
     * KU made but not yet taken by a consumer; the turbine only runs again once this is 0 or
     * below.
     */
    protected int kuAvailable;
    /**
     * Steam used since the last mB of condensate, in mB.
     */
    protected int condensation;

    public SteamKineticBE(BlockPos pos, BlockState state) {
        super(IC2Registries.STEAM_KINETIC_GENERATOR_BLOCK_ENTITY.get(), pos, state);
    }

    /**
     * Upgrades tick first (an ejector may empty the water tank), then the turbine runs if its
     * previous KU is gone.
     */
    public void serverTick() {
        for (int slot = 0; slot < this.upgradeSlot.getSlots(); ++slot) {
            ItemStack stack = this.upgradeSlot.getStackInSlot(slot);
            if (!stack.m_41619_() && stack.m_41720_() instanceof MachineUpgrade upgrade && upgrade.onTick(stack, this)) {
                m_6596_();
            }
        }
        // Example: one tick makes 2000 KU and a consumer takes 1500. On the next tick 500 is still
        // available, so no steam is used and kuOutput is 0. The tick after the last 500 is taken,
        // the turbine runs again.
        this.kuOutput = this.kuAvailable <= 0 ? runTurbine() : 0;
        this.kuAvailable += this.kuOutput;
        // The block also reads as inactive on ticks spent waiting for earlier KU to be taken.
        setActive(this.kuOutput > 0);
    }

    /**
     * Returns the KU made this tick.
     */
    protected int runTurbine() {
        ItemStack turbine = this.inventory.getStackInSlot(TURBINE_SLOT);
        FluidStack steam = this.steamTank.getFluid();
        // A full water tank stops the turbine even for superheated steam, because this check comes
        // before the steam type is looked at.
        if (turbine.m_41619_() || steam.isEmpty() || isTurbineFilledWithWater()) {
            return 0;
        }
        boolean superheated = steam.getFluid().m_6212_(IC2Registries.SUPERHEATED_STEAM_SOURCE.get());
        // drain returns only what the tank actually held, so KU and condensation scale down when
        // less than 1000 mB is left.
        int used = this.steamTank.drain(MAX_STEAM_PER_TICK, IFluidHandler.FluidAction.EXECUTE).getAmount();
        if (!superheated) {
            this.condensation += used;
            // Example: carrying 50 and using 1000 gives 1050, which makes 10 mB of water with 50
            // left over. Using only 30 would give 80 and no water yet.
            int water = this.condensation / STEAM_PER_CONDENSATE;
            this.condensation -= water * STEAM_PER_CONDENSATE;
            if (water > 0) {
                // The tank takes only what fits in its free space.
                this.distilledWaterTank.fill(new FluidStack(IC2Registries.DISTILLED_WATER_SOURCE.get(), water), IFluidHandler.FluidAction.EXECUTE);
            }
        }
        // One point of wear per working tick, however much steam was used.
        wearTurbine(turbine);
        // Example: 600 mB of superheated steam gives 600 * 4 = 2400 KU.
        return used * (superheated ? KU_PER_SUPERHEATED_STEAM : KU_PER_STEAM);
    }

    /**
     * One point of wear; a turbine that reaches its maximum breaks.
     */
    protected void wearTurbine(ItemStack turbine) {
        // Turbines without custom damage never wear.
        if (!(turbine.m_41720_() instanceof ICustomDamage damageable)) {
            return;
        }
        // Works on a copy and puts it back with setStackInSlot, so the slot's change hook runs and
        // marks the block dirty.
        ItemStack worn = turbine.m_41777_();
        int damage = damageable.getCustomDamage(worn) + 1;
        // Once damage reaches the maximum the slot is emptied, and the next tick's runTurbine
        // returns 0.
        if (damage >= damageable.getMaxCustomDamage(worn)) {
            worn = ItemStack.f_41583_;
        } else {
            damageable.setCustomDamage(worn, damage);
        }
        this.inventory.setStackInSlot(TURBINE_SLOT, worn);
    }

    protected static boolean isSteam(Fluid fluid) {
        return fluid.m_6212_(IC2Registries.STEAM_SOURCE.get()) || fluid.m_6212_(IC2Registries.SUPERHEATED_STEAM_SOURCE.get());
    }

    public ItemStackHandler getInventory() {
        return this.inventory;
    }

    public InvSlotUpgrade getUpgradeSlot() {
        return this.upgradeSlot;
    }

    public FluidTank getDistilledWaterTank() {
        return this.distilledWaterTank;
    }

    public FluidTank getSteamTank() {
        return this.steamTank;
    }

    public int getKUOutput() {
        return this.kuOutput;
    }

    /**
     * True while the condensate has nowhere to go.
     */
    public boolean isTurbineFilledWithWater() {
        // Free space is capacity minus the amount held, so this is true exactly when the water
        // tank is at 1000 mB.
        return this.distilledWaterTank.getSpace() <= 0;
    }

    public boolean isActive() {
        BlockState state = m_58900_();
        return state.m_61138_(SteamKineticBlock.ACTIVE) && state.m_61143_(SteamKineticBlock.ACTIVE);
    }

    @Override
    public int maxrequestkineticenergyTick(Direction directionFrom) {
        // Only the facing side gets KU, and it may take all of kuAvailable at once, with no
        // per-tick limit.
        return directionFrom == getFacingDirection() ? this.kuAvailable : 0;
    }

    @Override
    public int requestkineticenergy(Direction directionFrom, int amount) {
        // Negative requests become 0 and requests are capped at what is available, so this path
        // never drives kuAvailable below 0.
        int given = Math.max(0, Math.min(amount, maxrequestkineticenergyTick(directionFrom)));
        this.kuAvailable -= given;
        return given;
    }

    @Override
    public Set<UpgradableProperty> getUpgradableProperties() {
        // InvSlotUpgrade.isItemValid checks upgrades against this set.
        return EnumSet.of(UpgradableProperty.FluidConsuming, UpgradableProperty.FluidProducing);
    }

    /**
     * No energy buffer: upgrades work at no cost.
     */
    @Override
    public double getEnergy() {
        return 0.0D;
    }

    @Override
    public boolean useEnergy(double amount) {
        return true;
    }

    protected void setActive(boolean active) {
        Level level = m_58904_();
        BlockState state = m_58900_();
        // Writes the block state only when ACTIVE actually changes, and UPDATE_CLIENTS sends it to
        // clients without notifying neighbours.
        if (level != null && state.m_61138_(SteamKineticBlock.ACTIVE) && state.m_61143_(SteamKineticBlock.ACTIVE) != active) {
            level.m_7731_(this.f_58858_, state.m_61124_(SteamKineticBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
        }
    }

    protected Direction getFacingDirection() {
        BlockState state = m_58900_();
        // NORTH is used when the state has no FACING property.
        return state.m_61138_(SteamKineticBlock.FACING) ? state.m_61143_(SteamKineticBlock.FACING) : Direction.NORTH;
    }

    public void dropInventory(Level level) {
        // Drops the turbine and every upgrade, emptying each slot after it is dropped. Emptying an
        // upgrade slot also recomputes the upgrade totals.
        for (ItemStackHandler handler : new ItemStackHandler[] {this.inventory, this.upgradeSlot}) {
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack stack = handler.getStackInSlot(slot);
                if (!stack.m_41619_()) {
                    Containers.m_18992_(level, this.f_58858_.m_123341_(), this.f_58858_.m_123342_(), this.f_58858_.m_123343_(), stack);
                    handler.setStackInSlot(slot, ItemStack.f_41583_);
                }
            }
        }
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("ic2.SteamKineticGenerator.gui.name");
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new SteamKineticMu(containerId, playerInventory, this);
    }

    @Override
    public boolean wrenchCanSetFacing(Player player, int side) {
        // Any of the six sides other than the current one is accepted, including up and down.
        return Direction.m_122376_(side) != getFacingDirection();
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
        // The state is written only when the side really changes; UPDATE_ALL also notifies
        // neighbours.
        if (level != null && state.m_61138_(SteamKineticBlock.FACING) && state.m_61143_(SteamKineticBlock.FACING) != direction) {
            level.m_7731_(this.f_58858_, state.m_61124_(SteamKineticBlock.FACING, direction), Block.UPDATE_ALL);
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
        return new ItemStack(IC2Registries.STEAM_KINETIC_GENERATOR.get());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        // Both item handlers are read only when their tag is present. Loading the upgrade slot
        // recomputes its totals.
        super.m_142466_(tag);
        if (tag.m_128425_(INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            this.inventory.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
        }
        if (tag.m_128425_(UPGRADE_TAG, Tag.TAG_COMPOUND)) {
            this.upgradeSlot.deserializeNBT(tag.m_128469_(UPGRADE_TAG));
        }
        // A missing tank tag reads as an empty compound, which leaves an empty tank; a missing
        // condensation reads as 0.
        this.steamTank.readFromNBT(tag.m_128469_(STEAM_TAG));
        this.distilledWaterTank.readFromNBT(tag.m_128469_(WATER_TAG));
        this.condensation = tag.m_128451_(CONDENSATION_TAG);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_(INVENTORY_TAG, this.inventory.serializeNBT());
        tag.m_128365_(UPGRADE_TAG, this.upgradeSlot.serializeNBT());
        tag.m_128365_(STEAM_TAG, this.steamTank.writeToNBT(new CompoundTag()));
        tag.m_128365_(WATER_TAG, this.distilledWaterTank.writeToNBT(new CompoundTag()));
        tag.m_128405_(CONDENSATION_TAG, this.condensation);
    }

    /**
     * Items go only to and from the turbine slot; fluids as fluidHandler describes.
     */
    @Override
    public @NotNull <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        // Side is ignored: every face exposes the same turbine slot and fluid handler.
        if (capability == ForgeCapabilities.ITEM_HANDLER) {
            return this.itemCapability.cast();
        }
        if (capability == ForgeCapabilities.FLUID_HANDLER) {
            return this.fluidCapability.cast();
        }
        return super.getCapability(capability, side);
    }

    /**
     * Consumers holding these optionals learn the block is gone.
     */
    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        this.itemCapability.invalidate();
        this.fluidCapability.invalidate();
    }

    /**
     * Fresh optionals are needed because the invalidated ones cannot be reused.
     */
    @Override
    public void reviveCaps() {
        super.reviveCaps();
        this.itemCapability = LazyOptional.of(() -> this.inventory);
        this.fluidCapability = LazyOptional.of(() -> this.fluidHandler);
    }
}

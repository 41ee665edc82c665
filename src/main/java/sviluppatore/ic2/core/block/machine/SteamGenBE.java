/*
 * Runs a boiler that turns the water in a 10,000 mB tank into steam each server tick. It draws
 * heat from neighbouring IHeatSource block entities and pushes its output into neighbouring fluid
 * handlers. serverTick clamps systemHeat to the biome's ambient temperature, then work() asks
 * getOutputFluid() for output. getOutputFluid() drains water, moves systemHeat and calcification,
 * and calls requestHeat/heatUp; distribute() then offers the output to neighbours in
 * DIRECTION_ORDER. The input rate and pressure valve come from applyNetworkEvent and are saved
 * with the tank, heat and calcification. Outside handlers can only fill water or distilled water
 * and can never drain.
 */
package sviluppatore.ic2.core.block.machine;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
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
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.Tags;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.templates.FluidTank;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.energy.IHeatSource;
import sviluppatore.ic2.core.heat.HeatExplosion;
import sviluppatore.ic2.core.init.IC2Registries;

public class SteamGenBE extends BlockEntity implements MenuProvider, IWrenchable {
    public static final int TANK_CAPACITY = 10_000;
    /**
     * Each converting tick that uses non-distilled water adds to calcification; once it reaches
     * this value, isCalcified makes serverTick skip work() entirely.
     */
    public static final int MAX_CALCIFICATION = 100_000;
    /**
     * If heatUp pushes systemHeat past this value, the generator removes its own block and
     * explodes.
     */
    public static final float MAX_SYSTEM_HEAT = 500.0F;

    private static final int MAX_INPUT_MB = 1000;
    private static final int MAX_PRESSURE = 300;
    private static final int MAX_HEAT_REQUEST = 1200;
    /**
     * Both requestHeat and distribute walk the sides in this fixed order, so earlier sides are the
     * first asked for heat and the first offered output.
     */
    private static final Direction[] DIRECTION_ORDER = new Direction[] {
        Direction.WEST,
        Direction.EAST,
        Direction.DOWN,
        Direction.UP,
        Direction.NORTH,
        Direction.SOUTH
    };

    private static final String WATER_TANK_TAG = "WaterTank";
    private static final String INPUT_MB_TAG = "inputmb";
    private static final String PRESSURE_VALVE_TAG = "pressurevalve";
    private static final String SYSTEM_HEAT_TAG = "systemheat";
    private static final String CALCIFICATION_TAG = "calcification";

    /**
     * onContentsChanged calls m_6596_, so every fill or drain of the tank, including ones from
     * outside handlers, goes through that call.
     */
    protected FluidTank waterTank = new FluidTank(TANK_CAPACITY) {
        @Override
        protected void onContentsChanged() {
            m_6596_();
        }
    };

    /**
     * The capability exposes this wrapper instead of waterTank, so outside code only sees a
     * fill-only view that accepts water or distilled water.
     */
    protected IFluidHandler externalFluidHandler = new ExternalFluidHandler();
    protected LazyOptional<IFluidHandler> fluidCapability = LazyOptional.of(() -> externalFluidHandler);

    protected int calcification;
    /**
     * Holds a getFluidType code for the last output: -1 when nothing was produced this tick, 2 for
     * steam, 3 for superheated steam.
     */
    protected int outputType = -1;
    protected float systemHeat;
    protected int pressureValve;
    protected int outputMb;
    protected int inputMb;
    protected int heatInput;

    public SteamGenBE(BlockPos pos, BlockState state) {
        super(IC2Registries.STEAM_GENERATOR_BLOCK_ENTITY.get(), pos, state);
    }

    public void serverTick() {
        Level level = m_58904_();
        if (!(level instanceof ServerLevel)) {
            return;
        }

        // This keeps systemHeat from staying below the biome temperature; in a hot biome, for
        // example, a stored 25 is raised to 45.
        int ambientTemperature = getAmbientTemperature();
        if (this.systemHeat < ambientTemperature) {
            this.systemHeat = ambientTemperature;
        }

        // Because of the short-circuit, a calcified generator requests no heat and is shown as
        // inactive; an inactive one cools by 0.01 per tick.
        boolean active = !isCalcified() && work();
        updateActiveState(active);
        if (!active) {
            cooldown(0.01F);
        }
    }

    public FluidTank getWaterTank() {
        return this.waterTank;
    }

    public int getOutputMb() {
        return this.outputMb;
    }

    public int getInputMb() {
        return this.inputMb;
    }

    public int getHeatInput() {
        return this.heatInput;
    }

    public int getPressureValve() {
        return this.pressureValve;
    }

    public float getSystemHeat() {
        // Rounds to one decimal; for example, 123.456 becomes 1234.56, rounds to 1235, and gives
        // 123.5.
        return Math.round(this.systemHeat * 10.0F) / 10.0F;
    }

    public int getCalcificationRaw() {
        return this.calcification;
    }

    public float getCalcificationPercent() {
        // Gives a percentage with two decimals; for example, 12,345 / 100,000 × 10000 = 1234.5,
        // which rounds to 1235 and gives 12.35.
        return Math.round(((float)this.calcification / MAX_CALCIFICATION) * 10000.0F) / 100.0F;
    }

    public int getOutputType() {
        return this.outputType;
    }

    public int getWaterTankFluidType() {
        if (this.waterTank.isEmpty()) {
            return -1;
        }

        return getFluidType(this.waterTank.getFluid().getFluid());
    }

    // Events within +/-2000 change the input rate; larger values change the pressure valve by the excess.
    public void applyNetworkEvent(int event) {
        // Example: with inputMb at 900, an event of 200 gives 1100, which is clamped to 1000.
        if (event <= 2000 && event >= -2000) {
            this.inputMb += event;
            if (this.inputMb > MAX_INPUT_MB) {
                this.inputMb = MAX_INPUT_MB;
            }
            if (this.inputMb < 0) {
                this.inputMb = 0;
            }
        } else {
            // Example: 2050 raises the valve by 50 and -2030 lowers it by 30, with the result kept
            // within 0..300.
            if (event > 2000) {
                this.pressureValve += event - 2000;
            }
            if (event < -2000) {
                this.pressureValve += event + 2000;
            }
            if (this.pressureValve > MAX_PRESSURE) {
                this.pressureValve = MAX_PRESSURE;
            }
            if (this.pressureValve < 0) {
                this.pressureValve = 0;
            }
        }

        m_6596_();
    }

    protected boolean work() {
        // With no water or a zero rate, the tick only gathers heat; heatUpMax overwrites the
        // zeroed heatInput and decides whether the generator counts as active.
        if (this.waterTank.getFluidAmount() <= 0 || this.inputMb <= 0) {
            this.outputMb = 0;
            this.outputType = -1;
            this.heatInput = 0;
            return heatUpMax();
        }

        FluidStack outputFluid = getOutputFluid();
        if (outputFluid.isEmpty()) {
            this.outputMb = 0;
            this.outputType = -1;
            this.heatInput = 0;
            return heatUpMax();
        }

        this.outputMb = outputFluid.getAmount();
        this.outputType = getFluidType(outputFluid.getFluid());
        // distribute returns how much the neighbours accepted; what remains is output that nobody
        // took.
        int transferred = distribute(outputFluid);
        outputFluid.setAmount(outputFluid.getAmount() - transferred);
        if (!outputFluid.isEmpty()) {
            Level level = m_58904_();
            // Leftover steam or superheated steam has a 1-in-10 chance per tick to cause a
            // power-1.0 HeatExplosion; any other leftover, such as water passed through unboiled,
            // is offered back to waterTank.
            if ((this.outputType == 2 || this.outputType == 3) && level instanceof ServerLevel serverLevel && level.m_213780_().m_188503_(10) == 0) {
                new HeatExplosion(
                    serverLevel,
                    m_58899_().m_123341_(),
                    m_58899_().m_123342_(),
                    m_58899_().m_123343_(),
                    1.0F,
                    1.0F
                ).explode();
            } else {
                this.waterTank.fill(outputFluid, IFluidHandler.FluidAction.EXECUTE);
            }
        }

        // Reports active whenever getOutputFluid produced something, even if no neighbour accepted
        // any of it.
        return true;
    }

    protected boolean heatUpMax() {
        // Asks for up to 1200 heat, which heatUp turns into at most 1200 × 0.0005 = 0.6 degrees
        // per call; the result is whether any heat arrived.
        this.heatInput = requestHeat(MAX_HEAT_REQUEST);
        if (this.heatInput > 0) {
            heatUp(this.heatInput);
            return true;
        }

        return false;
    }

    protected FluidStack getOutputFluid() {
        if (this.waterTank.isEmpty()) {
            return FluidStack.EMPTY;
        }

        Fluid inputFluid = this.waterTank.getFluid().getFluid();
        // Any fluid other than distilled water counts toward calcification.
        boolean canCalcify = !inputFluid.m_6212_(IC2Registries.DISTILLED_WATER_SOURCE.get());

        // Below 100 degrees nothing boils: the tick heats at the maximum rate and returns the
        // drained water itself as output.
        if (this.systemHeat < 100.0F) {
            heatUpMax();
            return this.waterTank.drain(this.inputMb, IFluidHandler.FluidAction.EXECUTE);
        }

        // Both values scale with the valve. At valve 110: 110/220 × 100 = 50, so heatNeeded is 150
        // and the target is 100 + round(50 × 2.74 = 137) = 237. Valve 0 gives 100 and 100; a valve
        // of 220 or more gives a target of at least 374.
        int heatNeeded = 100 + Math.round((float)this.pressureValve / 220.0F * 100.0F);
        int targetTemperature = (int)(100L + Math.round((float)this.pressureValve / 220.0F * 100.0F * 2.74));
        // Steam is made only when systemHeat, rounded to one decimal, exactly equals the integer
        // target; for example, 236.96 rounds to 237.0 and matches 237.
        if (Math.round(this.systemHeat * 10.0F) / 10.0F == targetTemperature) {
            this.heatInput = requestHeat(this.inputMb * heatNeeded);
            // The full request must be met. For example, 10 mB at heatNeeded 150 needs 1500 heat,
            // and then each mB of water gives 100 mB of steam. Output is superheated only when
            // systemHeat is at least 374, which needs a valve of at least 220.
            if (this.heatInput == this.inputMb * heatNeeded) {
                if (canCalcify) {
                    this.calcification++;
                }
                this.waterTank.drain(this.inputMb, IFluidHandler.FluidAction.EXECUTE);
                Fluid output = this.systemHeat >= 374.0F
                    ? IC2Registries.SUPERHEATED_STEAM_SOURCE.get()
                    : IC2Registries.STEAM_SOURCE.get();
                return new FluidStack(output, this.inputMb * 100);
            }

            // If only part of the heat arrives, it goes into heatUp and the drained water passes
            // through unboiled.
            heatUp(this.heatInput);
            return this.waterTank.drain(this.inputMb, IFluidHandler.FluidAction.EXECUTE);
        }

        // Below the target, the generator heats at the maximum rate and passes the water through.
        if (this.systemHeat <= targetTemperature) {
            heatUpMax();
            return this.waterTank.drain(this.inputMb, IFluidHandler.FluidAction.EXECUTE);
        }

        // Above the target, each mB of water cools the system by 0.1 and becomes ordinary steam,
        // up to inputMb steps. For example, at 240 with a target of 237 and inputMb of 100, about
        // 30 mB becomes about 3000 mB of steam.
        this.heatInput = 0;
        int count = this.inputMb;
        while (this.systemHeat > targetTemperature) {
            cooldown(0.1F);
            if (canCalcify) {
                this.calcification++;
            }
            count--;
            if (count == 0) {
                break;
            }
        }

        int consumed = this.inputMb - count;
        this.waterTank.drain(consumed, IFluidHandler.FluidAction.EXECUTE);
        return new FluidStack(IC2Registries.STEAM_SOURCE.get(), consumed * 100);
    }

    protected void heatUp(int amount) {
        // Each unit of heat adds 0.0005 degrees, so 1200 units add 0.6.
        this.systemHeat += amount * 0.0005F;
        if (this.systemHeat > MAX_SYSTEM_HEAT) {
            Level level = m_58904_();
            if (level instanceof ServerLevel serverLevel) {
                // Calls m_7471_ on its own position and then fires a HeatExplosion with power
                // 10.0.
                level.m_7471_(m_58899_(), false);
                new HeatExplosion(
                    serverLevel,
                    m_58899_().m_123341_(),
                    m_58899_().m_123342_(),
                    m_58899_().m_123343_(),
                    10.0F,
                    0.01F
                ).explode();
            }
        }
    }

    protected void cooldown(float amount) {
        // Cooling stops at the ambient temperature; it can undershoot by at most one step, and the
        // next serverTick clamps it back up.
        if (this.systemHeat > getAmbientTemperature()) {
            this.systemHeat -= amount;
        }
    }

    /**
     * Asks each neighbour in DIRECTION_ORDER for what is still missing, passing the opposite face,
     * and returns the total received. Non-positive replies are ignored, and it stops early once
     * the request is fully met.
     */
    protected int requestHeat(int requested) {
        if (requested <= 0) {
            return 0;
        }

        Level level = m_58904_();
        if (level == null) {
            return 0;
        }

        int remaining = requested;
        for (Direction direction : DIRECTION_ORDER) {
            BlockEntity target = level.m_7702_(m_58899_().m_121945_(direction));
            if (target instanceof IHeatSource heatSource) {
                int amount = heatSource.requestHeat(direction.m_122424_(), remaining);
                if (amount > 0) {
                    remaining -= amount;
                }
                if (remaining == 0) {
                    return requested;
                }
            }
        }

        return requested - remaining;
    }

    /**
     * Offers each neighbour's fluid handler, on the opposite face, a copy sized to the remaining
     * amount and fills it for real. The caller's stack is never changed; the total accepted is
     * returned.
     */
    protected int distribute(FluidStack stack) {
        Level level = m_58904_();
        if (level == null || stack.isEmpty()) {
            return 0;
        }

        int remaining = stack.getAmount();
        int transferred = 0;
        for (Direction direction : DIRECTION_ORDER) {
            BlockEntity target = level.m_7702_(m_58899_().m_121945_(direction));
            if (target == null) {
                continue;
            }

            IFluidHandler handler = target.getCapability(ForgeCapabilities.FLUID_HANDLER, direction.m_122424_())
                .resolve()
                .orElse(null);
            if (handler == null) {
                continue;
            }

            FluidStack offered = stack.copy();
            offered.setAmount(remaining);
            int amount = handler.fill(offered, IFluidHandler.FluidAction.EXECUTE);
            if (amount > 0) {
                transferred += amount;
                remaining -= amount;
                if (remaining <= 0) {
                    return transferred;
                }
            }
        }

        return transferred;
    }

    /**
     * Hot biomes give 45 and cold ones 0, with hot checked first; any other biome, or no level,
     * gives 25.
     */
    protected int getAmbientTemperature() {
        Level level = m_58904_();
        if (level == null) {
            return 25;
        }

        if (level.m_204166_(m_58899_()).m_203656_(Tags.Biomes.IS_HOT)) {
            return 45;
        }
        if (level.m_204166_(m_58899_()).m_203656_(Tags.Biomes.IS_COLD)) {
            return 0;
        }
        return 25;
    }

    protected boolean isCalcified() {
        return this.calcification >= MAX_CALCIFICATION;
    }

    /**
     * Writes the block state with UPDATE_CLIENTS only when ACTIVE actually changes. It does
     * nothing when m_58901_() is true or the state lacks ACTIVE.
     */
    protected void updateActiveState(boolean active) {
        Level level = m_58904_();
        if (level == null || m_58901_()) {
            return;
        }

        BlockState state = m_58900_();
        if (!state.m_61138_(SteamGenBlock.ACTIVE)) {
            return;
        }

        if (state.m_61143_(SteamGenBlock.ACTIVE) != active) {
            level.m_7731_(m_58899_(), state.m_61124_(SteamGenBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Returns 3 for superheated steam, 2 for steam, 1 for distilled water, 0 for water and -1 for
     * anything else; outputType and getWaterTankFluidType share these codes.
     */
    protected static int getFluidType(Fluid fluid) {
        if (fluid.m_6212_(IC2Registries.SUPERHEATED_STEAM_SOURCE.get())) {
            return 3;
        }

        if (fluid.m_6212_(IC2Registries.STEAM_SOURCE.get())) {
            return 2;
        }

        if (fluid.m_6212_(IC2Registries.DISTILLED_WATER_SOURCE.get())) {
            return 1;
        }

        return fluid.m_6212_(Fluids.f_76193_) ? 0 : -1;
    }

    protected static boolean canExternallyFill(Fluid fluid) {
        return fluid.m_6212_(IC2Registries.DISTILLED_WATER_SOURCE.get()) || fluid.m_6212_(Fluids.f_76193_);
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("block.ic2.steamgenerator");
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new SteamGenMu(containerId, playerInventory, this);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);

        // The tank is restored only when its key is present. outputMb, outputType and heatInput
        // are not saved; they are recomputed on the next tick.
        if (tag.m_128441_(WATER_TANK_TAG)) {
            this.waterTank.readFromNBT(tag.m_128469_(WATER_TANK_TAG));
        }
        this.inputMb = tag.m_128451_(INPUT_MB_TAG);
        this.pressureValve = tag.m_128451_(PRESSURE_VALVE_TAG);
        this.systemHeat = tag.m_128457_(SYSTEM_HEAT_TAG);
        this.calcification = tag.m_128451_(CALCIFICATION_TAG);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);

        tag.m_128365_(WATER_TANK_TAG, this.waterTank.writeToNBT(new CompoundTag()));
        tag.m_128405_(INPUT_MB_TAG, this.inputMb);
        tag.m_128405_(PRESSURE_VALVE_TAG, this.pressureValve);
        tag.m_128350_(SYSTEM_HEAT_TAG, this.systemHeat);
        tag.m_128405_(CALCIFICATION_TAG, this.calcification);
    }

    @Override
    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        if (capability == ForgeCapabilities.FLUID_HANDLER) {
            return this.fluidCapability.cast();
        }

        return super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        this.fluidCapability.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // A new LazyOptional is needed because invalidateCaps invalidated the previous one.
        this.fluidCapability = LazyOptional.of(() -> this.externalFluidHandler);
    }

    @Override
    public boolean wrenchCanSetFacing(Player player, int side) {
        return false;
    }

    @Override
    public short getFacing() {
        BlockState state = m_58900_();
        // Falls back to NORTH when the state lacks FACING, and reports the direction as a short
        // through m_122411_.
        Direction direction = state.m_61138_(SteamGenBlock.FACING)
            ? state.m_61143_(SteamGenBlock.FACING)
            : Direction.NORTH;
        return (short) direction.m_122411_();
    }

    @Override
    public void setFacing(short side) {
        Direction direction = Direction.m_122376_(side);
        // Ignores a direction whose axis passes m_122478_. Otherwise it writes FACING with
        // UPDATE_ALL only when the value differs, then calls m_6596_.
        if (direction.m_122434_().m_122478_()) {
            return;
        }

        Level level = m_58904_();
        if (level == null) {
            return;
        }

        BlockState state = m_58900_();
        if (state.m_61138_(SteamGenBlock.FACING) && state.m_61143_(SteamGenBlock.FACING) != direction) {
            level.m_7731_(m_58899_(), state.m_61124_(SteamGenBlock.FACING, direction), Block.UPDATE_ALL);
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
        return new ItemStack(IC2Registries.STEAM_GENERATOR_ITEM.get());
    }

    /**
     * A single-tank, fill-only view of waterTank. getFluidInTank hands out a copy, fill applies
     * the same fluid filter as isFluidValid, and both drain overloads always return an empty
     * stack.
     */
    protected class ExternalFluidHandler implements IFluidHandler {
        @Override
        public int getTanks() {
            return 1;
        }

        @Override
        @NotNull
        public FluidStack getFluidInTank(int tank) {
            return tank == 0 ? SteamGenBE.this.waterTank.getFluid().copy() : FluidStack.EMPTY;
        }

        @Override
        public int getTankCapacity(int tank) {
            return tank == 0 ? TANK_CAPACITY : 0;
        }

        @Override
        public boolean isFluidValid(int tank, @NotNull FluidStack stack) {
            return tank == 0 && canExternallyFill(stack.getFluid());
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            if (resource.isEmpty() || !canExternallyFill(resource.getFluid())) {
                return 0;
            }

            return SteamGenBE.this.waterTank.fill(resource, action);
        }

        @Override
        @NotNull
        public FluidStack drain(FluidStack resource, FluidAction action) {
            return FluidStack.EMPTY;
        }

        @Override
        @NotNull
        public FluidStack drain(int maxDrain, FluidAction action) {
            return FluidStack.EMPTY;
        }
    }
}

/*
 * Base class for block entities taking part in a per-level energy network as an EnergyEndpoint.
 * Subclass values (mask, tier, loss, amount, conductor properties) pass through getters that drop
 * unknown bits and replace negative or non-finite numbers. Source output is capped per game tick
 * by a budget derived from the source tier. Draws from the network and direct pushes into
 * neighbouring Forge storages both charge that budget. Registration happens in onLoad on a
 * ServerLevel, refreshes go through refreshEnergyNet, and chunk unload and m_7651_ unregister.
 * Sink input above the sink tier's power can destroy the block in an explosion.
 */
package sviluppatore.ic2.core.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;

import sviluppatore.ic2.core.config.IC2Config;
import sviluppatore.ic2.core.energy.ConductorProps;
import sviluppatore.ic2.core.energy.ConnectionMask;
import sviluppatore.ic2.core.energy.EnergyEndpoint;
import sviluppatore.ic2.core.energy.EnergyNetEvents;
import sviluppatore.ic2.core.energy.EnergyNodeType;
import sviluppatore.ic2.core.energy.EnergyTier;
import sviluppatore.ic2.core.energy.LevelEnergyNet;

public abstract class EnergyNetBE
extends BlockEntity
implements EnergyEndpoint {
    /**
     * Stored as a byte and read back unsigned, so values 0 to 255 survive the round trip.
     */
    protected byte energyConnectionMask;
    /**
     * Game time the used budget belongs to; Long.MIN_VALUE forces a reset on the first lookup.
     */
    protected long energyOutputBudgetTick = Long.MIN_VALUE;
    /**
     * Output already charged during energyOutputBudgetTick; reset to zero whenever the game time
     * differs.
     */
    protected double energyOutputBudgetUsed;

    protected EnergyNetBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public BlockPos getEnergyPosition() {
        return this.m_58899_();
    }

    @Override
    public int getEnergyNodeMask() {
        // Bits outside EnergyNodeType.ALL_MASK from a subclass are dropped.
        return this.defineEnergyNodeMask() & EnergyNodeType.ALL_MASK;
    }

    @Override
    public int getEnergyNodeTier(EnergyNodeType type) {
        // Negative tiers are raised to 0.
        return Math.max(0, this.defineEnergyNodeTier(type));
    }

    @Override
    public double getEnergyNodeInnerLoss(EnergyNodeType type) {
        double loss = type == EnergyNodeType.CONDUCTOR ? this.getEnergyConductorProperties().getConductionLoss() : this.defineEnergyNodeInnerLoss(type);
        // Conductor loss comes from the conductor properties, other node types from the subclass;
        // NaN, infinite or negative losses count as 0.
        return !Double.isFinite(loss) || loss < 0.0 ? 0.0 : loss;
    }

    @Override
    public ConductorProps getEnergyConductorProperties() {
        // Without the CONDUCTOR bit, or when the subclass returns null, the default is zero loss
        // with an infinite last value.
        if (!EnergyNodeType.CONDUCTOR.isPresent(this.getEnergyNodeMask())) {
            return new ConductorProps(0.0, 0.0, Double.POSITIVE_INFINITY);
        }
        ConductorProps properties = this.defineEnergyConductorProperties();
        return properties == null ? new ConductorProps(0.0, 0.0, Double.POSITIVE_INFINITY) : properties;
    }

    @Override
    public double getEnergyNodeAmount(EnergyNodeType type) {
        double amount = this.defineEnergyNodeAmount(type);
        if (!Double.isFinite(amount) || amount < 0.0) {
            return 0.0;
        }
        if (type == EnergyNodeType.SOURCE) {
            // Source offers are capped by the remaining tick budget: an offer of 600 with limit
            // 512 and 200 already used reports 312.
            amount = Math.min(amount, this.getRemainingEnergyOutputBudget());
        }
        return amount;
    }

    @Override
    public double applyEnergyNetInput(double amount, double voltage) {
        if (!EnergyNodeType.SINK.isPresent(this.getEnergyNodeMask()) || !Double.isFinite(amount) || amount <= 0.0) {
            // Without a SINK bit or with a bad amount, none of the energy is kept and the input is
            // returned as leftover.
            return Math.max(0.0, amount);
        }
        double returned = this.receiveEnergyFromEnergyNet(amount, voltage);
        if (!Double.isFinite(returned)) {
            return amount;
        }
        // The subclass's leftover is clamped to between 0 and the input; a non-finite leftover
        // means nothing was kept.
        return Math.max(0.0, Math.min(amount, returned));
    }

    @Override
    public double applyEnergyNetSourceChange(double amount) {
        if (!EnergyNodeType.SOURCE.isPresent(this.getEnergyNodeMask()) || !Double.isFinite(amount)) {
            return 0.0;
        }
        if (amount > 0.0) {
            // A positive draw is first cut to the remaining budget, and only that amount is taken
            // from the subclass's storage.
            double consumed = this.consumeEnergyOutputBudget(amount, false);
            if (consumed <= 0.0) {
                return 0.0;
            }
            this.changeEnergyFromEnergyNet(consumed);
            return consumed;
        }
        if (amount < 0.0) {
            // A negative amount is a return of energy: storage and budget are refunded, and the
            // amount is echoed back unchanged.
            this.changeEnergyFromEnergyNet(amount);
            this.refundEnergyOutputBudget(-amount);
        }
        return amount;
    }

    @Override
    public boolean isEnergyNetInputOvervoltage(double voltage) {
        // Overvoltage applies only to sensitive sinks, and only while the config flag is on.
        if (!this.isEnergyNetOvervoltageSensitive() || !EnergyNodeType.SINK.isPresent(this.getEnergyNodeMask()) || !IC2Config.ENABLE_MACHINE_OVERVOLTAGE_EXPLOSIONS.get()) {
            return false;
        }
        int tier = this.getEnergyNodeTier(EnergyNodeType.SINK);
        // A sink tier of Integer.MAX_VALUE has no voltage limit.
        if (tier == Integer.MAX_VALUE) {
            return false;
        }
        return voltage > EnergyTier.getPowerFromTier(tier);
    }

    @Override
    public void onEnergyNetInputOvervoltage(double voltage) {
        // The check is repeated so direct callers cannot trigger the explosion below the limit.
        if (!this.isEnergyNetInputOvervoltage(voltage)) {
            return;
        }
        Level level = this.m_58904_();
        if (!(level instanceof ServerLevel)) {
            return;
        }
        ServerLevel serverLevel = (ServerLevel)level;
        if (this.m_58901_()) {
            return;
        }
        BlockPos pos = this.m_58899_();
        // m_7471_ is called on the block position before the ITNTExplosion is set off at the
        // block's centre (+0.5 on each axis).
        serverLevel.m_7471_(pos, false);
        new ITNTExplosion(serverLevel, null, null, (double)pos.m_123341_() + 0.5, (double)pos.m_123342_() + 0.5, (double)pos.m_123343_() + 0.5, 2.5f, 0.75f).explode();
    }

    public abstract boolean acceptsEnergyFrom(EnergyNetBE emitter, Direction side);

    public abstract boolean emitsEnergyTo(EnergyNetBE receiver, Direction side);

    @Override
    public boolean canAcceptEnergyFrom(EnergyEndpoint emitter, Direction side) {
        if (emitter == null || side == null) {
            return false;
        }
        // Block endpoints go to the abstract per-subclass checks; any other endpoint goes to the
        // external hooks.
        if (emitter instanceof EnergyNetBE) {
            EnergyNetBE blockEmitter = (EnergyNetBE)emitter;
            return this.acceptsEnergyFrom(blockEmitter, side);
        }
        return this.acceptsEnergyFromExternal(emitter, side);
    }

    @Override
    public boolean canEmitEnergyTo(EnergyEndpoint receiver, Direction side) {
        if (receiver == null || side == null) {
            return false;
        }
        if (receiver instanceof EnergyNetBE) {
            EnergyNetBE blockReceiver = (EnergyNetBE)receiver;
            return this.emitsEnergyTo(blockReceiver, side);
        }
        return this.emitsEnergyToExternal(receiver, side);
    }

    /**
     * Default: accept from every non-block endpoint.
     */
    protected boolean acceptsEnergyFromExternal(EnergyEndpoint emitter, Direction side) {
        return true;
    }

    /**
     * Default: emit to every non-block endpoint.
     */
    protected boolean emitsEnergyToExternal(EnergyEndpoint receiver, Direction side) {
        return true;
    }

    public int getEnergyConnectionMask() {
        return Byte.toUnsignedInt(this.energyConnectionMask);
    }

    public boolean isEnergyConnected(Direction direction) {
        return ConnectionMask.contains(this.getEnergyConnectionMask(), direction);
    }

    @Override
    public void updateEnergyConnectionMask(int connectionMask) {
        int previousMask = this.getEnergyConnectionMask();
        // Stored only after ConnectionMask.requireValid; an unchanged mask returns early, so the
        // update hook fires only on real changes.
        int validatedMask = ConnectionMask.requireValid(connectionMask);
        if (previousMask == validatedMask) {
            return;
        }
        this.energyConnectionMask = (byte)validatedMask;
        this.onEnergyConnectionMaskUpdated(previousMask, validatedMask);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        Level level = this.m_58904_();
        if (!(level instanceof ServerLevel)) {
            return;
        }
        ServerLevel serverLevel = (ServerLevel)level;
        if (this.m_58901_()) {
            return;
        }
        // Registration uses EnergyNetEvents.get, while refresh and unregister use find and stop
        // when it returns null.
        EnergyNetEvents.get(serverLevel).getNetwork().register(this);
    }

    @Override
    public void onChunkUnloaded() {
        // Unregistering comes before super so the Level is still reachable through m_58904_.
        this.unregisterEnergyNet();
        super.onChunkUnloaded();
    }

    @Override
    public void m_7651_() {
        this.unregisterEnergyNet();
        super.m_7651_();
    }

    protected void refreshEnergyNet() {
        Level level = this.m_58904_();
        if (!(level instanceof ServerLevel)) {
            return;
        }
        ServerLevel serverLevel = (ServerLevel)level;
        if (this.m_58901_()) {
            return;
        }
        LevelEnergyNet runtime = EnergyNetEvents.find(serverLevel);
        // Nothing happens unless the level's network exists and is active.
        if (runtime == null || !runtime.isActive()) {
            return;
        }
        runtime.getNetwork().refresh(this);
    }

    protected int pushForgeEnergy(Direction outputSide, int maxAmount) {
        if (maxAmount <= 0) {
            return 0;
        }
        Level level = this.m_58904_();
        if (level == null || level.f_46443_ || this.m_58901_()) {
            return 0;
        }
        BlockEntity target = level.m_7702_(this.m_58899_().m_121945_(outputSide));
        // Only neighbours that are not EnergyNetBE are fed through Forge here.
        if (target == null || target.m_58901_() || target instanceof EnergyNetBE) {
            return 0;
        }
        int request = maxAmount;
        if (EnergyNodeType.SOURCE.isPresent(this.getEnergyNodeMask())) {
            double remainingBudget = this.getRemainingEnergyOutputBudget();
            if (remainingBudget <= 0.0) {
                return 0;
            }
            // A source's request is cut to the floored remaining budget: 1000 asked with 300.6
            // left requests 300.
            request = Math.min(request, remainingBudget >= (double)Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)Math.floor(remainingBudget));
            if (request <= 0) {
                return 0;
            }
        }
        IEnergyStorage storage = target.getCapability(ForgeCapabilities.ENERGY, outputSide.m_122424_()).resolve().orElse(null);
        if (storage == null || !storage.canReceive()) {
            return 0;
        }
        int accepted = storage.receiveEnergy(request, false);
        // The reply is clamped to between 0 and the request, and only that much budget is charged.
        int transferred = Math.max(0, Math.min(request, accepted));
        if (transferred > 0 && EnergyNodeType.SOURCE.isPresent(this.getEnergyNodeMask())) {
            this.consumeEnergyOutputBudget(transferred, false);
        }
        return transferred;
    }

    protected double getEnergyOutputLimit() {
        if (!EnergyNodeType.SOURCE.isPresent(this.getEnergyNodeMask())) {
            return 0.0;
        }
        double limit = EnergyTier.getPowerFromTier(this.getEnergyNodeTier(EnergyNodeType.SOURCE));
        // A non-source has no output; a source whose tier power is non-finite or not positive is
        // unlimited.
        return Double.isFinite(limit) && limit > 0.0 ? limit : Double.POSITIVE_INFINITY;
    }

    // Output is capped per game tick; the used amount resets when the tick changes.
    protected double getRemainingEnergyOutputBudget() {
        // The reset happens inside this getter, so any lookup in a new tick clears the used
        // amount. Without a Level, the full limit is returned and nothing is tracked.
        double limit = this.getEnergyOutputLimit();
        if (limit <= 0.0) {
            return 0.0;
        }
        Level level = this.m_58904_();
        if (level == null) {
            return limit;
        }
        long gameTime = level.m_46467_();
        if (this.energyOutputBudgetTick != gameTime) {
            this.energyOutputBudgetTick = gameTime;
            this.energyOutputBudgetUsed = 0.0;
        }
        // With an unlimited output, usage is never compared against the limit.
        if (!Double.isFinite(limit)) {
            return Double.POSITIVE_INFINITY;
        }
        return Math.max(0.0, limit - this.energyOutputBudgetUsed);
    }

    protected double consumeEnergyOutputBudget(double amount, boolean simulate) {
        if (!Double.isFinite(amount) || amount <= 0.0) {
            return 0.0;
        }
        double remaining = this.getRemainingEnergyOutputBudget();
        double consumed = Math.min(amount, remaining);
        // Simulated calls and unlimited budgets leave the used amount untouched: 400 asked with
        // 312 left returns 312 and charges it.
        if (!simulate && consumed > 0.0 && Double.isFinite(remaining)) {
            this.energyOutputBudgetUsed += consumed;
        }
        return consumed;
    }

    protected void refundEnergyOutputBudget(double amount) {
        if (!Double.isFinite(amount) || amount <= 0.0) {
            return;
        }
        // Called for its reset, so a refund never lowers usage left over from an earlier tick;
        // usage stays at or above 0.
        this.getRemainingEnergyOutputBudget();
        this.energyOutputBudgetUsed = Math.max(0.0, this.energyOutputBudgetUsed - amount);
    }

    protected boolean isEnergyNetOvervoltageSensitive() {
        // Subclasses return false to be immune to overvoltage.
        return true;
    }

    /**
     * Raw values from these hooks pass through the public getters above, which clean them up.
     */
    protected abstract int defineEnergyNodeMask();

    protected abstract int defineEnergyNodeTier(EnergyNodeType type);

    protected abstract double defineEnergyNodeInnerLoss(EnergyNodeType type);

    protected abstract double defineEnergyNodeAmount(EnergyNodeType type);

    /**
     * Called after the new mask has been stored.
     */
    protected void onEnergyConnectionMaskUpdated(int previousMask, int connectionMask) {
    }

    protected ConductorProps defineEnergyConductorProperties() {
        return new ConductorProps(0.0, 0.0, Double.POSITIVE_INFINITY);
    }

    protected double receiveEnergyFromEnergyNet(double amount, double voltage) {
        // By default no energy is kept: the whole amount comes back as leftover.
        return amount;
    }

    protected void changeEnergyFromEnergyNet(double amount) {
    }

    protected void unregisterEnergyNet() {
        Level level = this.m_58904_();
        if (!(level instanceof ServerLevel)) {
            return;
        }
        ServerLevel serverLevel = (ServerLevel)level;
        LevelEnergyNet runtime = EnergyNetEvents.find(serverLevel);
        if (runtime == null) {
            return;
        }
        // Unregistering is skipped when the level has no network runtime.
        runtime.getNetwork().unregister(this);
    }
}

/*
 * Adapts a block entity that exposes Forge energy storages into an endpoint of the IC2 energy
 * network, in one of two modes chosen by the constructor: a sided source/sink endpoint whose side
 * masks select the storages it may drain or fill, or a pass-through conductor that carries energy
 * with a transfer cap estimated from its storages. Offers and demands come from simulated
 * extract/receive calls on the distinct storages that collectStorages gathers into the shared
 * storageBuffer, and real transfers go to the single storage able to move the most. Source output
 * is limited by a per-tick budget and can be repaid through sourceRefund. beginTransferRoleCycle
 * compares stored energy with what the network moved to derive an external flow signal.
 */
package sviluppatore.ic2.core.energy;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;

import sviluppatore.ic2.core.block.EnergyNetBE;
import sviluppatore.ic2.core.block.wiring.CableBE;

public class ForgeEnergyNode implements EnergyEndpoint {
    /**
     * Cached once, because Direction.values() returns a fresh array on every call and the loops
     * below run often.
     */
    private static final Direction[] DIRECTIONS = Direction.values();
    /**
     * Bit flags combined by probeAccess; for example a storage that can only be extracted from
     * yields ACCESS_PRESENT | ACCESS_SOURCE = 3.
     */
    static final int ACCESS_PRESENT = 1;
    static final int ACCESS_SOURCE = 2;
    static final int ACCESS_SINK = 4;
    /**
     * Block entity whose capabilities are queried; getEnergyPosition also reads the node position
     * from it.
     */
    protected BlockEntity target;
    /**
     * Set only by the constructors and never changed afterwards; most methods branch on it first.
     */
    protected boolean passThroughConductor;
    /**
     * Positive infinity means no cap; only refreshPassThroughMaximumTransfer replaces it.
     */
    protected double passThroughMaximumTransfer = Double.POSITIVE_INFINITY;
    /**
     * Masks validated by ConnectionMask.requireValid; the source mask limits extraction and
     * emitting sides, the sink mask limits insertion and accepting sides.
     */
    protected int sourceSideMask;
    protected int sinkSideMask;
    /**
     * Gate whether getEnergyNodeAmount reports an offer or a demand; fixed for one-sided nodes,
     * chosen by setBidirectionalTransferRole for bidirectional ones.
     */
    protected boolean sourceEnabled;
    protected boolean sinkEnabled;
    /**
     * Energy the network handed back through a negative source change; it is paid out again before
     * anything new is extracted.
     */
    protected double sourceRefund;
    /**
     * Kept at 0, 1 or 2 by setPassThroughRole.
     */
    protected byte passThroughRole;
    /**
     * Long.MIN_VALUE marks that no stored-energy sample has been taken yet.
     */
    protected long previousStoredEnergy = Long.MIN_VALUE;
    protected double externalFlowSignal;
    /**
     * Amounts this node moved since the last role cycle, subtracted out so the flow signal
     * reflects only outside activity.
     */
    protected double extractedByIc2;
    protected double insertedByIc2;
    /**
     * Game-time key of the current budget window; the limit and usage reset whenever the key
     * changes.
     */
    protected long sourceBudgetTick = Long.MIN_VALUE;
    protected double sourceBudgetLimit;
    protected double sourceBudgetUsed;

    /**
     * Per-side capability cache, indexed by the value of m_122411_ for each direction.
     */
    protected LazyOptional<?>[] sideCapabilities;
    /**
     * Scratch array of up to six distinct storages, overwritten by every collectStorages call.
     */
    protected IEnergyStorage[] storageBuffer;

    /**
     * Endpoint mode; since both masks start at 0, passing two zero masks makes setSideMasks return
     * without resetting roles, leaving both roles disabled.
     */
    protected ForgeEnergyNode(BlockEntity target, int sourceSideMask, int sinkSideMask) {
        this.sideCapabilities = new LazyOptional[6];
        this.storageBuffer = new IEnergyStorage[6];
        this.target = target;
        this.passThroughConductor = false;
        this.setSideMasks(sourceSideMask, sinkSideMask);
    }

    /**
     * Conductor mode: no side masks and no roles, and the transfer cap is estimated immediately
     * from the target.
     */
    protected ForgeEnergyNode(BlockEntity target) {
        this.sideCapabilities = new LazyOptional[6];
        this.storageBuffer = new IEnergyStorage[6];
        this.target = target;
        this.passThroughConductor = true;
        this.sourceSideMask = 0;
        this.sinkSideMask = 0;
        this.sourceEnabled = false;
        this.sinkEnabled = false;
        this.refreshPassThroughMaximumTransfer();
    }

    protected boolean isPassThroughConductor() {
        return this.passThroughConductor;
    }

    protected BlockEntity getTarget() {
        return this.target;
    }

    /**
     * Offers below 1.0 are raised to 1.0 before the tier lookup, so an empty but enabled source
     * still gets a tier; a disabled source reports 0.
     */
    protected int getSourceTier(double offer) {
        return this.sourceEnabled ? EnergyTier.getTierFromPower(Math.max(1.0, offer)) : 0;
    }

    /**
     * Returns true only when the validated masks actually changed; conductors always refuse.
     * Invalid masks are rejected by ConnectionMask.requireValid before any field is touched.
     */
    protected boolean setSideMasks(int sourceSideMask, int sinkSideMask) {
        if (this.passThroughConductor) {
            return false;
        } else {
            int validatedSource = ConnectionMask.requireValid(sourceSideMask);
            int validatedSink = ConnectionMask.requireValid(sinkSideMask);
            if (this.sourceSideMask == validatedSource && this.sinkSideMask == validatedSink) {
                return false;
            } else {
                this.sourceSideMask = validatedSource;
                this.sinkSideMask = validatedSink;
                // A node that now has both source and sink sides starts with neither role enabled
                // until setBidirectionalTransferRole picks one.
                this.resetTransferRoles();
                return true;
            }
        }
    }

    protected boolean hasSourceAccess() {
        return this.sourceSideMask != 0;
    }

    protected boolean hasSinkAccess() {
        return this.sinkSideMask != 0;
    }

    protected boolean isBidirectional() {
        return !this.passThroughConductor && this.hasSourceAccess() && this.hasSinkAccess();
    }

    protected boolean hasAvailableSource() {
        return this.getSourceOffer() > 0.0;
    }

    protected boolean hasAvailableSink() {
        return this.getSinkDemand() > 0.0;
    }

    /**
     * Share of the offer in offer plus demand, within 0 to 1: offer 300 and demand 100 give 300 /
     * 400 = 0.75. No offer and no demand gives a neutral 0.5, and an overflowing total falls back
     * to whichever side is larger.
     */
    protected double getTransferPressure() {
        double offer = this.getSourceOffer();
        double demand = this.getSinkDemand();
        if (offer <= 0.0 && demand <= 0.0) {
            return 0.5;
        } else if (offer <= 0.0) {
            return 0.0;
        } else if (demand <= 0.0) {
            return 1.0;
        } else {
            double total = offer + demand;
            if (!Double.isFinite(total) || total <= 0.0) {
                return offer >= demand ? 1.0 : 0.0;
            }
            return Math.max(0.0, Math.min(1.0, offer / total));
        }
    }

    /**
     * Meant to be called once per cycle: the signal is the change in stored energy minus the
     * network's net contribution. Example: previous 1000, now 1200, network extracted 50 and
     * inserted 0 gives 1200 - 1000 + 50 - 0 = 250 added from outside. The first call only records
     * a baseline and yields 0.
     */
    protected void beginTransferRoleCycle() {
        long currentStored = this.getCombinedStoredEnergy();
        if (this.previousStoredEnergy == Long.MIN_VALUE) {
            this.externalFlowSignal = 0.0;
        } else {
            this.externalFlowSignal = currentStored - this.previousStoredEnergy + this.extractedByIc2 - this.insertedByIc2;
            if (!Double.isFinite(this.externalFlowSignal)) {
                this.externalFlowSignal = 0.0;
            }
        }

        // The baseline and counters are reset together so the next cycle measures only its own
        // interval.
        this.previousStoredEnergy = currentStored;
        this.extractedByIc2 = 0.0;
        this.insertedByIc2 = 0.0;
    }

    protected double getExternalFlowSignal() {
        return this.externalFlowSignal;
    }

    protected byte getPassThroughRole() {
        return this.passThroughRole;
    }

    protected void setPassThroughRole(byte role) {
        // Values outside 1..2 collapse to 0, so the role field never holds any other value.
        this.passThroughRole = role >= 1 && role <= 2 ? role : 0;
    }

    protected void clearPassThroughRole() {
        this.passThroughRole = 0;
    }

    /**
     * Sums each distinct storage once across both masks, clamping negatives to 0 and adding in
     * long so several near-full int storages cannot overflow.
     */
    protected long getCombinedStoredEnergy() {
        int sideMask = this.sourceSideMask | this.sinkSideMask;
        int count = this.collectStorages(sideMask);
        long stored = 0L;

        for(int i = 0; i < count; ++i) {
            stored += (long)Math.max(0, this.storageBuffer[i].getEnergyStored());
        }

        return stored;
    }

    /**
     * True when any storage on this node's masked sides is the very same instance as one on the
     * other node's masked sides; a null other gives false and the node itself gives true.
     */
    protected boolean sharesStorageWith(ForgeEnergyNode other) {
        if (other != null && other != this) {
            int thisMask = this.sourceSideMask | this.sinkSideMask;
            int otherMask = other.sourceSideMask | other.sinkSideMask;

            for (Direction side : DIRECTIONS) {
                if (ConnectionMask.contains(thisMask, side)) {
                    IEnergyStorage storage = this.getStorage(side);
                    if (storage != null) {
                        for (Direction otherSide : DIRECTIONS) {
                            if (ConnectionMask.contains(otherMask, otherSide) && storage == other.getStorage(otherSide)) {
                                return true;
                            }
                        }
                    }
                }
            }

            return false;
        } else {
            return other == this;
        }
    }

    /**
     * One-sided nodes get their only possible role; a node with both sides gets neither, and a
     * node with no sides gets neither.
     */
    protected void resetTransferRoles() {
        boolean source = this.hasSourceAccess();
        boolean sink = this.hasSinkAccess();
        this.sourceEnabled = source && !sink;
        this.sinkEnabled = sink && !source;
    }

    /**
     * Arguments are ignored for nodes that are not bidirectional, which fall back to their fixed
     * roles.
     */
    protected void setBidirectionalTransferRole(boolean sourceEnabled, boolean sinkEnabled) {
        if (!this.isBidirectional()) {
            this.resetTransferRoles();
        } else {
            this.sourceEnabled = sourceEnabled;
            this.sinkEnabled = sinkEnabled;
        }
    }

    /**
     * Returns 0 when no storage resolves, otherwise ACCESS_PRESENT plus the source and sink bits
     * the storage reports.
     */
    protected static int probeAccess(BlockEntity target, Direction side) {
        IEnergyStorage storage = resolveStorage(target, side);
        if (storage == null) {
            return 0;
        } else {
            int access = ACCESS_PRESENT;
            if (storage.canExtract()) {
                access |= ACCESS_SOURCE;
            }

            if (storage.canReceive()) {
                access |= ACCESS_SINK;
            }

            return access;
        }
    }

    /**
     * Tries the sided capability first and falls back to the unsided one only when
     * CableBE.isEnergyTarget accepts that side; unlike getStorage it caches nothing. Null target
     * or a true m_58901_ result gives null.
     */
    protected static IEnergyStorage resolveStorage(BlockEntity target, Direction side) {
        if (target != null && !target.m_58901_()) {
            IEnergyStorage storage = target.getCapability(ForgeCapabilities.ENERGY, side).resolve().orElse(null);
            if (storage != null) {
                return storage;
            } else if (!CableBE.isEnergyTarget(target, side)) {
                return  null;
            } else {
                return target.getCapability(ForgeCapabilities.ENERGY, null).resolve().orElse(null);
            }
        } else {
            return null;
        }
    }

    @Override
    public BlockPos getEnergyPosition() {
        return this.target.m_58899_();
    }

    /**
     * Conductors report only the conductor type; endpoints report the union of source and sink
     * types for the sides they have, or 0 with no sides.
     */
    @Override
    public int getEnergyNodeMask() {
        if (this.passThroughConductor) {
            return EnergyNodeType.CONDUCTOR.getMask();
        } else {
            int mask = 0;
            if (this.hasSourceAccess()) {
                mask |= EnergyNodeType.SOURCE.getMask();
            }

            if (this.hasSinkAccess()) {
                mask |= EnergyNodeType.SINK.getMask();
            }

            return mask;
        }
    }

    /**
     * Sinks report Integer.MAX_VALUE so no incoming tier is ever treated as too high; source tier
     * follows the current offer.
     */
    @Override
    public int getEnergyNodeTier(EnergyNodeType type) {
        if (this.passThroughConductor) {
            return 0;
        } else {
            return switch (type) {
                case SOURCE -> this.getSourceTier(this.getSourceOffer());
                case SINK -> Integer.MAX_VALUE;
                case CONDUCTOR -> 0;
            };
        }
    }

    @Override
    public double getEnergyNodeInnerLoss(EnergyNodeType type) {
        return switch (type) {
            case SOURCE, SINK -> 0.0;
            case CONDUCTOR -> 0.0;
        };
    }

    /**
     * Pass-through conductors cap transfer at their estimated maximum; endpoints are uncapped.
     */
    @Override
    public ConductorProps getEnergyConductorProperties() {
        return this.passThroughConductor ? new ConductorProps(0.0, 0.0, this.passThroughMaximumTransfer) : new ConductorProps(0.0, 0.0, Double.POSITIVE_INFINITY);
    }

    @Override
    public double getEnergyNodeAmount(EnergyNodeType type) {
        if (this.passThroughConductor) {
            return 0.0;
        } else {
            return switch (type) {
                case SOURCE -> this.sourceEnabled ? this.getSourceOffer() : 0.0;
                case SINK -> this.sinkEnabled ? this.getSinkDemand() : 0.0;
                case CONDUCTOR -> 0.0;
            };
        }
    }

    /**
     * Returns the part of the input not accepted. Input is floored to whole units with a small
     * tolerance, so 99.9999999999 counts as 100; 100.7 becomes a request of 100, and if the
     * storage accepts 60 the method returns 40.7. Inputs below one unit come back unchanged.
     */
    @Override
    public double applyEnergyNetInput(double amount, double voltage) {
        if (this.passThroughConductor) {
            return amount;
        } else if (amount == 0.0) {
            return 0.0;
        } else {
            double request = Math.floor(amount + 1.0E-9);
            if (request <= 0.0) {
                return amount;
            } else {
                double accepted = this.receiveIntoTargets(request);
                return amount - accepted;
            }
        }
    }

    /**
     * Negative amounts are repayments: they are added to the refund, given back to the tick budget
     * and echoed. Positive amounts are capped at the current offer and paid first from the refund,
     * then by extraction. Example: refund 20, offer 120, amount 100 gives allowed 100, 20 from
     * refund and 80 extracted, so 100 is applied and charged to the budget.
     */
    @Override
    public double applyEnergyNetSourceChange(double amount) {
        if (this.passThroughConductor) {
            return 0.0;
        } else if (amount < 0.0) {
            this.sourceRefund += -amount;
            this.refundSourceBudget(-amount);
            this.requireValidRefund();
            return amount;
        } else if (amount == 0.0) {
            return 0.0;
        } else {
            double allowed = Math.min(amount, this.getSourceOffer());
            if (allowed <= 0.0) {
                return 0.0;
            } else {
                double fromRefund = Math.min(this.sourceRefund, allowed);
                this.sourceRefund -= fromRefund;
                double remaining = allowed - fromRefund;
                double extracted = remaining > 0.0 ? this.extractFromTargets(remaining) : 0.0;
                double applied = fromRefund + extracted;
                this.requireValidRefund();
                if (!Double.isFinite(applied)) {
                    return 0.0;
                }
                // Clamped so rounding or a misreporting storage can never report more than was
                // allowed.
                applied = Math.max(0.0, Math.min(allowed, applied));
                this.consumeSourceBudget(applied);
                return applied;
            }
        }
    }

    @Override
    public boolean isEnergyNetInputOvervoltage(double voltage) {
        // Overvoltage is never reported, so the handler below does nothing.
        return false;
    }

    @Override
    public void onEnergyNetInputOvervoltage(double voltage) {
    }

    /**
     * Endpoints accept only from IC2 block entities or pass-through conductor nodes, and only on
     * sink sides; two endpoint nodes therefore never link directly, while conductors accept any
     * IC2 block entity or node on every side.
     */
    @Override
    public boolean canAcceptEnergyFrom(EnergyEndpoint emitter, Direction side) {
        if (this.passThroughConductor) {
            return emitter instanceof EnergyNetBE || emitter instanceof ForgeEnergyNode;
        } else {
            return (emitter instanceof EnergyNetBE || emitter instanceof ForgeEnergyNode node && node.isPassThroughConductor()) && ConnectionMask.contains(this.sinkSideMask, side);
        }
    }

    /**
     * Mirror of canAcceptEnergyFrom using the source mask.
     */
    @Override
    public boolean canEmitEnergyTo(EnergyEndpoint receiver, Direction side) {
        if (this.passThroughConductor) {
            return receiver instanceof EnergyNetBE || receiver instanceof ForgeEnergyNode;
        } else {
            return (receiver instanceof EnergyNetBE || receiver instanceof ForgeEnergyNode node && node.isPassThroughConductor()) && ConnectionMask.contains(this.sourceSideMask, side);
        }
    }

    /**
     * Only validates the mask; the node keeps no state about network connections.
     */
    @Override
    public void updateEnergyConnectionMask(int connectionMask) {
        ConnectionMask.requireValid(connectionMask);
    }

    /**
     * Uses the largest single simulated extraction rather than the sum, because extractFromTargets
     * draws from one storage per call. Example: storages offering 200 and 80 with refund 30 give
     * available 230 and observed limit 200; in a fresh tick the budget is 200, so the offer is
     * 200.
     */
    protected double getSourceOffer() {
        int maximum = 0;
        int storageCount = this.collectStorages(this.sourceSideMask);

        for(int i = 0; i < storageCount; ++i) {
            int extracted = Math.max(0, this.storageBuffer[i].extractEnergy(Integer.MAX_VALUE, true));
            if (extracted > maximum) {
                maximum = extracted;
            }
        }

        double available = this.sourceRefund + maximum;
        if (Double.isFinite(available) && !(available <= 0.0)) {
            double observedLimit = Math.max(this.sourceRefund, maximum);
            return Math.min(available, this.getRemainingSourceBudget(observedLimit));
        } else {
            return 0.0;
        }
    }

    /**
     * The budget limit grows to the highest limit seen within one tick and the remainder is that
     * limit minus what was consumed. When m_58904_ returns null the key is Long.MIN_VALUE, which
     * equals the initial key, so the window then never resets.
     */
    protected double getRemainingSourceBudget(double observedLimit) {
        if (Double.isFinite(observedLimit) && !(observedLimit <= 0.0)) {
            long gameTime = this.target.m_58904_() == null ? Long.MIN_VALUE : this.target.m_58904_().m_46467_();
            if (this.sourceBudgetTick != gameTime) {
                this.sourceBudgetTick = gameTime;
                this.sourceBudgetLimit = 0.0;
                this.sourceBudgetUsed = 0.0;
            }

            if (observedLimit > this.sourceBudgetLimit) {
                this.sourceBudgetLimit = observedLimit;
            }

            return Math.max(0.0, this.sourceBudgetLimit - this.sourceBudgetUsed);
        } else {
            return 0.0;
        }
    }

    /**
     * Non-finite or non-positive amounts are ignored so one bad value cannot poison the budget.
     */
    protected void consumeSourceBudget(double amount) {
        if (Double.isFinite(amount) && amount > 0.0) {
            this.sourceBudgetUsed += amount;
        }
    }

    /**
     * Usage never drops below 0, so a repayment cannot raise the budget above its limit.
     */
    protected void refundSourceBudget(double amount) {
        if (Double.isFinite(amount) && amount > 0.0) {
            this.sourceBudgetUsed = Math.max(0.0, this.sourceBudgetUsed - amount);
        }
    }

    /**
     * Largest single simulated insertion, matching receiveIntoTargets, which fills only one
     * storage per call.
     */
    protected double getSinkDemand() {
        int maximum = 0;
        int storageCount = this.collectStorages(this.sinkSideMask);

        for(int i = 0; i < storageCount; ++i) {
            int accepted = Math.max(0, this.storageBuffer[i].receiveEnergy(Integer.MAX_VALUE, true));
            if (accepted > maximum) {
                maximum = accepted;
            }
        }

        return (double)maximum;
    }

    /**
     * The request is clamped to int range and sent to one storage only; whatever it does not take
     * flows back to the caller as leftover, and the accepted amount is recorded for the flow
     * signal.
     */
    protected double receiveIntoTargets(double request) {
        int currentRequest = request >= 2.147483647E9 ? Integer.MAX_VALUE : (int)Math.floor(request + 1.0E-9);
        if (currentRequest <= 0) {
            return 0.0;
        } else {
            IEnergyStorage targetStorage = this.findBestSinkStorage(currentRequest);
            if (targetStorage == null) {
                return 0.0;
            } else {
                int accepted = targetStorage.receiveEnergy(currentRequest, false);
                int applied = Math.max(0, Math.min(currentRequest, accepted));
                this.insertedByIc2 += (double)applied;
                return (double)applied;
            }
        }
    }

    /**
     * Counterpart of receiveIntoTargets: one storage is drained per call and the result is
     * recorded in extractedByIc2.
     */
    protected double extractFromTargets(double request) {
        int currentRequest = request >= 2.147483647E9 ? Integer.MAX_VALUE : (int)Math.floor(request + 1.0E-9);
        if (currentRequest <= 0) {
            return 0.0;
        } else {
            IEnergyStorage sourceStorage = this.findBestSourceStorage(currentRequest);
            if (sourceStorage == null) {
                return 0.0;
            } else {
                int extracted = sourceStorage.extractEnergy(currentRequest, false);
                int applied = Math.max(0, Math.min(currentRequest, extracted));
                this.extractedByIc2 += (double)applied;
                return (double)applied;
            }
        }
    }

    /**
     * Picks the storage with the largest simulated extraction, capped at the request; on ties the
     * earlier direction wins, and null means none can give anything.
     */
    protected IEnergyStorage findBestSourceStorage(int request) {
        IEnergyStorage best = null;
        int maximum = 0;
        int storageCount = this.collectStorages(this.sourceSideMask);

        for(int i = 0; i < storageCount; ++i) {
            IEnergyStorage storage = this.storageBuffer[i];
            int extracted = Math.max(0, Math.min(request, storage.extractEnergy(request, true)));
            if (extracted > maximum) {
                maximum = extracted;
                best = storage;
            }
        }

        return best;
    }

    /**
     * Same selection as findBestSourceStorage using simulated insertion over the sink sides.
     */
    protected IEnergyStorage findBestSinkStorage(int request) {
        IEnergyStorage best = null;
        int maximum = 0;
        int storageCount = this.collectStorages(this.sinkSideMask);

        for(int i = 0; i < storageCount; ++i) {
            IEnergyStorage storage = this.storageBuffer[i];
            int accepted = Math.max(0, Math.min(request, storage.receiveEnergy(request, true)));
            if (accepted > maximum) {
                maximum = accepted;
                best = storage;
            }
        }

        return best;
    }

    /**
     * Fills storageBuffer from index 0 in Direction order, skipping duplicates so a storage
     * exposed on several sides is counted once; callers must read the result before the next call
     * overwrites it.
     */
    protected int collectStorages(int sideMask) {
        int count = 0;

        for (Direction side : DIRECTIONS) {
            if (ConnectionMask.contains(sideMask, side)) {
                IEnergyStorage storage = this.getStorage(side);
                if (storage != null && !this.containsStorage(count, storage)) {
                    this.storageBuffer[count++] = storage;
                }
            }
        }

        return count;
    }

    /**
     * A cached capability is reused while still present. Otherwise a present sided capability is
     * cached, while the unsided fallback used for CableBE energy targets is re-queried each time.
     */
    protected IEnergyStorage getStorage(Direction side) {
        int index = side.m_122411_();
        LazyOptional<?> optional = this.sideCapabilities[index];
        if (optional != null && optional.isPresent()) {
            Object value = optional.resolve().orElse(null);
            if (value instanceof IEnergyStorage storage) {
                return storage;
            }
        }

        optional = this.target.getCapability(ForgeCapabilities.ENERGY, side);
        Object value;
        if (optional.isPresent()) {
            this.sideCapabilities[index] = optional;
            value = optional.resolve().orElse(null);
            if (value instanceof IEnergyStorage) {
                return (IEnergyStorage) value;
            } else {
                return null;
            }
        } else if (!CableBE.isEnergyTarget(this.target, side)) {
            this.sideCapabilities[index] = optional;
            return null;
        } else {
            LazyOptional<IEnergyStorage> unsided = this.target.getCapability(ForgeCapabilities.ENERGY, null);
            if (!unsided.isPresent()) {
                return null;
            } else {
                value = unsided.resolve().orElse(null);
                if (value instanceof IEnergyStorage) {
                    return (IEnergyStorage) value;
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Identity comparison over the first count entries only, since later slots may hold stale
     * storages.
     */
    protected boolean containsStorage(int count, IEnergyStorage storage) {
        for(int i = 0; i < count; ++i) {
            if (this.storageBuffer[i] == storage) {
                return true;
            }
        }

        return false;
    }

    /**
     * Takes the largest estimate over the unsided storage and all six sided ones; if nothing moves
     * or has capacity, the cap becomes infinite. Returns true when the cap changed so callers can
     * react.
     */
    protected boolean refreshPassThroughMaximumTransfer() {
        double previous = this.passThroughMaximumTransfer;
        if (this.passThroughConductor && this.target != null && !this.target.m_58901_()) {
            int observed = 0;
            IEnergyStorage unsided = this.target.getCapability(ForgeCapabilities.ENERGY, null).resolve().orElse((IEnergyStorage) null);
            if (unsided != null) {
                observed = Math.max(observed, estimateStorageTransfer(unsided));
            }

            for (Direction side : DIRECTIONS) {
                IEnergyStorage storage = this.target.getCapability(ForgeCapabilities.ENERGY, side).resolve().orElse((IEnergyStorage) null);
                if (storage != null) {
                    observed = Math.max(observed, estimateStorageTransfer(storage));
                }
            }

            this.passThroughMaximumTransfer = observed > 0 ? (double)observed : Double.POSITIVE_INFINITY;
        } else {
            this.passThroughMaximumTransfer = Double.POSITIVE_INFINITY;
        }

        if (previous == this.passThroughMaximumTransfer) {
            return false;
        } else {
            return !Double.isInfinite(previous) || !Double.isInfinite(this.passThroughMaximumTransfer);
        }
    }

    /**
     * Larger of the simulated extraction and insertion; when both are 0, for example a storage
     * that can neither give nor take right now, its capacity is used instead.
     */
    protected static int estimateStorageTransfer(IEnergyStorage storage) {
        int extracted = Math.max(0, storage.extractEnergy(Integer.MAX_VALUE, true));
        int received = Math.max(0, storage.receiveEnergy(Integer.MAX_VALUE, true));
        int observed = Math.max(extracted, received);
        if (observed <= 0) {
            observed = Math.max(0, storage.getMaxEnergyStored());
        }

        return observed;
    }

    /**
     * Resets a NaN, infinite or negative refund to 0 after each refund update.
     */
    protected void requireValidRefund() {
        if (!Double.isFinite(this.sourceRefund) || this.sourceRefund < 0.0) {
            this.sourceRefund = 0.0;
        }
    }

}

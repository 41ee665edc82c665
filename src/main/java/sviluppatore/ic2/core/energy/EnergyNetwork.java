/*
 * Keeps the energy network of one ServerLevel. Block entities and wrapped foreign (Forge) energy
 * blocks become typed nodes (source, sink, conductor), stored in one Entry per position. Nodes on
 * neighbouring positions are linked when energy can flow either way between them. Links are
 * grouped into grids, which merge when a link joins them and split when links are removed.
 * Register, refresh and unregister requests are queued and applied only inside tick, which flushes
 * topology before and after the transfer work. Between those flushes, each grid applies or replays
 * a finished asynchronous transfer result whose snapshot still matches the grid, or submits a new
 * one; applied results then drive stats, shocks and cable overloads.
 */
package sviluppatore.ic2.core.energy;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

import sviluppatore.ic2.core.ElectricDamage;
import sviluppatore.ic2.core.block.EnergyNetBE;
import sviluppatore.ic2.core.block.wiring.CableBE;
import sviluppatore.ic2.core.block.wiring.CableType;
import sviluppatore.ic2.core.config.IC2Config;

/**
 * Each instance serves only the ServerLevel given to its constructor; requests from block entities
 * in any other level are dropped by the level checks in register, refresh, unregister and
 * getEntry.
 */
public class EnergyNetwork {

    /**
     * Both arrays are cached once so the many per-position loops don't allocate; every Entry.nodes
     * array is indexed by EnergyNodeType ordinal and has NODE_TYPES.length slots.
     */
    private static final EnergyNodeType[] NODE_TYPES = EnergyNodeType.values();
    private static final Direction[] DIRECTIONS = Direction.values();
    /**
     * Any phase other than PHASE_IDLE makes tick return an empty result and close return without
     * doing anything, so a call made while a tick is running cannot restart or tear down the
     * network.
     */
    private static final byte PHASE_IDLE = 0;
    private static final byte PHASE_SNAPSHOT = 1;
    private static final byte PHASE_APPLICATION = 3;
    private static final byte PHASE_TOPOLOGY = 4;
    protected static final int MIXED_SEARCH_INTERVAL = 5;
    /**
     * Upper bound on foreign acceptors found by one discoverMixedWire run (0x4000 = 16384);
     * anything beyond it is left for a later run.
     */
    protected static final int MIXED_SEARCH_LIMIT = 0x4000;

    protected ServerLevel level;
    /**
     * One Entry per position, keyed by the long form of its block position; the owner is either an
     * EnergyNetBE or a ForgeEnergyNode created by this network.
     */
    protected Long2ObjectOpenHashMap<Entry> entries;
    /**
     * Forge endpoints created by this network, keyed by the position of the foreign block entity
     * they wrap; kept in step with entries and with bidirectionalForgeEndpoints on every create
     * and remove.
     */
    protected Long2ObjectOpenHashMap<ForgeEnergyNode> forgeEnergyEndpoints;
    /**
     * Every grid that is live, keyed by its id. createGrid skips ids already present, so ids stay
     * unique even after the counter wraps.
     */
    protected Long2ObjectOpenHashMap<EnergyGrid> grids;
    /**
     * Forge endpoints whose side masks allow both directions; configureForgeEnergyEndpointRoles
     * picks a direction for each of them on every tick.
     */
    protected ArrayList<ForgeEnergyNode> bidirectionalForgeEndpoints;
    protected LongOpenHashSet bidirectionalRoleGridIds;
    /**
     * Per-tick scratch: grid id to a bit set where 1 means some source in the grid offers energy
     * and 2 means some sink in the grid wants energy.
     */
    protected Long2ByteOpenHashMap bidirectionalGridRoles;
    /**
     * Nodes that received stats in the last updateStats call, remembered so their stats can be
     * cleared at the start of the next one.
     */
    protected ArrayList<EnergyNode> statsNodes;
    /**
     * Positions whose Forge endpoint must be re-evaluated; drained in sorted order by
     * flushForgeEnergyEndpointRefreshes, which may add more positions while it runs.
     */
    protected LongOpenHashSet forgeEndpointRefreshQueue;
    /**
     * Positions whose owner needs its connection mask recomputed from its current links.
     */
    protected LongOpenHashSet connectionMaskRefreshQueue;
    /**
     * Foreign wire positions kept by the previous discoverMixedWire run; compared against the next
     * run to drop pass-through endpoints whose wire is gone.
     */
    protected LongOpenHashSet mixedPositions;
    protected LongOpenHashSet mixedVisited;
    protected LongOpenHashSet mixedDiscovered;
    protected ArrayDeque<BlockPos> mixedSearch;

    protected ChangeQueue topologyQueue;

    protected long nextNodeId;
    protected long nextLinkId;
    protected long nextGridId;
    /**
     * All counters restart at 1 after Long.MAX_VALUE, so 0 is never handed out; for traversal
     * marks this keeps links reset to 0 from matching a mark in use.
     */
    protected long nextTraversalMark;
    /**
     * Raised only when connectNodes succeeds and lowered once per link in disconnectLinks, never
     * below zero.
     */
    protected int linkCount;
    protected int mixedCounter;
    /**
     * Cleared by close; register, refresh, unregister, Forge refreshes and tick all do nothing
     * once it is false.
     */
    protected boolean active;
    protected byte phase;

    protected EnergyNetwork(final ServerLevel level) {
        this.entries = new Long2ObjectOpenHashMap<>();
        this.forgeEnergyEndpoints = new Long2ObjectOpenHashMap<>();
        this.grids = new Long2ObjectOpenHashMap<>();
        this.bidirectionalForgeEndpoints = new ArrayList<>();
        this.bidirectionalRoleGridIds = new LongOpenHashSet();
        this.bidirectionalGridRoles = new Long2ByteOpenHashMap();
        this.statsNodes = new ArrayList<>();
        this.forgeEndpointRefreshQueue = new LongOpenHashSet();
        this.connectionMaskRefreshQueue = new LongOpenHashSet();
        this.mixedPositions = new LongOpenHashSet();
        this.mixedVisited = new LongOpenHashSet();
        this.mixedDiscovered = new LongOpenHashSet();
        this.mixedSearch = new ArrayDeque<>();
        this.topologyQueue = new ChangeQueue();
        this.nextNodeId = 1L;
        this.nextLinkId = 1L;
        this.nextGridId = 1L;
        this.nextTraversalMark = 1L;
        // Starting at the interval makes the first tick run a full foreign-wire search.
        this.mixedCounter = MIXED_SEARCH_INTERVAL;
        this.active = true;
        this.phase = PHASE_IDLE;
        this.level = level;
    }

    public ServerLevel getLevel() {
        return this.level;
    }

    public boolean isActive() {
        return this.active;
    }

    public int getEntryCount() {
        return this.entries.size();
    }

    public int getLinkCount() {
        return this.linkCount;
    }

    public int getGridCount() {
        return this.grids.size();
    }

    public EnergyGrid getGrid(long id) {
        return this.grids.get(id);
    }

    /**
     * Returns null for an empty position and for positions owned by a Forge endpoint, since only
     * EnergyNetBE owners pass the instanceof check.
     */
    public EnergyNetBE getBlockEntity(BlockPos pos) {
        Entry entry = this.entries.get(pos.m_121878_());
        return entry != null && entry.owner instanceof EnergyNetBE blockEntity ? blockEntity : null;
    }

    /**
     * A pending action for the owner takes precedence over the entries map. A queued unregister
     * reports false even while the entry still exists, and a queued register or refresh reports
     * true before any entry is built. Only when no action is pending does the entry at the owner's
     * position decide, and it must belong to this exact owner object.
     */
    public boolean isRegisteredOrQueued(EnergyNetBE owner) {
        byte action = this.topologyQueue.getAction(owner);
        // 3 = unregister, 1 = register, 2 = refresh
        if (action == 3) {
            return false;
        }
        if (action == 1 || action == 2) {
            return true;
        }
        Entry entry = this.entries.get(owner.m_58899_().m_121878_());
        return entry != null && entry.owner == owner;
    }

    /**
     * Null when the position has no entry or when the entry has no node of the requested type.
     */
    public EnergyNode getNode(BlockPos pos, EnergyNodeType type) {
        Entry entry = this.entries.get(pos.m_121878_());
        return entry == null ? null : entry.nodes[type.ordinal()];
    }

    /**
     * Sums getEnergyIn over every present node of the owner; returns 0 when the owner is in
     * another level or the entry at its position belongs to someone else.
     */
    public double getEnergyIn(EnergyNetBE owner) {
        Entry entry = getEntry(owner);
        if (entry == null) {
            return 0.0D;
        }
        double result = 0.0D;
        for (EnergyNode node : entry.nodes) {
            if (node != null) {
                result += node.getEnergyIn();
            }
        }
        return result;
    }

    public double getEnergyOut(EnergyNetBE owner) {
        Entry entry = getEntry(owner);
        if (entry == null) {
            return 0.0D;
        }
        double result = 0.0D;
        for (EnergyNode node : entry.nodes) {
            if (node != null) {
                result += node.getEnergyOut();
            }
        }
        return result;
    }

    /**
     * Reports the highest voltage among the owner's nodes rather than a sum. Because the result
     * starts at 0, negative or NaN node voltages never replace it.
     */
    public double getVoltage(EnergyNetBE owner) {
        Entry entry = getEntry(owner);
        if (entry == null) {
            return 0.0D;
        }
        double result = 0.0D;
        for (EnergyNode node : entry.nodes) {
            if (node != null && node.getVoltage() > result) {
                result = node.getVoltage();
            }
        }
        return result;
    }

    /**
     * The request only enters topologyQueue; the entry is built during the next tick's topology
     * flush. Owners that fail canUseOwner are ignored.
     */
    public void register(EnergyNetBE owner) {
        if (!canUseOwner(owner)) {
            return;
        }
        this.topologyQueue.addRegister(owner);
    }

    public void refresh(EnergyNetBE owner) {
        if (!canUseOwner(owner)) {
            return;
        }
        this.topologyQueue.addRefresh(owner);
    }

    /**
     * Unlike register, this does not check m_58901_, so a block entity that fails that check can
     * still queue its own removal.
     */
    public void unregister(EnergyNetBE owner) {
        if (!this.active || owner.m_58904_() != this.level) {
            return;
        }
        this.topologyQueue.addUnregister(owner);
    }

    /**
     * Only queues the position; the endpoint is created, changed or removed during the next flush
     * in tick.
     */
    public void refreshForgeEnergyEndpoint(BlockPos position) {
        if (!this.active || position == null) {
            return;
        }
        this.forgeEndpointRefreshQueue.add(position.m_121878_());
    }

    public TickResult tick() {
        return tick(false);
    }

    /**
     * A call made while another tick is running, or after close, gets an empty result and changes
     * nothing. The first block applies queued topology and Forge changes so this tick transfers
     * over the current layout. The finally blocks restore PHASE_IDLE even if a step throws.
     */
    public TickResult tick(boolean linearTransferModel) {
        if (!this.active || this.phase != PHASE_IDLE) {
            return emptyTickResult(linearTransferModel);
        }
        this.phase = PHASE_TOPOLOGY;
        try {
            flushTopologyQueue();
            discoverMixedWire();
            flushForgeEnergyEndpointRefreshes();
            flushConnectionMaskRefreshes();
        } finally {
            this.phase = PHASE_IDLE;
        }
        try {
            // Roles must be set before processTick, because the source and sink amounts checked
            // there are read from the endpoints' owners.
            configureForgeEnergyEndpointRoles();
            TickResult result = processTick(linearTransferModel);
            updateStats(result);
            handleConductorShocks(result);
            handleConductorOverloads(result);
            return result;
        } finally {
            // Topology changes queued while transfers, stats, shocks and overloads ran are applied
            // here, so the next tick begins with empty queues.
            this.phase = PHASE_TOPOLOGY;
            try {
                flushTopologyQueue();
                flushForgeEnergyEndpointRefreshes();
                flushConnectionMaskRefreshes();
            } finally {
                this.phase = PHASE_IDLE;
            }
        }
    }

    /**
     * For each grid, in ascending id order, this first tries a newly finished asynchronous result,
     * then falls back to replaying the last applied one, and finally submits a new calculation
     * when none is running. Each result carries the snapshot it was computed from and is used only
     * while that snapshot still matches the grid. Phase switches to PHASE_APPLICATION around each
     * apply and back to PHASE_SNAPSHOT afterwards.
     */
    protected TickResult processTick(boolean linearTransferModel) {
        this.phase = PHASE_SNAPSHOT;
        long[] gridIds = this.grids.keySet().toLongArray();
        // Sorting makes the order in which grids apply results independent of hash-map iteration
        // order.
        Arrays.sort(gridIds);
        // Sized for every grid; only the first processedGridCount slots are filled, and the array
        // is trimmed before it is returned.
        ApplyResult[] applications = new ApplyResult[gridIds.length];
        int processedGridCount = 0;
        for (long gridId : gridIds) {
            EnergyGrid grid = this.grids.get(gridId);
            if (grid == null) {
                continue;
            }
            boolean applied = false;
            GridTask.Result completed = grid.pollAsyncResult(linearTransferModel);
            if (completed != null) {
                GridData completedSnapshot = completed.getSnapshot();
                // A finished result is applied only if its grid, revision and node count still
                // match and every planned source can still supply its planned amount.
                if (canApplyAsyncResult(grid, completedSnapshot)) {
                    this.phase = PHASE_APPLICATION;
                    ApplyResult application = completed.getTransfer().apply(grid);
                    // Applying can change the grid so that the snapshot no longer matches. In that
                    // case the result is discarded, and the continue also skips submitting a new
                    // job for this grid this tick.
                    if (!isCurrentSnapshot(grid, completedSnapshot)) {
                        grid.clearAppliedAsyncResult();
                        this.phase = PHASE_SNAPSHOT;
                        continue;
                    }
                    // A null application counts as nothing done, so the cached result is cleared
                    // and will not be replayed on later ticks.
                    if (application != null) {
                        grid.markAsyncResultApplied(completed);
                        applications[processedGridCount++] = application;
                        applied = true;
                    } else {
                        grid.clearAppliedAsyncResult();
                    }
                    this.phase = PHASE_SNAPSHOT;
                }
            }
            if (!applied) {
                // Replay reuses the last applied transfer while the grid is unchanged, so grids
                // between calculations keep moving energy every tick.
                GridTask.Result cached = grid.getAppliedAsyncResult(linearTransferModel);
                // Replay adds one condition to the apply check: at least one planned sink must
                // still report a positive, finite demand.
                if (cached != null && canReplayAsyncResult(grid, cached.getSnapshot())) {
                    this.phase = PHASE_APPLICATION;
                    ApplyResult application = cached.getTransfer().apply(grid);
                    if (!isCurrentSnapshot(grid, cached.getSnapshot())) {
                        grid.clearAppliedAsyncResult();
                        this.phase = PHASE_SNAPSHOT;
                        continue;
                    }
                    if (application != null) {
                        applications[processedGridCount++] = application;
                        applied = true;
                    } else {
                        grid.clearAppliedAsyncResult();
                    }
                    this.phase = PHASE_SNAPSHOT;
                }
            }
            // At most one calculation per grid and transfer model runs at a time, and grids
            // lacking either a source or a sink submit nothing.
            if (grid.hasAsyncJob(linearTransferModel) || !grid.hasSourceAndSink()) {
                continue;
            }
            GridData snapshot = grid.prepareCalculation();
            // The snapshot is checked again because preparing it may observe a changed grid, and
            // it is only worth computing when it has both an active source and an active sink.
            if (isCurrentSnapshot(grid, snapshot) && snapshot.hasActiveSourceAndSink()) {
                grid.submitAsync(snapshot, linearTransferModel);
            }
        }
        if (processedGridCount == 0) {
            this.phase = PHASE_APPLICATION;
            return new TickResult(linearTransferModel, new ApplyResult[0]);
        }
        this.phase = PHASE_APPLICATION;
        return new TickResult(linearTransferModel, Arrays.copyOf(applications, processedGridCount));

    }

    /**
     * Every active source index in the snapshot must still hold the same node id with type SOURCE,
     * and its owner must still offer at least the planned amount. The allowance is 64 ulps of the
     * larger magnitude: for a planned 100.0 the ulp is 2^-46, so the allowance is 2^-40, about
     * 9.1e-13, and any available amount at or above roughly 99.99999999999909 passes. Sinks only
     * need to be the same node.
     */
    protected boolean canApplyAsyncResult(EnergyGrid grid, GridData snapshot) {
        if (!isCurrentSnapshot(grid, snapshot)) {
            return false;
        }
        for (int i = 0; i < snapshot.getActiveSourceCount(); i++) {
            int snapshotNode = snapshot.getActiveSourceNodeIndex(i);
            EnergyNode node = getMatchingNode(grid, snapshot, snapshotNode, EnergyNodeType.SOURCE);
            if (node == null) {
                return false;
            }
            double required = snapshot.getNodeAmount(snapshotNode);
            double available = node.getOwner().getEnergyNodeAmount(EnergyNodeType.SOURCE);
            // The allowance grows with magnitude, so rounding drift between snapshot time and
            // apply time does not reject a result.
            double tolerance = Math.ulp(Math.max(Math.abs(available), Math.abs(required))) * 64.0D;
            if (!Double.isFinite(available) || available + tolerance < required) {
                return false;
            }
        }
        for (int i = 0; i < snapshot.getActiveSinkCount(); i++) {
            int snapshotNode = snapshot.getActiveSinkNodeIndex(i);
            if (getMatchingNode(grid, snapshot, snapshotNode, EnergyNodeType.SINK) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rejects a sink demand that is negative or non-finite, and returns false when every sink
     * reports exactly zero demand, so a stale transfer is never replayed into sinks that want
     * nothing.
     */
    protected boolean canReplayAsyncResult(EnergyGrid grid, GridData snapshot) {
        if (!canApplyAsyncResult(grid, snapshot)) {
            return false;
        }
        boolean activeSink = false;
        for (int i = 0; i < snapshot.getActiveSinkCount(); i++) {
            int snapshotNode = snapshot.getActiveSinkNodeIndex(i);
            EnergyNode node = getMatchingNode(grid, snapshot, snapshotNode, EnergyNodeType.SINK);
            if (node == null) {
                return false;
            }
            double demand = node.getOwner().getEnergyNodeAmount(EnergyNodeType.SINK);
            if (!Double.isFinite(demand) || demand < 0.0D) {
                return false;
            }
            if (demand > 0.0D) {
                activeSink = true;
            }
        }
        return activeSink;
    }

    /**
     * The grid registered under the snapshot's id must be this same object, and both the topology
     * revision and the node count must equal the values the snapshot recorded.
     */
    protected boolean isCurrentSnapshot(EnergyGrid grid, GridData snapshot) {
        EnergyGrid registered = this.grids.get(snapshot.getGridId());
        return registered == grid
                && grid.getRevision() == snapshot.getTopologyRevision()
                && grid.getNodeCount() == snapshot.getNodeCount();
    }

    /**
     * Node indices in a snapshot refer to the grid's node order at snapshot time. A node is
     * accepted only if the index is still in range and the node there has the recorded id and the
     * expected type.
     */
    protected static EnergyNode getMatchingNode(EnergyGrid grid, GridData snapshot, int snapshotNode, EnergyNodeType type) {
        if (snapshotNode < 0 || snapshotNode >= grid.getNodeCount()) {
            return null;
        }
        EnergyNode node = grid.getNode(snapshotNode);
        return node.getId() == snapshot.getNodeId(snapshotNode) && node.getType() == type ? node : null;
    }

    /**
     * Runs only when the TIER_CABLE option is on. For each processed grid whose snapshot still
     * matches, the transfer through each copper, gold, iron or tin cable that exceeds the cable
     * type's insulation absorption becomes shock energy for living entities near that cable.
     * Example: a cable moving 200 with absorption 72 gives 128, and an entity next to only that
     * cable takes ceil(128 / 64) = 2 damage.
     */
    protected void handleConductorShocks(TickResult result) {
        if (!IC2Config.TIER_CABLE.get()) {
            return;
        }
        Map<LivingEntity, Double> shockEnergy = new IdentityHashMap<>();
        boolean linearTransferModel = result.isLinearTransferModel();
        for (int gridIndex = 0; gridIndex < result.getProcessedGridCount(); gridIndex++) {
            ApplyResult application = result.getApplicationResult(gridIndex);
            FlowResult flow = application.getTransfer().getFlow();
            GridData snapshot = flow.getSnapshot();
            EnergyGrid grid = this.grids.get(snapshot.getGridId());
            if (grid == null
                    || grid.getRevision() != snapshot.getTopologyRevision()
                    || grid.getNodeCount() != snapshot.getNodeCount()) {
                continue;
            }
            Map<LivingEntity, Double> gridShockEnergy = new IdentityHashMap<>();
            for (int nodeIndex = 0; nodeIndex < snapshot.getNodeCount(); nodeIndex++) {
                if (snapshot.getNodeType(nodeIndex) != EnergyNodeType.CONDUCTOR) {
                    continue;
                }
                // getMatchingNode rejects any index whose node id or type changed since the
                // snapshot.
                EnergyNode node = getMatchingNode(grid, snapshot, nodeIndex, EnergyNodeType.CONDUCTOR);
                if (node == null
                        || !(node.getOwner() instanceof CableBE cable)
                        || cable.m_58904_() != this.level
                        || cable.m_58901_()) {
                    continue;
                }
                CableType cableType = cable.getCableType();
                if (cableType != CableType.COPPER
                        && cableType != CableType.GOLD
                        && cableType != CableType.IRON
                        && cableType != CableType.TIN) {
                    continue;
                }
                // The larger of inflow and outflow is used; under the linear model these are
                // currents, and multiplying by the node voltage turns them into energy.
                double energyTransferred = Math.max(flow.getSnapshotNodeCurrentIn(nodeIndex), flow.getSnapshotNodeCurrentOut(nodeIndex));
                if (linearTransferModel) {
                    double voltage = flow.getSnapshotNodeVoltage(nodeIndex);
                    if (!Double.isFinite(voltage) || voltage <= 0.0D) {
                        continue;
                    }
                    energyTransferred *= voltage;
                }
                if (!Double.isFinite(energyTransferred) || energyTransferred <= 0.0D) {
                    continue;
                }
                double absorption = cable.getCableType().getShockInsulationEnergyAbsorption();
                if (energyTransferred <= absorption) {
                    continue;
                }
                double conductorShockEnergy = energyTransferred - absorption;
                BlockPos pos = cable.m_58899_();
                // The box spans from one block below to two above the cable's coordinates on each
                // axis, a 3 by 3 by 3 block cube centred on the cable block.
                AABB shockBounds = new AABB(
                        pos.m_123341_() - 1.0D,
                        pos.m_123342_() - 1.0D,
                        pos.m_123343_() - 1.0D,
                        pos.m_123341_() + 2.0D,
                        pos.m_123342_() + 2.0D,
                        pos.m_123343_() + 2.0D);
                List<LivingEntity> entities = this.level.m_45976_(LivingEntity.class, shockBounds);
                for (LivingEntity entity : entities) {
                    if (!entity.m_6084_()) {
                        continue;
                    }
                    // Within one grid an entity keeps only the strongest cable's excess, so
                    // standing next to several cables of the same grid does not add their values
                    // together.
                    Double previous = gridShockEnergy.get(entity);
                    if (previous == null || conductorShockEnergy > previous) {
                        gridShockEnergy.put(entity, conductorShockEnergy);
                    }
                }
            }
            for (Map.Entry<LivingEntity, Double> entry : gridShockEnergy.entrySet()) {
                LivingEntity entity = entry.getKey();
                double value = entry.getValue();
                Double previous = shockEnergy.get(entity);
                // Across different grids the per-grid values are added; two grids each giving 128
                // to the same entity total 256, which is 4 damage.
                shockEnergy.put(entity, previous == null ? value : previous + value);
            }
        }
        for (Map.Entry<LivingEntity, Double> entry : shockEnergy.entrySet()) {
            LivingEntity entity = entry.getKey();
            if (!entity.m_6084_()) {
                continue;
            }
            // Every started 64 units counts as one point of damage: 65 gives 2 and 64 gives 1.
            double rawDamage = Math.ceil(entry.getValue() / 64.0D);
            if (!Double.isFinite(rawDamage) || rawDamage <= 0.0D) {
                continue;
            }
            // Values too large for a float are clamped to Float.MAX_VALUE instead of being cast to
            // infinity.
            float damage = rawDamage >= Float.MAX_VALUE ? Float.MAX_VALUE : (float) rawDamage;
            entity.m_6469_(ElectricDamage.electricity(this.level), damage);
        }
    }

    /**
     * Runs only when the VOLTAGE_CABLE option is on, and never under the linear transfer model.
     * Overloaded cable positions are gathered in a set first, so each cable is vaporized once even
     * if it is reported more than once, and only after every grid has been inspected.
     */
    protected void handleConductorOverloads(TickResult result) {
        if (!IC2Config.VOLTAGE_CABLE.get() || result.isLinearTransferModel()) {
            return;
        }
        LongOpenHashSet overloadedPositions = new LongOpenHashSet();
        for (int gridIndex = 0; gridIndex < result.getProcessedGridCount(); gridIndex++) {
            ApplyResult application = result.getApplicationResult(gridIndex);
            FlowResult flow = application.getTransfer().getFlow();
            GridData snapshot = flow.getSnapshot();
            EnergyGrid grid = this.grids.get(snapshot.getGridId());
            if (grid == null
                    || grid.getRevision() != snapshot.getTopologyRevision()
                    || grid.getNodeCount() != snapshot.getNodeCount()) {
                continue;
            }
            for (int nodeIndex = 0; nodeIndex < snapshot.getNodeCount(); nodeIndex++) {
                if (!flow.isSnapshotConductorOverloaded(nodeIndex)) {
                    continue;
                }
                EnergyNode node = getMatchingNode(grid, snapshot, nodeIndex, EnergyNodeType.CONDUCTOR);
                if (node == null
                        || !(node.getOwner() instanceof CableBE cable)
                        || cable.m_58904_() != this.level
                        || cable.m_58901_()) {
                    continue;
                }
                overloadedPositions.add(cable.m_58899_().m_121878_());
            }
        }
        for (long position : overloadedPositions) {
            // The block entity is looked up again and re-checked with m_58901_, so a position
            // whose cable was already removed or replaced is skipped.
            BlockEntity blockEntity = this.level.m_7702_(BlockPos.m_122022_(position));
            if (blockEntity instanceof CableBE cable && !cable.m_58901_()) {
                cable.vaporizeFromEnergyOverload();
            }
        }
    }

    /**
     * Stats from the previous tick are cleared first, so a node outside every processed grid this
     * tick reports nothing. A grid contributes only if its snapshot still matches and every node
     * index still holds the node id recorded in the snapshot, which is stricter than the per-index
     * check used for shocks.
     */
    protected void updateStats(TickResult result) {
        for (int i = 0; i < this.statsNodes.size(); i++) {
            this.statsNodes.get(i).clearStats();
        }
        this.statsNodes.clear();
        boolean linearTransferModel = result.isLinearTransferModel();
        for (int gridIndex = 0; gridIndex < result.getProcessedGridCount(); gridIndex++) {
            ApplyResult application = result.getApplicationResult(gridIndex);
            FlowResult flow = application.getTransfer().getFlow();
            GridData snapshot = flow.getSnapshot();
            EnergyGrid grid = this.grids.get(snapshot.getGridId());
            if (grid == null
                    || grid.getRevision() != snapshot.getTopologyRevision()
                    || grid.getNodeCount() != snapshot.getNodeCount()) {
                continue;
            }
            boolean validOrder = true;
            for (int nodeIndex = 0; nodeIndex < snapshot.getNodeCount(); nodeIndex++) {
                if (grid.getNode(nodeIndex).getId() != snapshot.getNodeId(nodeIndex)) {
                    validOrder = false;
                    break;
                }
            }
            if (!validOrder) {
                continue;
            }
            for (int nodeIndex = 0; nodeIndex < snapshot.getNodeCount(); nodeIndex++) {
                EnergyNode node = grid.getNode(nodeIndex);
                double voltage = flow.getSnapshotNodeVoltage(nodeIndex);
                // A NaN voltage marks a node the flow result gives no values for; such nodes get
                // no stats this tick.
                if (Double.isNaN(voltage)) {
                    continue;
                }
                double energyIn = flow.getSnapshotNodeCurrentIn(nodeIndex);
                double energyOut = flow.getSnapshotNodeCurrentOut(nodeIndex);
                if (linearTransferModel) {
                    energyIn *= voltage;
                    energyOut *= voltage;
                }
                // Only nodes for which addStats returns true are tracked, and only tracked nodes
                // are cleared on the next call.
                if (node.addStats(energyIn, energyOut, voltage)) {
                    this.statsNodes.add(node);
                }
            }
        }
    }

    /**
     * Does nothing after an earlier close or while a tick is in progress. Pending work is dropped
     * and every grid's calculation is cancelled first. Then all links are disconnected across
     * every entry before any node's isolated grid is detached, so repartitioning never sees
     * half-removed entries. Finally every map and counter is reset and the network becomes
     * inactive.
     */
    protected void close() {
        if (!this.active) {
            return;
        }
        if (this.phase != PHASE_IDLE) {
            return;
        }
        this.topologyQueue.clear();
        this.forgeEndpointRefreshQueue.clear();
        this.connectionMaskRefreshQueue.clear();
        for (EnergyGrid grid : this.grids.values()) {
            grid.cancelAsync();
        }
        for (Entry entry : this.entries.values()) {
            disconnectEntry(entry);
        }
        for (Entry entry : this.entries.values()) {
            detachEntryNodes(entry);
        }
        this.entries.clear();
        for (int i = 0; i < this.statsNodes.size(); i++) {
            this.statsNodes.get(i).clearStats();
        }
        this.statsNodes.clear();
        this.forgeEnergyEndpoints.clear();
        this.bidirectionalForgeEndpoints.clear();
        this.bidirectionalRoleGridIds.clear();
        this.bidirectionalGridRoles.clear();
        this.forgeEndpointRefreshQueue.clear();
        this.connectionMaskRefreshQueue.clear();
        this.mixedPositions.clear();
        this.mixedVisited.clear();
        this.mixedDiscovered.clear();
        this.mixedSearch.clear();
        this.mixedCounter = MIXED_SEARCH_INTERVAL;
        if (this.linkCount != 0 || !this.grids.isEmpty()) {
            this.linkCount = 0;
            this.grids.clear();
        }
        this.active = false;
    }

    // Every few ticks, searches outward from registered block entities for foreign wire and
    // queues endpoint refreshes for the wire found and its neighbours.
    protected void discoverMixedWire() {
        // The counter starts at MIXED_SEARCH_INTERVAL and is reset to it by topology changes, so
        // the first call and the call after any change search at once. After that, with
        // MIXED_SEARCH_INTERVAL at 5, the search runs on every fifth call.
        ++this.mixedCounter;
        if (this.mixedCounter < MIXED_SEARCH_INTERVAL) {
            return;
        }
        this.mixedCounter = 0;
        this.mixedVisited.clear();
        this.mixedDiscovered.clear();
        this.mixedSearch.clear();
        // Only EnergyNetBE entries seed the search; Forge endpoint entries do not, so foreign wire
        // is only found when it connects to a network block entity.
        for (Entry entry : this.entries.values()) {
            if (!(entry.owner instanceof EnergyNetBE)) {
                continue;
            }
            BlockPos anchorPos = entry.owner.getEnergyPosition();
            for (Direction direction : DIRECTIONS) {
                this.mixedSearch.addLast(anchorPos.m_121945_(direction));
            }
        }
        int foundCount = 0;
        // Breadth-first search from the six neighbours of every network block entity. It only
        // continues through energy acceptors, so it follows connected runs of foreign wire. At
        // most MIXED_SEARCH_LIMIT acceptors are found per run, and the leftover queue is dropped
        // when the next run starts.
        while (!this.mixedSearch.isEmpty() && foundCount < MIXED_SEARCH_LIMIT) {
            BlockPos position = this.mixedSearch.removeFirst();
            long packed = position.m_121878_();
            // add returns false for a position already seen in this run, so each position is
            // tested at most once even when it is queued from several neighbours.
            if (!this.mixedVisited.add(packed)) {
                continue;
            }
            // Positions that fail m_46805_ are neither inspected nor expanded.
            if (!this.level.m_46805_(position)) {
                continue;
            }
            BlockEntity target = this.level.m_7702_(position);
            if (!CableBE.isEnergyAcceptor(target)) {
                continue;
            }
            this.mixedDiscovered.add(packed);
            ++foundCount;
            for (Direction direction : DIRECTIONS) {
                BlockPos neighborPos = position.m_121945_(direction);
                long neighborPacked = neighborPos.m_121878_();
                if (!this.mixedVisited.contains(neighborPacked)) {
                    this.mixedSearch.addLast(neighborPos);
                }
            }
        }
        // Positions found in the last run but not in this one lose their endpoint, but only when
        // it is a pass-through conductor; other endpoint kinds are left to
        // refreshForgeEnergyEndpointNow.
        long[] previous = this.mixedPositions.toLongArray();
        for (long position : previous) {
            if (this.mixedDiscovered.contains(position)) {
                continue;
            }
            ForgeEnergyNode endpoint = this.forgeEnergyEndpoints.get(position);
            if (endpoint == null || !endpoint.isPassThroughConductor()) {
                continue;
            }
            this.forgeEnergyEndpoints.remove(position);
            this.bidirectionalForgeEndpoints.remove(endpoint);
            unregisterNow(endpoint);
        }
        this.mixedPositions.clear();
        long[] discovered = this.mixedDiscovered.toLongArray();
        // Each position is checked for an acceptor again before it is kept, and each kept position
        // and its six neighbours are queued for an endpoint refresh.
        for (long position : discovered) {
            BlockEntity target = this.level.m_7702_(BlockPos.m_122022_(position));
            if (!CableBE.isEnergyAcceptor(target)) {
                continue;
            }
            this.mixedPositions.add(position);
            this.forgeEndpointRefreshQueue.add(position);
            BlockPos wirePos = BlockPos.m_122022_(position);
            for (Direction direction : DIRECTIONS) {
                this.forgeEndpointRefreshQueue.add(wirePos.m_121945_(direction).m_121878_());
            }
        }
    }

    /**
     * Refreshing one position can queue its neighbours, so the queue is copied, cleared and
     * processed in rounds until a round adds nothing new. Sorting each round keeps the processing
     * order independent of hash order.
     */
    protected void flushForgeEnergyEndpointRefreshes() {
        while (!this.forgeEndpointRefreshQueue.isEmpty()) {
            long[] positions = this.forgeEndpointRefreshQueue.toLongArray();
            this.forgeEndpointRefreshQueue.clear();
            Arrays.sort(positions);
            for (long position : positions) {
                refreshForgeEnergyEndpointNow(position);
            }
        }
    }

    /**
     * Decides what kind of Forge endpoint, if any, belongs at the position. An empty position or a
     * network block entity has none. An energy host gets a pass-through conductor endpoint. Any
     * other block gets a side-masked endpoint on the sides that touch a network entry and answer
     * the probe; if no side qualifies, it gets no endpoint.
     */
    protected void refreshForgeEnergyEndpointNow(long position) {
        BlockPos targetPos = BlockPos.m_122022_(position);
        BlockEntity target = this.level.m_7702_(targetPos);
        ForgeEnergyNode endpoint = this.forgeEnergyEndpoints.get(position);
        if (target == null || target instanceof EnergyNetBE) {
            if (endpoint != null) {
                this.forgeEnergyEndpoints.remove(position);
                this.bidirectionalForgeEndpoints.remove(endpoint);
                unregisterNow(endpoint);
            }
            return;
        }
        if (CableBE.isEnergyHost(target)) {
            // The pass-through endpoint is rebuilt when there is none, when it wraps a different
            // block entity, or when the existing endpoint is side-masked.
            boolean created = endpoint == null
                    || endpoint.getTarget() != target
                    || !endpoint.isPassThroughConductor();
            if (created) {
                if (endpoint != null) {
                    this.forgeEnergyEndpoints.remove(position);
                    this.bidirectionalForgeEndpoints.remove(endpoint);
                    unregisterNow(endpoint);
                }
                ForgeEnergyNode conductor = new ForgeEnergyNode(target);
                this.forgeEnergyEndpoints.put(position, conductor);
                updateNow(conductor, false);
                // Neighbours are re-queued because a new pass-through conductor counts as a
                // connection entry for them, which can change their own side probes.
                for (Direction direction : DIRECTIONS) {
                    this.forgeEndpointRefreshQueue.add(targetPos.m_121945_(direction).m_121878_());
                }
            } else {
                // An unchanged pass-through endpoint keeps its nodes; a rebuild is forced only
                // when its maximum transfer changed.
                boolean transferChanged = endpoint.refreshPassThroughMaximumTransfer();
                updateNow(endpoint, transferChanged);
            }
            return;
        }
        // A block that is no longer an energy host drops its pass-through endpoint before its
        // sides are probed.
        if (endpoint != null && endpoint.isPassThroughConductor()) {
            this.forgeEnergyEndpoints.remove(position);
            this.bidirectionalForgeEndpoints.remove(endpoint);
            unregisterNow(endpoint);
            endpoint = null;
        }
        int sourceSideMask = 0;
        int sinkSideMask = 0;
        // Example: if only the neighbour above is a connection entry and probeAccess reports
        // ACCESS_PRESENT and ACCESS_SOURCE on UP, the result is sourceSideMask equal to the UP bit
        // and sinkSideMask 0. Sides without ACCESS_PRESENT add nothing.
        for (Direction targetSide : DIRECTIONS) {
            Entry connectionEntry = this.entries.get(targetPos.m_121945_(targetSide).m_121878_());
            if (!isForgeConnectionEntry(connectionEntry)) {
                continue;
            }
            int access = ForgeEnergyNode.probeAccess(target, targetSide);
            if ((access & ForgeEnergyNode.ACCESS_PRESENT) == 0) {
                continue;
            }
            int bit = ConnectionMask.getBit(targetSide);
            if ((access & ForgeEnergyNode.ACCESS_SOURCE) != 0) {
                sourceSideMask |= bit;
            }
            if ((access & ForgeEnergyNode.ACCESS_SINK) != 0) {
                sinkSideMask |= bit;
            }
        }
        if (sourceSideMask == 0 && sinkSideMask == 0) {
            if (endpoint != null) {
                this.forgeEnergyEndpoints.remove(position);
                this.bidirectionalForgeEndpoints.remove(endpoint);
                unregisterNow(endpoint);
            }
            return;
        }
        // An endpoint that still wraps the same block only changes when setSideMasks reports a
        // change; membership in the bidirectional list then follows the new masks, and the entry
        // is rebuilt.
        if (endpoint != null && endpoint.getTarget() == target) {
            boolean wasBidirectional = endpoint.isBidirectional();
            if (endpoint.setSideMasks(sourceSideMask, sinkSideMask)) {
                boolean bidirectional = endpoint.isBidirectional();
                if (wasBidirectional != bidirectional) {
                    if (bidirectional) {
                        this.bidirectionalForgeEndpoints.add(endpoint);
                    } else {
                        this.bidirectionalForgeEndpoints.remove(endpoint);
                    }
                }
                updateNow(endpoint, true);
            }
            return;
        }
        // An endpoint for a different block at this position is removed and replaced by a new one
        // built from the fresh masks.
        if (endpoint != null) {
            this.forgeEnergyEndpoints.remove(position);
            this.bidirectionalForgeEndpoints.remove(endpoint);
            unregisterNow(endpoint);
        }
        ForgeEnergyNode created = new ForgeEnergyNode(target, sourceSideMask, sinkSideMask);
        this.forgeEnergyEndpoints.put(position, created);
        if (created.isBidirectional()) {
            this.bidirectionalForgeEndpoints.add(created);
        }
        updateNow(created, false);
    }

    /**
     * A connection entry is a network block entity or a pass-through conductor; side-masked Forge
     * endpoints do not count, so two foreign blocks next to each other never connect through one
     * another.
     */
    protected static boolean isForgeConnectionEntry(Entry entry) {
        if (entry == null) {
            return false;
        }
        if (entry.owner instanceof EnergyNetBE) {
            return true;
        }
        return entry.owner instanceof ForgeEnergyNode node && node.isPassThroughConductor();
    }

    // Decides for each bidirectional Forge endpoint whether it acts as source or sink this tick,
    // based on whether its grids have other active sources (bit 1) or sinks (bit 2).
    protected void configureForgeEnergyEndpointRoles() {
        if (this.bidirectionalForgeEndpoints.isEmpty()) {
            return;
        }
        this.bidirectionalRoleGridIds.clear();
        this.bidirectionalGridRoles.clear();
        for (int i = 0; i < this.bidirectionalForgeEndpoints.size(); i++) {
            ForgeEnergyNode endpoint = this.bidirectionalForgeEndpoints.get(i);
            // Roles are reset on every listed endpoint, including those without a matching entry,
            // so no role survives from an earlier tick.
            endpoint.beginTransferRoleCycle();
            endpoint.resetTransferRoles();
            Entry entry = this.entries.get(endpoint.getEnergyPosition().m_121878_());
            if (entry == null || entry.owner != endpoint) {
                continue;
            }
            collectRoleGridIds(entry.nodes[EnergyNodeType.SOURCE.ordinal()]);
            collectRoleGridIds(entry.nodes[EnergyNodeType.SINK.ordinal()]);
        }
        // Only grids that touch a bidirectional endpoint are scanned, and each grid is scanned
        // once however many endpoints share it.
        long[] roleGridIds = this.bidirectionalRoleGridIds.toLongArray();
        for (long gridId : roleGridIds) {
            EnergyGrid grid = this.grids.get(gridId);
            if (grid == null) {
                continue;
            }
            byte roles = 0;
            // Scanning stops as soon as the bit is found, so a grid with an active source early in
            // its list costs little.
            for (int i = 0; i < grid.getSourceNodeCount() && (roles & 1) == 0; i++) {
                EnergyNode node = grid.getSourceNode(i);
                if (node.getOwner().getEnergyNodeAmount(EnergyNodeType.SOURCE) > 0.0D) {
                    roles |= 1;
                }
            }
            for (int i = 0; i < grid.getSinkNodeCount() && (roles & 2) == 0; i++) {
                EnergyNode node = grid.getSinkNode(i);
                if (node.getOwner().getEnergyNodeAmount(EnergyNodeType.SINK) > 0.0D) {
                    roles |= 2;
                }
            }
            this.bidirectionalGridRoles.put(gridId, roles);
        }
        for (int i = 0; i < this.bidirectionalForgeEndpoints.size(); i++) {
            ForgeEnergyNode endpoint = this.bidirectionalForgeEndpoints.get(i);
            Entry entry = this.entries.get(endpoint.getEnergyPosition().m_121878_());
            if (entry == null || entry.owner != endpoint) {
                continue;
            }
            // The endpoint's own nodes are members of these grids, so its own offer or demand can
            // also set these bits.
            byte roles = collectConnectedRoles(entry.nodes[EnergyNodeType.SOURCE.ordinal()]);
            roles |= collectConnectedRoles(entry.nodes[EnergyNodeType.SINK.ordinal()]);
            boolean otherSource = (roles & 1) != 0;
            boolean otherSink = (roles & 2) != 0;
            // The first argument matches role 1 (source) used in configureForgePassThroughRole. So
            // if only sinks want energy the endpoint acts as a source, and if only sources offer
            // energy it acts as a sink. When both kinds are active, nothing is set beyond the
            // reset above.
            if (otherSource != otherSink) {
                endpoint.clearPassThroughRole();
                endpoint.setBidirectionalTransferRole(otherSink, otherSource);
            } else if (!otherSource) {
                configureForgePassThroughRole(endpoint, entry);
            }
        }
    }

    /**
     * Tries the deciding rules in a fixed order: no capability at all, a clear external flow
     * signal, the role kept from an earlier tick, a single capability, and finally a pressure
     * comparison with peers. A source role is only taken when some peer can sink, and a sink role
     * only when some peer can source.
     */
    protected void configureForgePassThroughRole(ForgeEnergyNode endpoint, Entry entry) {
        boolean canSource = endpoint.hasAvailableSource();
        boolean canSink = endpoint.hasAvailableSink();
        if (!canSource && !canSink) {
            endpoint.setBidirectionalTransferRole(false, false);
            return;
        }

        // Pass-through role 1 = source, 2 = sink.
        double externalFlow = endpoint.getExternalFlowSignal();
        // Signals within ±1e-6 count as no signal, so tiny noise does not flip the role.
        double flowTolerance = 1e-6D;
        if (externalFlow > flowTolerance && canSource && hasForgePeerSink(endpoint, entry)) {
            endpoint.setPassThroughRole((byte) 1);
            endpoint.setBidirectionalTransferRole(true, false);
            return;
        }
        if (externalFlow < -flowTolerance && canSink && hasForgePeerSource(endpoint, entry)) {
            endpoint.setPassThroughRole((byte) 2);
            endpoint.setBidirectionalTransferRole(false, true);
            return;
        }

        // Once inferred, keep the role while no external flow signal decides it.
        byte preferredRole = endpoint.getPassThroughRole();
        if (preferredRole == 1) {
            // With a kept role the endpoint may transfer nothing this tick when no peer fits, but
            // it keeps the role rather than switching.
            endpoint.setBidirectionalTransferRole(canSource && hasForgePeerSink(endpoint, entry), false);
            return;
        }
        if (preferredRole == 2) {
            endpoint.setBidirectionalTransferRole(false, canSink && hasForgePeerSource(endpoint, entry));
            return;
        }

        if (canSource && !canSink && hasForgePeerSink(endpoint, entry)) {
            endpoint.setPassThroughRole((byte) 1);
            endpoint.setBidirectionalTransferRole(true, false);
            return;
        }
        if (!canSource && canSink && hasForgePeerSource(endpoint, entry)) {
            endpoint.setPassThroughRole((byte) 2);
            endpoint.setBidirectionalTransferRole(false, true);
            return;
        }
        if (canSource && canSink) {
            // The endpoint compares its pressure with every peer. Example: its pressure is 0.8,
            // peer A can sink at 0.3 and peer B can source at 0.9. Then sourceDelta is 0.5 and
            // sinkDelta is 0.1, so the endpoint takes role 1 (source). Equal deltas within 1e-9
            // leave it idle without storing a role.
            double pressure = endpoint.getTransferPressure();
            double sourceDelta = 0.0D;
            double sinkDelta = 0.0D;
            for (int i = 0; i < this.bidirectionalForgeEndpoints.size(); i++) {
                ForgeEnergyNode peer = this.bidirectionalForgeEndpoints.get(i);
                if (!isForgePassThroughPeer(endpoint, entry, peer)) {
                    continue;
                }
                double peerPressure = peer.getTransferPressure();
                if (peer.hasAvailableSink() && pressure > peerPressure) {
                    sourceDelta = Math.max(sourceDelta, pressure - peerPressure);
                }
                if (peer.hasAvailableSource() && peerPressure > pressure) {
                    sinkDelta = Math.max(sinkDelta, peerPressure - pressure);
                }
            }
            double pressureTolerance = 1e-9D;
            if (sourceDelta > sinkDelta + pressureTolerance) {
                endpoint.setPassThroughRole((byte) 1);
                endpoint.setBidirectionalTransferRole(true, false);
            } else if (sinkDelta > sourceDelta + pressureTolerance) {
                endpoint.setPassThroughRole((byte) 2);
                endpoint.setBidirectionalTransferRole(false, true);
            } else {
                endpoint.setBidirectionalTransferRole(false, false);
            }
            return;
        }

        endpoint.setBidirectionalTransferRole(false, false);
    }

    /**
     * A peer is another bidirectional endpoint that is registered under its own position, does not
     * share storage with this one, and shares at least one grid with it.
     */
    protected boolean hasForgePeerSink(ForgeEnergyNode endpoint, Entry entry) {
        for (int i = 0; i < this.bidirectionalForgeEndpoints.size(); i++) {
            ForgeEnergyNode peer = this.bidirectionalForgeEndpoints.get(i);
            if (isForgePassThroughPeer(endpoint, entry, peer) && peer.hasAvailableSink()) {
                return true;
            }
        }
        return false;
    }

    protected boolean hasForgePeerSource(ForgeEnergyNode endpoint, Entry entry) {
        for (int i = 0; i < this.bidirectionalForgeEndpoints.size(); i++) {
            ForgeEnergyNode peer = this.bidirectionalForgeEndpoints.get(i);
            if (isForgePassThroughPeer(endpoint, entry, peer) && peer.hasAvailableSource()) {
                return true;
            }
        }
        return false;
    }

    protected boolean isForgePassThroughPeer(ForgeEnergyNode endpoint, Entry entry, ForgeEnergyNode peer) {
        // Endpoints over the same storage are never peers, so energy is not routed from a storage
        // back into itself.
        if (peer == endpoint || endpoint.sharesStorageWith(peer)) {
            return false;
        }
        Entry peerEntry = this.entries.get(peer.getEnergyPosition().m_121878_());
        return peerEntry != null && peerEntry.owner == peer && entriesShareGrid(entry, peerEntry);
    }

    /**
     * Compares grid identities across every node pair of both entries; the cost grows with the
     * product of their grid counts, which stays small with at most one node per type.
     */
    protected static boolean entriesShareGrid(Entry first, Entry second) {
        for (EnergyNode firstNode : first.nodes) {
            if (firstNode == null) {
                continue;
            }
            for (int firstGrid = 0; firstGrid < firstNode.getGridCount(); firstGrid++) {
                EnergyGrid grid = firstNode.getGrid(firstGrid);
                for (EnergyNode secondNode : second.nodes) {
                    if (secondNode == null) {
                        continue;
                    }
                    for (int secondGrid = 0; secondGrid < secondNode.getGridCount(); secondGrid++) {
                        if (grid == secondNode.getGrid(secondGrid)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    protected void collectRoleGridIds(EnergyNode node) {
        if (node == null) {
            return;
        }
        for (int i = 0; i < node.getGridCount(); i++) {
            this.bidirectionalRoleGridIds.add(node.getGrid(i).getId());
        }
    }

    /**
     * Grids missing from bidirectionalGridRoles give the map's default byte value, 0, so they add
     * no role bits.
     */
    protected byte collectConnectedRoles(EnergyNode node) {
        if (node == null) {
            return 0;
        }
        byte roles = 0;
        for (int i = 0; i < node.getGridCount(); i++) {
            roles |= this.bidirectionalGridRoles.get(node.getGrid(i).getId());
        }
        return roles;
    }

    /**
     * Builds or rebuilds the entry for owner at its position. If a different owner holds the
     * position, the new owner replaces it only when the level's block entity there is the owner
     * itself or the endpoint's target; otherwise the call is ignored. A node mask of 0 removes the
     * entry. An unchanged mask without forceRebuild keeps the nodes and links. Every path that
     * changes anything queues connection masks for the position and its neighbours.
     */
    protected void updateNow(EnergyEndpoint owner, boolean forceRebuild) {
        long position = owner.getEnergyPosition().m_121878_();
        int nodeMask = owner.getEnergyNodeMask();
        Entry existing = this.entries.get(position);
        if (existing != null && existing.owner != owner) {
            if (owner instanceof EnergyNetBE blockEntity) {
                BlockEntity current = this.level.m_7702_(owner.getEnergyPosition());
                if (current != blockEntity) {
                    return;
                }
            } else if (owner instanceof ForgeEnergyNode endpoint) {
                if (this.level.m_7702_(owner.getEnergyPosition()) != endpoint.getTarget()) {
                    return;
                }
            }
            // When a Forge endpoint is displaced, it is also dropped from both Forge collections
            // so they do not keep an endpoint without an entry.
            if (existing.owner instanceof ForgeEnergyNode forgeEndpoint) {
                this.forgeEnergyEndpoints.remove(position);
                this.bidirectionalForgeEndpoints.remove(forgeEndpoint);
            }
            removeEntry(position, existing);
            existing = null;
        }
        if (nodeMask == 0) {
            if (existing != null) {
                removeEntry(position, existing);
            }
            owner.updateEnergyConnectionMask(0);
            queueConnectionMasks(owner.getEnergyPosition());
            return;
        }
        if (existing != null && existing.nodeMask == nodeMask && !forceRebuild) {
            queueConnectionMasks(owner.getEnergyPosition());
            return;
        }
        if (existing != null) {
            removeEntry(position, existing);
        }
        Entry entry = createEntry(owner, nodeMask);
        // A failed createEntry leaves the position without an entry, and the owner is told it has
        // no connections.
        if (entry == null) {
            owner.updateEnergyConnectionMask(0);
            queueConnectionMasks(owner.getEnergyPosition());
            return;
        }
        this.entries.put(position, entry);
        connectEntry(entry);
        queueConnectionMasks(owner.getEnergyPosition());
    }

    /**
     * The endpoint leaves the bidirectional list in every case, but the entry is removed only if
     * this owner holds it, so a stale owner cannot remove its replacement.
     */
    protected void unregisterNow(EnergyEndpoint owner) {
        long position = owner.getEnergyPosition().m_121878_();
        if (owner instanceof ForgeEnergyNode endpoint) {
            this.bidirectionalForgeEndpoints.remove(endpoint);
        }
        Entry existing = this.entries.get(position);
        if (existing == null || existing.owner != owner) {
            return;
        }
        removeEntry(position, existing);
        owner.updateEnergyConnectionMask(0);
        queueConnectionMasks(owner.getEnergyPosition());
    }

    /**
     * The loop re-reads the queue size on each pass, so actions queued while earlier ones are
     * applied are handled in the same flush. Each handled action restarts the foreign-wire search
     * on the next discoverMixedWire call and queues endpoint refreshes for the position and its
     * six neighbours. The finally clears the queue even when an action throws, dropping whatever
     * was still pending.
     */
    protected void flushTopologyQueue() {
        int index = 0;
        try {
            while (index < this.topologyQueue.size()) {
                EnergyNetBE owner = this.topologyQueue.getOwner(index);
                byte action = this.topologyQueue.getAction(index);
                index++;
                // The position is read before the action runs, so the refreshes below target where
                // the owner was when it was queued.
                BlockPos position = owner.m_58899_();
                if (action == 3) {
                    unregisterNow(owner);
                } else if (action == 1) {
                    applyQueuedUpdate(owner, false);
                } else if (action == 2) {
                    applyQueuedUpdate(owner, true);
                } else {
                    continue;
                }
                this.mixedCounter = MIXED_SEARCH_INTERVAL;
                this.forgeEndpointRefreshQueue.add(position.m_121878_());
                for (Direction direction : DIRECTIONS) {
                    this.forgeEndpointRefreshQueue.add(position.m_121945_(direction).m_121878_());
                }
            }
            flushForgeEnergyEndpointRefreshes();
            flushConnectionMaskRefreshes();
        } finally {
            this.topologyQueue.clear();
        }
    }

    /**
     * A queued register or refresh for an owner that has left the level, fails m_58901_, or
     * arrives after close acts as an unregister.
     */
    protected void applyQueuedUpdate(EnergyNetBE owner, boolean forceRebuild) {
        if (!this.active || owner.m_58904_() != this.level || owner.m_58901_()) {
            unregisterNow(owner);
            return;
        }
        updateNow(owner, forceRebuild);
    }

    /**
     * The first loop reads all losses and conductor properties from the owner. The second creates
     * one node per type present in nodeMask, each in its own isolated grid. If node creation
     * throws, every isolated grid made so far is removed and null is returned, so no half-built
     * entry is left in the grids map.
     */
    protected Entry createEntry(EnergyEndpoint owner, int nodeMask) {
        double[] innerLosses = new double[NODE_TYPES.length];
        ConductorProps[] conductorProperties = new ConductorProps[NODE_TYPES.length];
        for (EnergyNodeType type : NODE_TYPES) {
            if (!type.isPresent(nodeMask)) {
                continue;
            }
            if (type == EnergyNodeType.CONDUCTOR) {
                ConductorProps properties = owner.getEnergyConductorProperties();
                conductorProperties[type.ordinal()] = properties;
                innerLosses[type.ordinal()] = properties.getConductionLoss();
            } else {
                innerLosses[type.ordinal()] = owner.getEnergyNodeInnerLoss(type);
            }
        }
        EnergyNode[] nodes = new EnergyNode[NODE_TYPES.length];
        try {
            for (EnergyNodeType type : NODE_TYPES) {
                if (!type.isPresent(nodeMask)) {
                    continue;
                }
                EnergyNode node = new EnergyNode(allocateNodeId(), owner, type, innerLosses[type.ordinal()], conductorProperties[type.ordinal()]);
                nodes[type.ordinal()] = node;
                createIsolatedGrid(node);
            }
            return new Entry(owner, nodeMask, nodes);
        } catch (RuntimeException exception) {
            for (EnergyNode node : nodes) {
                if (node != null && node.getIsolatedGrid() != null) {
                    removeIsolatedGrid(node);
                }
            }
            return null;
        }
    }

    /**
     * Only existing neighbouring entries are linked. The neighbour == entry check matters during
     * rebuilds, when the same position's entry might be found again.
     */
    protected void connectEntry(Entry entry) {
        BlockPos position = entry.owner.getEnergyPosition();
        for (Direction direction : DIRECTIONS) {
            Entry neighbor = this.entries.get(position.m_121945_(direction).m_121878_());
            if (neighbor == null || neighbor == entry) {
                continue;
            }
            connectEntries(entry, neighbor, direction);
        }
    }

    /**
     * The neighbours are queued too, because a link added or removed here also changes their
     * masks.
     */
    protected void queueConnectionMasks(BlockPos position) {
        this.connectionMaskRefreshQueue.add(position.m_121878_());
        for (Direction direction : DIRECTIONS) {
            this.connectionMaskRefreshQueue.add(position.m_121945_(direction).m_121878_());
        }
    }

    /**
     * A single pass is enough, since refreshConnectionMask queues nothing itself; sorting fixes
     * the order in which owners are notified.
     */
    protected void flushConnectionMaskRefreshes() {
        if (this.connectionMaskRefreshQueue.isEmpty()) {
            return;
        }
        long[] positions = this.connectionMaskRefreshQueue.toLongArray();
        this.connectionMaskRefreshQueue.clear();
        Arrays.sort(positions);
        for (long position : positions) {
            refreshConnectionMask(this.entries.get(position));
        }
    }

    /**
     * The mask is the OR of the direction bits of every link on every node; a conductor linked
     * upward and northward reports exactly those two bits, and an entry without links reports 0.
     */
    protected static void refreshConnectionMask(Entry entry) {
        if (entry == null) {
            return;
        }
        int mask = 0;
        for (EnergyNode node : entry.nodes) {
            if (node == null) {
                continue;
            }
            for (int i = 0; i < node.getLinkCount(); i++) {
                mask |= ConnectionMask.getBit(node.getLink(i).getDirectionFrom(node));
            }
        }
        entry.owner.updateEnergyConnectionMask(mask);
    }

    /**
     * Every node of one entry is tried against every node of the other, so an entry with both a
     * source and a sink node can link each of them to the same neighbouring conductor.
     */
    protected void connectEntries(Entry entry, Entry neighbor, Direction directionFromEntry) {
        for (EnergyNode node : entry.nodes) {
            if (node == null) {
                continue;
            }
            for (EnergyNode neighborNode : neighbor.nodes) {
                if (neighborNode == null || !canConnect(node, neighborNode, directionFromEntry)) {
                    continue;
                }
                connectNodes(node, neighborNode, directionFromEntry);
            }
        }
    }

    /**
     * A link is made if energy can flow in either direction, so one link serves both directions;
     * the reverse check uses m_122424_ of the given direction.
     */
    protected boolean canConnect(EnergyNode node, EnergyNode neighbor, Direction directionFromNode) {
        return canFlow(node, neighbor, directionFromNode) || canFlow(neighbor, node, directionFromNode.m_122424_());
    }

    /**
     * Emitters must be SOURCE or CONDUCTOR and acceptors SINK or CONDUCTOR. A source owned by a
     * cable never feeds a Forge endpoint. After that, both owners must agree, each seeing the
     * direction from its own side.
     */
    protected boolean canFlow(EnergyNode emitter, EnergyNode acceptor, Direction directionFromEmitter) {
        if (!canEmit(emitter.getType()) || !canAccept(acceptor.getType())) {
            return false;
        }
        EnergyEndpoint emitterOwner = emitter.getOwner();
        EnergyEndpoint acceptorOwner = acceptor.getOwner();
        if (emitter.getType() == EnergyNodeType.SOURCE
                && emitterOwner instanceof CableBE
                && acceptorOwner instanceof ForgeEnergyNode) {
            return false;
        }
        return emitterOwner.canEmitEnergyTo(acceptorOwner, directionFromEmitter)
                && acceptorOwner.canAcceptEnergyFrom(emitterOwner, directionFromEmitter.m_122424_());
    }

    /**
     * A pair that is already linked is left alone. Both nodes leave their isolated grids before
     * linking, since a linked node belongs to link grids instead. If any step throws, the link is
     * taken out of its grid, that grid is removed or repartitioned, the link is taken off both
     * nodes, and isolation is restored, so the link count and grids are unchanged.
     */
    protected void connectNodes(EnergyNode nodeA, EnergyNode nodeB, Direction directionFromA) {
        if (nodeA.getConnectionTo(nodeB) != null) {
            return;
        }
        removeIsolatedGrid(nodeA);
        removeIsolatedGrid(nodeB);
        EnergyLink link = new EnergyLink(allocateLinkId(), nodeA, nodeB, directionFromA);
        boolean addedA = false;
        boolean addedB = false;
        try {
            nodeA.addLink(link);
            addedA = true;
            nodeB.addLink(link);
            addedB = true;
            assignLinkGrid(link);
            ++this.linkCount;
        } catch (RuntimeException exception) {
            if (link.getGrid() != null) {
                EnergyGrid grid = link.getGrid();
                grid.removeLink(link);
                if (grid.getLinkCount() == 0) {
                    removeGrid(grid);
                } else {
                    repartitionGrid(grid);
                }
            }
            if (addedB) {
                nodeB.removeLink(link);
            }
            if (addedA) {
                nodeA.removeLink(link);
            }
            restoreIsolation(nodeA);
            restoreIsolation(nodeB);
        }
    }

    /**
     * Only grids reached through conductor ends of the new link are candidates. Without any, the
     * link starts a new grid. Otherwise every candidate is merged into the one with the most
     * links, lowest id on ties. Example: grid 7 and grid 3 with 10 links each and grid 9 with 2
     * give target 3, which absorbs 7 and 9.
     */
    protected void assignLinkGrid(EnergyLink link) {
        ArrayList<EnergyGrid> candidates = new ArrayList<>(4);
        collectConductorGrids(link.getNodeA(), link, candidates);
        collectConductorGrids(link.getNodeB(), link, candidates);
        EnergyGrid target;
        if (candidates.isEmpty()) {
            target = createGrid();
        } else {
            target = selectMergeTarget(candidates);
            for (int i = 0; i < candidates.size(); i++) {
                EnergyGrid candidate = candidates.get(i);
                if (candidate == target) {
                    continue;
                }
                mergeGrids(target, candidate);
            }
        }
        target.addLink(link);
    }

    /**
     * Sources and sinks do not join grids together, so such a node with links into several
     * conductor networks stays a member of several grids.
     */
    protected void collectConductorGrids(EnergyNode node, EnergyLink newLink, ArrayList<EnergyGrid> output) {
        if (node.getType() != EnergyNodeType.CONDUCTOR) {
            return;
        }
        for (int i = 0; i < node.getLinkCount(); i++) {
            EnergyLink link = node.getLink(i);
            if (link == newLink) {
                continue;
            }
            EnergyGrid grid = link.getGrid();
            if (grid != null) {
                addUniqueGrid(output, grid);
            }
        }
    }

    protected static void addUniqueGrid(ArrayList<EnergyGrid> grids, EnergyGrid grid) {
        for (int i = 0; i < grids.size(); i++) {
            if (grids.get(i) == grid) {
                return;
            }
        }
        grids.add(grid);
    }

    protected static EnergyGrid selectMergeTarget(ArrayList<EnergyGrid> candidates) {
        EnergyGrid target = candidates.get(0);
        for (int i = 1; i < candidates.size(); i++) {
            EnergyGrid candidate = candidates.get(i);
            if (candidate.getLinkCount() > target.getLinkCount()
                    || (candidate.getLinkCount() == target.getLinkCount()
                    && candidate.getId() < target.getId())) {
                target = candidate;
            }
        }
        return target;
    }

    /**
     * The source grid is merged only while it is still registered under its id, so a grid already
     * absorbed is not absorbed a second time.
     */
    protected void mergeGrids(EnergyGrid target, EnergyGrid source) {
        if (target == source) {
            return;
        }
        if (this.grids.get(source.getId()) != source) {
            return;
        }
        this.grids.remove(source.getId());
        target.absorb(source);
    }

    protected void removeEntry(long position, Entry entry) {
        disconnectEntry(entry);
        detachEntryNodes(entry);
        // The map entry is removed only if it is still this Entry object, so a newer entry at the
        // same position survives.
        if (this.entries.get(position) == entry) {
            this.entries.remove(position);
        }
    }

    /**
     * Links are gathered across all nodes first, with duplicates removed by identity, so one
     * disconnectLinks call repartitions each affected grid once.
     */
    protected void disconnectEntry(Entry entry) {
        ArrayList<EnergyLink> links = new ArrayList<>(12);
        for (EnergyNode node : entry.nodes) {
            if (node == null) {
                continue;
            }
            for (int i = 0; i < node.getLinkCount(); i++) {
                EnergyLink link = node.getLink(i);
                if (!containsLink(links, link)) {
                    links.add(link);
                }
            }
        }
        disconnectLinks(links);
    }

    protected void detachEntryNodes(Entry entry) {
        for (EnergyNode node : entry.nodes) {
            if (node == null) {
                continue;
            }
            // The links are copied first, because disconnectLinks removes them from the node's own
            // list while it works.
            if (node.getLinkCount() != 0) {
                ArrayList<EnergyLink> remaining = new ArrayList<>(node.getLinkCount());
                for (int i = 0; i < node.getLinkCount(); i++) {
                    remaining.add(node.getLink(i));
                }
                disconnectLinks(remaining);
            }
            removeIsolatedGrid(node);
        }
    }

    /**
     * All links are detached first and grids are handled afterwards, so each affected grid is
     * either removed when empty or repartitioned once, however many of its links were removed.
     * Nodes left with no link get an isolated grid again.
     */
    protected void disconnectLinks(List<EnergyLink> links) {
        if (links.isEmpty()) {
            return;
        }
        ArrayList<EnergyGrid> affectedGrids = new ArrayList<>(4);
        ArrayList<EnergyNode> affectedNodes = new ArrayList<>(8);
        for (int i = 0; i < links.size(); i++) {
            EnergyLink link = links.get(i);
            EnergyGrid grid = link.getGrid();
            EnergyNode nodeA = link.getNodeA();
            EnergyNode nodeB = link.getNodeB();
            if (grid != null) {
                grid.removeLink(link);
                addUniqueGrid(affectedGrids, grid);
            }
            nodeA.removeLink(link);
            nodeB.removeLink(link);
            // The count never goes below zero, even if more links are removed than were counted.
            if (this.linkCount > 0) {
                --this.linkCount;
            } else {
                this.linkCount = 0;
            }
            addUniqueNode(affectedNodes, nodeA);
            addUniqueNode(affectedNodes, nodeB);
        }
        for (int i = 0; i < affectedGrids.size(); i++) {
            EnergyGrid grid = affectedGrids.get(i);
            if (grid.getLinkCount() == 0) {
                removeGrid(grid);
            } else {
                repartitionGrid(grid);
            }
        }
        for (int i = 0; i < affectedNodes.size(); i++) {
            restoreIsolation(affectedNodes.get(i));
        }
    }

    protected static boolean containsLink(ArrayList<EnergyLink> links, EnergyLink link) {
        for (int i = 0; i < links.size(); i++) {
            if (links.get(i) == link) {
                return true;
            }
        }
        return false;
    }

    protected static void addUniqueNode(ArrayList<EnergyNode> nodes, EnergyNode node) {
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i) == node) {
                return;
            }
        }
        nodes.add(node);
    }

    // Splits a grid into connected link components; the largest keeps the grid, the rest get new grids.
    protected void repartitionGrid(EnergyGrid grid) {
        if (grid.isIsolated() || grid.getLinkCount() <= 1) {
            return;
        }
        // A fresh mark means links from earlier traversals need no clearing; a link carrying this
        // mark already belongs to a collected component.
        long traversalMark = allocateTraversalMark();
        ArrayList<LinkComponent> components = new ArrayList<>(2);
        for (int i = 0; i < grid.getLinkCount(); i++) {
            EnergyLink link = grid.getLink(i);
            if (link.getTraversalMark() == traversalMark) {
                continue;
            }
            components.add(collectLinkComponent(grid, link, traversalMark));
        }
        if (components.size() <= 1) {
            return;
        }
        // The component with the most links keeps the original grid, and ties go to the lowest
        // smallest link id. Example: five links splitting into groups of 3 and 2 leave the 3 in
        // the grid and move the 2 to a new grid.
        int keepIndex = 0;
        for (int i = 1; i < components.size(); i++) {
            LinkComponent current = components.get(i);
            LinkComponent keep = components.get(keepIndex);
            if (current.links.size() > keep.links.size()
                    || (current.links.size() == keep.links.size()
                    && current.minLinkId < keep.minLinkId)) {
                keepIndex = i;
            }
        }
        grid.replaceLinks(components.get(keepIndex).links);
        for (int i = 0; i < components.size(); i++) {
            if (i == keepIndex) {
                continue;
            }
            EnergyGrid split = createGrid();
            List<EnergyLink> links = components.get(i).links;
            for (int j = 0; j < links.size(); j++) {
                split.addLink(links.get(j));
            }
        }
    }

    /**
     * Breadth-first over links of this grid. Links are marked when queued, not when taken out, so
     * each link enters the queue once. Links meet only through conductor nodes.
     */
    protected LinkComponent collectLinkComponent(EnergyGrid grid, EnergyLink start, long traversalMark) {
        ArrayList<EnergyLink> component = new ArrayList<>();
        ArrayDeque<EnergyLink> queue = new ArrayDeque<>();
        start.setTraversalMark(traversalMark);
        queue.addLast(start);
        long minLinkId = start.getId();
        while (!queue.isEmpty()) {
            EnergyLink link = queue.removeFirst();
            component.add(link);
            if (link.getId() < minLinkId) {
                minLinkId = link.getId();
            }
            collectConductorNeighbors(grid, link.getNodeA(), traversalMark, queue);
            collectConductorNeighbors(grid, link.getNodeB(), traversalMark, queue);
        }
        return new LinkComponent(component, minLinkId);
    }

    /**
     * Source and sink ends stop the walk, and links in other grids are ignored, which keeps
     * components within the grid being split.
     */
    protected static void collectConductorNeighbors(EnergyGrid grid, EnergyNode node, long traversalMark, ArrayDeque<EnergyLink> queue) {
        if (node.getType() != EnergyNodeType.CONDUCTOR) {
            return;
        }
        for (int i = 0; i < node.getLinkCount(); i++) {
            EnergyLink link = node.getLink(i);
            if (link.getGrid() != grid || link.getTraversalMark() == traversalMark) {
                continue;
            }
            link.setTraversalMark(traversalMark);
            queue.addLast(link);
        }
    }

    /**
     * After the id counter wraps, ids still in use are skipped, so an existing grid is never
     * overwritten.
     */
    protected EnergyGrid createGrid() {
        long id = allocateGridId();
        while (this.grids.containsKey(id)) {
            id = allocateGridId();
        }
        EnergyGrid grid = new EnergyGrid(id);
        this.grids.put(id, grid);
        return grid;
    }

    /**
     * Only a node with no links and no isolated grid gets one. If makeIsolated throws, the new
     * grid is removed again, leaving the node without a grid.
     */
    protected void createIsolatedGrid(EnergyNode node) {
        if (node == null || node.getLinkCount() != 0 || node.getIsolatedGrid() != null) {
            return;
        }
        EnergyGrid grid = createGrid();
        try {
            grid.makeIsolated(node);
        } catch (RuntimeException exception) {
            removeGrid(grid);
        }
    }

    protected void restoreIsolation(EnergyNode node) {
        if (node.getLinkCount() != 0 || node.getIsolatedGrid() != null) {
            return;
        }
        createIsolatedGrid(node);
    }

    protected void removeIsolatedGrid(EnergyNode node) {
        EnergyGrid grid = node.getIsolatedGrid();
        if (grid == null) {
            return;
        }
        grid.clearIsolated(node);
        removeGrid(grid);
    }

    /**
     * The pending calculation is cancelled in every case, but the grid leaves the map only when it
     * has no links, no nodes and is not isolated; otherwise it stays registered.
     */
    protected void removeGrid(EnergyGrid grid) {
        if (grid == null) {
            return;
        }
        grid.cancelAsync();
        if (grid.getLinkCount() != 0 || grid.getNodeCount() != 0 || grid.isIsolated()) {
            return;
        }
        if (this.grids.get(grid.getId()) == grid) {
            this.grids.remove(grid.getId());
        }
    }

    protected long allocateNodeId() {
        long id = this.nextNodeId;
        this.nextNodeId = this.nextNodeId == Long.MAX_VALUE ? 1L : this.nextNodeId + 1L;
        return id;
    }

    protected long allocateLinkId() {
        long id = this.nextLinkId;
        this.nextLinkId = this.nextLinkId == Long.MAX_VALUE ? 1L : this.nextLinkId + 1L;
        return id;
    }

    protected long allocateGridId() {
        long id = this.nextGridId;
        this.nextGridId = this.nextGridId == Long.MAX_VALUE ? 1L : this.nextGridId + 1L;
        return id;
    }

    /**
     * When the counter reaches Long.MAX_VALUE, every link of every registered grid is reset to 0
     * and marks restart at 1. That call returns 1 and the next returns 2, so Long.MAX_VALUE itself
     * is never returned.
     */
    protected long allocateTraversalMark() {
        if (this.nextTraversalMark == Long.MAX_VALUE) {
            for (EnergyGrid grid : this.grids.values()) {
                for (int i = 0; i < grid.getLinkCount(); i++) {
                    grid.getLink(i).setTraversalMark(0L);
                }
            }
            this.nextTraversalMark = 1L;
        }
        return this.nextTraversalMark++;
    }

    /**
     * Null for an owner in another level or when the entry at its position belongs to a different
     * owner.
     */
    protected Entry getEntry(EnergyNetBE owner) {
        if (owner.m_58904_() != this.level) {
            return null;
        }
        Entry entry = this.entries.get(owner.m_58899_().m_121878_());
        return entry != null && entry.owner == owner ? entry : null;
    }

    protected boolean canUseOwner(EnergyNetBE owner) {
        return this.active && owner != null && !owner.m_58901_() && owner.m_58904_() == this.level;
    }

    protected static TickResult emptyTickResult(boolean linearTransferModel) {
        return new TickResult(linearTransferModel, new ApplyResult[0]);
    }

    protected static boolean canEmit(EnergyNodeType type) {
        return type == EnergyNodeType.SOURCE || type == EnergyNodeType.CONDUCTOR;
    }

    protected static boolean canAccept(EnergyNodeType type) {
        return type == EnergyNodeType.SINK || type == EnergyNodeType.CONDUCTOR;
    }

    /**
     * One registered position: nodes is indexed by EnergyNodeType ordinal with null for absent
     * types, and nodeMask is the mask the nodes were built from, compared by updateNow to decide
     * whether a rebuild is needed.
     */
    protected static class Entry {

        protected EnergyEndpoint owner;
        protected int nodeMask;
        protected EnergyNode[] nodes;

        protected Entry(EnergyEndpoint owner, int nodeMask, EnergyNode[] nodes) {
            this.owner = owner;
            this.nodeMask = nodeMask;
            this.nodes = nodes;
        }
    }

    /**
     * One connected group of links found by repartitionGrid, with its smallest link id kept for
     * breaking ties by size.
     */
    protected static class LinkComponent {

        protected ArrayList<EnergyLink> links;
        protected long minLinkId;

        protected LinkComponent(ArrayList<EnergyLink> links, long minLinkId) {
            this.links = links;
            this.minLinkId = minLinkId;
        }
    }
}

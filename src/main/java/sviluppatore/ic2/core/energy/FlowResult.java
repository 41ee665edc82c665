/*
 * Turns a solved equation system into voltages and currents on the physical snapshot grid and, in
 * the non-linear model, caps conductor throughput. `calculate` first copies topology node voltages
 * onto snapshot nodes and computes calculation-link currents. It then fills in voltages of skipped
 * nodes, derives lossy snapshot-link currents from voltage difference over loss, and routes node
 * balances through a spanning forest of lossless links. It then totals per-node inflow and
 * outflow. If any conductor's largest incoming packet exceeds its rating, all link currents are
 * replaced by a max-flow result from the nested Dinic limiter, and the node totals are rebuilt.
 * The constructor only stores the arrays; the getters read them back, and `calculateTransfer`
 * passes this result to `TransferResult`.
 */
package sviluppatore.ic2.core.energy;

import java.util.Arrays;

/**
 * Result view over a completed physical energy flow.  Node voltages and node and link
 * currents are stored in the snapshot's physical-node and direct-link order; calculation
 * link currents are stored in topology link order.
 */
public class FlowResult {

    /**
     * `getSnapshot` walks from this solution to its system, then its topology, then its snapshot,
     * so the snapshot is never stored separately.
     */
    protected EquationSolution solution;

    protected double[] calculationLinkCurrents;
    /**
     * A snapshot node that received no voltage stays NaN, and links touching it are skipped when
     * currents are derived and accumulated.
     */
    protected double[] snapshotNodeVoltages;
    /**
     * Holds the non-negative sum of currents entering each node; `currentOut` holds the magnitude
     * of currents leaving it.
     */
    protected double[] snapshotNodeCurrentIn;
    protected double[] snapshotNodeCurrentOut;
    /**
     * A positive value means current flows from the link's A node to its B node, because it is
     * computed as (voltageA - voltageB) / loss.
     */
    protected double[] snapshotLinkCurrents;

    /**
     * Indexed by snapshot node; only conductor nodes can be set to true, and only in the
     * non-linear model.
     */
    protected boolean[] snapshotConductorOverloads;
    /**
     * True when the snapshot link currents came from `limitConductorTransfers` instead of from
     * voltages.
     */
    protected boolean conductorTransferLimited;

    /**
     * Stores the array references as given, without copying, so the arrays must not be changed
     * after construction.
     */
    protected FlowResult(EquationSolution solution,
                         double[] calculationLinkCurrents,
                         double[] snapshotNodeVoltages,
                         double[] snapshotNodeCurrentIn,
                         double[] snapshotNodeCurrentOut,
                         double[] snapshotLinkCurrents,
                         boolean[] snapshotConductorOverloads,
                         boolean conductorTransferLimited) {

        this.solution = solution;
        this.calculationLinkCurrents = calculationLinkCurrents;
        this.snapshotNodeVoltages = snapshotNodeVoltages;
        this.snapshotNodeCurrentIn = snapshotNodeCurrentIn;
        this.snapshotNodeCurrentOut = snapshotNodeCurrentOut;
        this.snapshotLinkCurrents = snapshotLinkCurrents;
        this.snapshotConductorOverloads = snapshotConductorOverloads;
        this.conductorTransferLimited = conductorTransferLimited;

    }

    public EquationSolution getSolution() {
        return solution;
    }

    public GridData getSnapshot() {
        return solution.getSystem().getTopology().getSnapshot();
    }

    public int getCalculationLinkCount() {
        return calculationLinkCurrents.length;
    }

    /**
     * Has no bounds check, so an index outside the array throws `ArrayIndexOutOfBoundsException`,
     * as the other indexed getters do.
     */
    public double getCalculationLinkCurrent(int linkIndex) {
        return calculationLinkCurrents[linkIndex];
    }

    public int getSnapshotNodeCount() {
        return snapshotNodeVoltages.length;
    }

    public double getSnapshotNodeVoltage(int nodeIndex) {
        return snapshotNodeVoltages[nodeIndex];
    }

    public double getSnapshotNodeCurrentIn(int nodeIndex) {
        return snapshotNodeCurrentIn[nodeIndex];
    }

    public double getSnapshotNodeCurrentOut(int nodeIndex) {
        return snapshotNodeCurrentOut[nodeIndex];
    }

    public int getSnapshotLinkCount() {
        return snapshotLinkCurrents.length;
    }

    public double getSnapshotLinkCurrent(int linkIndex) {
        return snapshotLinkCurrents[linkIndex];
    }

    /**
     * Unlike the other indexed getters, an out-of-range index returns false instead of throwing.
     */
    public boolean isSnapshotConductorOverloaded(int nodeIndex) {
        return nodeIndex >= 0 && nodeIndex < snapshotConductorOverloads.length
            && snapshotConductorOverloads[nodeIndex];
    }

    public boolean isConductorTransferLimited() {
        return conductorTransferLimited;
    }

    public TransferResult calculateTransfer() {
        return TransferResult.calculate(this);
    }

    /**
     * Runs the whole pipeline: map voltages, derive calculation currents, restore skipped
     * voltages, derive snapshot link currents, resolve lossless links, accumulate node totals, and
     * in the non-linear model detect overloads and limit them.
     */
    protected static FlowResult calculate(EquationSolution solution) {

        EquationSystem system = solution.getSystem();
        GridCalculation topology = system.getTopology();
        GridData snapshot = topology.getSnapshot();

        // caso hard-fail
        if (solution.getSize() != system.getSize()) {

            // When the solution size differs from the system size, every array is returned as
            // zeros, including voltages (0.0, not NaN), with no overloads; callers get an inert
            // grid instead of an exception.
            int nodes = snapshot.getNodeCount();

            return new FlowResult(
                solution,
                new double[topology.getLinkCount()],
                new double[nodes],
                new double[nodes],
                new double[nodes],
                new double[snapshot.getLinkCount()],
                new boolean[nodes],
                false
            );

        }

        // tensioni nodo
        double[] snapshotNodeVoltages = new double[snapshot.getNodeCount()];
        // NaN marks "voltage unknown"; later steps overwrite only NaN entries or entries that
        // already agree.
        Arrays.fill(snapshotNodeVoltages, Double.NaN);

        // tensioni nodi calculation
        for (int i = 0; i < topology.getNodeCount(); i++) {

            // A non-finite solver voltage throws `IllegalArgumentException` and aborts the whole
            // calculation.
            double voltage = solution.getTopologyVoltage(i);

            requireFinite(voltage, "energy node voltage is non-finite");

            // Each topology node writes to its mapped snapshot node; if two topology nodes map to
            // the same snapshot node, the later one wins.
            snapshotNodeVoltages[
                topology.getSnapshotNodeIndex(i)
            ] = voltage;

        }

        // correnti link calculation e tensioni skipped node
        double[] calculationLinkCurrents = new double[topology.getLinkCount()];

        // Each calculation link may stand for a chain of snapshot nodes, so this loop also
        // restores the voltages of those skipped nodes.
        for (int i = 0; i < topology.getLinkCount(); i++) {

            int nodeA = topology.getLinkNodeAIndex(i);
            int nodeB = topology.getLinkNodeBIndex(i);

            double voltageA = solution.getTopologyVoltage(nodeA);
            double voltageB = solution.getTopologyVoltage(nodeB);
            double loss = topology.getLinkLoss(i);

            // For example, vA = 10, vB = 4 and loss = 2 give a current of 3, flowing from A to B.
            if (loss > 0.0) {
                calculationLinkCurrents[i] =
                    current(voltageA, voltageB, loss);
            } else if (!sameVoltage(voltageA, voltageB)) {
                // Lossless calculation links end with zero in this array whatever their voltages;
                // the real flow on lossless snapshot links is rebuilt further down.
                calculationLinkCurrents[i] = 0.0;
            }

            // Runs for every link, lossy or lossless, because skipped nodes get no voltage from
            // the topology node loop above.
            restoreSkippedVoltages(
                topology,
                i,
                voltageA,
                voltageB,
                loss,
                snapshotNodeVoltages
            );

        }

        // reference current data
        double[] snapshotLinkCurrents = new double[snapshot.getLinkCount()];

        // Per-node net current that lossless links must still carry: starts as the node's local
        // injection, then lossy link currents are subtracted or added.
        double[] zeroBalances = new double[snapshot.getNodeCount()];
        // Counts the lossless, equal-voltage links at each node; `restoreLosslessCurrents` uses
        // these counts to size its adjacency ranges.
        int[] zeroDegrees = new int[snapshot.getNodeCount()];
        int zeroLinkCount = 0;

        // Only nodes with a known voltage get an injection; nodes left as NaN keep a zero balance.
        for (int node = 0; node < snapshot.getNodeCount(); node++) {

            double voltage = snapshotNodeVoltages[node];

            if (Double.isFinite(voltage)) {

                zeroBalances[node] =
                    localInjection(
                        snapshot,
                        node,
                        voltage,
                        system.isLinearTransferModel()
                    );

            }

        }

        // Lossy links get their current here; lossless links are only counted, and their currents
        // are solved afterwards.
        for (int link = 0; link < snapshot.getLinkCount(); link++) {

            int nodeA = snapshot.getLinkNodeAIndex(link);
            int nodeB = snapshot.getLinkNodeBIndex(link);

            double voltageA = snapshotNodeVoltages[nodeA];
            double voltageB = snapshotNodeVoltages[nodeB];

            // A link with an unknown endpoint voltage keeps a current of 0 and does not affect
            // either balance.
            if (!Double.isFinite(voltageA) ||
                !Double.isFinite(voltageB)) {
                continue;
            }

            double loss = snapshot.getLinkLoss(link);

            // Throws if a physical link loss is negative, NaN or infinite.
            requireFiniteNonNegative(
                loss,
                "physical energy link loss is invalid"
            );

            // A lossless link between unequal voltages is left at zero current and not counted, so
            // it never enters the lossless forest.
            if (loss == 0.0) {

                if (sameVoltage(voltageA, voltageB)) {

                    zeroDegrees[nodeA]++;
                    zeroDegrees[nodeB]++;
                    zeroLinkCount++;

                }

                continue;

            }

            // The current leaves A and enters B, so A's balance drops and B's rises by the same
            // amount; for example, a current of 3 moves 3 units of balance from A to B.
            double linkCurrent =
                current(voltageA, voltageB, loss);

            snapshotLinkCurrents[link] = linkCurrent;

            zeroBalances[nodeA] -= linkCurrent;
            zeroBalances[nodeB] += linkCurrent;

        }

        // Lossless currents are solved only when at least one qualifying lossless link exists.
        if (zeroLinkCount > 0) {
            restoreLosslessCurrents(
                snapshot,
                snapshotNodeVoltages,
                snapshotLinkCurrents,
                zeroBalances,
                zeroDegrees,
                zeroLinkCount
            );
        }

        // accumulazione correnti nodo
        double[] currentIn = new double[snapshot.getNodeCount()];
        double[] currentOut = new double[snapshot.getNodeCount()];

        // Both total arrays start at zero here, which `accumulateSnapshotCurrents` relies on,
        // because it only adds.
        accumulateSnapshotCurrents(
            snapshot,
            snapshotNodeVoltages,
            snapshotLinkCurrents,
            currentIn,
            currentOut
        );

        // Stays all false in the linear model.
        boolean[] snapshotConductorOverloads =
            new boolean[snapshot.getNodeCount()];

        boolean conductorTransferLimited = false;

        // Only the non-linear model checks packets against conductor ratings.
        if (!system.isLinearTransferModel()) {

            conductorTransferLimited =
                markConductorOverloads(
                    snapshot,
                    snapshotLinkCurrents,
                    currentIn,
                    currentOut,
                    snapshotConductorOverloads
                );

            if (conductorTransferLimited) {

                // The limited currents come purely from capacities and supplies in a max-flow
                // network; voltages play no part in them.
                snapshotLinkCurrents =
                    limitConductorTransfers(snapshot);

                // Clears the totals before the second accumulation, since accumulation adds to
                // existing values.
                Arrays.fill(currentIn, 0.0);
                Arrays.fill(currentOut, 0.0);

                accumulateSnapshotCurrents(
                    snapshot,
                    snapshotNodeVoltages,
                    snapshotLinkCurrents,
                    currentIn,
                    currentOut
                );

            }

        }

        return new FlowResult(
            solution,
            calculationLinkCurrents,
            snapshotNodeVoltages,
            currentIn,
            currentOut,
            snapshotLinkCurrents,
            snapshotConductorOverloads,
            conductorTransferLimited
        );

    }

    /**
     * Adds each link's current to its endpoints: the A side gains outflow and the B side gains
     * inflow for positive currents. Links with a non-finite endpoint voltage are skipped, matching
     * the earlier derivation.
     */
    protected static void accumulateSnapshotCurrents(GridData snapshot,
                                                     double[] voltages,
                                                     double[] linkCurrents,
                                                     double[] currentIn,
                                                     double[] currentOut) {
        for (int link = 0; link < snapshot.getLinkCount(); link++) {

            int nodeA = snapshot.getLinkNodeAIndex(link);
            int nodeB = snapshot.getLinkNodeBIndex(link);

            if (!Double.isFinite(voltages[nodeA]) || !Double.isFinite(voltages[nodeB])) {
                continue;
            }

            double linkCurrent = linkCurrents[link];

            accumulateCurrent(nodeA, -linkCurrent, currentIn, currentOut);
            accumulateCurrent(nodeB, linkCurrent, currentIn, currentOut);

        }

    }

    /**
     * Flags conductors whose largest incoming source packet exceeds their maximum transfer, and
     * returns whether any were flagged. A cheap pre-check runs first, then flow directions are
     * read from link current signs and packets are propagated downstream.
     */
    protected static boolean markConductorOverloads(GridData snapshot,
                                                    double[] linkCurrents,
                                                    double[] currentIn,
                                                    double[] currentOut,
                                                    boolean[] overloads) {
        int nodeCount = snapshot.getNodeCount();
        // No node can receive a packet larger than this, so it bounds every value propagated
        // below.
        double strongestPacket = snapshot.getMaximumSourcePacketEnergy();
        boolean possibleOverload = false;

        for (int node = 0; node < nodeCount; node++) {
            if (snapshot.getNodeType(node) != EnergyNodeType.CONDUCTOR ||
                Math.max(currentIn[node], currentOut[node]) <= 0.0) {
                continue;
            }

            double maximumTransfer = snapshot.getConductorMaximumTransfer(node);
            // Comparison slack of 64 ulps or a relative 1e-9, whichever is larger; for a rating of
            // 512 the relative term wins, giving about 5.12e-7.
            double tolerance = Math.max(
                Math.ulp(Math.max(1.0, maximumTransfer)) * 64.0,
                maximumTransfer * 1.0E-9
            );

            // If even the strongest packet fits within every active conductor with a finite
            // rating, nothing can overload, so the method returns false without building the
            // graph.
            if (Double.isFinite(maximumTransfer) &&
                strongestPacket > maximumTransfer + tolerance) {
                possibleOverload = true;
                break;
            }
        }

        if (!possibleOverload) {
            return false;
        }

        int linkCount = snapshot.getLinkCount();
        // Compressed adjacency of directed flow edges: counting at index from+1 and then taking
        // prefix sums makes `outgoing[n]..outgoing[n+1]` node n's edge range.
        int[] outgoing = new int[nodeCount + 1];
        int directedCount = 0;

        for (int link = 0; link < linkCount; link++) {
            double current = linkCurrents[link];

            if (!Double.isFinite(current) || current == 0.0) {
                continue;
            }

            // The current's sign decides direction: positive flows A to B, negative flows B to A,
            // and zero or non-finite currents add no edge.
            int from = current > 0.0
                ? snapshot.getLinkNodeAIndex(link)
                : snapshot.getLinkNodeBIndex(link);

            outgoing[from + 1]++;
            directedCount++;
        }

        // For example, per-node counts stored as [0, 2, 0, 1] become [0, 2, 2, 3]: node 0 owns
        // edges 0 to 1, node 1 owns none, and node 2 owns edge 2.
        for (int node = 1; node <= nodeCount; node++) {
            outgoing[node] += outgoing[node - 1];
        }

        int[] destinations = new int[directedCount];
        // A separate copy of the range starts, advanced as each destination is written, so
        // `outgoing` stays intact for reading.
        int[] writeOffsets = Arrays.copyOf(outgoing, nodeCount);

        for (int link = 0; link < linkCount; link++) {
            double current = linkCurrents[link];

            if (!Double.isFinite(current) || current == 0.0) {
                continue;
            }

            int from = current > 0.0
                ? snapshot.getLinkNodeAIndex(link)
                : snapshot.getLinkNodeBIndex(link);

            int to = current > 0.0
                ? snapshot.getLinkNodeBIndex(link)
                : snapshot.getLinkNodeAIndex(link);

            destinations[writeOffsets[from]++] = to;
        }

        // `incomingPacket` only grows. The circular queue of size nodeCount cannot overflow,
        // because `queued` keeps each node in it at most once.
        double[] incomingPacket = new double[nodeCount];
        int[] queue = new int[nodeCount];
        boolean[] queued = new boolean[nodeCount];
        int read = 0;
        int write = 0;
        int pending = 0;

        // Only sources that actually send current out seed the propagation, each with its own
        // packet size.
        for (int source = 0; source < snapshot.getActiveSourceCount(); source++) {
            int node = snapshot.getActiveSourceNodeIndex(source);

            if (currentOut[node] <= 0.0) {
                continue;
            }

            double packet = snapshot.getSourcePacket(node);

            if (!Double.isFinite(packet) || packet <= incomingPacket[node]) {
                continue;
            }

            incomingPacket[node] = packet;

            if (!queued[node]) {
                queue[write] = node;
                write = (write + 1) % nodeCount;
                pending++;
                queued[node] = true;
            }
        }

        // Label-correcting propagation: a node is re-queued whenever a larger packet reaches it.
        // Values only rise, and only toward the finite set of source packets, so the loop ends.
        while (pending > 0) {
            int node = queue[read];
            read = (read + 1) % nodeCount;
            pending--;
            queued[node] = false;

            double packet = incomingPacket[node];

            for (int edge = outgoing[node]; edge < outgoing[node + 1]; edge++) {
                int destination = destinations[edge];

                // A destination is updated only if this packet is strictly larger, which stops
                // endless re-queuing around cycles.
                if (packet <= incomingPacket[destination]) {
                    continue;
                }

                incomingPacket[destination] = packet;

                if (!queued[destination]) {
                    queue[write] = destination;
                    write = (write + 1) % nodeCount;
                    pending++;
                    queued[destination] = true;
                }
            }
        }

        boolean overloaded = false;

        // Same conductor filter and tolerance as the pre-check, now compared against the
        // propagated packet instead of the global maximum.
        for (int node = 0; node < nodeCount; node++) {
            if (snapshot.getNodeType(node) != EnergyNodeType.CONDUCTOR ||
                Math.max(currentIn[node], currentOut[node]) <= 0.0) {
                continue;
            }

            double maximumTransfer = snapshot.getConductorMaximumTransfer(node);

            if (!Double.isFinite(maximumTransfer)) {
                continue;
            }

            double tolerance = Math.max(
                Math.ulp(Math.max(1.0, maximumTransfer)) * 64.0,
                maximumTransfer * 1.0E-9
            );

            if (incomingPacket[node] > maximumTransfer + tolerance) {
                overloads[node] = true;
                overloaded = true;
            }
        }

        return overloaded;
    }

    /**
     * Builds a flow network from sources through split nodes and allowed link directions to sinks,
     * runs max-flow, and returns each link's net flow as a signed current (positive from A to B).
     */
    protected static double[] limitConductorTransfers(GridData snapshot) {
        int nodeCount = snapshot.getNodeCount();
        int linkCount = snapshot.getLinkCount();

        // The total amount of all active sources bounds every edge capacity.
        double totalSupply = 0.0;

        // `addNonNegative` leaves the total unchanged for any amount that would make it negative
        // or non-finite.
        for (int i = 0; i < snapshot.getActiveSourceCount(); i++) {
            totalSupply = addNonNegative(
                totalSupply,
                snapshot.getNodeAmount(snapshot.getActiveSourceNodeIndex(i))
            );
        }

        // With no usable supply, every link current is zero and no max-flow runs.
        if (totalSupply <= 0.0 || !Double.isFinite(totalSupply)) {
            return new double[linkCount];
        }

        // Split every physical node into an entry and an exit vertex.  The entry-to-exit
        // edge models the conductor rating without constraining the node's balance.
        int vertexCount = nodeCount * 2 + 2;
        // The super-source and super-sink sit just past the 2·nodeCount split vertices.
        int sourceVertex = nodeCount * 2;
        int sinkVertex = sourceVertex + 1;

        // Counts the permitted link directions so the edge arrays can be sized exactly.
        int directedLinkCount = 0;

        for (int link = 0; link < linkCount; link++) {
            EnergyNodeType typeA =
                snapshot.getNodeType(snapshot.getLinkNodeAIndex(link));
            EnergyNodeType typeB =
                snapshot.getNodeType(snapshot.getLinkNodeBIndex(link));

            if (canFlow(typeA, typeB)) {
                directedLinkCount++;
            }

            if (canFlow(typeB, typeA)) {
                directedLinkCount++;
            }
        }

        // One logical edge per node split, per permitted link direction, per active source and per
        // active sink; each takes two slots, a forward edge and its reverse.
        int logicalEdges =
            nodeCount +
            directedLinkCount +
            snapshot.getActiveSourceCount() +
            snapshot.getActiveSinkCount();

        FlowLimiter limiter =
            new FlowLimiter(
                vertexCount,
                logicalEdges * 2,
                sourceVertex,
                sinkVertex
            );

        // A conductor with a finite rating is capped by it; for example, a rating of 32 with a
        // total supply of 100 gives a capacity of 32. Any other node is capped only by the total
        // supply.
        for (int node = 0; node < nodeCount; node++) {
            double capacity = totalSupply;

            if (snapshot.getNodeType(node) == EnergyNodeType.CONDUCTOR) {
                double maximumTransfer =
                    snapshot.getConductorMaximumTransfer(node);

                if (Double.isFinite(maximumTransfer)) {
                    capacity = Math.min(capacity, maximumTransfer);
                }
            }

            limiter.addEdge(nodeIn(node), nodeOut(node), capacity);
        }

        // -1 marks a direction that `canFlow` forbids, so it contributes nothing to the link
        // current.
        int[] linkForwardEdges = new int[linkCount];
        int[] linkBackwardEdges = new int[linkCount];
        Arrays.fill(linkForwardEdges, -1);
        Arrays.fill(linkBackwardEdges, -1);

        for (int link = 0; link < linkCount; link++) {
            int nodeA = snapshot.getLinkNodeAIndex(link);
            int nodeB = snapshot.getLinkNodeBIndex(link);
            EnergyNodeType typeA = snapshot.getNodeType(nodeA);
            EnergyNodeType typeB = snapshot.getNodeType(nodeB);

            if (canFlow(typeA, typeB)) {
                linkForwardEdges[link] =
                    limiter.addEdge(nodeOut(nodeA), nodeIn(nodeB), totalSupply);
            }

            if (canFlow(typeB, typeA)) {
                linkBackwardEdges[link] =
                    limiter.addEdge(nodeOut(nodeB), nodeIn(nodeA), totalSupply);
            }
        }

        // Each source can push at most its own node amount into the network.
        for (int i = 0; i < snapshot.getActiveSourceCount(); i++) {
            int node = snapshot.getActiveSourceNodeIndex(i);
            limiter.addEdge(
                sourceVertex,
                nodeIn(node),
                snapshot.getNodeAmount(node)
            );
        }

        // Each sink can absorb at most its own node amount.
        for (int i = 0; i < snapshot.getActiveSinkCount(); i++) {
            int node = snapshot.getActiveSinkNodeIndex(i);
            limiter.addEdge(
                nodeOut(node),
                sinkVertex,
                snapshot.getNodeAmount(node)
            );
        }

        limiter.calculate();

        double[] limitedCurrents = new double[linkCount];

        // Net current is forward flow minus backward flow, which keeps the positive A-to-B sign
        // convention.
        for (int link = 0; link < linkCount; link++) {
            int forward = linkForwardEdges[link];
            int backward = linkBackwardEdges[link];
            double current = 0.0;

            if (forward >= 0) {
                current += limiter.getFlow(forward);
            }

            if (backward >= 0) {
                current -= limiter.getFlow(backward);
            }

            limitedCurrents[link] = current;
        }

        return limitedCurrents;
    }

    /**
     * Entry vertices are even and exit vertices odd; for example, node 3 maps to 6 and 7.
     */
    protected static int nodeIn(int node) {
        return node << 1;
    }

    protected static int nodeOut(int node) {
        return (node << 1) | 1;
    }

    /**
     * Only sources and conductors may send, and only sinks and conductors may receive; for
     * example, SOURCE to SINK is allowed but SINK to SOURCE is not.
     */
    protected static boolean canFlow(EnergyNodeType from,
                                     EnergyNodeType to) {
        return (from == EnergyNodeType.SOURCE ||
                from == EnergyNodeType.CONDUCTOR) &&
            (to == EnergyNodeType.SINK ||
                to == EnergyNodeType.CONDUCTOR);
    }

    // Small index-based Dinic max-flow implementation.
    protected static class FlowLimiter {

        /**
         * Residuals and pushes at or below this value count as zero, which absorbs floating-point
         * noise.
         */
        private static final double EPSILON = 1.0E-9;

        protected int vertexCount;
        protected int source;
        protected int sink;

        /**
         * Head of each vertex's singly linked edge list, or -1 when the vertex has no edges.
         */
        protected int[] head;
        protected int[] to;
        /**
         * Index of the next edge in the same vertex's list, or -1 at the end.
         */
        protected int[] next;
        protected double[] capacity;
        protected double[] flow;

        /**
         * Breadth-first distance from the source in the current phase; -1 means unreachable.
         */
        protected int[] level;
        protected int[] queue;
        /**
         * Per-vertex resume point in its edge list, so edges that are exhausted are not rescanned
         * within a phase.
         */
        protected int[] cursor;

        protected int edgeCount;

        /**
         * `edgeCapacity` counts edge slots, not logical edges; each `addEdge` call uses two.
         */
        protected FlowLimiter(int vertexCount, int edgeCapacity, int source, int sink) {
            this.vertexCount = vertexCount;
            this.source = source;
            this.sink = sink;

            head = new int[vertexCount];
            Arrays.fill(head, -1);

            to = new int[edgeCapacity];
            next = new int[edgeCapacity];
            capacity = new double[edgeCapacity];
            flow = new double[edgeCapacity];

            level = new int[vertexCount];
            queue = new int[vertexCount];
            cursor = new int[vertexCount];
        }

        /**
         * Appends a forward edge and a zero-capacity reverse edge and returns the forward index,
         * or -1 when both do not fit. Pairs start at even indices, so `edge ^ 1` always finds the
         * partner.
         */
        protected int addEdge(int from, int destination, double edgeCapacity) {
            requireFiniteNonNegative(
                edgeCapacity,
                "energy conductor edge capacity is invalid"
            );

            // Checks room for both halves first so that a pair is never split.
            if (edgeCount + 2 > to.length) {
                return -1;
            }

            int forward = edgeCount;

            appendEdge(from, destination, edgeCapacity);
            appendEdge(destination, from, 0.0);

            return forward;
        }

        protected void appendEdge(int from,
                                int destination,
                                double edgeCapacity) {

            if (edgeCount >= to.length) {
                return;
            }

            to[edgeCount] = destination;
            capacity[edgeCount] = edgeCapacity;
            next[edgeCount] = head[from];
            head[from] = edgeCount;
            edgeCount++;

        }

        /**
         * Repeats phases until the sink is unreachable in the residual graph; each phase pushes
         * paths until the level graph is blocked.
         */
        protected void calculate() {

            while (buildLevels()) {

                // Resets every cursor to its list head at the start of each phase, because the
                // levels have changed.
                System.arraycopy(head, 0, cursor, 0, vertexCount);

                double pushed;

                do {
                    pushed = send(source, Double.POSITIVE_INFINITY);
                } while (pushed > EPSILON);

            }

        }

        /**
         * Breadth-first search over edges with positive residual; each vertex is enqueued once,
         * when its level is set, so the queue of size vertexCount is enough.
         */
        protected boolean buildLevels() {

            Arrays.fill(level, -1);

            int read = 0;
            int write = 0;

            level[source] = 0;
            queue[write++] = source;

            while (read < write) {

                int vertex = queue[read++];

                for (int edge = head[vertex]; edge >= 0; edge = next[edge]) {

                    if (level[to[edge]] >= 0 || residual(edge) <= EPSILON) {
                        continue;
                    }

                    level[to[edge]] = level[vertex] + 1;
                    queue[write++] = to[edge];

                }

            }

            return level[sink] >= 0;

        }

        /**
         * Depth-first search for one augmenting path along strictly increasing levels; returns the
         * bottleneck amount pushed, or 0.0 when no path goes through this vertex.
         */
        protected double send(int vertex, double amount) {

            if (vertex == sink) {
                return amount;
            }

            for (int edge = cursor[vertex]; edge >= 0; edge = next[edge]) {

                // Saves the edge being tried so the next call in this phase resumes here instead
                // of at the list head.
                cursor[vertex] = edge;

                int destination = to[edge];
                double residual = residual(edge);

                if (level[destination] != level[vertex] + 1 ||
                    residual <= EPSILON) {
                    continue;
                }

                double pushed =
                    send(destination, Math.min(amount, residual));

                // The negated form also treats a NaN push as failure.
                if (!(pushed > EPSILON)) {
                    continue;
                }

                flow[edge] += pushed;
                // The reverse edge's flow falls by the same amount, which raises its residual and
                // lets later paths cancel this flow.
                flow[edge ^ 1] -= pushed;

                return pushed;

            }

            // A dead end: marking the cursor as exhausted makes later calls in this phase skip
            // this vertex at once.
            cursor[vertex] = -1;

            return 0.0;

        }

        /**
         * Throws if capacity minus flow is non-finite.
         */
        protected double residual(int edge) {

            double value = capacity[edge] - flow[edge];

            requireFinite(value, "energy conductor residual capacity is invalid");

            return value;

        }

        /**
         * Clamps a negative rounding error smaller than EPSILON to zero; any other negative or
         * non-finite flow throws.
         */
        protected double getFlow(int edge) {

            double value = flow[edge];

            if (value < 0.0 && value > -EPSILON) {
                return 0.0;
            }

            requireFiniteNonNegative(value, "energy conductor flow is invalid");

            return value;

        }

    }

    /**
     * Assigns voltages to the snapshot nodes a calculation link stands for. A lossless link sets
     * them only when its ends agree; a lossy link interpolates by the share of loss accumulated up
     * to each node. A node that already has a different voltage keeps it.
     */
    protected static void restoreSkippedVoltages(GridCalculation topology,
                                                 int linkIndex,
                                                 double voltageA,
                                                 double voltageB,
                                                 double totalLoss,
                                                 double[] snapshotNodeVoltages) {

        int count = topology.getSkippedNodeCount(linkIndex);

        if (totalLoss == 0.0) {

            // Lossless ends at different voltages leave no single value to assign, so the skipped
            // nodes stay as they are.
            if (!sameVoltage(voltageA, voltageB)) {
                return;
            }

            for (int i = 0; i < count; i++) {

                int snapshotNode =
                    topology.getSkippedSnapshotNodeIndex(linkIndex, i);

                double previous = snapshotNodeVoltages[snapshotNode];

                if (Double.isNaN(previous) ||
                    sameVoltage(previous, voltageA)) {
                    snapshotNodeVoltages[snapshotNode] = voltageA;
                }

            }

            return;

        }

        for (int i = 0; i < count; i++) {

            int snapshotNode =
                topology.getSkippedSnapshotNodeIndex(linkIndex, i);

            double cumulativeLoss =
                topology.getSkippedNodeCumulativeLoss(linkIndex, i);

            if (!Double.isFinite(cumulativeLoss)) {
                continue;
            }

            // Clamps the accumulated loss into [0, totalLoss] so the factor lies in [0, 1]; for
            // example, vA = 10, vB = 4, total loss 2 and accumulated loss 0.5 give a factor of
            // 0.25 and a voltage of 8.5.
            cumulativeLoss =
                Math.max(0.0, Math.min(totalLoss, cumulativeLoss));

            double factor = cumulativeLoss / totalLoss;

            double voltage =
                interpolate(voltageA, voltageB, factor);

            double previous = snapshotNodeVoltages[snapshotNode];

            if (Double.isNaN(previous) ||
                sameVoltage(previous, voltage)) {
                snapshotNodeVoltages[snapshotNode] = voltage;
            }
        }
    }

    /**
     * Solves currents on lossless equal-voltage links, which carry no voltage drop, by building a
     * breadth-first spanning forest over them. Each non-root node's balance is sent to its parent,
     * working from the leaves up. Links that close a cycle keep zero current.
     */
    protected static void restoreLosslessCurrents(GridData snapshot,
                                                  double[] voltages,
                                                  double[] linkCurrents,
                                                  double[] balances,
                                                  int[] degrees,
                                                  int zeroLinkCount) {

        int nodeCount = snapshot.getNodeCount();

        int[] offsets = new int[nodeCount + 1];
        int adjacencyCount = 0;

        // costruisco adjacency lossless
        for (int node = 0; node < nodeCount; node++) {

            offsets[node] = adjacencyCount;
            adjacencyCount += degrees[node];

        }

        offsets[nodeCount] = adjacencyCount;

        // Exits, leaving lossless currents at zero, if the degree counts do not match two
        // endpoints per counted link.
        if (adjacencyCount != zeroLinkCount * 2) {
            return;
        }

        int[] adjacencyLinks = new int[adjacencyCount];
        int[] writeOffsets = Arrays.copyOf(offsets, nodeCount);

        for (int link = 0; link < snapshot.getLinkCount(); link++) {

            if (snapshot.getLinkLoss(link) != 0.0) {
                continue;
            }

            int nodeA = snapshot.getLinkNodeAIndex(link);
            int nodeB = snapshot.getLinkNodeBIndex(link);

            // The same filter that produced the degrees in `calculate`, so the adjacency entries
            // line up with their ranges.
            if (!Double.isFinite(voltages[nodeA]) ||
                !Double.isFinite(voltages[nodeB]) ||
                !sameVoltage(voltages[nodeA], voltages[nodeB])) {
                continue;
            }

            adjacencyLinks[writeOffsets[nodeA]++] = link;
            adjacencyLinks[writeOffsets[nodeB]++] = link;

        }

        // In `parents`, Integer.MIN_VALUE means not yet visited and -1 marks a tree root.
        int[] parents = new int[nodeCount];
        int[] parentLinks = new int[nodeCount];
        int[] order = new int[nodeCount];

        Arrays.fill(parents, Integer.MIN_VALUE);
        Arrays.fill(parentLinks, -1);

        // Starts a new tree at each unvisited node with a known voltage that has lossless links.
        for (int start = 0; start < nodeCount; start++) {

            if (degrees[start] == 0 ||
                parents[start] != Integer.MIN_VALUE ||
                !Double.isFinite(voltages[start])) {
                continue;
            }

            int orderStart = 0;
            int orderEnd = 1;

            order[0] = start;
            parents[start] = -1;

            double absoluteBalance = 0.0;

            while (orderStart < orderEnd) {

                int node = order[orderStart++];

                // Total absolute balance in the tree, used below to scale the residual tolerance.
                absoluteBalance += Math.abs(balances[node]);

                for (int offset = offsets[node];
                     offset < offsets[node + 1];
                     offset++) {

                    int link = adjacencyLinks[offset];
                    int neighbor = otherNode(snapshot, link, node);

                    // A visited neighbor means the link closes a cycle; it is left out of the
                    // tree.
                    if (parents[neighbor] != Integer.MIN_VALUE) {
                        continue;
                    }

                    parents[neighbor] = node;
                    parentLinks[neighbor] = link;
                    order[orderEnd++] = neighbor;

                }

            }

            // ricostruzione correnti leaf-to-root
            for (int orderIndex = orderEnd - 1;
                 orderIndex > 0;
                 orderIndex--) {

                // Reverse breadth-first order handles children before parents. For example, with a
                // chain root–X–Y and balances Y = 2, X = 1, Y sends 2 to X, making X 3, and then X
                // sends 3 to the root.
                int node = order[orderIndex];

                int parent = parents[node];
                int link = parentLinks[node];

                double flowToParent = balances[node];

                int nodeA = snapshot.getLinkNodeAIndex(link);

                // The stored sign follows the link's A end: a positive balance at node A flows
                // from A toward the parent B.
                linkCurrents[link] =
                    nodeA == node
                        ? flowToParent
                        : -flowToParent;

                balances[parent] += flowToParent;

            }

            // Whatever balance is left at the root could not be routed inside the tree. The
            // tolerance is 256 ulps or 1e-6 of the total balance, whichever is larger.
            double residual = Math.abs(balances[start]);

            double tolerance =
                Math.max(
                    Math.ulp(Math.max(1.0, absoluteBalance)) * 256.0,
                    absoluteBalance * 1.0E-6
                );

            if (residual > tolerance) {
                balances[start] = 0.0;
            }

        }

    }

    /**
     * Local net current a node adds to the grid: positive for a source, negative for a sink, and
     * zero for other types or non-positive amounts.
     */
    protected static double localInjection(GridData snapshot,
                                           int node,
                                           double voltage,
                                           boolean linearTransferModel) {

        EnergyNodeType type = snapshot.getNodeType(node);
        double amount = snapshot.getNodeAmount(node);

        // sorgente reale
        if (type == EnergyNodeType.SOURCE && amount > 0.0) {

            // sorgente packet fisso
            if (!linearTransferModel) {
                // In the packet model a source injects its full amount regardless of voltage.
                return amount;
            }

            double tierVoltage =
                requireTierVoltage(snapshot.getNodeTier(node));

            // Linear source model: inject sourceValue minus shunt × voltage, which falls to zero
            // when the voltage reaches the tier voltage. For example, amount 32 and tier voltage
            // 32 give sourceValue 4 and shunt 0.125, so a voltage of 16 injects 2.
            double normalizedAmount = amount / tierVoltage;

            double sourceValue = normalizedAmount * 4.0;
            double shunt = sourceValue / tierVoltage;

            double injection =
                Math.fma(-shunt, voltage, sourceValue);

            requireFinite(
                injection,
                "lossless source injection is non-finite"
            );

            return injection;

        }

        // sink reale
        if (type == EnergyNodeType.SINK && amount > 0.0) {

            // linear sink normalization
            double shunt =
                linearTransferModel
                ? 1.0 /
                    requireTierVoltage(
                        snapshot.getNodeTier(node)
                    )
                : 1.0;

            // The sink draws current in proportion to voltage: 1/tierVoltage per volt in the
            // linear model, or 1 per volt otherwise.
            double injection = -shunt * voltage;

            requireFinite(
                injection,
                "lossless sink injection is non-finite"
            );

            return injection;

        }

        return 0.0;

    }

    /**
     * Returns the endpoint opposite `node`, or `node` itself if the link does not touch it.
     */
    protected static int otherNode(GridData snapshot,
                                   int link,
                                   int node) {
        int nodeA = snapshot.getLinkNodeAIndex(link);
        int nodeB = snapshot.getLinkNodeBIndex(link);

        if (nodeA == node) {
            return nodeB;
        }

        if (nodeB == node) {
            return nodeA;
        }

        return node;
    }

    /**
     * Returns 0.0 for a non-positive or non-finite loss; a non-finite difference or quotient
     * throws instead.
     */
    protected static double current(double voltageA, double voltageB, double loss) {

        if (loss <= 0.0 || !Double.isFinite(loss)) {
            return 0.0;
        }

        double delta = voltageA - voltageB;

        requireFinite(delta, "energy link voltage difference is non-finite");

        double current = delta / loss;

        requireFinite(current, "energy link current is non-finite");

        return current;

    }

    /**
     * Linear blend from `left` (factor 0) to `right` (factor 1); a non-finite factor is treated as
     * 0 and any factor is clamped to [0, 1]. A non-finite result falls back to `left`.
     */
    protected static double interpolate(double left,
                                        double right,
                                        double factor) {

        if (!Double.isFinite(factor)) {
            factor = 0.0;
        }

        factor = Math.max(0.0, Math.min(1.0, factor));

        double value = Math.fma(
            factor,
            right,
            (1.0 - factor) * left
        );

        return Double.isFinite(value) ? value : left;

    }

    /**
     * A positive current adds to the node's inflow; a negative one adds its magnitude to the
     * outflow.
     */
    protected static void accumulateCurrent(int node,
                                            double current,
                                            double[] currentIn,
                                            double[] currentOut) {

        requireFinite(current, "physical energy node current is non-finite");

        if (current >= 0.0) {
            currentIn[node] =
                addNonNegative(currentIn[node], current);
        } else {
            currentOut[node] =
                addNonNegative(currentOut[node], -current);
        }
    }

    /**
     * Returns the sum only if it is finite and non-negative, otherwise `left` unchanged; for
     * example, 5 plus -7 returns 5.
     */
    protected static double addNonNegative(double left,
                                           double right) {
        double value = left + right;
        return Double.isFinite(value) && value >= 0.0 ? value : left;
    }

    /**
     * Falls back to 1.0 when the tier lookup gives a non-positive or non-finite value, so the
     * divisions in `localInjection` stay finite.
     */
    protected static double requireTierVoltage(int tier) {

        double voltage = EnergyTier.getPowerFromTier(tier);

        return voltage > 0.0 && Double.isFinite(voltage)
            ? voltage
            : 1.0;

    }

    /**
     * Equal within 8 ulps of the larger magnitude, never scaled below 1.0; near 1.0 that is about
     * 1.8e-15, and near 512 about 9.1e-13.
     */
    protected static boolean sameVoltage(double left, double right) {
        double scale = Math.max(1.0, Math.max(Math.abs(left), Math.abs(right)));
        return Math.abs(left - right) <= Math.ulp(scale) * 8.0;
    }


    /**
     * Throws `IllegalArgumentException` with the bad value appended to the message.
     */
    protected static void requireFiniteNonNegative(double value,
                                                   String message) {
        if (!Double.isFinite(value) || value < 0.0) {
            throw new IllegalArgumentException(message + ": " + value);
        }
    }

    protected static void requireFinite(double value,
                                        String message) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(message + ": " + value);
        }
    }

}

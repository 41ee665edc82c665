/*
 * Reduces a GridData snapshot's node-and-link graph to a smaller graph for energy calculation and
 * answers indexed queries about it. build keeps conductors plus the active sources and sinks,
 * repeatedly strips conductors left with fewer than two live links, then collapses each run of
 * two-link conductors into one link between the retained nodes at its ends, summing losses and
 * recording the nodes it passes. The result is held as parallel arrays in compressed-row form:
 * per-link endpoints and losses, per-node adjacency ranges and per-link skipped-node ranges.
 * rebind reuses those arrays for a newer snapshot whose grid id, topology revision and active
 * endpoint lists match, so only per-node reads see the new snapshot; otherwise it rebuilds.
 */
package sviluppatore.ic2.core.energy;

import java.util.Arrays;

public class GridCalculation {
    /**
     * Per-node getters read through this snapshot; rebind swaps it while keeping every array
     * below.
     */
    protected GridData snapshot;
    /**
     * Calculation index to snapshot index, ascending in snapshot order; its length is the
     * calculation node count.
     */
    protected int[] snapshotNodeIndices;
    /**
     * Snapshot index to calculation index, or -1 for a node never included, pruned or collapsed
     * into a link.
     */
    protected int[] calculationNodeIndices;
    /**
     * Endpoint A of a collapsed link is the retained node the chain walk started from, and B is
     * the node it reached.
     */
    protected int[] linkNodeAIndices;
    protected int[] linkNodeBIndices;
    /**
     * Total loss along each collapsed link, summed over the original links it replaces.
     */
    protected double[] linkLosses;
    /**
     * Has node count + 1 entries; the neighbours of node n occupy [offsets[n], offsets[n+1]) in
     * both adjacency arrays, and each link appears once at each endpoint.
     */
    protected int[] adjacencyOffsets;
    protected int[] adjacencyNodeIndices;
    protected int[] adjacencyLinkIndices;
    /**
     * Has link count + 1 entries; the skipped nodes of link k occupy [offsets[k], offsets[k+1]),
     * ordered from endpoint A toward B.
     */
    protected int[] skippedNodeOffsets;
    protected int[] skippedSnapshotNodeIndices;
    /**
     * Loss summed from endpoint A up to each skipped node, excluding the link that leaves that
     * node.
     */
    protected double[] skippedNodeLosses;

    /**
     * Arrays are kept by reference, so instances made by rebind share them and a change to one
     * array would be seen by all of them.
     */
    protected GridCalculation(
            GridData snapshot,
            int[] snapshotNodeIndices,
            int[] calculationNodeIndices,
            int[] linkNodeAIndices,
            int[] linkNodeBIndices,
            double[] linkLosses,
            int[] adjacencyOffsets,
            int[] adjacencyNodeIndices,
            int[] adjacencyLinkIndices,
            int[] skippedNodeOffsets,
            int[] skippedSnapshotNodeIndices,
            double[] skippedNodeLosses
    ) {
        this.snapshot = snapshot;
        this.snapshotNodeIndices = snapshotNodeIndices;
        this.calculationNodeIndices = calculationNodeIndices;
        this.linkNodeAIndices = linkNodeAIndices;
        this.linkNodeBIndices = linkNodeBIndices;
        this.linkLosses = linkLosses;
        this.adjacencyOffsets = adjacencyOffsets;
        this.adjacencyNodeIndices = adjacencyNodeIndices;
        this.adjacencyLinkIndices = adjacencyLinkIndices;
        this.skippedNodeOffsets = skippedNodeOffsets;
        this.skippedSnapshotNodeIndices = skippedSnapshotNodeIndices;
        this.skippedNodeLosses = skippedNodeLosses;
    }

    public GridData getSnapshot() {
        return this.snapshot;
    }

    public int getNodeCount() {
        return this.snapshotNodeIndices.length;
    }

    public int getSnapshotNodeIndex(int calculationNodeIndex) {
        return this.snapshotNodeIndices[calculationNodeIndex];
    }

    /**
     * Yields -1 for a snapshot node that has no calculation node.
     */
    public int getCalculationNodeIndex(int snapshotNodeIndex) {
        return this.calculationNodeIndices[snapshotNodeIndex];
    }

    /**
     * Type, tier and amount come from the current snapshot, so a rebound calculation reports new
     * values without rebuilding.
     */
    public EnergyNodeType getNodeType(int calculationNodeIndex) {
        return this.snapshot.getNodeType(this.snapshotNodeIndices[calculationNodeIndex]);
    }

    public int getNodeTier(int calculationNodeIndex) {
        return this.snapshot.getNodeTier(this.snapshotNodeIndices[calculationNodeIndex]);
    }

    public double getNodeAmount(int calculationNodeIndex) {
        return this.snapshot.getNodeAmount(this.snapshotNodeIndices[calculationNodeIndex]);
    }

    public int getLinkCount() {
        return this.linkNodeAIndices.length;
    }

    public int getLinkNodeAIndex(int linkIndex) {
        return this.linkNodeAIndices[linkIndex];
    }

    public int getLinkNodeBIndex(int linkIndex) {
        return this.linkNodeBIndices[linkIndex];
    }

    public double getLinkLoss(int linkIndex) {
        return this.linkLosses[linkIndex];
    }

    public int getAdjacencyStart(int calculationNodeIndex) {
        return this.adjacencyOffsets[calculationNodeIndex];
    }

    public int getAdjacencyEnd(int calculationNodeIndex) {
        // Valid for every node because of the trailing offset entry; the range is empty for a node
        // without links.
        return this.adjacencyOffsets[calculationNodeIndex + 1];
    }

    public int getAdjacentNodeIndex(int adjacencyIndex) {
        return this.adjacencyNodeIndices[adjacencyIndex];
    }

    public int getAdjacentLinkIndex(int adjacencyIndex) {
        return this.adjacencyLinkIndices[adjacencyIndex];
    }

    public int getSkippedNodeCount(int linkIndex) {
        return this.skippedNodeOffsets[linkIndex + 1] - this.skippedNodeOffsets[linkIndex];
    }

    /**
     * Passes false as the linearTransferModel flag.
     */
    public EquationSystem buildEquationSystem() {
        return EquationSystem.build(this, false);
    }

    public EquationSystem buildEquationSystem(boolean linearTransferModel) {
        return EquationSystem.build(this, linearTransferModel);
    }

    /**
     * A position outside the link's range gives -1 instead of throwing; linkIndex itself must be
     * valid. With offsets [0,2,2], link 0 position 1 gives the second stored node, position 2
     * gives -1, and link 1 always gives -1.
     */
    public int getSkippedSnapshotNodeIndex(int linkIndex, int skippedNodeIndex) {
        int start = this.skippedNodeOffsets[linkIndex];
        int end = this.skippedNodeOffsets[linkIndex + 1];
        int index = start + skippedNodeIndex;
        return skippedNodeIndex < 0 || index >= end ? -1 : this.skippedSnapshotNodeIndices[index];
    }

    /**
     * Same bounds as above, but yields 0.0 outside the range.
     */
    public double getSkippedNodeCumulativeLoss(int linkIndex, int skippedNodeIndex) {
        int start = this.skippedNodeOffsets[linkIndex];
        int end = this.skippedNodeOffsets[linkIndex + 1];
        int index = start + skippedNodeIndex;
        return skippedNodeIndex < 0 || index >= end ? 0.0D : this.skippedNodeLosses[index];
    }

    /**
     * Counts are compared first so both loops can index either snapshot; lists are then compared
     * position by position, so the same endpoints in another order count as a change.
     */
    protected boolean matchesActiveEndpoints(GridData nextSnapshot) {
        if (this.snapshot.getGridId() != nextSnapshot.getGridId()
                || this.snapshot.getTopologyRevision() != nextSnapshot.getTopologyRevision()
                || this.snapshot.getActiveSourceCount() != nextSnapshot.getActiveSourceCount()
                || this.snapshot.getActiveSinkCount() != nextSnapshot.getActiveSinkCount()) {
            return false;
        }

        for (int index = 0; index < this.snapshot.getActiveSourceCount(); index++) {
            if (this.snapshot.getActiveSourceNodeIndex(index) != nextSnapshot.getActiveSourceNodeIndex(index)) {
                return false;
            }
        }

        for (int index = 0; index < this.snapshot.getActiveSinkCount(); index++) {
            if (this.snapshot.getActiveSinkNodeIndex(index) != nextSnapshot.getActiveSinkNodeIndex(index)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Compares array identity, so only a calculation made through rebind's reuse path matches; a
     * fresh build of identical topology has new arrays.
     */
    protected boolean sharesStructure(GridCalculation nextCalculation) {
        return nextCalculation != null && this.snapshotNodeIndices == nextCalculation.snapshotNodeIndices;
    }

    /**
     * The reuse path keeps link losses and skipped-node data computed from the old snapshot; only
     * a difference caught by matchesActiveEndpoints forces build.
     */
    protected GridCalculation rebind(GridData nextSnapshot) {
        if (!matchesActiveEndpoints(nextSnapshot)) {
            return build(nextSnapshot);
        }

        return new GridCalculation(
                nextSnapshot,
                this.snapshotNodeIndices,
                this.calculationNodeIndices,
                this.linkNodeAIndices,
                this.linkNodeBIndices,
                this.linkLosses,
                this.adjacencyOffsets,
                this.adjacencyNodeIndices,
                this.adjacencyLinkIndices,
                this.skippedNodeOffsets,
                this.skippedSnapshotNodeIndices,
                this.skippedNodeLosses
        );
    }

    /**
     * Runs as passes that feed each other: inclusion, incidence lists, pruning, chain collapsing,
     * compaction, adjacency, then an endpoint check that throws IllegalStateException if any
     * active source or sink has no calculation node.
     */
    protected static GridCalculation build(GridData snapshot) {
        int snapshotNodeCount = snapshot.getNodeCount();
        int linkCount = snapshot.getLinkCount();
        // Non-conductor nodes enter only when listed as active sources or sinks, so other nodes
        // and their links drop out.
        boolean[] includedNodes = new boolean[snapshotNodeCount];
        for (int index = 0; index < snapshotNodeCount; index++) {
            includedNodes[index] = snapshot.getNodeType(index) == EnergyNodeType.CONDUCTOR;
        }

        for (int index = 0; index < snapshot.getActiveSourceCount(); index++) {
            includedNodes[snapshot.getActiveSourceNodeIndex(index)] = true;
        }
        for (int index = 0; index < snapshot.getActiveSinkCount(); index++) {
            includedNodes[snapshot.getActiveSinkNodeIndex(index)] = true;
        }

        // Incidence lists cover every link, alive or not. For links 0:(0,1) and 1:(1,2), degrees
        // [1,2,1] give offsets [0,1,3,4] and incident links [0,0,1,1].
        int[] rawDegrees = new int[snapshotNodeCount];
        for (int linkIndex = 0; linkIndex < linkCount; linkIndex++) {
            int nodeA = snapshot.getLinkNodeAIndex(linkIndex);
            int nodeB = snapshot.getLinkNodeBIndex(linkIndex);
            rawDegrees[nodeA]++;
            rawDegrees[nodeB]++;
        }
        int[] rawOffsets = prefixOffsets(rawDegrees);
        int[] rawIncidentLinks = new int[linkCount * 2];
        // Per-node write cursors; the trailing offset is not needed as a cursor.
        int[] rawWriteOffsets = Arrays.copyOf(rawOffsets, snapshotNodeCount);
        for (int linkIndex = 0; linkIndex < linkCount; linkIndex++) {
            int nodeA = snapshot.getLinkNodeAIndex(linkIndex);
            int nodeB = snapshot.getLinkNodeBIndex(linkIndex);
            rawIncidentLinks[rawWriteOffsets[nodeA]++] = linkIndex;
            rawIncidentLinks[rawWriteOffsets[nodeB]++] = linkIndex;
        }

        // A link is alive only when both ends are included, and degrees counts alive links only,
        // unlike rawDegrees.
        boolean[] aliveLinks = new boolean[linkCount];
        int[] degrees = new int[snapshotNodeCount];
        for (int linkIndex = 0; linkIndex < linkCount; linkIndex++) {
            int nodeA = snapshot.getLinkNodeAIndex(linkIndex);
            int nodeB = snapshot.getLinkNodeBIndex(linkIndex);
            if (includedNodes[nodeA] && includedNodes[nodeB]) {
                aliveLinks[linkIndex] = true;
                degrees[nodeA]++;
                degrees[nodeB]++;
            }
        }

        // Repeatedly prune dangling conductors (degree below 2) that cannot carry energy through.
        int[] queue = new int[snapshotNodeCount];
        // queued keeps any node from entering twice, so a queue sized to the node count cannot
        // overflow.
        boolean[] queued = new boolean[snapshotNodeCount];
        int queueRead = 0;
        int queueWrite = 0;
        for (int node = 0; node < snapshotNodeCount; node++) {
            if (isPrunableConductor(snapshot, includedNodes, degrees, node)) {
                queue[queueWrite++] = node;
                queued[node] = true;
            }
        }

        while (queueRead < queueWrite) {
            int node = queue[queueRead++];
            // Checked again at dequeue; only an included conductor with fewer than two alive links
            // is removed.
            if (!includedNodes[node]
                    || snapshot.getNodeType(node) != EnergyNodeType.CONDUCTOR
                    || degrees[node] >= 2) {
                continue;
            }

            includedNodes[node] = false;
            // Removing a node kills its alive links and lowers both endpoint degrees; a neighbour
            // conductor falling below two is queued, so a dead-end branch R-C1-C2 is trimmed from
            // C2 back to R.
            for (int entry = rawOffsets[node]; entry < rawOffsets[node + 1]; entry++) {
                int linkIndex = rawIncidentLinks[entry];
                if (!aliveLinks[linkIndex]) {
                    continue;
                }

                aliveLinks[linkIndex] = false;
                int neighbor = otherNode(snapshot, linkIndex, node);
                degrees[node]--;
                degrees[neighbor]--;
                if (!queued[neighbor] && isPrunableConductor(snapshot, includedNodes, degrees, neighbor)) {
                    queue[queueWrite++] = neighbor;
                    queued[neighbor] = true;
                }
            }
        }

        // Conductors with exactly two links are collapsed into the links between retained nodes.
        boolean[] retainedNodes = new boolean[snapshotNodeCount];
        int retainedNodeCount = 0;
        for (int node = 0; node < snapshotNodeCount; node++) {
            // After pruning, included conductors have at least two links, so this keeps every
            // included non-conductor (even with no links) and conductors with three or more links;
            // two-link conductors become chain interiors.
            boolean retained = includedNodes[node]
                    && (snapshot.getNodeType(node) != EnergyNodeType.CONDUCTOR || degrees[node] != 2);
            if (retained) {
                retainedNodes[node] = true;
                retainedNodeCount++;
            }
        }

        int[] snapshotNodeIndices = new int[retainedNodeCount];
        int[] calculationNodeIndices = new int[snapshotNodeCount];
        Arrays.fill(calculationNodeIndices, -1);
        int calculationNode = 0;
        // Ascending scan gives calculation indices in snapshot order.
        for (int node = 0; node < snapshotNodeCount; node++) {
            if (retainedNodes[node]) {
                snapshotNodeIndices[calculationNode] = node;
                calculationNodeIndices[node] = calculationNode++;
            }
        }

        boolean[] visitedLinks = new boolean[linkCount];
        int[] temporaryLinkNodeAIndices = new int[linkCount];
        int[] temporaryLinkNodeBIndices = new int[linkCount];
        double[] temporaryLinkLosses = new double[linkCount];
        int[] temporarySkippedNodeOffsets = new int[linkCount + 1];
        // Sized to the node count since the walk stores each two-link conductor on at most one
        // kept chain.
        int[] temporarySkippedNodes = new int[snapshotNodeCount];
        double[] temporarySkippedLosses = new double[snapshotNodeCount];
        int optimizedLinkCount = 0;
        int skippedNodeCount = 0;

        for (int startNode = 0; startNode < snapshotNodeCount; startNode++) {
            if (!retainedNodes[startNode]) {
                continue;
            }

            // Each alive, unvisited link from a retained node starts a chain; the chain's last
            // link is marked visited, so the far end does not emit the same link again.
            for (int entry = rawOffsets[startNode]; entry < rawOffsets[startNode + 1]; entry++) {
                int firstLink = rawIncidentLinks[entry];
                if (!aliveLinks[firstLink] || visitedLinks[firstLink]) {
                    continue;
                }

                // Follow the conductor chain until the next retained node, recording skipped nodes.
                int skippedStart = skippedNodeCount;
                int previousLink = firstLink;
                visitedLinks[previousLink] = true;
                // Example: R1 -0.2- C1 -0.3- C2 -0.1- R2 records C1 with 0.2 and C2 with 0.5, and
                // emits link R1-R2 with loss 0.6.
                double cumulativeLoss = snapshot.getLinkLoss(previousLink);
                int currentNode = otherNode(snapshot, previousLink, startNode);
                while (!retainedNodes[currentNode]) {
                    if (!includedNodes[currentNode]
                            || snapshot.getNodeType(currentNode) != EnergyNodeType.CONDUCTOR
                            || degrees[currentNode] != 2) {
                        // Discards the records made for this chain and marks it as producing no
                        // link.
                        skippedNodeCount = skippedStart;
                        currentNode = startNode;
                        break;
                    }

                    temporarySkippedNodes[skippedNodeCount] = currentNode;
                    // Stored before the next link is added, so it is the loss up to this node.
                    temporarySkippedLosses[skippedNodeCount] = cumulativeLoss;
                    skippedNodeCount++;
                    int nextLink = nextAliveLink(rawOffsets, rawIncidentLinks, aliveLinks, currentNode, previousLink);
                    if (nextLink < 0 || visitedLinks[nextLink]) {
                        skippedNodeCount = skippedStart;
                        currentNode = startNode;
                        break;
                    }

                    visitedLinks[nextLink] = true;
                    cumulativeLoss = addLoss(cumulativeLoss, snapshot.getLinkLoss(nextLink));
                    previousLink = nextLink;
                    currentNode = otherNode(snapshot, nextLink, currentNode);
                }

                // A chain that returns to its own start, or was abandoned, yields no link; its
                // skipped entries are rolled back but its links stay visited.
                if (currentNode == startNode) {
                    skippedNodeCount = skippedStart;
                    continue;
                }

                int calculationNodeA = calculationNodeIndices[startNode];
                int calculationNodeB = calculationNodeIndices[currentNode];
                if (calculationNodeA < 0 || calculationNodeB < 0) {
                    skippedNodeCount = skippedStart;
                    continue;
                }

                temporaryLinkNodeAIndices[optimizedLinkCount] = calculationNodeA;
                temporaryLinkNodeBIndices[optimizedLinkCount] = calculationNodeB;
                temporaryLinkLosses[optimizedLinkCount] = cumulativeLoss;
                // Rollbacks reset skippedNodeCount, so each kept link's range starts where the
                // previous kept one ended.
                temporarySkippedNodeOffsets[optimizedLinkCount] = skippedStart;
                optimizedLinkCount++;
            }
        }

        // Links still alive and unvisited lie in components with no retained node, such as a ring
        // of two-link conductors; they are walked and marked visited, and no link is emitted for
        // them.
        for (int linkIndex = 0; linkIndex < linkCount; linkIndex++) {
            if (aliveLinks[linkIndex] && !visitedLinks[linkIndex]) {
                discardConductorCycle(snapshot, rawOffsets, rawIncidentLinks, aliveLinks, retainedNodes, visitedLinks, linkIndex);
            }
        }

        // Closing offset, making the last link's range end at the total skipped count.
        temporarySkippedNodeOffsets[optimizedLinkCount] = skippedNodeCount;
        int[] linkNodeAIndices = Arrays.copyOf(temporaryLinkNodeAIndices, optimizedLinkCount);
        int[] linkNodeBIndices = Arrays.copyOf(temporaryLinkNodeBIndices, optimizedLinkCount);
        double[] linkLosses = Arrays.copyOf(temporaryLinkLosses, optimizedLinkCount);
        int[] skippedNodeOffsets = Arrays.copyOf(temporarySkippedNodeOffsets, optimizedLinkCount + 1);
        int[] skippedSnapshotNodeIndices = Arrays.copyOf(temporarySkippedNodes, skippedNodeCount);
        double[] skippedNodeLosses = Arrays.copyOf(temporarySkippedLosses, skippedNodeCount);

        // Same compressed-row layout as the raw incidence lists, but over calculation nodes and
        // collapsed links, storing the neighbour beside each link.
        int[] optimizedDegrees = new int[retainedNodeCount];
        for (int linkIndex = 0; linkIndex < optimizedLinkCount; linkIndex++) {
            optimizedDegrees[linkNodeAIndices[linkIndex]]++;
            optimizedDegrees[linkNodeBIndices[linkIndex]]++;
        }
        int[] adjacencyOffsets = prefixOffsets(optimizedDegrees);
        int[] adjacencyNodeIndices = new int[optimizedLinkCount * 2];
        int[] adjacencyLinkIndices = new int[optimizedLinkCount * 2];
        int[] adjacencyWriteOffsets = Arrays.copyOf(adjacencyOffsets, retainedNodeCount);
        for (int linkIndex = 0; linkIndex < optimizedLinkCount; linkIndex++) {
            int nodeA = linkNodeAIndices[linkIndex];
            int nodeB = linkNodeBIndices[linkIndex];
            int entryA = adjacencyWriteOffsets[nodeA]++;
            int entryB = adjacencyWriteOffsets[nodeB]++;
            adjacencyNodeIndices[entryA] = nodeB;
            adjacencyLinkIndices[entryA] = linkIndex;
            adjacencyNodeIndices[entryB] = nodeA;
            adjacencyLinkIndices[entryB] = linkIndex;
        }

        // An active endpoint of conductor type can be pruned or collapsed like any conductor, and
        // then this check throws.
        for (int index = 0; index < snapshot.getActiveSourceCount(); index++) {
            requireActiveEndpointRetained(calculationNodeIndices, snapshot.getActiveSourceNodeIndex(index));
        }
        for (int index = 0; index < snapshot.getActiveSinkCount(); index++) {
            requireActiveEndpointRetained(calculationNodeIndices, snapshot.getActiveSinkNodeIndex(index));
        }

        return new GridCalculation(
                snapshot,
                snapshotNodeIndices,
                calculationNodeIndices,
                linkNodeAIndices,
                linkNodeBIndices,
                linkLosses,
                adjacencyOffsets,
                adjacencyNodeIndices,
                adjacencyLinkIndices,
                skippedNodeOffsets,
                skippedSnapshotNodeIndices,
                skippedNodeLosses
        );
    }

    protected static boolean isPrunableConductor(
            GridData snapshot,
            boolean[] includedNodes,
            int[] degrees,
            int node
    ) {
        return includedNodes[node] && snapshot.getNodeType(node) == EnergyNodeType.CONDUCTOR && degrees[node] < 2;
    }

    /**
     * Degrees [2,1,3] give [0,2,3,6]; the running sum is kept in a long and clamped at
     * Integer.MAX_VALUE so a cast cannot wrap negative.
     */
    protected static int[] prefixOffsets(int[] degrees) {
        int[] offsets = new int[degrees.length + 1];
        long offset = 0;
        for (int index = 0; index < degrees.length; index++) {
            offsets[index] = (int) offset;
            offset += degrees[index];
            if (offset > Integer.MAX_VALUE) {
                offset = Integer.MAX_VALUE;
            }
        }
        offsets[degrees.length] = (int) offset;
        return offsets;
    }

    /**
     * Returns node itself when the link loops on node or does not touch it, which callers treat as
     * arriving back at the start.
     */
    protected static int otherNode(GridData snapshot, int linkIndex, int node) {
        int nodeA = snapshot.getLinkNodeAIndex(linkIndex);
        int nodeB = snapshot.getLinkNodeBIndex(linkIndex);
        return nodeA == node ? nodeB : nodeB == node ? nodeA : node;
    }

    // Returns the first alive link at the node other than previousLink, or -1 if there is none.
    protected static int nextAliveLink(
            int[] offsets,
            int[] incidentLinks,
            boolean[] aliveLinks,
            int node,
            int previousLink
    ) {
        // Scans the whole range but keeps only the first match, so the result follows incidence
        // order.
        int nextLink = -1;
        for (int entry = offsets[node]; entry < offsets[node + 1]; entry++) {
            int linkIndex = incidentLinks[entry];
            if (aliveLinks[linkIndex] && linkIndex != previousLink && nextLink < 0) {
                nextLink = linkIndex;
            }
        }
        return nextLink;
    }

    // Keeps the previous total when the sum would be non-finite or negative.
    protected static double addLoss(double current, double addition) {
        // 0.5 plus NaN, infinity or -1.0 returns 0.5; 0.5 plus 0.3 returns 0.8.
        double next = current + addition;
        return Double.isFinite(next) && next >= 0.0D ? next : current;
    }

    protected static void discardConductorCycle(
            GridData snapshot,
            int[] offsets,
            int[] incidentLinks,
            boolean[] aliveLinks,
            boolean[] retainedNodes,
            boolean[] visitedLinks,
            int startLink
    ) {
        // Walks from startLink's A end through unretained conductors, marking links visited, and
        // stops on returning to the start node, finding no further alive link, or meeting an
        // already visited link.
        int startNode = snapshot.getLinkNodeAIndex(startLink);
        int currentNode = startNode;
        int currentLink = startLink;
        while (!retainedNodes[currentNode] && snapshot.getNodeType(currentNode) == EnergyNodeType.CONDUCTOR) {
            visitedLinks[currentLink] = true;
            int nextNode = otherNode(snapshot, currentLink, currentNode);
            if (nextNode == startNode) {
                return;
            }

            int nextLink = nextAliveLink(offsets, incidentLinks, aliveLinks, nextNode, currentLink);
            if (nextLink < 0) {
                return;
            }

            currentNode = nextNode;
            currentLink = nextLink;
            if (visitedLinks[currentLink]) {
                return;
            }
        }
    }

    protected static void requireActiveEndpointRetained(int[] calculationNodeIndices, int snapshotNodeIndex) {
        // Every active source and sink must have a node in the calculation (-1 marks a dropped one).
        if (snapshotNodeIndex < 0 || snapshotNodeIndex >= calculationNodeIndices.length
                || calculationNodeIndices[snapshotNodeIndex] < 0) {
            throw new IllegalStateException("active energy endpoint " + snapshotNodeIndex + " was dropped from the calculation");
        }
    }
}

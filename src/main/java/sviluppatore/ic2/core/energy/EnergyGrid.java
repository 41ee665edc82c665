/*
 * Groups energy links and the nodes they touch, keeping sources and sinks in extra lists; a grid
 * may instead hold a single isolated node with no links. Every structural edit ends in touch(),
 * which bumps the revision and drops every cache and async job. A calculation runs through
 * prepareCalculation, prepareTopology, prepareEquationSystem and then solve. Each of these steps
 * checks that the snapshot came from this grid and reuses cached topology, equations or voltages
 * when the structure still matches. Alternatively a snapshot is sent to GridTask and its result
 * polled later. The applied result is kept while the revision and node count are unchanged.
 */
package sviluppatore.ic2.core.energy;

import java.util.ArrayList;
import java.util.List;

public class EnergyGrid {
    protected long id;
    protected ArrayList<EnergyLink> links;
    protected ArrayList<EnergyNode> nodes;
    protected ArrayList<EnergyNode> sourceNodes;
    protected ArrayList<EnergyNode> sinkNodes;
    /**
     * When set, the grid holds exactly this node and no links; addLink, absorb and replaceLinks do
     * nothing while it is set.
     */
    protected EnergyNode isolatedNode;
    /**
     * Advanced by touch() and wraps to 0 after Long.MAX_VALUE; snapshots carry it so stale results
     * can be detected.
     */
    protected long revision;
    protected GridCalculation cachedTopology;
    protected EquationSystem cachedEquationSystem;
    protected GridCalculation cachedSolutionTopology;
    protected double[] cachedVoltages;
    protected EquationMath.Workspace solverWorkspace;
    /**
     * asyncJob is the pending background job. asyncCache is the last polled result, handed to the
     * next submit as a starting point. appliedCache is the result last marked applied.
     */
    protected GridTask.Job asyncJob;
    protected GridTask.Result asyncCache;
    protected GridTask.Result appliedCache;
    protected GridData.Layout captureLayout;

    protected EnergyGrid(long id) {
        this.links = new ArrayList<EnergyLink>();
        this.nodes = new ArrayList<EnergyNode>();
        this.sourceNodes = new ArrayList<EnergyNode>();
        this.sinkNodes = new ArrayList<EnergyNode>();
        this.solverWorkspace = new EquationMath.Workspace();

        this.id = id;
    }

    public long getId() {
        return id;
    }

    public long getRevision() {
        return revision;
    }

    public int getLinkCount() {
        return links.size();
    }

    public EnergyLink getLink(int index) {
        return links.get(index);
    }

    public int getNodeCount() {
        return nodes.size();
    }

    public EnergyNode getNode(int index) {
        return nodes.get(index);
    }

    public int getSourceCount() {
        return sourceNodes.size();
    }

    public int getSinkCount() {
        return sinkNodes.size();
    }

    public int getConductorCount() {
        // Conductors are the nodes that are in neither typed list. For example, 10 nodes with 2
        // sources and 3 sinks give 5.
        return nodes.size() - sourceNodes.size() - sinkNodes.size();
    }

    public boolean hasSourceAndSink() {
        return !sourceNodes.isEmpty() && !sinkNodes.isEmpty();
    }

    /**
     * Asks each sink's owner for its current demand and stops at the first positive value.
     */
    protected boolean hasActiveSink() {
        for (int index = 0; index < sinkNodes.size(); index++) {
            EnergyNode node = sinkNodes.get(index);
            if (node.getOwner().getEnergyNodeAmount(EnergyNodeType.SINK) > 0.0D) {
                return true;
            }
        }
        return false;
    }

    protected int getSourceNodeCount() {
        return sourceNodes.size();
    }

    protected EnergyNode getSourceNode(int index) {
        return sourceNodes.get(index);
    }

    protected int getSinkNodeCount() {
        return sinkNodes.size();
    }

    protected EnergyNode getSinkNode(int index) {
        return sinkNodes.get(index);
    }

    /**
     * The layout is recaptured when touch() has cleared it or when it no longer matches; otherwise
     * it is reused for each new snapshot.
     */
    public GridData prepareCalculation() {
        if (captureLayout == null || !captureLayout.matches(this)) {
            captureLayout = GridData.Layout.capture(this);
        }
        return GridData.capture(this, captureLayout);
    }

    /**
     * A running job for the other transfer model is cancelled and all cached results dropped. The
     * method returns null while a job is still running. A finished job is joined once and then
     * forgotten, and its result is kept in asyncCache only when the model matches.
     */
    protected GridTask.Result pollAsyncResult(boolean linearTransferModel) {
        if (asyncJob != null && asyncJob.isLinearTransferModel() != linearTransferModel) {
            asyncJob.cancel();
            asyncJob = null;
            asyncCache = null;
            appliedCache = null;
        }
        if (asyncJob == null || !asyncJob.isDone()) {
            return null;
        }
        GridTask.Result result = asyncJob.join();
        asyncJob = null;
        if (result == null || result.isLinearTransferModel() != linearTransferModel) {
            return null;
        }
        asyncCache = result;
        return result;
    }

    protected boolean hasAsyncJob(boolean linearTransferModel) {
        return asyncJob != null && asyncJob.isLinearTransferModel() == linearTransferModel && !asyncJob.isDone();
    }

    /**
     * A result for the other model is dropped. Otherwise the result is still returned only while
     * grid id, revision and node count match its snapshot.
     */
    protected GridTask.Result getAppliedAsyncResult(boolean linearTransferModel) {
        if (appliedCache == null) {
            return null;
        }
        if (appliedCache.isLinearTransferModel() != linearTransferModel) {
            appliedCache = null;
            return null;
        }
        // The applied result stays valid only while the grid is unchanged since its snapshot
        GridData snapshot = appliedCache.getSnapshot();
        if (snapshot.getGridId() == id && snapshot.getTopologyRevision() == revision
                && snapshot.getNodeCount() == nodes.size()) {
            return appliedCache;
        }
        appliedCache = null;
        return null;
    }

    protected void markAsyncResultApplied(GridTask.Result result) {
        GridData snapshot = result.getSnapshot();
        requireSnapshot(snapshot);
        appliedCache = result;
    }

    protected void clearAppliedAsyncResult() {
        appliedCache = null;
    }

    /**
     * If a job for the same model is already running, the new snapshot is ignored. A job for the
     * other model is cancelled, and the cached result is passed on only if it used the same model.
     */
    protected void submitAsync(GridData snapshot, boolean linearTransferModel) {
        requireSnapshot(snapshot);
        if (asyncJob != null) {
            if (asyncJob.isLinearTransferModel() == linearTransferModel) {
                return;
            }
            asyncJob.cancel();
            asyncJob = null;
        }
        GridTask.Result cachedResult = asyncCache;
        if (cachedResult != null && cachedResult.isLinearTransferModel() != linearTransferModel) {
            cachedResult = null;
            asyncCache = null;
        }
        asyncJob = GridTask.submit(snapshot, linearTransferModel, cachedResult);
    }

    protected void cancelAsync() {
        if (asyncJob != null) {
            asyncJob.cancel();
            asyncJob = null;
        }
        asyncCache = null;
        appliedCache = null;
    }

    /**
     * A topology whose active endpoints still match is rebound to the new snapshot. Otherwise it
     * is rebuilt, and the equation system, voltages and workspace that depend on it are reset.
     */
    public GridCalculation prepareTopology(GridData snapshot) {
        requireSnapshot(snapshot);
        if (cachedTopology != null && cachedTopology.matchesActiveEndpoints(snapshot)) {
            cachedTopology = cachedTopology.rebind(snapshot);
            return cachedTopology;
        }
        cachedTopology = snapshot.buildTopology();
        cachedEquationSystem = null;
        cachedSolutionTopology = null;
        cachedVoltages = null;
        solverWorkspace.reset();
        return cachedTopology;
    }

    /**
     * Only the non-linear system is cached and reused; the linear model builds a fresh system on
     * every call.
     */
    public EquationSystem prepareEquationSystem(GridCalculation topology, boolean linearTransferModel) {
        requireSnapshot(topology.getSnapshot());
        if (!linearTransferModel && cachedEquationSystem != null && cachedEquationSystem.getTopology().sharesStructure(topology)) {
            cachedEquationSystem = cachedEquationSystem.rebind(topology);
            return cachedEquationSystem;
        }
        EquationSystem system = topology.buildEquationSystem(linearTransferModel);
        if (!linearTransferModel) {
            cachedEquationSystem = system;
        }
        return system;
    }

    public EquationSolution solve(EquationSystem system) {
        return solve(system, 1);
    }

    /**
     * Starting voltages are supplied only for non-tree systems that the workspace cannot continue.
     * Cached voltages are used when the structure and size match; otherwise createInitialVoltages
     * estimates them. After solving, the cached voltages are refilled from the solution or, if the
     * solution is null, from the workspace.
     */
    protected EquationSolution solve(EquationSystem system, int steps) {
        GridCalculation topology = system.getTopology();
        requireSnapshot(topology.getSnapshot());
        double[] initialVoltages = null;
        if (!system.isTreeMatrix() && !solverWorkspace.canContinue(system)) {
            if (cachedVoltages != null && cachedSolutionTopology != null
                    && cachedSolutionTopology.sharesStructure(topology)
                    && cachedVoltages.length == system.getSize()) {
                initialVoltages = cachedVoltages;
            } else {
                initialVoltages = createInitialVoltages(system);
            }
        }
        EquationSolution solution = EquationMath.solveStep(system, initialVoltages, steps, solverWorkspace);
        cachedSolutionTopology = topology;
        if (cachedVoltages == null || cachedVoltages.length != system.getSize()) {
            cachedVoltages = new double[system.getSize()];
        }
        if (solution != null) {
            solution.copyVoltages(cachedVoltages);
        } else {
            solverWorkspace.copyVoltages(cachedVoltages);
        }
        return solution;
    }

    public boolean containsNode(EnergyNode node) {
        for (int index = 0; index < nodes.size(); index++) {
            if (nodes.get(index) == node) {
                return true;
            }
        }
        return false;
    }

    protected boolean isIsolated() {
        return isolatedNode != null;
    }

    protected EnergyNode getIsolatedNode() {
        return isolatedNode;
    }

    /**
     * Only an empty grid can wrap a node that has no links; any other case returns silently.
     */
    protected void makeIsolated(EnergyNode node) {
        if (!links.isEmpty() || !nodes.isEmpty() || isolatedNode != null || node.getLinkCount() != 0) {
            return;
        }
        isolatedNode = node;
        addNode(node);
        node.setIsolatedGrid(this);
        touch();
    }

    /**
     * Undone only when the grid holds exactly this node and no links.
     */
    protected void clearIsolated(EnergyNode node) {
        if (isolatedNode != node || nodes.size() != 1 || nodes.get(0) != node || !links.isEmpty()) {
            return;
        }
        node.clearIsolatedGrid(this);
        isolatedNode = null;
        clearNodes();
        touch();
    }

    /**
     * A link that already reports a grid is skipped. Both endpoints are added, and addNode ignores
     * duplicates.
     */
    protected void addLink(EnergyLink link) {
        if (isolatedNode != null || link.getGrid() != null) {
            return;
        }
        links.add(link);
        link.setGrid(this);
        addNode(link.getNodeA());
        addNode(link.getNodeB());
        touch();
    }

    /**
     * Ignored if the link is not in this grid. After removal, an endpoint is dropped only if no
     * remaining link still uses it.
     */
    protected void removeLink(EnergyLink link) {
        if (link.getGrid() != this) {
            return;
        }
        int index = indexOfLink(link);
        if (index < 0) {
            return;
        }
        removeLinkAt(index);
        link.clearGrid(this);
        removeNodeIfUnused(link.getNodeA());
        removeNodeIfUnused(link.getNodeB());
        touch();
    }

    /**
     * Links are taken from the end of the source list, so each removal is cheap. The source's
     * nodes are cleared and it is touched, so its caches and jobs are dropped. This grid's node
     * lists are then rebuilt from the merged links.
     */
    protected void absorb(EnergyGrid source) {
        if (source == this) {
            return;
        }
        if (isolatedNode != null || source.isolatedNode != null) {
            return;
        }
        while (!source.links.isEmpty()) {
            EnergyLink link = source.links.remove(source.links.size() - 1);
            link.clearGrid(source);
            links.add(link);
            link.setGrid(this);
        }
        source.clearNodes();
        source.touch();
        rebuildNodes();
        touch();
    }

    /**
     * clearGrid runs on every current link before the replacements go through addLink, which skips
     * any link whose getGrid() is not null. The grid is touched here and again by each addLink.
     */
    protected void replaceLinks(List<EnergyLink> replacement) {
        if (isolatedNode != null) {
            return;
        }
        for (int index = 0; index < links.size(); index++) {
            links.get(index).clearGrid(this);
        }
        links.clear();
        clearNodes();
        touch();
        for (int index = 0; index < replacement.size(); index++) {
            addLink(replacement.get(index));
        }
    }

    /**
     * Snapshot indices map into this grid's nodes, and a node is used only if its id still matches
     * the snapshot and its voltage is finite and positive. Nodes sharing an equation row are
     * averaged; for example, 100 and 120 give 110. The method returns null if no node qualified.
     */
    protected double[] createInitialVoltages(EquationSystem system) {
        GridCalculation topology = system.getTopology();
        int size = system.getSize();
        double[] initial = new double[size];
        int[] counts = new int[size];
        boolean populated = false;
        GridData snapshot = topology.getSnapshot();
        for (int topologyIndex = 0; topologyIndex < topology.getNodeCount(); topologyIndex++) {
            int snapshotIndex = topology.getSnapshotNodeIndex(topologyIndex);
            if (snapshotIndex < 0 || snapshotIndex >= nodes.size()) {
                continue;
            }
            EnergyNode node = nodes.get(snapshotIndex);
            if (node.getId() != snapshot.getNodeId(snapshotIndex)) {
                continue;
            }
            double voltage = node.getVoltage();
            if (!Double.isFinite(voltage) || voltage <= 0.0D) {
                continue;
            }
            int row = system.getEquationNodeIndex(topologyIndex);
            initial[row] += voltage;
            counts[row]++;
            populated = true;
        }
        if (!populated) {
            return null;
        }
        for (int row = 0; row < size; row++) {
            if (counts[row] > 0) {
                initial[row] /= counts[row];
            }
        }
        // Rows still at 0 take the mean of their positive neighbours, for at most two passes.
        // Values filled earlier in a pass are seen by later rows of the same pass. Rows that no
        // pass reaches stay 0.
        for (int pass = 0; pass < 2; pass++) {
            boolean changed = false;
            for (int row = 0; row < size; row++) {
                if (initial[row] > 0.0D) {
                    continue;
                }
                double sum = 0.0D;
                int count = 0;
                // The entries of a row run from getRowStart to getRowEnd, and getColumnIndex gives
                // each entry's neighbour row; the diagonal entry is skipped.
                for (int entry = system.getRowStart(row); entry < system.getRowEnd(row); entry++) {
                    int neighbor = system.getColumnIndex(entry);
                    if (neighbor == row) {
                        continue;
                    }
                    double neighborVoltage = initial[neighbor];
                    if (neighborVoltage > 0.0D && Double.isFinite(neighborVoltage)) {
                        sum += neighborVoltage;
                        count++;
                    }
                }
                if (count > 0) {
                    initial[row] = sum / count;
                    changed = true;
                }
            }
            if (!changed) {
                break;
            }
        }
        return initial;
    }

    /**
     * The snapshot must have been captured from this grid.
     */
    protected void requireSnapshot(GridData snapshot) {
        if (snapshot == null || snapshot.getGridId() != id) {
            throw new IllegalArgumentException("energy grid snapshot belongs to another grid");
        }
    }

    /**
     * The linear scan keeps each node listed once, even when several links share it.
     */
    protected void addNode(EnergyNode node) {
        if (containsNode(node)) {
            return;
        }
        nodes.add(node);
        if (node.getType() == EnergyNodeType.SOURCE) {
            sourceNodes.add(node);
        } else if (node.getType() == EnergyNodeType.SINK) {
            sinkNodes.add(node);
        }
    }

    protected void removeNodeIfUnused(EnergyNode node) {
        for (int index = 0; index < links.size(); index++) {
            EnergyLink link = links.get(index);
            if (link.getNodeA() == node || link.getNodeB() == node) {
                return;
            }
        }
        removeNode(node);
    }

    protected void removeNode(EnergyNode node) {
        for (int index = 0; index < nodes.size(); index++) {
            if (nodes.get(index) != node) {
                continue;
            }
            // This swap-with-last removal does not keep node order, and snapshot node indices
            // depend on that order; every caller then runs touch().
            int last = nodes.size() - 1;
            nodes.set(index, nodes.get(last));
            nodes.remove(last);
            if (node.getType() == EnergyNodeType.SOURCE) {
                sourceNodes.remove(node);
            } else if (node.getType() == EnergyNodeType.SINK) {
                sinkNodes.remove(node);
            }
            return;
        }
    }

    protected void clearNodes() {
        nodes.clear();
        sourceNodes.clear();
        sinkNodes.clear();
    }

    protected void rebuildNodes() {
        clearNodes();
        for (int index = 0; index < links.size(); index++) {
            EnergyLink link = links.get(index);
            addNode(link.getNodeA());
            addNode(link.getNodeB());
        }
    }

    protected int indexOfLink(EnergyLink link) {
        for (int index = 0; index < links.size(); index++) {
            if (links.get(index) == link) {
                return index;
            }
        }
        return -1;
    }

    protected void removeLinkAt(int index) {
        int last = links.size() - 1;
        links.set(index, links.get(last));
        links.remove(last);
    }

    /**
     * Cancels async work and drops the applied result. Clearing captureLayout forces the next
     * prepareCalculation to capture a fresh layout, and the revision bump makes older snapshots
     * stale.
     */
    protected void touch() {
        cancelAsync();
        revision = revision == Long.MAX_VALUE ? 0L : revision + 1L;
        cachedTopology = null;
        cachedEquationSystem = null;
        cachedSolutionTopology = null;
        cachedVoltages = null;
        solverWorkspace.reset();
        captureLayout = null;
    }
}

/*
 * Captures an energy grid into flat arrays indexed by node and link position, in two parts. A
 * Layout holds the topology (node ids, types, conductor tiers and properties, inner losses, and
 * links resolved to node indices) and is reused while the grid id, revision, node count and link
 * count still match. Each capture then reads fresh endpoint amounts, tiers and source packets,
 * divides source amounts among the grids that have an active sink, and lists the node indices of
 * active sources and sinks. The capture throws IllegalStateException if the grid revision moved
 * while it was being read. Accessors translate a node index to an endpoint slot through
 * endpointSlots, where -1 marks a conductor.
 */
package sviluppatore.ic2.core.energy;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.Arrays;

/**
 * Grid topology plus one endpoint amount snapshot.
 *
 * <p>The layout part is reused while the grid topology revision stays
 * unchanged. Conductors are represented by fixed material losses and topology links,
 * so they are not needed as dynamic snapshot values.
 */
public class GridData {
    /**
     * Cached once so that the byte ordinals stored in nodeTypes decode without building a new
     * values() array on every call.
     */
    private static final EnergyNodeType[] NODE_TYPES = EnergyNodeType.values();

    protected long gridId;
    protected long topologyRevision;

    protected long[] nodeIds;
    protected byte[] nodeTypes;
    protected int[] nodeTiers;

    /**
     * Maps each node index to its slot in the endpoint arrays below, or to -1 for conductors.
     */
    protected int[] endpointSlots;
    /**
     * Per endpoint slot. For a source this can be a share of the owner's amount after the division
     * in capture, while endpointSourcePackets keeps the full, undivided amount.
     */
    protected double[] endpointAmounts;
    protected double[] endpointSourcePackets;
    protected int[] endpointTiers;

    protected double[] nodeInnerLosses;
    protected double[] conductorInsulationEnergyAbsorptions;
    protected double[] conductorMaximumTransfers;

    protected long[] linkIds;
    protected int[] linkNodeAIndices;
    protected int[] linkNodeBIndices;
    protected double[] linkLosses;

    /**
     * These hold node indices, not endpoint slots. Only endpoints whose final amount is above zero
     * are listed.
     */
    protected int[] activeSourceNodeIndices;
    protected int[] activeSinkNodeIndices;
    protected int maxSourceTier;
    /**
     * The largest undivided amount among sources with a positive amount; it is taken before any
     * source amount is divided among grids.
     */
    protected double maximumSourcePacketEnergy;

    /**
     * The layout arrays are assigned by reference, so every snapshot built from one Layout shares
     * them; only the endpoint arrays and active lists belong to this snapshot.
     */
    protected GridData(Layout layout, double[] endpointAmounts, double[] endpointSourcePackets, int[] endpointTiers,
            int[] activeSourceNodeIndices, int[] activeSinkNodeIndices, int maxSourceTier,
            double maximumSourcePacketEnergy) {
        this.gridId = layout.gridId;
        this.topologyRevision = layout.topologyRevision;
        this.nodeIds = layout.nodeIds;
        this.nodeTypes = layout.nodeTypes;
        this.nodeTiers = layout.nodeTiers;
        this.endpointSlots = layout.endpointSlots;
        this.endpointAmounts = endpointAmounts;
        this.endpointSourcePackets = endpointSourcePackets;
        this.endpointTiers = endpointTiers;
        this.nodeInnerLosses = layout.nodeInnerLosses;
        this.conductorInsulationEnergyAbsorptions = layout.conductorInsulationEnergyAbsorptions;
        this.conductorMaximumTransfers = layout.conductorMaximumTransfers;
        this.linkIds = layout.linkIds;
        this.linkNodeAIndices = layout.linkNodeAIndices;
        this.linkNodeBIndices = layout.linkNodeBIndices;
        this.linkLosses = layout.linkLosses;
        this.activeSourceNodeIndices = activeSourceNodeIndices;
        this.activeSinkNodeIndices = activeSinkNodeIndices;
        this.maxSourceTier = maxSourceTier;
        this.maximumSourcePacketEnergy = maximumSourcePacketEnergy;
    }

    public long getGridId() {
        return gridId;
    }

    public long getTopologyRevision() {
        return topologyRevision;
    }

    public int getNodeCount() {
        return nodeIds.length;
    }

    public long getNodeId(int index) {
        return nodeIds[index];
    }

    public EnergyNodeType getNodeType(int index) {
        return NODE_TYPES[nodeTypes[index]];
    }

    public int getNodeTier(int index) {
        // Endpoint tiers come from the snapshot and can include the sink tier replaced in capture;
        // conductor tiers come from the layout.
        int slot = endpointSlots[index];
        return slot >= 0 ? endpointTiers[slot] : nodeTiers[index];
    }

    /**
     * Returns the snapshot amount for endpoints and zero for conductors.
     */
    public double getNodeAmount(int index) {
        int slot = endpointSlots[index];
        return slot >= 0 ? endpointAmounts[slot] : 0.0D;
    }

    public double getSourcePacket(int index) {
        // endpointSourcePackets already holds 0 for non-source slots; the type check also returns
        // 0 for any node that is not a SOURCE.
        int slot = endpointSlots[index];
        return slot >= 0 && getNodeType(index) == EnergyNodeType.SOURCE ? endpointSourcePackets[slot] : 0.0D;
    }

    public double getNodeInnerLoss(int index) {
        return nodeInnerLosses[index];
    }

    /**
     * For a conductor the conduction loss is its inner loss. Through isConductor, an out-of-range
     * index returns 0 here instead of throwing, unlike getNodeInnerLoss.
     */
    public double getConductorConductionLoss(int index) {
        return isConductor(index) ? nodeInnerLosses[index] : 0.0D;
    }

    public double getConductorInsulationEnergyAbsorption(int index) {
        return isConductor(index) ? conductorInsulationEnergyAbsorptions[index] : 0.0D;
    }

    public double getConductorMaximumTransfer(int index) {
        return isConductor(index) ? conductorMaximumTransfers[index] : 0.0D;
    }

    public int getLinkCount() {
        return linkIds.length;
    }

    public long getLinkId(int index) {
        return linkIds[index];
    }

    public int getLinkNodeAIndex(int index) {
        return linkNodeAIndices[index];
    }

    public int getLinkNodeBIndex(int index) {
        return linkNodeBIndices[index];
    }

    public double getLinkLoss(int index) {
        return linkLosses[index];
    }

    public int getActiveSourceCount() {
        return activeSourceNodeIndices.length;
    }

    public int getActiveSourceNodeIndex(int index) {
        return activeSourceNodeIndices[index];
    }

    public int getActiveSinkCount() {
        return activeSinkNodeIndices.length;
    }

    public int getActiveSinkNodeIndex(int index) {
        return activeSinkNodeIndices[index];
    }

    public int getMaxSourceTier() {
        return maxSourceTier;
    }

    public double getMaximumSourcePacketEnergy() {
        return maximumSourcePacketEnergy;
    }

    public boolean hasActiveSourceAndSink() {
        return activeSourceNodeIndices.length != 0 && activeSinkNodeIndices.length != 0;
    }

    public boolean isTreeTopology() {
        // Compares counts only; for example, 4 nodes and 3 links gives true. An empty grid gives
        // false.
        return nodeIds.length > 0 && linkIds.length == nodeIds.length - 1;
    }

    public GridCalculation buildTopology() {
        return GridCalculation.build(this);
    }

    protected static GridData capture(EnergyGrid grid, Layout layout) {
        // A layout captured at another revision, or for another grid, is rebuilt; otherwise its
        // arrays are reused unchanged.
        if (!layout.matches(grid)) {
            layout = Layout.capture(grid);
        }

        int endpointCount = layout.endpointNodes.length;
        double[] endpointAmounts = new double[endpointCount];
        double[] endpointSourcePackets = new double[endpointCount];
        int[] endpointTiers = new int[endpointCount];
        int activeSourceCount = 0;
        int activeSinkCount = 0;
        int maxSourceTier = 0;
        double maximumSourcePacketEnergy = 0.0D;

        for (int slot = 0; slot < endpointCount; ++slot) {
            EnergyNode node = layout.endpointNodes[slot];
            int nodeIndex = layout.endpointNodeIndices[slot];
            // A slot whose node id no longer matches the layout is skipped and keeps amount 0 and
            // tier 0, so it never becomes active.
            if (node.getId() != layout.nodeIds[nodeIndex]) {
                continue;
            }

            EnergyNodeType type = node.getType();
            EnergyEndpoint owner = node.getOwner();
            double amount = owner.getEnergyNodeAmount(type);
            // For a source owned by a ForgeEnergyNode, the tier is derived from the current
            // amount; every other endpoint uses the node's own tier. Both paths are normalized.
            int tier = type == EnergyNodeType.SOURCE && owner instanceof ForgeEnergyNode endpoint
                    ? EnergyTier.normalizeNetworkTier(type, endpoint.getSourceTier(amount))
                    : EnergyTier.normalizeNetworkTier(type, node.getTier());

            endpointAmounts[slot] = amount;
            endpointSourcePackets[slot] = type == EnergyNodeType.SOURCE ? amount : 0.0D;
            endpointTiers[slot] = tier;
            // Only endpoints with a positive amount count as active. maxSourceTier and
            // maximumSourcePacketEnergy are taken here from undivided amounts.
            if (amount > 0.0D) {
                if (type == EnergyNodeType.SOURCE) {
                    ++activeSourceCount;
                    maximumSourcePacketEnergy = Math.max(maximumSourcePacketEnergy, amount);
                    if (tier > maxSourceTier) {
                        maxSourceTier = tier;
                    }
                } else if (type == EnergyNodeType.SINK) {
                    ++activeSinkCount;
                }
            }
        }

        // Source amounts are divided only when at least one sink is active. A source on one grid
        // keeps its full amount without querying grids. Otherwise it is divided by the number of
        // its grids that have an active sink: 120 over 3 grids, of which 2 have an active sink,
        // gives 60. With none it drops to 0 and is left out of the active list.
        if (activeSinkCount > 0) {
            for (int slot = 0; slot < endpointCount; ++slot) {
                int nodeIndex = layout.endpointNodeIndices[slot];
                if (layout.nodeTypes[nodeIndex] != (byte) EnergyNodeType.SOURCE.ordinal() || endpointAmounts[slot] <= 0.0D) {
                    continue;
                }

                EnergyNode source = layout.endpointNodes[slot];
                int shareCount = source.getGridCount() == 1 ? 1 : countActiveSinkGrids(source);
                if (shareCount <= 0) {
                    endpointAmounts[slot] = 0.0D;
                } else {
                    endpointAmounts[slot] /= shareCount;
                }
            }
        }

        // Sized from the first pass. A source whose amount was divided down to zero is skipped
        // here, so the arrays can end up shorter and are trimmed below.
        int[] activeSources = new int[activeSourceCount];
        int[] activeSinks = new int[activeSinkCount];
        int sourceOffset = 0;
        int sinkOffset = 0;
        for (int slot = 0; slot < endpointCount; ++slot) {
            if (endpointAmounts[slot] <= 0.0D) {
                continue;
            }

            int nodeIndex = layout.endpointNodeIndices[slot];
            EnergyNodeType type = NODE_TYPES[layout.nodeTypes[nodeIndex]];
            if (type == EnergyNodeType.SOURCE) {
                activeSources[sourceOffset++] = nodeIndex;
            } else if (type == EnergyNodeType.SINK) {
                activeSinks[sinkOffset++] = nodeIndex;
                // A sink tier of Integer.MAX_VALUE is replaced by the highest active source tier;
                // for example, with sources at tiers 1 and 3, such a sink gets tier 3.
                if (endpointTiers[slot] == Integer.MAX_VALUE) {
                    endpointTiers[slot] = maxSourceTier;
                }
            }
        }

        if (sourceOffset != activeSourceCount) {
            activeSources = Arrays.copyOf(activeSources, sourceOffset);
        }
        if (sinkOffset != activeSinkCount) {
            activeSinks = Arrays.copyOf(activeSinks, sinkOffset);
        }

        // Checked after all endpoint reads, so a reused layout whose revision matched earlier is
        // still rejected if the grid changed while amounts were being read.
        requireRevision(grid, layout.topologyRevision);
        return new GridData(layout, endpointAmounts, endpointSourcePackets, endpointTiers, activeSources, activeSinks,
                maxSourceTier, maximumSourcePacketEnergy);
    }

    protected boolean isConductor(int index) {
        // An out-of-range index counts as not a conductor, so the conductor getters return 0 for
        // it.
        return index >= 0 && index < nodeTypes.length && nodeTypes[index] == (byte) EnergyNodeType.CONDUCTOR.ordinal();
    }

    /**
     * Counts how many of the source's grids currently have an active sink. Capture calls it only
     * for sources on more than one grid.
     */
    protected static int countActiveSinkGrids(EnergyNode source) {
        int count = 0;
        for (int i = 0; i < source.getGridCount(); ++i) {
            if (source.getGrid(i).hasActiveSink()) {
                ++count;
            }
        }
        return count;
    }

    /**
     * A capture is only consistent if the grid did not change while it was read.
     */
    protected static void requireRevision(EnergyGrid grid, long revision) {
        if (grid.getRevision() != revision) {
            throw new IllegalStateException("energy grid changed while its snapshot was captured");
        }
    }

    /**
     * The topology-only part of a snapshot. It keeps the endpoint node objects so that each
     * capture can read fresh amounts from them.
     */
    protected static class Layout {
        protected long gridId;
        protected long topologyRevision;
        protected long[] nodeIds;
        protected byte[] nodeTypes;
        protected int[] nodeTiers;
        protected int[] endpointSlots;
        protected EnergyNode[] endpointNodes;
        protected int[] endpointNodeIndices;
        protected double[] nodeInnerLosses;
        protected double[] conductorInsulationEnergyAbsorptions;
        protected double[] conductorMaximumTransfers;

        protected long[] linkIds;
        protected int[] linkNodeAIndices;
        protected int[] linkNodeBIndices;
        protected double[] linkLosses;

        protected Layout(long gridId, long topologyRevision, long[] nodeIds, byte[] nodeTypes, int[] nodeTiers,
                int[] endpointSlots, EnergyNode[] endpointNodes, int[] endpointNodeIndices, double[] nodeInnerLosses,
                double[] conductorInsulationEnergyAbsorptions, double[] conductorMaximumTransfers, long[] linkIds,
                int[] linkNodeAIndices, int[] linkNodeBIndices, double[] linkLosses) {
            this.gridId = gridId;
            this.topologyRevision = topologyRevision;
            this.nodeIds = nodeIds;
            this.nodeTypes = nodeTypes;
            this.nodeTiers = nodeTiers;
            this.endpointSlots = endpointSlots;
            this.endpointNodes = endpointNodes;
            this.endpointNodeIndices = endpointNodeIndices;
            this.nodeInnerLosses = nodeInnerLosses;
            this.conductorInsulationEnergyAbsorptions = conductorInsulationEnergyAbsorptions;
            this.conductorMaximumTransfers = conductorMaximumTransfers;
            this.linkIds = linkIds;
            this.linkNodeAIndices = linkNodeAIndices;
            this.linkNodeBIndices = linkNodeBIndices;
            this.linkLosses = linkLosses;
        }

        protected boolean matches(EnergyGrid grid) {
            // Only the id, revision and counts are compared. Equal counts at the same revision are
            // taken to mean the same nodes and links.
            return grid.getId() == gridId
                    && grid.getRevision() == topologyRevision
                    && grid.getNodeCount() == nodeIds.length
                    && grid.getLinkCount() == linkIds.length;
        }

        protected static Layout capture(EnergyGrid grid) {
            // The revision is read before any nodes, so the later checks reject a layout built
            // from nodes and links read across a change.
            long revision = grid.getRevision();
            int nodeCount = grid.getNodeCount();
            int linkCount = grid.getLinkCount();
            EnergyNode[] nodes = new EnergyNode[nodeCount];
            EnergyLink[] links = new EnergyLink[linkCount];
            int endpointCount = 0;

            for (int i = 0; i < nodeCount; ++i) {
                EnergyNode node = grid.getNode(i);
                nodes[i] = node;
                if (node.getType() != EnergyNodeType.CONDUCTOR) {
                    ++endpointCount;
                }
            }
            for (int i = 0; i < linkCount; ++i) {
                links[i] = grid.getLink(i);
            }
            // Verifies that the node list, link list and endpoint count all come from one revision
            // before the arrays are sized from them.
            requireRevision(grid, revision);

            long[] nodeIds = new long[nodeCount];
            byte[] nodeTypes = new byte[nodeCount];
            int[] nodeTiers = new int[nodeCount];
            int[] endpointSlots = new int[nodeCount];
            // -1 marks conductors; endpoint nodes overwrite their entry with a slot number in the
            // loop below.
            Arrays.fill(endpointSlots, -1);
            EnergyNode[] endpointNodes = new EnergyNode[endpointCount];
            int[] endpointNodeIndices = new int[endpointCount];
            double[] nodeInnerLosses = new double[nodeCount];
            double[] conductorInsulationEnergyAbsorptions = new double[nodeCount];
            double[] conductorMaximumTransfers = new double[nodeCount];
            Long2IntOpenHashMap nodeIndices = new Long2IntOpenHashMap(nodeCount);
            // Makes a lookup of an id that is not among the captured nodes return -1 instead of 0.
            nodeIndices.defaultReturnValue(-1);

            int endpointOffset = 0;
            for (int i = 0; i < nodeCount; ++i) {
                EnergyNode node = nodes[i];
                EnergyNodeType type = node.getType();
                long nodeId = node.getId();
                nodeIndices.put(nodeId, i);
                nodeIds[i] = nodeId;
                nodeTypes[i] = (byte) type.ordinal();
                nodeInnerLosses[i] = node.getInnerLoss();

                if (type == EnergyNodeType.CONDUCTOR) {
                    // Only conductors get a layout tier. nodeTiers stays 0 for endpoints, whose
                    // tier is read from the snapshot instead.
                    nodeTiers[i] = EnergyTier.normalizeNetworkTier(type, node.getTier());
                    ConductorProps properties = node.getConductorProperties();
                    conductorInsulationEnergyAbsorptions[i] = properties.getInsulationEnergyAbsorption();
                    conductorMaximumTransfers[i] = properties.getMaximumTransfer();
                } else {
                    endpointSlots[i] = endpointOffset;
                    endpointNodes[endpointOffset] = node;
                    endpointNodeIndices[endpointOffset] = i;
                    ++endpointOffset;
                }
            }
            // The endpoint count came from an earlier getType pass; the arrays are trimmed if this
            // second pass placed fewer endpoints.
            if (endpointOffset != endpointCount) {
                endpointNodes = Arrays.copyOf(endpointNodes, endpointOffset);
                endpointNodeIndices = Arrays.copyOf(endpointNodeIndices, endpointOffset);
            }

            long[] linkIds = new long[linkCount];
            int[] linkNodeAIndices = new int[linkCount];
            int[] linkNodeBIndices = new int[linkCount];
            double[] linkLosses = new double[linkCount];
            for (int i = 0; i < linkCount; ++i) {
                EnergyLink link = links[i];
                int nodeAIndex = nodeIndices.get(link.getNodeA().getId());
                int nodeBIndex = nodeIndices.get(link.getNodeB().getId());
                // A link end whose node id is not among the captured nodes is attached to node
                // index 0.
                if (nodeAIndex < 0) {
                    nodeAIndex = 0;
                }
                if (nodeBIndex < 0) {
                    nodeBIndex = 0;
                }
                linkIds[i] = link.getId();
                linkNodeAIndices[i] = nodeAIndex;
                linkNodeBIndices[i] = nodeBIndex;
                linkLosses[i] = link.getLoss();
            }
            // A second check covers the property and link reads made after the first check.
            requireRevision(grid, revision);
            return new Layout(grid.getId(), revision, nodeIds, nodeTypes, nodeTiers, endpointSlots, endpointNodes,
                    endpointNodeIndices, nodeInnerLosses, conductorInsulationEnergyAbsorptions,
                    conductorMaximumTransfers, linkIds, linkNodeAIndices, linkNodeBIndices, linkLosses);
        }
    }
}

/*
 * Carries out a planned TransferResult on a live EnergyGrid. It checks that the snapshot still
 * matches the grid and resolves every source and sink node. It then reserves energy from the
 * sources and delivers to the sinks. Energy the sinks send back is handed to the sources as
 * negative changes. Per-node results are stored in arrays indexed by snapshot node, and any
 * mismatch makes apply return null.
 */
package sviluppatore.ic2.core.energy;

public class ApplyResult {
    protected TransferResult transfer;
    protected double[] sourceNetConsumptions;
    protected double[] sinkAcceptedAmounts;
    protected double[] sinkReturnedAmounts;
    protected double totalSinkAccepted;
    protected double totalReturned;

    protected ApplyResult(TransferResult transfer, double[] sourceNetConsumptions, double[] sinkAcceptedAmounts, double[] sinkReturnedAmounts, double totalSinkAccepted, double totalReturned) {
        this.transfer = transfer;
        this.sourceNetConsumptions = sourceNetConsumptions;
        this.sinkAcceptedAmounts = sinkAcceptedAmounts;
        this.sinkReturnedAmounts = sinkReturnedAmounts;
        this.totalSinkAccepted = totalSinkAccepted;
        this.totalReturned = totalReturned;
    }

    public TransferResult getTransfer() {
        return this.transfer;
    }

    public GridData getSnapshot() {
        return this.transfer.getSnapshot();
    }

    /**
     * The three per-node arrays have one entry per snapshot node. Entries for nodes of the other
     * role stay 0.
     */
    public double getSourceNetConsumption(int snapshotNodeIndex) {
        return this.sourceNetConsumptions[snapshotNodeIndex];
    }

    public double getSinkAcceptedAmount(int snapshotNodeIndex) {
        return this.sinkAcceptedAmounts[snapshotNodeIndex];
    }

    public double getSinkReturnedAmount(int snapshotNodeIndex) {
        return this.sinkReturnedAmounts[snapshotNodeIndex];
    }

    public double getTotalSinkAccepted() {
        return this.totalSinkAccepted;
    }

    public double getTotalReturned() {
        return this.totalReturned;
    }

    /**
     * Returns null if the grid revision differs before or after the work, if there is no active
     * source or sink, if a node id or type no longer matches, or if a source cannot cover its
     * offer or reserve it exactly.
     */
    protected static ApplyResult apply(EnergyGrid grid, TransferResult transfer) {
        GridData snapshot = transfer.getSnapshot();
        if (grid.getRevision() != snapshot.getTopologyRevision()) {
            return null;
        }
        int sourceCount = snapshot.getActiveSourceCount();
        int sinkCount = snapshot.getActiveSinkCount();
        if (sourceCount == 0 || sinkCount == 0) {
            return null;
        }
        EnergyNode[] sourceNodes = new EnergyNode[sourceCount];
        int[] sourceSnapshotIndices = new int[sourceCount];
        double[] sourceOffers = new double[sourceCount];
        double[] sourceChanges = new double[sourceCount];
        EnergyNode[] sinkNodes = new EnergyNode[sinkCount];
        int[] sinkSnapshotIndices = new int[sinkCount];
        for (int i = 0; i < sourceCount; ++i) {
            int snapshotNode = snapshot.getActiveSourceNodeIndex(i);
            EnergyNode node = ApplyResult.requireNode(grid, snapshotNode, snapshot.getNodeId(snapshotNode), EnergyNodeType.SOURCE);
            if (node == null) {
                return null;
            }
            double offer = snapshot.getNodeAmount(snapshotNode);
            double available = node.getOwner().getEnergyNodeAmount(EnergyNodeType.SOURCE);
            if (!Double.isFinite(available) || available < 0.0) {
                return null;
            }
            // The tolerance is 64 ulps of the larger value and absorbs rounding. For an offer of
            // 100.0 the ulp is 2^-46, which gives a tolerance of about 9.1e-13.
            double tolerance = Math.ulp(Math.max(available, offer)) * 64.0;
            if (available + tolerance < offer) {
                return null;
            }
            double planned = transfer.getSourceConsumption(snapshotNode);
            if (!Double.isFinite(planned) || planned < 0.0) {
                return null;
            }
            // The part of the offer the plan does not use becomes a negative change that is given
            // back later. With offer 100 and planned 70, the change is -30. Positive changes are
            // clamped to 0.
            double change = TransferResult.normalizeChangeAmount(planned - offer);
            if (change > 0.0) {
                change = 0.0;
            }
            double reservation = offer;
            // ForgeEnergyNode owners reserve only the planned amount, floored to whole units, and
            // get no later change. With offer 100 and planned 70.6, the reservation is 70.
            if (node.getOwner() instanceof ForgeEnergyNode) {
                reservation = Math.floor(Math.max(0.0, Math.min(offer, planned)));
                change = 0.0;
            }
            sourceNodes[i] = node;
            sourceSnapshotIndices[i] = snapshotNode;
            sourceOffers[i] = reservation;
            sourceChanges[i] = change;
        }
        for (int i = 0; i < sinkCount; ++i) {
            int snapshotNode = snapshot.getActiveSinkNodeIndex(i);
            sinkNodes[i] = ApplyResult.requireNode(grid, snapshotNode, snapshot.getNodeId(snapshotNode), EnergyNodeType.SINK);
            if (sinkNodes[i] == null) {
                return null;
            }
            sinkSnapshotIndices[i] = snapshotNode;
        }
        // 第一阶段：预留源端能量
        double[] sourceReservations = new double[sourceCount];
        for (int i = 0; i < sourceCount; ++i) {
            double requested = sourceOffers[i];
            double reserved = sourceNodes[i].getOwner().applyEnergyNetSourceChange(requested);
            double tolerance = Math.ulp(Math.max(Math.abs(requested), Math.abs(reserved))) * 64.0;
            // The reservation is recorded before validation, so a rollback for this index also
            // returns what this owner just took.
            if (Double.isFinite(reserved) && reserved > 0.0) {
                sourceReservations[i] = reserved;
            }
            // A reservation must equal the request within tolerance in both directions. Otherwise
            // all reservations up to and including this index are returned.
            if (!Double.isFinite(reserved) || reserved < 0.0 || reserved > requested + tolerance) {
                ApplyResult.rollbackSourceReservations(sourceNodes, sourceReservations, i);
                return null;
            }
            if (reserved + tolerance < requested) {
                ApplyResult.rollbackSourceReservations(sourceNodes, sourceReservations, i);
                return null;
            }
        }
        double[] sinkAcceptedAmounts = new double[snapshot.getNodeCount()];
        double[] sinkReturnedAmounts = new double[snapshot.getNodeCount()];
        double totalAccepted = 0.0;
        double totalReturned = 0.0;
        // In the linear model each sink gets its own solved voltage. Otherwise every sink sees the
        // snapshot's largest source packet energy.
        boolean linearTransferModel = transfer.getFlow().getSolution().getSystem().isLinearTransferModel();
        double sourcePacketEnergy = snapshot.getMaximumSourcePacketEnergy();
        for (int i = 0; i < sinkCount; ++i) {
            int snapshotNode = sinkSnapshotIndices[i];
            EnergyEndpoint owner = sinkNodes[i].getOwner();
            double delivery = transfer.getSinkDelivery(snapshotNode);
            double voltage = linearTransferModel ? transfer.getSinkVoltage(snapshotNode) : sourcePacketEnergy;
            double returned;
            double accepted;
            // On overvoltage the owner's handler runs, and the whole delivery counts as accepted
            // with nothing returned.
            if (delivery > 0.0 && owner.isEnergyNetInputOvervoltage(voltage)) {
                owner.onEnergyNetInputOvervoltage(voltage);
                returned = 0.0;
                accepted = delivery;
            } else {
                returned = owner.applyEnergyNetInput(delivery, voltage);
                accepted = delivery - returned;
            }
            // A non-finite or negative acceptance is treated as the full delivery being returned.
            if (!Double.isFinite(accepted) || accepted < 0.0) {
                accepted = 0.0;
                returned = delivery;
            }
            sinkAcceptedAmounts[snapshotNode] = accepted;
            sinkReturnedAmounts[snapshotNode] = returned;
            totalAccepted = ApplyResult.addFiniteNonNegative(totalAccepted, accepted, "energy sink accepted total overflow");
            totalReturned = ApplyResult.addFiniteNonNegative(totalReturned, returned, "energy sink returned total overflow");
            if (returned > 0.0) {
                // Returned energy is split evenly over all sources, whichever of them supplied the
                // sink. For example, 30 returned with 3 sources lowers each change by 10.
                double share = returned / (double)sourceCount;
                if (!Double.isFinite(share) || share < 0.0) continue;
                for (int source = 0; source < sourceCount; ++source) {
                    sourceChanges[source] = TransferResult.normalizeChangeAmount(sourceChanges[source] - share);
                }
            }
        }
        // No source gets back more than it reserved. What a source cannot take back goes to the
        // sources that still have reserved energy left.
        double excess = 0.0;
        for (int i = 0; i < sourceCount; ++i) {
            if (sourceChanges[i] < -sourceReservations[i]) {
                excess += -sourceReservations[i] - sourceChanges[i];
                sourceChanges[i] = -sourceReservations[i];
            }
        }
        // With reservations 50 and 50 and changes -70 and -10, the first is capped at -50, leaving
        // excess 20. The second source has room 40, so it takes 20 and ends at -30.
        for (int i = 0; i < sourceCount && excess > 0.0; ++i) {
            double room = Math.min(excess, sourceReservations[i] + sourceChanges[i]);
            if (room > 0.0) {
                sourceChanges[i] -= room;
                excess -= room;
            }
        }
        double[] sourceNetConsumptions = new double[snapshot.getNodeCount()];
        for (int i = 0; i < sourceCount; ++i) {
            double change = sourceChanges[i];
            if (!Double.isFinite(change)) {
                change = 0.0;
            }
            if (change > 0.0) {
                change = 0.0;
            }
            // The second applyEnergyNetSourceChange call hands the negative change back. A finite
            // non-positive result from the owner replaces the requested change.
            double appliedChange = sourceNodes[i].getOwner().applyEnergyNetSourceChange(change);
            if (Double.isFinite(appliedChange) && appliedChange <= 0.0) {
                change = appliedChange;
            }
            // Net consumption is the reservation plus the non-positive change, floored at 0. For
            // example, 50 + (-30) gives 20.
            double netConsumption = sourceOffers[i] + change;
            if (!Double.isFinite(netConsumption) || netConsumption < 0.0) {
                netConsumption = 0.0;
            }
            sourceNetConsumptions[sourceSnapshotIndices[i]] = netConsumption;
        }
        // The revision is checked again because the owner callbacks above ran after the first
        // check.
        if (grid.getRevision() != snapshot.getTopologyRevision()) {
            return null;
        }
        return new ApplyResult(transfer, sourceNetConsumptions, sinkAcceptedAmounts, sinkReturnedAmounts, totalAccepted, totalReturned);
    }

    /**
     * Walks from lastIndex down to 0 and gives back each positive reservation as a negative source
     * change.
     */
    protected static void rollbackSourceReservations(EnergyNode[] sourceNodes, double[] reservations, int lastIndex) {
        for (int i = lastIndex; i >= 0; --i) {
            double reserved = reservations[i];
            if (reserved <= 0.0) continue;
            sourceNodes[i].getOwner().applyEnergyNetSourceChange(-reserved);
        }
    }

    /**
     * The node at the snapshot index must still have the snapshot's id and the wanted type.
     * Otherwise the grid has changed and null is returned.
     */
    protected static EnergyNode requireNode(EnergyGrid grid, int nodeIndex, long nodeId, EnergyNodeType type) {
        if (nodeIndex < 0 || nodeIndex >= grid.getNodeCount()) {
            return null;
        }
        EnergyNode node = grid.getNode(nodeIndex);
        if (node.getId() != nodeId || node.getType() != type) {
            return null;
        }
        return node;
    }

    /**
     * For example, left 5 with right Infinity keeps 5, so one bad sink cannot spoil the totals.
     */
    protected static double addFiniteNonNegative(double left, double right, String message) {
        double value = left + right;
        if (!Double.isFinite(value) || value < 0.0) {
            // 不抛出异常，直接丢弃非有限或负值
            return left;
        }
        return value;
    }
}

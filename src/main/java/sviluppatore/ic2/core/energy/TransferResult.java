/*
 * Turns a solved flow into per-node energy amounts for one grid: how much each active source gives
 * up, how much each active sink gets, and the voltage reported to each sink. calculate reads the
 * flow, its equation system and the snapshot, chooses the linear transfer model or the plain
 * model, and stores results in arrays indexed by snapshot node. Amounts within 0.001 of a whole
 * number are snapped to it, and linear source consumption is clamped to what the source offered.
 * apply then passes this result and a grid to ApplyResult.
 */
package sviluppatore.ic2.core.energy;

/**
 * Result of calculating transfer values from a {@link FlowResult}.
 */
public class TransferResult {
    /**
     * Distance under which an amount or voltage is rounded to the nearest integer.
     */
    private static final double INTEGER_SNAP_DISTANCE = 0.001D;
    private static final double BOUND_RELATIVE_TOLERANCE = 1.0E-8D;

    protected FlowResult flow;
    /**
     * Each array has one slot per snapshot node; slots of nodes that are not active sources or
     * sinks stay 0.
     */
    protected double[] sourceConsumptions;
    protected double[] sinkDeliveries;
    protected double[] sinkVoltages;

    protected TransferResult(FlowResult flow, double[] sourceConsumptions, double[] sinkDeliveries, double[] sinkVoltages) {
        this.flow = flow;
        this.sourceConsumptions = sourceConsumptions;
        this.sinkDeliveries = sinkDeliveries;
        this.sinkVoltages = sinkVoltages;
    }

    public FlowResult getFlow() {
        return this.flow;
    }

    /**
     * Get the data snapshot from the {@link FlowResult}.
     */
    public GridData getSnapshot() {
        return this.flow.getSnapshot();
    }

    /**
     * Get the count of nodes in {@link #getSnapshot()}.
     */
    public int getSnapshotNodeCount() {
        // Equals the snapshot's node count because calculate sizes every array by it.
        return this.sourceConsumptions.length;
    }

    /**
     * Get the enegy amount consumed by the selected source node.
     * @param snapshotNodeIndex The node index
     * @return The energy amount (EU) consumed
     */
    public double getSourceConsumption(int snapshotNodeIndex) {
        return this.sourceConsumptions[snapshotNodeIndex];
    }

    /**
     * Get the energy amount delivered by the selected sink node.
     * @param snapshotNodeIndex The node index
     * @return The energy amount (EU) delivered
     */
    public double getSinkDelivery(int snapshotNodeIndex) {
        return this.sinkDeliveries[snapshotNodeIndex];
    }

    /**
     * Get the sink voltage for the selected sink node.
     * @param snapshotNodeIndex The node index
     * @return The voltage (EU)
     */
    public double getSinkVoltage(int snapshotNodeIndex) {
        return this.sinkVoltages[snapshotNodeIndex];
    }

    public ApplyResult apply(EnergyGrid grid) {
        return ApplyResult.apply(grid, this);
    }

    /**
     * Can throw IllegalArgumentException from the finiteness checks in the linear source path and
     * when a sink voltage is not finite.
     */
    protected static TransferResult calculate(FlowResult flow) {
        EquationSystem system = flow.getSolution().getSystem();
        GridCalculation topology = system.getTopology();
        GridData snapshot = topology.getSnapshot();
        int nodeCount = snapshot.getNodeCount();

        double[] sourceConsumptions = new double[nodeCount];
        double[] sinkDeliveries = new double[nodeCount];
        double[] sinkVoltages = new double[nodeCount];

        for (int i = 0; i < snapshot.getActiveSourceCount(); i++) {
            int snapshotNode = snapshot.getActiveSourceNodeIndex(i);
            requireCalculationNode(topology, snapshotNode);

            double offered = snapshot.getNodeAmount(snapshotNode);
            double consumption;
            if (system.isLinearTransferModel()) {
                consumption = calculateLinearSourceConsumption(snapshot, flow, snapshotNode, offered);
            } else {
                // Outside the linear model a source gives up its outgoing current when conductors
                // limit the transfer, otherwise its whole offered amount.
                consumption = flow.isConductorTransferLimited() ? flow.getSnapshotNodeCurrentOut(snapshotNode) : offered;
            }

            // Non-finite or negative consumption is stored as 0.
            sourceConsumptions[snapshotNode] = requireFiniteNonNegative(consumption, "energy source consumption is invalid");
        }

        for (int i = 0; i < snapshot.getActiveSinkCount(); i++) {
            int snapshotNode = snapshot.getActiveSinkNodeIndex(i);
            requireCalculationNode(topology, snapshotNode);

            double voltage = flow.getSnapshotNodeVoltage(snapshotNode);
            requireFiniteNonNegative(voltage, "energy sink voltage is invalid");

            double rawDelivery;
            if (system.isLinearTransferModel()) {
                // Linear model: delivery is voltage squared over the tier voltage; e.g. tier
                // voltage 32 and node voltage 32 give current 1 and delivery 32.
                double tierVoltage = requireTierVoltage(snapshot.getNodeTier(snapshotNode));
                double current = voltage / tierVoltage;
                rawDelivery = voltage * current;
            } else {
                // Otherwise the incoming current is the delivery when conductors limit transfer,
                // else the node voltage itself.
                rawDelivery = flow.isConductorTransferLimited() ? flow.getSnapshotNodeCurrentIn(snapshotNode) : voltage;
            }
            rawDelivery = requireFiniteNonNegative(rawDelivery, "energy sink delivery is invalid");

            // Delivery is snapped first so normalizeChangeVoltage compares the voltage against the
            // final delivered amount.
            double delivery = normalizeChangeAmount(rawDelivery);
            sinkDeliveries[snapshotNode] = delivery;
            sinkVoltages[snapshotNode] = normalizeChangeVoltage(delivery, voltage);
        }

        return new TransferResult(flow, sourceConsumptions, sinkDeliveries, sinkVoltages);
    }

    /**
     * Treats the source as a tier-scaled source with internal conductance, so power out is voltage
     * times (4a - voltage*4a/T) with a = offered/T; e.g. offered 32 and T 32 give 32 at voltage 16
     * and 24 at voltage 8 or 24. The result is clamped to 0..offered, and consumption is the offer
     * plus a non-positive snapped shortfall, so a shortfall of 8 yields 24.
     */
    protected static double calculateLinearSourceConsumption(GridData snapshot, FlowResult flow, int snapshotNode, double offered) {
        double tierVoltage = requireTierVoltage(snapshot.getNodeTier(snapshotNode));
        double voltage = flow.getSnapshotNodeVoltage(snapshotNode);
        requireFiniteNonNegative(voltage, "energy source voltage is invalid");

        double normalizedAmount = offered / tierVoltage;
        double sourceValue = normalizedAmount * 4.0D;
        requireFinite(sourceValue, "energy source vector value is invalid");

        double conductance = sourceValue / tierVoltage;
        // fma computes sourceValue minus voltage times conductance with a single rounding.
        double current = Math.fma(-voltage, conductance, sourceValue);
        requireFinite(current, "energy source current is invalid");

        double actual = voltage * current;
        requireFinite(actual, "energy source transfer is invalid");

        actual = requireWithinBounds(actual, offered);
        double correction = normalizeChangeAmount(actual - offered);
        // Consumption may only fall short of the offer, never exceed it.
        if (correction > 0.0D) {
            correction = 0.0D;
        }

        double consumption = offered + correction;
        return requireWithinBounds(consumption, offered);
    }

    /**
     * Looks up the calculation node index for a snapshot node and turns a negative index into 0.
     */
    protected static int requireCalculationNode(GridCalculation topology, int snapshotNode) {
        int calculationNode = topology.getCalculationNodeIndex(snapshotNode);
        return Math.max(0, calculationNode);
    }

    protected static double requireTierVoltage(int tier) {
        double voltage = EnergyTier.getPowerFromTier(tier);
        // Falls back to 1.0 when the tier gives a non-positive or non-finite voltage, so divisions
        // by it stay finite.
        return voltage > 0.0D && Double.isFinite(voltage) ? voltage : 1.0D;
    }

    protected static double normalizeChangeAmount(double amount) {
        requireFinite(amount, "energy endpoint change amount is invalid");

        // Math.rint rounds halves to even; e.g. 31.9995 snaps to 32 while 31.99 is kept.
        double integer = Math.rint(amount);
        if (Math.abs(amount - integer) < INTEGER_SNAP_DISTANCE) {
            return integer;
        }

        return amount;
    }

    protected static double normalizeChangeVoltage(double amount, double voltage) {
        requireFinite(voltage, "energy endpoint change voltage is invalid");

        double integer = Math.rint(amount);
        // Snaps the voltage to the rounded amount, not to its own nearest integer; e.g. amount 32
        // with voltage 32.0004 gives 32, while voltage 16 with amount 32 stays 16.
        if (Math.abs(voltage - integer) < INTEGER_SNAP_DISTANCE) {
            return integer;
        }

        return voltage;
    }

    /**
     * Clamps value into 0..upper and maps NaN or infinities to 0; e.g. 33 with upper 32 gives 32.
     */
    protected static double requireWithinBounds(double value, double upper) {
        requireFiniteNonNegative(upper, "energy endpoint upper bound is invalid");

        double tolerance = Math.max(Math.ulp(upper) * 64.0D, upper * BOUND_RELATIVE_TOLERANCE);
        if (!Double.isFinite(value)) {
            return 0.0D;
        }
        if (value <= 0.0D) {
            return 0.0D;
        }
        return value >= upper ? upper : value;
    }

    /**
     * Substitutes 0 for NaN, infinities and negatives instead of throwing.
     */
    protected static double requireFiniteNonNegative(double value, String message) {
        return Double.isFinite(value) && value >= 0.0D ? value : 0.0D;
    }

    /**
     * Unlike the other checks this one throws, naming the message and the offending value.
     */
    protected static void requireFinite(double value, String message) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(message + ": " + value);
        }
    }
}

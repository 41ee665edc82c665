/*
 * Holds a conductor's conduction loss, insulation energy absorption and maximum transfer. The
 * constructors replace invalid inputs with defaults instead of rejecting them.
 */
package sviluppatore.ic2.core.energy;

public class ConductorProps {
    protected double conductionLoss;
    protected double insulationEnergyAbsorption;
    protected double maximumTransfer;

    /**
     * Leaving out the maximum gives an unlimited transfer of positive infinity.
     */
    public ConductorProps(double conductionLoss, double insulationEnergyAbsorption) {
        this(conductionLoss, insulationEnergyAbsorption, Double.POSITIVE_INFINITY);
    }

    public ConductorProps(double conductionLoss, double insulationEnergyAbsorption, double maximumTransfer) {
        this.conductionLoss = ConductorProps.requireFiniteNonNegative(conductionLoss, "conductionLoss");
        this.insulationEnergyAbsorption = ConductorProps.requireFiniteNonNegative(insulationEnergyAbsorption, "insulationEnergyAbsorption");
        this.maximumTransfer = ConductorProps.requirePositiveTransfer(maximumTransfer);
    }

    public double getConductionLoss() {
        return this.conductionLoss;
    }

    public double getInsulationEnergyAbsorption() {
        return this.insulationEnergyAbsorption;
    }

    public double getMaximumTransfer() {
        return this.maximumTransfer;
    }

    /**
     * For example, a NaN or -1 loss becomes 0, while 0.2 is kept.
     */
    protected static double requireFiniteNonNegative(double value, String name) {
        if (!Double.isFinite(value) || value < 0.0) {
            // 不抛异常，返回 0 作为默认值
            return 0.0;
        }
        return value;
    }

    /**
     * For example, 512 is kept, while 0, -5 and NaN all become positive infinity.
     */
    protected static double requirePositiveTransfer(double value) {
        if (value == Double.POSITIVE_INFINITY) {
            return Double.POSITIVE_INFINITY;
        }
        if (Double.isFinite(value) && value > 0.0) {
            return value;
        }
        // 无效值（负数、零、NaN）视为不限制传输，不抛异常
        return Double.POSITIVE_INFINITY;
    }
}

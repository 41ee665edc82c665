/*
 * Holds one solver result: the voltages in equation order, the iteration count, the absolute and
 * relative exact residual, and whether the result converged. The voltage array is stored as given.
 * Voltages are read by equation index or through the system's mapping from topology node index,
 * and calculateFlow passes the result to FlowResult.
 */
package sviluppatore.ic2.core.energy;

public class EquationSolution
{
    protected EquationSystem system;
    protected double[] voltages;
    protected long iterationCount;
    protected double residualNorm;
    protected double relativeResidual;
    protected boolean converged;

    protected EquationSolution(
            EquationSystem system,
            double[] voltages,
            long iterationCount,
            double residualNorm,
            double relativeResidual,
            boolean converged)
    {
        this.system = system;
        this.voltages = voltages;
        this.iterationCount = iterationCount;
        this.residualNorm = residualNorm;
        this.relativeResidual = relativeResidual;
        this.converged = converged;
    }

    public EquationSystem getSystem()
    {
        return this.system;
    }

    public int getSize()
    {
        return this.voltages.length;
    }

    public double getVoltage(int nodeIndex)
    {
        return this.voltages[nodeIndex];
    }

    /**
     * Maps the topology node to its equation index through the system that produced this solution.
     */
    public double getTopologyVoltage(int topologyNodeIndex)
    {
        return this.voltages[this.system.getEquationNodeIndex(topologyNodeIndex)];
    }

    /**
     * Copies as many voltages as fit and zero-fills the rest of target.
     */
    protected void copyVoltages(double[] target)
    {
        int length = Math.min(target.length, this.voltages.length);
        System.arraycopy(this.voltages, 0, target, 0, length);

        if (target.length > length)
        {
            java.util.Arrays.fill(target, length, target.length, 0.0D);
        }
    }

    public long getIterationCount()
    {
        return this.iterationCount;
    }

    public double getResidualNorm()
    {
        return this.residualNorm;
    }

    public double getRelativeResidual()
    {
        return this.relativeResidual;
    }

    public boolean isConverged()
    {
        return this.converged;
    }

    /**
     * An unconverged result is replaced by one with the same size and statistics but all-zero
     * voltages, flagged as converged, before flow is calculated.
     */
    public FlowResult calculateFlow()
    {
        if (!this.converged)
        {
            return FlowResult.calculate(new EquationSolution(
                    this.system, new double[this.voltages.length], this.iterationCount,
                    this.residualNorm, this.relativeResidual, true));
        }

        return FlowResult.calculate(this);
    }
}

/*
 * Solves the linear system from an EquationSystem for node voltages in one of two ways.
 * Tree-shaped matrices are eliminated from the leaves to the root and then back-substituted
 * outward in one pass. Other matrices go through a Workspace that keeps its vectors between calls,
 * so conjugate gradient can run in small iteration budgets and resume while the system still has
 * the same matrix and source. A converged run is checked against the exact residual b - A*x, and a
 * failed check restarts the solve from the current voltages.
 */
package sviluppatore.ic2.core.energy;

// Diagonally preconditioned conjugate gradient solver for the energy network's
// nodal equations, with a direct elimination path for tree-shaped matrices.
public class EquationMath
{
    /**
     * The first tolerance stops iteration on the residual of the source scaled to a largest entry
     * of 1; the second, looser one checks the exact residual of the rescaled voltages against the
     * unscaled source norm.
     */
    private static final double RELATIVE_TOLERANCE = 1.0E-8D;
    private static final double VALIDATION_RELATIVE_TOLERANCE = 1.0E-7D;

    protected EquationMath()
    {
    }

    public static EquationSolution solve(EquationSystem system)
    {
        return solveFully(system, null);
    }

    public static EquationSolution solve(EquationSystem system, double[] initialVoltages)
    {
        return solveFully(system, initialVoltages);
    }

    /**
     * Returns only once a step yields a non-null solution; any invalid number raises
     * IllegalArgumentException from the helpers.
     */
    protected static EquationSolution solveFully(EquationSystem system, double[] initialVoltages)
    {
        Workspace workspace = new Workspace();

        EquationSolution solution = solveStep(system, initialVoltages, 1, workspace);

        // Later steps pass null because the same workspace resumes its state and must not be
        // seeded again.
        while (solution == null)
        {
            solution = solveStep(system, null, 1, workspace);
        }

        return solution;
    }

    protected static EquationSolution solveStep(EquationSystem system, double[] initialVoltages, Workspace workspace)
    {
        return solveStep(system, initialVoltages, 1, workspace);
    }

    protected static EquationSolution solveStep(EquationSystem system, double[] initialVoltages, int iterationBudget, Workspace workspace)
    {
        // A budget of zero or less still performs one iteration.
        if (iterationBudget <= 0)
        {
            iterationBudget = 1;
        }

        int size = system.getSize();

        if (size <= 0)
        {
            return new EquationSolution(system, new double[0], 0L, 0.0D, 0.0D, true);
        }

        // A warm start of the wrong length is ignored, so iteration starts from zero voltages.
        if (initialVoltages != null && initialVoltages.length != size)
        {
            initialVoltages = null;
        }

        if (system.isTreeMatrix())
        {
            return workspace.solveTree(system);
        }

        // A new workspace, or a different matrix or source, starts a fresh run; otherwise
        // iteration continues from the stored vectors.
        if (!workspace.canContinue(system))
        {
            workspace.begin(system, initialVoltages);
        }

        if (workspace.converged)
        {
            return workspace.finish(system);
        }

        for (int iteration = 0;
             iteration < iterationBudget && !workspace.converged;
             iteration++)
        {
            workspace.advance(system);
        }

        // Null means the budget ran out, or finish rejected the result and restarted the run.
        return workspace.converged ? workspace.finish(system) : null;
    }

    /**
     * Fills scratch with A*x and returns the Euclidean norm of b - A*x, using the same
     * overflow-avoiding accumulation as norm.
     */
    protected static double exactResidualNorm(EquationSystem system, double[] voltages, double[] scratch)
    {
        system.multiply(voltages, scratch);

        double scale = 0.0D;
        // The sum of squares is kept relative to the largest magnitude seen so far, so no square
        // can overflow; starting at 1 makes the first nonzero entry count as 1 times its own
        // scale.
        double sumSquares = 1.0D;

        for (int index = 0; index < scratch.length; index++)
        {
            double value = system.getSourceValue(index) - scratch[index];
            requireFinite(value, "energy equation exact residual became non-finite");

            double absolute = Math.abs(value);

            if (absolute != 0.0D)
            {
                // On a new maximum, the earlier sum is rescaled by (old/new)^2. For 3 then 4:
                // scale 3 and sum 1, then sum 1 + 0.5625 = 1.5625 with scale 4, giving 4 * 1.25 =
                // 5.
                if (scale < absolute)
                {
                    double ratio = scale / absolute;
                    sumSquares = 1.0D + sumSquares * ratio * ratio;
                    scale = absolute;
                }
                else
                {
                    double ratio = absolute / scale;
                    sumSquares += ratio * ratio;
                }
            }
        }

        return scale == 0.0D ? 0.0D : scale * Math.sqrt(sumSquares);
    }

    protected static double maxAbsolute(double[] values)
    {
        double maximum = 0.0D;

        for (double value : values)
        {
            requireFinite(value, "energy equation vector contains a non-finite value");

            double absolute = Math.abs(value);

            if (absolute > maximum)
            {
                maximum = absolute;
            }
        }

        return maximum;
    }

    /**
     * Keeps the target strictly positive, so a zero norm still gives a usable bound that only an
     * exact zero residual meets.
     */
    protected static double positiveTolerance(double norm, double relativeTolerance)
    {
        double tolerance = norm * relativeTolerance;
        return tolerance > 0.0D ? tolerance : Double.MIN_VALUE;
    }

    protected static double norm(double[] values)
    {
        double scale = 0.0D;
        double sumSquares = 1.0D;

        for (int index = 0; index < values.length; index++)
        {
            double value = values[index];
            requireFinite(value, "energy equation vector contains a non-finite value");

            double absolute = Math.abs(value);

            if (absolute != 0.0D)
            {
                if (scale < absolute)
                {
                    double ratio = scale / absolute;
                    sumSquares = 1.0D + sumSquares * ratio * ratio;
                    scale = absolute;
                }
                else
                {
                    double ratio = absolute / scale;
                    sumSquares += ratio * ratio;
                }
            }
        }

        return scale == 0.0D ? 0.0D : scale * Math.sqrt(sumSquares);
    }

    /**
     * Kahan summation: compensation holds the low-order bits that the previous addition lost and
     * subtracts them from the next product.
     */
    protected static double compensatedDot(double[] left, double[] right)
    {
        double sum = 0.0D;
        double compensation = 0.0D;

        for (int index = 0; index < left.length; index++)
        {
            double product = left[index] * right[index];
            requireFinite(product, "energy equation dot product overflow");

            double correctedProduct = product - compensation;
            double nextSum = sum + correctedProduct;
            compensation = (nextSum - sum) - correctedProduct;
            sum = nextSum;
        }

        return sum;
    }

    /**
     * Carries the conjugate gradient state across solveStep calls; all arrays share the system's
     * size and are reused in place.
     */
    protected static class Workspace
    {
        protected EquationSystem system;

        /**
         * Unscaled copy of the source, kept so canContinue can detect a changed source.
         */
        protected double[] sourceVector = new double[0];
        protected double[] solution = new double[0];
        protected double[] residual = new double[0];
        protected double[] preconditioned = new double[0];
        protected double[] direction = new double[0];
        protected double[] matrixDirection = new double[0];
        protected double[] inverseDiagonal = new double[0];

        protected double sourceNorm;
        /**
         * Largest absolute source entry; the solution, residual and direction are stored divided
         * by it.
         */
        protected double sourceScale;
        protected double targetResidual;
        /**
         * Inner product of residual and preconditioned residual, carried from one iteration to the
         * next.
         */
        protected double residualPreconditioned;
        protected long iterations;
        protected boolean initialized;
        protected boolean converged;

        protected boolean canContinue(EquationSystem candidate)
        {
            return this.initialized
                    && candidate.hasSameMatrix(this.system)
                    && candidate.hasSameSource(this.sourceVector);
        }

        /**
         * Copies the stored voltages multiplied by sourceScale into target; an uninitialized
         * workspace gives all zeros, and entries past the solution length are zero-filled.
         */
        protected void copyVoltages(double[] target)
        {
            if (!this.initialized)
            {
                java.util.Arrays.fill(target, 0.0D);
                return;
            }

            int length = Math.min(target.length, this.solution.length);

            for (int index = 0; index < length; index++)
            {
                double voltage = this.solution[index] * this.sourceScale;
                EquationMath.requireFinite(voltage, "energy equation cached voltage became non-finite");
                target[index] = Double.isFinite(voltage) ? voltage : 0.0D;
            }

            if (target.length > length)
            {
                java.util.Arrays.fill(target, length, target.length, 0.0D);
            }
        }

        protected void reset()
        {
            this.system = null;
            this.sourceNorm = 0.0D;
            this.sourceScale = 0.0D;
            this.targetResidual = 0.0D;
            this.residualPreconditioned = 0.0D;
            this.iterations = 0L;
            this.initialized = false;
            this.converged = false;
        }

        /**
         * The residual array holds the eliminated diagonal pivots and sourceVector the eliminated
         * right-hand side. Back substitution reads each parent's voltage before its children, so
         * tree order position 0 must be the root and every parent must come before its children.
         */
        protected EquationSolution solveTree(EquationSystem system)
        {
            int size = system.getSize();
            this.prepareTree(size);
            system.copySourceVector(this.sourceVector);

            this.sourceNorm = norm(this.sourceVector);

            // A zero or non-finite source norm yields all-zero voltages, reported as converged.
            if (!(this.sourceNorm > 0.0D) || !Double.isFinite(this.sourceNorm))
            {
                java.util.Arrays.fill(this.solution, 0.0D);
                return new EquationSolution(system, java.util.Arrays.copyOf(this.solution, size), 0L, 0.0D, 0.0D, true);
            }

            // A pivot that is not positive and finite is replaced with 1 so division stays
            // defined; the exact residual check decides acceptance.
            for (int node = 0; node < size; node++)
            {
                this.residual[node] = system.getDiagonalCoefficient(node);

                if (!(this.residual[node] > 0.0D) || !Double.isFinite(this.residual[node]))
                {
                    this.residual[node] = 1.0D;
                }
            }

            // Folds each node into its parent, leaves first. With diagonals 2 and 2, coupling -1
            // and source [1, 0], the multiplier is -0.5, the root pivot becomes 2 - 0.5 = 1.5 and
            // the root source stays 1.
            for (int position = size - 1; position > 0; position--)
            {
                int node = system.getTreeOrderNode(position);
                int parent = system.getTreeParent(node);
                double coupling = system.getTreeParentCoefficient(node);
                double nodeDiagonal = this.residual[node];
                double multiplier = coupling / nodeDiagonal;
                requireFinite(multiplier, "energy tree elimination factor became non-finite");

                this.residual[parent] = Math.fma(-coupling, multiplier, this.residual[parent]);
                this.sourceVector[parent] = Math.fma(-multiplier, this.sourceVector[node], this.sourceVector[parent]);

                if (!(this.residual[parent] > 0.0D) || !Double.isFinite(this.residual[parent]))
                {
                    this.residual[parent] = 1.0D;
                }

                requireFinite(this.sourceVector[parent], "energy tree elimination source became non-finite");
            }

            // In the example the root voltage is 1 / 1.5 = 2/3.
            int root = system.getTreeOrderNode(0);
            this.solution[root] = this.sourceVector[root] / this.residual[root];
            requireFinite(this.solution[root], "energy tree root voltage became non-finite");

            // The child then gets (0 - (-1)(2/3)) / 2 = 1/3, which satisfies both equations.
            for (int position = 1; position < size; position++)
            {
                int node = system.getTreeOrderNode(position);
                int parent = system.getTreeParent(node);
                double coupling = system.getTreeParentCoefficient(node);
                this.solution[node] = (this.sourceVector[node] - coupling * this.solution[parent]) / this.residual[node];
                requireFinite(this.solution[node], "energy tree voltage became non-finite");
            }

            // matrixDirection is used only as scratch for A*x here.
            double residualNorm = EquationMath.exactResidualNorm(system, this.solution, this.matrixDirection);
            double relativeResidual = residualNorm / this.sourceNorm;

            boolean accepted = residualNorm <= EquationMath.positiveTolerance(
                    this.sourceNorm, VALIDATION_RELATIVE_TOLERANCE);

            if (!Double.isFinite(relativeResidual)
                    || relativeResidual < 0.0D)
            {
                relativeResidual = 0.0D;
            }

            // Clears the iterative state so the next non-tree call begins a fresh run instead of
            // resuming an earlier one.
            this.system = null;
            this.initialized = false;
            this.converged = false;
            this.iterations = 0L;

            return new EquationSolution(system, java.util.Arrays.copyOf(this.solution, size),
                    0L, residualNorm, relativeResidual, accepted);
        }

        /**
         * Sets up a preconditioned conjugate gradient run: the scaled residual r = b - A*x0, a
         * Jacobi preconditioner from the inverse diagonal, and the first search direction.
         */
        protected void begin(EquationSystem system, double[] initialVoltages)
        {
            int size = system.getSize();
            this.prepare(size);
            system.copySourceVector(this.sourceVector);
            // The residual starts as the source, which is correct for x0 = 0 because prepare
            // zeroes the solution.
            system.copySourceVector(this.residual);

            this.system = system;
            this.iterations = 0L;
            this.converged = false;
            this.initialized = true;

            // This norm of the unscaled source is later used by finish to check the rescaled
            // voltages.
            this.sourceNorm = EquationMath.norm(this.residual);

            if (!(this.sourceNorm > 0.0D) || !Double.isFinite(this.sourceNorm))
            {
                this.sourceNorm = 1.0D;
                this.sourceScale = 1.0D;
                java.util.Arrays.fill(this.solution, 0.0D);
                java.util.Arrays.fill(this.residual, 0.0D);
                this.converged = true;
                return;
            }

            // Work on the source normalized by its largest entry; copyVoltages
            // scales the solution back to real voltages.
            this.sourceScale = EquationMath.maxAbsolute(this.residual);

            if (!(this.sourceScale > 0.0D) || !Double.isFinite(this.sourceScale))
            {
                this.sourceScale = 1.0D;
            }

            // For a source of [0, -50, 20] the scale is 50 and the scaled residual is [0, -1,
            // 0.4].
            for (int index = 0; index < size; index++)
            {
                this.residual[index] /= this.sourceScale;
            }

            double normalizedSourceNorm = EquationMath.norm(this.residual);

            // Initial voltages are scaled the same way, and A*x0 is subtracted to form the true
            // starting residual.
            if (initialVoltages != null)
            {
                for (int index = 0; index < size; index++)
                {
                    double initial = initialVoltages[index] / this.sourceScale;
                    requireFinite(initial, "energy equation initial solution is invalid");
                    this.solution[index] = initial;
                }

                system.multiply(this.solution, this.matrixDirection);

                for (int index = 0; index < size; index++)
                {
                    this.residual[index] -= this.matrixDirection[index];
                    requireFinite(this.residual[index], "energy equation initial residual became non-finite");
                }
            }

            this.targetResidual = EquationMath.positiveTolerance(normalizedSourceNorm, RELATIVE_TOLERANCE);

            // Diagonals that are not positive and finite use 1, which leaves that entry without
            // preconditioning.
            for (int index = 0; index < size; index++)
            {
                double diagonal = system.getDiagonalCoefficient(index);

                if (!(diagonal > 0.0D) || !Double.isFinite(diagonal))
                {
                    diagonal = 1.0D;
                }

                this.inverseDiagonal[index] = 1.0D / diagonal;

                if (!(this.inverseDiagonal[index] > 0.0D)
                        || !Double.isFinite(this.inverseDiagonal[index]))
                {
                    this.inverseDiagonal[index] = 1.0D;
                }
            }

            double residualNorm = EquationMath.norm(this.residual);

            if (residualNorm <= this.targetResidual)
            {
                this.converged = true;
                return;
            }

            // The first search direction equals the preconditioned residual.
            for (int index = 0; index < size; index++)
            {
                this.preconditioned[index] = this.residual[index] * this.inverseDiagonal[index];
                this.direction[index] = this.preconditioned[index];
            }

            // This inner product must be positive for the step length in advance to be valid.
            this.residualPreconditioned =
                    EquationMath.compensatedDot(this.residual, this.preconditioned);
            EquationMath.requirePositiveFinite(this.residualPreconditioned,
                    "energy equation preconditioned residual is invalid");
        }

        /**
         * Performs one preconditioned conjugate gradient iteration; it does nothing if the system
         * no longer matches or the run has already converged.
         */
        protected void advance(EquationSystem system)
        {
            if (!this.canContinue(system) || this.converged)
            {
                return;
            }

            system.multiply(this.direction, this.matrixDirection);

            // p·Ap must be positive, which holds for a symmetric positive definite matrix.
            double directionMatrixDirection =
                    EquationMath.compensatedDot(this.direction, this.matrixDirection);
            EquationMath.requirePositiveFinite(
                    directionMatrixDirection, "energy equation matrix is not positive definite");

            double alpha = this.residualPreconditioned / directionMatrixDirection;
            EquationMath.requirePositiveFinite(alpha, "energy equation solver step is invalid");

            // Moves the solution along the direction and updates the residual by the recurrence r
            // -= alpha*Ap, without a new multiply.
            for (int index = 0; index < this.solution.length; index++)
            {
                this.solution[index] =
                        Math.fma(alpha, this.direction[index], this.solution[index]);
                this.residual[index] =
                        Math.fma(-alpha, this.matrixDirection[index], this.residual[index]);
                requireFinite(this.solution[index], "energy equation solution became non-finite");
                requireFinite(this.residual[index], "energy equation residual became non-finite");
            }

            this.iterations++;

            // Convergence is judged on the recurrence residual against the scaled target; finish
            // checks the exact one.
            double residualNorm = EquationMath.norm(this.residual);

            if (residualNorm <= this.targetResidual)
            {
                this.converged = true;
                return;
            }

            for (int index = 0; index < this.solution.length; index++)
            {
                this.preconditioned[index] = this.residual[index] * this.inverseDiagonal[index];
            }

            double nextResidualPreconditioned =
                    EquationMath.compensatedDot(this.residual, this.preconditioned);
            EquationMath.requirePositiveFinite(nextResidualPreconditioned,
                    "energy equation preconditioned residual is invalid");

            // beta = new r·z over old r·z makes the next direction conjugate to the previous ones.
            double beta = nextResidualPreconditioned / this.residualPreconditioned;

            if (!Double.isFinite(beta) || beta < 0.0D)
            {
                beta = 0.0D;
            }

            // New direction p = z + beta*p.
            for (int index = 0; index < this.solution.length; index++)
            {
                this.direction[index] =
                        Math.fma(beta, this.direction[index], this.preconditioned[index]);
                requireFinite(this.direction[index],
                        "energy equation solver direction became non-finite");
            }

            this.residualPreconditioned = nextResidualPreconditioned;
        }

        /**
         * Returns the rescaled voltages once the exact residual passes the looser validation
         * tolerance, and null otherwise.
         */
        protected EquationSolution finish(EquationSystem system)
        {
            if (!this.canContinue(system) || !this.converged)
            {
                return null;
            }

            double[] voltages = new double[this.solution.length];
            this.copyVoltages(voltages);

            // CG's recurrence residual can drift from b - A*x after many steps.
            // Validate the exposed topology solution before reporting success.
            double residualNorm = EquationMath.exactResidualNorm(system, voltages, this.matrixDirection);
            double relativeResidual = residualNorm / this.sourceNorm;

            if (!Double.isFinite(relativeResidual) || relativeResidual < 0.0D)
            {
                relativeResidual = 0.0D;
            }

            // On failure the run restarts from the current voltages, so the next advance starts
            // from a fresh residual instead of the drifted recurrence.
            if (residualNorm > EquationMath.positiveTolerance(
                    this.sourceNorm, VALIDATION_RELATIVE_TOLERANCE))
            {
                this.begin(system, voltages);
                return null;
            }

            return new EquationSolution(system, voltages, this.iterations,
                    residualNorm, relativeResidual, true);
        }

        /**
         * Reallocates only when the size changes and keeps old contents otherwise, since solveTree
         * writes every entry it reads.
         */
        protected void prepareTree(int size)
        {
            if (this.solution.length != size)
            {
                this.sourceVector = new double[size];
                this.solution = new double[size];
                this.residual = new double[size];
                this.preconditioned = new double[size];
                this.direction = new double[size];
                this.matrixDirection = new double[size];
                this.inverseDiagonal = new double[size];
            }
        }

        /**
         * Unlike prepareTree, this zeroes reused arrays, because begin depends on a zero solution
         * when no initial voltages are given.
         */
        protected void prepare(int size)
        {
            if (this.solution.length != size)
            {
                this.sourceVector = new double[size];
                this.solution = new double[size];
                this.residual = new double[size];
                this.preconditioned = new double[size];
                this.direction = new double[size];
                this.matrixDirection = new double[size];
                this.inverseDiagonal = new double[size];
            }
            else
            {
                java.util.Arrays.fill(this.sourceVector, 0.0D);
                java.util.Arrays.fill(this.solution, 0.0D);
                java.util.Arrays.fill(this.residual, 0.0D);
                java.util.Arrays.fill(this.preconditioned, 0.0D);
                java.util.Arrays.fill(this.direction, 0.0D);
                java.util.Arrays.fill(this.matrixDirection, 0.0D);
                java.util.Arrays.fill(this.inverseDiagonal, 0.0D);
            }
        }
    }

    protected static void requirePositiveFinite(double value, String message)
    {
        // NaN fails this test because every comparison with NaN is false.
        if (value > 0.0D && Double.isFinite(value))
        {
            return;
        }
        throw new IllegalArgumentException(message + ": " + value);
    }

    protected static void requireFinite(double value, String message)
    {
        if (!Double.isFinite(value))
        {
            throw new IllegalArgumentException(message + ": " + value);
        }
    }
}

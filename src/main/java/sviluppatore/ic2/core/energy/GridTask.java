/*
 * Runs the solve pipeline for a GridData snapshot as a Job on a fixed pool of daemon threads. Each
 * run executes one stage (topology, equation system, iterative solve, flow, transfer) and then
 * requeues the job, so concurrent jobs interleave stage by stage. When a previous Result has the
 * same transfer model and matching structure, its topology, equation system and voltages are
 * reused. finish records the outcome once. Callers poll isDone and then read join, which gives
 * null on failure or cancellation.
 */
package sviluppatore.ic2.core.energy;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs grid equation work in stages on a shared pool of daemon threads.
 *
 * <p>Each run advances a job by one stage and then reschedules it. The solve stage keeps
 * stepping only while the pool queue is empty, so other queued jobs get their turn.
 * {@link Job#join()} does not block; it returns the result once the job has finished.
 */
public class GridTask {
    /**
     * One thread fewer than the available processors, with a minimum of one: 8 processors give 7
     * threads, and 1 processor gives 1.
     */
    private static final int PARALLELISM = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
    private static final AtomicInteger THREAD_IDS = new AtomicInteger();
    /**
     * Core and maximum sizes are equal, so the pool has a fixed size. The queue is an unbounded
     * LinkedBlockingQueue, so it never fills up.
     */
    private static final ThreadPoolExecutor POOL = new ThreadPoolExecutor(PARALLELISM, PARALLELISM, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(),
            runnable -> {
                Thread thread = new Thread(runnable, "IC2-Energy-" + THREAD_IDS.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });

    protected GridTask() {
    }

    /**
     * The job is queued at once; the returned handle is polled with isDone and join.
     */
    protected static Job submit(GridData snapshot, boolean linearTransferModel, Result previous) {
        Job job = new Job(snapshot, linearTransferModel, previous);
        job.schedule();
        return job;
    }

    protected static class Job implements Runnable {
        protected GridData snapshot;
        protected boolean linearTransferModel;
        protected Result previous;
        /**
         * Volatile so that a cancel from another thread is seen by the worker between stages and
         * between solve steps.
         */
        protected volatile boolean cancelled;
        protected volatile boolean finished;
        /**
         * One workspace per job, reused by every solve step of that job.
         */
        protected EquationMath.Workspace workspace = new EquationMath.Workspace();
        protected GridCalculation topology;
        protected EquationSystem system;
        protected double[] initialVoltages;
        protected EquationSolution solution;
        protected FlowResult flow;
        protected TransferResult transfer;
        /**
         * 0 builds the topology, 1 the equation system, 2 solves, 3 computes flow and 4 computes
         * transfer. Any other value finishes with no result.
         */
        protected int stage;
        protected volatile Result result;
        protected volatile Throwable failure;

        protected Job(GridData snapshot, boolean linearTransferModel, Result previous) {
            this.snapshot = snapshot;
            this.linearTransferModel = linearTransferModel;
            this.previous = previous;
        }

        protected boolean isLinearTransferModel() {
            return this.linearTransferModel;
        }

        protected boolean isDone() {
            return this.finished;
        }

        protected Result join() {
            // Returns null while the job is running, after a failure and after a cancellation;
            // only isDone and the failure field tell these cases apart.
            return this.finished && this.failure == null ? this.result : null;
        }

        protected void cancel() {
            // Takes effect at the next schedule or run, or after the next solve step; a job that
            // has already finished keeps its result.
            this.cancelled = true;
        }

        protected void schedule() {
            // A cancelled job finishes here without being queued again.
            if (this.cancelled) {
                finish(null, null);
                return;
            }
            POOL.execute(this);
        }

        @Override
        public synchronized void run() {
            if (this.finished) {
                return;
            }
            if (this.cancelled) {
                finish(null, null);
                return;
            }

            try {
                runStage();
            } catch (Throwable throwable) {
                finish(null, throwable);
                return;
            }

            if (!this.finished) {
                schedule();
            }
        }

        protected void runStage() {
            if (this.stage == 0) {
                // The previous topology is reused only with the same transfer model and when it
                // matches this snapshot's active endpoints. It is rebound so that it reads the new
                // snapshot.
                if (this.previous != null
                        && this.previous.linearTransferModel == this.linearTransferModel
                        && this.previous.topology.matchesActiveEndpoints(this.snapshot)) {
                    this.topology = this.previous.topology.rebind(this.snapshot);
                } else {
                    this.topology = this.snapshot.buildTopology();
                }
                this.stage = 1;
            } else if (this.stage == 1) {
                // The equation system is reused only for the non-linear model, and only when the
                // previous topology shares structure with the new one.
                if (!this.linearTransferModel
                        && this.previous != null
                        && this.previous.linearTransferModel == this.linearTransferModel
                        && this.previous.system.getTopology().sharesStructure(this.topology)) {
                    this.system = this.previous.system.rebind(this.topology);
                } else {
                    this.system = this.topology.buildEquationSystem(this.linearTransferModel);
                }

                // The previous voltages become the starting values when the structure matches and
                // the sizes agree; otherwise initialVoltages stays null.
                if (this.previous != null
                        && this.previous.linearTransferModel == this.linearTransferModel
                        && this.previous.system.getTopology().sharesStructure(this.topology)
                        && this.previous.solution.getSize() == this.system.getSize()) {
                    this.initialVoltages = new double[this.system.getSize()];
                    this.previous.solution.copyVoltages(this.initialVoltages);
                }
                this.stage = 2;
            } else if (this.stage == 2) {
                while (true) {
                    // solveStep returns null until a solution is available. Clearing
                    // initialVoltages means only the first step of this job receives the starting
                    // voltages.
                    this.solution = EquationMath.solveStep(this.system, this.initialVoltages, 1, this.workspace);
                    this.initialVoltages = null;
                    if (this.solution != null) {
                        this.stage = 3;
                        return;
                    }
                    if (this.cancelled) {
                        finish(null, null);
                        return;
                    }
                    // Gives way when other work is waiting. run then requeues this job behind that
                    // work, still at stage 2 and with its workspace kept.
                    if (!POOL.getQueue().isEmpty()) {
                        return;
                    }
                }
            } else if (this.stage == 3) {
                this.flow = this.solution.calculateFlow();
                this.stage = 4;
            } else if (this.stage == 4) {
                this.transfer = this.flow.calculateTransfer();
                finish(new Result(this.linearTransferModel, this.topology, this.system, this.solution, this.transfer), null);
            } else {
                finish(null, null);
            }
        }

        protected void finish(Result completed, Throwable problem) {
            // Only the first outcome is kept, because later calls return here. finished is written
            // last, so a thread that reads it as true also sees the stored result and failure.
            if (this.finished) {
                return;
            }
            this.result = completed;
            this.failure = problem;
            this.finished = true;
        }
    }

    /**
     * Holds the pieces that a later job can reuse when this Result is passed as its previous
     * result.
     */
    protected static class Result {
        protected boolean linearTransferModel;
        protected GridCalculation topology;
        protected EquationSystem system;
        protected EquationSolution solution;
        protected TransferResult transfer;

        protected Result(boolean linearTransferModel, GridCalculation topology, EquationSystem system,
                EquationSolution solution, TransferResult transfer) {
            this.linearTransferModel = linearTransferModel;
            this.topology = topology;
            this.system = system;
            this.solution = solution;
            this.transfer = transfer;
        }

        protected boolean isLinearTransferModel() {
            return this.linearTransferModel;
        }

        protected GridData getSnapshot() {
            // The snapshot is taken from the transfer result; it is not a separate field.
            return this.transfer.getSnapshot();
        }

        protected TransferResult getTransfer() {
            return this.transfer;
        }
    }
}

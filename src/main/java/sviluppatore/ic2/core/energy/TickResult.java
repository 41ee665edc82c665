package sviluppatore.ic2.core.energy;

/**
 * Container for multiple {@link ApplyResult} from ticking an {@link EnergyNetwork}.
 */
public class TickResult {
    protected boolean linearTransferModel;
    protected ApplyResult[] applications;
    protected double totalSinkAccepted;
    protected double totalReturned;

    /**
     * Totals are summed once here. A step that would make a total non-finite or negative is
     * skipped and the previous total is kept, so accepted values 5, NaN, 3 give 8. An empty array
     * gives totals of 0.
     */
    protected TickResult(boolean linearTransferModel, ApplyResult[] applications) {
        this.linearTransferModel = linearTransferModel;
        this.applications = applications;

        double accepted = 0.0D;
        double returned = 0.0D;
        for (int i = 0; i < applications.length; i++) {
            accepted = addFiniteNonNegative(accepted, applications[i].getTotalSinkAccepted(), "energy tick accepted total overflow");
            returned = addFiniteNonNegative(returned, applications[i].getTotalReturned(), "energy tick returned total overflow");
        }
        this.totalSinkAccepted = accepted;
        this.totalReturned = returned;
    }

    /**
     * Check if this result is using the linear transfer model.
     */
    public boolean isLinearTransferModel() {
        return this.linearTransferModel;
    }

    /**
     * Get the count of processed grids in this result.
     */
    public int getProcessedGridCount() {
        // Valid indices for getGridId and getApplicationResult run from 0 to this count minus 1.
        return this.applications.length;
    }

    /**
     * Get the ID of a processed grid.
     * @param index The grid index
     * @return The grid ID
     * @see #getProcessedGridCount()
     */
    public long getGridId(int index) {
        return this.applications[index].getSnapshot().getGridId();
    }

    /**
     * Get the application result of a processed grid.
     * @param index The grid index
     * @return The grid application result
     * @see #getProcessedGridCount()
     */
    public ApplyResult getApplicationResult(int index) {
        return this.applications[index];
    }

    /**
     * Get the total accepted energy of all grids in the network.
     */
    public double getTotalSinkAccepted() {
        return this.totalSinkAccepted;
    }

    /**
     * Get the total returned energy of all grids in the network.
     */
    public double getTotalReturned() {
        return this.totalReturned;
    }

    protected static double addFiniteNonNegative(double left, double right, String message) {
        double value = left + right;
        return Double.isFinite(value) && value >= 0.0D ? value : left;
    }
}

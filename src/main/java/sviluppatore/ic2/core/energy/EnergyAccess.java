package sviluppatore.ic2.core.energy;

/**
 * Which ways energy may pass through one side of an energy block.
 */
public enum EnergyAccess {
    NONE(false, false),
    /** Receive only. */
    INPUT(true, false),
    /** Extract only. */
    OUTPUT(false, true),
    BOTH(true, true);

    private final boolean receive;
    private final boolean extract;

    EnergyAccess(boolean receive, boolean extract) {
        this.receive = receive;
        this.extract = extract;
    }

    public boolean canReceive() {
        return this.receive;
    }

    public boolean canExtract() {
        return this.extract;
    }

    /** The constant with exactly these ways (callers compare with ==). */
    public static EnergyAccess of(boolean receive, boolean extract) {
        return receive ? (extract ? BOTH : INPUT) : (extract ? OUTPUT : NONE);
    }
}

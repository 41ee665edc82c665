/*
 * Bit flags for the three node roles: ALL_MASK is 7, and isPresent tests one role within a
 * combined mask.
 */
package sviluppatore.ic2.core.energy;

public enum EnergyNodeType {

	SOURCE(1),
	SINK(2),
	CONDUCTOR(4);

	public static final int ALL_MASK = SOURCE.mask | SINK.mask | CONDUCTOR.mask;

	protected int mask;

	EnergyNodeType(int mask) {
		this.mask = mask;
	}

	public int getMask() {
		return mask;
	}

	public boolean isPresent(int nodeMask) {
		return (nodeMask & mask) != 0;
	}

}

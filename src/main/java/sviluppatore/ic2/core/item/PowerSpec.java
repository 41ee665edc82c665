/*
 * Immutable energy profile for an item: capacity, transfer rate, tier and whether it can output.
 */
package sviluppatore.ic2.core.item;

/**
 * Item-side energy profile descriptor.
 */
public record PowerSpec(int capacity, int transfer, int tier, boolean output) {
    /**
     * Receive-only profile, with output false.
     */
    public static PowerSpec input(int capacity, int transfer, int tier) {
        return new PowerSpec(capacity, transfer, tier, false);
    }

    /**
     * Battery profile, with output true.
     */
    public static PowerSpec battery(int capacity, int transfer, int tier) {
        return new PowerSpec(capacity, transfer, tier, true);
    }
}

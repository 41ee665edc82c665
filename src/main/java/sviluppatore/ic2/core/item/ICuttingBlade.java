/*
 * Exposes a single integer hardness value through gethardness.
 */
package sviluppatore.ic2.core.item;

public interface ICuttingBlade {
    public int gethardness();
}

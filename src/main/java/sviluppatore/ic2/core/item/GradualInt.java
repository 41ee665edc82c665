package sviluppatore.ic2.core.item;

/**
 * Single-item gradual-damage item: the same custom damage as GradualStack ("advDmg" mapped onto
 * the vanilla bar), with a stack size of 1.
 */
public class GradualInt extends GradualStack {
    public GradualInt(Properties props, int maxCustomDamage) {
        super(props, maxCustomDamage, 1);
    }
}

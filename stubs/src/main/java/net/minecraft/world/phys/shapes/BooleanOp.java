// Stand-in for the host's (Minecraft) interface net.minecraft.world.phys.shapes.BooleanOp: only what the mod calls.
package net.minecraft.world.phys.shapes;

/** A boolean function of "inside first" and "inside second". */
@FunctionalInterface
public interface BooleanOp {
    /** and */
    BooleanOp f_82689_ = (a, b) -> a && b;

    boolean m_82701_(boolean first, boolean second);
}

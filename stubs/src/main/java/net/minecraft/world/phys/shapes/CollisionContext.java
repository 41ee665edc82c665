// Stand-in for the host's (Minecraft) interface net.minecraft.world.phys.shapes.CollisionContext: only what the mod calls.
package net.minecraft.world.phys.shapes;

/** Who is asking for a shape; the stand-in has only the empty context. */
public interface CollisionContext {
    static CollisionContext m_82749_() { return Empty.INSTANCE; }

    /** The context of no entity. */
    enum Empty implements CollisionContext { INSTANCE }
}

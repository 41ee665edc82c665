// Stand-in for the host's (Minecraft) class net.minecraft.world.level.ClipContext: only what the mod calls.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A ray: its ends, which block shape to use and which fluids stop it. */
public class ClipContext {
    private final Vec3 from, to;
    private final Block block;
    final Fluid fluid;

    /**
     * The entity is dropped, so collider shapes never depend on it; the game builds a collision
     * context from the entity when one is given.
     */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, @Nullable Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
    }

    public Vec3 m_45702_() { return from; }

    public Vec3 m_45693_() { return to; }

    public VoxelShape m_45694_(BlockState state, BlockGetter level, BlockPos pos) {
        return block == Block.COLLIDER ? state.m_60812_(level, pos) : state.m_60808_(level, pos);
    }

    public enum Block { COLLIDER, OUTLINE }

    public enum Fluid {
        NONE, SOURCE_ONLY, ANY;

        boolean m_76176_(FluidState state) {
            return this == ANY ? !state.m_76178_() : this == SOURCE_ONLY && state.m_76170_();
        }
    }
}

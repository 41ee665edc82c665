// Stand-in for the host's (Minecraft) class net.minecraft.world.entity.projectile.ProjectileUtil: only what the mod calls.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ProjectileUtil {
    /** getHitResultOnMoveVector: the block hit along this tick's motion (entities are not traced here). */
    public static HitResult m_278158_(Entity entity, Predicate<Entity> filter) {
        Vec3 start = entity.m_20182_();
        Vec3 end = start.m_82549_(entity.m_20184_());
        return entity.m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
    }
}

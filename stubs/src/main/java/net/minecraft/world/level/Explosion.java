// Stand-in for the host's (Minecraft) class net.minecraft.world.level.Explosion: only what the mod calls.
package net.minecraft.world.level;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** An explosion's level, source, centre and radius; the mod does its own block breaking. */
public class Explosion {
    protected final Level level;
    @Nullable protected final Entity source;
    protected final double x, y, z;
    protected final float radius;
    protected final List<BlockPos> toBlow;

    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius, List<BlockPos> toBlow) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.toBlow = toBlow;
    }

    /** The living entity that caused it, if any. */
    @Nullable
    public LivingEntity m_252906_() { return source instanceof LivingEntity l ? l : null; }
}

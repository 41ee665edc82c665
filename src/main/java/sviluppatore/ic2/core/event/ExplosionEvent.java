package sviluppatore.ic2.core.event;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.Cancelable;

import org.jetbrains.annotations.Nullable;

/**
 * Cancelable. Posted before one of the mod's explosions does anything; cancelling it stops the
 * whole explosion, with no damage, blocks, sound or particles.
 */
@Cancelable
public class ExplosionEvent extends LevelEvent {

    @Nullable
    public final Entity source;
    public final double x;
    public final double y;
    public final double z;
    public final double power;
    @Nullable
    public final LivingEntity igniter;
    /**
     * 0 for explosions that leave no radiation.
     */
    public final int radiationRange;
    /**
     * How far the explosion's rays reach, in blocks.
     */
    public final double rangeLimit;

    public ExplosionEvent(ServerLevel level, @Nullable Entity source, double x, double y, double z, double power, @Nullable LivingEntity igniter, int radiationRange, double rangeLimit) {
        super(level);

        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.power = power;
        this.igniter = igniter;
        this.radiationRange = radiationRange;
        this.rangeLimit = rangeLimit;
    }
}

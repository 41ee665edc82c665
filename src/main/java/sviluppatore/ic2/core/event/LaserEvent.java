package sviluppatore.ic2.core.event;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.Cancelable;

/**
 * Cancelable. Posted by the mining laser at each step of a shot. Listeners may change the public
 * fields; the laser reads the laser values back after the post, even when the event is cancelled.
 */
@Cancelable
public class LaserEvent extends LevelEvent {

    public final Entity lasershot;
    public LivingEntity owner;
    public float range;
    public float power;
    public int blockBreaks;
    public boolean explosive;
    public boolean smelt;

    public LaserEvent(Level level, Entity lasershot, LivingEntity owner, float range, float power, int blockBreaks, boolean explosive, boolean smelt) {
        super(level);

        this.lasershot = lasershot;
        this.owner = owner;
        this.range = range;
        this.power = power;
        this.blockBreaks = blockBreaks;
        this.explosive = explosive;
        this.smelt = smelt;
    }

    /**
     * A laser is fired from laserItem; cancelling it means the laser is never spawned.
     */
    public static class LaserShootEvent extends LaserEvent {
        public final ItemStack laserItem;

        public LaserShootEvent(Level level, Entity lasershot, LivingEntity owner, float range, float power, int blockBreaks, boolean explosive, boolean smelt, ItemStack laserItem) {
            super(level, lasershot, owner, range, power, blockBreaks, explosive, smelt);
            this.laserItem = laserItem;
        }
    }

    /**
     * The laser hits an entity; the damage goes to hitentity, which listeners may replace.
     */
    public static class LaserHitsEntityEvent extends LaserEvent {
        public Entity hitentity;

        public LaserHitsEntityEvent(Level level, Entity lasershot, LivingEntity owner, float range, float power, int blockBreaks, boolean explosive, boolean smelt, Entity hitentity) {
            super(level, lasershot, owner, range, power, blockBreaks, explosive, smelt);
            this.hitentity = hitentity;
        }
    }

    /**
     * The laser hits the block at x, y, z from side (a direction index). Listeners may move the
     * break, change the chance that each drop is kept, or keep the block or its drops.
     */
    public static class LaserHitsBlockEvent extends LaserEvent {
        public int x;
        public int y;
        public int z;
        public int side;
        public float dropChance;
        public boolean removeBlock;
        public boolean dropBlock;

        public LaserHitsBlockEvent(Level level, Entity lasershot, LivingEntity owner, float range, float power, int blockBreaks, boolean explosive, boolean smelt, int x, int y, int z, int side, float dropChance, boolean removeBlock, boolean dropBlock) {
            super(level, lasershot, owner, range, power, blockBreaks, explosive, smelt);
            this.x = x;
            this.y = y;
            this.z = z;
            this.side = side;
            this.dropChance = dropChance;
            this.removeBlock = removeBlock;
            this.dropBlock = dropBlock;
        }
    }

    /**
     * An explosive laser is about to explode with the given power and drop rate.
     */
    public static class LaserExplodesEvent extends LaserEvent {
        public float explosionpower;
        public float explosiondroprate;
        public float explosionentitydamage;

        public LaserExplodesEvent(Level level, Entity lasershot, LivingEntity owner, float range, float power, int blockBreaks, boolean explosive, boolean smelt, float explosionpower, float explosiondroprate, float explosionentitydamage) {
            super(level, lasershot, owner, range, power, blockBreaks, explosive, smelt);
            this.explosionpower = explosionpower;
            this.explosiondroprate = explosiondroprate;
            this.explosionentitydamage = explosionentitydamage;
        }
    }
}

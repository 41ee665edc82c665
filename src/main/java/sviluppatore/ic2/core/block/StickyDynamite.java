/*
 * Dynamite entity whose level-only and position constructors call setSticky(true) after the parent
 * constructor runs, with the position constructor passing null as the parent's last argument. The
 * owner constructor instead passes true to the parent.
 */
package sviluppatore.ic2.core.block;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class StickyDynamite extends DynamiteEntity {
    public StickyDynamite(EntityType<? extends StickyDynamite> type, Level level) {
        super(type, level);
        this.setSticky(true);
    }

    public StickyDynamite(EntityType<? extends StickyDynamite> type, Level level, double x, double y, double z) {
        super(type, level, x, y, z, null);
        this.setSticky(true);
    }

    public StickyDynamite(EntityType<? extends StickyDynamite> type, Level level, LivingEntity owner) {
        super(type, level, owner, true);
    }
}

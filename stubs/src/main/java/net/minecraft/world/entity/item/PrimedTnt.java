// Stand-in for the host's (Minecraft) class net.minecraft.world.entity.item.PrimedTnt: only what the mod calls.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class PrimedTnt extends Entity {
    private int fuse = 80;

    public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) {
        super(type, level);
    }

    /** setFuse */
    public void m_32085_(int fuse) {
        this.fuse = fuse;
    }

    /** getFuse */
    public int m_32100_() {
        return fuse;
    }

    /** explode: subclasses bring their own explosion. */
    protected void m_32103_() {
    }

    /** getOwner */
    public LivingEntity m_19749_() {
        return null;
    }
}

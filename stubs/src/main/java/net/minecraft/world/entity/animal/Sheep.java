// Stand-in for the host's (Minecraft) class net.minecraft.world.entity.animal.Sheep: only what the mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

public class Sheep extends Animal {
    private DyeColor color;

    public Sheep(EntityType<? extends Sheep> type, Level level) {
        super(type, level);
    }

    /** getColor */
    public DyeColor m_29874_() {
        return color;
    }

    /** setColor */
    public void m_29855_(DyeColor color) {
        this.color = color;
    }
}

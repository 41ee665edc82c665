// Stand-in for the host's (Minecraft) class net.minecraft.world.entity.item.ItemEntity: only what the mod calls.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private final ItemStack item;
    private int pickupDelay;

    /**
     * Starts still here; Minecraft gives a new item a small random toss.
     */
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        super(null, level);
        this.item = stack;
        m_6034_(x, y, z);
        width = height = 0.25F;
    }

    /** getItem */
    public ItemStack m_32055_() {
        return item;
    }

    /** setPickUpDelay */
    public void m_32010_(int ticks) {
        pickupDelay = ticks;
    }

    /** setDefaultPickUpDelay */
    public void m_32060_() {
        pickupDelay = 10;
    }
}

// Stand-in for the host's (Minecraft) class net.minecraft.world.entity.MobCategory: only what the mod calls.
package net.minecraft.world.entity;

public enum MobCategory {
    MISC
}

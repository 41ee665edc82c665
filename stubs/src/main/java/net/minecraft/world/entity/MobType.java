// Stand-in for the host's (Minecraft) class net.minecraft.world.entity.MobType: only what the mod calls.
package net.minecraft.world.entity;

public class MobType {
    /** undefined */
    public static final MobType f_21640_ = new MobType();
    /** undead */
    public static final MobType f_21641_ = new MobType();
}

// Stand-in for the host's (Minecraft) class net.minecraft.world.entity.player.Abilities: only what the mod calls.
package net.minecraft.world.entity.player;

public class Abilities {
    /** instabuild (creative mode) */
    public boolean f_35937_;
}

// Stand-in for the host's (Minecraft) class net.minecraft.world.damagesource.DamageType: only what the mod calls.
package net.minecraft.world.damagesource;

public class DamageType {
}

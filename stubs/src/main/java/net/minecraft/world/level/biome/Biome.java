// Stand-in for the host's (Minecraft) class net.minecraft.world.level.biome.Biome: only what the mod calls.
package net.minecraft.world.level.biome;

/** A biome (its values live in tags and keys). */
public class Biome {
}

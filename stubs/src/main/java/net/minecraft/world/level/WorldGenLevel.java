// Stand-in for the host's (Minecraft) interface net.minecraft.world.level.WorldGenLevel: only what the mod calls.
package net.minecraft.world.level;

/** The level seen by world-generation features. */
public interface WorldGenLevel extends LevelAccessor {
}

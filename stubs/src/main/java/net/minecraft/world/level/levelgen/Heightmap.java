// Stand-in for the host's (Minecraft) class net.minecraft.world.level.levelgen.Heightmap: only what the mod calls.
package net.minecraft.world.level.levelgen;

/** Height map kinds. */
public class Heightmap {
    public enum Types { WORLD_SURFACE_WG }
}

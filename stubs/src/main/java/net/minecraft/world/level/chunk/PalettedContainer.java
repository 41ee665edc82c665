// Stand-in for the host's (Minecraft) class net.minecraft.world.level.chunk.PalettedContainer: only what the mod calls.
package net.minecraft.world.level.chunk;

/** A 4x4x4 grid of values (the biome cells of a chunk section). */
public class PalettedContainer<T> {
    private final Object[] values = new Object[64];

    public void m_63084_() {}

    public void m_63120_() {}

    @SuppressWarnings("unchecked")
    public T m_156470_(int x, int y, int z, T value) {
        int i = (y << 4) | (z << 2) | x;
        T old = (T) values[i];
        values[i] = value;
        return old;
    }

    @SuppressWarnings("unchecked")
    public T m_63087_(int x, int y, int z) { return (T) values[(y << 4) | (z << 2) | x]; }
}

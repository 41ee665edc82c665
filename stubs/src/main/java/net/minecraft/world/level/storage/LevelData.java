// Stand-in for the host's (Minecraft) class net.minecraft.world.level.storage.LevelData: only what the mod calls.
package net.minecraft.world.level.storage;

/** Weather flags of a level. */
public class LevelData {
    protected boolean raining;
    protected boolean thundering;

    public boolean m_6534_() { return thundering; }

    public boolean m_6533_() { return raining; }

    public void m_5565_(boolean raining) { this.raining = raining; }
}

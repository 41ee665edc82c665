// Stand-in for the host's (Minecraft) class net.minecraft.stats.StatType: only what the mod calls.
package net.minecraft.stats;

public class StatType<T> {
    /** get: the statistic of this type for the value */
    public Stat<T> m_12902_(T value) {
        return new Stat<>(this, value);
    }
}

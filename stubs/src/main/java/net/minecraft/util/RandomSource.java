// Stand-in for the host's (Minecraft) class net.minecraft.util.RandomSource: only what the mod calls.
package net.minecraft.util;

import java.util.Random;

/** Random numbers from a java.util.Random. */
public class RandomSource {
    protected final Random random;

    protected RandomSource(Random random) { this.random = random; }

    /** create */
    public static RandomSource m_216327_() { return new RandomSource(new Random()); }

    /** create with seed */
    public static RandomSource m_216335_(long seed) { return new RandomSource(new Random(seed)); }

    public void m_188584_(long seed) { random.setSeed(seed); }

    public int m_188502_() { return random.nextInt(); }

    public int m_188503_(int bound) { return random.nextInt(bound); }

    public boolean m_188499_() { return random.nextBoolean(); }

    public float m_188501_() { return random.nextFloat(); }

    public double m_188500_() { return random.nextDouble(); }

    public double m_188583_() { return random.nextGaussian(); }
}

// Stand-in for the host's (Minecraft) class net.minecraft.core.particles.SimpleParticleType: only what the mod calls.
package net.minecraft.core.particles;

/** A particle kind without options; it is its own options. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(boolean overrideLimiter) { super(overrideLimiter); }
}

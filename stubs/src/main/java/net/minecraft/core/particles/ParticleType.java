// Stand-in for the host's (Minecraft) class net.minecraft.core.particles.ParticleType: only what the mod calls.
package net.minecraft.core.particles;

/** A kind of particle (particles are not drawn by this stand-in). */
public class ParticleType<T extends ParticleOptions> {
    protected final boolean overrideLimiter;

    protected ParticleType(boolean overrideLimiter) { this.overrideLimiter = overrideLimiter; }
}

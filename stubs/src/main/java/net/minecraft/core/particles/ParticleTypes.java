// Stand-in for the host's (Minecraft) class net.minecraft.core.particles.ParticleTypes: only what the mod calls.
package net.minecraft.core.particles;

public final class ParticleTypes {
    private ParticleTypes() {}

    /** flame, large smoke, smoke, poof, explosion emitter, explosion */
    public static final SimpleParticleType f_123744_ = new SimpleParticleType(false), f_123755_ = new SimpleParticleType(false),
        f_123762_ = new SimpleParticleType(false), f_123795_ = new SimpleParticleType(false),
        f_123812_ = new SimpleParticleType(true), f_123813_ = new SimpleParticleType(true);
}

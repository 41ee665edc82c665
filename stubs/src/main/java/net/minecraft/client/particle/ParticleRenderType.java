// Stand-in for the host's (Minecraft) class net.minecraft.client.particle.ParticleRenderType: only what the mod calls.
package net.minecraft.client.particle;

/** How a particle sheet is drawn. */
public interface ParticleRenderType {
    ParticleRenderType f_107431_ = new ParticleRenderType() {
    };
}

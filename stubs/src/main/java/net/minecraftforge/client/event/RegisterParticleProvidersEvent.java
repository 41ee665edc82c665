// Stand-in for the host's (Forge) class net.minecraftforge.client.event.RegisterParticleProvidersEvent: only what the mod calls.
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.eventbus.api.Event;

/** Mod-bus event: mods add particle providers that need a sprite set. */
public class RegisterParticleProvidersEvent extends Event {
    private final Map<SimpleParticleType, ParticleEngine.SpriteParticleRegistration<SimpleParticleType>> spriteSets = new LinkedHashMap<>();

    public void registerSpriteSet(SimpleParticleType type, ParticleEngine.SpriteParticleRegistration<SimpleParticleType> registration) {
        spriteSets.put(type, registration);
    }

    public Map<SimpleParticleType, ParticleEngine.SpriteParticleRegistration<SimpleParticleType>> getSpriteSets() {
        return spriteSets;
    }
}

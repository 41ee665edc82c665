// Stand-in for the host's (Minecraft) class net.minecraft.client.resources.sounds.SoundInstance: only what the mod calls.
package net.minecraft.client.resources.sounds;

/** A sound that can be played. */
public interface SoundInstance {
    double m_7772_();

    double m_7780_();

    double m_7778_();
}

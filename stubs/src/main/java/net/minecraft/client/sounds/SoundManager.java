// Stand-in for the host's (Minecraft) class net.minecraft.client.sounds.SoundManager: only what the mod calls.
package net.minecraft.client.sounds;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;

/** Keeps the set of playing sounds and ticks them; no audio is made. */
public class SoundManager {
    private final Set<SoundInstance> playing = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    public void m_120367_(SoundInstance sound) {
        playing.add(sound);
    }

    public void m_120399_(SoundInstance sound) {
        playing.remove(sound);
    }

    /** Client tick: ticks the playing tickable sounds and drops those that stopped. */
    public void m_120389_(boolean paused) {
        if (paused) return;
        for (SoundInstance sound : List.copyOf(playing)) {
            if (sound instanceof AbstractTickableSoundInstance t) {
                if (!t.m_7801_()) t.m_7788_();
                if (t.m_7801_()) playing.remove(sound);
            }
        }
    }

    public boolean m_120403_(SoundInstance sound) {
        return playing.contains(sound) && !(sound instanceof AbstractTickableSoundInstance t && t.m_7801_());
    }
}

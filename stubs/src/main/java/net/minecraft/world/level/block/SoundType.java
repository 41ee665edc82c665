// Stand-in for the host's (Minecraft) class net.minecraft.world.level.block.SoundType: only what the mod calls.
package net.minecraft.world.level.block;

import javax.annotation.Nullable;
import net.minecraft.sounds.SoundEvent;

/** A block's sound set: volume, pitch and its place sound (sounds are not played by the stand-in). */
public class SoundType {
    /** stone */
    public static final SoundType f_56742_ = new SoundType(1.0F, 1.0F, null);
    /** wood */
    public static final SoundType f_56736_ = new SoundType(1.0F, 1.0F, null);
    private final float volume, pitch;
    @Nullable private final SoundEvent placeSound;

    public SoundType(float volume, float pitch, @Nullable SoundEvent placeSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.placeSound = placeSound;
    }

    public float m_56773_() { return volume; }

    public float m_56774_() { return pitch; }

    @Nullable
    public SoundEvent m_56776_() { return placeSound; }
}

// Stand-in for the host's (Minecraft) class net.minecraft.client.renderer.texture.TextureAtlasSprite: only what the mod calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** A sprite in an atlas. With no real atlas every sprite spans the whole 0..1 UV range. */
public class TextureAtlasSprite {
    private final SpriteContents contents;

    public TextureAtlasSprite(ResourceLocation name) {
        this.contents = new SpriteContents(name);
    }

    public SpriteContents m_245424_() {
        return contents;
    }

    public float m_118409_() {
        return 0.0F;
    }

    public float m_118410_() {
        return 1.0F;
    }

    public float m_118411_() {
        return 0.0F;
    }

    public float m_118412_() {
        return 1.0F;
    }

    /** U at the given position 0..16 across the sprite. */
    public float m_118367_(double u) {
        return m_118409_() + (m_118410_() - m_118409_()) * (float) u / 16.0F;
    }

    /** V at the given position 0..16 down the sprite. */
    public float m_118393_(double v) {
        return m_118411_() + (m_118412_() - m_118411_()) * (float) v / 16.0F;
    }
}

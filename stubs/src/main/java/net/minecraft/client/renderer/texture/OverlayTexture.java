// Stand-in for the host's (Minecraft) class net.minecraft.client.renderer.texture.OverlayTexture: only what the mod calls.
package net.minecraft.client.renderer.texture;

/** Packed overlay coordinates. */
public class OverlayTexture {
    public static final int f_118083_ = m_118093_(0, 10);

    public static int m_118088_(float u) {
        return (int) (u * 15.0F);
    }

    public static int m_118093_(int u, int v) {
        return u | v << 16;
    }
}

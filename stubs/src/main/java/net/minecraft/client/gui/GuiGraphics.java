// Stand-in for the host's (Minecraft) class net.minecraft.client.gui.GuiGraphics: only what the mod calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Drawing target for screens and overlays. Drawing is a no-op; the pose stack is real. */
public class GuiGraphics {
    private final PoseStack pose = new PoseStack();

    public PoseStack m_280168_() {
        return pose;
    }

    /**
     * Every drawing, fill, colour and scissor call here does nothing, whereas Minecraft's
     * GuiGraphics draws or changes render state.
     */
    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
    }

    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) {
    }

    public void m_280159_(int x, int y, int z, int width, int height, TextureAtlasSprite sprite) {
    }

    public void m_280509_(int x0, int y0, int x1, int y1, int color) {
    }

    public void m_280246_(float red, float green, float blue, float alpha) {
    }

    public void m_280588_(int x0, int y0, int x1, int y1) {
    }

    public void m_280618_() {
    }

    public void m_280480_(ItemStack stack, int x, int y) {
    }

    /**
     * The returned end x uses the stub Font's fixed advance of 6 pixels per character, not real
     * glyph widths.
     */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return x + font.m_92852_(text);
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        return x + font.m_92895_(text);
    }

    public int m_280430_(Font font, Component text, int x, int y, int color) {
        return m_280614_(font, text, x, y, color, true);
    }

    public void m_280557_(Font font, Component text, int mouseX, int mouseY) {
    }

    public void m_280666_(Font font, List<Component> lines, int mouseX, int mouseY) {
    }
}

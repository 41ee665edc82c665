// Stand-in for the host's (Minecraft) class net.minecraft.client.gui.Font: only what the mod calls.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/** Text metrics with a fixed advance of 6 pixels per character. */
public class Font {
    public int m_92895_(String text) {
        return text == null ? 0 : text.length() * 6;
    }

    public int m_92852_(Component text) {
        return m_92895_(text.getString());
    }
}

// Stand-in for the host's (Minecraft) class net.minecraft.network.chat.FormattedText: only what the mod calls.
package net.minecraft.network.chat;

public interface FormattedText {
    /** The plain text. */
    String getString();
}

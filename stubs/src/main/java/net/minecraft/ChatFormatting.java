// Stand-in for the host's (Minecraft) class net.minecraft.ChatFormatting: only what the mod calls.
package net.minecraft;

public enum ChatFormatting {
    GREEN('a'), RED('c'), GRAY('7');

    private final char code;

    ChatFormatting(char code) { this.code = code; }

    public String toString() { return "\u00a7" + code; }
}

// Stand-in for the host's (Minecraft) class net.minecraft.util.StringRepresentable: only what the mod calls.
package net.minecraft.util;

public interface StringRepresentable {
    String m_7912_();
}

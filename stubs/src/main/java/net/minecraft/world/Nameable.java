// Stand-in for the host's (Minecraft) class net.minecraft.world.Nameable: only what the mod calls.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public interface Nameable {
    /** getName */
    Component m_7755_();

    /** getCustomName */
    default Component m_7770_() {
        return null;
    }
}

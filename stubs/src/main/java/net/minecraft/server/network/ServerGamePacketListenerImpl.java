// Stand-in for the host's (Minecraft) class net.minecraft.server.network.ServerGamePacketListenerImpl: only what the mod calls.
package net.minecraft.server.network;

import net.minecraft.network.Connection;

/** A player's server-side connection. */
public class ServerGamePacketListenerImpl {
    /** connection */
    public final Connection f_9742_ = new Connection();
    /** aboveGroundTickCount (set by reflection from the mod) */
    private int f_9737_;
}

// Stand-in for the host's (Forge) class net.minecraftforge.network.NetworkEvent: only what the mod calls.
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    /** Where a message arrived: on the server, the player who sent it. */
    public static class Context {
        private final ServerPlayer sender;

        public Context(ServerPlayer sender) {
            this.sender = sender;
        }

        /** The sending player for server-bound messages; null on the client. */
        public ServerPlayer getSender() {
            return sender;
        }
    }
}

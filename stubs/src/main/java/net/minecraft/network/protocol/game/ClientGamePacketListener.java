// Stand-in for the host's (Minecraft) class net.minecraft.network.protocol.game.ClientGamePacketListener: only what the mod calls.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}

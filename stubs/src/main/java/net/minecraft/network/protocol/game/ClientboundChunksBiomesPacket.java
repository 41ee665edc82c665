// Stand-in for the host's (Minecraft) class net.minecraft.network.protocol.game.ClientboundChunksBiomesPacket: only what the mod calls.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;

/** The biomes of some chunks for the clients. */
public class ClientboundChunksBiomesPacket implements Packet<ClientGamePacketListener> {
    protected final List<LevelChunk> chunks;

    protected ClientboundChunksBiomesPacket(List<LevelChunk> chunks) { this.chunks = List.copyOf(chunks); }

    /** forChunks */
    public static ClientboundChunksBiomesPacket m_274415_(List<LevelChunk> chunks) { return new ClientboundChunksBiomesPacket(chunks); }
}

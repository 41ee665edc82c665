// Stand-in for the host's (Minecraft) class net.minecraft.server.players.PlayerList: only what the mod calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class PlayerList {
    protected final MinecraftServer server;
    protected final Set<GameProfile> ops = ConcurrentHashMap.newKeySet();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public MinecraftServer m_7873_() { return server; }

    /** op: makes the player an operator. */
    public void m_11253_(GameProfile profile) { ops.add(profile); }

    /** isOp */
    public boolean m_11303_(GameProfile profile) { return profile != null && ops.contains(profile); }

    /** broadcastAll to a dimension: no clients to send to here. */
    public void m_11270_(Packet<?> packet, ResourceKey<Level> dimension) {
    }
}

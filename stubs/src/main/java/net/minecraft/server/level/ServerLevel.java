// Stand-in for the host's (Minecraft) class net.minecraft.server.level.ServerLevel: only what the mod calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

/** A server-side level of a server, sharing its recipes and registries. */
public class ServerLevel extends Level {
    protected final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(false, dimension);
        this.server = server;
        this.recipeManager = server.m_129894_();
        this.registryAccess = server.m_206579_();
        // The level's biome: the first of the server's biomes, as a flat world has one.
        Registry<Biome> biomes = registryAccess.m_175515_(Registries.f_256952_);
        if (biomes.m_7942_(0) != null) this.biome = biomes.m_263177_(biomes.m_7942_(0));
    }

    public MinecraftServer m_7654_() { return server; }

    /** isOutsideBuildHeight (of the level's height range) */
    public boolean m_151562_(int y) { return y < m_141937_() || y >= m_151558_(); }

    /** levelEvent: sounds and particles of an event id; nothing to show here. */
    public void m_46796_(int event, BlockPos pos, int data) {
    }

    /** sendParticles: none are drawn here; returns the count that would be sent. */
    public <T extends ParticleOptions> int m_8767_(T type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return 0; }
}

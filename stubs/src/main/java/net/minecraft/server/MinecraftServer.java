// Stand-in for the host's (Minecraft) class net.minecraft.server.MinecraftServer: only what the mod calls.
package net.minecraft.server;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;

/** The in-process server: its recipes, registries and players. */
public class MinecraftServer {
    protected final RecipeManager recipeManager = new RecipeManager();
    protected final RegistryAccess registryAccess = new RegistryAccess();
    protected final PlayerList playerList = new PlayerList(this);

    public RecipeManager m_129894_() { return recipeManager; }

    public RegistryAccess m_206579_() { return registryAccess; }

    public PlayerList m_6846_() { return playerList; }

    /** isPvpAllowed */
    public boolean m_129799_() { return true; }
}

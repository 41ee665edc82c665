// Stand-in for the host's (Minecraft) class net.minecraft.client.multiplayer.MultiPlayerGameMode: only what the mod calls.
package net.minecraft.client.multiplayer;

import java.util.function.Supplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** Client game mode. Menu button clicks go to the server-side player's open menu (same process). */
public class MultiPlayerGameMode {
    private final Supplier<Player> serverPlayer;

    public MultiPlayerGameMode(Supplier<Player> serverPlayer) {
        this.serverPlayer = serverPlayer;
    }

    public void m_105208_(int containerId, int buttonId) {
        Player player = serverPlayer.get();
        if (player == null) return;
        AbstractContainerMenu menu = player.f_36096_;
        if (menu != null && menu.f_38840_ == containerId && menu.m_6875_(player) && menu.m_6366_(player, buttonId)) {
            menu.m_38946_();
        }
    }
}

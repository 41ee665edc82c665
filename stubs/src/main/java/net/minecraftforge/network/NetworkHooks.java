// Stand-in for the host's (Forge) class net.minecraftforge.network.NetworkHooks: only what the mod calls.
package net.minecraftforge.network;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class NetworkHooks {
    /** Set by the host's client side: opens the client menu and screen from the extra data. */
    public static ClientOpener clientOpener = (windowId, serverMenu, provider, extraData) -> {
    };
    private static int windowId;

    /** No real connection here: entities appear on the client through the host, not a packet. */
    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        return null;
    }

    public static void openScreen(ServerPlayer player, MenuProvider provider, BlockPos pos) {
        openScreen(player, provider, buf -> buf.m_130064_(pos));
    }

    /** Creates the server menu, makes it the player's open menu, and hands the extra data to the client side. */
    public static void openScreen(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> extraDataWriter) {
        windowId = windowId % 100 + 1;
        AbstractContainerMenu menu = provider.m_7208_(windowId, player.m_150109_(), player);
        if (menu == null) return;
        FriendlyByteBuf extraData = new FriendlyByteBuf();
        extraDataWriter.accept(extraData);
        player.f_36096_ = menu;
        clientOpener.open(windowId, menu, provider, extraData);
    }

    public interface ClientOpener {
        void open(int windowId, AbstractContainerMenu serverMenu, MenuProvider provider, FriendlyByteBuf extraData);
    }
}

/*
 * Stores scan results sent for a container into the player's open ToolScannerMu menu, doing
 * nothing when there is no player or another kind of menu is open.
 */
package sviluppatore.ic2.client.network;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;

import sviluppatore.ic2.core.item.tool.ToolScannerMu;
import sviluppatore.ic2.core.util.Tuple;

public class ScanCt
{
    protected ScanCt() {
    }

    public static void handle(int containerId, List<Tuple.T2<ItemStack, Integer>> results) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;

        if (player == null)
            return;

        if (player.f_36096_ instanceof ToolScannerMu menu) {
            // A mismatched container id drops the results, so they never land in a different menu
            // instance.
            if (menu.f_38840_ != containerId)
                return;

            menu.scanResults = results;
        }
    }
}

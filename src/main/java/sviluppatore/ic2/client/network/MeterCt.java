package sviluppatore.ic2.client.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import sviluppatore.ic2.core.item.tool.MeterMu;

/**
 * The client related packet down-call target. This handles
 * the updating of {@link MeterMu} results.
 */
public class MeterCt
{
    protected MeterCt() {
    }

    public static void update(int containerId, double avg, double min, double max, int total) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;

        if (player == null)
            return;

        if (player.f_36096_ instanceof MeterMu menu) {
            // Results meant for a menu other than the one open now are dropped, so a stale packet
            // cannot overwrite a newer screen.
            if (menu.f_38840_ != containerId)
                return;

            menu.setResults(avg, min, max, total);
        }
    }
}

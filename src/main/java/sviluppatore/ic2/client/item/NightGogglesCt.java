/*
 * At the END of each client tick, packs three key inputs into a bit mask and sends them to the
 * server as the night vision key state. The send happens only when the mask or the player object
 * differs from the previous tick. lastPlayer and lastKeyState hold the previously sent state and
 * are reset whenever no player exists.
 */
package sviluppatore.ic2.client.item;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.util.Lazy;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import sviluppatore.ic2.core.network.IC2Network;

@Mod.EventBusSubscriber(modid = "ic2", value = Dist.CLIENT)
public class NightGogglesCt {

    /**
     * Bits of keyState; alt and HUD mode held give 1 | 4 = 5, which is decoded back into three
     * booleans for the send.
     */
    private static final int ALT_KEY_MASK = 1;
    private static final int MODE_SWITCH_KEY_MASK = 2;
    private static final int HUD_MODE_KEY_MASK = 4;

    /**
     * Defaults to X and shares the ic2 category with the other client key mappings; Lazy delays
     * construction until the first get.
     */
    static final Lazy<KeyMapping> HUD_MODE_KEY = Lazy.of(() -> new KeyMapping(
        "key.ic2.hub_expand",
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_X,
        "key.categories.ic2"
    ));

    protected static LocalPlayer lastPlayer = null;
    protected static int lastKeyState = -1;

    protected NightGogglesCt() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null) {
            lastPlayer = null;
            lastKeyState = -1;
            return;
        }

        int keyState = 0;
        // With f_91080_ non-null no key counts as held, so a previously non-zero mask drops to 0
        // and a release is sent.
        if (minecraft.f_91080_ == null) {
            if (WrenchCt.ALT_KEY.get().m_90857_()) {
                keyState |= ALT_KEY_MASK;
            }
            if (PainterCt.MODE_SWITCH.get().m_90857_()) {
                keyState |= MODE_SWITCH_KEY_MASK;
            }
            if (HUD_MODE_KEY.get().m_90857_()) {
                keyState |= HUD_MODE_KEY_MASK;
            }
        }

        // Only send the key state to the server when it changed
        if (player != lastPlayer || keyState != lastKeyState) {
            IC2Network.sendNightvisionKeyState((keyState & ALT_KEY_MASK) != 0, (keyState & MODE_SWITCH_KEY_MASK) != 0, (keyState & HUD_MODE_KEY_MASK) != 0);
            lastPlayer = player;
            lastKeyState = keyState;
        }
    }
}

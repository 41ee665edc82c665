/*
 * Each client tick start, builds a bit mask from the forward, jump and boost keys plus the
 * sprint-speed config flag. Only when that mask or the local player changes does it apply the
 * state locally through QuantumLegs.setKeyState and send it to the server through IC2Network.
 * lastPlayer and lastKeyState hold the values last sent. They are cleared while there is no
 * player, so the next player always gets a fresh send.
 */
package sviluppatore.ic2.client.item;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import sviluppatore.ic2.core.config.IC2Config;
import sviluppatore.ic2.core.item.armor.QuantumLegs;
import sviluppatore.ic2.core.network.IC2Network;

@Mod.EventBusSubscriber(modid = "ic2", value = Dist.CLIENT)
public class QuantumLegsCt {
    private static final int FORWARD_KEY_MASK = 1;
    private static final int JUMP_KEY_MASK = 2;
    private static final int BOOST_KEY_MASK = 4;
    private static final int SPRINT_MODE_MASK = 8;

    protected static LocalPlayer lastPlayer = null;
    /**
     * -1 never equals a built mask, which only ranges from 0 to 15, so the first tick with a
     * player always sends.
     */
    protected static int lastKeyState = -1;

    protected QuantumLegsCt() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;

        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;

        if (player == null) {
            lastPlayer = null;
            lastKeyState = -1;
            return;
        }

        int keyState = 0;
        boolean forwardKeyDown = false;
        boolean jumpKeyDown = false;
        boolean boostKeyDown = false;
        // The config is read on every tick, so a changed value is picked up and sent on the next
        // tick.
        boolean speedOnSprint = IC2Config.QUANTUM_SPEED_ON_SPRINT.get();

        // Movement keys only count while no screen is open
        if (minecraft.f_91080_ == null) {
            forwardKeyDown = minecraft.f_91066_.f_92085_.m_90857_();
            jumpKeyDown = minecraft.f_91066_.f_92089_.m_90857_();
            boostKeyDown = QuantumBootsCt.BOOST_KEY.get().m_90857_();

            if (forwardKeyDown) {
                keyState |= FORWARD_KEY_MASK;
            }
            if (jumpKeyDown) {
                keyState |= JUMP_KEY_MASK;
            }
            if (boostKeyDown) {
                keyState |= BOOST_KEY_MASK;
            }
        }

        // The sprint flag sits outside the screen check, so it is still reported while a screen is
        // open and the keys read as released.
        if (speedOnSprint) {
            keyState |= SPRINT_MODE_MASK;
        }

        // Example: forward and boost held gives 1 | 4 = 5. If the next tick also gives 5 for the
        // same player, nothing is applied or sent.
        if (player == lastPlayer && keyState == lastKeyState) return;

        // The individual booleans are passed, not the mask; the mask exists only for change
        // detection.
        QuantumLegs.setKeyState(player, forwardKeyDown, jumpKeyDown, boostKeyDown, speedOnSprint);
        IC2Network.sendQuantumLeggingsKeyState(forwardKeyDown, jumpKeyDown, boostKeyDown, speedOnSprint);
        lastPlayer = player;
        lastKeyState = keyState;
    }
}

/*
 * Tracks an ALT key mapping, bound to left Alt by default, and mirrors its state to
 * Wrench.setAltKeyDown locally and to the server through IC2Network. On each tick end it does this
 * only when the state or the player changed. Using an item with a Wrench while ALT is held sends
 * true at once, ahead of the end-of-tick check. The nested ModEvents class registers this mapping
 * and those of three other client classes on the mod event bus.
 */
package sviluppatore.ic2.client.item;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.util.Lazy;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

import sviluppatore.ic2.core.item.tool.Wrench;
import sviluppatore.ic2.core.network.IC2Network;

@Mod.EventBusSubscriber(modid = "ic2", value = Dist.CLIENT)
public class WrenchCt {
    /**
     * Lazy builds the mapping on first get, and the same instance is then both registered and
     * polled.
     */
    static final Lazy<KeyMapping> ALT_KEY = Lazy.of(
            () -> new KeyMapping(
                    "key.ic2.alt",
                    InputConstants.Type.KEYSYM,
                    GLFW.GLFW_KEY_LEFT_ALT,
                    "key.categories.ic2"
            )
    );

    /**
     * lastPlayer and lastAltState hold the values last sent. Both handlers update them so the tick
     * check does not resend an unchanged state.
     */
    protected static LocalPlayer lastPlayer = null;
    protected static boolean lastAltState = false;

    protected WrenchCt() {}

    @SubscribeEvent
    public static void onInteractionKeyMapping(InputEvent.InteractionKeyMappingTriggered event) {
        // Sends the alt state right away when a wrench is used with alt held
        if (!event.isUseItem() || !ALT_KEY.get().m_90857_()) return;

        LocalPlayer player = Minecraft.m_91087_().f_91074_;

        if (player == null) return;

        // Checks the stack in the hand the interaction event names, not always the main hand.
        ItemStack stack = player.m_21120_(event.getHand());

        if (!(stack.m_41720_() instanceof Wrench)) return;

        Wrench.setAltKeyDown(player, true);
        IC2Network.sendWrenchAltKeyState(true);
        lastPlayer = player;
        // Because this records true, the tick handler sends nothing more while ALT stays held, and
        // sends false once it is released.
        lastAltState = true;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        LocalPlayer player = Minecraft.m_91087_().f_91074_;

        // Clearing the state without a player means the first tick with a new player always sends,
        // unless that player's first state is false and lastPlayer still matched.
        if (player == null) {
            lastPlayer = null;
            lastAltState = false;
            return;
        }

        boolean altState = ALT_KEY.get().m_90857_();

        // The state is resent when the player object changes, even if the ALT state is the same.
        if (player == lastPlayer && altState == lastAltState) return;

        Wrench.setAltKeyDown(player, altState);
        IC2Network.sendWrenchAltKeyState(altState);
        lastPlayer = player;
        lastAltState = altState;
    }

    @Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static class ModEvents {
        protected ModEvents() {}

        @SubscribeEvent
        public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
            // Every Lazy mapping listed here is created on this first get, before the tick
            // handlers poll them.
            event.register(ALT_KEY.get());
            event.register(PainterCt.MODE_SWITCH.get());
            event.register(NightGogglesCt.HUD_MODE_KEY.get());
            event.register(QuantumBootsCt.BOOST_KEY.get());
        }
    }
}

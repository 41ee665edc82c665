/*
 * Turns a use action made while MODE_SWITCH is held into a mode-switch packet for the held tool
 * instead of a normal use. onInteractionKeyMapping handles use input that hits nothing or a MISS,
 * and onRightClickBlock handles right clicks on blocks. Both handlers pick the hand, skip the off
 * hand when the main hand is switchable, send the packet that matches the item type, and then
 * suppress the usual action. MODE_SWITCH is also read by JetpackCt, NightGogglesCt and
 * QuantumChestCt.
 */
package sviluppatore.ic2.client.item;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.util.Lazy;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import sviluppatore.ic2.core.item.tool.Chainsaw;
import sviluppatore.ic2.core.item.tool.Debug;
import sviluppatore.ic2.core.item.tool.ElectricWrench;
import sviluppatore.ic2.core.item.tool.IridiumDrill;
import sviluppatore.ic2.core.item.tool.MiningLaser;
import sviluppatore.ic2.core.item.tool.Painter;
import sviluppatore.ic2.core.item.tool.Sprayer;
import sviluppatore.ic2.core.network.IC2Network;

@Mod.EventBusSubscriber(modid = "ic2", value = Dist.CLIENT)
public class PainterCt {

    /**
     * Defaults to M; Lazy builds the mapping on the first get.
     */
    static final Lazy<KeyMapping> MODE_SWITCH = Lazy.of(() -> new KeyMapping(
        "key.ic2.mode_switch",
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_M,
        "key.categories.ic2"
    ));

    protected PainterCt() {
    }

    @SubscribeEvent
    public static void onInteractionKeyMapping(InputEvent.InteractionKeyMappingTriggered event) {
        // Only use-item triggers count; attack and pick triggers with MODE_SWITCH held pass
        // through untouched.
        if (event.isUseItem() && MODE_SWITCH.get().m_90857_()) {
            Minecraft minecraft = Minecraft.m_91087_();
            LocalPlayer player = minecraft.f_91074_;
            if (player == null) {
                return;
            }

            HitResult hitResult = minecraft.f_91077_;
            // A hit on anything but a MISS leaves this event alone; block clicks are handled by
            // onRightClickBlock instead.
            if (hitResult != null && hitResult.m_6662_() != HitResult.Type.MISS) {
                return;
            }

            // The main hand takes precedence when it holds a switchable item
            InteractionHand hand = event.getHand();
            // For an off-hand trigger while the main hand holds a switchable item, nothing is
            // sent, so only the main-hand item switches.
            if (hand == InteractionHand.OFF_HAND && isModeSwitchable(player.m_21205_())) {
                return;
            }

            ItemStack stack = player.m_21120_(hand);
            if (stack.m_41720_() instanceof Painter) {
                IC2Network.sendPainterModeSwitch(hand);
            } else if (stack.m_41720_() instanceof Sprayer) {
                IC2Network.sendSprayerModeSwitch(hand);
            } else if (stack.m_41720_() instanceof Chainsaw || stack.m_41720_() instanceof IridiumDrill || stack.m_41720_() instanceof MiningLaser || stack.m_41720_() instanceof ElectricWrench || stack.m_41720_() instanceof Debug) {
                IC2Network.sendElectricToolModeSwitch(hand);
            } else {
                return;
            }

            // Cancelling stops the normal use and setSwingHand(false) suppresses the arm swing;
            // unsupported items returned earlier and keep their normal behaviour.
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Runs only when the level's f_46443_ is set and MODE_SWITCH is held.
        if (!event.getLevel().f_46443_ || !MODE_SWITCH.get().m_90857_()) {
            return;
        }

        // The main hand takes precedence when it holds a switchable item
        InteractionHand hand = event.getHand();
        if (hand == InteractionHand.OFF_HAND && isModeSwitchable(event.getEntity().m_21205_())) {
            return;
        }

        ItemStack stack = event.getItemStack();
        if (stack.m_41720_() instanceof Painter) {
            IC2Network.sendPainterModeSwitch(hand);
        } else if (stack.m_41720_() instanceof Sprayer) {
            IC2Network.sendSprayerModeSwitch(hand);
        } else if (stack.m_41720_() instanceof Chainsaw || stack.m_41720_() instanceof IridiumDrill || stack.m_41720_() instanceof MiningLaser || stack.m_41720_() instanceof ElectricWrench || stack.m_41720_() instanceof Debug) {
            IC2Network.sendElectricToolModeSwitch(hand);
        } else {
            return;
        }

        // Denying the item use keeps the item from acting on the clicked block after the packet is
        // sent, while the event itself is not cancelled.
        event.setUseItem(Event.Result.DENY);
    }

    /**
     * Must list the same item types as the branches of both handlers, since the off-hand skip
     * relies on it to decide which hand sends the packet.
     */
    protected static boolean isModeSwitchable(ItemStack stack) {
        return stack.m_41720_() instanceof Painter || stack.m_41720_() instanceof Sprayer || stack.m_41720_() instanceof Chainsaw || stack.m_41720_() instanceof IridiumDrill || stack.m_41720_() instanceof MiningLaser || stack.m_41720_() instanceof ElectricWrench || stack.m_41720_() instanceof Debug;
    }
}

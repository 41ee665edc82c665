/*
 * Client-side wiring for the toolbox: during mod client setup it attaches a tooltip listener to
 * the game event bus and hands MenuScreens a lambda that builds a ToolboxScreen for the toolbox
 * menu type. The tooltip listener then acts only while a ToolboxScreen is the open screen, adding
 * a coloured mode line to each ChargeBattery stack. Nothing else attaches onItemTooltip, so the
 * tooltip line appears only after onClientSetup has run.
 */
package sviluppatore.ic2.client.gui;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.ChargeBattery;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ToolboxCt {
    /**
     * The class holds only static handlers, so nothing needs an instance.
     */
    protected ToolboxCt() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // This class subscribes on the mod bus, where ItemTooltipEvent is not posted, so the
        // tooltip handler has to be attached to the game bus by hand here.
        MinecraftForge.EVENT_BUS.addListener(ToolboxCt::onItemTooltip);

        // enqueueWork defers the registration to the main thread instead of running it during the
        // parallel setup stage.
        event.enqueueWork(() ->
            MenuScreens.m_96206_(
                IC2Registries.TOOLBOX_MENU.get(),
                (menu, playerInventory, title) -> new ToolboxScreen(menu, playerInventory, title)
            ));
    }

    protected static void onItemTooltip(ItemTooltipEvent event) {
        // Only annotate batteries while the toolbox screen is open
        if (!(Minecraft.m_91087_().f_91080_ instanceof ToolboxScreen)) {
            return;
        }

        if (event.getItemStack().m_41720_() instanceof ChargeBattery item) {
            boolean charging = item.getMode(event.getItemStack()).isEnabled();
            // The same translation key is used either way; only the colour tells the mode, red
            // when getMode reports enabled and green otherwise.
            event
                .getToolTip()
                .add(
                    Component.m_237115_("ic2.tooltip.mode.boxable").m_130940_(charging ? ChatFormatting.RED : ChatFormatting.GREEN)
                );
        }
    }
}

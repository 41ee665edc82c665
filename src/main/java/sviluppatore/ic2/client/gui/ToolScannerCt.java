/*
 * Registers ToolScannerScreen as the screen for TOOL_SCANNER_MENU from the client setup event,
 * deferred through enqueueWork. The class holds no state, and its only constructor is protected
 * and empty.
 */
package sviluppatore.ic2.client.gui;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.tool.ToolScannerMu;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ToolScannerCt {
    protected ToolScannerCt() {}

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> MenuScreens.m_96206_(IC2Registries.TOOL_SCANNER_MENU.get(),
                (menu, playerInventory, title) -> new ToolScannerScreen(menu, playerInventory, title)
        ));
    }
}

/*
 * Registers, during client mod setup, a factory that opens a CropnalyzerScreen for the cropnalyzer
 * menu type. The registration is queued with enqueueWork so it runs on the main thread.
 */
package sviluppatore.ic2.client.gui;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.tool.CropnalyzerMu;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class CropnalyzerCt {
   /**
    * The class only carries the static event handler.
    */
   protected CropnalyzerCt() {
   }

   @SubscribeEvent
   public static void onClientSetup(FMLClientSetupEvent event) {
      // The factory casts each menu to CropnalyzerMu.
      event.enqueueWork(() -> MenuScreens.m_96206_((MenuType)IC2Registries.CROPNALYZER_MENU.get(), (menu, playerInventory, title) -> new CropnalyzerScreen((CropnalyzerMu)menu, playerInventory, title)));
   }
}

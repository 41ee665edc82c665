/*
 * Registers ContainmentScreen as the factory for CONTAINMENT_BOX_MENU during client setup, on the
 * main thread through enqueueWork.
 */
package sviluppatore.ic2.client.gui;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ContainmentCt {
    /**
     * Only the static subscriber is used, so no instance is needed.
     */
    protected ContainmentCt() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> MenuScreens.m_96206_(
                IC2Registries.CONTAINMENT_BOX_MENU.get(),
                (menu, playerInventory, title) -> new ContainmentScreen(menu, playerInventory, title)
        ));
    }
}

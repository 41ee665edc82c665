/*
 * On each client recipe update, rebuilds the shared UU instance from the event's recipe manager
 * and from data taken from the loaded level.
 */
package sviluppatore.ic2.client;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RecipesUpdatedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import sviluppatore.ic2.core.uu.UU;

@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "ic2", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class UuCt {

    protected UuCt() {
    }

    @SubscribeEvent
    public static void onRecipesUpdated(RecipesUpdatedEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // With no level loaded there is nothing to rebuild against, so the update is ignored.
        if (minecraft.f_91073_ != null) {
            UU.instance.rebuild(event.getRecipeManager(), minecraft.f_91073_.m_9598_());
        }
    }
}

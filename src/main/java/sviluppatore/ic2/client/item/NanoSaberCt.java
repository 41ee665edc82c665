/*
 * During client setup on the mod bus, registers an active item property for the nano saber that
 * model overrides can read to switch appearance.
 */
package sviluppatore.ic2.client.item;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.tool.NanoSaber;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class NanoSaberCt {

    private static final ResourceLocation ACTIVE_PROPERTY = new ResourceLocation("ic2", "active");

    protected NanoSaberCt() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            // The property yields 1.0 when NanoSaber.isActive is true for the stack and 0.0
            // otherwise, so an override with a threshold of 1 matches only active sabers.
            ItemProperties.register(
                IC2Registries.NANO_SABER.get(),
                ACTIVE_PROPERTY,
                (stack, level, entity, interaction) -> ((NanoSaber) IC2Registries.NANO_SABER.get()).isActive(stack) ? 1.0f : 0.0f
            );
        });
    }
}

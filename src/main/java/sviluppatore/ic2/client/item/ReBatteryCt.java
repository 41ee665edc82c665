/*
 * During client setup, registers the "ic2:charge_level" item property on the discharged RE battery
 * item. Its value for each stack comes from that item's getChargeLevel, so model overrides can
 * select by charge.
 */
package sviluppatore.ic2.client.item;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ReBatteryCt {
    private static final ResourceLocation CHARGE_LEVEL_PROPERTY = new ResourceLocation("ic2", "charge_level");

    protected ReBatteryCt() {}

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the registration to the main thread instead of running it on the
        // parallel setup thread.
        event.enqueueWork(
                () -> ItemProperties.register(
                        IC2Registries.RE_BATTERY_DISCHARGED.get(),
                        CHARGE_LEVEL_PROPERTY,
                        (stack, world, entity, seed) -> IC2Registries.RE_BATTERY_DISCHARGED.get().getChargeLevel(stack)
                )
        );
    }
}

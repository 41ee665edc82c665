/*
 * On the client only, registers a charge_level item property for the advanced RE battery, so item
 * models can pick a texture from the value AdvBattery.getChargeLevel returns for the stack being
 * rendered.
 */
package sviluppatore.ic2.client.item;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.AdvBattery;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class AdvBatteryCt {
    private static final ResourceLocation CHARGE_LEVEL_PROPERTY = new ResourceLocation("ic2", "charge_level");

    protected AdvBatteryCt() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the registration to the main thread after setup. The getter
        // re-fetches and casts the registry entry on every evaluation, so the entry must be an
        // AdvBattery or rendering throws ClassCastException.
        event.enqueueWork(() -> ItemProperties.register(
            IC2Registries.ADVANCED_RE_BATTERY.get(),
            CHARGE_LEVEL_PROPERTY,
            (stack, level, entity, seed) -> ((AdvBattery) IC2Registries.ADVANCED_RE_BATTERY.get()).getChargeLevel(stack)
        ));
    }
}

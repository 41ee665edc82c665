/*
 * During client setup on the mod bus, registers a charge_level item property for the energy
 * crystal and the lapotron crystal, so their models can choose a variant from each stack's charge
 * level.
 */
package sviluppatore.ic2.client.item;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.EnergyCrystal;
import sviluppatore.ic2.core.item.Lapotron;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class LapotronCt {

    private static final ResourceLocation CHARGE_LEVEL_PROPERTY = new ResourceLocation("ic2", "charge_level");

    protected LapotronCt() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork runs the registration on the main thread after the parallel setup event
        // rather than inside the handler.
        event.enqueueWork(() -> {
            // Each lambda looks up the registered item again on every call and casts it; the cast
            // throws if that registry entry is not an EnergyCrystal or Lapotron respectively.
            ItemProperties.register(IC2Registries.ENERGY_CRYSTAL.get(), CHARGE_LEVEL_PROPERTY, (stack, level, entity, interaction) -> ((EnergyCrystal) IC2Registries.ENERGY_CRYSTAL.get()).getChargeLevel(stack));
            ItemProperties.register(IC2Registries.LAPOTRON_CRYSTAL.get(), CHARGE_LEVEL_PROPERTY, (stack, level, entity, interaction) -> ((Lapotron) IC2Registries.LAPOTRON_CRYSTAL.get()).getChargeLevel(stack));
        });
    }
}

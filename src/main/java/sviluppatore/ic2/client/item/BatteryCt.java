/*
 * During client setup, registers the same charge_level item property on four charging battery
 * items through one helper. Each item's property reads that item's own
 * ChargeBattery.getChargeLevel for the rendered stack.
 */
package sviluppatore.ic2.client.item;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.ChargeBattery;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class BatteryCt {
    private static final ResourceLocation CHARGE_LEVEL_PROPERTY = new ResourceLocation("ic2", "charge_level");

    protected BatteryCt() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // All four registrations run together on the main thread once setup finishes. Each cast
        // assumes that registry entry is a ChargeBattery, so a different item type fails here
        // instead of at render time.
        event.enqueueWork(() -> {
            registerChargeLevel((ChargeBattery) IC2Registries.CHARGING_RE_BATTERY.get());
            registerChargeLevel((ChargeBattery) IC2Registries.CHARGING_ADVANCED_BATTERY.get());
            registerChargeLevel((ChargeBattery) IC2Registries.CHARGING_ENERGY_CRYSTAL.get());
            registerChargeLevel((ChargeBattery) IC2Registries.CHARGING_LAPOTRON_CRYSTAL.get());
        });
    }

    /**
     * The lambda captures item, so every evaluation calls that item's getChargeLevel directly
     * without looking up the registry again. Adding another charging battery needs just one more
     * call above.
     */
    protected static void registerChargeLevel(ChargeBattery item) {
        ItemProperties.register(item, CHARGE_LEVEL_PROPERTY, (stack, level, entity, seed) -> item.getChargeLevel(stack));
    }
}

/*
 * On the client only, registers a boat_variant item property for the IC2 boat item that turns the
 * stack's variant into a float, so the item model can select a texture per variant.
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
import sviluppatore.ic2.core.item.Boat;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class BoatCt {
    private static final ResourceLocation BOAT_VARIANT_PROPERTY = new ResourceLocation("ic2", "boat_variant");

    protected BoatCt() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // The getter divides the variant from IC2_BOAT's getVariant by 4. For example, variant 3
        // yields 0.75, variant 1 yields 0.25 and variant 0 yields 0. Registration is deferred to
        // the main thread through enqueueWork.
        event.enqueueWork(() -> ItemProperties.register(
            (Item) IC2Registries.IC2_BOAT.get(),
            BOAT_VARIANT_PROPERTY,
            (stack, level, entity, seed) -> IC2Registries.IC2_BOAT.get().getVariant(stack) / 4F
        ));
    }
}

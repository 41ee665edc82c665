/*
 * On the client only, registers a cable_variant item property for the cable item, mapping each
 * stack's variant to a float that the item model uses to choose its appearance.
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
import sviluppatore.ic2.core.item.block.Cable;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class CableCt {
    private static final ResourceLocation CABLE_VARIANT_PROPERTY = new ResourceLocation("ic2", "cable_variant");

    protected CableCt() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // The getter divides the variant from CABLE_ITEM's getVariant by 16. For example, variant
        // 8 yields 0.5 and variant 4 yields 0.25. enqueueWork keeps the registration on the main
        // thread.
        event.enqueueWork(() -> ItemProperties.register(
            (Item) IC2Registries.CABLE_ITEM.get(),
            CABLE_VARIANT_PROPERTY,
            (stack, level, entity, seed) -> IC2Registries.CABLE_ITEM.get().getVariant(stack) / 16F
        ));
    }
}

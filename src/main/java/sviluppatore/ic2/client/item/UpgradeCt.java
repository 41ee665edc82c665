package sviluppatore.ic2.client.item;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import sviluppatore.ic2.core.init.IC2Registries;

/**
 * Registers on the mod bus, client side only, during client setup.
 */
@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class UpgradeCt {
    /**
     * Item model overrides must refer to this exact property name.
     */
    private static final ResourceLocation UPGRADE_MODEL_PROPERTY = new ResourceLocation("ic2", "upgrade_model");

    protected UpgradeCt() {}

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(
                () -> ItemProperties.register(
                        IC2Registries.UPGRADE_MODULE.get(),
                        UPGRADE_MODEL_PROPERTY,
                        (stack, world, entity, seed) -> IC2Registries.UPGRADE_MODULE.get().getModelIndex(stack) / 32.0F
                )
        );
    }
}

/*
 * On the client only, registers a booze_texture item property for the booze mug, whose value is
 * BoozeMug.getTextureIndex for the rendered stack, so the model can switch textures.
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
import sviluppatore.ic2.core.item.BoozeMug;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class BoozeMugCt {
    private static final ResourceLocation BOOZE_TEXTURE_PROPERTY = new ResourceLocation("ic2", "booze_texture");

    protected BoozeMugCt() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // The index is returned without scaling, so index 2 yields 2.0. The registry entry is
        // re-fetched and cast to BoozeMug on every evaluation, and registration waits for the main
        // thread via enqueueWork.
        event.enqueueWork(() -> ItemProperties.register(
            IC2Registries.MUG_BOOZE.get(),
            BOOZE_TEXTURE_PROPERTY,
            (stack, level, entity, seed) -> ((BoozeMug) IC2Registries.MUG_BOOZE.get()).getTextureIndex(stack)
        ));
    }
}

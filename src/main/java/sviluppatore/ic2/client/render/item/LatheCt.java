package sviluppatore.ic2.client.render.item;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client bootstrap for lathe blank models.
 * <p>
 * Registers the standalone static blank models used by {@link LatheRenderer}.
 */
@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class LatheCt {
    
    protected LatheCt() {
    }
    
    @SubscribeEvent
    public static void onRegisterAdditionalModels(final ModelEvent.RegisterAdditional event) {
        event.register(LatheRenderer.IRON_STATIC_MODEL);
        event.register(LatheRenderer.WOOD_STATIC_MODEL);
    }
}

/*
 * Draws dynamite and sticky dynamite entities through ThrownItemRenderer, passing 1.0 and false to
 * its constructor and setting the inherited f_114477_ to 0. A client-only subscriber on the mod
 * bus registers the same constructor for both entity types, so each type gets its own renderer
 * built alike.
 */
package sviluppatore.ic2.client.render;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import sviluppatore.ic2.core.block.DynamiteEntity;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class DynamiteRenderer<T extends DynamiteEntity> extends ThrownItemRenderer<T>
{
    public DynamiteRenderer(EntityRendererProvider.Context context) {
        super(context, 1.0f, false);
        this.f_114477_ = 0;
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(IC2Registries.DYNAMITE_ENTITY.get(), DynamiteRenderer::new);
        event.registerEntityRenderer(IC2Registries.STICKY_DYNAMITE_ENTITY.get(), DynamiteRenderer::new);
    }
}

/*
 * Draws the industrial TNT entity as a block state taken from INDUSTRIAL_TNT. The block swells as
 * m_32100_ nears zero and flashes a tinted overlay. A client-only subscriber on the mod bus
 * registers the renderer for the entity type.
 */
package sviluppatore.ic2.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import sviluppatore.ic2.core.block.ITNTEntity;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ITNTRenderer extends EntityRenderer<ITNTEntity>
{
    protected BlockRenderDispatcher blockRenderer;

    public ITNTRenderer(EntityRendererProvider.Context context) {
        super(context);

        this.blockRenderer = context.m_234597_();
        this.f_114477_ = 0.5f;
    }

    @Override
    public void m_7392_(ITNTEntity entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.m_85836_();
        poseStack.m_252880_(0.0f, 0.5f, 0.0f);
        float remaining = entity.m_32100_() - partialTick + 1.0f;

        if (remaining < 10.0f) {
            float scale = 1.0f - remaining / 10.0f;
            scale = Math.max(0.0f, Math.min(1.0f, scale));
            scale *= scale;
            scale *= scale;
            // Under 10, the swell is the fourth power of progress, adding at most 30%. For
            // example, remaining 5 gives 0.5, then 0.0625, then a scale of 1.01875; remaining 1
            // gives 0.9, then 0.6561, then 1.197.
            scale = 1.0f + scale * 0.3f;

            poseStack.m_85841_(scale, scale, scale);
        }

        poseStack.m_252781_(Axis.f_252436_.m_252977_(-90.0f));
        poseStack.m_252880_(-0.5f, -0.5f, 0.5f);

        float overlayValue = (1.0f - remaining / 100.0f) * 0.8f;
        // The overlay alternates every 5 units of m_32100_: 12 / 5 = 2 is even and draws the
        // tinted overlay, while 7 / 5 = 1 is odd and draws the default one. The tint value is 0.72
        // at remaining 10.
        int overlay = entity.m_32100_() / 5 % 2 == 0 ? OverlayTexture.m_118093_(OverlayTexture.m_118088_(overlayValue), 10) : OverlayTexture.f_118083_;

        blockRenderer.m_110912_(IC2Registries.INDUSTRIAL_TNT.get().m_49966_(), poseStack, buffer, packedLight, overlay);

        // Popping before the superclass call hands the superclass the unmodified pose.
        poseStack.m_85849_();

        super.m_7392_(entity, yaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(ITNTEntity entity) {
        return InventoryMenu.f_39692_;
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(IC2Registries.INDUSTRIAL_TNT_ENTITY.get(), ITNTRenderer::new);
    }
}

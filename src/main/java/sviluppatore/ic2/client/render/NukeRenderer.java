/*
 * Draws the primed nuke by rendering the nuke block's default state through the block renderer
 * held from the context. Over the last ten units of its fuse the block grows slightly, and it
 * flashes white on alternate five-unit spans. The fuse value m_32100_ drives both the growth and
 * the flash. A MOD-bus client handler registers the renderer for the nuke entity type.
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import sviluppatore.ic2.core.block.NukeBlock;
import sviluppatore.ic2.core.block.NukeEntity;
import sviluppatore.ic2.core.init.IC2Registries;

/**
 * Entity renderer for the primed nuclear bomb.
 * <p>
 * Renders a flashing nuke block that scales up as the fuse burns down.
 */
@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class NukeRenderer extends EntityRenderer<NukeEntity> {

    protected BlockRenderDispatcher blockRenderer;

    public NukeRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.blockRenderer = context.m_234597_();
        this.f_114477_ = 0.5F;
    }

    @Override
    public void m_7392_(NukeEntity entity, float yaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.m_85836_();
        poseStack.m_252880_(0.0F, 0.5F, 0.0F);

        // The fuse is interpolated by the partial tick, plus one. For example, fuse 5 at
        // partialTick 0.5 gives 5.5.
        float remainingFuse = entity.m_32100_() - partialTick + 1.0F;

        // Scale-up as detonation approaches.
        if (remainingFuse < 10.0F) {
            // Worked example: remainingFuse 5 gives 0.5; raising it to the fourth power gives
            // 0.0625, so the scale is 1 + 0.0625 × 0.3 = 1.01875. At remainingFuse 0 the scale
            // reaches its top value of 1.3.
            float scaleFactor = 1.0F - remainingFuse / 10.0F;
            // The clamp keeps the factor within 0..1 when remainingFuse drops below zero, which
            // would otherwise push the scale past 1.3.
            scaleFactor = Math.max(0.0F, Math.min(1.0F, scaleFactor));
            scaleFactor *= scaleFactor;
            scaleFactor *= scaleFactor;
            scaleFactor = 1.0F + scaleFactor * 0.3F;
            poseStack.m_85841_(scaleFactor, scaleFactor, scaleFactor);
        }

        poseStack.m_252781_(Axis.f_252436_.m_252977_(-90.0F));
        poseStack.m_252880_(-0.5F, -0.5F, 0.5F);

        // White flash overlay.
        float flashAlpha = (1.0F - remainingFuse / 100.0F) * 0.8F;
        // Integer division toggles the flash every 5 fuse units: 0–4 flash, 5–9 do not, 10–14
        // flash. Only an even quotient selects the white overlay.
        int overlay = (entity.m_32100_() / 5) % 2 == 0
                ? OverlayTexture.m_118093_(OverlayTexture.m_118088_(flashAlpha), 10)
                : OverlayTexture.f_118083_;

        blockRenderer.m_110912_(
                ((NukeBlock) IC2Registries.NUKE.get()).m_49966_(),
                poseStack, buffer, packedLight, overlay
        );

        poseStack.m_85849_();
        super.m_7392_(entity, yaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(NukeEntity entity) {
        return InventoryMenu.f_39692_;
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(
                (EntityType) IC2Registries.NUKE_ENTITY.get(),
                NukeRenderer::new
        );
    }
}

/*
 * Draws the plasma particle entity as one square quad. The render method applies the rotation
 * taken from f_114476_ and then reads the pose matrices. It then feeds four corners through
 * vertex, which fixes z at 0, the normal at +Z and the light at a constant value. A MOD-bus client
 * handler registers the renderer for the plasma particle entity type.
 */
package sviluppatore.ic2.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.tool.PlasmaParticle;

/**
 * Renderer for {@link PlasmaParticle}: a single fullbright, camera-facing
 * quad drawn with the beam texture.
 */
@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class PlasmaRenderer extends EntityRenderer<PlasmaParticle> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("ic2", "textures/models/beam.png");

    /**
     * This is the half-width of the quad: corners sit at ±0.4, so the square is 0.8 across.
     */
    private static final float RADIUS = 0.4F;

    public PlasmaRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(PlasmaParticle entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        poseStack.m_85836_();
        // The rotation must be applied before the matrices are read below, because the matrices
        // captured at that point are the ones all four corners use.
        poseStack.m_252781_(f_114476_.m_253208_());

        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normal = pose.m_252943_();

        VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_110488_(TEXTURE));

        // Corners run counter-clockwise from the bottom-left. v is 1 at the bottom and 0 at the
        // top, so the image's top row maps to the quad's top edge.
        vertex(consumer, matrix, normal, -RADIUS, -RADIUS, 0.0F, 1.0F);
        vertex(consumer, matrix, normal,  RADIUS, -RADIUS, 1.0F, 1.0F);
        vertex(consumer, matrix, normal,  RADIUS,  RADIUS, 1.0F, 0.0F);
        vertex(consumer, matrix, normal, -RADIUS,  RADIUS, 0.0F, 0.0F);

        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(PlasmaParticle entity) {
        return TEXTURE;
    }

    protected static void vertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                                 float x, float y, float u, float v) {
        // The constant 15728880 is written for every corner in place of the caller's packedLight,
        // so the lighting at the entity's position has no effect here.
        consumer.m_252986_(matrix, x, y, 0.0F)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(normal, 0.0F, 0.0F, 1.0F)
                .m_5752_();
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(
                (EntityType) IC2Registries.PLASMA_PARTICLE_ENTITY.get(),
                PlasmaRenderer::new
        );
    }
}

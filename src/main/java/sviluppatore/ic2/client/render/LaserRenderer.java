/*
 * Draws the mining laser projectile as textured quads. The render method skips an entity whose
 * previous and current yaw and pitch are all zero. Otherwise it orients the pose by the
 * interpolated angles, scales and shifts it, then emits two cap quads and four body quads through
 * emitQuad, which passes each corner to emitVertex. After each body quad the pose is rolled 90°
 * and its matrices are read again, so the four quads land at different angles around the beam
 * axis. A static MOD-bus client handler registers the renderer for the mining laser entity type.
 */
package sviluppatore.ic2.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.tool.MiningLaserEntity;

/**
 * Entity renderer for the mining laser projectile.
 * <p>
 * Draws two end caps and four body quads rotated around the beam axis,
 * all using the laser texture.
 */
@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class LaserRenderer extends EntityRenderer<MiningLaserEntity> {

    /**
     * The texture is shared by the render type used for drawing and by the value m_5478_ returns.
     */
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("ic2", "textures/entity/mining_laser.png");

    /**
     * Model units are multiplied by this factor, so the body's 16 units from x = -8 to 8 span 16 ×
     * 0.05625 = 0.9 of a world unit, and its 4-unit width spans 0.225.
     */
    private static final float SCALE = 0.05625F;

    public LaserRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(MiningLaserEntity entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // All four angles being exactly zero makes the method return before anything is drawn, and
        // this early return also skips the superclass render call at the end.
        if (entity.f_19859_ == 0.0F && entity.f_19860_ == 0.0F
                && entity.m_146908_() == 0.0F && entity.m_146909_() == 0.0F) {
            return;
        }

        poseStack.m_85836_();

        // Orient along the entity's interpolated yaw and pitch.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(
                Mth.m_14179_(partialTick, entity.f_19859_, entity.m_146908_()) - 90.0F));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(
                Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_())));

        // Rotate 45° around the beam axis for the diagonal cross look.
        poseStack.m_252781_(Axis.f_252529_.m_252977_(45.0F));

        poseStack.m_85841_(SCALE, SCALE, SCALE);
        // This shift comes after the scale, so it is in model units: 4 × 0.05625 = 0.225 of a
        // world unit along the beam axis.
        poseStack.m_252880_(-4.0F, 0.0F, 0.0F);

        // One consumer serves all six quads, so every quad uses the same texture, packedLight and
        // render type.
        VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_110458_(TEXTURE));
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normal = pose.m_252943_();

        // End caps at x = -7, facing both ways
        emitQuad(consumer, matrix, normal, packedLight,
                -7.0F, -2.0F, -2.0F, 0.0F, 0.15625F,
                -7.0F, -2.0F,  2.0F, 0.15625F, 0.15625F,
                -7.0F,  2.0F,  2.0F, 0.15625F, 0.3125F,
                -7.0F,  2.0F, -2.0F, 0.0F, 0.3125F,
                1.0F, 0.0F, 0.0F);
        // These are the same four corners as the first cap, mirrored in y, which reverses the
        // winding. With the -X normal this cap faces the opposite way, and it reuses the same
        // 0.15625-square texture region.
        emitQuad(consumer, matrix, normal, packedLight,
                -7.0F,  2.0F, -2.0F, 0.0F, 0.15625F,
                -7.0F,  2.0F,  2.0F, 0.15625F, 0.15625F,
                -7.0F, -2.0F,  2.0F, 0.15625F, 0.3125F,
                -7.0F, -2.0F, -2.0F, 0.0F, 0.3125F,
                -1.0F, 0.0F, 0.0F);

        // Body: four quads, each rolled 90° further around the beam axis
        for (int i = 0; i < 4; i++) {
            // The body quad lies flat at z = 0, spanning x -8..8 and y -2..2, with u 0..0.5 and v
            // 0..0.15625. Its +Z normal is taken in the current rolled frame.
            emitQuad(consumer, matrix, normal, packedLight,
                    -8.0F, -2.0F, 0.0F, 0.0F, 0.0F,
                     8.0F, -2.0F, 0.0F, 0.5F,  0.0F,
                     8.0F,  2.0F, 0.0F, 0.5F,  0.15625F,
                    -8.0F,  2.0F, 0.0F, 0.0F,  0.15625F,
                    0.0F, 0.0F, 1.0F);
            // Together with the earlier 45° roll, the four quads sit at 45°, 135°, 225° and 315°.
            // This forms two crossed planes, each drawn once from each side.
            poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0F));

            // Refresh pose state after the rotation.
            pose = poseStack.m_85850_();
            matrix = pose.m_252922_();
            normal = pose.m_252943_();
        }

        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(MiningLaserEntity entity) {
        return TEXTURE;
    }

    // ── Vertex helpers ───────────────────────────────────────────────────

    protected static void emitQuad(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                                   int packedLight,
                                   float x4, float y4, float z4, float u0, float v0,
                                   float x0, float y0, float z0, float u1, float v1,
                                   float x1, float y1, float z1, float u2, float v2,
                                   float x2, float y2, float z2, float u3, float v3,
                                   float normX, float normY, float normZ) {
        // Corners are emitted in argument order, and that order sets the winding. Each corner gets
        // its own UV pair, while all four share one normal, so the quad is flat-shaded.
        emitVertex(consumer, matrix, normal, packedLight, x4, y4, z4, u0, v0, normX, normY, normZ);
        emitVertex(consumer, matrix, normal, packedLight, x0, y0, z0, u1, v1, normX, normY, normZ);
        emitVertex(consumer, matrix, normal, packedLight, x1, y1, z1, u2, v2, normX, normY, normZ);
        emitVertex(consumer, matrix, normal, packedLight, x2, y2, z2, u3, v3, normX, normY, normZ);
    }

    protected static void emitVertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                                     int packedLight,
                                     float x, float y, float z,
                                     float u, float v,
                                     float normX, float normY, float normZ) {
        // Colour is fixed at 255 in all four channels, so the texture is not tinted. packedLight
        // is passed through unchanged from the caller.
        consumer.m_252986_(matrix, x, y, z)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(normal, normX, normY, normZ)
                .m_5752_();
    }

    // ── Registration ─────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The raw EntityType cast lets the registry entry's type be passed where the renderer's
        // generic entity type is expected.
        event.registerEntityRenderer(
                (EntityType) IC2Registries.MINING_LASER_ENTITY.get(),
                LaserRenderer::new
        );
    }
}

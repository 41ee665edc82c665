/*
 * Draws IC2 boats from a five-box hull model, using the texture each boat entity reports. On the
 * client mod bus, onRegisterLayerDefinitions registers createModelLayer under MODEL_LAYER and
 * onRegisterRenderers binds the renderer to the carbon, rubber and electric boat types. Each
 * constructor fetches its model part for MODEL_LAYER, so both must use the same key. Rendering
 * rotates by yaw, adds a rocking tilt while the boat is hurt, turns the model over and draws it.
 */
package sviluppatore.ic2.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.BoatEntity;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class BoatRenderer<T extends BoatEntity> extends EntityRenderer<T>
{
    /**
     * This key links the layer definition to the part fetched in the constructor, so changing it
     * in only one place breaks that link.
     */
    private static final ModelLayerLocation MODEL_LAYER = new ModelLayerLocation(
            new ResourceLocation("ic2", "ic2_boat"), "main");

    protected ModelPart root;

    public BoatRenderer(EntityRendererProvider.Context context) {
        super(context);

        this.f_114477_ = 0.5f;
        this.root = context.m_174023_(MODEL_LAYER);
    }

    public void m_7392_(T entity, float yaw, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        poseStack.m_85836_();

        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0f - yaw));

        // partialTicks is subtracted from both timers for smooth motion. Only damageTime is
        // clamped at zero; a hurtTime of zero or less skips the tilt entirely.
        float hurtTime = entity.m_38385_() - partialTicks;
        float damageTime = entity.m_38384_() - partialTicks;

        if (damageTime < 0.0f)
            damageTime = 0.0f;

        if (hurtTime > 0.0f)
            poseStack.m_252781_(Axis.f_252529_.m_252977_(Mth.m_14031_(hurtTime) * hurtTime * damageTime / 10.0f * entity.m_38386_()));

        // Negating X and Y equals a half turn about Z, which turns the model upside down relative
        // to its definition.
        poseStack.m_85841_(-1.0f, -1.0f, 1.0f);

        VertexConsumer vertexConsumer = bufferSource.m_6299_(RenderType.m_110458_(m_5478_(entity)));
        root.m_104301_(poseStack, vertexConsumer, packedLight, OverlayTexture.f_118083_);

        // Popping before the superclass call means the superclass gets the pose it was handed,
        // without the boat's rotation or flip.
        poseStack.m_85849_();

        super.m_7392_(entity, yaw, partialTicks, poseStack, bufferSource, packedLight);
    }

    public ResourceLocation m_5478_(T entity) {
        return entity.getBoatTexture();
    }

    /**
     * Builds a 64x32-textured mesh with a 24x16x4 bottom turned a quarter turn about X and four
     * 20x6x2 walls. The walls sit 11 units out on X or 9 on Z and are turned 270, 90, 180 and 0
     * degrees about Y. All the walls take texture offset (0,0) and so share one region, while the
     * bottom uses (0,8).
     */
    protected static LayerDefinition createModelLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition root = meshdefinition.m_171576_();

        root.m_171599_("bottom",
                CubeListBuilder.m_171558_().m_171514_(0, 8).m_171481_(-12, -8, -3, 24, 16, 4),
                PartPose.m_171423_(0, 4, 0, 1.5707964f, 0, 0));
        root.m_171599_("left",
                CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-10, -7, -1, 20, 6, 2),
                PartPose.m_171423_(-11, 4, 0, 0, 4.712389f, 0));
        root.m_171599_("right",
                CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-10, -7, -1, 20, 6, 2),
                PartPose.m_171423_(11, 4, 0, 0, 1.5707964f, 0));
        root.m_171599_("front",
                CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-10, -7, -1, 20, 6, 2),
                PartPose.m_171423_(0, 4, -9, 0, (float) Math.PI, 0));
        root.m_171599_("back",
                CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-10, -7, -1, 20, 6, 2),
                PartPose.m_171419_(0, 4, 9));

        return LayerDefinition.m_171565_(meshdefinition, 64, 32);
    }

    @SubscribeEvent
    public static void onRegisterLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(MODEL_LAYER, BoatRenderer::createModelLayer);
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(IC2Registries.CARBON_BOAT_ENTITY.get(), context -> new BoatRenderer<>(context));
        event.registerEntityRenderer(IC2Registries.RUBBER_BOAT_ENTITY.get(), context -> new BoatRenderer<>(context));
        event.registerEntityRenderer(IC2Registries.ELECTRIC_BOAT_ENTITY.get(), context -> new BoatRenderer<>(context));
    }
}

/*
 * Renders crop block entities as a # of textured planes. With no crop it draws the stick texture,
 * plain or upgraded. Otherwise it picks the texture for the crop's size from a per-card cache,
 * built on first use from the card's texture list. For visual infestation levels 1 to 5, a
 * matching overlay is drawn on a slightly enlarged copy of the same shape.
 */
package sviluppatore.ic2.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.IdentityHashMap;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import sviluppatore.ic2.core.crop.CropBE;
import sviluppatore.ic2.core.crop.CropCard;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CropRenderer implements BlockEntityRenderer<CropBE>
{
    private final static ResourceLocation STICK = new ResourceLocation("ic2", "textures/block/crop/stick.png");
    private final static ResourceLocation UPGRADED_STICK = new ResourceLocation("ic2", "textures/block/crop/stick.upgraded.png");

    /**
     * Indexed by infestation level minus one, so only levels 1 to 5 show an overlay.
     */
    private final static ResourceLocation[] INFESTED = new ResourceLocation[] {
            new ResourceLocation("ic2", "textures/block/crop/infested.1.png"),
            new ResourceLocation("ic2", "textures/block/crop/infested.2.png"),
            new ResourceLocation("ic2", "textures/block/crop/infested.3.png"),
            new ResourceLocation("ic2", "textures/block/crop/infested.4.png"),
            new ResourceLocation("ic2", "textures/block/crop/infested.5.png")
    };

    /**
     * Keyed by CropCard identity, not equals. Entries are filled lazily in render and never
     * removed, so each card's list is converted once per renderer.
     */
    private final IdentityHashMap<CropCard, ResourceLocation[]> textures = new IdentityHashMap<>();

    public CropRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(CropBE cropBE, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        ResourceLocation texture;
        CropCard crop = cropBE.getCrop();

        if (crop == null) {
            texture = cropBE.isUpgraded() ? UPGRADED_STICK : STICK;
        } else {
            int size = cropBE.getSize();
            ResourceLocation[] textures = this.textures.get(crop);

            if (textures == null) {
                List<ResourceLocation> locations = crop.getTexturesLocation();

                textures = new ResourceLocation[locations.size()];

                for (int i = 0; i < textures.length; i++) {
                    ResourceLocation location = locations.get(i);

                    // Turns a location such as ic2:block/crop/x into
                    // ic2:textures/block/crop/x.png, the full path of the texture file.
                    textures[i] = new ResourceLocation(location.m_135827_(), "textures/" + location.m_135815_() + ".png");
                }

                this.textures.put(crop, textures);
            }

            // Size selects a 1-based texture, so size 3 uses textures[2]. A size of 0 or past the
            // list returns before anything is drawn, infestation included.
            if (size < 1 || size > textures.length)
                return;

            texture = textures[size - 1];
        }

        VertexConsumer vertexConsumer = bufferSource.m_6299_(RenderType.m_110452_(texture));
        PoseStack.Pose pose = poseStack.m_85850_();

        renderCross(vertexConsumer, pose, packedLight, packedOverlay);

        int infestation = cropBE.getVisualInfestedLevel();

        if (infestation > 0 && infestation <= INFESTED.length) {
            ResourceLocation infestedTexture = INFESTED[infestation - 1];

            vertexConsumer = bufferSource.m_6299_(RenderType.m_110452_(infestedTexture));
            poseStack.m_85836_();
            // Translating to the centre, scaling and translating back enlarges the shape about the
            // centre in X and Z only, so the plane at x 0.25 moves to 0.24875. The overlay
            // therefore sits just outside the crop planes instead of exactly on them.
            poseStack.m_85837_(0.5, 0.0, 0.5);
            poseStack.m_85841_(1.005f, 1.0f, 1.005f);
            poseStack.m_85837_(-0.5, 0.0, -0.5);
            renderCross(vertexConsumer, poseStack.m_85850_(), packedLight, packedOverlay);
            // Popping keeps the enlargement from affecting anything rendered later.
            poseStack.m_85849_();
        }
    }

    /**
     * Draws eight quads. Planes at x 0.25 and 0.75 run along Z, planes at z 0.25 and 0.75 run
     * along X, and each pair repeats one line with its ends swapped and its normal reversed.
     */
    private static void renderCross(VertexConsumer vertexConsumer, PoseStack.Pose pose, int packedLight, int packedOverlay) {
        // Two planes per line of the # shape, one facing each way
        renderPlane(vertexConsumer, pose, 0.25f, 0.0f, 0.25f, 1.0f, -1.0f, 0.0f, packedLight, packedOverlay);
        renderPlane(vertexConsumer, pose, 0.25f, 1.0f, 0.25f, 0.0f, 1.0f, 0.0f, packedLight, packedOverlay);
        renderPlane(vertexConsumer, pose, 0.75f, 1.0f, 0.75f, 0.0f, 1.0f, 0.0f, packedLight, packedOverlay);
        renderPlane(vertexConsumer, pose, 0.75f, 0.0f, 0.75f, 1.0f, -1.0f, 0.0f, packedLight, packedOverlay);

        renderPlane(vertexConsumer, pose, 0.0f, 0.25f, 1.0f, 0.25f, 0.0f, 1.0f, packedLight, packedOverlay);
        renderPlane(vertexConsumer, pose, 1.0f, 0.25f, 0.0f, 0.25f, 0.0f, -1.0f, packedLight, packedOverlay);
        renderPlane(vertexConsumer, pose, 1.0f, 0.75f, 0.0f, 0.75f, 0.0f, -1.0f, packedLight, packedOverlay);
        renderPlane(vertexConsumer, pose, 0.0f, 0.75f, 1.0f, 0.75f, 0.0f, 1.0f, packedLight, packedOverlay);
    }

    /**
     * Each quad spans y -0.0625 to 0.9375, so it is one block tall but sunk 1/16 below the floor.
     * It maps the whole texture: u runs from 0 to 1 along the plane, and v runs from 0 at the top
     * to 1 at the bottom.
     */
    private static void renderPlane(VertexConsumer vertexConsumer, PoseStack.Pose pose, float x1, float z1, float x2, float z2, float normalX, float normalZ, int packedLight, int packedOverlay) {
        renderVertex(vertexConsumer, pose, x1, 0.9375f, z1, 0.0f, 0.0f, normalX, normalZ, packedLight, packedOverlay);
        renderVertex(vertexConsumer, pose, x1, -0.0625f, z1, 0.0f, 1.0f, normalX, normalZ, packedLight, packedOverlay);
        renderVertex(vertexConsumer, pose, x2, -0.0625f, z2, 1.0f, 1.0f, normalX, normalZ, packedLight, packedOverlay);
        renderVertex(vertexConsumer, pose, x2, 0.9375f, z2, 1.0f, 0.0f, normalX, normalZ, packedLight, packedOverlay);
    }

    /**
     * Writes one vertex through the pose matrix in white at full alpha, so the texture colour is
     * unchanged. The normal has Y fixed at 0 and goes through the pose's normal matrix.
     */
    private static void renderVertex(VertexConsumer vertexConsumer, PoseStack.Pose pose, float x, float y, float z, float u, float v, float normalX, float normalZ, int packedLight, int packedOverlay) {
        vertexConsumer.m_252986_(pose.m_252922_(), x, y, z)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(packedOverlay)
                .m_85969_(packedLight)
                .m_252939_(pose.m_252943_(), normalX, 0.0f, normalZ)
                .m_5752_();
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(IC2Registries.CROP_BLOCK_ENTITY.get(), CropRenderer::new);
    }
}

/*
 * Draws, on each of a block entity's six sides, a face taken from another block state's model. The
 * render method asks the block entity for the referenced state and side. resolveFace picks the
 * first model quad facing that side, along with its tint colour. A full-side quad built from that
 * quad's m_173410_ value is then drawn slightly outward, using the referenced state's render type.
 * Sides with a null state, a state for which m_60795_ holds, or no matching quad are skipped. A
 * MOD-bus client handler registers the renderer for both block entity types.
 */
package sviluppatore.ic2.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import sviluppatore.ic2.client.model.CableQuad;
import sviluppatore.ic2.core.block.IObscurable;
import sviluppatore.ic2.core.block.wiring.CableFaceData;
import sviluppatore.ic2.core.init.IC2Registries;

/**
 * Renderer for retexturable blocks (cable and construction foam wall).
 * <p>
 * For each side with a referenced block state, this renderer draws that
 * block's face texture as a full-side quad, pushed outward by 1/2000 of a
 * block, with tinting applied if the source quad is tinted.
 */
@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class RetextureRenderer<T extends BlockEntity & IObscurable> implements BlockEntityRenderer<T> {

    /**
     * 1/2000 = 0.0005 of a block, applied along the side's direction so the drawn face sits just
     * outside the side it covers.
     */
    private static final double FACE_OFFSET = 1.0 / 2000.0;

    /**
     * The renderer keeps no fields; the model, the quad and the colour are all looked up again on
     * every call.
     */
    public RetextureRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(T blockEntity, float partialTick, PoseStack poseStack,
                        MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Each of the six directions is handled on its own, so skipping one side does not affect
        // the others.
        for (Direction targetSide : Direction.values()) {
            BlockState referencedState = blockEntity.getReferencedState(targetSide);
            if (referencedState == null || referencedState.m_60795_()) {
                continue;
            }

            Direction referencedSide = blockEntity.getReferencedSide(targetSide);
            ResolvedFace resolvedFace = resolveFace(minecraft, blockEntity, referencedState, referencedSide);
            if (resolvedFace == null) {
                continue;
            }

            // The new quad covers the whole cube face on targetSide and reuses only the resolved
            // quad's m_173410_ value, not its geometry.
            BakedQuad quad = CableQuad.build(
                    CableFaceData.create(targetSide, 0.0, 0.0, 0.0, 1.0, 1.0, 1.0),
                    resolvedFace.quad().m_173410_()
            );

            int color = resolvedFace.color();
            // Example: colour 0x80FF40 gives red 128/255 ≈ 0.502, green 1.0 and blue 64/255 ≈
            // 0.251; the default 0xFFFFFF gives 1.0 in every channel.
            float red = ((color >> 16) & 0xFF) / 255.0F;
            float green = ((color >> 8) & 0xFF) / 255.0F;
            float blue = (color & 0xFF) / 255.0F;

            VertexConsumer consumer = bufferSource.m_6299_(ItemBlockRenderTypes.m_109284_(referencedState, false));
            poseStack.m_85836_();
            // Each axis component of the side is multiplied by the offset; a side with components
            // (0, 1, 0) shifts the face by (0, 0.0005, 0).
            poseStack.m_85837_(
                    targetSide.m_122429_() * FACE_OFFSET,
                    targetSide.m_122430_() * FACE_OFFSET,
                    targetSide.m_122431_() * FACE_OFFSET
            );
            consumer.m_85987_(poseStack.m_85850_(), quad, red, green, blue, packedLight, packedOverlay);
            poseStack.m_85849_();
        }
    }

    // Returns null when the model has no quad facing the given side.
    protected static ResolvedFace resolveFace(Minecraft minecraft, BlockEntity blockEntity, BlockState state, Direction side) {
        BakedModel model = minecraft.m_91289_().m_110910_(state);
        // A fixed seed of 0 makes the chosen quad the same every frame for models that pick among
        // random variants.
        RandomSource random = RandomSource.m_216335_(0L);
        List<BakedQuad> quads = model.getQuads(state, side, random, ModelData.EMPTY, null);

        if (quads.isEmpty()) {
            // The random is given seed 0 again before the second query, so that lookup starts from
            // the same seed as the first.
            random.m_188584_(0L);
            // As a fallback, the quads listed without a side are filtered to those whose m_111306_
            // equals the requested side. This covers models that don't list the face under that
            // side.
            quads = model.getQuads(state, null, random, ModelData.EMPTY, null).stream()
                    .filter(quad -> quad.m_111306_() == side)
                    .toList();
        }

        if (quads.isEmpty()) {
            return null;
        }

        // Only the first matching quad is used; any other quads on the same side are ignored.
        BakedQuad quad = quads.get(0);
        int color = 0xFFFFFF;
        if (quad.m_111304_()) {
            int tint = minecraft.m_91298_().m_92577_(state, blockEntity.m_58904_(), blockEntity.m_58899_(), quad.m_111305_());
            // A negative tint leaves the colour at 0xFFFFFF, the same result as an untinted quad.
            if (tint >= 0) {
                color = tint;
            }
        }

        return new ResolvedFace(quad, color);
    }

    /**
     * Pairs the chosen quad with its colour, packed as 0xRRGGBB as render unpacks it.
     */
    protected record ResolvedFace(BakedQuad quad, int color) {
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Both block entity types use this same renderer class, and each registration builds its
        // own instance from the context.
        event.registerBlockEntityRenderer(
                (BlockEntityType) IC2Registries.CABLE_BLOCK_ENTITY.get(),
                context -> new RetextureRenderer<>(context)
        );
        event.registerBlockEntityRenderer(
                (BlockEntityType) IC2Registries.CONSTRUCTION_FOAM_WALL_BLOCK_ENTITY.get(),
                context -> new RetextureRenderer<>(context)
        );
    }
}
